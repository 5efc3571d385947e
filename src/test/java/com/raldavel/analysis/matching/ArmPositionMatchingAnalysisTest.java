package com.raldavel.analysis.matching;

import static com.raldavel.exam.ExamBuilder.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldavel.exam.ExamBuilder;
import com.raldavel.exam.StandardTaskInfo.TASK;
import com.raldavel.exam.TaskExams;
import com.raldavel.exam.Trial;
import com.raldavel.util.Arm;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArmPositionMatchingAnalysisTest {
	@TempDir File dir;

	@Test
	void matchingFollowsTheOffsetBetweenTheArms() throws Exception {
		// the left hand stops 2 cm right of and 1 cm above the mirror image of the right hand
		Trial r = ExamBuilder.analyse(TaskExams.matching().write(ExamBuilder.patient(dir, "P1")));

		// errors are subject minus mirrored robot, x turned for the left arm
		assertEquals(-0.02, value(r, "shift_x"), 1e-6);
		assertEquals(0.01, value(r, "shift_y"), 1e-6);
		assertEquals(Math.hypot(0.02, 0.01), value(r, "shift_xy"), 1e-6);
		assertEquals(0.02, value(r, "abs_error_x"), 1e-6);
		assertEquals(Math.hypot(0.02, 0.01), value(r, "abs_error_xy"), 1e-6);
		assertEquals(0, value(r, "variability_xy"), 1e-6);
		// a shift keeps the layout's size
		assertEquals(1, value(r, "expansion_contraction_x"), 1e-5);
		assertEquals(1, value(r, "expansion_contraction_xy"), 1e-5);
		assertEquals(8 / 24.0, value(r, "PERCENT_COMPLETE"), 1e-6);
	}

	@Test
	void pcaAxisFollowsTheDiagonalSpreadOfTheEndPoints() throws Exception {
		// a third block stops 1 cm further right and up, so each target's end points lie on a diagonal
		double[] x = {0.20, 0.30, 0.20, 0.30}, y = {0.40, 0.40, 0.50, 0.50};
		ExamBuilder exam = TaskExams.matching();
		for (int tp = 1; tp <= 4; tp++)
			exam.trial(tp, 0.1).at(Arm.RIGHT, x[tp - 1], y[tp - 1]).at(Arm.LEFT, -x[tp - 1] + 0.03, y[tp - 1] + 0.02);
		Trial r = ExamBuilder.analyse(exam.write(ExamBuilder.patient(dir, "P1")));

		for (double axis : r.getParameter("TARGET_FEATURES", "pcaAxis").getFloatData())
			assertEquals(1, Math.tan(axis), 1e-4);
	}

	/** 9 targets, 2 blocks: the left hand mirrors the right, but in block 2 it stops 3 cm further out at the outer middle target. */
	@Test
	void nineTargetBlocksVaryAroundTheSetsExpansion() throws Exception {
		double[] x = new double[9], y = new double[9];
		for (int k = 0; k < 9; k++) {
			x[k] = 0.15 + 0.1 * (k % 3);
			y[k] = 0.35 + 0.1 * (k / 3);
		}
		ExamBuilder exam = new ExamBuilder(TASK.matching).targets(x, y, 0.01).table("TP_TABLE", "target", 1, 2, 3, 4, 5, 6, 7, 8, 9);
		for (int block = 0; block < 2; block++)
			for (int tp = 1; tp <= 9; tp++)
				exam.trial(tp, 0.1).at(Arm.RIGHT, x[tp - 1], y[tp - 1]).at(Arm.LEFT, -x[tp - 1] - (tp == 6 ? 0.03 * block : 0), y[tp - 1]);
		Trial r = ExamBuilder.analyse(exam.write(ExamBuilder.patient(dir, "P1")));
		// the outer column of block 2 lies 1 cm further out: ranges 1 and 1.05 of the robot's, about their mean 1.025
		assertEquals(1.025, value(r, "expansion_contraction_x"), 1e-5);
		assertEquals(0.025 * Math.sqrt(2), value(r, "expansion_contraction_x_stddev"), 1e-5);
	}
}
