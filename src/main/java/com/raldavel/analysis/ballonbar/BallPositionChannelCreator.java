package com.raldavel.analysis.ballonbar;

import com.raldavel.analysis.AnalysisException;
import com.raldavel.display.ExamVCodes;
import com.raldavel.display.VCircle;
import com.raldavel.display.VCode;
import com.raldavel.display.VCodeFrame;
import com.raldavel.exam.Exam;
import com.raldavel.exam.Kinematics;
import com.raldavel.exam.Trial;
import com.raldavel.util.Log;

/**
 * Creates ball position data by reconstructing with VCodes
 * 
 * This class creates a set of ball position channels if they do not
 * already exist, by mapping the ball using VCode 2 if it is available.
 */
public class BallPositionChannelCreator 
{
	/**
	 * Position of the ball among the objects in each VCode frame.
	 */
	final static int BALL_CODE_IDX = 2;
	
	/**
	 * Creates data channels using VCodes if the standard channels are not available
	 * 
	 * @param exam Exam file
	 * @param strChannelNames Channel names (X, Y)
	 */
	
	public static void createMissingChannels(Exam exam, String[] strChannelNames)
	{
		// Only the first trial and the X channel are checked. If they exist, no trial gets new
		// channels.
		if (exam.getTrials()[0].containsKinematics(strChannelNames[0]))
			return;
		
		Log.get().info("Attempting to make ball position channels from vcodes for: " + exam.getFile().getName());
		
		ExamVCodes examV = exam.getVCodes();
		
		if (examV == null)
			return;
		
		if (examV.hasVCodes() == false)
			return;
		
		//For each trial
		for (Trial trial : exam.getTrials())
		{
			// Get the arrays
			double[] fBallX = new double[trial.getFrameCount()];
			// Frames with no visible ball stay 0 unless a later visible frame interpolates over
			// them.
			double[] fBallY = new double[trial.getFrameCount()];
			
			// Stores the last "known" ball position
			VCode lastBall = null;
			int nLastBallFrame = -1;
			
			// For each frame
			for (int n = 0; n < fBallX.length; n++)
			{
				// Find the frame
				int nVFrame = trial.kinematicFrameToVCodeFrame(n);
				VCodeFrame vframe = examV.getFrame(nVFrame);
				
				// When the frame returned is not the one requested, the sample is skipped. The
				// last known ball is kept, so interpolation can still fill it.
				if (vframe.getIndex() != nVFrame)
					continue;
				
				if (vframe.getObjectCount() <= BALL_CODE_IDX)
					continue;
				
				VCode code = vframe.getCode(BALL_CODE_IDX);
				if (code.isOn() == false)
				{
					// An "off" ball breaks the interpolation chain. The gap before the next
					// visible frame stays 0.
					lastBall = null;
					nLastBallFrame = -1;
					continue;
				}
				
				// Make sure this is a vcircle (getRGB() carries the alpha byte, so only the RGB bits
				// are compared with white)
				
				if (!(code instanceof VCircle) && ((code.getFillColor().getRGB() & 0xFFFFFF) == 0xFFFFFF))
					throw new AnalysisException("Unexpected VCode type found reconstructing ball position");
				
				// Save the ball position. 
				fBallX[n] = code.getLocation().x;
				fBallY[n] = code.getLocation().y;
				
				if (lastBall != null)
				{
					double y = code.getLocation().y - lastBall.getLocation().y;
					double x = code.getLocation().x - lastBall.getLocation().x;
					double tx = n - nLastBallFrame;
					
					//this for-loop tries to include all missed position data
					for (int t = 1; t < tx; t++)
					{
						// Linear fill between the two visible frames. For example, x = 0.0 at
						// frame 10 and 0.3 at frame 13 gives 0.1 and 0.2 for frames 11 and 12.
						fBallY[t + nLastBallFrame] = fBallY[nLastBallFrame] + y * (t / tx);		
						fBallX[t + nLastBallFrame] = fBallX[nLastBallFrame] + x * (t / tx);								
					}
				}	
				
				// Save the ball
				lastBall = code;
				nLastBallFrame = n;
			}
			
			// Save as kinematics
			trial.addKinematics(new Kinematics(strChannelNames[0], fBallX, true));
			trial.addKinematics(new Kinematics(strChannelNames[1], fBallY, true));
		}
		
		// VCodes are released after all trials are built. A later call then stops at the null
		// check.
		exam.dropVCodes();
	}	
}
