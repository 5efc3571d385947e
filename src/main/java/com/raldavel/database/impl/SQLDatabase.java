/*
 * Stores patients in an SQL database while every patient folder and file also lives on disk.
 * Writes go to a DiskDatabase first and then to the SQL tables, and an in-memory list plus a map
 * keyed by patient ID answer all lookups. DatabaseSQL supplies the driver, connection URL,
 * existence check and every statement. On construction or a root change, checkExistsAndCreate
 * either loads all patient rows or creates the tables and fills them from the disk model. Each
 * operation opens its own connection through getConnection.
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

public class SQLDatabase extends Database {

	/**
	 * Must hold the same patients as m_hmPatientsByID; each method here that changes one
	 * collection also changes the other.
	 */
	private ArrayList<SQLPatient> m_alPatients = new ArrayList<SQLPatient>();
	private HashMap<String, SQLPatient> m_hmPatientsByID = new HashMap<String, SQLPatient>();
	/**
	 * Root folder used to build the connection URL. It starts as the disk database's root and is
	 * replaced by setRootPath.
	 */
	private File m_root = null;

	protected DatabaseSQL m_sql;

	public SQLDatabase(DatabaseSQL sql) throws ClassNotFoundException, IOException, SQLException {
		DiskDatabase db = new DiskDatabase(false);
		m_root = db.getRootPath();

		m_sql = sql;
		// Loading the driver class by name lets DriverManager find it when the first connection is
		// opened.
		Class.forName(m_sql.getJDBCDriverName());

		checkExistsAndCreate();
	}

	private void checkExistsAndCreate() throws SQLException, IOException {
		m_alPatients.clear();
		m_hmPatientsByID.clear();

		// The existence check uses the location from settings, while connections use m_root.
		File f = new File(Settings.get(SettingName.Database_Location));
		if (!m_sql.exists(f)) {
			createDatabase();
			populateDatabase();
		} else {
			initDB();
		}
	}

	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection(m_sql.getConnectionURL(m_root));
	}

	@Override
	protected void initDB() {
		try (Connection con = getConnection();
			Statement stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery(m_sql.getSelectAllPatients())) {

			// Rows are added without resorting, so the list keeps the order of the select.
			while (rs.next()) {
				SQLPatient p = new SQLPatient(rs, this);
				addPatient(p, p.getValue(Patient.Field.ID), false);
			}

			SQLUtils.close(con, stmt, rs);
		} catch (SQLException e) {
			Log.get().error("Could not initialize the database.", e);
		}
	}

	@Override
	public void clearDB() {
		// Each patient's own delete runs first, then memory is emptied and the clear SQL runs. If
		// the SQL fails, it is logged and memory stays empty.
		for (SQLPatient pat : m_alPatients) {
			pat.delete();
		}
		m_alPatients.clear();
		m_hmPatientsByID.clear();

		try (Connection con = getConnection();
			Statement stmt = con.createStatement()) {
			stmt.executeUpdate(m_sql.getClearDBSQL());
			SQLUtils.close(con, stmt);
		} catch (SQLException e) {
			Log.get().error("Could not clear the database.", e);
		}
	}

	/**
	 * An empty pid falls back to the patient's current ID. Sorting uses SQLPatient's natural order
	 * and runs only when resort is true.
	 */
	private void addPatient(Patient patient, String pid, boolean resort) {
		m_alPatients.add((SQLPatient) patient);
		if (pid.length() == 0) {
			pid = patient.getValue(Patient.Field.ID);
		}
		m_hmPatientsByID.put(pid, (SQLPatient) patient);

		if (resort) {
			Collections.sort(m_alPatients);
		}
	}

	@Override
	public Patient newPatient() {
		return new SQLPatient(this);
	}

	@Override
	public void createPatient(Patient patient, boolean createID) throws IOException {
		String pid = patient.getValue(Patient.Field.ID);
		// An ID is generated only for an empty ID with createID true. With createID false, the
		// empty ID is used as the key as it is.
		if (pid.length() == 0 && createID) {
			pid = getUniqueID();
			patient.setValue(Patient.Field.ID, pid);
		}

		if (m_hmPatientsByID.containsKey(pid)) {
			throw new IllegalArgumentException("Patient ID already exists: " + pid);
		}

		// Do disk operation first
		DiskDatabase diskDB = new DiskDatabase(false);
		diskDB.createPatient(patient, false);

		// Now add it to the SQL database
		try (Connection con = getConnection();
			PreparedStatement stmt = con.prepareStatement(m_sql.getInsertPatientSQL(), Statement.RETURN_GENERATED_KEYS)) {

			SQLPatient.fillSQLStatement(patient, stmt);

			// After the one-row check, the first generated key is stored as the patient's row
			// index.
			if (!SQLUtils.modCheck(stmt.executeBatch(), 1)) {
				throw new SQLException("Multiple rows updated where single row was expected.");
			}

			// The new row's index is the first row of the generated keys.
			ResultSet keys = stmt.getGeneratedKeys();
			keys.next();
			((SQLPatient) patient).setPatIDX(keys.getInt(1));

			SQLUtils.close(con, stmt, keys);
		} catch (SQLException e) {
			Log.get().error("Could not initialize the database.", e);
			throw new IOException("Could not add the patient: " + pid, e);
		}
		addPatient(patient, pid, true);
	}

	@Override
	public void importPatientToDatabase(Patient patient) {
		// Unknown IDs go through createPatient without generating an ID; IO errors are logged, not
		// thrown.
		if (!m_hmPatientsByID.containsKey(patient.getValue(Patient.Field.ID))) {
			// Patient not yet in the database
			try {
				createPatient(patient, false);
			} catch (IOException e) {
				Log.get().error("Error importing patient: " + patient.toString(), e);
			}
		} else {
			// Update existing patient
			Patient existingPatient = m_hmPatientsByID.get(patient.getValue(Patient.Field.ID));
			// Every field except full name and date of birth is copied; date of birth is then set
			// through its own setter.
			for (Patient.Field field : Patient.Field.values()) {
				if (!field.equals(Patient.Field.FULL_NAME) && !field.equals(Patient.Field.DATE_OF_BIRTH)) {
					existingPatient.setValue(field, patient.getValue(field));
				}
			}
			existingPatient.setDateOfBirth(patient.getDateOfBirth());

			try {
				updatePatient(existingPatient);
			} catch (IOException e) {
				Log.get().error("Error updating patient: " + existingPatient.toString(), e);
			}
		}
	}

	@Override
	public void updatePatient(Patient patient) throws IOException {
		SQLPatient SQLPat = ((SQLPatient) patient);

		String pid = SQLPat.getValue(Patient.Field.ID);
		String origPID = SQLPat.getOriginalValue(Patient.Field.ID);

		// The duplicate check applies only when the ID changed, so keeping the same ID is allowed.
		if (!origPID.equals(pid)) {
			if (m_hmPatientsByID.containsKey(pid)) {
				throw new IllegalArgumentException("Patient ID already exists: " + pid);
			}
		}

		// Do disk operation first
		DiskDatabase diskDB = new DiskDatabase(false);
		diskDB.updatePatient(patient);

		try (Connection con = getConnection();
			PreparedStatement stmt = con.prepareStatement(m_sql.getUpdatePatientSQL())) {

			SQLPatient.fillUpdateStatement(SQLPat, stmt);

			if (!SQLUtils.modCheck(stmt.executeBatch(), 1)) {
				throw new SQLException("Multiple rows updated where single row was expected.");
			}

			SQLUtils.close(con, stmt);
		} catch (SQLException e) {
			// SQL failures are logged, and the in-memory update still proceeds.
			Log.get().error("Could not update the patient: " + pid, e);
		}

		// The old entries are removed, matching the list by identity or by original ID. The
		// patient is then re-added under the new ID, and the list is resorted.
		m_hmPatientsByID.remove(origPID);

		for (int idx = 0; idx < m_alPatients.size(); idx++) {
			if (m_alPatients.get(idx) == patient || m_alPatients.get(idx).getValue(Patient.Field.ID).equals(origPID)) {
				m_alPatients.remove(idx);
				break;
			}
		}

		addPatient(patient, pid, true);
	}

	@Override
	public void removePatient(Patient pat) {
		try (Connection con = getConnection();
			PreparedStatement stmt = con.prepareStatement(m_sql.getDeletePatientSQL())) {
			SQLPatient.fillDeleteStatement(pat, stmt);

			if (!SQLUtils.modCheck(stmt.executeBatch(), 1)) {
				throw new SQLException("Multiple rows updated where single row was expected.");
			}

			SQLUtils.close(con, stmt);

		} catch (SQLException e) {
			Log.get().error("Could not remove patient: " + pat.getValue(Patient.Field.ID), e);
			return;
		}

		((SQLPatient) pat).delete();
		m_hmPatientsByID.remove(pat.getValue(Patient.Field.ID));
		m_alPatients.remove(pat);
	}

	@Override
	public List<Patient> getListOfPatients() {
		// Returns a copy, so callers can't change the internal list.
		return new ArrayList<Patient>(m_alPatients);
	}

	@Override
	public Patient getPatientByID(String pid) {
		return m_hmPatientsByID.get(pid);
	}

	@Override
	public String getUniqueID() {
		// Draws from 100000000 up to 999999999, so IDs have nine digits; e.g. Math.random() of 0.5
		// gives 549999999. It redraws until the map has no such key.
		String newID = Long.toString((long) (1_0000_0000 + Math.random() * (9_9999_9999 - 1_0000_0000)));
		while (m_hmPatientsByID.containsKey(newID)) {
			newID = Long.toString((long) (1_0000_0000 + Math.random() * (9_9999_9999 - 1_0000_0000)));
		}
		return newID;
	}

	@Override
	public void configure(ConfigurationData data) {
		// Requires DiskConfigurationData; its folder becomes the root and is saved to settings.
		setRootPath(((DiskConfigurationData) data).getFolder(), true);
	}

	@Override
	public void temporaryConfigure(ConfigurationData data) {
		setRootPath(((DiskConfigurationData) data).getFolder(), false);
	}

	private void setRootPath(File newRoot, boolean bUpdateSettings) {
		m_root = newRoot;

		if (bUpdateSettings) {
			Settings.set(SettingName.Database_Location, m_root.getAbsolutePath());
			Settings.write();
		}

		try {
			// Clears the collections, then loads or creates the database at the new root.
			// Exceptions are printed, not rethrown.
			checkExistsAndCreate();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public DatabaseConfigurer getConfigurer() {
		// Returns a DiskConfigurer, not an SQLConfigurer.
		return new DiskConfigurer(this, m_root);
	}

	/**
	 * Backend contract. Every SQL string, the connection URL, and the database existence and
	 * delete checks come from here.
	 */
	interface DatabaseSQL {
		public String getJDBCDriverName();

		public boolean exists(File file);

		public void delete(File file);

		public String getConnectionURL(File root);

		public String[] getCreateDBSQL();

		public String getClearDBSQL();

		public String getInsertPatientSQL();

		public String getUpdatePatientSQL();

		public String getDeletePatientSQL();

		public String getSelectAllPatients();

		public String getInsertFileSQL();

		public String getUpdateFileSQL();

		public String getDeleteFileSQL();

		public String getSelectPatientFilesSQL(int patidx);
	}

	private void createDatabase() throws SQLException {
		try{
			// Create the database tables
			try (
				Connection con = getConnection();
				Statement stmt = con.createStatement()) {
	
				// All create statements run as one batch. On failure, the database at m_root is
				// deleted and the exception is rethrown, so checkExistsAndCreate stops before
				// populating.
				for (String sql : m_sql.getCreateDBSQL()) {
					stmt.addBatch(sql);
				}
				
				stmt.executeBatch();
			}
			
		} catch (SQLException ex) {
			// Creation failed, delete the barely-created database
			m_sql.delete(m_root);
			
			// Rethrow the exception
			throw ex;
		}
	}

	/**
	 * Copies the disk model in two passes. It inserts patient rows, reloads them through initDB so
	 * each SQLPatient carries its row index, and then inserts one file row per disk file, linked
	 * by that index.
	 */
	private void populateDatabase() throws SQLException, IOException {
		// Read through Disk Model
		DiskDatabase diskDB = new DiskDatabase();
		List<Patient> workingSet = diskDB.getListOfPatients();

		// Create patient entries
		Connection con = getConnection();
		PreparedStatement prepStmt = con.prepareStatement(m_sql.getInsertPatientSQL());
		try {
			for (Patient p : workingSet) {
				SQLPatient.fillSQLStatement(p, prepStmt);
			}
			if (!SQLUtils.modCheck(prepStmt.executeBatch(), 1)) {
				throw new SQLException("Multiple rows updated where single row was expected.");
			}
		} finally {
			SQLUtils.close(con, prepStmt);
		}

		// Loaded into table
		initDB();

		// Now read through all files of all patients and link them to the patient in the table
		List<Patient> pList = getListOfPatients();

		con = getConnection();
		PreparedStatement stmt = con.prepareStatement(m_sql.getInsertFileSQL());
		try {
			int waiting = 0;
			// The size check runs after each patient, so a batch can pass 200 by one patient's
			// file count; e.g. 190 waiting plus 15 files flushes at 205.
			for (Patient p : pList) {
				SQLPatient pat = ((SQLPatient) p);
				DiskPatient diskPat = new DiskPatient(pat.getFolder());

				List<DBFile> dbf = diskPat.getFiles();
				for (DBFile dbfWorker : dbf) {
					SQLDBFile.fillInsertPrep(((DiskDBFile) dbfWorker), pat.getPatIDX(), stmt);
					waiting++;
				}

				// Flush the batch once more than 200 records are waiting
				if (waiting > 200) {
					if (!SQLUtils.modCheck(stmt.executeBatch(), 1)) {
						throw new SQLException("Multiple rows updated where single row was expected.");
					}
					waiting = 0;
				}
			}

			// Executes the rows left after the last flush.
			if (!SQLUtils.modCheck(stmt.executeBatch(), 1)) {
				throw new SQLException("Multiple rows updated where single row was expected.");
			}
		} finally {
			SQLUtils.close(con, stmt);
		}
	}

	/**
	 * SQLDBFile uses this root to resolve the relative paths stored in rows.
	 */
	protected File getRoot() {
		return m_root;
	}

	@Override
	protected DBFile convertToDBFile(File file) {
		return DiskDatabase.convertToDBFileImpl(file);
	}

	@Override
	protected Patient convertToPatient(File folder) {
		return new SQLPatient(folder, this);
	}

	@Override
	protected File convertToFile(DBFile file) {
		return DiskDatabase.convertToFileImpl(file);
	}

	@Override
	public void refreshPatientList() {
		// The collections are replaced with new ones before the superclass refresh runs.
		m_alPatients = new ArrayList<SQLPatient>();
		m_hmPatientsByID = new HashMap<String, SQLPatient>();

		super.refreshPatientList();
	}

	/**
	 * Builds a map from lower-cased model to its distinct lower-cased protocols, in first-seen
	 * order, from the model and protocol of each file's examinfo (stored as ExamInfo.toString()).
	 * Returns null when there is no database at the configured location, or on any failure,
	 * including a null examinfo.
	 */
	public static HashMap<String, List<String>> getModelsAndProtocols() {
		File f = new File(Settings.get(SettingName.Database_Location));
		// Always reads the SQLite backend at the settings location. Constructing an SQLDatabase
		// here also loads every patient row.
		SQLiteSQL sql = new SQLiteSQL();

		if (!sql.exists(f)) {
			return null;
		}

		try {
			SQLDatabase sqlDB = new SQLDatabase(sql);
			try (Connection conn = sqlDB.getConnection();
				Statement statement = conn.createStatement();
				ResultSet rs = statement.executeQuery("select examinfo from files")) {

			HashMap<String, List<String>> ret = new HashMap<String, List<String>>();
			while(rs.next()) {
				DBFile.ExamInfo info = new DBFile.ExamInfo();
				info.readInfoString(rs.getString(1));
				// Rows without a model or protocol, or with an empty one, are skipped.
				if (info.getModel() == null || info.getProtocol() == null) {
					continue;
				}
				String model = info.getModel().toLowerCase();
				String protocol = info.getProtocol().toLowerCase();
				if (model.isEmpty() || protocol.isEmpty()) {
					continue;
				}

				// For example, rows (CT, Head), (ct, head) and (ct, Chest) give ct mapped to
				// [head, chest].
				if (!ret.containsKey(model)) {
					ret.put(model, new ArrayList<String>());
				}
				if (!ret.get(model).contains(protocol)) {
					ret.get(model).add(protocol);
				}
			}

			rs.close();
			statement.close();
			conn.close();
			return ret;
			}
		} catch (Exception ex) {
			Log.get().warn("Failure opening SQL database");
			return null;
		}
	}
}
