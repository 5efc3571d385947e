package com.raldavel.analysis.trails;

import static com.raldavel.exam.ExamBuilder.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.exam.ExamBuilder;
import com.raldavel.exam.StandardTaskInfo;
import com.raldavel.exam.TaskExams;
import com.raldavel.exam.Trial;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrailAnalysisTest {
	@TempDir File dir;

	@Test
	void trailTypesAndTrailATimesAndErrors() throws Exception {
		File folder = ExamBuilder.patient(dir, "P1");
		File zip = TaskExams.trails(false).write(folder);
		DBFile dbf = Database.loadFile(zip);
		assertEquals(TrailAnalysis.TRAIL_TYPE.A, TrailAnalysis.getTrailType(dbf));
		assertFalse(StandardTaskInfo.isTrailsB(dbf));
		// Trail B is analysed alike; only its classification differs
		DBFile trailB = Database.loadFile(TaskExams.trails(true).write(folder));
		assertEquals(TrailAnalysis.TRAIL_TYPE.B, TrailAnalysis.getTrailType(trailB));
		assertTrue(StandardTaskInfo.isTrailsB(trailB));

		Trial r = ExamBuilder.analyse(zip);
		// 24 s less the 0.6 s before the first ON_TARGET and the 0.1 s after the last event
		assertEquals(23.3, value(r, "TEST_TIME"), 1e-4);
		// 0.3 s on each target; an OFF_TARGET with no ON_TARGET before it adds nothing
		assertEquals(24 * 0.3, value(r, "DWELL_TIME"), 1e-4);
		// the wrong hit followed by another event within 10 ms is not counted
		assertEquals(2, value(r, "ERROR_COUNT"));
		// trials 1-13 (12.4 s) against trials 14-24 (10.9 s)
		assertEquals(10.9 / 12.4, value(r, "TIME_RATIO"), 1e-5);
		assertEquals(20.9, value(r, "TEST_TIME_AFTER_START"), 1e-4);
		// the hand is on target 2 (index 1) at the first ON_TARGET
		assertEquals(1, value(r, "FIRST_TARGET"));
		assertEquals(1.0, value(r, "PERCENT_COMPLETE"));
	}
}
