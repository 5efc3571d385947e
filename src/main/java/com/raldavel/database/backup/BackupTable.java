/*
 * Reads the locations queued in an SQLite backup table, turns each into a backup job, and empties
 * the table after a run. Each method opens its own connection from the database file path.
 */
package com.raldavel.database.backup;

import com.raldavel.database.impl.SQLUtils;
import com.raldavel.util.Log;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class BackupTable {

	///////////////////////////////////////////////
	// Class constants
    ///////////////////////////////////////////////
	
	private static final String SQL_READ = "SELECT DISTINCT location as \"location\" FROM backup;";
	/**
	 * There is no WHERE clause, so every queued location is removed, not only those read earlier.
	 */
	private static final String SQL_CLEAR = "DELETE FROM backup;";
	
	///////////////////////////////////////////////
	// Class variables
    ///////////////////////////////////////////////
	
	private static File m_dbLocation;

	///////////////////////////////////////////////
	// Class methods
    ///////////////////////////////////////////////
	
	private static Connection getConnection(File dblocation) {
		
		// The static field holds the path only while the URL is built and is reset to null before
		// returning, so it carries no path from one call to the next.
		m_dbLocation = dblocation;
		Connection conn = null;
		
		// Retrieve a connection
		try {
			// On failure the error is logged and printed, and null is returned.
			conn = DriverManager.getConnection("jdbc:sqlite:" + m_dbLocation.getAbsolutePath());
		} catch (SQLException e) {
			Log.get().error("Failed to get database connection: " + m_dbLocation.getAbsolutePath());
			System.out.println("Failed to get database connection: " + m_dbLocation.getAbsolutePath());
		}
		m_dbLocation = null;
		
		return conn;
	}
	
	public static boolean clearBackupTable(File databaseLocation) {
		
		try {
			Connection con = getConnection(databaseLocation);
			Statement stmt = con.createStatement();
	
			stmt.executeUpdate(SQL_CLEAR);
			SQLUtils.close(con, stmt);
			return true;
		} catch (SQLException e) {
			Log.get().error("Failed to clear the backup table", e);
			return false;
		}
	}
	
	public static ArrayList<BackupItem> getBackupJob(File databaseLocation, File backupLocation) {

		ArrayList<BackupItem> files = new ArrayList<>();

		try {
			// Connect to the database
			Connection con = getConnection(databaseLocation);
			Statement stmt = con.createStatement();
	
			// Retrieve the locations requiring backup
			ResultSet rs = stmt.executeQuery(SQL_READ);
	
			// DISTINCT in the query means a location queued twice yields one job.
			while (rs.next()) {
				String filePath = rs.getString("location");
				if ( (filePath == null) || filePath.isEmpty() ) {
					continue;
				}
					
				File fileToProcess = new File(filePath);
				// A missing folder reads as not a directory, so unless its name ends in .zip it
				// gets no job and is only logged.
				BackupItem item = BackupItem.getJobFromFile(fileToProcess, backupLocation);
				if (item == null) {
					Log.get().warn("Backup job item was null: " + fileToProcess.getAbsolutePath() + " to " + fileToProcess.getAbsolutePath()); 
					continue;
				}
				files.add(item);
			}
			SQLUtils.close(con, stmt, rs);
		} catch (SQLException e) {
			Log.get().error("Could not initialize the database.", e);	
		}
		
	    // After an SQL error the list holds whatever jobs were built before it, possibly none.
	    return files;
	}
}
