package com.raldavel.database.backup;

import com.raldavel.util.Log;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

public class BackupPython {

	///////////////////////////////////////////////
	// Class variables
    ///////////////////////////////////////////////

    static
    {
    	// Logging is set up once when the class loads, before any constructor logs.
    	Log.setupLogging();
    }

	///////////////////////////////////////////////
	// Instance variables
    ///////////////////////////////////////////////

	private File m_dbLocation;
	private File m_backupLocation;
	private ArrayList<BackupItem> m_alBackupItems;
	private BackupProgressListener m_listener;
	private volatile boolean m_bIsCanceled = false;

	///////////////////////////////////////////////
	// Constructors
    ///////////////////////////////////////////////

	/*
	 * Constructor for Python
	 */
	public BackupPython(String cacheDatFilePath, String backupLocation, BackupProgressListener listener) {

    	// Ensure the sqlite JDBC is loaded.
    	try {
			Class.forName("org.sqlite.JDBC");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
    	
		// Set the database export location
		if (!cacheDatFilePath.toLowerCase().endsWith("cache.dat")) {
			cacheDatFilePath = new File(cacheDatFilePath, "cache.dat").getPath();
		}
		
		configureBackup(cacheDatFilePath, backupLocation);
		
		m_listener = listener;
	}
	
	public synchronized void setCanceled(boolean value) {
		
		m_bIsCanceled = value;
	}
	
	public synchronized boolean getIsCanceled() {
		
		return m_bIsCanceled;
	}
	
	///////////////////////////////////////////////
	// Instance methods
    ///////////////////////////////////////////////
	
	public void configureBackup(String cacheDatFilePath, String backupLocation) {
		
		m_dbLocation = new File(cacheDatFilePath);
		m_backupLocation = new File(backupLocation);
	}
	
	/*
	 * Prepare backup items from the cache.dat database files
	 */
	private synchronized void analyzeBackup() {
		
		m_alBackupItems = BackupTable.getBackupJob(m_dbLocation, m_backupLocation);
	}
	
	/**
	 * Runs on a separate thread and returns at once. Results reach the caller only through the
	 * listener.
	 */
	public synchronized void processBackup() {

		Thread th = new Thread(() -> {
			
			try {
				// If the backup analysis hasn't been already been done, then do it now
				if (m_alBackupItems == null) {
					analyzeBackup();
				}
			
				// Iterate through the items to be backed up. The job items validate
				// the files before backing up.
				if (m_alBackupItems.size() > 0) {
					for (int x = 0; x < m_alBackupItems.size() && !m_bIsCanceled; x++) {
						String errVal = m_alBackupItems.get(x).processBackup();
						if (!errVal.isEmpty()) {
							Log.get().warn(errVal);
							m_listener.displayError(errVal);
						}
					
						// Update the progress listener with the current progress for this backup.
						m_listener.setProgress((float)x / (float)m_alBackupItems.size() * 100);
					}
				}
			
				// Load the cache.dat database and clear the backup items from the backup table
				// A cancelled run leaves the backup table intact, so the remaining locations are
				// found again next time.
				if (!m_bIsCanceled) {
					BackupTable.clearBackupTable(m_dbLocation);
				}
				m_listener.setProgress(100d);
				m_listener.setDone(true);
			} catch (Exception e) {
				Log.get().warn("Error completing backup: " + e.toString());
				m_listener.displayError("Error completing backup: " + e.toString());
				m_listener.setDone(true);
			}
		});
		
		th.setName("BACKUP_THREAD");
		// Non-daemon, so the JVM waits for the backup to finish before exiting.
		th.setDaemon(false);
		th.start();
	}
	
	/*
	 * Static method for Python to test if a backup folder selection is acceptable.
	 * Permissions are also tested prior to backing up individual files.
	 */
	public static String verifyBackupPermissions(String filePathFromPython){
		
		File file = new File(filePathFromPython);
		if (Files.isReadable(file.toPath())){
			if (Files.isWritable(file.toPath())){
				return "";
			}
			return "You do not have the correct permissions to write to the backup location.";
		}
		else return "You do not have the correct permissions to read from the backup location.";
	}
}
