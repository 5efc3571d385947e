/*
 * Finds one trial's posture window around target-on and collects percentiles of the active arm's
 * hand speed over it. The constructor does all the work by calling calculatePosture once, and the
 * getters then expose the result. The error code stays NO_ERROR only when a TARGET_ON event and a
 * window start were both found.
 */
package com.raldavel.analysis.reaching;

import com.raldavel.exam.Exam;
import com.raldavel.exam.Trial;
import com.raldavel.util.Log;
import com.raldavel.util.math.Percentile;

import java.util.Arrays;

public class TrialPostureStats
{
	private Trial m_trial;
	private Exam m_exam;
	private int m_nT2OnFrame= -1;
	/**
	 * Stays -1 when the trial has no TARGET_ON event, and the error branch below tests it for
	 * that.
	 */
	private double m_nT2OnTime= -1;
	private int m_nPostureStartFrame= -1;
	private double m_fPostureStartTime= -1;
	private int m_nPostureEndFrame= -1;
	private double m_nPostureEndTime= -1;

	private ReachingErrors m_Error= ReachingErrors.NO_ERROR;
	private Percentile m_PosturePercentiles;

	private static final int TRIM_POST_STAYCENTRE_FRAMES= 200;
	private static final int ADD_POST_T2ON_FRAMES= 100;
	private static final double POSTURE_INTERVAL = 0.5;
	private static final double fMIN_T2ON= 0.75;

	public TrialPostureStats(Exam exam, Trial trial, boolean bIsROBFast)
	{
		m_exam= exam;
		m_trial= trial;
		calculatePosture(bIsROBFast);
	}

	public Trial getTrial() {
		return m_trial;
	}
	
	public ReachingErrors getError() {
		return m_Error;
	}
	
	public Percentile getPercentiles() {
		return m_PosturePercentiles;
	}
	
	public int getT2OnFrame() {
		return m_nT2OnFrame;
	}

	void calculatePosture(boolean bIsROBFast)
	{
		///////////////////////////////////////////////////
		/// finds the PosturePeriod
		///////////////////////////////////////////////////  

		m_nT2OnFrame=m_trial.getEventFrame("TARGET_ON");
		double nFrameRate = m_trial.getFrameRate();

		if (m_nT2OnFrame != -1)
		{
			m_nT2OnTime= m_trial.getEventTime("TARGET_ON");
			// A target-on earlier than 0.75 s leaves the start frame at -1, so no speeds are
			// collected and the error becomes nERR_NO_START_TIME.
			if(m_nT2OnTime<fMIN_T2ON)
				Log.get().info("T2on is too early: "+m_nT2OnTime);
			else if(bIsROBFast)
			{
				// Fast mode runs from 200 frames after the last STAY_CENTRE to 100 frames past
				// target-on.
				int nStayCentreFrame= m_trial.getLastEventFrame("STAY_CENTRE");
				m_nPostureStartFrame= nStayCentreFrame + TRIM_POST_STAYCENTRE_FRAMES;
				m_nPostureEndFrame= m_nT2OnFrame + ADD_POST_T2ON_FRAMES;
			}
			else 
			{
				// The default window is the half second before target-on: at 1000 Hz with
				// target-on at frame 1500 it spans frames 1000 to 1500.
				m_nPostureStartFrame = m_nT2OnFrame - (int)Math.round(POSTURE_INTERVAL*nFrameRate);
				m_nPostureEndFrame = m_nT2OnFrame;
			}
		}

		// An end of -1 makes the window run to the end of the speed data, and further down it
		// becomes the frame count.
		if (ReachingUtils.isCatchTrial(m_trial)) 
			m_nPostureEndFrame= -1;
	
		// Frames are 1-based here, so a start of 0 is moved up to frame 1.
		if (m_nPostureStartFrame==0)
		{ 
			m_nPostureStartFrame=1; 
			m_fPostureStartTime= 1/nFrameRate;
		}
		else if (m_nPostureStartFrame>0)
			m_fPostureStartTime = (m_nPostureStartFrame)/nFrameRate;
		
		m_PosturePercentiles = new Percentile(Percentile.StdType.POPULATION);
		
		if(m_fPostureStartTime != -1) 
		{	
			// skip if posture start time is invalid (-1)
			double[] aHandSpeed= m_trial.getKinematics(m_exam.getActiveArm() + "_HandSpeed").getValues();
 
			double[] postureData;
			// Frames are 1-based and copyOfRange excludes its end, so start 1000 and end 1500 take
			// indices 999 to 1498, 500 samples.
			if (m_nPostureEndFrame == -1)
				postureData= Arrays.copyOfRange(aHandSpeed, m_nPostureStartFrame-1, aHandSpeed.length);
			else
				postureData= Arrays.copyOfRange(aHandSpeed, m_nPostureStartFrame-1,m_nPostureEndFrame-1);
			m_PosturePercentiles.addPercentiles(postureData);
		}
		
		if (m_nT2OnTime != -1)
		{
			if (m_nPostureEndFrame == -1)
				m_nPostureEndFrame = m_trial.getFrameCount();
		
			m_nPostureEndTime = m_nPostureEndFrame /nFrameRate;
		
			if (m_nPostureStartFrame == -1)
				m_Error= ReachingErrors.nERR_NO_START_TIME;
		}
		else
		{
			m_Error = ReachingErrors.nERR_NO_T2ON;
			if (m_trial.getEventFrame("TIMEOUT") !=-1)
				m_Error= ReachingErrors.ERROR_TIMEOUT;
		}
	}
	
	@Override
	public String toString()
	{
		return m_trial.getName()+" - "+m_Error;
	}
}
