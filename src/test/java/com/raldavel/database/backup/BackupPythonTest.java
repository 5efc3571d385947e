/*
 * Drives BackupPython against a database folder whose SQLite cache.dat has a backup table of paths
 * to copy, watching it through a listener that records progress, errors and completion. A
 * cancelled run still reports 100 progress, keeps both rows and leaves the exam uncopied. A full
 * run then copies the exam and the patient's pat.dat under the patient folder's name and empties
 * the table. A missing database folder ends with an error, and verifyBackupPermissions returns an
 * empty string for an existing folder and a message for a missing one.
 */
package com.raldavel.database.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupPythonTest {

	/** Records what the backup reports, as the Python host's listener does. */
	static class Listener implements BackupProgressListener {
		/**
		 * Released only by setDone(true), so a run that ends with setDone(false) makes the wait in
		 * run fail.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * Starts at -1, so a run that reports no progress fails the check for 100.
		 */
		double lastProgress = -1;
		String error;

		public void setProgress(double progress) { lastProgress = progress; }
		public void displayError(String errorMessage) { error = errorMessage; }
		public void setDone(boolean d) { if (d) done.countDown(); }
	}

	/**
	 * Counts the rows still in the backup table, which a finished backup empties.
	 */
	private static int rows(File cacheDat) throws Exception {
		try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + cacheDat.getAbsolutePath());
				Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM backup")) {
			return rs.getInt(1);
		}
	}

	private static Listener run(File dbFolder, File dest, boolean cancel) throws Exception {
		Listener listener = new Listener();
		// the folder is given, as the host does; the class finds cache.dat in it
		BackupPython backup = new BackupPython(dbFolder.getPath(), dest.getPath(), listener);
		// Cancellation is set before processBackup starts, so the cancelled run never gets to
		// copy.
		backup.setCanceled(cancel);
		backup.processBackup();
		// The test waits on the latch for up to 30 s rather than relying on processBackup's
		// return, and fails if completion is never signalled.
		assertTrue(listener.done.await(30, TimeUnit.SECONDS));
		return listener;
	}

	@Test
	void backsUpListedExamsAndPatientFoldersAndKeepsTheTableWhenCancelled(@TempDir File tmp) throws Exception {
		// The patient folder is named LAST_FIRST_ID, and the copy in the destination keeps that
		// name.
		File patient = new File(tmp, "db/DOE_JOHN_P01");
		patient.mkdirs();
		Files.writeString(new File(patient, "pat.dat").toPath(), "id=P01\n");
		File exam = new File(patient, "P01_2020-01-02_03-04-05.zip");
		Files.write(exam.toPath(), new byte[] { 1, 2, 3 });
		File db = new File(tmp, "db");
		try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + new File(db, "cache.dat").getAbsolutePath());
				Statement st = con.createStatement()) {
			st.executeUpdate("CREATE TABLE backup (location TEXT)");
			try (PreparedStatement insert = con.prepareStatement("INSERT INTO backup VALUES (?)")) {
				// Both the exam and the whole patient folder are listed, by absolute path.
				for (File location : new File[] {exam, patient}) {
					insert.setString(1, location.getAbsolutePath());
					insert.executeUpdate();
				}
			}
		}
		File dest = new File(tmp, "backup");

		// The cancelled run comes first, so the table is still full for the real run on the same
		// folder.
		Listener cancelled = run(db, dest, true);
		assertEquals(100d, cancelled.lastProgress);
		assertEquals(2, rows(new File(db, "cache.dat")));
		assertTrue(!new File(dest, "DOE_JOHN_P01/P01_2020-01-02_03-04-05.zip").exists());

		Listener listener = run(db, dest, false);
		assertEquals(100d, listener.lastProgress);
		assertEquals(null, listener.error);
		assertEquals(3, Files.size(new File(dest, "DOE_JOHN_P01/P01_2020-01-02_03-04-05.zip").toPath()));
		assertEquals("id=P01\n", Files.readString(new File(dest, "DOE_JOHN_P01/pat.dat").toPath()));
		// A completed run removes every row it handled.
		assertEquals(0, rows(new File(db, "cache.dat")));
	}

	@Test
	void aMissingDatabaseFolderEndsTheBackupWithAnError(@TempDir File tmp) throws Exception {
		// With no database folder, completion is still signalled, since run's wait passes, and an
		// error message is set.
		assertNotEquals(null, run(new File(tmp, "missing"), new File(tmp, "backup"), false).error);
	}

	@Test
	void verifyBackupPermissions(@TempDir File tmp) {
		// An empty string means no problem; a missing folder gives a non-empty message.
		assertEquals("", BackupPython.verifyBackupPermissions(tmp.getPath()));
		assertNotEquals("", BackupPython.verifyBackupPermissions(new File(tmp, "missing").getPath()));
	}
}
