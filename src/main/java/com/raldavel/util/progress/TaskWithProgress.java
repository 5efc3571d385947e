package com.raldavel.util.progress;

/**
 * Interface for interacting with a progress task.  Allows for determining if
 *  the user cancelled and retrieving any error information, as well as how
 *  the progress is displayed.
 */
public interface TaskWithProgress
{
	/**
	 * True if this progress should be indeterminate or false if it should have
	 *  a specific amount that shows progress.  This does not necessarily matter
	 *  for all display types and some that do always show an understandable
	 *  indeterminate animation.
	 */
	boolean isIndeterminate();
	
	/**
	 * The min state of progress - this will usually just be 0, but can be another
	 *  value.
	 *  
	 * Depending on the implementation this may or may not be respected, and the scaling of the progress bar
	 * will be dynamic based on the range between min and max. 
	 */
	int getMin();
	
	/**
	 * The max state of progress. 
	 * 
	 * Depending on the implementation this may or may not be respected. The behavior of the progress bar should be to display max as 100% completed,
	 * but this is not the case in all circumstances.
	 */
	int getMax();
	
	/**
	 * Returns true if the user cancelled the task,
	 */
	boolean wasCancelHit();
	
	/**
	 * Cancels the task.
	 */
	void cancel();
	
	/**
	 * Runs the progress task with the given display.
	 */
	void run(ProgressDisplay display);
	
	/**
	 * Returns the error or null if no error occurred.
	 */
	String getError();
}
