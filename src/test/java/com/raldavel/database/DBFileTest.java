/*
 * Exercises the zip-backed DBFile that DiskDatabase returns. The first test adds, reads, lists and
 * removes entries of each type, reopening the zip to check what was stored. The second test writes
 * a Trial to a raw entry with c3dWriter, reads it back with c3dReader and checks that the
 * parameter groups, frame count, kinematics and hand positions match.
 */
package com.raldavel.database;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldavel.database.impl.DiskDatabase;
import com.raldavel.exam.Kinematics;
import com.raldavel.exam.Parameter;
import com.raldavel.exam.Point3D;
import com.raldavel.exam.PositionData;
import com.raldavel.exam.Trial;
import com.raldavel.exam.c3d.c3dReader;
import com.raldavel.exam.c3d.c3dWriter;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBFileTest {

	@Test
	void addsListsAndRemovesEntriesOfEachType(@TempDir File tmp) throws IOException {
		// The zip does not exist yet; the adds below write its entries, and the name, laid out as
		// ID_date_time, gives the exam time.
		File zip = new File(tmp, "P1_2020-01-02_03-04-05.zip");
		DBFile dbf = DiskDatabase.convertToDBFileImpl(zip);
		dbf.addRawDataFile("common.c3d", new byte[] { 1, 2 });
		dbf.addRawDataFile("01_a.c3d", new byte[] { 3 });
		// A null type stores exam_info_4.txt outside the typed areas, alongside version.txt, as
		// the last check shows.
		dbf.addFile(null, "exam_info_4.txt", "x=1".getBytes());
		dbf.addAnalysisFile("analysis.c3d", new byte[] { 4 });
		dbf.addReportFile("1.pdf", new byte[] { 5 });

		// A second DBFile on the same zip, so the checks read what was written to disk rather than
		// one object's state.
		DBFile read = DiskDatabase.convertToDBFileImpl(zip);
		// the name gives the time to the second
		assertEquals(new GregorianCalendar(2020, Calendar.JANUARY, 2, 3, 4, 5).getTimeInMillis() / 1000, read.getExamDateTime().getTime() / 1000);
		// Compared as sets, so the order in which raw entries are listed is not checked.
		assertEquals(Set.of("common.c3d", "01_a.c3d"), Set.copyOf(read.listRawDataFiles()));
		assertEquals(List.of("analysis.c3d"), read.listAnalysisFiles());
		assertArrayEquals(new byte[] { 4 }, read.readAnalysisFile("analysis.c3d"));
		assertArrayEquals(new byte[] { 5 }, read.readReportFile("1.pdf"));
		// Both flags hold while a raw entry and a report entry exist; each falls when its last
		// entry is removed.
		assertTrue(read.isExamFile() && read.isReportFile());

		assertTrue(read.removeFile(DBFile.FileType.REPORT_FILE_TYPE, "1.pdf"));
		assertFalse(read.isReportFile());
		assertTrue(read.removeFile(DBFile.FileType.ANALYSIS_FILE_TYPE, "analysis.c3d"));
		// Removing an entry that is already gone returns false.
		assertFalse(read.removeFile(DBFile.FileType.ANALYSIS_FILE_TYPE, "analysis.c3d"));
		// common.c3d is still there, so the file stays an exam.
		read.removeFile(DBFile.FileType.RAW_FILE_TYPE, "01_a.c3d");
		assertTrue(read.isExamFile());
		// without raw data the file is no exam, and its exam info entry goes too
		assertTrue(read.removeFile(DBFile.FileType.RAW_FILE_TYPE, "common.c3d"));
		assertFalse(read.isExamFile());
		// A fresh DBFile lists only version.txt among untyped entries, so exam_info_4.txt went
		// with the last raw entry.
		assertEquals(List.of("version.txt"), DiskDatabase.convertToDBFileImpl(zip).listFilesByType(null));
	}

	@Test
	void c3dWrittenIntoAnExamReadsBackTheSame(@TempDir File tmp) throws IOException {
		int frames = 6;
		Trial trial = new Trial();
		// One parameter of each kind: an int, a string with a description, a double array and a
		// string array.
		trial.addParameter("TRIAL", new Parameter("TP_ROW", 3, ""));
		trial.addParameter("EXPERIMENT", new Parameter("TASK_PROGRAM", "model", "the model"));
		trial.addParameter("TARGET_TABLE", new Parameter("X", new double[] { 0.125, -0.25 }, ""));
		trial.addParameter("EVENTS", new Parameter("LABELS", new String[] { "TARGET_ON", "TIMEOUT" }, ""));
		double[] angles = new double[frames];
		PositionData hand = new PositionData("right_hand", "");
		for (int n = 0; n < frames; n++) {
			// Angles run from -1 to 1.5 in steps of 0.5; the hand moves 1 cm in x per frame at a
			// fixed y of 0.2.
			angles[n] = 0.5 * n - 1;
			hand.add(new Point3D(0.01 * n, 0.2, 0));
		}
		trial.addKinematics(new Kinematics("right_L1Ang", angles, "", "rad", false));
		trial.addPositionData(hand);
		trial.setFrameCount(frames);

		DBFile dbf = DiskDatabase.convertToDBFileImpl(new File(tmp, "P1_2020-01-02_03-04-05.zip"));
		// Stored as a raw entry and read back by name from the same DBFile.
		c3dWriter.store(dbf, trial, DBFile.FileType.RAW_FILE_TYPE, "01_trial.c3d");
		Trial back = c3dReader.readFromDBFile(dbf, "01_trial.c3d");

		// Group names are compared as sets; each group's contents must then be equal.
		assertEquals(Set.of(trial.getGroupNames()), Set.of(back.getGroupNames()));
		for (String group : trial.getGroupNames())
			assertEquals(trial.getGroup(group), back.getGroup(group), group);
		assertEquals(frames, back.getFrameCount());
		// Kinematics must be equal outright, while positions only need to agree within 1e-6.
		assertEquals(trial.getKinematics("right_L1Ang"), back.getKinematics("right_L1Ang"));
		assertArrayEquals(hand.getXValues(), back.getPositionData("right_hand").getXValues(), 1e-6);
		assertArrayEquals(hand.getYValues(), back.getPositionData("right_hand").getYValues(), 1e-6);
	}
}
