package com.raldavel.exam;

import com.raldavel.exam.StandardTaskInfo.TASK;
import com.raldavel.util.Arm;

import java.util.Arrays;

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
	 * then reaches straight to (x, y) from 1.3 + delay s to 1.8 + delay s; the trial is seconds + delay long.
	 */
	public static ExamBuilder.TrialBuilder reach(ExamBuilder exam, int tp, double seconds, double delay, double x, double y) {
		return exam.trial(tp, seconds + delay).at(Arm.RIGHT, REACH_X[0] - 0.0005, REACH_Y[0]).reach(Arm.RIGHT, 0.5, 1.0, REACH_X[0], REACH_Y[0])
				.event("TARGET_ON", 1.0).reach(Arm.RIGHT, 1.3 + delay, 1.8 + delay, x, y);
	}

	/**
	 * Visually guided reaching (code VR4T): one reach of 0.1 m to each of the 4 targets. Reaction
	 * time 0.3 s, movement time 0.5 s, path length ratio 1, peak speed 0.375 m/s, no failures.
	 */
	public static ExamBuilder reaching() {
		return reaching(0);
	}

	/** As {@link #reaching()}, with each reach starting delay s later (reaction time 0.3 + delay s). */
	public static ExamBuilder reaching(double delay) {
		ExamBuilder exam = new ExamBuilder(TASK.reaching).code("VR4T").targets(REACH_X, REACH_Y, 0.01)
				.table("TP_TABLE", "Start_Target", 1, 1, 1, 1).table("TP_TABLE", "End_Target", 2, 3, 4, 5);
		for (int tp = 1; tp <= 4; tp++)
			reach(exam, tp, 2.5, delay, REACH_X[tp], REACH_Y[tp]);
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
			reach(exam, tp, 4.5, 0, 2 * REACH_X[0] - REACH_X[tp], 2 * REACH_Y[0] - REACH_Y[tp]).event("END_OF_REACH", 2.0)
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

	// Object hit, hit and avoid, ball on bar, elbow stretch, verification, and reaching of either arm

	/** Object hit objects are 1 s apart in a channel, enter every 0.25 s and are contacted 0.4 s after entering. */
	public static final double OBJECT_EVERY = 0.25, CONTACT_AFTER = 0.4;

	/**
	 * One object hit trial at 200 frames/s on a 1 m wide screen (x -0.5 to 0.5, y 0.15 to 0.65).
	 * Object k (channel k % 15 + 1) enters bin bins[k] at x = -0.45 + 0.1 bin, y = 0.65, at
	 * 0.1 + 0.25 k s and falls at 0.5 m/s; hit by hits[k] (RIGHT or LEFT) 0.4 s after entering, it
	 * flies back up and leaves the top (a scored hit); with null it falls out at the bottom after
	 * 1 s. distractors (or null: none) marks distractors. Task hit_avoid or a code with an A is
	 * analysed as hit and avoid, which also reads TP_TABLE INIT_DROP_RATE and DROP_RATE_INC.
	 */
	public static ExamBuilder objectHit(TASK task, String code, int[] bins, Arm[] hits, boolean[] distractors) {
		ExamBuilder exam = new ExamBuilder(task).code(code).rate(200).targets(new double[] {0}, new double[] {0.4}, 0.01)
				.set("TARGET_TABLE", "Width", new double[] {1.0}).set("TARGET_TABLE", "Height", new double[] {0.5})
				.table("TP_TABLE", "Screen_Frame", 1);
		int frames = (int) Math.round((0.1 + OBJECT_EVERY * bins.length + 1.2) * 200);
		double[] codes = new double[frames], supplement = new double[frames];
		double[][] xy = new double[30][frames];
		for (double[] c : xy)
			Arrays.fill(c, -1000);
		for (int k = 0; k < bins.length; k++) {
			int ch = k % 15 + 1, f0 = (int) Math.round((0.1 + OBJECT_EVERY * k) * 200), fc = f0 + (int) (CONTACT_AFTER * 200);
			boolean bTarget = distractors == null || !distractors[k];
			codes[f0] = 100;
			supplement[f0] = ch << 1 | (bTarget ? 1 : 0);
			int life = hits[k] == null ? 200 : 160;
			for (int f = f0; f < f0 + life; f++) {
				xy[2 * ch - 2][f] = -0.45 + 0.1 * bins[k];
				xy[2 * ch - 1][f] = 0.65 - 0.5 * (Math.min(f, fc) - f0) / 200.0 + 0.5 * Math.max(0, f - fc) / 200.0;
			}
			if (hits[k] != null) {
				codes[fc] = 1;
				supplement[fc] = hits[k] == Arm.RIGHT ? ch : ch << 8;
			}
		}
		ExamBuilder.TrialBuilder t = exam.trial(1, frames / 200.0).channel("event_code", codes).channel("event_supplement", supplement);
		for (int ch = 1; ch <= 15; ch++)
			t.channel("CH" + ch + "_x", xy[2 * ch - 2]).channel("CH" + ch + "_y", xy[2 * ch - 1]);
		return exam;
	}

	/**
	 * Ball on bar, code BOB (trial rows 1, 2 and 4 are analysed; a trial whose last event is
	 * TASK_PAUSED is not). TP_TABLE RUNTIME 60 s, MAX_WAIT_TIME 3 s for row 1 and 2 s for the others;
	 * the central target at the bar's middle (0, 0.5), targets 0.1 m above and below it.
	 * Add trials with {@link #ballOnBarTrial}, targets with {@link #ballOnBarTarget}, then
	 * {@link #ball}.
	 */
	public static ExamBuilder ballOnBar() {
		return new ExamBuilder(TASK.ball_on_bar).code("BOB").targets(new double[5], new double[] {0.5, 0.6, 0.4, 0.6, 0.4}, 0.01)
				.table("TP_TABLE", "TARGET", 1, 1, 1, 1).set("TP_TABLE", "RUNTIME", new double[] {60, 60, 60, 60})
				.set("TP_TABLE", "MAX_WAIT_TIME", new double[] {3000, 2000, 2000, 2000});
	}

	/**
	 * Ball on bar, trials 1 and 2. Trial 1: a target not contacted (timeout), a target reached and
	 * left, the next one shown; the ball moves 0.1 m from the first target on (1 s) to the end
	 * (6 s). Trial 2: two targets reached, each followed by a drop (FAIL), 0.1 m of ball path in
	 * each chunk (1-2.5 s, 3-4.2 s).
	 */
	public static ExamBuilder ballOnBarTimeoutAndDrops() {
		ExamBuilder exam = ballOnBar();
		ExamBuilder.TrialBuilder t = ballOnBarTrial(exam, 1, 6).event("T1_TARGET_ON", 1.0).event("T1_TARGET_TIMEOUT", 3.0);
		ball(ballOnBarTarget(t, 2, 3.5, "EXITED").event("T3_TARGET_ON", 5.0));
		t = ballOnBarTarget(ballOnBarTrial(exam, 2, 6), 1, 1.0, "EXITED").event("FAIL", 2.5);
		ball(ballOnBarTarget(t, 2, 3.0, "EXITED").event("FAIL", 4.2));
		return exam;
	}

	/** A ball on bar trial, both hands at their centres (a bar 0.52 m long), the central target reached at 0.5 s. */
	public static ExamBuilder.TrialBuilder ballOnBarTrial(ExamBuilder exam, int tp, double seconds) {
		return exam.trial(tp, seconds).event("CENTRAL_TARGET_ON", 0.2).event("CENTRAL_TARGET_REACHED", 0.5);
	}

	/**
	 * Target k: Tk_TARGET_ON at on; the bar (both hands) moves 0.1 m up (odd k) or down (even k)
	 * from on + 0.3 s to on + 0.8 s (Tk_TARGET_REACHED), then Tk_TARGET_&lt;end&gt; at on + 1.3 s,
	 * e.g. HELD or EXITED. (A held target is timed, which needs MANUFACTURER SOFTWARE_VERSION in
	 * the capture software's own form, with its name; CommonInfo.getSoftwareVersionNum cannot read
	 * this builder's plain version.)
	 */
	public static ExamBuilder.TrialBuilder ballOnBarTarget(ExamBuilder.TrialBuilder t, int k, double on, String end) {
		for (Arm a : new Arm[] {Arm.RIGHT, Arm.LEFT}) {
			double[][] h = t.m_hand[a.ordinal()];
			int f = (int) Math.round(on * t.m_fRate);
			t.reach(a, on + 0.3, on + 0.8, h[0][f], h[1][f] + (k % 2 == 1 ? 0.1 : -0.1));
		}
		return t.event("T" + k + "_TARGET_ON", on).event("T" + k + "_TARGET_REACHED", on + 0.8).event("T" + k + "_TARGET_" + end, on + 1.3);
	}

	/** The ball's channels x_ball_pos, y_ball_pos: on the bar, 0.05 m right of and 0.02 m above its middle. */
	public static ExamBuilder.TrialBuilder ball(ExamBuilder.TrialBuilder t) {
		double[][] r = t.m_hand[Arm.RIGHT.ordinal()], l = t.m_hand[Arm.LEFT.ordinal()];
		double[] x = new double[t.m_nFrames], y = new double[t.m_nFrames];
		for (int f = 0; f < x.length; f++) {
			x[f] = (r[0][f] + l[0][f]) / 2 + 0.05;
			y[f] = (r[1][f] + l[1][f]) / 2 + 0.02;
		}
		return t.channel("x_ball_pos", x).channel("y_ball_pos", y);
	}

	/**
	 * Elbow stretch of one arm: TP_TABLE DURATION is durations (s) in rows 1, 2...; each row is run
	 * reps times (BLOCK_TABLE, so the exam is complete). In each trial the robot flexes the elbow
	 * by amp rad from 90 degrees (the analysis' elbow angle pi/2 down to pi/2 - amp) in a
	 * minimum-jerk movement of the row's duration T (START_FLEXION 0.5 s), holds it 1.2 s, then
	 * extends it back in T (START_EXTENSION) and holds 1.2 s. With catchAt &lt; 1 the flexion stops
	 * at that fraction of T (a catch) and is completed slowly in 0.7 s from T + 0.2 s.
	 */
	public static ExamBuilder spasticity(Arm arm, double amp, double catchAt, int reps, double... durations) {
		double[] ms = new double[durations.length];
		for (int n = 0; n < ms.length; n++)
			ms[n] = durations[n] * 1000;
		ExamBuilder exam = new ExamBuilder(TASK.spasticity).arm(arm).set("TP_TABLE", "DURATION", ms)
				.table("BLOCK_TABLE", "LIST REPS", reps).table("BLOCK_TABLE", "BLOCK REPS", 1);
		for (int rep = 0; rep < reps; rep++)
			for (int tp = 1; tp <= durations.length; tp++) {
				double T = durations[tp - 1], ext = 0.5 + T + 1.2;
				ExamBuilder.TrialBuilder t = exam.trial(tp, ext + T + 1.2).event("START_FLEXION", 0.5).event("START_EXTENSION", ext);
				double[] elbow = new double[t.m_nFrames];
				double sc = minJerk(catchAt);
				for (int f = 0; f < elbow.length; f++) {
					double s = f / t.m_fRate - 0.5, flex = minJerk(Math.min(s, catchAt * T) / T);
					if (s > T + 0.2)
						flex = sc + (1 - sc) * minJerk((s - T - 0.2) / 0.7);
					elbow[f] = Math.PI / 2 + amp * (s < ext - 0.5 ? flex : 1 - minJerk((s - ext + 0.5) / T));
				}
				// the shoulder at 30 degrees; the left arm mirrors the angles (pi - angle)
				double[] l1 = new double[elbow.length], l2 = new double[elbow.length];
				for (int f = 0; f < elbow.length; f++) {
					l1[f] = arm == Arm.RIGHT ? Math.PI / 6 : 5 * Math.PI / 6;
					l2[f] = arm == Arm.RIGHT ? Math.PI / 6 + elbow[f] : 5 * Math.PI / 6 - elbow[f];
				}
				double[] v1 = new double[elbow.length], v2 = derivative(l2, t.m_fRate);
				t.channel(arm + "_L1Ang", l1).channel(arm + "_L2Ang", l2).channel(arm + "_L1Vel", v1).channel(arm + "_L2Vel", v2)
						.channel(arm + "_L1Acc", v1).channel(arm + "_L2Acc", derivative(v2, t.m_fRate));
			}
		return exam;
	}

	/**
	 * Verification, right arm, one trial of seconds: the hand moves 0.1 m right (from the centre
	 * target to target 2) and back, each move taking 0.5 s; commanded torques M1 = 2 sin(2 pi t),
	 * M2 = 1.5 cos(1.4 pi t) N m; the robot records m1Gain M1 as a1_M1TorMSRD (hall units,
	 * N m / -2.64) and m2Gain M2 as Right_RecTorque_M2 (N m); its secondary encoder reads
	 * encGain (angle + torque / 1000) as a1_L1Ang_primary, _L2Ang_primary. TP_TABLE Trial_time =
	 * seconds, Ramp_off_time 1 s; the subject display runs at 60 Hz, 1920 x 1080, its first 30
	 * frames logged as system events, 1/60 s apart but for frame 10, shown 2 frames late.
	 */
	public static ExamBuilder verification(double seconds, double m1Gain, double m2Gain, double encGain) {
		ExamBuilder exam = new ExamBuilder(TASK.verification).set("TP_TABLE", "Trial_time", new double[] {seconds * 1000})
				.set("TP_TABLE", "Ramp_off_time", new double[] {1000}).set("RIGHT_KINARM", "SECONDARY_ENCODER", 1)
				.set("VIDEO_SETTINGS", "REFRESH_RATE", 60.0).set("VIDEO_SETTINGS", "DISPLAY_SIZE_PELS", new int[] {1920, 1080});
		double[] c = ExamBuilder.centre(Arm.RIGHT);
		exam.targets(new double[] {c[0], c[0] + 0.1}, new double[] {c[1], c[1]}, 0.01);
		ExamBuilder.TrialBuilder t = exam.trial(1, seconds);
		for (double s = 0; s + 1 <= seconds; s += 1)
			t.reach(Arm.RIGHT, s, s + 0.5, c[0] + 0.1, c[1]).reach(Arm.RIGHT, s + 0.5, s + 1, c[0], c[1]);
		double[] m1 = new double[t.m_nFrames], m2 = new double[m1.length];
		for (int f = 0; f < m1.length; f++) {
			m1[f] = 2 * Math.sin(2 * Math.PI * f / t.m_fRate);
			m2[f] = 1.5 * Math.cos(1.4 * Math.PI * f / t.m_fRate);
		}
		t.channel("right_M1TorCMD", m1).channel("right_M2TorCMD", m2).channel("a1_M1TorMSRD", scale(m1, m1Gain / -2.64, 0, null))
				.channel("Right_RecTorque_M2", scale(m2, m2Gain, 0, null));
		for (int k = 0; k < 30; k++) {
			SystemEvent frame = new SystemEvent("VIDEO_FRAME");
			double time = (k + (k >= 10 ? 2 : 0)) / 60.0;
			frame.setStartInfo(true, "FRAME_START", k, time);
			frame.setEndInfo(true, "FRAME_END", k, time);
			t.m_trial.addSystemEvent(frame);
		}
		Trial built = t.build();
		t.channel("a1_L1Ang_primary", scale(built.getKinematics("right_L1Ang").getValues(), encGain, encGain / 1000, m1));
		t.channel("a1_L2Ang_primary", scale(built.getKinematics("right_L2Ang").getValues(), encGain, encGain / 1000, m2));
		return exam;
	}

	/**
	 * Reaching (code VR4T, as {@link #reaching()}) or, bReverse, visual reverse out and back
	 * (VROB4T, as {@link #visualReverse}) done with the given arm; the left arm's targets
	 * and paths mirror the right's (x to -x), and each reach takes mt s (0.6 at most).
	 */
	public static ExamBuilder reaching(boolean bReverse, Arm arm, double mt) {
		double m = arm == Arm.RIGHT ? 1 : -1;
		double[] x = REACH_X.clone(), y = REACH_Y;
		for (int n = 0; n < x.length; n++)
			x[n] *= m;
		ExamBuilder exam = new ExamBuilder(bReverse ? TASK.visual_reverse : TASK.reaching).code(bReverse ? "VROB4T" : "VR4T").arm(arm)
				.targets(x, y, 0.01).table("TP_TABLE", "Start_Target", 1, 1, 1, 1, 1, 1, 1, 1, 2, 3, 4, 5)
				.table("TP_TABLE", "End_Target", 2, 3, 4, 5, 1, 1, 1, 1, 1, 1, 1, 1);
		for (int tp = 1; tp <= 4; tp++) {
			ExamBuilder.TrialBuilder t = exam.trial(tp, bReverse ? 4.5 : 2.5).at(arm, x[0] - m * 0.0005, y[0]).reach(arm, 0.5, 1.0, x[0], y[0])
					.event("TARGET_ON", 1.0);
			if (!bReverse)
				t.reach(arm, 1.3, 1.3 + mt, x[tp], y[tp]);
			else
				t.reach(arm, 1.3, 1.3 + mt, 2 * x[0] - x[tp], 2 * y[0] - y[tp]).event("END_OF_REACH", 2.0).event("TARGET_ON", 3.0)
						.reach(arm, 3.3, 3.3 + mt, x[0], y[0]).event("END_OF_REACH", 4.0);
		}
		return exam;
	}

	/** 0 to 1 in a minimum-jerk curve as s goes from 0 to 1; 0 before, 1 after. */
	static double minJerk(double s) {
		s = Math.max(0, Math.min(1, s));
		return s * s * s * (10 - 15 * s + 6 * s * s);
	}

	/** gain v + add w, w may be null. */
	private static double[] scale(double[] v, double gain, double add, double[] w) {
		double[] r = new double[v.length];
		for (int n = 0; n < r.length; n++)
			r[n] = gain * v[n] + (w == null ? 0 : add * w[n]);
		return r;
	}

	private static double[] derivative(double[] v, double rate) {
		double[] d = new double[v.length];
		for (int n = 0; n < v.length; n++) {
			int a = Math.max(0, n - 1), b = Math.min(v.length - 1, n + 1);
			d[n] = (v[b] - v[a]) * rate / (b - a);
		}
		return d;
	}
}
