package com.raldavel.analysis.reaching;

import static com.raldavel.exam.ExamBuilder.value;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldavel.exam.ExamBuilder;
import com.raldavel.exam.TaskExams;
import com.raldavel.exam.Trial;
import com.raldavel.util.Arm;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reaches of 0.1 m in 0.5 s, 0.3 s after TARGET_ON (see TaskExams). */
class VisuallyGuidedReachingAnalysisTest {
	@TempDir File dir;

	@Test
	void reachingFeaturesOfKnownReaches() throws Exception {
		Trial r = ExamBuilder.analyse(TaskExams.reaching().write(ExamBuilder.patient(dir, "P1")));

		assertReaches(r);
		// the posture window's median speed
		assertEquals(1.0547 * 0.0005 / 0.5, value(r, "speedThresholdLow"), 1e-6);
		assertEquals(4 / 24.0, value(r, "PERCENT_COMPLETE"), 1e-6);
	}

	@Test
	void visualReverseOutAndBack() throws Exception {
		Trial r = ExamBuilder.analyse(TaskExams.visualReverse().write(ExamBuilder.patient(dir, "P1")));

		assertReaches(r);
		assertEquals(0, value(r, "FMTDirIncorrect_count"));
		// with back reaches the threshold is 1.5 times the out reaches' posture speed
		assertEquals(1.5 * 1.0547 * 0.0005 / 0.5, value(r, "speedThresholdLow"), 1e-6);
		// each trial split into its out and back reach, each with its own features
		assertArrayEquals(new int[] {1, 9, 2, 10, 3, 11, 4, 12}, r.getParameter("TRIAL_FEATURES", "TRIAL PROTOCOL").getIntData());
		for (double rt : r.getParameter("TRIAL_FEATURES", "RT").getFloatData())
			assertEquals(0.3, rt, 0.01);
	}

	/** A fifth trial whose hand drifts 2 cm out of the start target and back in (1.05-1.25 s) before it reaches. */
	@Test
	void driftOutOfTheStartTargetAndBackIsNotTheMovementStart() throws Exception {
		ExamBuilder exam = TaskExams.reaching();
		double[] x = TaskExams.REACH_X, y = TaskExams.REACH_Y;
		TaskExams.reach(exam, 1, 2.5, 0, x[1], y[1]).reach(Arm.RIGHT, 1.05, 1.15, x[0] - 0.02, y[0]).reach(Arm.RIGHT, 1.15, 1.25, x[0], y[0])
				.reach(Arm.RIGHT, 1.3, 1.8, x[1], y[1]);
		Trial r = ExamBuilder.analyse(exam.write(ExamBuilder.patient(dir, "P1")));
		// the reach still starts in the still spell between the drift's return and the reach (1.25-1.3 s)
		assertEquals(0.275, r.getParameter("TRIAL_FEATURES", "RT").getFloatData()[4], 0.025);
		assertEquals(0, value(r, "false_start_count"));
	}

	static void assertReaches(Trial r) {
		assertEquals(0.3, value(r, "RT_p50"), 0.01);
		assertEquals(0.5, value(r, "TotalMT_p50"), 0.01);
		assertEquals(1.0, value(r, "PathLenRatio_mean"), 1e-4);
		// 1.875 * 0.1 m / 0.5 s
		assertEquals(0.375, value(r, "MTMaxSP_p50"), 1e-3);
		for (String count : new String[] {"no_movement_start_count", "no_movement_end_count", "false_start_count", "end_target_timeout_count"})
			assertEquals(0, value(r, count), count);
	}
}
