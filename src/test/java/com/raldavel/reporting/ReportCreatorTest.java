/*
 * Builds exams into a patient folder with ExamBuilder and TaskExams, runs the report creators on
 * them, and reads the resulting PDFs back with PDFBox. write stores each test's exams under the
 * patient made before each test and returns their paths for the path-based ReportCreatorPython
 * calls. load turns those paths into DBFiles for the list form, for ReportCreatorJava and for the
 * session builder. text checks that each PDF is a single page of the expected paper size, and
 * flattens its whitespace so that asserted phrases match across line breaks. A creator returns an
 * empty string on success and an error message otherwise.
 */
package com.raldavel.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.database.Patient;
import com.raldavel.exam.ExamBuilder;
import com.raldavel.exam.StandardTaskInfo.TASK;
import com.raldavel.exam.TaskExams;
import com.raldavel.reporting.session.SessionReportbuilder2;
import com.raldavel.resources.Strings;
import com.raldavel.util.Arm;
import com.raldavel.util.ConfigCache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * J4: one-page PDF reports of built exams of the ten task types (see TaskExams for the values)
 * through ReportCreatorPython, and of one through ReportCreatorJava.
 */
class ReportCreatorTest {
	/**
	 * The subject name that reports must print when they are not anonymised; the anonymised runs
	 * check that it is absent.
	 */
	private static final String NAME = "Test, Subject";

	@TempDir File dir;
	/**
	 * Recreated before each test, so every test's exams belong to a fresh patient with id P1.
	 */
	private File pat;

	@BeforeEach
	void patient() throws Exception {
		pat = ExamBuilder.patient(dir, "P1");
	}

	/**
	 * One row per task type: the report title, one phrase the report must contain, and the exams
	 * that make up the report. Trail Making and Elbow Stretch use two exams each, and every other
	 * task uses one.
	 */
	static Stream<Arguments> tasks() {
		return Stream.of(
				Arguments.of("Trail Making", "Total time 23.3", new ExamBuilder[] {TaskExams.trails(false), TaskExams.trails(true)}),
				Arguments.of("Spatial Span", "Total score 12", new ExamBuilder[] {TaskExams.spatialSpan()}),
				Arguments.of("Arm Position Matching", "Shift X -2.0", new ExamBuilder[] {TaskExams.matching()}),
				Arguments.of("Visually Guided Reaching, 4 targets", "Max speed 37.5", new ExamBuilder[] {TaskExams.reaching()}),
				Arguments.of("Reverse Visually Guided Reaching", "Max speed 37.5", new ExamBuilder[] {TaskExams.visualReverse()}),
				// hits 6 left, 4 right: (4 - 6) / 10
				Arguments.of("Object Hit", "Hand bias of hits -0.200", new ExamBuilder[] {objectHit(TASK.object_hit)}),
				Arguments.of("Object Hit and Avoid", "Distractor hits 1", new ExamBuilder[] {objectHit(TASK.hit_avoid)}),
				// 0.1 m of ball path in 5 s at level 1, 2 drops at level 2
				Arguments.of("Ball on Bar", "Ball speed 2.0", new ExamBuilder[] {TaskExams.ballOnBarTimeoutAndDrops()}),
				// 1 rad in 1.5 s: peak 1.875 / 1.5 rad/s, both arms
				Arguments.of("Elbow Stretch", "Peak speed 72 72", new ExamBuilder[] {TaskExams.spasticity(Arm.LEFT, 1.0, 1, 2, 0.6, 1.5),
						TaskExams.spasticity(Arm.RIGHT, 1.0, 0.75, 2, 0.6, 1.5)}),
				Arguments.of("Verification", "2 of 30 frames dropped", new ExamBuilder[] {TaskExams.verification(4, 1.02, 0.97, 1.01)}));
	}

	/** Ten objects, one in each entry bin, hit left in bins 0-5 and right in 6-9; for hit and avoid the last is a distractor. */
	static ExamBuilder objectHit(TASK task) {
		int[] bins = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
		Arm[] hits = new Arm[10];
		for (int k = 0; k < 10; k++)
			hits[k] = k < 6 ? Arm.LEFT : Arm.RIGHT;
		// Plain object hit passes null for distractors, so none of its ten objects is a
		// distractor.
		if (task == TASK.object_hit)
			return TaskExams.objectHit(task, "OH", bins, hits, null);
		// Only hit and avoid marks a distractor, at index 9. That object is in bin 9 and is hit
		// with the right arm, which matches the expected "Distractor hits 1".
		boolean[] distractors = new boolean[10];
		distractors[9] = true;
		// These two TP_TABLE values are set only for hit and avoid; plain object hit keeps
		// whatever TaskExams.objectHit produces.
		return TaskExams.objectHit(task, "OHA", bins, hits, distractors).set("TP_TABLE", "INIT_DROP_RATE", new double[] {1})
				.set("TP_TABLE", "DROP_RATE_INC", new double[] {0.01});
	}

	/**
	 * The name pattern shows each row's report title as the test name.
	 */
	@ParameterizedTest(name = "{0}")
	@MethodSource("tasks")
	void reportOfEachTask(String title, String value, ExamBuilder[] exams) throws Exception {
		String[] files = write(exams);
		File python = new File(dir, "python.pdf");
		// Paper "letter" and date format "ISO"; the asserted date 2024-01-15 is in that ISO form.
		assertEquals("", ReportCreatorPython.generateReport(files, python.getPath(), pat.getPath(), false, "letter", false, "ISO"));
		// text fails the test unless the page has letter dimensions, so a paper argument that is
		// ignored would be caught.
		String text = text(Files.readAllBytes(python.toPath()), PDRectangle.LETTER);
		// Each phrase is checked separately, so a failure reports the phrase that is missing.
		for (String s : new String[] {NAME, title, value, "2024-01-15"})
			assertTrue(text.contains(s), s);
	}

	@Test
	void targetsPaperAnonymisingAndDateFormats() throws Exception {
		String[] files = write(TaskExams.spatialSpan());
		// Kept to check source_exams.txt, which lists each source exam's file name followed by a
		// semicolon.
		String examName = new File(files[0]).getName();

		// a name without ".pdf" gets it; any paper name with "a4" is A4
		assertEquals("", ReportCreatorPython.generateReport(files, new File(dir, "a4").getPath(), pat.getPath(), false, "A4 paper", true, "CDASH"));
		String text = text(Files.readAllBytes(new File(dir, "a4.pdf").toPath()), PDRectangle.A4);
		assertFalse(text.contains(NAME), text);
		// With the true flag the report shows the id P1 in place of the name, and CDASH writes the
		// date as 15-Jan-2024.
		assertTrue(text.contains("P1") && text.contains("15-Jan-2024"), text);

		// a report zip receives 1.pdf and the list of source exams
		File zip = new File(dir, "report.zip");
		// This overload has no flag after the paper name, and its DEFAULT date format gives
		// 15/01/2024 below.
		assertEquals("", ReportCreatorPython.generateReport(files, zip.getPath(), pat.getPath(), false, "letter", "DEFAULT"));
		// Reopened from disk, so the description and entries are read from the zip as written.
		DBFile report = Database.loadFile(zip);
		assertEquals(examName + ";", new String(report.readReportFile("source_exams.txt")));
		assertEquals("Spatial Span", report.getDescription());
		text = text(report.readReportFile("1.pdf"), PDRectangle.LETTER);
		assertTrue(text.contains(NAME) && text.contains("15/01/2024"), text);

		// the list form, clearing the analysis first
		File listPdf = new File(dir, "list.pdf");
		// This form takes the paper as the PAPER_SIZE enum rather than as a string.
		assertEquals("", ReportCreatorPython.generateReport(Database.loadPatient(pat), Arrays.asList(load(files)), Database.loadFile(listPdf),
				ReportBuilderBase.PAPER_SIZE.A4, true, false, "ISO"));
		assertTrue(text(Files.readAllBytes(listPdf.toPath()), PDRectangle.A4).contains("Total score 12"));

		// the Java creator into a report zip
		File javaZip = new File(dir, "java.zip");
		// With true, the patient name must be absent from the report's 1.pdf.
		assertEquals("", ReportCreatorJava.generateReport(Database.loadPatient(pat), load(files), Database.loadFile(javaZip), true));
		report = Database.loadFile(javaZip);
		assertEquals(examName + ";", new String(report.readReportFile("source_exams.txt")));
		assertFalse(text(report.readReportFile("1.pdf"), PDRectangle.LETTER).contains(NAME));
	}

	@Test
	void sessionReportZipHasNoSourceExamList() throws Exception {
		String[] files = write(TaskExams.spatialSpan());
		// A minimal session config parsed from text that holds only a name.
		ConfigCache session = new ConfigCache(new ByteArrayInputStream("[Session]\nName: 'Visit 1'\n".getBytes()));
		File zip = new File(dir, "session.zip");
		SessionReportbuilder2.generateSessionReport(Database.loadPatient(pat), load(files), session, Database.loadFile(zip));
		// Unlike the report zips above, the session zip holds 1.pdf alone, with no
		// source_exams.txt.
		assertEquals(List.of("1.pdf"), Database.loadFile(zip).listReportFiles());
	}

	@Test
	void examsOfTwoTasksGiveTheBuildersError() throws Exception {
		String[] files = write(TaskExams.spatialSpan(), TaskExams.matching());
		// The builder's mismatch message, filled with the two task types in the order the exams
		// were written.
		String error = Strings.getString("exam.types.do.not.match", new Object[] {TASK.spatial_span, TASK.matching});
		File out = new File(dir, "out.pdf");
		// The Python creator wraps the same message in its unknown-error text, while the Java
		// creator returns it unwrapped.
		assertEquals(Strings.getString("unknown.report.error.python", error),
				ReportCreatorPython.generateReport(files, out.getPath(), pat.getPath(), false, "letter", "ISO"));
		assertEquals(error, ReportCreatorJava.generateReport(Database.loadPatient(pat), load(files), Database.loadFile(out), false));
		// After this error neither creator has left an output file.
		assertFalse(out.exists());
	}

	/**
	 * Writes each exam under the patient and returns the paths in the same order as the builders.
	 */
	private String[] write(ExamBuilder... exams) throws Exception {
		String[] files = new String[exams.length];
		for (int n = 0; n < exams.length; n++)
			files[n] = exams[n].write(pat).getPath();
		return files;
	}

	/**
	 * Opens each path as a DBFile, in the same order.
	 */
	private static DBFile[] load(String[] files) {
		return Arrays.stream(files).map(f -> Database.loadFile(new File(f))).toArray(DBFile[]::new);
	}

	/** The text of a one-page PDF of the given page size. */
	static String text(byte[] pdf, PDRectangle size) throws Exception {
		// Loading from bytes lets the same check run on a PDF file and on a zip entry.
		try (PDDocument doc = PDDocument.load(pdf)) {
			assertEquals(1, doc.getNumberOfPages());
			// A tolerance of half a point allows for float rounding in the media box.
			assertEquals(size.getWidth(), doc.getPage(0).getMediaBox().getWidth(), 0.5);
			assertEquals(size.getHeight(), doc.getPage(0).getMediaBox().getHeight(), 0.5);
			// Runs of whitespace become one space, so multi-word phrases still match where the
			// extracted text breaks lines.
			return new PDFTextStripper().getText(doc).replaceAll("\\s+", " ");
		}
	}
}
