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
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Implementation of database patient class which matches to SQL database.
 */
public class SQLPatient extends DiskPatient {
	/**
	 * Database row index. It stays 0 until it is read from the "idx" column or set through
	 * setPatIDX, and it scopes file queries and file inserts to this patient.
	 */
	private int m_patidx = 0;
	protected SQLDatabase m_parent;
	
	/**
	 * Constructor for brand new patient.
	 * @param db SQLDatabase instance this patient is a part of.
	 */
	public SQLPatient(SQLDatabase db) {
		m_parent = db;
	}
	
	/**
	 * Constructor for patient being imported from disk. Patient data is loaded
	 * from the folder.
	 * @param folder File object of the patient folder.
	 * @param db SQLDatabase instance this patient is a part of.
	 */
	public SQLPatient(File folder, SQLDatabase db) {
		super(folder);
		super.loadPat();
		m_parent = db;
	}
	
	/**
	 * Constructor for creating patient via database. Load data from result set.
	 * @param rs ResultSet containing patient data.
	 * @param db SQLDatabase instance this patient is a part of.
	 */
	public SQLPatient(ResultSet rs, SQLDatabase db) {
		m_parent = db;
		// Any failure is logged and leaves the patient only partly filled. The fields after the
		// failing column stay unset and the index stays 0.
		try {
			// Columns are read by position in the order of getSelectAllPatients: 2 path, 4 patid,
			// 5 fname, and so on. Column 3, last_modified, is skipped. The path is resolved
			// against the database root.
			setFolder(new File(db.getRoot(), rs.getString(2)));
			setValue(Field.ID, rs.getString(4), false);
			setValue(Field.FIRST_NAME, rs.getString(5), false);
			setValue(Field.LAST_NAME, rs.getString(6), false);
			// dob is stored as an ordinal integer. A null or non-numeric value is logged and
			// leaves the date of birth unset; the remaining columns are still read.
			try {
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
	
	@Override
	public DBFile importDBFile(DBFile file) {
		DBFile dbf = super.importDBFile(file);
		
		if(dbf != null) {
			try {
				Connection con = getDatabase().getConnection();
				// The row is only inserted after super.importDBFile returned a file. A SQL failure
				// still returns null even though that call has already run.
				try (PreparedStatement stmt = con.prepareStatement(m_parent.m_sql.getInsertFileSQL())) {
					SQLDBFile.fillInsertPrep(dbf, getPatIDX(), stmt);
					stmt.executeBatch();
				}
				return dbf;
			} catch (SQLException e) {
				Log.get().error("Failed to add file to patient.", e);
				return null;
			}
		}
		
		return null;
	}
	
	@Override
	public void saveChanges() throws IOException {
		super.saveChanges();
	}
	
	/**
	 * Fill in values of the database delete statement.
	 * @param p Patient object that is being deleted.
	 * @param stmt PreparedStatement returned by DatabaseSQL.getDeletePatientSQL().
	 * @throws SQLException
	 */
	public static void fillDeleteStatement(Patient p, PreparedStatement stmt) throws SQLException {
		stmt.setString(1, p.getValue(Field.ID));
		stmt.addBatch();
	}	
	
	/**
	 * Fill in values of the database insert statement.
	 * @param p Patient object that is being added.
	 * @param stmt PreparedStatement returned by DatabaseSQL.getInsertPatientSQL().
	 * @throws SQLException
	 */
	public static void fillSQLStatement(Patient p, PreparedStatement stmt) throws SQLException {
		//Insert all information for the patient into the database.
		stmt.setString(1, p.getValue(Field.LAST_NAME) + "_" + p.getValue(Field.FIRST_NAME) + "_" + p.getValue(Field.ID));
		// Parameter 1 above is the folder name LNAME_FNAME_ID. The order follows the column list
		// of getInsertPatientSQL, where patid comes before last_modified.
		stmt.setString(2, p.getValue(Field.ID));
		// last_modified is set to the current date as an ordinal on every insert and update.
		stmt.setInt(3, DateUtils.dateToOrdinal(new Date()));
		stmt.setString(4, p.getValue(Field.FIRST_NAME));
		stmt.setString(5, p.getValue(Field.LAST_NAME));
		stmt.setInt(6, DateUtils.dateToOrdinal(p.getDateOfBirth()));
		stmt.setString(7, p.getValue(Field.SEX));
		// The handedness column is an integer: an empty handedness is stored as NULL.
		if (p.getValue(Field.HANDEDNESS).isEmpty())
			stmt.setNull(8, Types.INTEGER);
		else
			stmt.setString(8, p.getValue(Field.HANDEDNESS));
		stmt.setString(9, p.getValue(Field.HEIGHT));
		stmt.setString(10, p.getValue(Field.WEIGHT));
		stmt.setString(11, p.getValue(Field.STUDY));
		stmt.setString(12, p.getValue(Field.PATHOLOGY));
		stmt.setString(13, p.getValue(Field.PHYSICIAN));
		stmt.setString(14, p.getValue(Field.NOTES));
		stmt.addBatch();
	}
	
	/**
	 * Fill in values of the database update statement.
	 * @param p Patient object that is being updated.
	 * @param stmt PreparedStatement returned by DatabaseSQL.getUpdatePatientSQL().
	 * @throws SQLException
	 */
	public static void fillUpdateStatement(Patient p, PreparedStatement stmt) throws SQLException {
		//Update the patient information for the patient in the database.
		stmt.setString(1, p.getValue(Field.LAST_NAME) + "_" + p.getValue(Field.FIRST_NAME) + "_" + p.getValue(Field.ID));
		stmt.setString(2, p.getValue(Field.ID));
		stmt.setInt(3, DateUtils.dateToOrdinal(new Date()));
		stmt.setString(4, p.getValue(Field.FIRST_NAME));
		stmt.setString(5, p.getValue(Field.LAST_NAME));
		stmt.setInt(6, DateUtils.dateToOrdinal(p.getDateOfBirth()));
		stmt.setString(7, p.getValue(Field.SEX));
		if (p.getValue(Field.HANDEDNESS).isEmpty())
			stmt.setNull(8, Types.INTEGER);
		else
			stmt.setString(8, p.getValue(Field.HANDEDNESS));
		stmt.setString(9, p.getValue(Field.HEIGHT));
		stmt.setString(10, p.getValue(Field.WEIGHT));
		stmt.setString(11, p.getValue(Field.STUDY));
		stmt.setString(12, p.getValue(Field.PATHOLOGY));
		stmt.setString(13, p.getValue(Field.PHYSICIAN));
		stmt.setString(14, p.getValue(Field.NOTES));
		// The WHERE parameter is the ID held before edits, so a changed patient ID still matches
		// its old row. The cast requires p to be an SQLPatient.
		stmt.setString(15, ((SQLPatient)p).getOriginalValue(Field.ID));
		stmt.addBatch();
	}
	
	@Override
	public List<DBFile> getFiles() {
		// A null filter accepts every file.
		return getFiles(null);
	}

	@Override
	public List<DBFile> getFiles(DBFile.DBFileFilter filter) {
		ArrayList<DBFile> ret = new ArrayList<DBFile>();
		String sql = m_parent.m_sql.getSelectPatientFilesSQL(m_patidx);
		
		try{
			Connection con = m_parent.getConnection();
			try (Statement stmt = con.createStatement();
					ResultSet rs = stmt.executeQuery(sql)) {
				// An IOException stops the loop, but files read so far are still returned.
				try {
					while(rs.next()) {
						DBFile dbf = new SQLDBFile(rs, this);
						
						if(filter != null && !filter.accept(dbf))
							continue;
						
						ret.add(dbf);
					}
				} catch (IOException ioE) {
					Log.get().error("Failed to add Disk Database File from SQL Database.", ioE);
				}
				
				// Only the statement and result set are closed. The connection stays open.
				SQLUtils.close(con, stmt, rs);
			}
			
		} catch (SQLException e) {
			Log.get().error("Failed to get patient files from SQL Database.", e);
		}
				
		// Sorting by exam date-time, oldest first, makes the SQL row order irrelevant to callers.
		Collections.sort(ret, (o1, o2) -> o1.getExamDateTime().compareTo(o2.getExamDateTime()));
		return ret;
	}
		
	/**
	 * Return the database index of this patient.
	 * @return The index of this patient.
	 */
	public int getPatIDX() {
		return m_patidx;
	}
	
	/**
	 * Set the database index of this patient.
	 * @param idx The index for this patient.
	 */
	public void setPatIDX(int idx) {
		m_patidx = idx;
	}
	
	/**
	 * Returns the SQLDatabase instance this SQLPatient is associated with.
	 * @return SQLDatabase instance this SQLPatient is associated with.
	 */
	SQLDatabase getDatabase() {
		return m_parent;
	}

	@Override
	public DBFile createNewFile(Date date) {
		return new SQLDBFile(createNewFileName(date), this);
	}
}
