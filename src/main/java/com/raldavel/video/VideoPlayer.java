package com.raldavel.video;

import com.raldavel.resources.Strings;
import com.raldavel.util.Log;
import com.raldavel.util.ThreadUtils;
import com.raldavel.util.gui.DisplayException;
import com.raldavel.util.gui.DisplayUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.monte.media.av.FormatKeys;
import org.monte.media.avi.AVIReader;
import org.monte.media.math.Rational;

/**
 * Main class for displaying a movie.
 *
 */
public class VideoPlayer extends JWindow
{
	private AVIReader m_Reader;
	/**
	 * Index of the first video track. It equals the track count when no video track exists.
	 */
	private int m_nTrack;

	static
	{
		Log.setupLogging();
	}
	
	public static void main(String[] args)
	{
		try
		{
			final VideoPlayer player = new VideoPlayer();
			player.loadMovie("C:\\Users\\exampleuser\\Documents\\BKIN Dexterit-E 3.5 Tasks\\Button_layout_demo\\example_movie2.avi", new PyImplemtation());
			player.setXYInversion(true, false);
			
			JFrame     frame  = new JFrame();
			JPanel 		panel  = new JPanel();
			JButton 	playButton   = new JButton( ">" );
			JButton 	pauseButton   = new JButton( "||" );
			JButton 	stopButton   = new JButton( "[]" );
			JButton 	restartButton   = new JButton( "|<" );
			JButton 	closeButton   = new JButton( "X" );
			panel.add( restartButton );
			panel.add( playButton );
			panel.add( pauseButton );
			panel.add( stopButton );
			panel.add( closeButton );
			
			playButton.addActionListener( new ActionListener()
			{
			    public void actionPerformed( ActionEvent e )
			    {
			        player.playMovie();
			    }
			} );
			pauseButton.addActionListener( new ActionListener()
			{
			    public void actionPerformed( ActionEvent e )
			    {
			        player.pauseMovie();
			    }
			} );
			stopButton.addActionListener( new ActionListener()
			{
			    public void actionPerformed( ActionEvent e )
			    {
			        player.stopMovie();
			    }
			} );
			restartButton.addActionListener( new ActionListener()
			{
			    public void actionPerformed( ActionEvent e )
			    {
			        player.restartMovie();
			    }
			} );
			closeButton.addActionListener( new ActionListener()
			{
			    public void actionPerformed( ActionEvent e )
			    {
			        player.closeMovie();
			    }
			} );
			frame.getContentPane().add( panel );
			frame.setLocation(0,0);
			frame.setSize( 400, 75 );
			frame.setVisible( true );
		}
		catch (Exception x)
		{
			x.printStackTrace();
		}
	}
	
	/**
	 * This is the buffered image we're drawing the the screen.
	 */
	private BufferedImage m_biDrawToScreen = null;
	
	private ImagePanel m_ImagePanel = new ImagePanel();
	
	/**
	 * movie duration in seconds, or 0 if not initialized yet
	 */
	private double m_fDurationSec = 0;

	/**
	 * number of frames played since the start of the movie
	 */
	private int m_nCurrentFrame = 0;
	
	/**
	 * How long a frame is in seconds.
	 */
	double m_fFrameDurationSec;
	
	/**
	 * How to invert the X and Y of the image when displaying the movie
	 */
	double m_fXInversion = 1, m_fYInversion = 1;
	
	/**
	 * The movie progress notifier
	 */
	private MovieProgressThread m_movieProgressThread;
	
	/**
	 * Movie player state enumeration (for consistency)
	 */
	public enum MediaState {STOPPED, PAUSED, PLAYING, NA};
	
	/**
	 * Movie player state (initialized with default Media state)
	 */
	private volatile MediaState m_playerState = MediaState.NA;
	
	/**
	 * Movie player thread
	 */
	Thread m_playerThread = null;
	
	/**
	 * True once the movie has been closed (used for thread synchronization)
	 */
	private volatile boolean m_bFinishedOrCanceled = false;

	public VideoPlayer() throws DisplayException
	{
		// The window is placed on the subject display. DisplayException is thrown if that display
		// cannot be found.
		super(null, DisplayUtils.getSubjectDisplay().getDefaultConfiguration());
	}
	
	/*****************************************************************
	 * Function: loadMovie(String movie)
	 * 
	 * Description: Sets up the media player to play the given movie.
	 * 
	 * Parameters: source is the path of the movie you'd like to load
	 *****************************************************************/	
	public void loadMovie(String source, final MovieListener listener)
	{
		try
		{
			m_Reader = new AVIReader(new File(source));
			
			// find the video track
			m_nTrack = 0;
			while (m_nTrack < m_Reader.getTrackCount() && 
				m_Reader.getFormat(m_nTrack).get(FormatKeys.MediaTypeKey) != FormatKeys.MediaType.VIDEO)
			{
				m_nTrack++;
			}
			// A frame lasts one over the track's frame rate, which the AVI header gives as rate/scale,
			// e.g. 30000/1001 frames a second gives about 0.0334 s per frame.
			m_fFrameDurationSec = 1.0 / m_Reader.getFormat(m_nTrack).get(FormatKeys.FrameRateKey).doubleValue();
		}
		catch (IOException x)
		{
			x.printStackTrace();
			return;
		}
		
		Rational rational = m_Reader.getDuration(m_nTrack);
		m_fDurationSec = rational.doubleValue();
		
		// create player
		createWindow();
		
		// Set up progress bar
		m_movieProgressThread = new MovieProgressThread(listener, this);
		
		// The state leaves NA only here, after the window and progress thread exist. isPlayerReady
		// depends on this.
		setPlayerState(MediaState.STOPPED);
	}
	
	/**
	 * Returns true if the player is ready
	 * */
	public boolean isPlayerReady() {
		return (!m_playerState.equals(MediaState.NA));
	}
	
	/**
	 * Returns true if the movie has been closed
	 * */
	public boolean isMovieDone() {
		return m_bFinishedOrCanceled;
	}
	
	/**
	 * Returns true if the movie is playing
	 * */
	public boolean isPlaying() {
		return (m_playerState == MediaState.PLAYING);
	}
	
	/**
	 * @return if the movie is paused (including stopped)
	 */
	public boolean isPaused()
	{
		return (m_playerState == MediaState.PAUSED || m_playerState == MediaState.STOPPED);
	}
	
	/**
	 * Used to control the movie player from an external module, returns the 
	 * length of the movie in seconds
	 * */
	public double getDurationSec()
	{
		return m_fDurationSec;
	}
	
	/**
	 * Used to control the movie player from an external module,
	 * sets the flags to invert the video.  Does not discard the current
	 * bitmap or reload the movie.
	 * */
	public void setXYInversion(boolean bXInverted, boolean bYInverted)
	{
		// Stored as ±1 factors that ImagePanel.paint applies as a scale. A change shows on the
		// next repaint.
		m_fXInversion = bXInverted ? -1 : 1;
		m_fYInversion = bYInverted ? -1 : 1;
	}
	
	/*****************************************************************
	 * Function: getDisplayWidth
	 * 
	 * Description: Used for playing movies from an external module such as 
	 * Python. This provides a means for the module to get the width of 
	 * the main display.
	 *****************************************************************/
	public double getDisplayWidth()
	{
		try {
			return DisplayUtils.getWidth(DisplayUtils.getSubjectDisplay());
		} catch (DisplayException e) {
			Log.get().error("There was an error getting the subject display width: ", e);
			m_movieProgressThread.displayError(Strings.getString("movie.error.display.props"));
		}
		// -1 means the display could not be queried. The listener also receives an error message.
		return -1;
	}
	
	/*****************************************************************
	 * Function: getDisplayHeight
	 * 
	 * Description: Used for playing movies from an external module such as 
	 * Python. This provides a means for the module to get the height of 
	 * the main display.
	 *****************************************************************/
	public double getDisplayHeight()
	{
		try {
			return DisplayUtils.getHeight(DisplayUtils.getSubjectDisplay());
		} catch (DisplayException e) {
			Log.get().error("There was an error getting the subject display height: ", e);
			m_movieProgressThread.displayError(Strings.getString("movie.error.display.props"));
		}
		return -1;
	}
	
	/**
	 * Returns the X position of the display.
	 */
	public int getDisplayX()
	{
		try {
			return DisplayUtils.getX(DisplayUtils.getSubjectDisplay());
		} catch (DisplayException e) {
			Log.get().error("There was an error getting the subject display X position: ", e);
			m_movieProgressThread.displayError(Strings.getString("movie.error.display.props"));
		}
		return -1;
	}
	
	/**
	 * Returns the Y position of the display.
	 */
	public int getDisplayY()
	{
		try {
			return DisplayUtils.getY(DisplayUtils.getSubjectDisplay());
		} catch (DisplayException e) {
			Log.get().error("There was an error getting the subject display Y position: ", e);
			m_movieProgressThread.displayError(Strings.getString("movie.error.display.props"));
		}
		return -1;
	}
	
	/**
	 * Returns the played part of the movie as a percent for use outside of
	 * the VideoPlayer class
	 * */
	public int getPercentComplete()
	{
		// E.g. frame 150 at 1/30 s in a 10 s movie: 150 × 0.0333 / 10 = 0.5, giving 50. Before
		// loading, both durations are 0, so the result is NaN, which Math.round turns into 0.
		double played = m_nCurrentFrame * m_fFrameDurationSec / m_fDurationSec;
		return (int)(Math.round(played * 100.0));
	}

	/**
	 * Function moves the movie player into the play state and
	 * tells everything to begin (or continue) playing
	 * */
	public synchronized void playMovie()
	{
		// After closeMovie every control method throws, so a closed player cannot be reused.
		if (m_bFinishedOrCanceled)
			throw new IllegalStateException("Cannot play a movie you have closed");
			
		setPlayerState(MediaState.PLAYING);	
	}
		
	/*****************************************************************
	 * Function: stopMovie()
	 * 
	 * Description: Move the player state from any other to "stopped." 
	 * 
	 *****************************************************************/
	public void stopMovie()
	{
		// The state becomes STOPPED before rewinding, so the player thread reads no further
		// frames. ImagePanel then paints only black.
		if (m_bFinishedOrCanceled)
			throw new IllegalStateException("Cannot stop a movie you have closed");
				
		// set the player state to be stopped
		setPlayerState(MediaState.STOPPED);

		// set the progress to 0
		restartMovie();
	}
	
	public void restartMovie()
	{
		if (m_bFinishedOrCanceled)
			throw new IllegalStateException("Cannot restart a movie you have closed");
				
		// Uses the same lock as the frame read in the player thread, so the seek never runs in the
		// middle of a read.
		synchronized(m_Reader)
		{
			try
			{
				m_Reader.setMovieReadTime(new Rational(0, 1));
				// The state is left unchanged, so a playing movie continues from the start.
				m_nCurrentFrame = 0;
			}
			catch (IOException x)
			{
				Log.get().error("Error restarting", x);
			}
		}
	}
	
	/**
	 * Function moves the movie player into the pause state
	 * */
	public void pauseMovie()
	{
		if (m_bFinishedOrCanceled)
			throw new IllegalStateException("Cannot pause a movie you have closed");
				
		// Move the state to be paused if the movie isn't already stopped
		if(!m_playerState.equals(MediaState.STOPPED)) {
			// Pausing a stopped movie leaves it STOPPED.
			setPlayerState(MediaState.PAUSED);
		}
	}
	
	/**
	 * Function to set the player state to whatever is necessary
	 * */
	private void setPlayerState(MediaState state)
	{
		m_playerState = state;
	}
	
	/**
	 * Get rid of everything (close and shutdown) to this movie.
	 * This must be called to free all resources.
	 */
	public void closeMovie()
	{
		// Set first: the player loop exits on it, and the progress thread sees it through
		// isMovieDone.
		m_bFinishedOrCanceled = true;  // this should cause the progress thread to stop given some time
		try
		{
			// Waits up to one second for the player thread, which closes the reader when it exits.
			m_playerThread.join(1000);
			m_movieProgressThread.signalStop();
			
			//try to avoid leaking these objects
			m_movieProgressThread = null;
			
			Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					setVisible(false);
					dispose();
				}
			};
			// invokeAndWait throws when called on the event thread, so in that case the disposal
			// runs directly.
			if (SwingUtilities.isEventDispatchThread())
				r.run();
			else
				SwingUtilities.invokeAndWait(r);
		}
		catch (Exception x)
		{
			Log.get().error("Error closing", x);
		}
	}
		
	/**
	 * creates a window for displaying the movie
	 * @return true if the window is visible afterwards
	 */
	private boolean createWindow()
	{
		Runnable r = () ->
		{
			try
			{
				GraphicsDevice gd = DisplayUtils.getSubjectDisplay();
				GraphicsConfiguration gc = gd.getDefaultConfiguration();
				// With no configuration the window stays hidden, no player thread starts, and the
				// method returns false.
				if (gc != null)
				{
					setBounds(gc.getBounds());
					setBackground(Color.BLACK);
					getContentPane().setBackground(Color.BLACK);
					getContentPane().setLayout(new BorderLayout());
					getContentPane().add(m_ImagePanel, BorderLayout.CENTER);
					m_ImagePanel.setBackground(Color.BLACK);
					setVisible(true);
					toFront();
					// Only the first call starts a thread. Later calls return early.
					runPlayerThread();
					
					// createBufferStrategy needs a displayable window, so it must follow
					// setVisible.
					createBufferStrategy(2);
				}
			}
			catch (Throwable e)
			{
				Log.get().error("Error finding subject display.", e);
			}
		};
		try
		{
			SwingUtilities.invokeAndWait(r);
		}
		catch (Exception x)
		{
			x.printStackTrace();
		}
		
		return isVisible();
	}
	
	/**
	 * JPanel for displaying images
	 *
	 */
	class ImagePanel extends JPanel
	{
		@Override
		public void paint(Graphics g)
		{
			// clear background
			g.setColor(Color.black);
			g.fillRect(0, 0, getWidth(), getHeight());

			// A stopped movie shows only black, even though the last frame is kept.
			if (m_biDrawToScreen != null && m_playerState != MediaState.STOPPED)
			{
				// The reference is read once, because the player thread may replace the field
				// during painting.
				BufferedImage tmp = m_biDrawToScreen;
				
				// fit the image into the panel, keeping its aspect ratio
				double xScale = tmp.getWidth() / (double)getWidth();
				double yScale =  tmp.getHeight() / (double)getHeight();
				// The larger ratio wins so the whole frame fits. E.g. 1280×720 in a 1920×1200
				// panel gives 0.667 against 0.6, so the frame is drawn at 1920×1080 with y = 60.
				double scale = Math.max(xScale, yScale);
				int drawWidth = (int)Math.round(tmp.getWidth() / scale);
				int drawHeight = (int)Math.round(tmp.getHeight() / scale);
				int x = (getWidth() - drawWidth) / 2;
				int y = (getHeight() - drawHeight) / 2;
								
				// Draw
				((Graphics2D)g).setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				// Translating before scaling by -1 keeps the flipped image inside the panel, since
				// x maps to width - x.
				if (m_fYInversion < 0) g.translate(0, getHeight());
				if (m_fXInversion < 0) g.translate(getWidth(), 0);
				((Graphics2D)g).scale(m_fXInversion, m_fYInversion);
				Point2D p = 
				((Graphics2D)g).getTransform().transform(new Point2D.Double(0, 0), new Point2D.Double());
				System.out.println(p.getX() + " , " + p.getY());
				g.drawImage(tmp, x, y, drawWidth, drawHeight, null);
			}
		}
	}	
	
	/**
	 * Runs the video display thread
	 */
	private void runPlayerThread()
	{
		// Allows only one player thread per window.
		if (m_playerThread != null)
			return;
		
		m_playerThread = new Thread(() ->
		{	
			BufferedImage biLastFrame = null;
			
			while (!m_bFinishedOrCanceled)
			{
				double startTime = ThreadUtils.nanoTimeSec();  // to limit the loop to the frame rate
				
				if (m_playerState == MediaState.PLAYING)
				{
					try
					{
						synchronized(m_Reader)
						{
							// The previous frame is kept so it can be restored when read returns
							// null at the end of the stream.
							biLastFrame = m_biDrawToScreen;
							m_biDrawToScreen = m_Reader.read(m_nTrack, m_biDrawToScreen);
						}
					}
					catch (IOException e)
					{
						Log.get().error("Error reading frame.", e);
					}
								
					if (m_biDrawToScreen != null)
						m_nCurrentFrame++;
					else
					{
						m_biDrawToScreen = biLastFrame;
						// End of movie: the last frame is restored, playback stops and rewinds,
						// and 100% is reported.
						try
						{
							stopMovie();
							m_movieProgressThread.setProgress(100);
						}
						catch (RuntimeException x)
						{
							// the movie was closed meanwhile; the loop ends on its next check
							Log.get().error("Error finishing movie.", x);
						}
					}
				}
				
				// Repaints on every pass, including while paused or stopped, so inversion changes
				// appear.
				m_ImagePanel.repaint();
				
				double durationS = ThreadUtils.nanoTimeSec() - startTime;  // duration of redrawing the image (should be just about a frame but not always
				// Sleeps the rest of one frame period, e.g. a 33.3 ms frame with 10 ms of work
				// sleeps 23.3 ms. A slower pass does not sleep.
				if (durationS < m_fFrameDurationSec)
					ThreadUtils.accurateSleep(-1, m_fFrameDurationSec - durationS);
			}
			
			// clean up
			try
			{
				// The reader is closed only here, after the loop ends.
				m_Reader.close();
			}
			catch (IOException x)
			{
				// we're exiting anyway
				Log.get().error("Error trying to close m_Reader.", x);
			}
			
		});
		
		m_playerThread.start();
	}
}
