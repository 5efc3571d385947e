package com.raldavel.video;

import com.raldavel.util.Log;

/**
 * Starts itself from the constructor and reports player progress at most once a second.
 */
public class MovieProgressThread extends Thread {

	MovieListener m_movieListener;
	VideoPlayer m_moviePlayer;
	volatile boolean m_canceled = false;
	
	/**
	 * Constructor. Takes two arguments to instantiate
	 * the variables in this class
	 * */
	public MovieProgressThread(MovieListener movieListener,
			VideoPlayer moviePlayer) {
		
		m_moviePlayer = moviePlayer;
		m_movieListener = movieListener;		
		
		// Set the thread to be a daemon thread so that it does not keep
		// the JVM running when it is the only thread left
		setDaemon(true);
		
		// fire off the thread
		start();
	}

	/**
	 * Runs the thread
	 * */
	@Override
	public void run() {

		// make sure to check everything necessary
		if(m_moviePlayer.isPlayerReady() == false || m_canceled)
		{ 
			// Readiness is checked only once, at start. The thread does not wait for the player to
			// become ready.
			return;
		}

		// as long as the movie is still playing and there haven't
		// been any errors up to this point, set the progress and re-loop
		while (!m_moviePlayer.isMovieDone() && !m_canceled)
		{
			if (m_moviePlayer.isPlaying())
				setProgress(+m_moviePlayer.getPercentComplete());
			
			try
			{
				// Progress is sent only while playing, so a paused movie reports nothing new.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Log.get().error("Error playing movie.", e);
			}
		}

		// make sure to clear the movie listener to avoid
		// memory leaks
		m_movieListener = null;
	}
	
	/**
	 * Helper function to set the progress for the movie
	 * */
	public void setProgress(double progressPos)
	{
 		// Valid only while the listener is set. run() clears it when the loop ends.
 		m_movieListener.setProgress(progressPos);
	}
	
	public void displayError(String message)
	{
		m_movieListener.displayError(message);
	}
	
	public void signalStop() 
	{ 
		// Takes effect at the next loop check, up to a second later.
		m_canceled = true;
	}
}
