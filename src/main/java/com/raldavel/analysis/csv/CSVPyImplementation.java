package com.raldavel.analysis.csv;

import com.raldavel.analysis.CSVListener;

/**
 * This class is a listener for CSV building that reports back to the caller, in this case the python application.  It simply writes text out to STDOUT, which is received by python.
 */
public class CSVPyImplementation implements CSVListener
{
	@Override
	public void setProgress(double dProgress)
	{
		// Progress is rounded to a whole percent, one line per update for the Python reader: 42.6
		// prints as "43%".
		System.out.println(Math.round(dProgress) + "%");
	}

	@Override
	public void displayError(String msg)
	{
		System.out.println(msg);
	}

	@Override
	public void setDone(boolean bDone)
	{
		System.out.println(Boolean.toString(bDone));
	}
}
