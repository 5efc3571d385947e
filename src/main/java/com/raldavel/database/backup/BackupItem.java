/*
 * Defines the common part of one backup job: a source path paired with a destination folder.
 * processBackup here only validates. It returns null when the source is gone, a message when the
 * source is unreadable or the destination can't be created or written, and an empty string when a
 * subclass may go on to copy.
 */
package com.raldavel.database.backup;

import com.raldavel.util.Log;

import java.io.File;
import java.nio.file.Files;

public abstract class BackupItem {

	public BackupItem(String originalItem, String backupLocation) {
		// Paths are not checked here; a missing source is only found in processBackup.
		m_originalItem = new File(originalItem);
		m_backupLocation = new File(backupLocation);
	}
	
	public BackupItem(File originalItem, File backupLocation) {
		m_originalItem = originalItem;
		m_backupLocation = backupLocation;
	}
	
	public synchronized String processBackup() {
		
		if (!m_originalItem.exists()) {
			Log.get().info("BACK_UP: Original item is missing: " + m_originalItem.getAbsolutePath());
			return null;
		}
	
    	if (!Files.isReadable(m_originalItem.toPath())) {
    		Log.get().warn("BACK_UP: Access denied trying to read original item: " + m_originalItem.getAbsolutePath());
    		return "Access denied trying to read original item: " + m_originalItem.getAbsolutePath();
    	}
        
    	if (!m_backupLocation.exists()) {
			try {
				// mkdirs reports failure by returning false rather than throwing, so a folder it
				// could not create is caught by the writability check below.
				m_backupLocation.mkdirs();
			} catch (Exception e) {
	    		Log.get().warn("BACK_UP: Failed to create backup location: " + m_backupLocation.getAbsolutePath() + "\n\n" + e.getMessage());
				return "Failed to create backup location: " + m_backupLocation.getAbsolutePath() + "\n\n" + e.getMessage(); 
			}
		}
		
    	if (!Files.isWritable(m_backupLocation.toPath())) {
    		Log.get().warn("BACK_UP: Access denied: " + m_backupLocation.getAbsolutePath());
			return "Access denied: " + m_backupLocation.getAbsolutePath(); 
	 	} 	
		
		return "";
	}
	
	/**
	 * Names ending in .zip are matched case-sensitively: "a.zip" gives an exam job, while "a.ZIP"
	 * or "a.txt" gives null, which callers must check for.
	 */
	public static BackupItem getJobFromFile(File originalItem, File backupLocation) {

		// Check if it's a folder or a file
		if (originalItem.isDirectory()) {
			return new PatientFolderToBackup(originalItem, backupLocation);
		} else if (originalItem.getName().endsWith(".zip")) {
			return new ExamFileToBackup(originalItem, backupLocation);
		}
		
		return null;
	}
	
	@Override
	public String toString() {
		
		return m_originalItem.getAbsolutePath() + " => " + m_backupLocation.getAbsolutePath();
	}
	
	
	protected File m_originalItem;
	protected File m_backupLocation;
}
