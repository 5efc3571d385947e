/*
 * Builds a reaching exam for patient P1, analyses it, exports it with BulkCSVExporter in
 * single-file mode and reads the CSV back. The exam row carries "n/a" z-scores and a note that no
 * normative data apply. Below it come a blank line, a per-target title row and one row per target,
 * all shifted right to the "Fraction complete" column.
 */
package com.raldavel.analysis.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldavel.analysis.AnalysisFile;
import com.raldavel.analysis.AnalyzeFile;
import com.raldavel.database.Database;
import com.raldavel.exam.ExamBuilder;
import com.raldavel.exam.TaskExams;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J28: BulkCSVExporter's single-file mode adds the per-target block under the exam's row. */
class BulkCSVExporterTest {
	@TempDir File dir;

	@Test
	void singleFileExportAddsTheRowsPerTarget() throws Exception {
		File pat = ExamBuilder.patient(dir, "P1");
		// not flagged a standard task, so no model set applies
		File zip = TaskExams.reaching().write(pat);
		AnalysisFile af = new AnalysisFile(Database.loadPatient(pat), Database.loadFile(zip));
		AnalyzeFile.analyze(af);
		File out = new File(dir, "one.csv");
		assertTrue(new BulkCSVExporter(af, out, false).export());

		// The -1 limit keeps trailing empty cells, so the blank line splits to a single "" and
		// every row keeps its full width.
		List<String[]> rows = Files.readAllLines(out.toPath()).stream().map(l -> l.split(",", -1)).collect(Collectors.toList());
		List<String> titles = Arrays.asList(rows.get(0));
		assertEquals("n/a", rows.get(1)[titles.indexOf("Z-Reaction time (s)")]);
		assertEquals("No normative data for this task and protocol", rows.get(1)[titles.indexOf("Notes")]);
		// a blank line, the per-target titles, then one row per target, each under the last standard column on
		assertEquals(List.of(""), Arrays.asList(rows.get(2)));
		// Eight rows: titles, exam row, blank line, per-target titles and four target rows.
		assertEquals(8, rows.size());
		int first = titles.indexOf("Fraction complete");
		// Cells 1 to first - 1 of the per-target title row are blank; cell 0 is not checked.
		assertEquals(Collections.nCopies(first - 1, ""), Arrays.asList(rows.get(3)).subList(1, first));
		List<String> targetTitles = Arrays.asList(rows.get(3)).subList(first, rows.get(3).length);
		assertEquals("Target location", targetTitles.get(0));
		for (int n = 4; n < 8; n++) {
			List<String> target = Arrays.asList(rows.get(n)).subList(first, rows.get(n).length);
			// The location's coordinates are joined by a semicolon, so the comma split leaves them
			// in one cell.
			assertTrue(target.get(0).matches("\\(0\\.\\d{4}; 0\\.\\d{4}\\)"), target.get(0));
			assertEquals(0.304, Double.parseDouble(target.get(targetTitles.indexOf("Reaction time (s)"))), 1e-6);
			assertEquals(0.495, Double.parseDouble(target.get(targetTitles.indexOf("Movement time (s)"))), 1e-6);
		}
	}
}
