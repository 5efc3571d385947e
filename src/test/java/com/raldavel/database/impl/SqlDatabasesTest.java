/*
 * Tests check that the SQLite cache database and SQLDatabase, over both Derby and SQLite, store a
 * created patient and exam and find them again. Each test points the database location at a
 * temporary folder before it builds any database. It does this through ExamBuilder.patient or
 * Settings.set. Most checks open a new database instance, so what they see has passed through
 * storage and not only the object that wrote it.
 */
package com.raldavel.database.impl;

import static com.raldavel.database.impl.DiskDatabaseTest.exam;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.database.Patient;
import com.raldavel.exam.ExamBuilder;
import com.raldavel.util.SettingName;
import com.raldavel.util.Settings;

import java.io.File;
import java.io.IOException;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqlDatabasesTest {

	/** Creates a patient of the given handedness ("" for none) with an exam in the database, and returns the patient's ID. */
	private static String createPatientWithExam(Database db, String handedness) throws Exception {
		Patient pat = db.newPatient();
		pat.setValue(Patient.Field.LAST_NAME, "SMITH");
		pat.setValue(Patient.Field.FIRST_NAME, "ANN");
		pat.setValue(Patient.Field.HANDEDNESS, handedness);
		db.createPatient(pat, true);
		// The exam file is dated at epoch zero, model Reaching and protocol VGR, which the later
		// assertions look for.
		exam(pat.createNewFile(new Date(0)), "Reaching", "VGR");
		// The ID is read after createPatient, so it is whatever the patient holds once saved.
		return pat.getValue(Patient.Field.ID);
	}

	@Test
	void sqliteCacheFindsACreatedPatientAndExamAgain(@TempDir File root) throws Exception {
		// a patient on disk before the cache exists is read into it
		exam(ExamBuilder.patient(root, "P2"), "P2_2020-05-06_07-08-09.zip", "Matching", "APM");
		// ExamBuilder.patient above already pointed Database_Location at root, so the cache is
		// created there.
		String id = createPatientWithExam(new SqliteDatabase(), "10");
		assertTrue(new File(root, "cache.dat").exists());

		SqliteDatabase db = new SqliteDatabase();
		List<DBFile> files = db.getPatientByID(id).getFiles();
		assertEquals(1, files.size());
		assertEquals("Reaching exam", files.get(0).getDescription());
		assertEquals("Reaching", files.get(0).getBasicExamInfo().getModel());
		assertTrue(files.get(0).exists());
		// P2 was written to disk before the cache existed, yet it is found with its APM exam.
		assertEquals("APM", db.getPatientByID("P2").getFiles().get(0).getBasicExamInfo().getProtocol());
	}

	@Test
	void aPatientWhoseIdChangedIsListedOnce(@TempDir File root) throws Exception {
		// No patient folder is written in this test, so the location is set directly.
		Settings.set(SettingName.Database_Location, root.getAbsolutePath());
		SqliteDatabase db = new SqliteDatabase();
		Patient pat = db.getPatientByID(createPatientWithExam(db, "10"));
		pat.setValue(Patient.Field.ID, "P2", false);
		db.updatePatient(pat);
		// Exactly one entry is expected after the ID change, not one under each ID.
		assertEquals(List.of(pat), db.getListOfPatients());
	}

	@Test
	void derbyDatabaseFindsACreatedPatientAndExamAgainAndUpdatesAndDeletesIt(@TempDir File root) throws Exception {
		// patients without handedness (an INTEGER column, so stored as NULL): one on disk, one created
		ExamBuilder.patient(root, "P2", "fname=BOB", "internal_handedness=");
		String id = createPatientWithExam(new SQLDatabase(new DerbySQL()), "");
		// Derby keeps its database in the zzbkin directory under the location root.
		assertTrue(new File(root, "zzbkin").isDirectory());

		DBFile dbf = new SQLDatabase(new DerbySQL()).getPatientByID(id).getFiles().get(0);
		assertEquals("Reaching", dbf.getBasicExamInfo().getModel());
		dbf.setDescription("renamed");
		assertEquals("renamed", new SQLDatabase(new DerbySQL()).getPatientByID(id).getFiles().get(0).getDescription());
		dbf.delete();
		assertTrue(new SQLDatabase(new DerbySQL()).getPatientByID(id).getFiles().isEmpty());
		assertEquals("BOB", new SQLDatabase(new DerbySQL()).getPatientByID("P2").getValue(Patient.Field.FIRST_NAME));
		SQLDatabase derby = new SQLDatabase(new DerbySQL());
		Patient ann = derby.getPatientByID(id);
		ann.setValue(Patient.Field.NOTES, "updated", false);
		derby.updatePatient(ann);
		assertEquals("updated", new SQLDatabase(new DerbySQL()).getPatientByID(id).getValue(Patient.Field.NOTES));
		// notes longer than their 1024-character column fail the insert, which leaves no patient behind
		Patient longNotes = derby.newPatient();
		longNotes.setValue(Patient.Field.ID, "P3");
		longNotes.setValue(Patient.Field.NOTES, "n".repeat(1025));
		assertThrows(IOException.class, () -> derby.createPatient(longNotes, false));
		assertNull(derby.getPatientByID("P3"));
		try {
			// This shuts down the embedded Derby database before the test ends. Derby reports a
			// successful shutdown by throwing SQLException, so the empty catch is expected.
			DriverManager.getConnection("jdbc:derby:" + root.getAbsolutePath() + "/zzbkin;shutdown=true");
		} catch (SQLException shutDown) {
		}
	}

	@Test
	void sqlDatabaseOverSqliteUpdatesItsFilesTableAndListsModels(@TempDir File root) throws Exception {
		// This test writes no patient folder, so the location is set here before the first
		// database is built.
		Settings.set(SettingName.Database_Location, root.getAbsolutePath());
		String id = createPatientWithExam(new SQLDatabase(new SQLiteSQL()), "10");
		// The static lookup is keyed by lower-cased model, so Reaching/VGR from the helper appears
		// as reaching → [vgr].
		assertEquals(List.of("vgr"), SQLDatabase.getModelsAndProtocols().get("reaching"));

		DBFile dbf = new SQLDatabase(new SQLiteSQL()).getPatientByID(id).getFiles().get(0);
		dbf.setDescription("renamed");
		assertEquals("renamed", new SQLDatabase(new SQLiteSQL()).getPatientByID(id).getFiles().get(0).getDescription());
		dbf.delete();
		assertTrue(new SQLDatabase(new SQLiteSQL()).getPatientByID(id).getFiles().isEmpty());
	}
}
