/*
 * Tests the folder-per-patient disk database through Database and DiskDatabase: loading patients
 * and their exams, searching exams, listing models and protocols, reading a second database and
 * importing from it, creating, renaming and removing patients, changing an id, and reading session
 * files. Settings is shared state, so each test that builds a database points Database_Location at
 * its own temporary folder first. The exam helpers write an exam_info_4.txt, a raw common.c3d and
 * a description into a zip, which is enough for the code under test to treat the zip as an exam.
 */
package com.raldavel.database.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.database.Patient;
import com.raldavel.database.SearchDB;
import com.raldavel.exam.ExamBuilder;
import com.raldavel.util.ConfigCache;
import com.raldavel.util.DateUtils;
import com.raldavel.util.SettingName;
import com.raldavel.util.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiskDatabaseTest {

	/** Fills an exam, in this order: exam_info_4.txt of the model and protocol, raw/common.c3d, description.txt. */
	static DBFile exam(DBFile dbf, String model, String protocol) throws IOException {
		// Every property is set to empty first, so only model and protocol carry values.
		DBFile.ExamInfo info = new DBFile.ExamInfo();
		for (DBFile.ExamInfo.PropertyNames name : DBFile.ExamInfo.PropertyNames.values())
			info.setProperty(name, "");
		info.setProperty(DBFile.ExamInfo.PropertyNames.model, model);
		info.setProperty(DBFile.ExamInfo.PropertyNames.protocol, protocol);
		dbf.addFile(null, "exam_info_4.txt", info.toString().getBytes());
		dbf.addRawDataFile("common.c3d", new byte[] { 1 });
		dbf.setDescription(model + " exam");
		return dbf;
	}

	static DBFile exam(File folder, String name, String model, String protocol) throws IOException {
		// Opens, or creates, the named zip in the patient folder and fills it.
		return exam(DiskDatabase.convertToDBFileImpl(new File(folder, name)), model, protocol);
	}

	private static List<String> names(List<DBFile> files) {
		// Keeps list order, so assertions on these names also check ordering.
		return files.stream().map(DBFile::getName).collect(Collectors.toList());
	}

	@Test
	void loadsSearchesAndImportsPatientsAndExams(@TempDir File tmp) throws IOException {
		File root = new File(tmp, "db");
		// The extra key=value entries give the patient's names, which set the full name and the
		// folder names used below.
		File ann = ExamBuilder.patient(root, "P1", "lname=SMITH", "fname=ANN");
		exam(ann, "P1_2021-01-02_03-04-05.zip", "Matching", "APM");
		// The older exam is added after the newer one; getFiles still returns them oldest first.
		exam(ann, "P1_2020-01-02_03-04-05.zip", "Reaching", "VGR");
		// Lower-case model and protocol; both the model keys and the protocols come back
		// lower-cased below, so "Reaching" and "reaching" fall under one key.
		exam(ExamBuilder.patient(root, "P2", "lname=JONES", "fname=BOB"), "P2_2020-05-06_07-08-09.zip", "reaching", "vgr_b");
		File other = new File(tmp, "other");
		// A separate database outside root, used only by loadDatabase and the import.
		exam(ExamBuilder.patient(other, "P9", "lname=DOE", "fname=CAT"), "P9_2019-01-01_00-00-00.zip", "reaching", "VGR");
		Settings.set(SettingName.Database_Location, root.getAbsolutePath());
		// The configuration is built from the same root the setting names.
		Database.getDB().configure(DiskDatabase.createConfig(root));

		Patient pat = Database.loadPatient(ann);
		assertEquals("SMITH, ANN", pat.getValue(Patient.Field.FULL_NAME));
		assertEquals(DateUtils.ordinalToDate(721039), pat.getDateOfBirth());
		assertEquals(List.of("P1_2020-01-02_03-04-05.zip", "P1_2021-01-02_03-04-05.zip"), names(pat.getFiles()));

		File zip = new File(ann, "P1_2020-01-02_03-04-05.zip");
		DBFile dbf = Database.loadFile(zip);
		assertTrue(dbf.isExamFile());
		assertEquals("P1", dbf.getSubjectID());
		assertEquals("Reaching exam", dbf.getDescription());
		assertEquals(pat, dbf.getOwner());
		assertEquals(zip, Database.toLocalFile(dbf));

		// The filter matches both reaching exams case-insensitively and skips the matching one;
		// the test expects P2's exam first.
		List<DBFile> reaching = SearchDB.searchDB(root, (p, f) -> f.getBasicExamInfo().getModel().equalsIgnoreCase("reaching"));
		assertEquals(List.of("P2_2020-05-06_07-08-09.zip", "P1_2020-01-02_03-04-05.zip"), names(reaching));

		HashMap<String, List<String>> models = Database.getModelsAndProtocols();
		// Reaching lists vgr_b before vgr, and matching's APM appears as apm.
		assertEquals(List.of("vgr_b", "vgr"), models.get("reaching"));
		assertEquals(List.of("apm"), models.get("matching"));

		// another database is read, then the primary one is put back
		HashMap<Patient, List<DBFile>> loaded = Database.loadDatabase(other);
		// Reading another database leaves the setting on the primary root.
		assertEquals(root.getAbsolutePath(), Settings.get(SettingName.Database_Location));
		Patient cat = loaded.keySet().iterator().next();
		assertEquals(List.of("P9_2019-01-01_00-00-00.zip"), names(loaded.get(cat)));

		// The imported patient gets a LAST_FIRST_ID folder under root, bringing the count to
		// three.
		Patient imported = Database.importToDatabase(cat);
		assertEquals(new File(root, "DOE_CAT_P9"), ((DiskPatient) imported).getFolder());
		assertEquals(3, Database.getDB().getListOfPatients().size());
		// The exam is copied into the imported patient's folder, so both patients list the same
		// exam names.
		DBFile copy = imported.importDBFile(loaded.get(cat).get(0));
		assertTrue(copy.exists());
		assertEquals(names(loaded.get(cat)), names(imported.getFiles()));
	}

	@Test
	void createsRenamesAndDeletesAPatient(@TempDir File root) throws IOException {
		Settings.set(SettingName.Database_Location, root.getAbsolutePath());
		// DiskDatabase takes its root from the Database_Location setting set just above.
		DiskDatabase db = new DiskDatabase();
		Patient pat = db.newPatient();
		pat.setValue(Patient.Field.LAST_NAME, "SMITH");
		pat.setValue(Patient.Field.FIRST_NAME, "ANN");
		pat.setDateOfBirth(DateUtils.ordinalToDate(720000));
		// Passing true has an id assigned: nine digits with a non-zero first digit, and the folder
		// is named LAST_FIRST_ID with a pat.dat inside.
		db.createPatient(pat, true);
		String id = pat.getValue(Patient.Field.ID);
		assertTrue(id.matches("[1-9]\\d{8}"), id);
		File folder = new File(root, "SMITH_ANN_" + id);
		assertTrue(new File(folder, "pat.dat").exists());
		// An exam dated at the epoch, filled so the patient owns one file.
		exam(pat.createNewFile(new Date(0)), "Reaching", "VGR");

		Patient clash = db.newPatient();
		clash.setValue(Patient.Field.ID, id);
		// A second patient with an existing id is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> db.createPatient(clash, false));

		// After the last-name change, updatePatient moves the folder, so the old one is gone while
		// a fresh DiskDatabase still finds the patient by id with its birth date and exam.
		pat.setValue(Patient.Field.LAST_NAME, "BROWN", false);
		db.updatePatient(pat);
		assertFalse(folder.exists());
		Patient reloaded = new DiskDatabase().getPatientByID(id);
		assertEquals("BROWN", reloaded.getValue(Patient.Field.LAST_NAME));
		assertEquals(DateUtils.ordinalToDate(720000), reloaded.getDateOfBirth());
		assertEquals(1, reloaded.getFiles().size());

		// Removing the patient deletes its folder, so neither the lookup nor a fresh listing finds
		// it.
		db.removePatient(pat);
		assertFalse(new File(root, "BROWN_ANN_" + id).exists());
		assertNull(db.getPatientByID(id));
		assertTrue(new DiskDatabase().getListOfPatients().isEmpty());
	}

	@Test
	void aPatientWhoseIdChangedCanBeUpdatedAgain(@TempDir File root) throws IOException {
		Settings.set(SettingName.Database_Location, root.getAbsolutePath());
		DiskDatabase db = new DiskDatabase();
		Patient pat = db.newPatient();
		db.createPatient(pat, true);
		// The id is changed in place; the second update must still find the patient under its new
		// id.
		pat.setValue(Patient.Field.ID, "P2", false);
		db.updatePatient(pat);
		pat.setValue(Patient.Field.NOTES, "seen", false);
		db.updatePatient(pat);
		assertEquals("seen", new DiskDatabase().getPatientByID("P2").getValue(Patient.Field.NOTES));
	}

	@Test
	void sessionsComeInIndexOrder(@TempDir File root) throws IOException {
		File folder = ExamBuilder.patient(root, "P1");
		// Only files with a [Session] section and an Index are returned; notes.session has neither
		// and is left out.
		Files.writeString(new File(folder, "b.session").toPath(),
				"[Session]\nName: 'Second'\nIndex: 2\nExams: ['P1_b.zip','P1_c.zip']\nStudyName: 'Study'\nRun: '2021-01-02'\n");
		Files.writeString(new File(folder, "a.session").toPath(), "[Session]\nName: 'First'\nIndex: 1\nExams: ['P1_a.zip']\n");
		Files.writeString(new File(folder, "notes.session").toPath(), "[Other]\nName: 'no index'\n");

		List<ConfigCache> sessions = new DiskPatient(folder).getSessions();
		assertEquals(List.of("First", "Second"), sessions.stream().map(s -> s.get("Session", "Name").getString()).collect(Collectors.toList()));
		// The Exams list is parsed into separate names, quotes and brackets stripped.
		assertEquals(List.of("P1_b.zip", "P1_c.zip"), Arrays.asList(sessions.get(1).get("Session", "Exams").getStringList()));
	}
}
