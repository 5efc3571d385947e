/*
 * Writes a short MJPEG AVI with Monte Media's AVIWriter and loads it into VideoPlayer with a
 * progress callback. It then plays the movie and checks the duration, the wall-clock playing time,
 * the last progress value and the player's state after closing. The test polls isPlaying from its
 * own thread while the callback adds progress values to a list that is safe for threads.
 */
package com.raldavel.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.monte.media.av.Format;
import org.monte.media.av.FormatKeys;
import org.monte.media.av.codec.video.VideoFormatKeys;
import org.monte.media.avi.AVIWriter;
import org.monte.media.math.Rational;

/** Needs a display with exactly two screens (e.g. a two-screen Xvfb); skipped otherwise. */
class VideoPlayerTest {

	@Test
	void playsAMovieAtItsFrameRate(@TempDir Path dir) throws Exception {
		// Without a display that has two screens the test is skipped rather than failed.
		assumeTrue(!GraphicsEnvironment.isHeadless()
				&& GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices().length == 2);

		// 30 frames at 30000/1001 a second: the AVI time scale is not 1, the movie lasts 1.001 s
		File avi = dir.resolve("movie.avi").toFile();
		AVIWriter writer = new AVIWriter(avi);
		writer.addTrack(new Format(FormatKeys.MediaTypeKey, FormatKeys.MediaType.VIDEO,
				VideoFormatKeys.EncodingKey, "MJPG", FormatKeys.FrameRateKey, new Rational(30000, 1001),
				VideoFormatKeys.WidthKey, 32, VideoFormatKeys.HeightKey, 24, VideoFormatKeys.DepthKey, 24));
		BufferedImage frame = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
		// Each write adds one frame of duration 1 in track units, so 30 frames at 30000/1001 fps
		// last 30 × 1001 / 30000 = 1.001 s.
		for (int i = 0; i < 30; i++)
			writer.write(0, frame, 1);
		writer.close();

		// A copy-on-write list because setProgress may be called from a thread other than the
		// test's.
		List<Double> progress = new CopyOnWriteArrayList<>();
		VideoPlayer player = new VideoPlayer();
		player.loadMovie(avi.getPath(), new PyImplemtation() {
			@Override
			public void setProgress(double p) {
				progress.add(p);
			}
		});
		// A tolerance of 1e-9 shows that the duration is computed from the time scale exactly, not
		// rounded to 1 s.
		assertEquals(1.001, player.getDurationSec(), 1e-9);

		long start = System.nanoTime();
		player.playMovie();
		// Polls every 10 ms and gives up after 10 s, so a player that never stops cannot hang the
		// test.
		while (player.isPlaying() && System.nanoTime() - start < 10e9)
			Thread.sleep(10);
		double played = (System.nanoTime() - start) / 1e9;
		// Wide bounds around 1.001 s allow for start-up and scheduling delay on a busy machine.
		assertTrue(played > 0.8 && played < 5, "played for " + played + " s");
		// The last value reported must be 100.0 once playback finishes.
		assertEquals(100.0, progress.get(progress.size() - 1));

		player.closeMovie();
		assertTrue(player.isMovieDone());
		// Once closed, the movie cannot be played again; playMovie throws IllegalStateException.
		assertThrows(IllegalStateException.class, player::playMovie);
	}
}
