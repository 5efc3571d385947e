package com.raldavel.analysis.csv;

import com.raldavel.analysis.AnalysisFile;
import com.raldavel.exam.Trial;
import com.raldavel.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.List;

public abstract class CSVMapper
{
	private String m_strColTitle;
	/**
	 * Static, so a format set here applies to every mapper at once; setDateFormatFromPython and
	 * updateDateFormat both replace it.
	 */
	public static SimpleDateFormat m_dateFormat = new SimpleDateFormat("yyyy-MM-dd");//used by CSVPatientDataMapper

	protected static SimpleDateFormat m_timeFormat = new SimpleDateFormat("HH:mm:ss");

	public static String NO_VALUE = "n/a";

	public CSVMapper(String strColTitle)
	{
		m_strColTitle = strColTitle;
	}

	public String getTitle()
	{
		return m_strColTitle;
	}

	/**
	 * Returns the cell text for this column, read from one file and its common and results trials.
	 */
	public abstract String getValue(AnalysisFile f, Trial trialCommon, Trial trialResults);

	public void setFullExportList(List<AnalysisFile> listAllExportFiles)
	{
		//default implementation does nothing - only certain mappers need this information
	}

	public static void setDateFormatFromPython(String strFormat)
	{
		m_dateFormat = DateUtils.getDateFormatFromPython(strFormat);
	}

	/**
	 * Replaces the shared format with the standard one and discards any format set from Python.
	 */
	static void updateDateFormat()
	{
		m_dateFormat = DateUtils.getStandardDateFormat();
	}

	@Override
	public String toString()
	{
		return m_strColTitle; //other columns override this
	}

	/**
	 * Returns true if any of the data output in this mapper is invalid or an issue that could limit the validity of the analysis.  Usually not applicable, so defaults to false
	 */
	public boolean areWarningsPresent()
	{
		return false;
	}
}
