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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The database as folders on disk: each folder under the root that holds pat.dat is a patient
 * (see DiskPatient), named <LNAME>_<FNAME>_<ID>.
 */
public class DiskDatabase extends Database {
	private File m_root;
	private ArrayList<DiskPatient> m_alPatients = new ArrayList<DiskPatient>();
	private HashMap<String, DiskPatient> m_hmPatientsByID = new HashMap<String, DiskPatient>();

	/** Opens the database at the Database_Location setting and loads its patients. */
	public DiskDatabase() throws IOException {
		this(true);
	}

	/**
	 * Opens the database at the Database_Location setting. When that folder does not exist, the
	 * default folder under the user's home is used, created and saved to the settings.
	 * @param bLoadPatients false skips the scan of the patient folders
	 */
	public DiskDatabase(boolean bLoadPatients) throws IOException {
		if (Settings.hasSetting(SettingName.Database_Location))
			m_root = new File(Settings.get(SettingName.Database_Location));
		if (m_root == null || !m_root.exists()) {
			m_root = DiskConfigurer.defaultRoot();
			Settings.set(SettingName.Database_Location, m_root.getAbsolutePath());
			Settings.write();
			if (!m_root.exists() && !m_root.mkdirs())
				throw new IOException("Unable to create database: " + m_root.getAbsolutePath());
		}
		if (bLoadPatients)
			initDB();
	}

	public File getRootPath() {
		return m_root;
	}

	@Override
	protected void initDB() {
		m_alPatients.clear();
		m_hmPatientsByID.clear();
		File[] folders = m_root.listFiles(f -> new File(f, DiskPatient.PAT_FILE).isFile());
		if (folders == null)
			return;
		for (File folder : folders) {
			DiskPatient pat = new DiskPatient(folder);
			m_alPatients.add(pat);
			m_hmPatientsByID.put(pat.getValue(Patient.Field.ID), pat);
		}
		Collections.sort(m_alPatients);
	}

	/** Forgets the loaded patients; their folders stay. */
	@Override
	public void clearDB() {
		m_alPatients.clear();
		m_hmPatientsByID.clear();
	}

	@Override
	public Patient newPatient() {
		return new DiskPatient();
	}

	private File getPatientFolder(Patient pat) {
		return new File(m_root, pat.getValue(Patient.Field.LAST_NAME) + "_" + pat.getValue(Patient.Field.FIRST_NAME) + "_"
				+ pat.getValue(Patient.Field.ID));
	}

	private void addPatient(DiskPatient pat) {
		m_alPatients.add(pat);
		m_hmPatientsByID.put(pat.getValue(Patient.Field.ID), pat);
		Collections.sort(m_alPatients);
	}

	/** Creates the patient folder and writes pat.dat; the patient must be a DiskPatient. */
	@Override
	public void createPatient(Patient patient, boolean createID) throws IOException {
		DiskPatient pat = (DiskPatient) patient;
		String pid = pat.getValue(Patient.Field.ID);
		if (pid.length() == 0 && createID) {
			pid = getUniqueID();
			pat.setValue(Patient.Field.ID, pid, false);
		}
		if (m_hmPatientsByID.containsKey(pid))
			throw new IllegalArgumentException("Patient ID already exists: " + pid);

		File folder = getPatientFolder(pat);
		if (!folder.exists() && !folder.mkdirs())
			throw new IOException("Unable to create patient folder: " + folder.getAbsolutePath());
		pat.setFolder(folder);
		pat.saveChanges();
		addPatient(pat);
	}

	@Override
	public void importPatientToDatabase(Patient patient) {
		DiskPatient existing = m_hmPatientsByID.get(patient.getValue(Patient.Field.ID));
		try {
			if (existing == null) {
				createPatient(patient, false);
				return;
			}
			for (Patient.Field field : Patient.Field.values()) {
				if (!field.equals(Patient.Field.FULL_NAME) && !field.equals(Patient.Field.DATE_OF_BIRTH))
					existing.setValue(field, patient.getValue(field), false);
			}
			existing.setDateOfBirth(patient.getDateOfBirth());
			updatePatient(existing);
		} catch (IOException ex) {
			Log.get().error("Error importing patient: " + patient.toString(), ex);
		}
	}

	/**
	 * Writes pat.dat, first renaming the patient folder when the names or the ID changed. Works on
	 * the SQL patients too, which are DiskPatients.
	 */
	@Override
	public void updatePatient(Patient patient) throws IOException {
		DiskPatient pat = (DiskPatient) patient;
		String pid = pat.getValue(Patient.Field.ID);
		String origPID = pat.getOriginalValue(Patient.Field.ID);
		if (!origPID.equals(pid) && m_hmPatientsByID.containsKey(pid) && m_hmPatientsByID.get(pid) != pat)
			throw new IllegalArgumentException("Patient ID already exists: " + pid);

		File oldFolder = pat.getFolder();
		File newFolder = getPatientFolder(pat);
		if (oldFolder == null || !oldFolder.exists()) {
			if (!newFolder.exists() && !newFolder.mkdirs())
				throw new IOException("Unable to create patient folder: " + newFolder.getAbsolutePath());
		} else if (!oldFolder.getAbsoluteFile().equals(newFolder.getAbsoluteFile())) {
			if (newFolder.exists())
				throw new IOException("Patient folder already exists: " + newFolder.getAbsolutePath());
			if (!oldFolder.renameTo(newFolder))
				throw new IOException("Unable to rename " + oldFolder.getAbsolutePath() + " to " + newFolder.getAbsolutePath());
		}
		pat.setFolder(newFolder);
		pat.saveChanges();

		m_hmPatientsByID.remove(origPID);
		m_alPatients.removeIf(p -> p == pat || p.getValue(Patient.Field.ID).equals(origPID));
		addPatient(pat);
	}

	@Override
	public void removePatient(Patient patient) {
		((DiskPatient) patient).delete();
		m_hmPatientsByID.remove(patient.getValue(Patient.Field.ID));
		m_alPatients.remove(patient);
	}

	@Override
	public List<Patient> getListOfPatients() {
		return new ArrayList<Patient>(m_alPatients);
	}

	@Override
	public Patient getPatientByID(String strID) {
		return m_hmPatientsByID.get(strID);
	}

	@Override
	public String getUniqueID() {
		// Nine digits, from 100000000 to 999999998, drawn again while in use.
		String newID = Long.toString((long) (100000000 + Math.random() * 899999999));
		while (m_hmPatientsByID.containsKey(newID))
			newID = Long.toString((long) (100000000 + Math.random() * 899999999));
		return newID;
	}

	@Override
	public void configure(ConfigurationData configData) {
		m_root = ((DiskConfigurationData) configData).getFolder();
		Settings.set(SettingName.Database_Location, m_root.getAbsolutePath());
		Settings.write();
		refreshPatientList();
	}

	@Override
	public void temporaryConfigure(ConfigurationData configData) {
		m_root = ((DiskConfigurationData) configData).getFolder();
		refreshPatientList();
	}

	@Override
	public DatabaseConfigurer getConfigurer() {
		return new DiskConfigurer(this, m_root);
	}

	@Override
	protected DBFile convertToDBFile(File file) {
		return convertToDBFileImpl(file);
	}

	@Override
	protected Patient convertToPatient(File pathFolder) {
		return convertToPatientImpl(pathFolder);
	}

	@Override
	protected File convertToFile(DBFile dbf) {
		return convertToFileImpl(dbf);
	}

	public static DBFile convertToDBFileImpl(File file) {
		return new DiskDBFile(file);
	}

	public static Patient convertToPatientImpl(File pathFolder) {
		return new DiskPatient(pathFolder);
	}

	public static File convertToFileImpl(DBFile dbf) {
		return ((DiskDBFile) dbf).getFile();
	}

	/** The configuration that points a database at the given folder. */
	public static ConfigurationData createConfig(File folder) {
		return new DiskConfigurationData(folder);
	}

	/**
	 * Lower-cased model name to its distinct lower-cased protocols, read from the exam info of
	 * every exam under the Database_Location setting. Never null; on errors it holds what was read.
	 */
	public static HashMap<String, List<String>> getModelsAndProtocols() {
		HashMap<String, List<String>> ret = new HashMap<String, List<String>>();
		try {
			for (Patient pat : new DiskDatabase().getListOfPatients()) {
				for (DBFile dbf : pat.getFiles(new DBFile.DBExamFilter())) {
					DBFile.ExamInfo info = dbf.getBasicExamInfo();
					if (info.getModel() == null || info.getProtocol() == null)
						continue;
					String model = info.getModel().toLowerCase();
					String protocol = info.getProtocol().toLowerCase();
					if (model.isEmpty() || protocol.isEmpty())
						continue;
					List<String> protocols = ret.computeIfAbsent(model, k -> new ArrayList<String>());
					if (!protocols.contains(protocol))
						protocols.add(protocol);
				}
			}
		} catch (Exception ex) {
			Log.get().warn("Failure reading the models and protocols of the disk database", ex);
		}
		return ret;
	}
}
