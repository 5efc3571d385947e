package com.raldavel.util.progress;

/**
 * Controls the UI display of progress and allows dynamic updating.
 */
public interface ProgressDisplay
{
	/**
	 * Updates the progress dialogs.
	 */
	void updateProgress(int nProgress, String strMessage);
	
	/**
	 * Updates the min and max of the progress dialog
	 */
	void updateMinMax(int nMin, int nMax);
	
	/**
	 * Increments the progress dialog's progress.
	 */
	void incrementProgress(int increment, String msg);
	
	/**
	 * Returns the current progress amount
	 */
	int getCurrentProgress();

	/**
	 * Destroy the progress dialog.
	 */
	void finishProgress();

}
