package com.raldavel.video;

import com.raldavel.util.Log;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import org.monte.media.av.Format;
import org.monte.media.av.FormatKeys;
import org.monte.media.av.MovieWriter;
import org.monte.media.av.codec.video.VideoFormatKeys;
import org.monte.media.avi.AVIWriter;
import org.monte.media.math.Rational;
import org.monte.media.quicktime.QuickTimeWriter;

/**
 * This class is used to make a movie recording out of the simulation.
 */
public class VideoRecorder
{
	private double m_fCompression = 1.0; //< This is a value between [0,1], where 1 is highest quality
	private BufferedImage m_biRecordTo;
	private int m_framesPerSecond;
	private File m_outputFile;
	private VideoSource m_Source;
	
	/**
	 * Constructor
	 * @param recordTo - File to record to
	 * @param source - Source to record
	 * @param compression - Compression [0,1]
	 * @param framesPerSecond - Frames Per Second
	 */
	public VideoRecorder(File recordTo, VideoSource source, double compression, int framesPerSecond) 
	{ 
		m_outputFile = recordTo;
		m_Source = source;
		m_fCompression = compression;
		m_framesPerSecond = framesPerSecond;
	}

	/**
	 * Perform the recording. Will repeatedly call VideoSource.getFrame(),
	 * which is expected to alter the information made available from VideoRecorder.getRecordToImage().<br>
	 * Will continue repeatedly calling until VideoSource.advanceFrame() returns false.
	 * @throws IOException
	 */
	public void record() throws IOException
	{
		Graphics2D g = null;
		MovieWriter movieOut = null;
		try
		{
			Dimension dim = m_Source.getFrameSize();
			int width = (int) dim.getWidth();
			int height = (int) dim.getHeight();
			m_biRecordTo = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

			// The extension check ignores case. Any other extension throws
			// IllegalArgumentException, which propagates, though the finally block still runs.
			if(m_outputFile.getName().toLowerCase().endsWith(".avi"))
			{
				Format format = new Format(VideoFormatKeys.EncodingKey, "MJPG",
						VideoFormatKeys.DepthKey, 24,
						VideoFormatKeys.QualityKey, (float) m_fCompression);
				// The frame rate is whole frames per second; for example, 30 becomes the rational
				// 30/1.
				format = format.prepend(FormatKeys.MediaTypeKey, FormatKeys.MediaType.VIDEO,
						FormatKeys.FrameRateKey, new Rational(m_framesPerSecond, 1),
						VideoFormatKeys.WidthKey, width,
						VideoFormatKeys.HeightKey, height);

				movieOut = new AVIWriter(m_outputFile);
				movieOut.addTrack(format);
				((AVIWriter) movieOut).setPalette(0, m_biRecordTo.getColorModel());
			}		
			else if(m_outputFile.getName().toLowerCase().endsWith(".mov"))
			{
				Format format = new Format(VideoFormatKeys.EncodingKey, "jpeg",
						VideoFormatKeys.DepthKey, 24,
						VideoFormatKeys.QualityKey, (float) m_fCompression);
				format = format.prepend(FormatKeys.MediaTypeKey, FormatKeys.MediaType.VIDEO,
						FormatKeys.FrameRateKey, new Rational(m_framesPerSecond, 1),
						VideoFormatKeys.WidthKey, width,
						VideoFormatKeys.HeightKey, height);

				movieOut = new QuickTimeWriter(m_outputFile);
				movieOut.addTrack(format);
				((QuickTimeWriter) movieOut).setVideoColorTable(0, m_biRecordTo.getColorModel());
			}
			else
				throw new IllegalArgumentException("Unknown file type: " + m_outputFile.getName());

			g = m_biRecordTo.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			GetFrame getFrame = new GetFrame();
			
			// A do-while, so at least one frame is written even if advanceFrame returns false on
			// the first call. The frame fetched in that last call is still written.
			do
			{
				// Runs getFrame and advanceFrame on the Swing event thread and blocks until both
				// finish. Anything the source throws there comes back as an
				// InvocationTargetException, which is logged and rethrown as an IOException.
				SwingUtilities.invokeAndWait(getFrame);

				// This is a reference comparison: when the source returns the record-to image
				// itself, it already holds the frame. Any other image is scaled to the recording
				// size.
				if (getFrame.m_bi != m_biRecordTo)
					g.drawImage(getFrame.m_bi, 0, 0, width, height, null);
				// A duration of 1 makes each image one frame at the track's frame rate.
				if (movieOut instanceof QuickTimeWriter)
					((QuickTimeWriter) movieOut).write(0, m_biRecordTo, 1);
				else
					((AVIWriter) movieOut).write(0, m_biRecordTo, 1);
			} while (getFrame.m_bAdvanced);
		}
		catch (InvocationTargetException ex)
		{
			Log.get().error("Error recording movie.", ex);
			throw new IOException("Error recording movie.", ex.getCause());
		}
		catch (InterruptedException ex)
		{
			Log.get().error("Error recording movie.", ex);
			Thread.currentThread().interrupt();
			throw new IOException("Error recording movie.", ex);
		} 
		finally
		{
			if (g != null)
				g.dispose();
			if (m_biRecordTo != null)
				m_biRecordTo.flush();
			if (movieOut != null)
				movieOut.close();
		}
	}

	public interface VideoSource
	{
		/**
		 * Get a frame to record.
		 * 
		 * @param videoRecorder Global object containing canvas to record to.
		 * @return
		 * the image to record, 
		 * or <code>videoRecorder.getRecordToImage()</code> if you changed the content of this image.
		 */
		public BufferedImage getFrame( VideoRecorder videoRecorder );
		
		/**
		 * Advance to the next frame to play
		 * @return true if next frame was advanced
		 */
		boolean advanceFrame();
		
		/**
		 * Determines the frame size of the recording
		 * @return Recording frame size
		 */
		Dimension getFrameSize();
	}

	class GetFrame implements Runnable
	{
		BufferedImage m_bi;
		boolean m_bAdvanced = false;

		@Override
		public void run()
		{
			m_bi = m_Source.getFrame(VideoRecorder.this);
			m_bAdvanced = m_Source.advanceFrame();
		}
	}
	
	/**
	 * Get the image that this class will record to.
	 * @return Image that is being recorded to.
	 */
	public BufferedImage getRecordToImage(){ return m_biRecordTo; }

	/**
	 * Get a drawing context for painting the image.
	 * @return a drawing environment
	 */
	public Graphics2D getGraphicsToWriteTo()
	{
		// Only valid once record() has created the image, since before that it is null. The caller
		// owns the returned context and should dispose it.
		Graphics2D g = m_biRecordTo.createGraphics();
		g.setClip(0, 0, m_biRecordTo.getWidth(), m_biRecordTo.getHeight());
		return g;
	}
}
