package com.raldavel.database.backup;

import com.raldavel.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies one ".zip" exam into a folder named after its parent, so /data/P01/exam.zip goes to
 * <backup>/P01/exam.zip.
 */
public class ExamFileToBackup extends BackupItem {
	
	public ExamFileToBackup(String originalItem, String backupLocation) {
		super(originalItem, backupLocation);
	}
	
	public ExamFileToBackup(File originalItem, File backupLocation) {
		super(originalItem, backupLocation);
	}

	@Override
	public synchronized String processBackup() {
	
		// Validate that the source file exists and is readable and that the backup location
		// itself is writable. Order matters here: Files.isReadable returns false for a missing
		// path, which would otherwise mask the "don't have permission" message with the
		// "file doesn't exist" message when both conditions are true.

		String retValue = super.processBackup();
		
		if ( (retValue == null) || (!retValue.isEmpty()) ) {
			
			Log.get().warn("Exam file failed backup from the super method: " + m_backupLocation.getAbsolutePath());
			// A missing original (null from the base) becomes "", so the caller treats it as a
			// skip rather than an error.
			return (retValue == null) ? "" : retValue; 
		}
		
		// Repeats the factory's type rule for items built directly with a constructor.
		if ( (m_originalItem.isDirectory()) || (!m_originalItem.getName().endsWith(".zip")) ) {
			return "Unknown file type: " + m_originalItem.getAbsolutePath(); 
		}
		
		File backupFile = new File(m_backupLocation, m_originalItem.getParentFile().getName());
		if (!backupFile.exists()) {
			try {
				backupFile.mkdirs();
			} catch (Exception e) {
				return "Failed to create backup location: " + backupFile.getAbsolutePath() + "\n\n" + e.getMessage(); 
			}
		}

		if (!Files.isWritable(backupFile.toPath())) {
			return "Write access to backup location is denied: " + backupFile.getAbsolutePath(); 
		}

		backupFile = new File(backupFile, m_originalItem.getName());
		
		try {
			// An earlier backup of the same file is overwritten.
			Files.copy(m_originalItem.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);		
		} catch (IOException e) {
			return "Error copying " + m_originalItem.getAbsolutePath() + " to " + m_backupLocation.getAbsolutePath() + "\n\n" + e.getMessage();
		}
		
		Log.get().info("Copied file successfully: " + m_originalItem.getAbsolutePath() + " to " + m_backupLocation.getAbsolutePath());
		return "";
	}    
}
