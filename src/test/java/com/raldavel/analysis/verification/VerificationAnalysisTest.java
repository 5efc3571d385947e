package com.raldavel.analysis.verification;

import static com.raldavel.exam.ExamBuilder.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldavel.exam.ExamBuilder;
import com.raldavel.exam.TaskExams;
import com.raldavel.exam.Trial;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VerificationAnalysisTest {
	@TempDir File dir;

	/** Recorded torques 2 % over and 3 % under the commanded ones, a secondary encoder 1 % over (see TaskExams.verification). */
	@Test
	void recordedAgainstCommanded() throws Exception {
		Trial r = ExamBuilder.analyse(TaskExams.verification(4, 1.02, 0.97, 1.01).write(ExamBuilder.patient(dir, "P1")));
		assertEquals(2, value(r, "M1_DIFF_PERCENT"), 0.05);
		assertEquals(-3, value(r, "M2_DIFF_PERCENT"), 0.05);
		assertEquals(1, value(r, "L1_ENCODER_DIFF_PERCENT"), 1e-3);
		assertEquals(1, value(r, "L2_ENCODER_DIFF_PERCENT"), 1e-3);
		// the recorded joint velocities are the angles' rates
		assertEquals(0, value(r, "L1_VELOCITY_DIFF_PERCENT"), 0.05);
		assertEquals(0, value(r, "L2_VELOCITY_DIFF_PERCENT"), 0.05);
		// 30 video frames, 2 dropped before frame 10: intervals of 1/60 s but one of 3/60 s
		assertEquals(30, value(r, "TOTAL_FRAMES"));
		assertEquals(2, value(r, "DROPPED_FRAMES"));
		assertEquals(2 / 30.0, value(r, "FRAME_DROP_PERCENT"), 1e-6);
		assertEquals(50, value(r, "MAX_FRAME_TIME"), 1e-3);
		assertEquals((28 + 3) / 60.0 / 29 * 1000, value(r, "MEAN_FRAME_TIME"), 1e-3);
		assertEquals(60, value(r, "SUBJECT_DISPLAY_FREQUENCY"));
		assertEquals("1920, 1080", r.getParameter("SET_FEATURES", "SUBJECT_DISPLAY_RESOLUTION").getStringData()[0]);
		// 4 s of the 4 s trial and 1 s ramp off, less 1 s
		assertEquals(1.0, value(r, "PERCENT_COMPLETE"));
	}
}
