package com.raldavel.analysis.reaching;

import com.raldavel.analysis.utils.ArmOffsets;
import com.raldavel.analysis.utils.TrialHelper;
import com.raldavel.exam.Exam;
import com.raldavel.exam.Kinematics;
import com.raldavel.exam.Point3D;
import com.raldavel.exam.PositionData;
import com.raldavel.exam.Trial;
import com.raldavel.util.Arm;
import com.raldavel.util.math.ArrayMath;
import com.raldavel.util.math.ArrayOps;
import com.raldavel.util.math.ExtremaPython;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.math3.linear.ArrayRealVector;

/**
 * Derives reaching features for one trial. Frames are 1-indexed and array indices 0-indexed, and
 * -1 marks a value that was not derived.
 */
public class ReachingTrialParameters
{
	// Input data
	private ReachingParameters m_ReachingParameters;
	private Trial m_trial;

	// Results of posture processing
	private TrialPostureStats m_TrialPostureStats = null;

	private double m_postureThresholdLow;
	private double m_postureThresholdHigh;

	private int m_nTimeoutFrame = -1;		// value by default means there was no timeout

	PositionData m_ActiveArmPosition;
	Kinematics m_ActiveArmSpeed;
	Point2D.Double m_T1Position, m_T2Position;
	double m_T1Radius, m_T2Radius;

	// data required for deriving description of this trial
	ReachingErrors m_StartError = ReachingErrors.NO_ERROR;
	ReachingErrors m_EndError   = ReachingErrors.NO_ERROR;

	// eventually we want to use the movement start frame to 
	// determine the reaction time which we report as a number in sec(s)
	int m_nMovementStartFrame 			= -1;
	double m_fT1OutTime 				= -1;
	int m_nMaxT2Err_frame 				= -1;

	int m_nMovementEndFrame 			= -1;
	double m_fT2InTime 					= -1;
	int m_nLastFrame					= -1;

	Point2D.Double m_MovementStartLocation 		= null;
	Point2D.Double m_MovementEndLocation 		= null;

	int	[]    m_nSpeedMaximaFrames;
	int	[]    m_nSpeedMinimaFrames;
	double []   m_fSpeedMaxima;
	double []   m_fSpeedMinima;
	double [] 	m_fSubMTDists;

	// second batch of data that describes the trial
	// derived from the above data
	double  m_fReactionTime 		   			= -1;
	double 	m_fMaxMovementSpeed 	   			= -1;
	int 	m_nMaxMovementSpeedFrame   			= -1;
	double 	m_fFirstMovementMaxSpeed   			= -1;
	int 	m_nFirstMovementMaxSpeedFrame   	= -1;
	double	m_fFirstMovementSpeedMaximaRatio  	= -1;

	Point2D.Double m_FirstMovementEndLocation;
	DirectionError m_FirstMovementDirectionError = null;
	double 	m_fFirstMovementDistance   			= -1;
	double  m_fFirstMovementDistanceError		= -1;
	int 	m_nFirstMovementEndFrame   			= -1;
	double  m_fFirstMovementMaximumSpeedRatio 	= -1;	// ratio of speed maxima in 'first' movement relative to primary movement 
	int 	m_nSpeedMaximaCount        			= -1;
	int 	m_nHitchCount              			= -1;
	int 	m_nFirstMovementDirectionIncorrect  = -1;
	double 	m_fFirstMovementDirectionIncorrectTime = -1;
	double 	m_fWrongDirectionTime               = -1;			// time from movement start to the maximum T2 error
	double 	m_fMinMaxSpeedDiffMean              = 0;
	double 	m_fTotalMovementTime                = -1;
	/**
	 * Set to NO_ERROR once deriveSecondLevelParams runs past its exited-T1 check; it stays null
	 * otherwise.
	 */
	ReachingErrors 	 m_TotalMovementTimeError;						// only for misfires
	double 	m_fPathLength                       = -1;
	double 	m_fPathLengthRatio                  = -1;
	double 	m_fFirstMovementDistanceRatio       = -1;
	ReachingErrors 	m_PathLengthError           = null;
	ReachingErrors   m_PathLengthRatioError       = null;
	ReachingErrors   m_FirstMovementDistanceRatioError = null;

	// So we can show locations where a min of speed(sub-movement end) occurred
	ArrayList<Point2D.Double>m_alMinSpeedHandPositions = new ArrayList<Point2D.Double>();
	ArrayList<Point2D.Double>m_alMaxSpeedHandPositions = new ArrayList<Point2D.Double>();

	/*--------------------------------------------------------------------------*
	 * Misc constants
	 *--------------------------------------------------------------------------*/

	private static final double HAND_RAD = 0.004;
	private static final double MIN_REACTION_TIME = 0.130;	// 130 msec

	/*==========================================================================*
	 * Constructor
	 *==========================================================================*/
	ReachingTrialParameters(
		ReachingParameters reachingParameters,
		Trial t
	)
	{
		m_ReachingParameters = reachingParameters;
		m_trial = t;
	}

	/*==========================================================================*
	 * Need to expose this the Trial object so other classes can 
	 * provide details in a tooltip text.  
	 *==========================================================================*/
	public Trial getTrial()
	{
		return m_trial;
	}

	/*==========================================================================*
	 * Need to expose this the stats object so other classes can 
	 * look at it.  
	 *==========================================================================*/
	public void setPostureStats(TrialPostureStats ps)
	{
		m_TrialPostureStats = ps;
	}

	public TrialPostureStats getPostureStats()
	{
		return m_TrialPostureStats;
	}

	/*==========================================================================*
	 * The public method, you call after determining the posture threshold, 
	 *   then you call this method and the different algorithms will be run.  
	 *==========================================================================*/
	public void deriveReachingFeatures(double postureLowThreshold, double postureHighThreshold)
	{
		// Order matters: targets and kinematics first, then frames and extrema, then the values
		// derived from them. setPostureStats must already have been called, since the first level
		// reads m_TrialPostureStats.
		Arm arm = m_ReachingParameters.getExam().getActiveArm();

		// Store posture thresholds for references
		m_postureThresholdLow  = postureLowThreshold;
		m_postureThresholdHigh = postureHighThreshold;
		// Timeout frames below 10 are collapsed to -1, so didTrialTimeOut() treats them as no
		// timeout.
		m_nTimeoutFrame = m_trial.getLastEventFrame("TIMEOUT");
		// If the trial timed out in less than a certain period of time
		if (m_nTimeoutFrame < 10)
			m_nTimeoutFrame = -1;		// treat it as not timed out

		// Set up position vectors
		setupTargetsAndKinematics(arm);

		// Figure out where movement started/ended and where all the speed maxima and minima are
		deriveFirstLevelParameters();

		// Once everything possible on the first level is established, look for the second level parameters
		deriveSecondLevelParams();
	}

	/*==========================================================================*
	 * This is called before anything else so that all elements other methods 
	 *  will need are available.  
	 *==========================================================================*/
	private void setupTargetsAndKinematics(Arm arm)
	{
		// Get some information from the exam 
		boolean bIsVR = m_ReachingParameters.isReverse();
		Exam exam = m_ReachingParameters.getExam();

		// We need this for the shoulder offset 
		ArmOffsets armOffsets = new ArmOffsets(exam, exam.getActiveArm());
		Point2D.Double shoulderOffset = armOffsets.getShoulder();

		// We need these for ALL reaching data to get the correct targets
		int[] endTargetIDs = m_trial.getParameter("TP_TABLE", "End_Target").getIntData();
		int[] startTargetIDs = m_trial.getParameter("TP_TABLE", "Start_Target").getIntData();
		double[] targetsX  = m_trial.getParameter("TARGET_TABLE", "X_GLOBAL").getFloatData();
		double[] targetsY  = m_trial.getParameter("TARGET_TABLE", "Y_GLOBAL").getFloatData();
		double[] targetsLRad  = m_trial.getParameter("TARGET_TABLE", "LRad").getFloatData();

		// Save this for later
		m_ActiveArmSpeed = m_trial.getKinematics(arm+"_HandSpeed");
		// Set up m_ActiveArmPosition 
		if(bIsVR)
		{
			// for VR we need to mirror the hand data about the first target
			double[] x = m_trial.getPositionData(arm).getXValues();
			double[] y = m_trial.getPositionData(arm).getYValues();
			double centerX = m_trial.getParameter("TARGET_TABLE", "X_GLOBAL").getFloatData()[0];
			double centerY = m_trial.getParameter("TARGET_TABLE", "Y_GLOBAL").getFloatData()[0];		                    
			for(int n = 0; n < x.length; n++)
			{                    
				// This is a point reflection about the first TARGET_TABLE entry, giving x' = 2c -
				// x. For example, c = 0.10 and x = 0.15 give 0.05. It is applied in global
				// coordinates, before the shoulder offset is removed.
				x[n] = centerX - (x[n] - centerX);
				y[n] = centerY - (y[n] - centerY);
			}
			Point3D[] points = new Point3D[x.length];
			for(int n = 0; n < points.length; n++)
				points[n] = new Point3D(x[n]-shoulderOffset.x, y[n]-shoulderOffset.y, 0);

			m_ActiveArmPosition = new PositionData( "Arm position", "VR data");
			m_ActiveArmPosition.set(points);
		}
		else
		{
			// Save a copy of this for later
			m_ActiveArmPosition = m_trial.getPositionData(arm).copy();
			// Positions and targets (below) are both shoulder-relative, so every distance in this
			// class uses one frame.
			m_ActiveArmPosition.translate(new Point2D.Double(-shoulderOffset.x, -shoulderOffset.y));
		}

		// Do this once to have values handy and reduce potential confusion 
		int tp = TrialHelper.getTrialProtocolIdx(m_trial) - 1;// - 1 because TP are 1-indexed
		int t1Idx = startTargetIDs[tp] - 1;
		int t2Idx = endTargetIDs[tp] - 1;

		m_T1Position = new Point2D.Double(targetsX[t1Idx] - shoulderOffset.x, targetsY[t1Idx] - shoulderOffset.y);
		m_T2Position = new Point2D.Double(targetsX[t2Idx] - shoulderOffset.x, targetsY[t2Idx] - shoulderOffset.y);
		m_T1Radius = targetsLRad[t1Idx];
		m_T2Radius = targetsLRad[t2Idx];
	}

	/*==========================================================================*
	 * This is called once the posture evaluation is complete, so we know
	 *    where T2 was.  
	 *==========================================================================*/
	private void deriveFirstLevelParameters()
	{
		// Determine the start of movement and related parameters
		if(m_TrialPostureStats.getT2OnFrame() == -1)
		{
			// Then there was a major kinematics failure and movement just was not going to happen.
			m_StartError = ReachingErrors.ERR_T2ON_MISSING;
			m_EndError   = ReachingErrors.ERR_T2ON_MISSING;
		}
		else
		{		
			// Determine the start of movement and related parameters.
			findMovementStart();
			// Determine the end of movement and related parameters.
			findMovementEnd();
		}

		m_nLastFrame = m_ActiveArmSpeed. getLength();

		// Only continue if movement started, i.e. the hand left T1
		boolean bT1Exited = m_StartError == ReachingErrors.NO_ERROR || m_StartError == ReachingErrors.ERROR_TOO_SLOW || m_StartError == ReachingErrors.ERROR_TOO_FAST_POST_T2ON;
		if(!bT1Exited )
			return;

		// Frames are 1-indexed, indices are 0-indexed
		m_MovementStartLocation  = m_ActiveArmPosition.getPosition2D(m_nMovementStartFrame - 1);
		// If there was no error, m_MovementEndLocation will also be put in order
		Kinematics speedDuringMovement;
		if(m_EndError == ReachingErrors.NO_ERROR)
		{
			speedDuringMovement = m_ActiveArmSpeed.subSection(m_nMovementStartFrame - 1, m_nMovementEndFrame - 1);
			// Frames are 1-indexed, indices are 0-indexed
			m_MovementEndLocation    = m_ActiveArmPosition.getPosition2D(m_nMovementEndFrame - 1);
		}	
		else // If there's an error following movement start, use the speed up to the end of the trial 
		{
			int nEndFrame = m_ActiveArmSpeed.getLength();
			// With an end error, m_nMovementEndFrame stays -1, so the trailing-distance check
			// below never adds a segment.
			speedDuringMovement = m_ActiveArmSpeed.subSection(m_nMovementStartFrame - 1, nEndFrame - 1);
			m_nLastFrame = nEndFrame;
		}

		// See if we can find where the first speed peak and "first touch"
		ExtremaPython movementExtrema = new ExtremaPython(speedDuringMovement.getValues(), true);
		// Convert the indexes found back into (1-indexed) frames that span the entire trial 
		m_nSpeedMaximaFrames = ArrayMath.operation(movementExtrema.getMaxIndexes(), m_nMovementStartFrame, ArrayMath.OP.ADD);
		m_nSpeedMinimaFrames = ArrayMath.operation(movementExtrema.getMinIndexes(), m_nMovementStartFrame, ArrayMath.OP.ADD);
		// Values at those maxima and minima
		m_fSpeedMaxima       = movementExtrema.getMaxValues();
		m_fSpeedMinima       = movementExtrema.getMinValues();

		// Now, we'll compute path lengths for each submovement
		ArrayList<Double> lstSubMTDists = new ArrayList<Double>();
		// Measure distances between minima in range
		for (int n = 0; n < m_nSpeedMinimaFrames.length - 1; n++)
		{
			int a = m_nSpeedMinimaFrames[n ] - 1;	// Convert 1-indexed into 0-indexed
			int b = m_nSpeedMinimaFrames[n+1] - 1;	// Convert 1-indexed into 0-indexed
			lstSubMTDists.add(m_ActiveArmPosition.getDistanceTraveled(a, b));
		}

		// Now, if there's movement before the first and/or after the last minimum within the movement,
		//   add that distance as well
		if (m_nSpeedMinimaFrames.length > 0)
		{
			// Does the movement start before the first minimum? 
			if (m_nMovementStartFrame < m_nSpeedMinimaFrames[0])
			{
				int a = m_nMovementStartFrame - 1;	// Convert 1-indexed into 0-indexed
				int b = m_nSpeedMinimaFrames[0] - 1;	// Convert 1-indexed into 0-indexed
				lstSubMTDists.add(0, m_ActiveArmPosition.getDistanceTraveled(a, b));
			}
			// Does the movement end after the last minimum? 
			if (m_nMovementEndFrame > m_nSpeedMinimaFrames[m_nSpeedMinimaFrames.length - 1])
			{
				int a = m_nSpeedMinimaFrames[m_nSpeedMinimaFrames.length - 1] - 1;	// Convert 1-indexed into 0-indexed
				int b = m_nMovementEndFrame - 1;	// Convert 1-indexed into 0-indexed
				lstSubMTDists.add(m_ActiveArmPosition.getDistanceTraveled(a, b));
			}
		}

		m_fSubMTDists = ArrayOps.toArrayD(lstSubMTDists);

		// Minima occurring exactly at the start and end of the movement
		// are discarded.  
		if (   	m_nSpeedMinimaFrames.length > 0 
				&& m_nMovementStartFrame == m_nSpeedMinimaFrames[0]) 
		{
			m_nSpeedMinimaFrames = Arrays.copyOfRange(m_nSpeedMinimaFrames, 1, m_nSpeedMinimaFrames.length);	 
			m_fSpeedMinima = Arrays.copyOfRange(m_fSpeedMinima, 1, m_fSpeedMinima.length);	 
		}
		if (    m_nSpeedMinimaFrames.length > 0 
				&& m_nMovementEndFrame == m_nSpeedMinimaFrames[m_nSpeedMinimaFrames.length-1])
		{
			m_nSpeedMinimaFrames = Arrays.copyOf(m_nSpeedMinimaFrames, m_nSpeedMinimaFrames.length-1);	 
			m_fSpeedMinima = Arrays.copyOf(m_fSpeedMinima, m_fSpeedMinima.length-1);	 
		}
		// m_alMinSpeedHandPositions stays parallel to the trimmed m_nSpeedMinimaFrames;
		// deriveSecondLevelParams indexes both with the same aIdx.
		if (m_nSpeedMinimaFrames.length != 0)
			for (int nFrame : m_nSpeedMinimaFrames)
				m_alMinSpeedHandPositions.add(m_ActiveArmPosition.getPosition2D(nFrame-1));

		// Maxima occurring exactly at the start and end of the movement
		// are discarded.  
		if (   	m_nSpeedMaximaFrames.length > 0 
				&& m_nMovementStartFrame == m_nSpeedMaximaFrames[0]) 
		{
			m_nSpeedMaximaFrames = Arrays.copyOfRange(m_nSpeedMaximaFrames, 1, m_nSpeedMaximaFrames.length);	 
			m_fSpeedMaxima = Arrays.copyOfRange(m_fSpeedMaxima , 1, m_fSpeedMaxima.length);	 
		}
		if (    m_nSpeedMaximaFrames.length > 0 
				&& m_nMovementEndFrame == m_nSpeedMaximaFrames[m_nSpeedMaximaFrames.length-1])
		{
			m_nSpeedMaximaFrames = Arrays.copyOf(m_nSpeedMaximaFrames, m_nSpeedMaximaFrames.length-1);	 
			m_fSpeedMaxima = Arrays.copyOf(m_fSpeedMaxima , m_fSpeedMaxima.length-1);	 
		}
		if (m_nSpeedMaximaFrames.length > 0)
			for (int nFrame : m_nSpeedMaximaFrames)
				m_alMaxSpeedHandPositions.add(m_ActiveArmPosition.getPosition2D(nFrame-1));
	}

	private void deriveSecondLevelParams()
	{
		boolean bTryMTend = false ;

		// If movement started, do this...
		boolean bT1Exited = m_StartError == ReachingErrors.NO_ERROR || m_StartError == ReachingErrors.ERROR_TOO_SLOW || m_StartError == ReachingErrors.ERROR_TOO_FAST_POST_T2ON;
		if(!bT1Exited )
			return;

		// We could use the movement start frame and the T2 on time.  
		m_fReactionTime = (m_nMovementStartFrame - m_TrialPostureStats.getT2OnFrame()) / m_trial.getFrameRate();

		// If reaction time is too short we label the trial a false start.
		if (m_fReactionTime < MIN_REACTION_TIME)
			m_StartError = ReachingErrors.ERROR_FALSE_START;

		if(m_nSpeedMaximaFrames.length != 0)
		{
			// Maximum speed data
			int idx                 = ArrayOps.maxIdx(m_fSpeedMaxima);
			m_fMaxMovementSpeed     = m_fSpeedMaxima[idx];
			m_nMaxMovementSpeedFrame = m_nSpeedMaximaFrames[idx];

			// First maximum speed data
			m_fFirstMovementMaxSpeed        = m_fSpeedMaxima[0];
			m_nFirstMovementMaxSpeedFrame = m_nSpeedMaximaFrames[0];

			// Ratio of the first speed maximum to the overall maximum
			m_fFirstMovementSpeedMaximaRatio = m_fFirstMovementMaxSpeed / m_fMaxMovementSpeed;
		}

		if(m_nSpeedMinimaFrames.length != 0)
		{
			// get first minimum after the first speed maximum
			int[] tmp = ArrayOps.findAll(m_nSpeedMinimaFrames, new ArrayOps.SearchGT(m_nFirstMovementMaxSpeedFrame));
			if (tmp.length == 0)
				bTryMTend = true;
			else
			{
				// The smallest matching position picks the first minimum after the first peak. It
				// indexes the minima arrays and the parallel hand-position list alike.
				int aIdx = ArrayOps.min(tmp);

				m_nFirstMovementEndFrame = m_nSpeedMinimaFrames[aIdx];
				m_FirstMovementEndLocation = m_alMinSpeedHandPositions.get(aIdx);

				m_FirstMovementDirectionError   = getMovementDirectionError(m_T2Position);

				// When the first peak comes before the first minimum, the first segment covers it;
				// otherwise the first two segments are summed.
				if (m_nSpeedMaximaFrames[0] < m_nSpeedMinimaFrames[0])
					m_fFirstMovementDistance = m_fSubMTDists[0];
				else
					m_fFirstMovementDistance = m_fSubMTDists[0] + m_fSubMTDists[1];
			
				// Distance between hand and T2  
				m_fFirstMovementDistanceError = m_FirstMovementEndLocation.distance(m_T2Position);
			}
		}
		else
			bTryMTend = true;

		// Falling back to the whole movement needs m_MovementEndLocation, which is set only when
		// there was no end error.
		if (bTryMTend && m_EndError == ReachingErrors.NO_ERROR)
		{
			m_nFirstMovementEndFrame = m_nMovementEndFrame;
			m_FirstMovementEndLocation = new Point2D.Double(m_MovementEndLocation.x, m_MovementEndLocation.y);

			m_FirstMovementDirectionError   = getMovementDirectionError(m_T2Position);

			// Pathlength for first movement 
			m_fFirstMovementDistance = m_fSubMTDists[0];
			// Distance between hand and T2  
			m_fFirstMovementDistanceError = m_FirstMovementEndLocation.distance(m_T2Position);
		}

		// -1 means no speed maxima were found.
		if(m_fMaxMovementSpeed != -1)
		{
			// Maximum to first maximum ratio
			m_fFirstMovementMaximumSpeedRatio = m_fFirstMovementMaxSpeed / m_fMaxMovementSpeed;

			m_nSpeedMaximaCount = m_fSpeedMaxima.length;
			// Count the maxima before the overall speed maximum
			int[] tmp = ArrayOps.findAll(m_nSpeedMaximaFrames, new ArrayOps.SearchLT(m_nMaxMovementSpeedFrame));
			m_nHitchCount = tmp.length;
		}

		// If we have both maxima and minima we have data, we can do hitchyness now
		if (m_nSpeedMinimaFrames.length > 0 && m_nSpeedMaximaFrames.length > 0)
		{
			// Can use these for idx comparisons
			int[] idxFirstMin = ArrayOps.findAll(m_nSpeedMinimaFrames, new ArrayOps.SearchGT(m_nMaxMovementSpeedFrame));
			int[] idxNextMax = ArrayOps.findAll(m_nSpeedMaximaFrames, new ArrayOps.SearchGT(m_nMaxMovementSpeedFrame));

			if (idxFirstMin.length > 0 && idxNextMax.length > 0)
			{
				// Minima and maxima SP data after m_nMaxMovementSpeedFrame
				double aMinSPCorrective[] = Arrays.copyOfRange(m_fSpeedMinima, idxFirstMin[0], m_fSpeedMinima.length);
				double aMaxSPCorrective[] = Arrays.copyOfRange(m_fSpeedMaxima, idxNextMax[0], m_fSpeedMaxima.length);
				// The hitchyness measure is the increase from each minimum to the following maximum
				// in this range, computed for each available pairing.
				int numPairs = Math.min(aMaxSPCorrective.length, aMinSPCorrective.length);
				if (numPairs != 0)
				{
					double aDiffs[] = new double[numPairs];
					for (int n = 0; n < numPairs; n++)
						aDiffs[n] = aMaxSPCorrective[n] - aMinSPCorrective[n];
					// Let's just take the mean of these
					m_fMinMaxSpeedDiffMean = ArrayOps.mean(aDiffs);
				}
			}
		}

		m_TotalMovementTimeError = ReachingErrors.NO_ERROR;

		m_fPathLength             = ArrayMath.operationD(m_fSubMTDists, ArrayMath.OP.ADD);
		if (m_EndError == ReachingErrors.NO_ERROR)
		{
			m_fTotalMovementTime = (m_nMovementEndFrame - m_nMovementStartFrame) / m_trial.getFrameRate();
			double fStraightPathLen = m_MovementEndLocation.distance(m_MovementStartLocation);		// Distance from movement start to end
			// For example, a path of 0.12 over a straight distance of 0.10 gives 1.2. A zero
			// straight distance gives Infinity or NaN in double arithmetic.
			m_fPathLengthRatio        = m_fPathLength / fStraightPathLen;
			m_fFirstMovementDistanceRatio   = m_fFirstMovementDistance / m_fPathLength;	// Distance traveled in first movement relative to whole movement distance

		}
		// We have an error in the end, we need to fill in the blanks 
		else
		{
			// Without a movement end, time and straight distance run to the last frame of the
			// trial.
			m_fTotalMovementTime = (m_nLastFrame - m_nMovementStartFrame) / m_trial.getFrameRate();
			m_PathLengthError = m_EndError;
			Point2D endPosition  = m_ActiveArmPosition.getPosition2D(m_nLastFrame - 1);
			double fStraightPathLen = endPosition.distance(m_MovementStartLocation);		// Distance from movement start to last frame
			m_fPathLengthRatio        = m_fPathLength / fStraightPathLen;
			m_PathLengthRatioError = m_EndError;
			// -1 means no first movement was found, so no ratio is formed.
			if (m_fFirstMovementDistance != -1)
			{
				m_fFirstMovementDistanceRatio   = m_fFirstMovementDistance / m_fPathLength;	// Distance traveled in first movement relative to whole movement distance
				m_FirstMovementDistanceRatioError = m_EndError;
			}
		}

		/*--------------------------------------------------------------------------------*
		 * This could conceivably be set multiple different places as there are small errors 
		 * that could be signaled in multiple ways, so we'll wait until least possible error here
		 *--------------------------------------------------------------------------------*/
		if(m_FirstMovementDirectionError != null)
		{
			// Both a direction under 90 degrees and an unset max-error frame (-1) count as a
			// correct first direction, with all three outputs zero.
			if(m_FirstMovementDirectionError.m_DirectionError  < Math.PI / 2 || m_nMaxT2Err_frame == -1 )
			{
				m_nFirstMovementDirectionIncorrect      = 0;
				m_fFirstMovementDirectionIncorrectTime  = 0;
				m_fWrongDirectionTime                   = 0;
			}
			else
			{
				// Direction incorrect flag
				m_nFirstMovementDirectionIncorrect      = 1;

				// Time moving in the wrong direction 
				m_fFirstMovementDirectionIncorrectTime = (m_nFirstMovementEndFrame - m_nMovementStartFrame) / m_trial.getFrameRate();

				// Integer.MIN_VALUE from findMovementStart means no maximum-error search was made,
				// so the whole movement time is reported.
				if (m_nMaxT2Err_frame == Integer.MIN_VALUE) // if the did not digress from straight line return the entire length of movement time 
				{
					m_fWrongDirectionTime = m_fTotalMovementTime;
				}
				else
				{
					m_fWrongDirectionTime = 
							((m_nMaxT2Err_frame - m_nMovementStartFrame)
									/ m_trial.getFrameRate());
				}
			}
		}	

	}

	/*==========================================================================*
	 * Finds the frame where the movement started and related parameters 
	 *==========================================================================*/
	private void findMovementStart()
	{
		boolean bT2in = false;

		// The hand counts as inside a target once its centre is within target radius plus
		// HAND_RAD. For example, a radius of 0.01 gives a threshold of 0.014.
		double fT1Thresh = m_T1Radius + HAND_RAD;
		double fT2Thresh = m_T2Radius + HAND_RAD;

		double[] aSpeed = m_ActiveArmSpeed.getValues();
		double[] aT1Err = m_ActiveArmPosition.getDistancesFrom(m_T1Position);
		double[] aT2Err = m_ActiveArmPosition.getDistancesFrom(m_T2Position);

		// Do a lot of TTON indexing math 
		int nT2OnFrame = m_TrialPostureStats.getT2OnFrame();
		int nT2OnIdx   = nT2OnFrame - 1;

		// Note that T2 inside target is more complex 
		//  than just checking distance from T2 center.  This, of course, because 
		//  T2 is not a point target.  
		int nLastFrame = aSpeed.length;
		// The search ends at the timeout frame if there was one, and is shortened below to the
		// first frame with the hand in T2.
		int nUpperTimeFrame = nLastFrame;
		if(m_nTimeoutFrame != -1)
			nUpperTimeFrame = m_nTimeoutFrame;

		// We need the first frame where the hand is inside T2 and
		// use it as the upper limit of the search.
		int[] aHandInT2Idx = ArrayOps.findAll(Arrays.copyOfRange(aT2Err, nT2OnIdx, nUpperTimeFrame - 1), new ArrayOps.SearchLT(fT2Thresh));
		int nHandInT2Frame = -1;
		if (aHandInT2Idx.length > 0)
		{
			bT2in = true;
			nHandInT2Frame = aHandInT2Idx[0] + nT2OnFrame + 1;
			// Capping at nLastFrame keeps later slices inside the speed array.
			nUpperTimeFrame = Math.min(nLastFrame, nHandInT2Frame);
		}

		// HAVE WE MOVED OUT OF THE T1 TARGET?
		// Slice from the T2 on frame up to the upper time limit.   
		double[] t1ErrRange = Arrays.copyOfRange(aT1Err, nT2OnFrame-1, nUpperTimeFrame - 1);
		// Best way I can figure out is to find the last frame where the HRT is inside the T1 target and
		// then consider the outside frames.  One thing you do not want to do is look for a transition.  
		// The hand could be outside and teleport inside and therefore cross multiple times making  
		// "first" not super clear.              
		int[] aHandInT1Offsets = ArrayOps.findAll(t1ErrRange, new ArrayOps.SearchLT(fT1Thresh));
		// GTE here against LT above puts every sample in exactly one of the two lists.
		int[] aOutsideT1  	   = ArrayOps.findAll(t1ErrRange, new ArrayOps.SearchGTE(fT1Thresh));
		// In case we never leave T1, -1 will represent that result
		int nHandFirstOutT1Offset = -1;

		// Check on whether hand was never in T1 so we can signal error
		if (aHandInT1Offsets.length == 0)
		{
			m_StartError = ReachingErrors.ERROR_NO_HAND_IN_T1;
			// nowhere to go from here. 
			return;
		}

		// Take first out in two cases.  If it teleported outside and stayed outside, the first out 
		// and the last in will match up and everything's nice and neat.  In the other case, the 
		// first out will be proceded by at least one frame wherein the hand is inside.  
		int nHandLastInT1Offset;
		if (aOutsideT1.length > 0)
		{
			// The first outside sample is the one after the last in-T1 sample, because the
			// hand can cross the boundary more than once.
			nHandLastInT1Offset = ArrayOps.max(aHandInT1Offsets);
			nHandFirstOutT1Offset = nHandLastInT1Offset + 1;
		}
		else
		{
			// if you've gotten the end of the trial, it means you did not go out of T1 (fail!)
			nHandLastInT1Offset = ArrayOps.max(aHandInT1Offsets);
		}

		// The slice starts at index nT2OnFrame-1 and ends before nUpperTimeFrame-1, so its last
		// offset is nUpperTimeFrame-nT2OnFrame-1. For example, T2 on at frame 100 with an upper
		// frame of 150 gives 50 samples and a last offset of 49. A last inside sample there means
		// the hand never left T1 within the search range.
		if (nHandLastInT1Offset == nUpperTimeFrame - nT2OnFrame - 1)
		{
			// The hand remained inside T1 until the end of the search range; it never left.
			m_StartError = ReachingErrors.ERROR_NO_T1_OUT;
			return;
		}

		// TODO Post posture take-out error 
		// The T1 out frame is the first frame the hand was outside T1.
		int nT1OutFrame;
		if (bT2in || (aT1Err[nT2OnFrame-1+ nHandLastInT1Offset] > aT1Err[nT2OnFrame-2+ nHandLastInT1Offset]))
		{
			// We're inside T2 or we've exited T1 but are heading for T2. 
			nT1OutFrame= nT2OnFrame + nHandFirstOutT1Offset;
		}
		else
		{
			// We are still moving toward T1. 
			nT1OutFrame= nT2OnFrame + nHandFirstOutT1Offset;
		}

		// This will search for a place where the hand travels faster than our threshold in the 
		// normal range... until we go past the T2 IN time.  This handles clever cases, like cases 
		// wherein the hand leaves T1 but immediately enters T2, in which posture speed limits 
		// will need to be considered as well.  
		int[] tmp = ArrayOps.findAll(Arrays.copyOfRange(aSpeed, nT1OutFrame - 1, nUpperTimeFrame - 1) , new ArrayOps.SearchGT(m_postureThresholdHigh));
		if (tmp.length == 0)
		{
			m_nMovementStartFrame = nT1OutFrame;
			m_StartError = ReachingErrors.ERROR_TOO_SLOW;
			return;
		}
		// Latest possible movement start frame
		int nMaxMTStartFrame = ArrayOps.min(tmp) + 1 + nT1OutFrame;

		// We do not want to look for a second huge "hitch"

		// Find all local minima over some range 
		// This handles the more straight forward cases where you leave T1 but do not 
		// head straight for T2.  
		ExtremaPython extrema = new ExtremaPython(m_ActiveArmSpeed.subSection(nT2OnFrame - 1, nMaxMTStartFrame - 1). getValues());
		int[] aMinAfterT2onIdx = ArrayMath.operation(extrema.getMinIndexes(), nT2OnFrame, ArrayMath.OP.ADD);

		// There could be a min after T2on under L_STAR.  If it's a minima between STAR and LSTAR and your hand did not reach T2
		// it must be a BIG hitchy MT.  We say an MT started if we ever reacted under L_STAR, so that should be the last such min. 
		int[] aMinBelowHighRTSpeedIdx = ArrayOps.findAll(ArrayOps.getValues(m_ActiveArmSpeed.getValues(), aMinAfterT2onIdx), new ArrayOps.SearchLT(m_postureThresholdHigh));
		int nLastMinInT1AfterT2onIdx = -1;
		if (aMinBelowHighRTSpeedIdx.length != 0)
			nLastMinInT1AfterT2onIdx   = ArrayOps.max(ArrayOps.getValues(aMinAfterT2onIdx, aMinBelowHighRTSpeedIdx));

		// Is it below LSTAR? 
		tmp = ArrayOps.findAll(m_ActiveArmSpeed.subSection(nT2OnFrame - 1, nMaxMTStartFrame - 1). getValues(),
				new ArrayOps.SearchLT(m_postureThresholdLow));

		int nLastLowRTSpeedIdx = -1;
		if (tmp.length != 0)
			nLastLowRTSpeedIdx = ArrayOps.max(tmp) + nT2OnIdx; 

		// The later of the two candidates becomes the movement start. If neither a low-speed
		// sample nor a qualifying minimum exists, the start falls back to the T1 exit frame and is
		// flagged ERROR_TOO_FAST_POST_T2ON.
		if (nLastLowRTSpeedIdx == -1 && nLastMinInT1AfterT2onIdx == -1)
		{
			m_nMovementStartFrame = nT1OutFrame;
			m_StartError = ReachingErrors.ERROR_TOO_FAST_POST_T2ON;
		}
		else if (nLastLowRTSpeedIdx == -1)
		{
			m_nMovementStartFrame = nLastMinInT1AfterT2onIdx + 1; // convert 0-indexed to 1-indexed
		}
		else if (nLastMinInT1AfterT2onIdx == -1)
		{
			m_nMovementStartFrame = nLastLowRTSpeedIdx + 1; // convert 0-indexed to 1-indexed
		}
		else
		{
			m_nMovementStartFrame = Math.max(nLastMinInT1AfterT2onIdx, nLastLowRTSpeedIdx) + 1; // convert 0-indexed to 1-indexed
		}

		// This block is reached only with NO_ERROR or ERROR_TOO_FAST_POST_T2ON, because every
		// other start outcome has already returned. The check must keep matching the exited-T1 set
		// used in the level methods.
		if ( m_StartError == ReachingErrors.NO_ERROR || m_StartError == ReachingErrors.ERROR_TOO_SLOW || m_StartError == ReachingErrors.ERROR_TOO_FAST_POST_T2ON)
		{
			int nEndSearchIdx = nHandInT2Frame;

			// Both error arrays come from the same position data, so aT1Err.length bounds aT2Err
			// as well. The minimum T2 error is searched from movement start to the end of the
			// trial.
			int aMinT2Err_idx = ArrayOps.minIdx(Arrays.copyOfRange(aT2Err, m_nMovementStartFrame-1, aT1Err.length));  // it's 1 indexed and I need it 0 indexed
			int idx_min = aMinT2Err_idx + m_nMovementStartFrame-1;  

			// if the minimum T2 error is at the movement start there is nothing to search
			if(aMinT2Err_idx == 0)
				nEndSearchIdx = Integer.MIN_VALUE;
			else
			{
				// Direction error is simply the angle between the moving window and the T1 and T2 line
				// P1 = T1Position
				// P2 = position at min error
				// P3 = position at "projected" min error.
				Point2D.Double p_min = (Point2D.Double)m_ActiveArmPosition.getPoint(idx_min);
				// p_origin lies along the T1-to-T2 direction, at distance m_T1Radius from T1.
				// For example, v_2 = (0, 0.1) with a radius of 0.01 gives scale 0.1 and
				// p_origin at T1 plus (0, 0.01).
				Point2D.Double v_2 = new Point2D.Double(m_T2Position.x - m_T1Position.x, m_T2Position.y - m_T1Position.y);
				ArrayRealVector targforDot = new ArrayRealVector(new double[]{v_2.getX(), v_2.getY()});
				double scale = m_T1Radius/targforDot.getNorm();
				Point2D.Double p_origin = new Point2D.Double(
						m_T1Position.x + v_2.getX() * scale,
						m_T1Position.y + v_2.getY() * scale);
				DirectionError dirErr = new DirectionError(p_origin, p_min, m_T2Position);

				// If the hand at its closest approach lies more than 90 degrees off the T1-to-T2
				// line, no maximum-error search is done.
				if(dirErr.m_DirectionError  > Math.PI / 2)
				{
					nEndSearchIdx =  Integer.MIN_VALUE;
				}
				else
				{
					nEndSearchIdx = idx_min;
				}
			}

			// Integer.MIN_VALUE marks that no maximum-error frame was searched for. It stays
			// distinct from -1, which means this block never ran, for example after
			// ERROR_TOO_SLOW. deriveSecondLevelParams tells the two apart.
			if (nEndSearchIdx == Integer.MIN_VALUE)
			{
				// didn't over shoot and/or was a misfire
				m_nMaxT2Err_frame = Integer.MIN_VALUE;
			}
			// The maximum matches the start. 
			else if (m_nMovementStartFrame == nEndSearchIdx)
			{
				m_nMaxT2Err_frame = m_nMovementStartFrame;
			}
			else
			{
				int aMaxT2Err_idx = ArrayOps.maxIdx(Arrays.copyOfRange(aT2Err, m_nMovementStartFrame-1, nEndSearchIdx-1));  // it's 1 indexed and I need it 0 indexed, also, the end does not matter because it's the smallest.
				m_nMaxT2Err_frame = aMaxT2Err_idx + 1 + m_nMovementStartFrame;
			}
		}

		m_fT1OutTime = nT1OutFrame / m_trial.getFrameRate();
	}

	private void findMovementEnd()
	{
		double fT2Thresh = m_T2Radius + HAND_RAD;

		double[] aT2Err = m_ActiveArmPosition.getDistancesFrom(m_T2Position);

		// Do a lot of TTON indexing math 
		int nT2OnFrame = m_TrialPostureStats.getT2OnFrame();
		int nT2OnIdx   = nT2OnFrame - 1;

		// On timeout, m_nMovementEndFrame and m_fT2InTime stay -1.
		if(didTrialTimeOut())
		{
			m_EndError = ReachingErrors.ERROR_TIMEOUT;
			return;
		}

		// Find all frames after T2 on where the hand is inside T2   
		int[] aHandInT2Idx = ArrayOps.findAll(Arrays.copyOfRange(aT2Err, nT2OnIdx, aT2Err.length), new ArrayOps.SearchLT(fT2Thresh));
		// Make everything 1-indexed for simplicity/.
		aHandInT2Idx = ArrayMath.operation(aHandInT2Idx, nT2OnFrame, ArrayMath.OP.ADD);
		// The trial failed if the hand was never inside T2
		if (aHandInT2Idx.length == 0)
		{
			m_EndError = ReachingErrors.ERROR_NO_HAND_IN_T2;
			return;
		}

		// Get the FIRST frame when the hand was in.  
		// "First" will suffice fixing a problem where a MT missed and had another little 
		// bit of movement once it left T2.  If we used the last, we'd get the grand finale 
		// looking min instead of the first, which could be a big difference to assess 
		// the quality of the MT.  
		int nT2InIdx = aHandInT2Idx[0];  // the first hit for sure.  

		// How did the hand fare with the posture threshold?
		double[] armSpeedRange = Arrays.copyOfRange(m_ActiveArmSpeed.getValues(), nT2OnIdx, m_ActiveArmSpeed.getLength());
		// Here, let's just check to see if speed goes below threshold.   
		int[] aPostureIdx = ArrayOps.findAll(armSpeedRange, new ArrayOps.SearchLT(m_postureThresholdLow));
		// make it 1 indexed directly
		aPostureIdx = ArrayMath.operation(aPostureIdx, nT2OnFrame, ArrayMath.OP.ADD);
		// So, the first overlap with T2Inidx and aPostureIdx will suffice.   
		int[] aTmp = ArrayOps.intersect(aHandInT2Idx, aPostureIdx);
		int nFirstPostureSPInT2Idx = -1;
		if (aTmp.length > 0)
			nFirstPostureSPInT2Idx = aTmp[0];

		// Rule two: while in T2, a speed minimum was under the threshold.  The first such 
		// minimum in T2 suffices, so the MTend is really just "when you hit the target".  
		ExtremaPython extrema = new ExtremaPython(armSpeedRange);										
		int[] aMinIdx = ArrayMath.operation(extrema.getMinIndexes(), nT2OnFrame, ArrayMath.OP.ADD);
		// Keep only minima under the high threshold before looking for an overlap 
		ArrayList<Integer>validIndexes = new ArrayList<Integer>();
		for(int idx : aMinIdx)
		{
			if (m_ActiveArmSpeed.getValue(idx) < m_postureThresholdHigh)
				validIndexes.add(idx);
		}
		aTmp = ArrayOps.intersect(aHandInT2Idx, ArrayOps.toArrayI(validIndexes));
		int nFirstLowMinInT2Idx = -1;
		if (aTmp.length > 0)
			nFirstLowMinInT2Idx = aTmp[0];

		// OK, and now, from the ends return the MINIMA of those we have.  
		if (nFirstLowMinInT2Idx == -1 && nFirstPostureSPInT2Idx== -1) 
		{
			// Neither condition was met in T2, so the movement was too fast. 
			m_EndError = ReachingErrors.ERROR_TOO_FAST;
		}
		else if (nFirstLowMinInT2Idx== -1) 
			m_nMovementEndFrame = nFirstPostureSPInT2Idx+ 1; // convert 0-indexed to 1-indexed
		else if (nFirstPostureSPInT2Idx== -1)
			m_nMovementEndFrame = nFirstLowMinInT2Idx+ 1; // convert 0-indexed to 1-indexed
		else
			m_nMovementEndFrame = Math.min(nFirstPostureSPInT2Idx, nFirstLowMinInT2Idx) + 1; // convert 0-indexed to 1-indexed

		// Time in seconds when the hand first entered T2
		m_fT2InTime = (nT2InIdx + 1) / m_trial.getFrameRate();
	}


	/**
	 * This must be called only after m_MovementStartLocation and m_FirstMovementEndLocation are
	 * both set.
	 */
	private DirectionError getMovementDirectionError(Point2D.Double T2Position)
	{
		return  new DirectionError(
				m_MovementStartLocation,
				m_FirstMovementEndLocation, 
				T2Position);
	}

	private boolean didTrialTimeOut()
	{
		return (m_nTimeoutFrame != -1);
	}
	@Override
	public String toString()
	{
		return m_trial.getName();
	}
}
