/*
 * Batch tool that writes one CSV row per patient with exams for both arms. Each row holds
 * demographics, robot, arm and protocol, two fixed columns, and then four values. Each value is
 * the largest gap between the right and left arms' mean elbow velocity for flexion or extension at
 * durations of 1.5 and 0.6. main processes three database roots in turn and then writes the
 * SpasticityAnalysis version to version.txt. CSVOutput buffers cells until endLine writes them as
 * one line.
 */
package com.raldavel.analysis.spasticity;

import com.raldavel.analysis.PairedFileAnalyzer;
import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.database.Patient;
import com.raldavel.database.RobotType;
import com.raldavel.exam.Exam;
import com.raldavel.exam.Trial;
import com.raldavel.util.Arm;
import com.raldavel.util.math.ArrayMath;
import com.raldavel.util.math.ArrayOps;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

public class MakeTrajectoryDiffCSV {

	public static void main(String[] args) throws Exception {
		File roots[] = { new File("G:\\Official DB's - Feb 2018\\spasticity-exo"),
				new File("G:\\Official DB's - Feb 2018\\spasticity-uts"),
				new File("G:\\Official DB's - Feb 2018\\spasticity_not_kst-exo") };
		File outputRoot = new File("C:\\code\\trunk\\JNormals\\results\\NMS_3.0\\elbow_stretch_test_catch_angle\\");

		CSVOutput csv = new CSVOutput(new File(outputRoot, "elbow_stretch_test_catch_angle_raw.csv"));

		// The 14 headers must match the 14 cells added per row: 5 patient cells, 1 robot, 4 exam
		// cells and 4 deviations, with "n/a" filling Exam UID.
		csv.add("Subject ID", "Sex", "Age", "Handedness", "Exam UID", "Robot", "Active Arm", "Protocol", "Trials complete","ZScore weights",
				"1.5s-Flex max deviation (rad/s)","1.5s-Extension max deviation (rad/s)","0.6s-Flex max deviation (rad/s)","0.6s-Extension max deviation (rad/s)")
				.endLine();
		for (File root : roots)
			analyzeRoot(csv, root);
		csv.close();
		File verFile = new File(outputRoot, "version.txt");
		PrintWriter out = new PrintWriter(new FileWriter(verFile));
		// The analyzer is built with a null file only to read its version number.
		SpasticityAnalysis sa = new SpasticityAnalysis(null);
		out.println(sa.getCurrentAnalyisisVersion());
		out.close();
	}

	// Subject IDs excluded from the exo-UTS data
	final static List<String> BAD_IDs = Arrays.asList(
			new String[] { "4233", "4240", "661005309" });

	private static void analyzeRoot(CSVOutput csv, File root) throws Exception {
		HashMap<Patient, List<DBFile>> dbContents = Database.loadDatabase(root);
		for (Patient pat : dbContents.keySet()) {
			System.out.println("Subject: " + pat.getValue(Patient.Field.ID));
			// The first stored file is the anchor, and its opposite-arm exam is found through
			// PairedFileAnalyzer; patients without one are skipped.
			if (dbContents.get(pat).size() < 2)
				continue;
			// One or more files may have been stored for one or both arms
			DBFile dbf = dbContents.get(pat).get(0);

			DBFile oppArmExam = PairedFileAnalyzer.getOppositeArmExamFile(dbf);
			if (oppArmExam == null)
				continue;

			// Skip the excluded exo-UTS subjects
			if (dbf.getBasicExamInfo().getRobotType() == RobotType.HUMAN_EXO_UTS
					&& BAD_IDs.contains(pat.getValue(Patient.Field.ID)))
				continue;

			csv.add(pat.getValue(Patient.Field.ID), pat.getSex().getShortName(),
					Integer.toString(pat.getAgeWhenRecorded(dbf)), pat.getHandedness().toString(), "n/a");
			// Any robot type other than HUMAN_EXO_CLASSIC is written as EXO_UTS.
			if (dbf.getBasicExamInfo().getRobotType() == RobotType.HUMAN_EXO_CLASSIC)
				csv.add("EXO_CLASSIC");
			else
				csv.add("EXO_UTS");
			// "10" and the weight string are constants, not read from the exams.
			csv.add(dbf.getBasicExamInfo().getArm().toString(), dbf.getBasicExamInfo().getProtocol(),"10","1.0;1.0;1.0;1.0");
			calcDeviations(csv, dbf, oppArmExam);
			csv.endLine();
		}
	}

	// For each movement direction and duration, write the maximum difference between the arms' mean velocities
	private static void calcDeviations(CSVOutput csv, DBFile arm1Exam, DBFile arm2Exam) {
		// If arm1Exam records RIGHT it becomes rightDBf and arm2Exam becomes leftDBf, and if it
		// records LEFT the roles swap.
		DBFile rightDBf = arm1Exam.getBasicExamInfo().getArm() == Arm.RIGHT ? arm1Exam : arm2Exam;
		DBFile leftDBf = arm1Exam.getBasicExamInfo().getArm() == Arm.LEFT ? arm1Exam : arm2Exam;
		// Split each arm's trials by direction and duration
		SpasticityAnalysis.SplitTrials right = SpasticityAnalysis.breakUpTrials(Exam.readExam(rightDBf));
		SpasticityAnalysis.SplitTrials left = SpasticityAnalysis.breakUpTrials(Exam.readExam(leftDBf));
		
		// Each split must hold trials under keys 1.5 and 0.6 for both arms, since a missing key
		// yields null and the right-arm list is indexed at once.
		double maxDev15Flex = calcDirectionDeviation(right.m_hmFlexesByDuration.get(1.5), left.m_hmFlexesByDuration.get(1.5));
		double maxDev15Ext = calcDirectionDeviation(right.m_hmExtensionsByDuration.get(1.5), left.m_hmExtensionsByDuration.get(1.5));
		double maxDev06Flex = calcDirectionDeviation(right.m_hmFlexesByDuration.get(0.6), left.m_hmFlexesByDuration.get(0.6));
		double maxDev06Ext = calcDirectionDeviation(right.m_hmExtensionsByDuration.get(0.6), left.m_hmExtensionsByDuration.get(0.6));
		csv.add(maxDev15Flex,maxDev15Ext,maxDev06Flex,maxDev06Ext);
	}
	private static double calcDirectionDeviation(List<Trial>right, List<Trial> left) {
		// Movement duration in seconds times 1000 sets the point count, e.g. 1.5 s gives 1500.
		// Every trial's velocity array must hold at least that many values, and the left array
		// reuses the length so the arms line up index by index.
		int duration = (int)Math.round(SpasticityAnalysis.getMovementDuration(right.get(0))*1000); 
		double[] velRight = new double[duration];
		double[] velLeft = new double[velRight.length];

		// Sum the values for the first (duration) points of velocity
		for (Trial t : right) {
			double[]vals = t.getKinematics(Arm.RIGHT+"_ELBOWVEL").getValues();
			for(int n = 0; n < velRight.length; n++)
				velRight[n] += vals[n];
		}
		
		for (Trial t : left) {
			double[]vals = t.getKinematics(Arm.LEFT+"_ELBOWVEL").getValues();
			for(int n = 0; n < velLeft.length; n++)
				velLeft[n] += vals[n];
		}

		// Compute mean of velocity for each arm
		ArrayMath.operation(velRight, right.size(), ArrayMath.OP.DIVIDE_IP);
		ArrayMath.operation(velLeft, left.size(), ArrayMath.OP.DIVIDE_IP);

		// Find the velocity difference as a function of time, then take its magnitude
		double diffs[] = ArrayMath.operation(velRight, velLeft, ArrayMath.OP.SUBTRACT);
		ArrayMath.operation(diffs, ArrayMath.OP.ABS_IP);
		// Identify the maximum velocity difference
		return ArrayOps.max(diffs);
	}

	/**
	 * Collects one row of cell strings. endLine writes every cell followed by a comma, so each
	 * line ends with a trailing comma, and it quotes any cell containing a comma.
	 */
	static class CSVOutput {
		PrintWriter m_out;
		List<String> m_row = new ArrayList<>();

		CSVOutput(File destfile) throws IOException {
			m_out = new PrintWriter(new BufferedWriter(new FileWriter(destfile)));
		}

		CSVOutput add(String... value) {
			m_row.addAll(Arrays.asList(value));
			return this;
		}
		
		CSVOutput add(double... value) {
			// Numbers are formatted with Double.toString, e.g. 0.25 becomes "0.25".
			m_row.addAll(Arrays.stream(value).mapToObj(Double::toString).collect(Collectors.toList()));
			return this;
		}

		void endLine() {
			m_row.forEach((value) -> {
				if (value.contains(","))
					m_out.print("\"" + value + "\",");
				else
					m_out.print(value + ",");
			});
			m_out.println();
			m_row.clear();
		}

		void close() {
			// A row still pending when close runs is written before the writer closes.
			if (!m_row.isEmpty())
				endLine();
			m_out.close();
		}

	}

}
