/*
 * Supplies the SQL text and storage layout for an embedded Apache Derby database kept in a
 * "zzbkin" folder under a given root. exists and delete act on that folder directly, and the
 * connection URL points Derby at it. The other methods return statements for the patients and
 * files tables, leaving parameter binding to the caller, so the placeholder order is the contract.
 */
package com.raldavel.database.impl;

import com.raldavel.util.io.FileUtils;

import java.io.File;

public class DerbySQL implements SQLDatabase.DatabaseSQL
{
	////////////////////////////////////////////////////
	//  Instance methods (public)
	////////////////////////////////////////////////////

	@Override
	public String getJDBCDriverName() {
		return "org.apache.derby.jdbc.EmbeddedDriver";
	}

	@Override
	public boolean exists(File root) {
		File f = new File(root, "zzbkin");
		return f.exists();
	}

	@Override
	public void delete(File root) {
		FileUtils.deleteFolder(new File(root, "zzbkin"));
	}

	@Override
	public String getConnectionURL(File root) {
		// create=true makes Derby build an empty database at this path on first connect, so after
		// any connection exists returns true.
		return "jdbc:derby:" + root.getAbsolutePath() + "/zzbkin;create=true";
	}

	@Override
	public String[] getCreateDBSQL()
	{
		// Both tables number rows from 1 through identity columns. files.patidx holds a
		// patients.idx value, but no foreign key is declared, so the database does not enforce the
		// link.
		return new String[]
		{
		    "CREATE TABLE patients" +
		    "(idx INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1),"
		    + " path VARCHAR(1024),"
		    + "last_modified BIGINT,"
		    + "patid VARCHAR(128),"
		    + "fname VARCHAR(128),"
		    + "lname VARCHAR(128),"
		    + "dob INTEGER,"
		    + "sex VARCHAR(128),"
		    + "handedness INTEGER,"
		    + "height VARCHAR(128),"
		    + "weight VARCHAR(128),"
		    + "study VARCHAR(128),"
		    + "pathology VARCHAR(128),"
		    + "pi VARCHAR(128),"
		    + "notes VARCHAR(1024), "
		    + "CONSTRAINT primary_key_patient PRIMARY KEY (idx))",
		    
		    "CREATE TABLE files "
		    + "(idx INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1),"
		    + "patidx INTEGER,"
		    + "fname VARCHAR(1024),"
		    + "isexam INTEGER,"
		    + "isreport INTEGER,"
		    + "saveVersion INTEGER,"
		    + "description VARCHAR(1024),"
		    + "examinfo VARCHAR(8096), "
		    + "CONSTRAINT primary_key_file PRIMARY KEY (idx))",
		    
		    "CREATE TABLE version (ver INTEGER)"
		};
	}

	@Override
	public String getClearDBSQL()
	{
		// Two statements share one string, separated by semicolons; the version table is not
		// cleared.
		return "DELETE FROM patients; DELETE FROM files;";
	}

	@Override
	public String getInsertPatientSQL()
	{
		// Placeholder order differs from the table's column order: patid comes before
		// last_modified, so bind path, patid, last_modified, then the rest.
		return "INSERT INTO patients (path, patid, last_modified, fname, lname, dob, sex, handedness, height, weight, study, pathology, pi, notes) " +
			"VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	}
	
	@Override
	public String getUpdatePatientSQL() {
		// You must pass in the old patid as the last parameter.
		return "UPDATE patients SET path = ?, patid = ?, last_modified = ?, fname = ?, lname = ?, dob = ?, sex = ?, handedness = ?, "
			+ "height = ?, weight = ?, study = ?, pathology = ?, pi = ?, notes = ?" +
			" WHERE patid = ?";
	}

	@Override
	public String getDeletePatientSQL() {
		// The parameter is the patid
		return "DELETE FROM patients WHERE patid = ?";
	}

	@Override
	public String getSelectAllPatients() {
		return "SELECT idx, path, last_modified, patid, fname, lname, dob, sex, handedness, height, weight, study, pathology, pi, notes " +
			"FROM patients ORDER BY lname, fname, patid";
	}

	@Override
	public String getInsertFileSQL()
	{
		return "INSERT INTO files (patidx, fname, isexam, isreport, saveversion, description, examinfo) VALUES(?, ?, ?, ?, ?, ?, ?)";
	}

	@Override
	public String getUpdateFileSQL() {
		// The last 2 params are the old patidx and the idx
		return "UPDATE files SET patidx = ?, fname = ?, isexam = ?, isreport = ?, saveversion = ?, description = ?, examinfo = ? " +
				"WHERE patidx = ? AND idx = ?";
	}

	@Override
	public String getDeleteFileSQL() {
		// The parameters are the patidx and the idx
		return "DELETE FROM files WHERE patidx = ? AND idx = ?";
	}

	@Override
	public String getSelectPatientFilesSQL(int idx) {
		// The index is joined into the text rather than bound, which works only because it is an
		// int.
		return "SELECT idx, patidx, fname, isexam, isreport, saveversion, description, examinfo " +
				"FROM files WHERE patidx = " + idx;
	}
}
