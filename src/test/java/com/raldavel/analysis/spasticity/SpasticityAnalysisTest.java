package com.raldavel.analysis.spasticity;

import static com.raldavel.exam.ExamBuilder.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldavel.analysis.PairedFileAnalyzer;
import com.raldavel.exam.ExamBuilder;
import com.raldavel.exam.TaskExams;
import com.raldavel.exam.Trial;
import com.raldavel.util.Arm;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpasticityAnalysisTest {
	@TempDir File dir;

	/**
	 * Stretches of 1 rad in 0.6 s and 1.5 s, twice each, on both arms; the right arm's flexion is
	 * caught at 3/4 of its duration. Catch angles come from comparing it with the left arm's exam.
	 */
	@Test
	void stretchSpeedsAnglesAndCatch() throws Exception {
		File folder = ExamBuilder.patient(dir, "P1");
		File left = TaskExams.spasticity(Arm.LEFT, 1.0, 1, 2, 0.6, 1.5).write(folder);
		// alone, an exam has no catch angles
		assertTrue(Double.isNaN(value(ExamBuilder.analyse(left), "600_FLEX_CATCH_ANGLE")));

		Trial r = ExamBuilder.analyse(TaskExams.spasticity(Arm.RIGHT, 1.0, 0.75, 2, 0.6, 1.5).write(folder));
		for (double T : new double[] {0.6, 1.5}) {
			String ms = (int) (T * 1000) + "_";
			// a minimum-jerk stretch peaks at 1.875 amplitude / duration
			assertEquals(1.875 / T, value(r, ms + "FLEX_MAX_VELOCITY"), 0.01 / T);
			assertEquals(1.875 / T, value(r, ms + "EXTENSION_MAX_VELOCITY"), 0.01 / T);
			// 90 degrees less the 1 rad flexion, then back
			assertEquals(Math.PI / 2 - 1, value(r, ms + "FLEX_FINAL_ANGLE"), 1e-3);
			assertEquals(Math.PI / 2, value(r, ms + "EXTENSION_FINAL_ANGLE"), 1e-3);
			assertEquals(0, value(r, ms + "FLEX_CREEP"), 1e-3);
			// caught where the flexion stopped, s(3/4) = 0.8965 of the way, or just before as filtered
			assertEquals(Math.PI / 2 - 0.8965, value(r, ms + "FLEX_CATCH_ANGLE"), 0.02);
			assertEquals(Double.POSITIVE_INFINITY, value(r, ms + "EXTENSION_CATCH_ANGLE"));
		}
		assertEquals(left.getName(), r.getParameter("SET_FEATURES", PairedFileAnalyzer.CONTRALATERAL_EXAM_FILE).getStringData()[0]);
		assertEquals(1.0, value(r, "PERCENT_COMPLETE"));
	}
}
