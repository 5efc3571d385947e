/*
 * Builds patient folders and exam zips on disk with ExamBuilder, loads them back through
 * DiskDatabase, and checks the CSV text each export class writes into the temporary folder. The
 * three list exports take the loaded patient list and are driven by run(), which leaves a write
 * failure in getError instead of throwing. The two per-exam exports read a zip through
 * Database.loadFile and Exam.readExam and are driven by export(). The lines helper reads back
 * whichever file a test names.
 */
package com.raldavel.export.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldavel.database.Database;
import com.raldavel.database.Patient;
import com.raldavel.database.impl.DiskDatabase;
import com.raldavel.exam.Exam;
import com.raldavel.exam.ExamBuilder;
import com.raldavel.exam.StandardTaskInfo.TASK;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J28: the subject, exam and visit lists of a built database, and the exam-to-CSV tools. */
class CSVExportsTest {
	/**
	 * Fresh for each test; every patient folder and every CSV file of a test lands here.
	 */
	@TempDir File dir;

	/**
	 * One reaching exam of two trials: trial 1 lasts 0.004 s with TARGET_ON at 0.002 s, and trial
	 * 2 lasts 0.003 s, which the kinematics file shows as 4 and 3 samples of 1 ms.
	 */
	private static File exam(File patient, String when) throws Exception {
		ExamBuilder exam = new ExamBuilder(TASK.reaching).when(when);
		exam.trial(1, 0.004).event("TARGET_ON", 0.002);
		exam.trial(2, 0.003);
		return exam.write(patient);
	}

	private List<String> lines(String name) throws Exception {
		return Files.readAllLines(new File(dir, name).toPath());
	}

	@Test
	void subjectExamAndVisitListsOfADatabase() throws Exception {
		// P2 is created first and is listed first in subjects.csv; its overrides show up as
		// surname Other, sex F and handedness left, while P1 keeps the defaults Test, M, right.
		ExamBuilder.patient(dir, "P2", "lname=Other", "sex=f", "internal_handedness=-10");
		File p1 = ExamBuilder.patient(dir, "P1");
		// Written out of time order: the exam list still comes out 01/03 10:00, 01/03 11:00, 05/03
		// 09:00, and the two 01/03 exams make a single visit row.
		exam(p1, "2024-03-05_09-00-00");
		exam(p1, "2024-03-01_11-00-00");
		exam(p1, "2024-03-01_10-00-00");
		List<Patient> subjects = new DiskDatabase().getListOfPatients();

		new CSVPatientList(new File(dir, "subjects.csv"), subjects).run();
		assertEquals(List.of("Subject ID,Surname,Given Name,D.O.B,Sex,Handedness,Height,Weight,Current Study,Current Pathology,Current PI,Subject Notes",
				"P2,Other,Subject,20/02/1975,F,left,175.0,70.0,,,,", "P1,Test,Subject,20/02/1975,M,right,175.0,70.0,,,,"), lines("subjects.csv"));

		new CSVExamList(new File(dir, "exams.csv"), subjects).run();
		List<String> exams = lines("exams.csv");
		assertEquals("Subject ID,Surname,Given Name,D.O.B,Age,Sex,Handedness,Height,Weight,Current Study,Exam Study,Current Pathology,"
				+ "Exam Pathology,Current PI,Exam PI,Exam date,Exam time,Exam UID,Active arm,Model,Protocol,Protocol code,Description,Robot,"
				+ "System Serial,Location,Collection Version,Analysis Version,Operator", exams.get(0));
		assertEquals(4, exams.size());
		// Age 49 runs from the birth date 20/02/1975 to the exam on 01/03/2024; exam-specific
		// fields with no value read n/a, while the current ones stay empty.
		assertEquals("P1,Test,Subject,20/02/1975,49,M,right,175.0,70.0,,n/a,,n/a,,n/a,01/03/2024,10:00:00,n/a,RIGHT,reaching,"
				+ "reaching 4 targets,TEST,Visually Guided Reaching,EXO,n/a,n/a,3.9.0,1.0.0,n/a", exams.get(1));
		// Fields 15 and 16 are Exam date and Exam time, so the last row is the exam written first,
		// at 05/03 09:00.
		assertEquals("05/03/2024,09:00:00", exams.get(3).split(",")[15] + "," + exams.get(3).split(",")[16]);

		new CSVVisitList(new File(dir, "visits.csv"), subjects).run();
		assertEquals(List.of("Subject ID,Surname,Given Name,D.O.B,Age,Sex,Handedness,Height,Weight,Current Study,Current Pathology,Current PI,Exam date",
				"P1,Test,Subject,20/02/1975,49,M,right,175.0,70.0,,,,01/03/2024", "P1,Test,Subject,20/02/1975,49,M,right,175.0,70.0,,,,05/03/2024"),
				lines("visits.csv"));
	}

	@Test
	void aListThatCannotBeWrittenReportsTheError() {
		// The temporary folder itself is given as the output file, so opening it for writing fails
		// and run records the error.
		CSVPatientList list = new CSVPatientList(dir, List.of());
		list.run();
		assertNotNull(list.getError());
	}

	/** What ExamToCSVKinematics.main and ExamToCSVComplete.main do with the exam they read. */
	@Test
	void examToCSVKinematicsAndComplete() throws Exception {
		File zip = exam(ExamBuilder.patient(dir, "P1"), "2024-03-01_10-00-00");
		new ExamToCSVKinematics(Exam.readExam(Database.loadFile(zip)), new File(dir, "kinematics.csv")).export();
		List<String> kin = lines("kinematics.csv");
		assertEquals("Trial #,TP Row,Block Row,Sample duration (s),Sample count,Event name,Event time (s),Video frame sent,Video frame ACKed,"
				+ "Frame #,Frame time (s),right_L1Ang,right_L1Vel,", kin.get(0).substring(0, kin.get(0).indexOf("right_L1Acc")));
		// trial 1: 4 samples, the event on the sample at its time; the hand rests, shoulder at 30 degrees
		assertEquals("1,1,1,1.00000000e-03,4,,,,,0,0,5.23598790e-01,0,", kin.get(1).substring(0, 48));
		// Row 3 is trial 1's third sample, at 0.002 s, which carries TARGET_ON; its frame number
		// is 2 and its first field is an empty quoted string.
		assertEquals("\"\",,,,,TARGET_ON,2.00000009e-03,,,2,2.00000009e-03,5.23598790e-01,", kin.get(3).substring(0, 66));
		// Each trial's rows end with a blank line: header, 4 rows, blank, 3 rows, blank, which
		// makes 10 lines.
		assertEquals("", kin.get(5));
		assertEquals("2,2,1,1.00000000e-03,3,", kin.get(6).substring(0, 23));
		assertEquals(10, kin.size());

		new ExamToCSVComplete(Exam.readExam(Database.loadFile(zip)), new File(dir, "complete.csv")).export();
		List<String> all = lines("complete.csv");
		assertEquals(List.of("===,Common", "Group,Parameter,Description,Value(s)"), all.subList(0, 2));
		assertTrue(all.contains("EXPERIMENT,TASK_PROTOCOL,,reaching 4 targets"));
		assertTrue(all.contains("CHANNELS,right_L1Ang,,"));
		// The last trial block belongs to trial 2; its parameters and a blank line are followed by
		// the same header and rows as the kinematics file.
		int trial2 = all.lastIndexOf("===,New trial");
		assertEquals(List.of("Group,Parameter,Description,Value(s)", "TRIAL,BLOCK_ROW,,1", "TRIAL,TP_ROW,,2", "TRIAL,TRIAL_RUN_COUNT,,2", ""),
				all.subList(trial2 + 1, trial2 + 6));
		assertEquals(kin.get(0), all.get(trial2 + 6));
		assertEquals(kin.subList(6, 10), all.subList(trial2 + 7, trial2 + 11));
	}
}
