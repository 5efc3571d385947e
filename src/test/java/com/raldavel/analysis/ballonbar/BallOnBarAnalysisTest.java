package com.raldavel.analysis.ballonbar;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raldavel.analysis.AnalysisException;
import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.exam.Exam;
import com.raldavel.exam.ExamBuilder;
import com.raldavel.exam.TaskExams;
import com.raldavel.exam.Trial;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BallOnBarAnalysisTest {
	@TempDir File dir;

	/**
	 * The trials of TaskExams.ballOnBarTimeoutAndDrops, then the rhythmic trial (row 3) and a
	 * paused one, which are left out. No target is held (see TaskExams.ballOnBarTarget), so each
	 * trial's time to target is its row's run time.
	 */
	@Test
	void targetsDropsAndBallSpeed() throws Exception {
		ExamBuilder exam = TaskExams.ballOnBarTimeoutAndDrops();
		TaskExams.ball(TaskExams.ballOnBarTrial(exam, 3, 2));
		TaskExams.ball(TaskExams.ballOnBarTrial(exam, 4, 2).event("TASK_PAUSED", 1.0));
		Trial r = ExamBuilder.analyse(exam.write(ExamBuilder.patient(dir, "P1")));

		assertEquals(0, value(r, 1, "SCORE"));
		assertEquals(1, value(r, 1, "FAILED_TO_CONTACT"));
		// the timeout, and a target shown after one reached but never held
		assertEquals(2, value(r, 1, "TIMEOUTS"));
		assertEquals(60, value(r, 1, "MEAN_MOVEMENT_TIME"));
		assertEquals(3.0, value(r, 1, "TARGET_TIMEOUT_S"));
		assertEquals(0.1 / 5, value(r, 1, "MEAN_BALL_SPEED"), 1e-4);
		assertEquals(0.1 / 5, value(r, 1, "MEAN_HAND_SPEED_RIGHT"), 1e-4);
		assertEquals(0.1 / 5, value(r, 1, "MEAN_HAND_SPEED_LEFT"), 1e-4);
		// a level bar of constant length, both hands moving alike
		assertEquals(0, value(r, 1, "BAR_ANGLE_MEAN"), 1e-6);
		assertEquals(0, value(r, 1, "BAR_LENGTH_VARIABILITY"), 1e-4);
		assertEquals(0, value(r, 1, "HAND_PATH_LENGTH_BIAS"), 1e-4);

		assertEquals(2, value(r, 2, "DROPS"));
		// with no target reached the drops themselves
		assertEquals(2, value(r, 2, "DROPS_PER_HITS"));
		assertEquals(0, value(r, 2, "TIMEOUTS"));
		assertEquals(0.2 / 2.7, value(r, 2, "MEAN_BALL_SPEED"), 2e-4);
		assertFalse(r.containsGroup("TRIAL_3"));
		// each trial after its central target, of 3 trials of 60 s
		assertEquals(2 * 5.5 / 180, r.getParameter("SET_FEATURES", "PERCENT_COMPLETE").getNumericValue(), 1e-4);
	}

	static double value(Trial results, int trial, String name) {
		return results.getParameter("TRIAL_" + trial, name).getNumericValue();
	}

	/**
	 * Without ball channels the ball is the third VCode of each frame: frames 0, 1 and 4 show it,
	 * 2 and 3 have no VCode frame (filled in a straight line), 5 shows it off, 6 shows it again
	 * (no fill over an off ball), and later frames have none.
	 */
	@Test
	void ballChannelsFromVCodes() throws Exception {
		ExamBuilder exam = TaskExams.ballOnBar();
		TaskExams.ballOnBarTrial(exam, 1, 0.02);
		DBFile dbf = Database.loadFile(exam.write(ExamBuilder.patient(dir, "P1")));
		int[][] ball = {{0, 3200, 6400}, {1, 3200, 6400}, {4, 5120, 9280}, {5, -1, 0}, {6, 9600, 9600}};
		dbf.addRawDataFile("vcodes.dat", vcodes(ball, 1));
		Exam e = Exam.readExam(dbf);
		String[] names = {"x_ball_pos", "y_ball_pos"};
		BallPositionChannelCreator.createMissingChannels(e, names);

		double[] x = new double[20], y = new double[20];
		for (int[] b : ball) {
			x[b[0]] = Math.max(0, b[1]) / 32768f;
			y[b[0]] = b[2] / 32768f;
		}
		for (int n = 2; n <= 3; n++) {
			x[n] = x[1] + (x[4] - x[1]) * (n - 1) / 3;
			y[n] = y[1] + (y[4] - y[1]) * (n - 1) / 3;
		}
		assertArrayEquals(x, e.getTrial(0).getKinematics(names[0]).getValues(), 1e-6);
		assertArrayEquals(y, e.getTrial(0).getKinematics(names[1]).getValues(), 1e-6);

		// a ball drawn as a white rectangle is not a ball
		dbf.removeFile(DBFile.FileType.RAW_FILE_TYPE, "vcodes.dat");
		dbf.addRawDataFile("vcodes.dat", vcodes(ball, 3));
		assertThrows(AnalysisException.class, () -> BallPositionChannelCreator.createMissingChannels(Exam.readExam(dbf), names));

		// a file cut short in its last frame gives no channels, not ones from the frames before
		dbf.removeFile(DBFile.FileType.RAW_FILE_TYPE, "vcodes.dat");
		dbf.addRawDataFile("vcodes.dat", Arrays.copyOf(vcodes(ball, 1), 4 + 4 * 68 + 30));
		Exam cut = Exam.readExam(dbf);
		BallPositionChannelCreator.createMissingChannels(cut, names);
		assertFalse(cut.getTrial(0).containsKinematics(names[0]));
	}

	/** A version 4 VCode file: frames {index, x, y} (x -1: ball off), each with two circles and the white ball of the given shape. */
	static byte[] vcodes(int[][] frames, int ballShape) {
		ByteBuffer bb = ByteBuffer.allocate(4 + frames.length * 68);
		bb.putInt(4);
		for (int[] f : frames) {
			bb.putInt(68).putInt(f[0]).putInt(37 << 24 | 3).putInt(f[0]);
			for (int c = 0; c < 3; c++)
				bb.put((byte) 4).put((byte) (c < 2 ? 1 : ballShape)).putShort((short) (c == 2 && f[1] < 0 ? 0x20 : 0x22)).putInt(0xFFFFFFFF)
						.putShort((short) 300).putShort((short) 300).putShort((short) Math.max(0, c == 2 ? f[1] : 100)).putShort((short) f[2]);
			bb.putInt(0xffff0000);
		}
		return bb.array();
	}
}
