/*
 * Represents a patient whose fields are filled from a row of the patients table instead of from
 * its folder. Static helpers supply the insert, update, delete and select SQL and bind a patient's
 * fields to those statements. Each fill method's parameter order must match the column order in
 * its SQL string. m_patidx links the patient to its rows in files2, which getFiles reads through
 * the parent database's connection.
 */
package com.raldavel.database.impl;

import com.raldavel.database.DBFile;
import com.raldavel.database.Patient;
import com.raldavel.util.DateUtils;
import com.raldavel.util.Log;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SqlitePatient extends DiskPatient {
	/**
	 * The row's autoincrement idx; 0 until read from a row or set after an insert.
	 */
	private int m_patidx = 0;
	/**
	 * Supplies the root folder and the connections; left null by the no-argument constructor.
	 */
	private SqliteDatabase m_parent;
	
	public SqlitePatient(){}

	public SqlitePatient(SqliteDatabase db) {
		m_parent = db;
	}
	
	public static String getSelect(){
		// The constructor reads columns by position, so reordering this list shifts every field.
		return "SELECT idx, path, last_modified, patid, fname, lname, dob, sex, handedness, height, weight, study, pathology, pi, notes FROM patients ORDER BY lname, fname, patid;";
	}

	public SqlitePatient(ResultSet rs, SqliteDatabase db) {
		m_parent = db;
		try {
			// The path column is relative to the database root.
			setFolder(new File(db.getRoot(),rs.getString(2)));
			setValue(Field.ID, rs.getString(4), false);
			setValue(Field.FIRST_NAME, rs.getString(5), false);
			setValue(Field.LAST_NAME, rs.getString(6), false);
			try {
				// The date of birth is stored as an ordinal integer; a non-numeric value leaves
				// the date unset, and the other fields are still read.
				setDateOfBirth(DateUtils.ordinalToDate(Integer.parseInt(rs.getString(7))));
			} catch (NumberFormatException nfe) {
				Log.get().error("Failed to read patient date of birth from database result set.", nfe);
			}
			setValue(Field.SEX, rs.getString(8), false);
			setValue(Field.HANDEDNESS, rs.getString(9), false);
			setValue(Field.HEIGHT, rs.getString(10), false);
			setValue(Field.WEIGHT, rs.getString(11), false);
			setValue(Field.STUDY, rs.getString(12), false);
			setValue(Field.PATHOLOGY, rs.getString(13), false);
			setValue(Field.PHYSICIAN, rs.getString(14), false);
			setValue(Field.NOTES, rs.getString(15), false);
			m_patidx = rs.getInt("idx");
		} catch (Exception e) {
			Log.get().error("Failed to create patient from database result set.", e);
		}
	
	}
	
	/**
	 * Patient information is filled from the database result set, so nothing is loaded here.
	 */
	@Override
	protected void loadPat() {}

	@Override
	public void saveChanges() throws IOException {
		// Delegates to the disk save; the cache row is updated by SqliteDatabase.updatePatient.
		super.saveChanges();
		
	}
	
	public static void fillDeleteStatement(Patient p, PreparedStatement stmt) throws SQLException {
		stmt.setString(1, p.getValue(Field.ID));
		stmt.addBatch();
	}
	
	public static void fillSQLStatement(Patient p, PreparedStatement stmt) throws SQLException {
		// The path is built as last name, first name and ID joined by underscores, so lname A,
		// fname B and ID 123 give A_B_123.
		stmt.setString(1, p.getValue(Field.LAST_NAME) + "_" +p.getValue(Field.FIRST_NAME) + "_" +p.getValue(Field.ID));
		stmt.setString(2, p.getValue(Field.ID));
		// last_modified is set to today's ordinal on every insert or update.
		stmt.setInt(3, DateUtils.dateToOrdinal(new Date()));
		stmt.setString(4, p.getValue(Field.FIRST_NAME));
		stmt.setString(5, p.getValue(Field.LAST_NAME));
		stmt.setInt(6, DateUtils.dateToOrdinal(p.getDateOfBirth()));
		stmt.setString(7, p.getValue(Field.SEX));
		stmt.setString(8, p.getValue(Field.HANDEDNESS));
		stmt.setString(9, p.getValue(Field.HEIGHT));
		stmt.setString(10, p.getValue(Field.WEIGHT));
		stmt.setString(11, p.getValue(Field.STUDY));
		stmt.setString(12, p.getValue(Field.PATHOLOGY));
		stmt.setString(13, p.getValue(Field.PHYSICIAN));
		stmt.setString(14, p.getValue(Field.NOTES));
		stmt.addBatch();
	}
	
	public static void fillUpdateStatement(Patient p, PreparedStatement stmt) throws SQLException {
		stmt.setString(1, p.getValue(Field.LAST_NAME) + "_" +p.getValue(Field.FIRST_NAME) + "_" +p.getValue(Field.ID));
		stmt.setString(2, p.getValue(Field.ID));
		stmt.setInt(3, DateUtils.dateToOrdinal(new Date()));
		stmt.setString(4, p.getValue(Field.FIRST_NAME));
		stmt.setString(5, p.getValue(Field.LAST_NAME));
		stmt.setInt(6, DateUtils.dateToOrdinal(p.getDateOfBirth()));
		stmt.setString(7, p.getValue(Field.SEX));
		stmt.setString(8, p.getValue(Field.HANDEDNESS));
		stmt.setString(9, p.getValue(Field.HEIGHT));
		stmt.setString(10, p.getValue(Field.WEIGHT));
		stmt.setString(11, p.getValue(Field.STUDY));
		stmt.setString(12, p.getValue(Field.PATHOLOGY));
		stmt.setString(13, p.getValue(Field.PHYSICIAN));
		stmt.setString(14, p.getValue(Field.NOTES));
		// The WHERE clause uses the original ID, so the row is still found after the ID is
		// changed.
		stmt.setString(15, ((SqlitePatient)p).getOriginalValue(Field.ID));
		stmt.addBatch();
	}
	
	public static String getInsertPrep(){
		return "INSERT INTO patients (path, patid, last_modified, fname, lname, dob, sex, handedness, height, weight, study, pathology, pi, notes) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
	}
	
	public static String getUpdatePrep(){
		return "UPDATE patients SET path = ?, patid = ?, last_modified = ?, fname = ?, lname = ?, dob = ?, sex = ?, handedness = ?, height = ?, weight = ?, study = ?, pathology = ?, pi = ?, notes = ? WHERE patid = ?;";
	}
	
	public static String getDeletePrep(){
		return "DELETE FROM patients WHERE patid = ?";
	}
	
	@Override
	public List<DBFile> getFiles() {
		return getFiles(null);
	}

	@Override
	public List<DBFile> getFiles(DBFile.DBFileFilter filter) {
		ArrayList<DBFile> ret = new ArrayList<DBFile>();
		// Selects only this patient's files, matched by its idx.
		String sql = "SELECT idx, patidx, fname, isexam, isreport, saveversion, description, examinfo FROM files2 WHERE patidx = " +m_patidx;
		try {
			Connection con = m_parent.getConnection();
			Statement stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			try {
				while(rs.next()){
					// An IOException from one row ends the loop, and the files read before it are
					// kept.
					DBFile dbf = new SqliteDBFile(rs, this);
					if(filter == null || filter.accept(dbf)){
						ret.add(dbf);
					}
				}
			} catch(IOException ioE){
				Log.get().error("Failed to add Disk Database File from Sqlite Database.", ioE);
			} finally {
				SQLUtils.close(con, stmt, rs);
			}
		} catch (SQLException e) {
			Log.get().error("Failed to get patient files from Sqlite Database.", e);
		}
		// The result is ordered by exam date and time, oldest first.
		Collections.sort(ret, (o1, o2) -> {
			return o1.getExamDateTime().compareTo(o2.getExamDateTime());
		});
		return ret;
	}

	public int getPatIDX() {
		return m_patidx;
	}
	
	public void setPatIDX(int idx){
		m_patidx = idx;
	}

	SqliteDatabase getDatabase() {
		return m_parent;
	}
	
	@Override
	public DBFile createNewFile(Date date){
		// The new file is only created in memory; no files2 row is written here.
		return new SqliteDBFile(createNewFileName(date), this);
	}
}
