/*
 * Represents one patient file whose metadata is stored in an SQL files table as well as on disk.
 * The ResultSet constructor reads a row into the object, and the fill*Prep methods bind its fields
 * into prepared insert, update or delete statements, chosen in SQL by transaction kind. Each
 * overridden mutator first runs the DiskDBFile version and then opens its own connection to write
 * the matching row. m_idx holds the row key and stays -1 until addFiles inserts the row, which is
 * how insert is chosen over update.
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
import java.sql.Statement;

public class SQLDBFile extends DiskDBFile {

	/**
	 * Transaction kinds accepted by SQL; toString gives the lower-case key. QUERY binds nothing.
	 */
	public enum SQLTrans {
		DELETE("delete"), UPDATE("update"), INSERT("insert"), QUERY("query");

		private String m_strKey;

		private SQLTrans(String key) {
			m_strKey = key;
		}

		@Override
		public String toString() {
			return m_strKey;
		}
	}

	/**
	 * Row key of this file; -1 until a row is inserted, so addFiles inserts rather than updates.
	 */
	private int m_idx = -1;
	private SQLPatient m_pat = null;

	/**
	 * Columns are read by position: 1 row key, 3 path relative to the database root, 4 and 5 the
	 * exam and report flags stored as 1 or 0, 7 description, 8 exam info string. The caller's
	 * select must return columns in that order.
	 */
	SQLDBFile(ResultSet rs, SQLPatient p) throws SQLException, IOException {
		super(new File(p.getDatabase().getRoot(), rs.getString(3)));

		m_idx = rs.getInt(1);
		m_strDescription = rs.getString(7);

		m_bIsExamFile.set(rs.getInt(4) == 1);
		m_bIsReportFile.set(rs.getInt(5) == 1);
		m_examInfo = new ExamInfo();
		m_examInfo.readInfoString(rs.getString(8));

		m_pat = p;
	}

	public SQLDBFile(File newFile, SQLPatient p) {
		super(newFile);
		m_pat = p;
	}

	/**
	 * Static so populateDatabase can bind plain disk files. Any DBFile that is not a DiskDBFile
	 * fails the casts with ClassCastException. The seven parameters follow the insert SQL's order,
	 * and exam info is bound as empty for non-exam files. Each call adds one row to the batch, and
	 * the caller executes it.
	 */
	public static void fillInsertPrep(DBFile dbf, int patidx, PreparedStatement stmt) throws SQLException {
		stmt.setInt(1, patidx);
		// Every occurrence of the configured location plus a separator is removed, e.g. location
		// C:\db and file C:\db\p1\f store p1\f. A path without that text is stored whole.
		stmt.setString(2, ((DiskDBFile) dbf).getFile().getPath().replace(Settings.get(SettingName.Database_Location) + File.separator, ""));
		stmt.setInt(3, dbf.isExamFile() ? 1 : 0);
		stmt.setInt(4, dbf.isReportFile() ? 1 : 0);
		stmt.setInt(5, ((DiskDBFile) dbf).getSaveVersion());
		stmt.setString(6, dbf.getDescription());
		stmt.setString(7, (dbf.isExamFile()) ? dbf.getBasicExamInfo().toString() : "");
		stmt.addBatch();
		int x = 0;
	}

	/**
	 * Binds patient index, then row key, to match the delete SQL's two parameters.
	 */
	public void fillDeletePrep(int patidx, PreparedStatement stmt) throws SQLException {
		stmt.setInt(1, patidx);
		stmt.setInt(2, m_idx);
		stmt.addBatch();
	}

	/**
	 * Binds the same seven columns as the insert, then patient index and row key for the WHERE
	 * clause. Description and exam info are bound as null while the cached fields are null, as for
	 * a file built from a File rather than a row.
	 */
	public void fillUpdatePrep(int patidx, PreparedStatement stmt) throws SQLException {
		stmt.setInt(1, patidx);
		stmt.setString(2, super.getFile().getPath().replace(Settings.get(SettingName.Database_Location) + File.separator, ""));
		stmt.setInt(3, super.isExamFile() ? 1 : 0);
		stmt.setInt(4, super.isReportFile() ? 1 : 0);
		stmt.setInt(5, super.getSaveVersion());
		stmt.setString(6, (m_strDescription == null) ? null : super.getDescription());
		stmt.setString(7, (m_examInfo == null) ? null : super.getBasicExamInfo().toString());
		stmt.setInt(8, patidx);
		stmt.setInt(9, m_idx);
		stmt.addBatch();
	}

	/**
	 * Only adds parameters to the batch; executing and closing the statement is left to the
	 * caller.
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
			case QUERY:
				break;
			default:
				break;
		}
	}

	// Method Overrides
	@Override
	public ExamInfo getBasicExamInfo() {
		// Values cached from the row take precedence over what the superclass reads from disk.
		if (null != m_examInfo) {
			return m_examInfo;
		}

		return super.getBasicExamInfo();
	}

	@Override
	public String getDescription() {
		if (null != m_strDescription) {
			return m_strDescription;
		}

		return super.getDescription();
	}

	@Override
	protected boolean storeExamInfo(ExamInfo info) {
		// The disk write comes first; if it returns false, the SQL update is skipped.
		if (!super.storeExamInfo(info)) {
			return false;
		}

		try (Connection con = m_pat.getDatabase().getConnection();
				PreparedStatement stmt = con.prepareStatement(m_pat.m_parent.m_sql.getUpdateFileSQL())) {
			SQL(SQLTrans.UPDATE, m_pat.getPatIDX(), stmt);
			stmt.executeBatch();
			SQLUtils.close(con, stmt);
			return true;
		}
		catch (SQLException ex) {
			Log.get().error("Failed to set exam info for database file.", ex);
			return false;
		}
	}

	@Override
	public void setDescription(String strDesc) throws IOException {
		super.setDescription(strDesc);

		// A failed SQL update is only logged; the description is already on disk and the method
		// returns normally.
		try (Connection con = m_pat.getDatabase().getConnection();
				PreparedStatement stmt = con.prepareStatement(m_pat.m_parent.m_sql.getUpdateFileSQL())) {
			SQL(SQLTrans.UPDATE, m_pat.getPatIDX(), stmt);
			stmt.executeBatch();
			SQLUtils.close(con, stmt);
		}
		catch (SQLException ex) {
			Log.get().error("Failed to set description of database file.", ex);
		}
	}

	@Override
	public boolean delete() throws IOException {
		// The row is deleted before the disk file. The disk delete still runs when the SQL delete
		// fails, and only its result is returned.
		try (Connection con = m_pat.getDatabase().getConnection();
				PreparedStatement stmt = con.prepareStatement(m_pat.m_parent.m_sql.getDeleteFileSQL())) {
			SQL(SQLTrans.DELETE, m_pat.getPatIDX(), stmt);
			stmt.executeBatch();
			SQLUtils.close(con, stmt);
		}
		catch (SQLException e) {
			Log.get().error("Failed to delete database file.", e);
		}

		return super.delete();
	}

	@Override
	public boolean removeFile(FileType fileType, String name) throws IOException {
		if (!super.removeFile(fileType, name)) {
			return false;
		}

		// Removing the raw file of an exam file, or the report of a report file, returns true
		// without touching the row.
		if (fileType.equals(FileType.RAW_FILE_TYPE) && isExamFile()) {
			return true;
		}

		if (fileType.equals(FileType.REPORT_FILE_TYPE) && isReportFile()) {
			return true;
		}

		try (Connection con = m_pat.getDatabase().getConnection();
				PreparedStatement stmt = con.prepareStatement(m_pat.m_parent.m_sql.getUpdateFileSQL())) {
			SQL(SQLTrans.UPDATE, m_pat.getPatIDX(), stmt);
			stmt.executeBatch();
			SQLUtils.close(con, stmt);
			return true;
		}
		catch (SQLException e) {
			Log.get().error("Failed to remove file from SQL Database File.", e);
			return false;
		}
	}

	@Override
	public void addFiles(FileType fileType, EntryList entries) throws IOException {
		super.addFiles(fileType, entries);

		// Description and exam info changes update the SQL row on their own, so they are skipped here.
		if (entries.contains("description.txt") || entries.contains("exam_info_4.txt")) {
			return;
		}

		try (Connection con = m_pat.getDatabase().getConnection()) {
			PreparedStatement stmt;

			// The insert's generated key becomes m_idx, so later calls update this row instead of
			// inserting a second one.
			if (m_idx == -1) {
				stmt = con.prepareStatement(m_pat.m_parent.m_sql.getInsertFileSQL(), Statement.RETURN_GENERATED_KEYS);
				SQL(SQLTrans.INSERT, m_pat.getPatIDX(), stmt);
				stmt.executeBatch();
				ResultSet keys = stmt.getGeneratedKeys();
				keys.next();
				m_idx = keys.getInt(1);
			} else {
				stmt = con.prepareStatement(m_pat.m_parent.m_sql.getUpdateFileSQL());
				SQL(SQLTrans.UPDATE, m_pat.getPatIDX(), stmt);
				stmt.executeBatch();
			}

			SQLUtils.close(con, stmt);
		}
		catch (SQLException e) {
			Log.get().error("Failed to add file(s) to database.", e);
		}
	}

	// SQL Specific accessors

	public int getIDX() {
		return m_idx;
	}
}
