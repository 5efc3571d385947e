/*
 * Base for progress tasks: run(ProgressDisplay) stores the display and then calls the subclass's
 * run(), so progress and range changes reach the display only after that. Cancelling just sets a
 * flag that wasCancelHit reports.
 */
package com.raldavel.util.progress;

public abstract class TaskWithProgressImpl implements TaskWithProgress
{
	/**
	 * True iff the user cancelled the calculation
	 */
	protected boolean m_bWasCancelHit = false;

	/**
	 * the progress dialog
	 */
	protected ProgressDisplay m_progressDlg = null;	
	
	/**
	 * The error description
	 */
	protected String m_strErrorDescription = null;
	
	/**
	 * Because getMin is fixed at 0, the range starts as 0 to 100, and setMax also sends the new
	 * range to any attached display.
	 */
	protected int m_nMax = 100;
	
	public int getMin()
	{
		return 0;
	}
	
	/**
	 * Set max dynamically if necessary. 
	 */
	public void setMax(int max)
	{
		m_nMax = max;
		if (m_progressDlg != null)
			m_progressDlg.updateMinMax(getMin(), getMax());
	}
	
	public int getMax()
	{
		return m_nMax;
	}
	
	public boolean isIndeterminate()
	{
		return false;
	}
	
	public void run(ProgressDisplay progress)
	{
		m_progressDlg = progress;
		run();
	}

	public abstract void run();
	
	public String getError()
	{
		return m_strErrorDescription;
	}
	
	public void updateProgress(int nProgress, String msg)
	{
		if (m_progressDlg != null)
			m_progressDlg.updateProgress(nProgress, msg);
	}
	
	public boolean wasCancelHit() { return m_bWasCancelHit; }
	public void cancel() { m_bWasCancelHit = true; }
}
