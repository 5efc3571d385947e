/*
 * Receives a running backup's progress in percent, its error messages and its completion.
 */
package com.raldavel.database.backup;

public interface BackupProgressListener {

	public void setProgress(double progress);
	
	public void displayError(String errorMessage);
	
	public void setDone(boolean done);
}
