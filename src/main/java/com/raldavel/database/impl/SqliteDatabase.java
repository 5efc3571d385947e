/*
 * Keeps every patient both in an in-memory list and ID map and in an Sqlite file named cache.dat
 * under a root folder. The constructor picks the root from Settings, or falls back to a folder
 * under the user's home, and then does one of two things. If cache.dat is missing it creates the
 * tables and fills them from the patient folders on disk; otherwise it loads the existing rows.
 * Create and update write through a DiskDatabase first, then the patients table, then the list and
 * map. The list and map must stay in step, with each patient present in both under its ID.
 */
package com.raldavel.database.impl;

import com.raldavel.database.ConfigurationData;
import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.database.DatabaseConfigurer;
import com.raldavel.database.Patient;
import com.raldavel.util.Log;
import com.raldavel.util.SettingName;
import com.raldavel.util.Settings;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Patient database backed by an Sqlite cache file, kept in step with the on-disk patient folders.
 */

@SuppressWarnings("serial")
public class SqliteDatabase extends Database {
	/**
	 * Re-sorted after each create or update; after loading it keeps the order of the SELECT's
	 * ORDER BY clause.
	 */
	private ArrayList<SqlitePatient> m_alPatients = new ArrayList<SqlitePatient>();
	/**
	 * Keyed by patient ID; used for duplicate-ID checks, lookups and picking unused generated IDs.
	 */
	private HashMap<String, SqlitePatient> m_hmPatientsByID = new HashMap<String, SqlitePatient>();
	
	/**
	 * Folder holding cache.dat and the patient folders whose relative paths the patients table
	 * stores.
	 */
	private File m_root = null;
	
	public SqliteDatabase() throws ClassNotFoundException, IOException, SQLException {
		// Loads the Sqlite JDBC driver so DriverManager can resolve jdbc:sqlite URLs; fails with
		// ClassNotFoundException if the driver is absent.
		Class.forName("org.sqlite.JDBC");
		//Determine where the database root is to be loaded from. 
		if(Settings.hasSetting(SettingName.Database_Location)){
			//Load from specified directory
			m_root = new File(Settings.get(SettingName.Database_Location));
		}
		//Check if root has been defined, check if root exists
		if(m_root == null || !m_root.exists()){
			// Reached when no location is set or the set folder is gone; the fallback path is
			// saved back to Settings so the next start reuses it.
			String path = System.getProperty("user.home");
			m_root = new File(path + "/My Documents/BKIN Dexterit-E Data");
			Settings.set(SettingName.Database_Location, m_root.getAbsolutePath());
			Settings.write();
			if(!m_root.exists()){
				if(!m_root.mkdirs()){
					throw new IOException("Unable to create database: " +m_root.getAbsolutePath());
				}
			}
		}
		//If the database has not yet been created, create from root
		File f = new File(Settings.get(SettingName.Database_Location) + "/cache.dat");
		// By this point the setting names m_root, so this checks the same file that getConnection
		// opens.
		if(!f.exists()){
			createDatabase();
			populateDatabase();
		} else {
			initDB();
		}
	}
	
	/**
	 * Opens a new connection on every call; each caller closes its own.
	 */
	public Connection getConnection() throws SQLException{
		return DriverManager.getConnection("jdbc:sqlite:"+new File(m_root, "cache.dat").getAbsolutePath());
	}

	@Override
	protected void initDB() {
		try {
			// Rows arrive ordered by last name, first name and ID, so patients are added without
			// re-sorting; on a SQLException the patients read so far stay loaded.
			try (Connection con = getConnection();
					Statement stmt = con.createStatement();
					ResultSet rs = stmt.executeQuery(SqlitePatient.getSelect())) {
				while(rs.next()){
					SqlitePatient p = new SqlitePatient(rs, this);
					addPatient(p, p.getValue(Patient.Field.ID), false);
				}
			}
		} catch (SQLException e) {
			Log.get().error("Could not initialize the database.", e);
		}
	}

	@Override
	public void clearDB() {
		// Calls delete on each patient before emptying the list, the map and both tables.
		for(SqlitePatient pat: m_alPatients){
			pat.delete();
		}
		m_alPatients.clear();
		m_hmPatientsByID.clear();
		try (Connection con = getConnection();
				Statement stmt = con.createStatement()) {
			stmt.executeUpdate("DELETE FROM patients;");
			stmt.executeUpdate("DELETE FROM files2;");
			SQLUtils.close(con,stmt);
		} catch (SQLException e) {
			Log.get().error("Could not clear the database.", e);
		}
	}


	/**
	 * An empty pid falls back to the patient's ID field; resort is false during bulk loading to
	 * avoid sorting once per row.
	 */
	private void addPatient(Patient patient, String pid, boolean resort) {
		m_alPatients.add((SqlitePatient)patient);
		if(pid.length() == 0) pid = patient.getValue(Patient.Field.ID);
		m_hmPatientsByID.put(pid, (SqlitePatient)patient);
		if(resort) sortPatients();
		
	}

	private void sortPatients() {
		Collections.sort(m_alPatients);
	}

	@Override
	public Patient newPatient() {
		return new SqlitePatient(this);
	}
	
	@Override
	public void createPatient(Patient patient, boolean createID) throws IOException {
		String pid = patient.getValue(Patient.Field.ID);
		// An ID is generated only when it is empty and createID is true; with createID false an
		// empty ID goes through unchanged.
		if(pid.length() == 0 && createID){
			pid = getUniqueID();
			patient.setValue(Patient.Field.ID, pid);
		}
		//Check if ID already exists
		if(m_hmPatientsByID.containsKey(pid)){
			throw new IllegalArgumentException("Patient ID already exists: " +pid);
		}
		// The patient folder is written before the cache row and the in-memory list.
		DiskDatabase diskDB = new DiskDatabase(false);
		// Passing false keeps the disk side from generating its own ID, so disk and cache use the
		// same one.
		diskDB.createPatient(patient, false);
		
		
		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(SqlitePatient.getInsertPrep())) {

			SqlitePatient.fillSQLStatement(patient, stmt);
			if(!SQLUtils.modCheck(stmt.executeBatch(),1)){
				throw new SQLException("Multiple rows updated where single row was expected.");
			}
			//Set the patient IDX. 
			ResultSet keys = stmt.getGeneratedKeys();
			keys.next();
			((SqlitePatient)patient).setPatIDX(keys.getInt(1));
			SQLUtils.close(con, stmt);
		} catch (SQLException e) {
			Log.get().error("Could not initialize the database.", e);
			// The SQL error is rethrown as an IOException, so the patient is not added to the list
			// or map.
			throw new IOException("Could not add the patient: " + pid, e);
		}
		addPatient(patient, pid, true);
	}
	
	@Override
	public void importPatientToDatabase(Patient patient) {
		try {
			// False keeps the imported patient's own ID; an IOException is only printed, not
			// passed to the caller.
			createPatient(patient, false);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void updatePatient(Patient patient) throws IOException {
		SqlitePatient SQLPat = (SqlitePatient)patient;
		String pid = SQLPat.getValue(Patient.Field.ID);
		String origPID = SQLPat.getOriginalValue(Patient.Field.ID);
		// The duplicate check runs only when the ID changed: renaming 123 to 456 throws if 456
		// exists, while keeping 123 passes.
		if(!origPID.equals(pid) && m_hmPatientsByID.containsKey(pid)){
			throw new IllegalArgumentException("Patient ID already exists: " +pid);
		}
		DiskDatabase diskDB = new DiskDatabase(false);
		diskDB.updatePatient(patient);
		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(SqlitePatient.getUpdatePrep())) {
			SqlitePatient.fillUpdateStatement(SQLPat, stmt);
			if(!SQLUtils.modCheck(stmt.executeBatch(),1)){
				throw new SQLException("Multiple rows updated where single row was expected.");
			}
			SQLUtils.close(con, stmt);
		} catch (SQLException e) {
			// A SQL failure is only logged; the in-memory list and map are still updated below.
			Log.get().error("Could not update the patient: " +pid, e);
		}
		// The old entry is found by its original ID and by identity in the list, then re-added
		// under the current ID with a re-sort.
		SqlitePatient oldPat = m_hmPatientsByID.remove(origPID);
		for(int idx = 0; idx < m_alPatients.size(); idx++){
			if(m_alPatients.get(idx) == oldPat){
				m_alPatients.remove(idx);
				break;
			}
		}
		addPatient(patient,pid, true);
		
	}

	@Override
	public void removePatient(Patient pat) {
		// Deletes the row by patient ID, then drops the patient from memory even if the SQL step
		// failed.
		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(SqlitePatient.getDeletePrep())) {
			SqlitePatient.fillDeleteStatement(pat, stmt);
			if(!SQLUtils.modCheck(stmt.executeBatch(),1)){
				throw new SQLException("Multiple rows updated where single row was expected.");
			}
		} catch (SQLException e) {
			Log.get().error("Could not remove patient: " + pat.getValue(Patient.Field.ID), e);
		}
		((SqlitePatient)pat).delete();
		m_hmPatientsByID.remove(pat.getValue(Patient.Field.ID));
		m_alPatients.remove(pat);
	}

	@Override
	public List<Patient> getListOfPatients() {
		// Returns a copy, so callers cannot change the internal list or its order.
		return new ArrayList<Patient>(m_alPatients);
	}

	@Override
	public Patient getPatientByID(String pid) {
		return m_hmPatientsByID.get(pid);
	}

	@Override
	public String getUniqueID() {
		// 100000000 plus a value in [0, 899999999) truncates to 100000000 through 999999998, so
		// IDs always have nine digits; it redraws until the ID is unused.
		String newID = Long.toString((long)(100000000 + Math.random()*899999999));
		while(m_hmPatientsByID.containsKey(newID)){
			newID = Long.toString((long)(100000000 + Math.random()*899999999));
		}
		return newID;
	}

	@Override
	public void configure(ConfigurationData data) {

	}

	@Override
	public void temporaryConfigure(ConfigurationData data) {

	}

	@Override
	public DatabaseConfigurer getConfigurer() {
		return null;
	}

	/**
	 * Creates three tables: patients, files2, whose patidx column refers to patients.idx, and an
	 * empty version table.
	 */
	private void createDatabase() throws SQLException {
		Connection con = getConnection();
		Statement stmt = con.createStatement();
		String sql = "";
		sql +="CREATE TABLE patients(idx INTEGER PRIMARY KEY AUTOINCREMENT,path TEXT,last_modified LONG,patid TEXT,fname TEXT,lname TEXT,dob INTEGER,";
		sql +="sex TEXT,handedness INTEGER,height TEXT,weight TEXT,study TEXT,pathology TEXT,pi TEXT,notes TEXT);";
		stmt.addBatch(sql);
		
		sql = "CREATE TABLE files2 (idx INTEGER PRIMARY KEY AUTOINCREMENT,patidx INTEGER,fname TEXT,isexam INTEGER,isreport INTEGER,";
		sql += "saveVersion INTEGER,description TEXT,examinfo TEXT);";
		stmt.addBatch(sql);
		
		sql = "CREATE TABLE version (ver INTEGER);";
		stmt.addBatch(sql);
		stmt.executeBatch();
		SQLUtils.close(con, stmt);
	}
	
	/**
	 * Runs in two phases. All disk patients are inserted in one batch, then initDB reads them back
	 * to learn their generated idx values. Only then can the second batch insert each patient's
	 * files with the right patidx.
	 */
	private void populateDatabase() throws SQLException, IOException {
		DiskDatabase diskDB = new DiskDatabase();
		List<Patient> workingSet = diskDB.getListOfPatients();
		Connection con = getConnection();
		PreparedStatement prepStmt = con.prepareStatement(SqlitePatient.getInsertPrep());
		try {
			for(Patient p: workingSet){
				SqlitePatient.fillSQLStatement(p, prepStmt);
			}
			if(!SQLUtils.modCheck(prepStmt.executeBatch(),1)){
				throw new SQLException("Multiple rows updated where single row was expected.");
			}
		} finally {
			SQLUtils.close(con,prepStmt);
		}
		
		initDB();
		
		List<Patient> pList = getListOfPatients();
		con = getConnection();
		PreparedStatement stmt = con.prepareStatement(SqliteDBFile.getInsertPrep());
		try {
			for(Patient p : pList){
				// Files are read from the patient folder on disk, because files2 is still empty at
				// this point.
				DiskPatient diskPat = new DiskPatient(((SqlitePatient)p).getFolder());
				List<DBFile> dbf = diskPat.getFiles();
				for(DBFile dbfWorker: dbf){
					SqlitePatient sqlPat = (SqlitePatient)p;
					SqliteDBFile.fillInsertPrep((DiskDBFile)dbfWorker, sqlPat.getPatIDX(), stmt);
				}
			}
			if(!SQLUtils.modCheck(stmt.executeBatch(),1)){
				throw new SQLException("Multiple rows updated where single row was expected.");
			}
		} finally {
			SQLUtils.close(con,stmt);
		}
	}

	/**
	 * Used by SqlitePatient to turn the relative path column into a folder.
	 */
	protected File getRoot() {
		return m_root;
	}

	/**
	 * All three conversions delegate to the static helpers in DiskDatabase.
	 */
	@Override
	protected DBFile convertToDBFile(File file) {
		return DiskDatabase.convertToDBFileImpl(file);
	}

	@Override
	protected Patient convertToPatient(File folder) {
		return DiskDatabase.convertToPatientImpl(folder);
	}

	@Override
	protected File convertToFile(DBFile file) {
		return DiskDatabase.convertToFileImpl(file);
	}
	

}
