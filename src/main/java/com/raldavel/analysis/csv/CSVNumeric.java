/*
 * Column mappers that can also give their cell value as a double from trial results.
 */
package com.raldavel.analysis.csv;

import com.raldavel.exam.Trial;

public abstract class CSVNumeric extends CSVMapper
{
	public CSVNumeric(String strColTitle)
	{
		super(strColTitle);
	}

	public abstract double getValueF(Trial TFResults);
}
