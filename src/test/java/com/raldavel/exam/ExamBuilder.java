package com.raldavel.exam;

import com.raldavel.analysis.AnalysisFile;
import com.raldavel.analysis.AnalyzeFile;
import com.raldavel.analysis.Analyzer;
import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.exam.c3d.c3dReader;
import com.raldavel.exam.c3d.c3dWriter;
import com.raldavel.util.Arm;
import com.raldavel.util.SettingName;
import com.raldavel.util.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test helper: writes exams of the standard tasks from nothing, with the project's own Trial and
 * c3dWriter. An exam is common.c3d (the EXPERIMENT, MANUFACTURER, per-arm robot, CALIBRATION and
 * any table set here) plus one c3d per trial: TRIAL parameters, both hands (right_hand,
 * left_hand), their joint channels worked out from the hand path, and the EVENTS group.
 * <p>
 * Both arms are present, with upper arm {@link #L1} and forearm {@link #L2}, shoulders at
 * (&plusmn;{@link #SHO_X}, 0) and no pointer offset, so each hand may go anywhere 0.1 to 0.7 m from
 * its shoulder. A hand holds still at its {@link #centre} unless moved with
 * {@link TrialBuilder#at} and {@link TrialBuilder#reach}; a reach is a straight minimum-jerk
 * movement (path length = distance, peak speed 1.875 distance / duration). Other analog channels
 * (or replaced torques) are added with {@link TrialBuilder#channel}. Trials run at 1000 frames per
 * second unless {@link #rate} says otherwise. Lengths are metres, times seconds. The exam's other
 * defaults: right arm active, seated, protocol code TEST, software version 3.9.0 ({@link #set}
 * changes any of them).
 *
 * <pre>
 * File folder = ExamBuilder.patient(tempDir, "P1");    // also points the database setting at tempDir
 * ExamBuilder exam = new ExamBuilder(TASK.reaching).code("VR4T").targets(x, y, 0.01)
 *         .table("TP_TABLE", "Start_Target", 1, 1).table("TP_TABLE", "End_Target", 2, 3);
 * exam.trial(1, 2.5).at(Arm.RIGHT, x[0], y[0]).event("TARGET_ON", 1.0).reach(Arm.RIGHT, 1.3, 1.8, x[1], y[1]);
 * File zip = exam.write(folder);
 * Trial results = ExamBuilder.analyse(zip);            // the stored results c3d
 * </pre>
 */
public class ExamBuilder {
	public static final double L1 = 0.3, L2 = 0.4, SHO_X = 0.2;
	private static int s_nExamCount = 0;

	private final Trial m_common = new Trial();
	private final List<TrialBuilder> m_trials = new ArrayList<>();
	private double m_fRate = 1000;
	private String m_strWhen = null;

	/** An exam of the task's first model and protocol in tasks.cfg. */
	public ExamBuilder(StandardTaskInfo.TASK task) {
		this(task, 0);
	}

	/** An exam of the task's first model and its protocol number protocolIdx in tasks.cfg. */
	public ExamBuilder(StandardTaskInfo.TASK task, int protocolIdx) {
		this(StandardTaskInfo.getTaskInfo(task).getAllModelNames().get(0).replace(".dlm", ""),
				StandardTaskInfo.getTaskInfo(task).getProtocols().get(protocolIdx).getFileName(false).replace(".dtp", ""));
	}

	/** An exam of any task program (model) and protocol, right arm active. */
	public ExamBuilder(String model, String protocol) {
		set("EXPERIMENT", "TASK_PROGRAM", model).set("EXPERIMENT", "TASK_PROTOCOL", protocol).code("TEST");
		set("EXPERIMENT", "SUBJECT_POSTURE", "SEATED").arm(Arm.RIGHT);
		set("MANUFACTURER", "SOFTWARE_VERSION", "3.9.0");
		for (Arm a : new Arm[] {Arm.RIGHT, Arm.LEFT}) {
			set(a + "_KINARM", "IS_PRESENT", 1).set(a + "_KINARM", "VERSION", "EXO");
			set("CALIBRATION", a + "_L1", L1).set("CALIBRATION", a + "_L2", L2).set("CALIBRATION", a + "_PTR_ANTERIOR", 0.0);
			set("CALIBRATION", a + "_SHO_X", shoulderX(a)).set("CALIBRATION", a + "_SHO_Y", 0.0);
		}
	}

	/** Sets a common parameter; value is a String, String[], int, int[], double or double[]. */
	public ExamBuilder set(String group, String name, Object value) {
		m_common.addParameter(group, param(name, value));
		return this;
	}

	public ExamBuilder code(String protocolCode) {
		return set("EXPERIMENT", "TASK_PROTOCOL_CODE", protocolCode);
	}

	public ExamBuilder arm(Arm active) {
		return set("EXPERIMENT", "ACTIVE_ARM", active.toString());
	}

	/** An integer table column, one value per row, e.g. TP_TABLE Start_Target. */
	public ExamBuilder table(String group, String column, int... values) {
		return set(group, column, values);
	}

	/** TARGET_TABLE in metres: X/Y and X_GLOBAL/Y_GLOBAL alike, and one visual and logical radius. */
	public ExamBuilder targets(double[] x, double[] y, double radius) {
		double[] rad = new double[x.length];
		Arrays.fill(rad, radius);
		return set("TARGET_TABLE", "X", x).set("TARGET_TABLE", "Y", y).set("TARGET_TABLE", "X_GLOBAL", x)
				.set("TARGET_TABLE", "Y_GLOBAL", y).set("TARGET_TABLE", "VRad", rad).set("TARGET_TABLE", "LRad", rad);
	}

	/** The frame rate of the trials added after this (a rate the analysis filter knows: 200, 1000...). */
	public ExamBuilder rate(double framesPerSecond) {
		m_fRate = framesPerSecond;
		return this;
	}

	/** The exam's date and time, yyyy-MM-dd_HH-mm-ss as in the zip's name; by default 2024-01-15, one second apart. */
	public ExamBuilder when(String dateTime) {
		m_strWhen = dateTime;
		return this;
	}

	/** Adds the next trial: TP_ROW tpRow, TRIAL_RUN_COUNT in order, BLOCK_ROW 1, seconds long. */
	public TrialBuilder trial(int tpRow, double seconds) {
		TrialBuilder t = new TrialBuilder(m_trials.size() + 1, tpRow, (int) Math.round(seconds * m_fRate), m_fRate);
		m_trials.add(t);
		return t;
	}

	/** The shoulder's global X of an arm. */
	public static double shoulderX(Arm arm) {
		return arm == Arm.RIGHT ? SHO_X : -SHO_X;
	}

	/** Where a hand rests: the arm at 30 degrees shoulder, 90 degrees elbow (the frame-of-reference centre). */
	public static double[] centre(Arm arm) {
		double x = L1 * Math.cos(Math.PI / 6) + L2 * Math.cos(2 * Math.PI / 3);
		return new double[] {shoulderX(arm) + (arm == Arm.RIGHT ? x : -x), L1 * Math.sin(Math.PI / 6) + L2 * Math.sin(2 * Math.PI / 3)};
	}

	/**
	 * Writes the patient folder root/Test_Subject_id with its pat.dat and points the database
	 * setting (Database_Location) at root, which the disk database opens on first use. Fields
	 * ("key=value", Patient.Field keys) replace the defaults: a right-handed man born 1975-02-20.
	 */
	public static File patient(File root, String id, String... fields) throws IOException {
		File folder = new File(root, "Test_Subject_" + id);
		folder.mkdirs();
		Files.writeString(new File(folder, "pat.dat").toPath(), String.join("\n", "id=" + id, "lname=Test", "fname=Subject",
				"dob=721039", "sex=m", "internal_handedness=10", "height=175.0", "weight=70.0", "study=", "pathology=",
				"notes=", "physician=", String.join("\n", fields), ""));
		Settings.set(SettingName.Database_Location, root.getAbsolutePath());
		return folder;
	}

	/** Writes the exam zip, &lt;ID&gt;_&lt;date&gt;_&lt;time&gt;.zip, into the patient folder; each exam one second later. */
	public File write(File patientFolder) throws IOException {
		String id = patientFolder.getName().substring(patientFolder.getName().lastIndexOf('_') + 1);
		int n = s_nExamCount++;
		String when = m_strWhen != null ? m_strWhen : String.format("2024-01-15_%02d-%02d-%02d", 10 + n / 3600 % 12, n / 60 % 60, n % 60);
		File zip = new File(patientFolder, id + "_" + when + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			entry(out, "version.txt", "1".getBytes());
			entry(out, "raw/common.c3d", c3dWriter.write(m_common).toByteArray());
			for (TrialBuilder t : m_trials)
				entry(out, "raw/" + t.m_trial.getName(), c3dWriter.write(t.build()).toByteArray());
		}
		return zip;
	}

	/** Analyses the exam through AnalyzeFile and returns the results c3d it stored. */
	public static Trial analyse(File zip) throws IOException {
		DBFile dbf = Database.loadFile(zip);
		Analyzer analyzer = new AnalysisFile(dbf).getAnalyzer();
		AnalyzeFile.analyze(new AnalysisFile(dbf));
		return c3dReader.readAnalysisC3D(dbf, analyzer.getStoredAnalysisFileName());
	}

	/** A value of the analysis results' SET_FEATURES. */
	public static double value(Trial results, String name) {
		return results.getParameter("SET_FEATURES", name).getNumericValue();
	}

	private static void entry(ZipOutputStream out, String name, byte[] data) throws IOException {
		out.putNextEntry(new ZipEntry(name));
		out.write(data);
		out.closeEntry();
	}

	private static Parameter param(String name, Object v) {
		if (v instanceof String) return new Parameter(name, (String) v, "");
		if (v instanceof String[]) return new Parameter(name, (String[]) v, "");
		if (v instanceof Integer) return new Parameter(name, (int) (Integer) v, "");
		if (v instanceof int[]) return new Parameter(name, (int[]) v, "");
		if (v instanceof double[]) return new Parameter(name, (double[]) v, "");
		return new Parameter(name, ((Number) v).doubleValue(), "");
	}

	/** One trial: hand paths of both arms and events. */
	public class TrialBuilder {
		final Trial m_trial = new Trial();
		final int m_nFrames;
		final double m_fRate;
		final double[][][] m_hand = new double[2][][];	// [arm][x or y][frame]
		final List<ExamEvent> m_events = new ArrayList<>();
		final Map<String, double[]> m_channels = new LinkedHashMap<>();

		TrialBuilder(int run, int tpRow, int frames, double rate) {
			m_nFrames = frames;
			m_fRate = rate;
			m_trial.setName(String.format("%02d_%02d.c3d", run, tpRow));
			m_trial.setFrameRate(rate);
			set("TRIAL", "TP_ROW", tpRow).set("TRIAL", "TRIAL_RUN_COUNT", run).set("TRIAL", "BLOCK_ROW", 1);
			for (Arm a : new Arm[] {Arm.RIGHT, Arm.LEFT})
				at(a, centre(a)[0], centre(a)[1]);
		}

		/** Sets a parameter of this trial, as {@link ExamBuilder#set}. */
		public TrialBuilder set(String group, String name, Object value) {
			m_trial.addParameter(group, param(name, value));
			return this;
		}

		/** Puts the hand at (x, y) for the whole trial. */
		public TrialBuilder at(Arm arm, double x, double y) {
			double[][] h = new double[2][m_nFrames];
			Arrays.fill(h[0], x);
			Arrays.fill(h[1], y);
			m_hand[arm.ordinal()] = h;
			return this;
		}

		/** Moves the hand in a straight minimum-jerk reach from where it is at from (s) to (x, y) at to (s), and holds it there. */
		public TrialBuilder reach(Arm arm, double from, double to, double x, double y) {
			double[][] h = m_hand[arm.ordinal()];
			int f0 = (int) Math.round(from * m_fRate), f1 = (int) Math.round(to * m_fRate);
			double x0 = h[0][f0], y0 = h[1][f0];
			for (int f = f0; f < m_nFrames; f++) {
				double s = Math.min(1, (f - f0) / (double) (f1 - f0));
				s = s * s * s * (10 - 15 * s + 6 * s * s);
				h[0][f] = x0 + s * (x - x0);
				h[1][f] = y0 + s * (y - y0);
			}
			return this;
		}

		public TrialBuilder event(String label, double time) {
			m_events.add(new ExamEvent(label, label, (float) time));
			return this;
		}

		/** An analog channel of one value a frame; it replaces a joint channel of the same label. */
		public TrialBuilder channel(String label, double[] values) {
			m_channels.put(label, values);
			return this;
		}

		/** The trial as written: positions, joint angles (inverse kinematics), their rates, zero torques, other channels, events. */
		Trial build() {
			m_trial.setPositionData(new PositionData[0]);
			Map<String, double[]> channels = new LinkedHashMap<>();
			for (Arm a : new Arm[] {Arm.RIGHT, Arm.LEFT}) {
				double[][] h = m_hand[a.ordinal()];
				Point3D[] p = new Point3D[m_nFrames];
				double[][] ang = new double[2][m_nFrames];
				for (int f = 0; f < m_nFrames; f++) {
					p[f] = new Point3D(h[0][f], h[1][f], 0);
					double dx = h[0][f] - shoulderX(a), dy = h[1][f], r = Math.hypot(dx, dy);
					double beta = Math.acos((L1 * L1 + r * r - L2 * L2) / (2 * L1 * r));
					ang[0][f] = Math.atan2(dy, dx) + (a == Arm.RIGHT ? -beta : beta);
					ang[1][f] = Math.atan2(dy - L1 * Math.sin(ang[0][f]), dx - L1 * Math.cos(ang[0][f]));
				}
				PositionData pd = new PositionData(a + "_hand", "");
				pd.set(p);
				m_trial.addPositionData(pd);
				for (int j = 0; j < 2; j++) {
					double[] vel = derivative(ang[j]);
					channels.put(a + "_L" + (j + 1) + "Ang", ang[j]);
					channels.put(a + "_L" + (j + 1) + "Vel", vel);
					channels.put(a + "_L" + (j + 1) + "Acc", derivative(vel));
					channels.put(a + "_M" + (j + 1) + "TorCMD", new double[m_nFrames]);
				}
			}
			channels.putAll(m_channels);
			m_trial.setKinematics(new Kinematics[0]);
			channels.forEach((label, values) -> m_trial.addKinematics(new Kinematics(label, values, "", "", false)));
			m_trial.removeGroup("EVENTS");
			m_events.sort(Comparator.comparingDouble(ExamEvent::getTime));
			if (!m_events.isEmpty()) {
				double[] times = new double[2 * m_events.size()];
				String[] labels = new String[m_events.size()];
				for (int n = 0; n < labels.length; n++) {
					times[2 * n + 1] = m_events.get(n).getTime();
					labels[n] = m_events.get(n).getLabel();
				}
				set("EVENTS", "USED", labels.length).set("EVENTS", "TIMES", times).set("EVENTS", "LABELS", labels)
						.set("EVENTS", "DESCRIPTIONS", labels);
			}
			return m_trial;
		}

		/** Central differences, one-sided at the ends, per second. */
		private double[] derivative(double[] v) {
			double[] d = new double[v.length];
			for (int n = 0; n < v.length; n++) {
				int a = Math.max(0, n - 1), b = Math.min(v.length - 1, n + 1);
				d[n] = (v[b] - v[a]) * m_fRate / (b - a);
			}
			return d;
		}
	}
}
