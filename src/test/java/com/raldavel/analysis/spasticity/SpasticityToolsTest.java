package com.raldavel.analysis.spasticity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldavel.database.Database;
import com.raldavel.exam.ExamBuilder;
import com.raldavel.exam.TaskExams;
import com.raldavel.util.Arm;
import com.raldavel.util.Mains;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The elbow stretch research tools (J29). */
class SpasticityToolsTest {
	@TempDir File dir;

	/**
	 * P1's right elbow is stretched by 1 rad and the left by 0.8 rad, in 0.6 s and 1.5 s, twice
	 * each: the mean speeds differ most at mid-movement, by 1.875 * 0.2 / T rad/s. P2 has only a
	 * left-arm exam. CalcTrajectoryDiffs pairs the exams of one date; MakeTrajectoryDiffCSV runs
	 * in the temporary folder, which holds its three databases and its output folder under the
	 * names that it reads (on Linux its Windows paths are plain names).
	 */
	@Test
	void differencesOfTheArmsMeanElbowSpeeds() throws Exception {
		String[] roots = {"G:\\Official DB's - Feb 2018\\spasticity-exo", "G:\\Official DB's - Feb 2018\\spasticity-uts",
				"G:\\Official DB's - Feb 2018\\spasticity_not_kst-exo"};
		for (String root : roots)
			new File(dir, root).mkdirs();
		File p1 = ExamBuilder.patient(new File(dir, roots[0]), "P1");
		CalcTrajectoryDiffs.MatchedExams matched = new CalcTrajectoryDiffs.MatchedExams();
		matched.m_exams.put(Arm.RIGHT, Database.loadFile(TaskExams.spasticity(Arm.RIGHT, 1.0, 1, 2, 0.6, 1.5).write(p1)));
		matched.m_exams.put(Arm.LEFT, Database.loadFile(TaskExams.spasticity(Arm.LEFT, 0.8, 1, 2, 0.6, 1.5).write(p1)));
		TaskExams.spasticity(Arm.LEFT, 1.0, 1, 2, 0.6, 1.5).write(ExamBuilder.patient(new File(dir, roots[0]), "P2"));

		HashMap<Double, List<Double>> flex = new HashMap<>(), ext = new HashMap<>();
		matched.calcDeviations(flex, ext);
		for (double T : new double[] {0.6, 1.5}) {
			assertEquals(0.375 / T, flex.get(T).get(0), 0.005);
			assertEquals(0.375 / T, ext.get(T).get(0), 0.005);
		}

		File out = new File(dir, "C:\\code\\trunk\\JNormals\\results\\NMS_3.0\\elbow_stretch_test_catch_angle\\");
		out.mkdirs();
		assertEquals(0, Mains.java(dir, MakeTrajectoryDiffCSV.class).waitFor());
		List<String[]> rows = Files.readAllLines(new File(out, "elbow_stretch_test_catch_angle_raw.csv").toPath()).stream()
				.map(line -> line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")).collect(Collectors.toList());
		assertEquals(2, rows.size());
		assertEquals(14, rows.get(0).length);
		assertEquals(List.of("P1", "M", "48", "right", "n/a", "EXO_CLASSIC"), List.of(rows.get(1)).subList(0, 6));
		// 1.5 s flexion and extension, then 0.6 s
		for (int n = 0; n < 4; n++)
			assertEquals(n < 2 ? 0.25 : 0.625, Double.parseDouble(rows.get(1)[10 + n]), 0.005);
		assertEquals("4", Files.readString(new File(out, "version.txt").toPath()).trim());
	}

	/** The catch-angle limits: the shipped catch-angle model set's 99th percentile (z 2.326), in degrees. */
	@Test
	void catchAngleLimits() throws Exception {
		List<String> lines = Mains.printed(() -> CatchAngleDeviations.main(new String[0])).lines().map(String::trim).collect(Collectors.toList());
		assertEquals(8, lines.size());
		// 0.6 s flexion: 0.25 + 0.001 age + 2.326 * 0.1 rad/s
		assertEquals("NON-KST, male age 50, 0.6 flex = 30.5, 0.6 ext = 33.4, 1.5 flex = 15.0, 1.5 ext = 16.7", lines.get(0));
		assertEquals("NON-KST, female age 90, 0.6 flex = 32.8, 0.6 ext = 35.7, 1.5 flex = 16.1, 1.5 ext = 17.8", lines.get(7));
	}
}
