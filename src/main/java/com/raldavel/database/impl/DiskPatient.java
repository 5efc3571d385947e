package com.raldavel.database.impl;

import com.raldavel.database.DBFile;
import com.raldavel.database.Patient;
import com.raldavel.util.ConfigCache;
import com.raldavel.util.DateUtils;
import com.raldavel.util.Log;
import com.raldavel.util.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * A patient stored as a folder on disk. The folder holds pat.dat (key=value lines under the
 * Patient.Field keys, the date of birth as a day ordinal), the exam and report zips, and the
 * session files (*.session, in ConfigCache format).
 */
public class DiskPatient extends Patient {
	public static final String PAT_FILE = "pat.dat";
	private static final String SESSION_EXTENSION = ".session";

	private File m_folder = null;
	/** The values as held now, under their storage keys. */
	private Properties m_values = new Properties();
	/** The values as loaded, or as first set when nothing was loaded for that key. */
	private Properties m_original = new Properties();

	public DiskPatient() {
	}

	/**
	 * Loads the patient from pat.dat in the folder. A folder without pat.dat, such as one holding
	 * loose exam zips, gives a patient with empty values.
	 */
	public DiskPatient(File folder) {
		m_folder = folder;
		loadPat();
	}

	protected void loadPat() {
		if (m_folder == null)
			return;
		File file = new File(m_folder, PAT_FILE);
		if (!file.exists())
			return;

		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		} catch (IOException ex) {
			Log.get().error("Error reading patient file: " + file.getAbsolutePath(), ex);
			return;
		}
		String dob = props.getProperty(Field.DATE_OF_BIRTH.toString(), "").trim();
		if (!dob.isEmpty()) {
			try {
				setDateOfBirth(DateUtils.ordinalToDate(Integer.parseInt(dob)));
			} catch (NumberFormatException ex) {
				Log.get().error("Bad date of birth in " + file.getAbsolutePath() + ": " + dob);
			}
		}
		m_values = props;
		m_original = (Properties) props.clone();
		m_strSortString = "";
	}

	public void setFolder(File folder) {
		m_folder = folder;
	}

	public File getFolder() {
		return m_folder;
	}

	/**
	 * The value as loaded from pat.dat, or for a key that was not loaded, the first value set.
	 * The ID a patient was stored under is found with it after the ID is edited.
	 */
	public String getOriginalValue(Field tag) {
		if (Field.DATE_OF_BIRTH.equals(tag) || Field.FULL_NAME.equals(tag))
			return getValue(tag);
		return m_original.getProperty(tag.toString(), getValue(tag));
	}

	/** Deletes the patient folder with all of its files. */
	public void delete() {
		if (m_folder != null)
			FileUtils.deleteFolder(m_folder);
	}

	/** Writes pat.dat into the patient folder. */
	public void saveChanges() throws IOException {
		if (m_folder == null)
			throw new IOException("The patient has no folder: " + getSortString());
		m_values.setProperty(Field.DATE_OF_BIRTH.toString(), Integer.toString(DateUtils.dateToOrdinal(m_DOB)));
		try (OutputStream out = new FileOutputStream(new File(m_folder, PAT_FILE))) {
			m_values.store(out, null);
		}
	}

	/** The name of a new exam zip: <ID>_<yyyy-MM-dd>_<HH-mm-ss>.zip in the patient folder. */
	protected File createNewFileName(Date examTime) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		return new File(m_folder, getValue(Field.ID) + "_" + format.format(examTime) + ".zip");
	}

	@Override
	public boolean exists() {
		return m_folder != null && new File(m_folder, PAT_FILE).exists();
	}

	@Override
	public List<DBFile> getFiles() {
		return getFiles(null);
	}

	@Override
	public List<DBFile> getFiles(DBFile.DBFileFilter filter) {
		ArrayList<DBFile> ret = new ArrayList<DBFile>();
		File[] zips = (m_folder == null) ? null : m_folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".zip"));
		if (zips == null)
			return ret;
		for (File zip : zips) {
			DBFile dbf = new DiskDBFile(zip);
			if (filter == null || filter.accept(dbf))
				ret.add(dbf);
		}
		ret.sort((o1, o2) -> o1.getExamDateTime().compareTo(o2.getExamDateTime()));
		return ret;
	}

	/**
	 * The *.session files of the patient folder, ordered by the Index of their [Session] group.
	 * Files without that Index are left out.
	 */
	@Override
	public List<ConfigCache> getSessions() {
		ArrayList<ConfigCache> ret = new ArrayList<ConfigCache>();
		File[] files = (m_folder == null) ? null : m_folder.listFiles((dir, name) -> name.endsWith(SESSION_EXTENSION));
		if (files == null)
			return ret;
		for (File file : files) {
			ConfigCache session = new ConfigCache(file, null);
			if (session.hasParam("Session", "Index"))
				ret.add(session);
			else
				Log.get().warn("Session file without a Session Index: " + file.getAbsolutePath());
		}
		ret.sort(Comparator.comparingInt((ConfigCache session) -> session.get("Session", "Index").getInt()));
		return ret;
	}

	@Override
	public DBFile createNewFile(Date examTime) {
		return new DiskDBFile(createNewFileName(examTime));
	}

	/**
	 * Copies the file into the patient folder under this patient's name for its exam time. A file
	 * already in place is returned as it is; null when the copy fails.
	 */
	@Override
	public DBFile importDBFile(DBFile dbfileOther) {
		File src = DiskDatabase.convertToFileImpl(dbfileOther);
		File dst = createNewFileName(dbfileOther.getExamDateTime());
		if (dst.getAbsoluteFile().equals(src.getAbsoluteFile()))
			return new DiskDBFile(dst);
		try {
			FileUtils.copy(src, dst);
			return new DiskDBFile(dst);
		} catch (IOException ex) {
			Log.get().error("Error importing " + src.getAbsolutePath() + " into " + m_folder, ex);
			return null;
		}
	}

	@Override
	public void setValue(Field tag, String str, boolean saveImmediately) {
		String key = tag.toString();
		String value = (str == null) ? "" : str;
		m_values.setProperty(key, value);
		if (!m_original.containsKey(key))
			m_original.setProperty(key, value);
		// The sort string is built from the names and ID, so it is rebuilt after an edit.
		m_strSortString = "";

		// A patient that is not stored yet is written when the database creates it.
		if (saveImmediately && exists()) {
			try {
				saveChanges();
			} catch (IOException ex) {
				Log.get().error("Error saving patient: " + getSortString(), ex);
			}
		}
	}

	@Override
	public String getValue(Field tag) {
		if (Field.DATE_OF_BIRTH.equals(tag) || Field.FULL_NAME.equals(tag))
			return super.getValue(tag);
		return m_values.getProperty(tag.toString(), "");
	}

	@Override
	public Set<Field> getKeys() {
		Set<Field> keys = EnumSet.of(Field.DATE_OF_BIRTH);
		for (Field f : Field.values())
			if (m_values.containsKey(f.toString()))
				keys.add(f);
		return keys;
	}
}
