package com.raldavel.analysis.csv;

import com.raldavel.analysis.AnalysisFile;
import com.raldavel.exam.Parameter;
import com.raldavel.exam.Trial;
import com.raldavel.util.Log;

/**
 * Assumes the data is stored by target.  For now only picks off one parameter at a time.
 *
 */
public class CSVPerTargetDataMapper extends CSVResultsDataMapper
{
	/**
	 * Index into the parameter's value arrays. An index past the end throws and is caught below,
	 * which gives NO_VALUE.
	 */
	protected int m_nCurrentTargetIndex;

	public CSVPerTargetDataMapper(String strColTitle, String strTestName, String strProtocolName)
	{
		super(strColTitle, strTestName, strProtocolName);
	}

	public void setTargetIndex(int nTarget)
	{
		m_nCurrentTargetIndex = nTarget;
	}

	/**
	 * Number of stored values, or 0 when the trial lacks the parameter. Valid indexes for
	 * setTargetIndex run from 0 to this minus one.
	 */
	public int getTargetCount(Trial results)
	{
		if (results.containsParameter(m_strGroup, m_strParameter))
			return results.getParameter(m_strGroup, m_strParameter).getValueCount();
		else return 0;
	}

	@Override
	public String getValue(AnalysisFile f, Trial trialCommon, Trial results)
	{
		//the CSV mapper has to know how to handle each type of output - much easier to do this in the col type than expect the individual analysis to know

		if (!results.containsParameter(m_strGroup, m_strParameter))
			return NO_VALUE;

		Parameter parameter;

		parameter = results.getParameter(m_strGroup, m_strParameter);

		try
		{
			switch (parameter.getDataType())
			{
				case BYTE:
					// The byte is widened to a signed int, so byte -1 prints as "-1".
					return Integer.toString(parameter.getByteData()[m_nCurrentTargetIndex]);
				case FLOAT:
					if (m_strDoubleFormat != null) //TODO can I do this more generically?
					{
						return String.format(m_strDoubleFormat, parameter.getFloatData()[m_nCurrentTargetIndex]);
					}
					else
						return Double.toString(parameter.getFloatData()[m_nCurrentTargetIndex]);
				case SHORT:
					// SHORT data is read through getIntData.
					return Integer.toString(parameter.getIntData()[m_nCurrentTargetIndex]);
				case STRING:
					return parameter.getStringData()[m_nCurrentTargetIndex];
					default:
						// Unknown types are logged and then fall through to NO_VALUE.
						Log.get().warn("Unknown output data type for outputting per target stats: " + parameter.getDataType());
						break;
			}
			
		}
		catch (Exception ex)
		{
			// Errors such as an out-of-range target index are logged with the file name, and the
			// cell becomes NO_VALUE.
			Log.get().error("Error reading per target stats for " + m_strGroup + ":" + m_strParameter + " in " + f.m_dbFile.getName(), ex);
		}

		return NO_VALUE;
	}
}
