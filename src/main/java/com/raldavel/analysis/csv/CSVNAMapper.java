package com.raldavel.analysis.csv;

import com.raldavel.analysis.AnalysisFile;
import com.raldavel.exam.Trial;

/**
 * Used to build columns that are empty and may be filled in later
 */
public class CSVNAMapper extends CSVMapper
{
	public CSVNAMapper(String strColTitle)
	{
		super(strColTitle);
	}

	/**
	 * Always returns NO_VALUE, whatever is passed, so this column stays a placeholder in every
	 * row.
	 */
	@Override
	public String getValue(AnalysisFile f, Trial trialCommon, Trial racResults)
	{
		return NO_VALUE;
	}

	@Override
	public String toString()
	{
		return getTitle() + ": N/A";
	}
}
