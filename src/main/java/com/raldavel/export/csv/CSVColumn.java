/*
 * Base class for one CSV export column. It holds the header title, and subclasses override the
 * four-argument getValue to compute a cell. The shorter overloads pass null for the arguments they
 * lack, and the DBFile overload takes the patient from the file's owner. A column that does not
 * override getValue yields "n/a".
 */
package com.raldavel.export.csv;

import com.raldavel.database.DBFile;
import com.raldavel.database.Patient;
import com.raldavel.exam.CommonInfo;
import com.raldavel.exam.Trial;
import com.raldavel.util.DateUtils;

import java.text.SimpleDateFormat;

public abstract class CSVColumn {
	private String m_strColTitle;

	/**
	 * These formatters are static and shared by every column instance.
	 */
	protected static SimpleDateFormat	m_dateFormat = DateUtils.getStandardDateFormat();
	protected static SimpleDateFormat	m_timeFormat = new SimpleDateFormat("HH:mm:ss");
	
	public static String		NO_VALUE = "n/a";

	public CSVColumn (String colTitle) {
		m_strColTitle = colTitle;
	}

	public String getValue(DBFile dbFile) {
		return(getValue(dbFile.getOwner(), dbFile, null, null));
	}

	public String getValue(Patient pat) {
		return(getValue(pat, null, null, null));
	}

	public String getValue(Patient pat, DBFile dbFile) {
		return(getValue(pat, dbFile, null, null));
	}

	public String getValue(Patient pat, DBFile dbFile, CommonInfo common, Trial analysisResult) {
		return(NO_VALUE);
	}

	public String getTitle() {
		return(m_strColTitle);
	}

	@Override
	public String toString() {
		return(m_strColTitle);
	}
}
