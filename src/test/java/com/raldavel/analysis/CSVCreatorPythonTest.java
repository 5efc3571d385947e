package com.raldavel.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldavel.analysis.csv.CSVPyImplementation;
import com.raldavel.exam.ExamBuilder;
import com.raldavel.exam.StandardTaskInfo.TASK;
import com.raldavel.exam.TaskExams;
import com.raldavel.util.Mains;
import com.raldavel.util.math.Percentile;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J5 and J6: CSV exports of reaching exams (TaskExams.reaching, a standard task, so the shipped
 * reaching model set scores it) for a man born 1975-02-20, 49 at the exams. Reaction time 0.304 s
 * against the model's 0.25 + 0.001 * 49 s, SD 0.04, gives z 0.125; movement time 0.495 s against
 * 0.8 + 0.004 * 49 s, SD 0.2, gives -2.505.
 */
class CSVCreatorPythonTest {
	@TempDir File dir;

	static List<String[]> rows(File csv) throws Exception {
		return Files.readAllLines(csv.toPath()).stream().map(l -> l.split(",", -1)).collect(Collectors.toList());
	}

	/** The cell of a row under the title in the first row. */
	static String cell(List<String[]> rows, int row, String title) {
		return rows.get(row)[Arrays.asList(rows.get(0)).indexOf(title)];
	}

	private File exam(File patient, String when) throws Exception {
		return TaskExams.reaching().set("EXPERIMENT", "STANDARD_TASK", "true").when(when).write(patient);
	}

	@Test
	void exportSingleFileWritesTheRowWithItsNormals() throws Exception {
		File zip = exam(ExamBuilder.patient(dir, "P1"), "2024-03-01_10-00-00");
		File out = new File(dir, "one.csv");
		assertNull(CSVCreatorPython.exportSingleFile(zip.getPath(), out.getPath(), false, "ISO"));
		List<String[]> rows = rows(out);
		assertEquals(List.of("P1", "Test", "Subject", "1975-02-20", "49"), Arrays.asList(rows.get(1)).subList(0, 5));
		assertEquals("2024-03-01", cell(rows, 1, "Exam date"));
		assertEquals("reaching 4 targets", cell(rows, 1, "Protocol"));
		assertEquals(0.304, Double.parseDouble(cell(rows, 1, "Reaction time (s)")), 1e-6);
		assertEquals(0.125, Double.parseDouble(cell(rows, 1, "Z-Reaction time (s)")), 1e-5);
		assertEquals(Percentile.getCDFNormal(0.125), Double.parseDouble(cell(rows, 1, "P-Reaction time (s)")), 1e-5);
		assertEquals(-2.505, Double.parseDouble(cell(rows, 1, "Z-Movement time (s)")), 1e-5);
		// a parameter the set has no model for, and no notes
		assertEquals("n/a", cell(rows, 1, "Z-Posture speed (m/s)"));
		assertEquals("", cell(rows, 1, "Notes"));

		// a reaction time over 1 s: each reach starts 1 s later, so z is (1.304 - 0.299) / 0.04 =
		// 25.125, and the task score differs from the first exam's
		File slow = TaskExams.reaching(1.0).set("EXPERIMENT", "STANDARD_TASK", "true").when("2024-03-01_11-00-00").write(zip.getParentFile());
		File slowOut = new File(dir, "slow.csv");
		assertNull(CSVCreatorPython.exportSingleFile(slow.getPath(), slowOut.getPath(), false, "ISO"));
		List<String[]> slowRows = rows(slowOut);
		assertEquals(25.125, Double.parseDouble(cell(slowRows, 1, "Z-Reaction time (s)")), 1e-5);
		assertNotEquals(cell(rows, 1, "*-Task Score"), cell(slowRows, 1, "*-Task Score"));

		// anonymised: no names and no birth date
		assertNull(CSVCreatorPython.exportSingleFile(zip.getPath(), out.getPath(), true, "ISO"));
		assertEquals(List.of("P1", "", "", "", "49"), Arrays.asList(rows(out).get(1)).subList(0, 5));
	}

	@Test
	void exportSingleFileOfAnExamThatCannotBeAnalysedReturnsTheError() throws Exception {
		File pat = ExamBuilder.patient(dir, "P1");
		ExamBuilder unknown = new ExamBuilder("no_such_task", "no_such_protocol");
		unknown.trial(1, 0.1);
		File zip = unknown.write(pat);
		String error = CSVCreatorPython.exportSingleFile(zip.getPath(), new File(dir, "one.csv").getPath(), false, "ISO");
		assertTrue(error.contains("Unknown exam type for: " + zip.getPath() + " - no_such_task"), error);
		// generateCSV of that one exam passes the error to its listener before it ends
		CSVCreatorPython creator = new CSVCreatorPython(new String[][] {{pat.getPath(), zip.getPath()}},
				new CSVExportOptions(false, false, new File(dir, "one.csv").getPath()), new CSVPyImplementation());
		assertTrue(Mains.printed(() -> creator.generateCSV(false, "ISO"), "\ntrue").contains(error + "\n100%"));

		// a reaching exam without its target tables fails in its analysis (an AnalysisException)
		ExamBuilder broken = new ExamBuilder(TASK.reaching);
		broken.trial(1, 0.5);
		error = CSVCreatorPython.exportSingleFile(broken.write(pat).getPath(), new File(dir, "two.csv").getPath(), false, "ISO");
		assertTrue(error.startsWith("com.raldavel.analysis.AnalysisException: An error occurred during the analysis"), error);
	}

	/** Runs generateCSV with CSVPyImplementation and returns the progress lines it printed. */
	private static List<String> generate(CSVCreatorPython creator, boolean anonymised, String dateFormat) throws Exception {
		String printed = Mains.printed(() -> creator.generateCSV(anonymised, dateFormat), "\ntrue");
		// the log also prints here; keep the listener's lines
		return printed.lines().filter(l -> l.matches("\\d+%|true|false")).collect(Collectors.toList());
	}

	@Test
	void generateCSVOfSeveralExamsAndOfOne() throws Exception {
		File pat = ExamBuilder.patient(dir, "P1");
		String[][] files = {{pat.getPath(), exam(pat, "2024-03-01_10-00-00").getPath()},
				{pat.getPath(), exam(pat, "2024-03-01_11-00-00").getPath()}, {pat.getPath(), exam(pat, "2024-03-05_09-00-00").getPath()}};
		for (boolean clear : new boolean[] {false, true}) {
			File out = new File(dir, "many" + clear + ".csv");
			CSVCreatorPython creator = new CSVCreatorPython(files, new CSVExportOptions(false, clear, out.getPath()), new CSVPyImplementation());
			List<String> progress = generate(creator, true, "CDASH");
			assertEquals(List.of("90%", "100%", "true"), progress.subList(progress.size() - 3, progress.size()));
			if (clear)
				assertEquals(List.of("33%", "66%", "100%"), progress.subList(0, 3));
			assertEquals(100, creator.getProgress());
			assertEquals(3, creator.getTotalFiles());
			assertEquals(3, creator.getNumAnalyzed());

			List<String[]> rows = rows(out);
			assertEquals(4, rows.size());
			String[] dates = {"01-Mar-2024", "01-Mar-2024", "05-Mar-2024"}, times = {"10:00:00", "11:00:00", "09:00:00"};
			for (int n = 1; n <= 3; n++) {
				assertEquals(List.of("P1", "", "", ""), Arrays.asList(rows.get(n)).subList(0, 4));
				assertEquals(dates[n - 1], cell(rows, n, "Exam date"));
				assertEquals(times[n - 1], cell(rows, n, "Exam time"));
				assertEquals(0.125, Double.parseDouble(cell(rows, n, "Z-Reaction time (s)")), 1e-5);
			}
		}

		// one exam: the single path, with the per-target rows of a single exam's export
		File out = new File(dir, "one.csv");
		CSVCreatorPython creator = new CSVCreatorPython(new String[][] {files[2]}, new CSVExportOptions(false, false, out.getPath()),
				new CSVPyImplementation());
		assertEquals(List.of("100%", "true"), generate(creator, false, "ISO"));
		List<String[]> rows = rows(out);
		assertEquals("Subject", cell(rows, 1, "Given name"));
		assertEquals("2024-03-05", cell(rows, 1, "Exam date"));
		assertEquals(0.304, Double.parseDouble(cell(rows, 1, "Reaction time (s)")), 1e-6);
		assertEquals(8, rows.size());
	}
}
