/*
 * Supplies the SQLite-specific parts of the database layer: the JDBC driver class, and a single
 * database file cache.dat directly under the root folder, which exists(), delete() and
 * getConnectionURL() all resolve the same way. It also holds the schema for the patients, files
 * and version tables, and the SQL text for inserting, updating, deleting and selecting patients
 * and files. The fill methods bind parameters by position, so the column order in each string must
 * stay in step with them.
 */
package com.raldavel.database.impl;

import java.io.File;

/**
 * Implementation of sqlite specific database methods to allow a pluggable Database implementation.
 */
public class SQLiteSQL implements SQLDatabase.DatabaseSQL{

	@Override
	public String getJDBCDriverName() {
		return "org.sqlite.JDBC";
	}

	@Override
	public boolean exists(File root) {
		File folder = new File(root, "cache.dat");
		return folder.exists();
	}

	@Override
	public void delete(File root) {
		File file = new File(root, "cache.dat");
		// The boolean result of File.delete is not checked, so this returns the same way whether
		// or not the file was removed.
		file.delete();
	}

	@Override
	public String getConnectionURL(File root) {
		// The file cache.dat directly under root, the one exists() checks.
		return "jdbc:sqlite:" + new File(root, "cache.dat").getAbsolutePath();
	}

	@Override
	public String[] getCreateDBSQL() {
		// Each string is one statement; idx is an AUTOINCREMENT key in both tables, and
		// files.patidx holds patients.idx to tie a file row to its patient.
		return new String[] {
			"CREATE TABLE patients("
					+ "idx INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "path TEXT,"
					+ "last_modified LONG,"
					+ "patid TEXT,"
					+ "fname TEXT,"
					+ "lname TEXT,"
					+ "dob INTEGER,"
					+ "sex TEXT,"
					+ "handedness INTEGER,"
					+ "height TEXT,"
					+ "weight TEXT,"
					+ "study TEXT,"
					+ "pathology TEXT,"
					+ "pi TEXT,"
					+ "notes TEXT"
					+ ");",
			"CREATE TABLE files ("
					+ "idx INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "patidx INTEGER,"
					+ "fname TEXT,"
					+ "isexam INTEGER,"
					+ "isreport INTEGER,"
					+ "saveVersion INTEGER,"
					+ "description TEXT,"
					+ "examinfo TEXT"
					+ ");",
			"CREATE TABLE version (ver INTEGER);"
		};
	}

	@Override
	public String getClearDBSQL() {
		return "DELETE FROM patients; DELETE FROM files;";
	}

	@Override
	public String getInsertPatientSQL() {
		return 
	"INSERT INTO patients (path, patid, last_modified, fname, lname, dob, sex, handedness, height, weight, study, pathology, pi, notes) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
	}

	@Override
	public String getUpdatePatientSQL() {
		// The fifteenth parameter matches the row by its previous patid, which fillUpdateStatement
		// binds from the original ID, so a patient whose ID was edited is still found.
		return "UPDATE patients SET path = ?, patid = ?, last_modified = ?, fname = ?, lname = ?, dob = ?, sex = ?, handedness = ?, height = ?, weight = ?, study = ?, pathology = ?, pi = ?, notes = ? WHERE patid = ?;";
	}

	@Override
	public String getDeletePatientSQL() {
		return "DELETE FROM patients WHERE patid = ?";
	}

	@Override
	public String getSelectAllPatients() {
		// Columns come back in table order, which the SQLPatient result-set constructor reads by
		// position (2 path, 4 patid through 15 notes), with idx read by name.
		return "SELECT idx, path, last_modified, patid, fname, lname, dob, sex, handedness, height, weight, study, pathology, pi, notes FROM patients ORDER BY lname, fname, patid;";
	}
	
	@Override
	public String getInsertFileSQL() {
		return "INSERT INTO files (patidx, fname, isexam, isreport, saveversion, description, examinfo) VALUES(?, ?, ?, ?, ?, ?, ?);";
	}
	
	@Override
	public String getUpdateFileSQL() {
		return "UPDATE files SET patidx = ?, fname = ?, isexam = ?, isreport = ?, saveversion = ?, description = ?, examinfo = ? WHERE patidx = ? AND idx = ?";
	}
	
	@Override
	public String getDeleteFileSQL() {
		return "DELETE FROM files WHERE patidx = ? AND idx = ?";
	}
	
	@Override
	public String getSelectPatientFilesSQL(int idx) {
		// Column order here is the order the SqliteDBFile result-set constructor reads by
		// position: 1 idx, 3 fname, 4 isexam, 5 isreport, 7 description, 8 examinfo.
		return "SELECT idx, patidx, fname, isexam, isreport, saveversion, description, examinfo FROM files WHERE patidx = " + idx; 
	}

}
