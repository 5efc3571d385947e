package com.raldavel.exam;

import com.raldavel.exam.StandardTaskInfo.TASK;
import com.raldavel.util.Arm;

/**
 * Test helper: one small exam of each analysed task, built with {@link ExamBuilder}, whose results
 * can be worked out by hand (the analysis tests check them). Write one with
 * {@code TaskExams.reaching().write(ExamBuilder.patient(tempDir, "P1"))}.
 */
public class TaskExams {
	/** Reaching targets: centre target 1 and targets 2-5, 0.1 m up, right, down and left of it. */
	public static final double[] REACH_X = {0.25, 0.25, 0.35, 0.25, 0.15}, REACH_Y = {0.45, 0.55, 0.45, 0.35, 0.45};

	/**
	 * A right-arm reaching trial of protocol row tp: in the 0.5 s posture window before TARGET_ON
	 * (1 s) the hand drifts 0.5 mm onto the centre target (posture speed 1.0547 * 0.0005 / 0.5 m/s),
	 * then reaches straight to (x, y) from 1.3 s to 1.8 s.
	 */
	public static ExamBuilder.TrialBuilder reach(ExamBuilder exam, int tp, double seconds, double x, double y) {
		return exam.trial(tp, seconds).at(Arm.RIGHT, REACH_X[0] - 0.0005, REACH_Y[0]).reach(Arm.RIGHT, 0.5, 1.0, REACH_X[0], REACH_Y[0])
				.event("TARGET_ON", 1.0).reach(Arm.RIGHT, 1.3, 1.8, x, y);
	}

	/**
	 * Visually guided reaching (code VR4T): one reach of 0.1 m to each of the 4 targets. Reaction
	 * time 0.3 s, movement time 0.5 s, path length ratio 1, peak speed 0.375 m/s, no failures.
	 */
	public static ExamBuilder reaching() {
		ExamBuilder exam = new ExamBuilder(TASK.reaching).code("VR4T").targets(REACH_X, REACH_Y, 0.01)
				.table("TP_TABLE", "Start_Target", 1, 1, 1, 1).table("TP_TABLE", "End_Target", 2, 3, 4, 5);
		for (int tp = 1; tp <= 4; tp++)
			reach(exam, tp, 2.5, REACH_X[tp], REACH_Y[tp]);
		return exam;
	}

	/**
	 * Visual reverse, out and back (code VROB4T): in each of 4 trials the hand moves 0.1 m away from
	 * the target (the cursor is reversed; END_OF_REACH at 2 s), then back to the centre when it
	 * appears (TARGET_ON 3 s, reach 3.3-3.8 s). Protocol rows 1-4 reach out, 9-12 back. The same
	 * reaction and movement times as {@link #reaching}.
	 */
	public static ExamBuilder visualReverse() {
		ExamBuilder exam = new ExamBuilder(TASK.visual_reverse).code("VROB4T").targets(REACH_X, REACH_Y, 0.01)
				.table("TP_TABLE", "Start_Target", 1, 1, 1, 1, 1, 1, 1, 1, 2, 3, 4, 5)
				.table("TP_TABLE", "End_Target", 2, 3, 4, 5, 1, 1, 1, 1, 1, 1, 1, 1);
		for (int tp = 1; tp <= 4; tp++)
			reach(exam, tp, 4.5, 2 * REACH_X[0] - REACH_X[tp], 2 * REACH_Y[0] - REACH_Y[tp]).event("END_OF_REACH", 2.0)
					.event("TARGET_ON", 3.0).reach(Arm.RIGHT, 3.3, 3.8, REACH_X[0], REACH_Y[0]).event("END_OF_REACH", 4.0);
		return exam;
	}

	/**
	 * A full trail making run, Trail A (code TMN) or B (TMA): 25 targets, 24 trials of 1 s. In trial
	 * k the hand leaves target k (OFF_TARGET at 0.1 s, before any ON_TARGET of that trial), reaches
	 * target k+1 (ON_TARGET at 0.6 s) and leaves it at 0.9 s. Trial 5 has a wrong hit, trial 10 two,
	 * the first within 10 ms of the next event. Total time 23.3 s, dwell time 7.2 s, 2 errors.
	 */
	public static ExamBuilder trails(boolean bTrailB) {
		double[] x = new double[25], y = new double[25];
		for (int k = 0; k < 25; k++) {
			x[k] = 0.15 + 0.04 * (k % 5);
			y[k] = 0.35 + 0.04 * (k / 5);
		}
		ExamBuilder exam = new ExamBuilder(TASK.trail_making, bTrailB ? 1 : 0).code(bTrailB ? "TMA" : "TMN").targets(x, y, 0.01);
		for (int k = 1; k <= 24; k++) {
			ExamBuilder.TrialBuilder t = exam.trial(k, 1.0).at(Arm.RIGHT, x[k - 1], y[k - 1]).reach(Arm.RIGHT, 0.1, 0.5, x[k], y[k])
					.event("OFF_TARGET", 0.1).event(Integer.toString(k), 0.1).event("ON_TARGET", 0.6)
					.event(Integer.toString(k + 1), 0.6).event("OFF_TARGET", 0.9);
			if (k == 5 || k == 10)
				t.event("INCORRECT_TARGET", 0.3);
			if (k == 10)
				t.event("INCORRECT_TARGET", 0.305);
		}
		return exam;
	}

	/**
	 * Spatial span, 5 trials: sequences of 2 and 3 (practice, not scored), 4 done, 5 with a mistake
	 * after 2 touches, 5 timed out after 1. Each shows its targets (code 1, from 0.2 s), starts the
	 * subject at 1 s, logs touches (code 2, from 1.2 s) and ends at 2 s. Total score 12, longest
	 * correct 4, shortest failed 5, 1 timeout.
	 */
	public static ExamBuilder spatialSpan() {
		ExamBuilder exam = new ExamBuilder(TASK.spatial_span);
		int[][] shownTouched = {{2, 2}, {3, 3}, {4, 4}, {5, 2}, {5, 1}};
		String[] end = {"SUCCESS", "SUCCESS", "SUCCESS", "MISTAKE", "TIMEOUT"};
		for (int n = 0; n < end.length; n++) {
			ExamBuilder.TrialBuilder t = exam.trial(1, 2.5).event("SHOW_TARGETS", 0.1).event("SUBJECT_START", 1.0).event(end[n], 2.0);
			for (int k = 0; k < shownTouched[n][0]; k++)
				t.event("Unnamed Event: code 1", 0.2 + 0.1 * k);
			for (int k = 0; k < shownTouched[n][1]; k++)
				t.event("Unnamed Event: code 2", 1.2 + 0.1 * k);
		}
		return exam;
	}

	/**
	 * Arm position matching, 4 targets, 2 blocks: the robot holds the right hand on each target;
	 * the left hand stops 2 cm right of and 1 cm above the mirror image. Shift (-0.02, 0.01) m,
	 * absolute error 0.02 and 0.01 m, no variability, contraction/expansion 1.
	 */
	public static ExamBuilder matching() {
		double[] x = {0.20, 0.30, 0.20, 0.30}, y = {0.40, 0.40, 0.50, 0.50};
		ExamBuilder exam = new ExamBuilder(TASK.matching).targets(x, y, 0.01).table("TP_TABLE", "target", 1, 2, 3, 4);
		for (int block = 0; block < 2; block++)
			for (int tp = 1; tp <= 4; tp++)
				exam.trial(tp, 0.1).at(Arm.RIGHT, x[tp - 1], y[tp - 1]).at(Arm.LEFT, -x[tp - 1] + 0.02, y[tp - 1] + 0.01);
		return exam;
	}
}
