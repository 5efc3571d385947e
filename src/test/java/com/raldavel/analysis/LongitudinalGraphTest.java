package com.raldavel.analysis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldavel.analysis.graphing.PlotGraphLine;
import com.raldavel.analysis.graphing.PlotPoint;
import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.database.Patient;
import com.raldavel.exam.ExamBuilder;
import com.raldavel.exam.TaskExams;
import com.raldavel.util.Arm;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** LongitudinalGraph (J29): a patient's task and M scores over time, the exams placed by date. */
class LongitudinalGraphTest {
	@TempDir File dir;

	/**
	 * Left-arm reaching exams of 2023-01-01, 2023-07-02 and 2024-01-01 (182 of 365 days in between)
	 * whose reaches take 0.3, 0.45 and 0.6 s, handed in out of order (standard-task exams, which
	 * the normative model sets score).
	 */
	@Test
	void scoresInDateOrderPlacedByElapsedTime() throws Exception {
		File folder = ExamBuilder.patient(dir, "P1");
		DBFile late = exam(folder, 0.6, "2024-01-01_10-00-00"), early = exam(folder, 0.3, "2023-01-01_10-00-00");
		DBFile middle = exam(folder, 0.45, "2023-07-02_10-00-00");
		Patient pat = Database.loadPatient(folder);

		LongitudinalGraph graph = new LongitudinalGraph(pat, List.of(late, early, middle), "Left", new Rectangle2D.Double(0, 0, 1, 1));
		List<PlotGraphLine> lines = graph.getPlottables().stream().filter(p -> p instanceof PlotGraphLine).map(p -> (PlotGraphLine) p)
				.collect(Collectors.toList());
		assertEquals(2, lines.size());
		assertArrayEquals(new double[] {0.025, 0.025 + 0.95 * 182 / 365, 0.975}, lines.get(0).getX(), 1e-6);
		// slower reaches score worse (higher; the shipped reaching model set), so in date order the task score rises
		double[] task = lines.get(0).getY();
		assertTrue(task[0] < task[1] && task[1] < task[2]);

		// a single exam is drawn as two points in the middle
		graph = new LongitudinalGraph(pat, List.of(middle), "Left", new Rectangle2D.Double(0, 0, 1, 1));
		assertEquals(2, graph.getPlottables().stream().filter(p -> p instanceof PlotPoint).count());
	}

	private static DBFile exam(File folder, double mt, String when) throws Exception {
		return Database.loadFile(TaskExams.reaching(false, Arm.LEFT, mt).set("EXPERIMENT", "STANDARD_TASK", "true").when(when).write(folder));
	}
}
