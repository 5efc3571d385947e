package com.raldavel.analysis.objecthit;

import static com.raldavel.exam.ExamBuilder.value;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldavel.database.Database;
import com.raldavel.exam.ExamBuilder;
import com.raldavel.exam.StandardTaskInfo.TASK;
import com.raldavel.exam.TaskExams;
import com.raldavel.exam.Trial;
import com.raldavel.exam.c3d.c3dReader;
import com.raldavel.reporting.ReportCreatorPython;
import com.raldavel.resources.Strings;
import com.raldavel.util.Arm;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Objects 0.25 s apart, bin k % 10 (see TaskExams.objectHit). */
class ObjectHitAnalysisTest {
	@TempDir File dir;

	/**
	 * 30 targets, three passes over the bins: bins 0-4 hit left and 5-9 right, except bin 4 hit
	 * right in the second pass, and bins 7-9 missed in the third.
	 */
	@Test
	void hitsByArmAndBin() throws Exception {
		int[] bins = new int[30];
		Arm[] hits = new Arm[30];
		for (int k = 0; k < 30; k++) {
			bins[k] = k % 10;
			hits[k] = k >= 27 ? null : bins[k] < (k / 10 == 1 ? 4 : 5) ? Arm.LEFT : Arm.RIGHT;
		}
		File zip = TaskExams.objectHit(TASK.object_hit, "OH", bins, hits, null).write(ExamBuilder.patient(dir, "P1"));
		assertEquals("", ReportCreatorPython.analyzeFile(zip.getPath(), false));
		assertTrue(Database.loadFile(zip).listAnalysisFiles().contains("graph.jpg"));
		Trial r = c3dReader.readAnalysisC3D(Database.loadFile(zip), "analysis.c3d");

		assertEquals(14, value(r, "HITS_LEFT"));
		assertEquals(13, value(r, "HITS_RIGHT"));
		assertEquals(27, value(r, "HITS_TOTAL"));
		assertEquals(3, value(r, "MISSES"));
		assertEquals(0, value(r, "DISTRACTOR_HITS_TOTAL"));
		// misses in bins 7-9: mean bin 9 of 10, 0.35 m right of the centre of a 1 m screen
		assertEquals(0.35, value(r, "MISS_BIAS"), 1e-6);
		// bin 4 alone is hit by both hands, with bins 3 (3 left) and 5 (3 right) beside it:
		// left mean bin (3*4 + 2*5)/5, right (1*5 + 3*6)/4
		assertEquals(((22 / 5.0 + 23 / 4.0) / 2 - 5.5) * 0.1, value(r, "HAND_TRANSITION"), 1e-6);
		// bin 4 is hit left, right, left: two changes of hand
		assertEquals(2 / 27.0, value(r, "HAND_SELECTION_OVERLAP"), 1e-6);
		assertEquals((13 - 14) / 27.0, value(r, "HAND_BIAS_OF_HITS"), 1e-6);
		// the second of the 3 errors is object 29 of the 300 expected
		assertEquals(29 / 3.0, value(r, "MEDIAN_ERROR"), 1e-4);
		assertEquals(0.1, value(r, "PERCENT_COMPLETE"), 1e-6);

		double[] bin = new double[30], hand = new double[30], hit = new double[30];
		for (int k = 0; k < 30; k++) {
			bin[k] = bins[k];
			hand[k] = hits[k] == null ? -1 : hits[k] == Arm.LEFT ? ObjectHitAnalysis.LEFT : ObjectHitAnalysis.RIGHT;
			hit[k] = hits[k] == null ? 0 : 1;
		}
		assertArrayEquals(bin, r.getParameter("OBJECT_DETAILS", "BIN_0").getFloatData());
		assertArrayEquals(hand, r.getParameter("OBJECT_DETAILS", "CONTACT_HAND_0").getFloatData());
		assertArrayEquals(hit, r.getParameter("OBJECT_DETAILS", "HIT_0").getFloatData());
	}

	@Test
	void fewerThanTenEntryBinsIsNotEnoughData() throws Exception {
		int[] bins = {0, 1, 2, 3, 4, 5, 6, 7, 8, 8};
		File zip = TaskExams.objectHit(TASK.object_hit, "OH", bins, new Arm[10], null).write(ExamBuilder.patient(dir, "P1"));
		assertTrue(ReportCreatorPython.analyzeFile(zip.getPath(), false).contains(Strings.getString("not.enough.data")));
	}

	/**
	 * Hit and avoid, 300 objects, every third a distractor: up to object 240 each target is hit
	 * (bins 0-4 left, 5-9 right) and each distractor avoided, after it the 40 targets are missed
	 * and the 20 distractors hit.
	 */
	@Test
	void hitAndAvoidCountsTargetsAndDistractorsApart() throws Exception {
		int[] bins = new int[300];
		Arm[] hits = new Arm[300];
		boolean[] distractors = new boolean[300];
		for (int k = 0; k < 300; k++) {
			bins[k] = k % 10;
			distractors[k] = k % 3 == 2;
			hits[k] = distractors[k] == k < 240 ? null : bins[k] < 5 ? Arm.LEFT : Arm.RIGHT;
		}
		// 4 objects/s from a 4/s drop rate, so the 240th is due after 59.6 s
		File zip = TaskExams.objectHit(TASK.hit_avoid, "OHA", bins, hits, distractors).set("TP_TABLE", "INIT_DROP_RATE", new double[] {4})
				.set("TP_TABLE", "DROP_RATE_INC", new double[] {0.001}).write(ExamBuilder.patient(dir, "P1"));
		Trial r = ExamBuilder.analyse(zip);

		assertEquals(80, value(r, "HITS_LEFT"));
		assertEquals(80, value(r, "HITS_RIGHT"));
		assertEquals(40, value(r, "MISSES"));
		assertEquals(10, value(r, "DISTRACTOR_HITS_LEFT"));
		assertEquals(10, value(r, "DISTRACTOR_HITS_RIGHT"));
		assertEquals(180, value(r, "OBJECTS_HIT"));
		assertEquals(20 / 180.0 * 100, value(r, "DISTRACTOR_PROPORTION"), 1e-4);
		// every object correctly processed, 4 a second, until the 240th
		assertEquals(4, value(r, "OBJECT_PROCESSING_RATE"), 0.02);
		// errors from object 241 on: the 30th of 60 is object 270
		assertEquals(90, value(r, "MEDIAN_ERROR"), 1e-4);
		assertEquals("true", r.getParameter("SET_FEATURES", "HAS_DISTRACTORS").getStringData()[0]);
		assertEquals(1.0, value(r, "PERCENT_COMPLETE"), 1e-6);
	}

	/** 300 targets, all hit, at a constant 4/s drop rate (no increase): the 240th is due after 60 s. */
	@Test
	void constantDropRateHasAProcessingRate() throws Exception {
		int[] bins = new int[300];
		Arm[] hits = new Arm[300];
		for (int k = 0; k < 300; k++) {
			bins[k] = k % 10;
			hits[k] = Arm.RIGHT;
		}
		File zip = TaskExams.objectHit(TASK.hit_avoid, "OHA", bins, hits, null).set("TP_TABLE", "INIT_DROP_RATE", new double[] {4})
				.set("TP_TABLE", "DROP_RATE_INC", new double[] {0}).write(ExamBuilder.patient(dir, "P1"));
		assertEquals(4, value(ExamBuilder.analyse(zip), "OBJECT_PROCESSING_RATE"), 0.02);
	}

	@Test
	void onlyDistractorsHit() throws Exception {
		int[] bins = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
		Arm[] hits = new Arm[10];
		boolean[] distractors = new boolean[10];
		hits[2] = Arm.LEFT;
		distractors[2] = distractors[5] = true;
		File zip = TaskExams.objectHit(TASK.hit_avoid, "OHA", bins, hits, distractors).set("TP_TABLE", "INIT_DROP_RATE", new double[] {1})
				.set("TP_TABLE", "DROP_RATE_INC", new double[] {0.01}).write(ExamBuilder.patient(dir, "P1"));
		Trial r = ExamBuilder.analyse(zip);
		assertEquals(100, value(r, "DISTRACTOR_PROPORTION"), 1e-6);
		assertEquals(1, value(r, "OBJECTS_HIT"));
		// too few objects for a processing rate
		assertTrue(Double.isNaN(value(r, "OBJECT_PROCESSING_RATE")));
	}
}
