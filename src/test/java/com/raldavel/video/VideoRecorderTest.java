/*
 * Records frames from a test VideoSource with VideoRecorder, then reads the AVI back with Monte
 * Media's AVIReader. It checks the track count, the frame count, the frame size and the colour of
 * the first frame. ColourFrames paints each frame into the recorder's own image through
 * getGraphicsToWriteTo, returns getRecordToImage, and moves to the next colour in advanceFrame. A
 * second test checks that a name without an AVI extension is refused and that no file is created.
 */
package com.raldavel.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.monte.media.avi.AVIReader;

class VideoRecorderTest {

	/** A few frames, each filled with one colour, painted into the recorder's own image. */
	static class ColourFrames implements VideoRecorder.VideoSource {
		static final Color[] COLOURS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };
		/**
		 * Index into COLOURS of the frame being painted.
		 */
		int frame = 0;

		@Override
		public BufferedImage getFrame(VideoRecorder videoRecorder) {
			Graphics2D g = videoRecorder.getGraphicsToWriteTo();
			g.setColor(COLOURS[frame]);
			// Fills the full 64×48 area that getFrameSize reports, so the whole frame has one
			// colour.
			g.fillRect(0, 0, 64, 48);
			// Only the Graphics2D is released; the recorder's image stays usable.
			g.dispose();
			return videoRecorder.getRecordToImage();
		}

		@Override
		public boolean advanceFrame() {
			// Pre-increment: with four colours, the calls return true for frames 1 to 3 and false
			// on the fourth call.
			return ++frame < COLOURS.length;
		}

		@Override
		public Dimension getFrameSize() {
			return new Dimension(64, 48);
		}
	}

	@Test
	void recordsAnAviThatReadsBack(@TempDir Path dir) throws Exception {
		// The extension is upper case, so this also checks that .AVI is accepted.
		File avi = dir.resolve("movie.AVI").toFile();
		new VideoRecorder(avi, new ColourFrames(), 1.0, 10).record();

		AVIReader reader = new AVIReader(avi);
		try {
			// the reader parses the file on its first header query
			assertEquals(1, reader.getTrackCount());
			int frames = 0;
			BufferedImage img = null;
			// read reuses img as its buffer and returns null after the last frame.
			while ((img = reader.read(0, img)) != null) {
				assertEquals(64, img.getWidth());
				assertEquals(48, img.getHeight());
				if (frames == 0) {
					// The centre pixel; MJPEG is lossy, so red is checked with thresholds rather
					// than for equality.
					Color c = new Color(img.getRGB(32, 24));
					assertTrue(c.getRed() > 200 && c.getGreen() < 50 && c.getBlue() < 50, c.toString());
				}
				frames++;
			}
			assertEquals(ColourFrames.COLOURS.length, frames);
		} finally {
			// Closes the reader even when an assertion fails.
			reader.close();
		}
	}

	@Test
	void otherExtensionsAreRefused(@TempDir Path dir) {
		File gif = dir.resolve("movie.gif").toFile();
		// The exception comes from record, and the file must not exist afterwards.
		assertThrows(IllegalArgumentException.class,
				() -> new VideoRecorder(gif, new ColourFrames(), 1.0, 10).record());
		assertFalse(gif.exists());
	}
}
