/*
 * Backs up one subject folder by copying its top-level files into a folder of the same name under
 * the backup location. It runs the base validation first, then creates and checks that subfolder,
 * then copies each plain file, overwriting any earlier copy. Subfolders and .zip files inside the
 * source are skipped.
 */
package com.raldavel.database.backup;

import com.raldavel.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class PatientFolderToBackup extends BackupItem {

	public PatientFolderToBackup(String originalItem, String backupLocation) {
		super(originalItem, backupLocation);
	}
	
	public PatientFolderToBackup(File originalItem, File backupLocation) {
		super(originalItem, backupLocation);
	}

	@Override
	public synchronized String processBackup() {
	
		// Validate that the source folder is readable and that the backup location itself is
		// writable. Order matters here: Files.isReadable returns false for a missing path,
		// which would otherwise mask the "don't have permission" message with the "doesn't exist"
		// message when both conditions are true.

		String retValue = super.processBackup();
		
		if ( (retValue == null) || (!retValue.isEmpty()) ) {
			Log.get().warn("Subject folder failed backup from the super method: " + m_backupLocation.getAbsolutePath());
			// A null from the base check means the source folder is missing. It becomes an empty
			// string so the runner treats it as a skip rather than an error.
			return (retValue == null) ? "" : retValue; 
		}
		
		// For example, source /data/P01 and backup /bk give /bk/P01.
		File backupPatientFolder = new File(m_backupLocation, m_originalItem.getName());
		if (!backupPatientFolder.exists()) {
			try {
				backupPatientFolder.mkdirs();
			} catch (Exception e) {
				return "Failed to create patient backup folder: " + backupPatientFolder.getAbsolutePath();
			}
		}

		if (!Files.isWritable(backupPatientFolder.toPath())) {
			return "Write access to patient folder backup is denied: " + backupPatientFolder.getAbsolutePath(); 
		}

		// The base method already returned early for a missing source, so this only fires if the
		// folder vanished in between.
		if (!m_originalItem.exists()) {
			Log.get().info("Cannot locate the original file requiring backup, skipping: " + m_originalItem.getAbsolutePath());
			return "";
		}

		if (!Files.isReadable(m_originalItem.toPath())) {
			return "Read access of the original file requiring backup is denied: " + m_originalItem.getAbsolutePath(); 
		}
		
		File[] files = m_originalItem.listFiles();
		if (files == null) {
			return "Failed to list the child files of the original file requiring backup: " + m_originalItem.getAbsolutePath(); 
		}
		
		// The first failed copy ends the loop, so files after it in listing order are not copied
		// and earlier ones stay copied.
		for (File file : files) {
			if ( (file.isDirectory()) || (file.getName().endsWith(".zip")) ) {
				continue;
			}
			
			File backupFile = new File(backupPatientFolder, file.getName());

			try {
				Files.copy(file.toPath(), backupFile.toPath(),  StandardCopyOption.REPLACE_EXISTING);				
			} catch (IOException e) {
				return "Failed to copy subject folder: " + e.getMessage(); 
			}
		}
		
		Log.get().info("Copied file successfully: " + m_originalItem.getAbsolutePath() + " to " + m_backupLocation.getAbsolutePath());
		return "";
	}    
}
