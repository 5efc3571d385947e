/*
 * Keeps one database row per patient file in step with the file on disk. Each changing override
 * first lets the disk superclass act, then binds this file's fields into a prepared statement
 * through SQL() and runs it as a batch on the patient's database connection. m_idx stays -1 until
 * addFiles inserts the row and reads back its generated key. After that, addFiles, setDescription,
 * storeExamInfo and removeFile issue updates keyed by patient index and m_idx, while delete
 * removes the row before deleting from disk. Each statement is closed after its call, and the
 * shared connection stays open.
 */
package com.raldavel.database.impl;

import com.raldavel.database.DBFile;
import com.raldavel.util.Log;
import com.raldavel.util.SettingName;
import com.raldavel.util.Settings;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Implementation of a database file used in conjunction with the SqliteDatabase implementation.
 */
public class SqliteDBFile extends DiskDBFile {
	/**
	 * Selects which statement SQL() fills; toString gives the lowercase key, for example UPDATE
	 * yields "update".
	 */
	public enum SQLTrans {
		DELETE("delete"),
		UPDATE("update"),
		INSERT("insert"),
		QUERY("query");
		
		private String m_strKey;
		SQLTrans(String key) {
			m_strKey = key;
		}
		
		@Override
		public String toString() {
			return m_strKey;	
		}
	}
	
	/**
	 * Row index in the files table; -1 means no row exists yet, which makes addFiles insert
	 * instead of update.
	 */
	private int m_idx = -1;
	private SqlitePatient m_pat = null;
	
	/**
	 * The stored relative name is resolved against the database root, the flags count as true only
	 * when stored as 1, and the exam info is rebuilt from its saved string.
	 */
	SqliteDBFile(ResultSet rs, SqlitePatient p) throws SQLException, IOException {
		super(new File(p.getDatabase().getRoot(), rs.getString(3)));
		
		m_idx = rs.getInt(1);
		m_strDescription = rs.getString(7);
		m_bIsExamFile.set(rs.getInt(4) == 1);
		m_bIsReportFile.set(rs.getInt(5) == 1);
		m_examInfo = new DBFile.ExamInfo();
		m_examInfo.readInfoString(rs.getString(8));
		
		m_pat = p;
	}
	
	public SqliteDBFile(File newFile, SqlitePatient p) {
		super(newFile);
		m_pat = p;
	}
	
	public static String getInsertPrep() {
		return "INSERT INTO files2 (patidx, fname, isexam, isreport, saveversion, description, examinfo) VALUES(?, ?, ?, ?, ?, ?, ?);";
	}
	
	public static void fillInsertPrep(DiskDBFile dbf, int patidx, PreparedStatement stmt) throws SQLException {
		stmt.setInt(1, patidx);
		// The path is stored relative to the configured database location by dropping the location
		// and its separator. For example, C:\db\P\f with location C:\db gives P\f.
		stmt.setString(2, dbf.getFile().getPath().replace(Settings.get(SettingName.Database_Location)+File.separator, ""));
		stmt.setInt(3, (dbf.isExamFile()) ? 1 : 0);
		stmt.setInt(4, (dbf.isReportFile()) ? 1 : 0);
		stmt.setInt(5, dbf.getSaveVersion());
		stmt.setString(6, dbf.getDescription());
		// Non-exam files store an empty exam info string rather than null.
		stmt.setString(7, (dbf.isExamFile()) ? dbf.getBasicExamInfo().toString() : "");
		stmt.addBatch();
	}
	
	public static String getDeletePrep() {
		return "DELETE FROM files2 WHERE patidx = ? AND idx = ?";
	}
	
	/**
	 * Binds the patient index and this row's m_idx, the two keys in the delete statement's WHERE
	 * clause.
	 */
	public void fillDeletePrep(int patidx, PreparedStatement stmt) throws SQLException {
		stmt.setInt(1, patidx);
		stmt.setInt(2, m_idx);
		stmt.addBatch();
	}
	
	public static String getUpdatePrep() {
		return "UPDATE files2 SET patidx = ?, fname = ?, isexam = ?, isreport = ?, saveversion = ?, description = ?, examinfo = ? WHERE patidx = ? AND idx = ?";
	}
	
	public void fillUpdatePrep(int patidx,PreparedStatement stmt) throws SQLException {
		stmt.setInt(1, patidx);
		// Uses the same relative-path rule as fillInsertPrep.
		stmt.setString(2, super.getFile().getPath().replace(Settings.get(SettingName.Database_Location)+File.separator, ""));
		stmt.setInt(3, (super.isExamFile()) ? 1 : 0);
		stmt.setInt(4, (super.isReportFile()) ? 1 : 0);
		stmt.setInt(5, super.getSaveVersion());
		// NULL is written only when nothing was loaded or set for the field; otherwise the
		// getDescription and getBasicExamInfo overrides return the cached values.
		stmt.setString(6, (m_strDescription == null) ? null : super.getDescription());
		stmt.setString(7, (m_examInfo == null) ? null : super.getBasicExamInfo().toString());
		// The WHERE clause repeats the patient index next to m_idx, so the update only touches a
		// row owned by this patient.
		stmt.setInt(8, patidx);
		stmt.setInt(9, m_idx);
		stmt.addBatch();
	}
	
	/**
	 * QUERY, or any value not listed, falls to default and leaves the statement unbound.
	 */
	public void SQL(SQLTrans transaction, int patidx, PreparedStatement stmt) throws SQLException {
		switch (transaction) {
		case DELETE:
			fillDeletePrep(patidx, stmt);
			break;
		case UPDATE:
			fillUpdatePrep(patidx, stmt);
			break;
		case INSERT:
			fillInsertPrep(this, patidx, stmt);
			break;
		default:
			break;
		}
	}
	
	@Override
	public DBFile.ExamInfo getBasicExamInfo() {
		// Values read from the database take precedence over what the disk superclass would
		// produce.
		if (m_examInfo != null)
			return m_examInfo;
		return super.getBasicExamInfo();
	}
	
	@Override
	public String getDescription() {
		if (m_strDescription != null)
			return m_strDescription;
		return super.getDescription();
	}
	
	@Override
	protected boolean storeExamInfo(DBFile.ExamInfo info) {
		// When the disk write fails, the database is left untouched and false is returned.
		if(!super.storeExamInfo(info))
			return false;
		
		try {
			Connection con = m_pat.getDatabase().getConnection();
			PreparedStatement stmt = con.prepareStatement(getUpdatePrep());
			try {
				SQL(SQLTrans.UPDATE, m_pat.getPatIDX(), stmt);
				stmt.executeBatch();
			} finally {
				SQLUtils.close(con, stmt);
			}
			return true;
		} catch (SQLException ex) {
			Log.get().error("Failed to set exam info for database file.", ex);
			return false;
		}
	}
	
	@Override
	public void setDescription(String strDesc) throws IOException {
		// A database failure is only logged; the disk change made by the superclass stays.
		super.setDescription(strDesc);
		
		try {
			Connection con = m_pat.getDatabase().getConnection();
			PreparedStatement stmt = con.prepareStatement(getUpdatePrep());
			try {
				SQL(SQLTrans.UPDATE, m_pat.getPatIDX(), stmt);
				stmt.executeBatch();
			} finally {
				SQLUtils.close(con, stmt);
			}
		} catch (SQLException ex) {
			Log.get().error("Failed to set description of database file.", ex);
		}
	}
	
	@Override
	public boolean delete() throws IOException {
		// The row is removed first; a database failure is logged, the disk delete still runs, and
		// its result is returned.
		try {
			Connection con = m_pat.getDatabase().getConnection();
			PreparedStatement stmt = con.prepareStatement(getDeletePrep());
			try {
				SQL(SQLTrans.DELETE, m_pat.getPatIDX(), stmt);
				stmt.executeBatch();
			} finally {
				SQLUtils.close(con, stmt);
			}
		} catch (SQLException e) {
			Log.get().error("Failed to delete database file.", e);
		}
		return super.delete();
	}

	@Override
	public boolean removeFile(DBFile.FileType fileType, String name) throws IOException {
		
		if(!super.removeFile(fileType, name))
			return false;
		
		// If the file still counts as an exam file after a raw file is removed, or as a report
		// file after a report file is removed, its stored flags are unchanged, so no update is
		// issued.
		if (fileType.equals(DBFile.FileType.RAW_FILE_TYPE) && isExamFile())
			return true;
		
		if (fileType.equals(DBFile.FileType.REPORT_FILE_TYPE) && isReportFile())
			return true;
		
		
		try{

			Connection con = m_pat.getDatabase().getConnection();
			PreparedStatement stmt = con.prepareStatement(getUpdatePrep());
			try {
				SQL(SQLTrans.UPDATE, m_pat.getPatIDX(), stmt);
				stmt.executeBatch();
			} finally {
				SQLUtils.close(con, stmt);
			}
			return true;
		} catch (SQLException e) {
			Log.get().error("Failed to remove file from Sqlite Database File.", e);
		}
		
		return false;
	}
	
	@Override
	public void addFiles(DBFile.FileType fileType, DBFile.EntryList entries) throws IOException {
		super.addFiles(fileType, entries);
		
		//No database update when description or exam info files are among the entries.
		if(entries.contains("description.txt") || entries.contains("exam_info_4.txt"))
			return;
		
		try {
			Connection con = m_pat.getDatabase().getConnection();
			PreparedStatement stmt = null;
			
			try {
				// On the first save of a new file, the row is inserted and the first generated key
				// becomes m_idx, so later changes update this same row.
				if (m_idx == -1) {
					stmt = con.prepareStatement(getInsertPrep());
					SQL(SQLTrans.INSERT, m_pat.getPatIDX(), stmt);
					stmt.executeBatch();
					ResultSet keys = stmt.getGeneratedKeys();
					keys.next();
					m_idx = keys.getInt(1);
				} else {
					stmt = con.prepareStatement(getUpdatePrep());
					SQL(SQLTrans.UPDATE, m_pat.getPatIDX(), stmt);
					stmt.executeBatch();
				}
			} finally {
				// stmt is still null when prepareStatement threw, so there is nothing to close.
				if (stmt != null)
					SQLUtils.close(con, stmt);
			}
		}catch (SQLException e) {
			Log.get().error("Failed to add file(s) to database.", e);
		}
	}
	
	public int getIDX() {
		return m_idx;
	}
}
