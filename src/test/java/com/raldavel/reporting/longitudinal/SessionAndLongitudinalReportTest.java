package com.raldavel.reporting.longitudinal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.database.Patient;
import com.raldavel.exam.ExamBuilder;
import com.raldavel.exam.TaskExams;
import com.raldavel.reporting.session.SessionReportBuilder;
import com.raldavel.reporting.session.SessionReportbuilder2;
import com.raldavel.util.ConfigCache;
import com.raldavel.util.Mains;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J23 and J24: session and longitudinal reports of a patient with two sessions. Visit 1
 * (2024-01-15) holds reaching, matching, Trail A and spatial span, Visit 2 (2024-02-20) reaching,
 * visual reverse and Trail B. Only reaching has a model set here: its task score is 1.19, and 1.18
 * a year of age later (see TaskExams and nms/model/sets/reaching.xml); the other tasks score N/A.
 */
class SessionAndLongitudinalReportTest {
	@TempDir File dir;
	private File folder;
	private String[] visit1;

	@BeforeEach
	void patientWithTwoSessions() throws Exception {
		folder = ExamBuilder.patient(dir, "P1");
		visit1 = write(folder, "2024-01-15", TaskExams.reaching(), TaskExams.matching(), TaskExams.trails(false), TaskExams.spatialSpan());
		String[] visit2 = write(folder, "2024-02-20", TaskExams.reaching(), TaskExams.visualReverse(), TaskExams.trails(true));
		session("b", "Visit 2", 2, "2024-02-20", visit2);
		session("a", "Visit 1", 1, "2024-01-15", visit1);
	}

	@Test
	void sessionReportAndDemoImage() throws Exception {
		Patient pat = Database.loadPatient(folder);
		DBFile zip = Database.loadFile(new File(dir, "session.zip"));
		DBFile[] exams = Arrays.stream(visit1).map(n -> Database.loadFile(new File(folder, n))).toArray(DBFile[]::new);
		SessionReportbuilder2.generateSessionReport(pat, exams, pat.getSessions().get(0), zip);
		zip = Database.loadFile(new File(dir, "session.zip"));
		assertEquals("Session: Visit 1", zip.getDescription());
		String text = text(zip.readReportFile("1.pdf"));
		// VGR: L N/A, R 1.19, IL N/A; Trail A's score spans L, R and IL; ball on bar has no exam
		for (String s : new String[] {"Session: Visit 1", "VGR Visually Guided Reaching Reaching, 4 targets 1.19 BB Ball on Bar OH",
				"RVGR Reverse Visually Guided Reaching TM Trail Making Trail A SS Spatial Span Spatial Span"})
			assertTrue(text.contains(s), text);

		// the demo triangle goes to tmp2.png in the working directory, then Desktop opens it
		assertTrue(run(SessionReportBuilder.class).contains("HeadlessException"));
		assertEquals(1200, ImageIO.read(new File(dir, "tmp2.png")).getWidth());
	}

	@Test
	void longitudinalReports() throws Exception {
		Patient pat = Database.loadPatient(folder);
		assertTrue(LongitudinalReportBuilder.canGenerateLongitudinal(pat) && LongitudinalReportBuilder2.canGenerateLongitudinal(pat));
		File p2 = ExamBuilder.patient(dir, "P2");
		write(p2, "2024-01-15", TaskExams.spatialSpan(), TaskExams.reaching());
		Patient oneDate = Database.loadPatient(p2);
		assertFalse(LongitudinalReportBuilder.canGenerateLongitudinal(oneDate) || LongitudinalReportBuilder2.canGenerateLongitudinal(oneDate));

		// by task and arm, into a new report zip of the patient
		LongitudinalReportBuilder.generateLongitudinal(pat);
		DBFile report = pat.getFiles(DBFile::isReportFile).get(0);
		assertEquals("Longitudinal Report", report.getDescription());
		String text = text(report.readReportFile("1.pdf"));
		assertTrue(text.contains("Exam type Longitudinal results Visually Guided Reaching Arm Position Matching Trail Making Spatial Span Within"), text);

		// by session: a session without a task's exam shows N/A (an empty cell) for it
		List<ConfigCache> sessions = pat.getSessions();
		File pdf = new File(dir, "long.pdf");
		LongitudinalReportBuilder2.generateLongitudinal(pat, sessions.toArray(new ConfigCache[0]), Database.loadFile(pdf));
		text = text(Files.readAllBytes(pdf.toPath()));
		for (String s : new String[] {"Study Study S", "Start Date 2024-01-15", "End Date 2024-02-20",
				"APM (R) VGR (R) RVGR (R) TM Visit 1 1.19 Visit 2 1.18 Within"})
			assertTrue(text.contains(s), text);

		// main: off Windows its fixed paths are plain names in the working directory; the patient
		// folder is moved there, and the report is written to the output name plus ".pdf"
		String path = "C:\\Users\\sampleuser\\Documents\\longitudinal data\\";
		Files.move(folder.toPath(), new File(dir, path + "SUBJECT_0001").toPath());
		run(LongitudinalReportBuilder2.class);
		assertTrue(text(Files.readAllBytes(new File(dir, path + "test\\.pdf").toPath())).contains("Visit 1 1.19 Visit 2 1.18"));
	}

	/** Writes the standard task exams, ten minutes apart, on the date. */
	private static String[] write(File patient, String date, ExamBuilder... exams) throws Exception {
		String[] names = new String[exams.length];
		for (int n = 0; n < exams.length; n++)
			names[n] = exams[n].set("EXPERIMENT", "STANDARD_TASK", "true").when(date + "_10-" + n + "0-00").write(patient).getName();
		return names;
	}

	private void session(String file, String name, int index, String run, String[] exams) throws Exception {
		Files.writeString(new File(folder, file + ".session").toPath(), String.format("[Session]\nName: '%s'\nIndex: %d\nExams: ['%s']\nStudyName: 'Study S'\nRun: '%s'\n",
				name, index, String.join("','", exams), run));
	}

	/** Runs the class's main headless in the temp folder; returns its output. */
	private String run(Class<?> main) throws Exception {
		Mains.java(dir, main).waitFor();
		return Files.readString(new File(dir, "out.txt").toPath());
	}

	private static String text(byte[] pdf) throws Exception {
		try (PDDocument doc = PDDocument.load(pdf)) {
			return new PDFTextStripper().getText(doc).replaceAll("\\s+", " ");
		}
	}
}
