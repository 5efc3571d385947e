package com.raldavel.analysis.spatialspan;

import static com.raldavel.exam.ExamBuilder.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldavel.exam.ExamBuilder;
import com.raldavel.exam.TaskExams;
import com.raldavel.exam.Trial;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpatialSpanAnalysisTest {
	@TempDir File dir;

	@Test
	void spanAndCounts() throws Exception {
		Trial r = ExamBuilder.analyse(TaskExams.spatialSpan().write(ExamBuilder.patient(dir, "P1")));

		// scored from the third trial: 4 done, 5 failed (4), 5 timed out (4)
		assertEquals(12, value(r, "TOTAL_SCORE"));
		assertEquals(4, value(r, "MEAN_SCORE"), 1e-6);
		assertEquals(4, value(r, "LONGEST_CORRECT"));
		assertEquals(5, value(r, "SHORTEST_FAIL"));
		assertEquals(1, value(r, "TIME_OUTS"));
		// first to last event, 1.9 s in each scored trial
		assertEquals(3 * 1.9, value(r, "TEST_TIME"), 1e-5);
		// SUBJECT_START to the end, 1 s each, over 4 + 2 + 1 targets touched
		assertEquals(3.0 / 7, value(r, "TIME_PER_TARGET"), 1e-5);
		assertEquals(5 / 18.0, value(r, "PERCENT_COMPLETE"), 1e-6);
	}
}
