/*
 * Computes the object-hit exam results from the exam's first trial. analyze_impl first derives the
 * screen rectangle from calibration and table parameters. It then builds Ball records from frames
 * whose event code is ±100, grouping them by channel, into bins by entry X ordered left to right,
 * and in creation order, and it requires exactly 10 bins. A second pass over the event codes
 * credits paddle contacts to the ball active on each packed channel, after which HitInfo scores
 * the balls against the screen bounds and totals hits and misses by hand and by bin.
 * generateParameters adds hand speed, convex-hull area, hand overlap, median error and per-object
 * lists to a new results Trial, all reading the shared ball lists and distractor flag that
 * buildBallInfo fills, so it must run first.
 */
package com.raldavel.analysis.objecthit;

import com.raldavel.analysis.AnalysisException;
import com.raldavel.analysis.Analyzer;
import com.raldavel.analysis.ImageCreator;
import com.raldavel.analysis.csv.CSVMapper;
import com.raldavel.analysis.utils.DeriveChannels;
import com.raldavel.analysis.utils.ParameterMapper;
import com.raldavel.analysis.utils.ReportField;
import com.raldavel.analysis.utils.TrialHelper;
import com.raldavel.analysis.utils.Units;
import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.exam.Parameter;
import com.raldavel.exam.ParameterGroup;
import com.raldavel.exam.PositionData;
import com.raldavel.exam.Trial;
import com.raldavel.resources.Strings;
import com.raldavel.util.Arm;
import com.raldavel.util.collections.BKINArrayList;
import com.raldavel.util.math.ArrayOps;
import com.raldavel.util.math.ConvexHull;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Handles exams with and without distractors; m_bHasDistractors switches the expected totals and
 * the image type.
 */
public class ObjectHitAnalysis extends Analyzer
{
	//	If you changed the Analysis please increment this number.
	public static final int ANALYSIS_VERSION = 16;

	/**
	 * Name under which the stored analysis is kept, returned by getStoredAnalysisFileName.
	 */
	public static final String strANALYSIS_FILE = "analysis.c3d";

	/**
	 * Share of kTOTAL_OBJECTS that appeared, set in storeBallParameters; e.g. 150 balls give 0.5.
	 */
	private double m_fPercentComplete = 0.0;
	/**
	 * Screen rectangle in meters from calculateScreenBounds; HitInfo scores against it, convertToM
	 * uses its width, and it is saved as SCREEN_BOUNDS.
	 */
	private Rectangle2D.Double	m_ScreenBounds;

	// Indicates that this is not an 'object-hit' exam 
	private boolean m_bHasDistractors = false;
	/**
	 * Sixteen lists indexed by channel number, each holding that channel's balls in creation
	 * order; contactBall searches these.
	 */
	private BKINArrayList<BKINArrayList<Ball>>	lstBallsByChannel;	
	/**
	 * One list per distinct entry X position, ordered from the smallest X; the list index is each
	 * ball's bin number.
	 */
	private BKINArrayList<BKINArrayList<Ball>>	lstBallsByBin;
	/**
	 * Every ball in the frame order of its creation event; a ball's order value is its index here.
	 */
	protected BKINArrayList<Ball>	lstBallInOrder;
	/**
	 * Index values for the two hands in the per-hand hit arrays of Ball and HitInfo.
	 */
	public static final int LEFT = 1;
	public static final int RIGHT = 0;
	/**
	 * convertToM centres on 5.5 with a half-range of 4.5, which fits exactly 10 bins.
	 */
	public static final int nREQUIRED_BIN_COUNT = 10;
	
	/**
	 * Rate written to the trial when it reports 1000 Hz, before hand speeds are derived.
	 */
	private static final float kFRAME_RATE = 200f;
	
	/**
	 * Denominator for the percent-complete value.
	 */
	static final int kTOTAL_OBJECTS = 300;
	static final int kTOTAL_DISTRACTORS = 100;
	
	public ObjectHitAnalysis(DBFile dbf)
	{
		super(dbf);
	}

	@Override
	public CSVMapper[] getExamCSVMappers()
	{
		// Built once in PARAMETER_MAP_OH from the enum entries that have a CSV title.
		return ParameterMapper.getCSVMappers(PARAMETER_MAP_OH);
	}	

	/**
	 * Each entry holds a CSV title, a parameter group, the unit the value is saved in and the unit
	 * it is reported in; entries with a null title stay out of the CSV mappers.
	 */
	public enum ObjectHitResult  implements Parameter.ParameterName
	{
		HITS_TOTAL("Target hits total (#)",
				"oh.task.level",
				Units.NUMBER, Units.PERCENT.derive(0)),
		HITS_LEFT("Target hits left (#)",null, Units.NUMBER, null),
		HITS_RIGHT("Target hits right (#)",null, Units.NUMBER, null),
		DISTRACTOR_HITS_TOTAL("Distractor hits total (#)",
				"oh.task.level",
				Units.NUMBER, Units.PERCENT),
		DISTRACTOR_HITS_LEFT("Distractor hits left (#)",null, Units.NUMBER, null),
		DISTRACTOR_HITS_RIGHT("Distractor hits right (#)",null, Units.NUMBER, null),
		MEDIAN_ERROR("Median error (%)",
				"oh.task.level", Units.NUMBER, Units.PERCENT.derive(0)),
		MISS_BIAS("Miss bias (m)",
				"oh.task.level", Units.M, Units.CM.derive(1)),
		MEAN_HAND_SPEED_RIGHT("Hand speed right (m/s)",
				"right.hand", Units.M_PER_S, Units.CM_PER_S.derive(1)),
		MOVEMENT_AREA_RIGHT("Movement area right hand (m^2)",
				"right.hand", Units.M_AREA, Units.CM_AREA.derive(-1)),
		MEAN_HAND_SPEED_LEFT("Hand speed left (m/s)",
				"left.hand", Units.M_PER_S, Units.CM_PER_S.derive(1)),
		MOVEMENT_AREA_LEFT("Movement area left hand (m^2)",
				"left.hand", Units.M_AREA, Units.CM_AREA.derive(-1)),
		HAND_BIAS_OF_HITS("Hand bias hits",
				"interlimb", Units.NUMBER_RATIO.derive(3)),
		HAND_TRANSITION("Hand transition (m)",
				"interlimb", Units.M, Units.CM.derive(1)),
		HAND_SELECTION_OVERLAP("Hand selection overlap",
				"interlimb", Units.PERCENT.derive(100.0, 1)),
		MEAN_HAND_SPEED_BIAS("Hand speed bias",
				"interlimb", Units.CM_PER_S_RATIO),
		MOVEMENT_AREA_BIAS("Movement area bias",
				"interlimb", Units.CM_AREA_RATIO),

		HAS_DISTRACTORS(null, null, null),
		TOTAL_TARGETS(null, null, null),
		TOTAL_DISTRACTORS(null, null, null),
		SCREEN_BOUNDS(null, null, null);

		String m_strCSVTitle;
		String m_strGroup;
		Units m_savedUnit;
		Units m_reportdUnit;

		/**
		 * Saves and reports in the same unit.
		 */
		private ObjectHitResult(String strCSVTitle, String strGroup, Units unit)
		{
			this(strCSVTitle, strGroup, unit, unit);
		}

		private ObjectHitResult(String strCSVTitle, String strGroup, Units saveUnit,
				Units displayUnit)
		{
			m_strCSVTitle = strCSVTitle;
			m_strGroup = strGroup;
			m_savedUnit = saveUnit;
			m_reportdUnit = displayUnit;
		}
		
		ParameterMapper toMapper()
		{
			// The enum name is passed as both name arguments.
			return new ParameterMapper(m_strCSVTitle, toString(), 
					toString(), "", m_savedUnit, m_reportdUnit);
		}

		boolean inCSV()
		{
			return m_strCSVTitle != null;
		}

		public String getGroup()
		{
			return m_strGroup;
		}

		public ReportField getField()
		{
			return new ReportField(toString(), 
					m_strCSVTitle, m_reportdUnit);
		}

	}
		


	/**
	 * Static, so built once when the class loads, in enum declaration order.
	 */
	private static final ParameterMapper[] PARAMETER_MAP_OH =
			makeObjectHitMap();

	private static ParameterMapper[] makeObjectHitMap()
	{
		List<ParameterMapper> mappers = new ArrayList<ParameterMapper>();
		for(ObjectHitResult result : ObjectHitResult.values())
		{
			if (result.inCSV())
				mappers.add(result.toMapper());
		}

		return mappers.toArray(new ParameterMapper[]{});
	}

	@Override
	protected void createReportFeatures(ParameterGroup reportGroup)
	{
		for (ObjectHitResult result : ObjectHitResult.values())
		{
			// Every entry is moved, including those with no CSV title.
			result.toMapper().moveToReportGroup(m_results, reportGroup);
		}		
	}

	public static void main(String args[]) throws IOException
	{
		// Loads one exam archive, clears its stored analysis and runs the analyzer the database
		// picks for it.
		File file = new File("D:\\BKIN Data\\normals\\Raw DB's\\Object hit and avoid\\Adult EXO\\ACN_ACN_1336\\1336_2013-02-26_02-39-32.zip");
		
		DBFile dbf = Database.loadFile(file);
		dbf.clearAnalysis();
	      Analyzer analyzer = Analyzer.getAnalyzer(dbf.getOwner(), dbf);
	        analyzer.analyze();
	}

	@Override
	public int getCurrentAnalyisisVersion()
	{
		return ANALYSIS_VERSION;
	}

	@Override
	public String getStoredAnalysisFileName()
	{
		return strANALYSIS_FILE;
	}
	
	
		@Override
		protected Trial analyze_impl()
		{	
			// Both builders fill shared fields used by everything after: screen bounds, the ball
			// lists and the distractor flag.
			calculateScreenBounds();
			buildBallInfo();

			// Checked before any contact is credited, so an exam without 10 entry positions fails
			// with the not.enough.data message.
			if (nREQUIRED_BIN_COUNT != lstBallsByBin.size()) //there should always be 10 bins
			{
				throw new AnalysisException(Strings.getString("not.enough.data"));
			}

			Trial trial = m_Exam.getTrial(0);
			double lstChannelCodes[] = trial.getKinematics("event_code").getValues();
			double lstSupplement[] = trial.getKinematics("event_supplement").getValues();

			int nEnd = lstChannelCodes.length;

			for (int n = 0; n < nEnd; n++)
			{
				// abs lets negative codes match too; 0 is skipped and 100 marks ball creation,
				// already handled in buildBallInfo.
				int code = (int)Math.abs(lstChannelCodes[n]);

				if (code == 0 || code == 100)
					continue;

				int supplementCode = (int)lstSupplement[n];

				// The supplement packs four 4-bit channel numbers, the low two with paddle index 0
				// and the high two with index 1. For 0x2103 the nibbles are 3, 0, 1, 2: channel 3
				// goes with paddle 0, the 0 is ignored by contactBall, and channels 1 and 2 go
				// with paddle 1.
				contactBall(n, supplementCode & 0x000F,0);	
				contactBall(n, (supplementCode & 0x00F0)>>4,0);	
				contactBall(n, (supplementCode & 0x0F00)>>8,1);	
				contactBall(n, (supplementCode & 0xF000)>>12,1);	

			}

			// HitInfo scores the balls, so it has to be built after every contact is recorded.
			HitInfo info = new HitInfo(lstBallsByChannel, lstBallsByBin,m_ScreenBounds);

			return generateParameters(info, trial);
		}


		Trial generateParameters(HitInfo hitInfo, Trial trial)
		{
			// Results go into a fresh Trial, while kinematics and positions are read from the
			// recorded one.
			Trial trialResults = new Trial();
			hitInfo.addParameters(trialResults);

			//HAND SPEED

			if (trial.getFrameRate() == 1000)
				trial.setFrameRate(kFRAME_RATE);

			// Runs after any 1000 Hz rate has been replaced by kFRAME_RATE; only the two speed
			// channels are then kept, and each mean is taken over all frames.
			DeriveChannels.addHandSpeeds(m_Exam, trial, false, true, true);
			ArrayList<String> alKeepKinematics = new ArrayList<String>();
			alKeepKinematics.add("right_HandSpeed");
			alKeepKinematics.add("left_HandSpeed");
			removeUnusedKinematics(alKeepKinematics,true);
			double fRightMean = ArrayOps.mean(trial.getKinematics("right_HandSpeed").getValues());
			double fLeftMean = ArrayOps.mean(trial.getKinematics("left_HandSpeed").getValues());

			// Normalized difference, e.g. right 0.3 and left 0.1 give 0.2/0.4 = 0.5; there is no
			// zero guard, so two zero means give NaN.
			double handSpeedBias = (fRightMean - fLeftMean)//difference
			/(fRightMean + fLeftMean);//normalize
			
			trialResults.addParameter("SET_FEATURES",new Parameter(
					ObjectHitResult.MEAN_HAND_SPEED_RIGHT, fRightMean,
					"Mean speed of the right hand in m/s"));
			trialResults.addParameter("SET_FEATURES",new Parameter(
					ObjectHitResult.MEAN_HAND_SPEED_LEFT, fLeftMean,
					"Mean speed of the left hand in m/s"));
			trialResults.addParameter("SET_FEATURES",new Parameter(
					ObjectHitResult.MEAN_HAND_SPEED_BIAS, handSpeedBias,
					"(RHS-LHS)/(RHS+LHS)"));
					
			
			//MOVEMENT AREA

			PositionData right = trial.getPositionData(Arm.RIGHT);

			// Area of the convex hull of every right-hand position; the left hand is measured the
			// same way below.
			ConvexHull hull = new ConvexHull(trial.getFrameRate(),
					right.getXValues(),
					right.getYValues());

			double rightArea = hull.getHullArea();

			PositionData left = trial.getPositionData(Arm.LEFT);

			hull = new ConvexHull(trial.getFrameRate(),
					left.getXValues(),
					left.getYValues());

			double leftArea = hull.getHullArea();
			
			// Stays 0 when both areas are 0, avoiding 0/0; otherwise e.g. 0.03 and 0.01 give
			// 0.02/0.04 = 0.5.
			double handAreaBias = 0;			
			if(((rightArea + leftArea) != 0))
			{	
				handAreaBias = (rightArea - leftArea)//difference
						/(rightArea + leftArea);//normalize
			}

			trialResults.addParameter("SET_FEATURES",new Parameter(
					ObjectHitResult.MOVEMENT_AREA_RIGHT, rightArea,
					"Area of a convex hull encompassing all right hand movement in m^2"));
			trialResults.addParameter("SET_FEATURES",new Parameter(
					ObjectHitResult.MOVEMENT_AREA_LEFT, leftArea,
					"Area of a convex hull encompassing all left hand movement in m^2"));
			trialResults.addParameter("SET_FEATURES",new Parameter(
					ObjectHitResult.MOVEMENT_AREA_BIAS, handAreaBias,
					"Shows the bias in using one hand vs the other in the total area"));

			
			// ADD OTHER PARAMETERS

			double []bounds = {m_ScreenBounds.getMinX(), m_ScreenBounds.getMinY(),
					m_ScreenBounds.getMaxX(), m_ScreenBounds.getMaxY()};
			// The array holds minX, minY, maxX, maxY of the screen rectangle.
			trialResults.addParameter("SET_FEATURES", 
					new Parameter(ObjectHitResult.SCREEN_BOUNDS,
							bounds, "The left, top, right, bottom screen bounds in meters."));
			trialResults.addParameter("SET_FEATURES", 
					new Parameter(ObjectHitResult.TOTAL_TARGETS,
							getTotalTargetsExpected(), "The number of target objects expected in the exam."));
			trialResults.addParameter("SET_FEATURES", 
					new Parameter(ObjectHitResult.TOTAL_DISTRACTORS,
							getTotalDistractorsExpected(), "The number of distractor objects expected in the exam."));

			trialResults.addParameter("SET_FEATURES", 
					new Parameter(ObjectHitResult.HAS_DISTRACTORS,
							m_bHasDistractors ? "true" : "false", ""));

			// These read the shared ball lists filled by buildBallInfo.
			addHandOverlap(trialResults);
			addMedianError(trialResults, hitInfo);
			storeBallParameters(trialResults);

			return trialResults;
		}

		/**
		 * 300 in both cases: 200 targets plus 100 distractors, or 300 targets and none.
		 */
		private double getTotalObjectsExpected()
		{
			return getTotalTargetsExpected()
						+ getTotalDistractorsExpected();
		}

		private double getTotalTargetsExpected()
		{
			return m_bHasDistractors ? 200 : 300;
		}

		private double getTotalDistractorsExpected()
		{
			return m_bHasDistractors ? 100 : 0;
		}
		
		/**
		 * Counts hand switches between consecutive scored targets within each bin; bins keep
		 * creation order, so consecutive means consecutive in time.
		 */
		private void addHandOverlap(Trial trial)
		{
			BKINArrayList<BKINArrayList<Ball>> lstHitsByBin=
					new BKINArrayList<BKINArrayList<Ball>>();
			int nTotalHits = 0;

			for (int n=0; n<lstBallsByBin.size(); n++)
			{
				BKINArrayList<Ball> lstBin = lstBallsByBin.get(n);

				lstHitsByBin.add(new BKINArrayList<Ball>());

				for (Ball ball: lstBin)
				{
					// Only scored non-distractor balls count, both as pair members and in the
					// divisor.
					if (!ball.bDistractor
							&& ball.didTargetScore())
					{
						lstHitsByBin.get(n).add(ball);
						nTotalHits++;
					}
				}
			}

			// Count the hand overlaps
			double nOverlap = 0;

			for (BKINArrayList<Ball> lstBin : lstHitsByBin)
			{
				// A bin with one hit or none has no pair to compare.
				if (lstBin.size() <= 1)
					continue;

				for (int ballIdx=0; ballIdx<lstBin.size()-1; ballIdx++)
				{
					Ball ball = lstBin.get(ballIdx);
					Ball nextBall = lstBin.get(ballIdx+1);

					if (ball.getContactHand() != nextBall.getContactHand())
					{
						nOverlap++;
					}
				}
			}

			// Divide by the number of relevant hits
			if (nTotalHits==0)
				nOverlap = Double.NaN;
			else
				nOverlap /= nTotalHits;

			// Example: one bin hit right, right, left, right has two switches; with 10 scored
			// targets overall and no other switch the value is 0.2. No scored targets gives NaN.
			trial.addParameter("SET_FEATURES",new Parameter(
					ObjectHitResult.HAND_SELECTION_OVERLAP, nOverlap,
					"Sum of the number of hand changes in each bin divided by total hits."));
		}

		/**
		 * Finds the ball at which half the errors have occurred, an error being a missed target or
		 * a hit distractor, and gives its position as a percent of the 300 expected objects.
		 */
		private void addMedianError(Trial trial, HitInfo hitInfo)
		{
			Ball medianBall = null;
			// With no errors the search is skipped and the full ball count is reported.
			double totalErrors = hitInfo.totalMisses + hitInfo.totalDistractorHits;

			if (totalErrors > 0)
			{
				double medianError = totalErrors/2;
				int errorCount = 0;

				for(Ball ball : lstBallInOrder)
				{
					if ((!ball.bDistractor
									&& !ball.didTargetScore())
							|| ball.distractorWasHit())
					{
						errorCount++;
					}

					// Example: 6 errors give a target of 3; if the third error ball has order 41
					// it is ball number 42, and the result is 42/300*100 = 14%.
					if (errorCount >= medianError)
					{
						medianBall = ball;
						break;
					}
				}
			}

			// Fallback when there are no errors or the count never reaches the target: the number
			// of balls, e.g. 300 gives 100%.
			int medianErrorBallNumber = lstBallInOrder.size();

			if (medianBall!=null)
				medianErrorBallNumber = medianBall.nOrder+1;

			double medianErrorPercent
					= medianErrorBallNumber/getTotalObjectsExpected()*100;

			trial.addParameter("SET_FEATURES",new Parameter(
					ObjectHitResult.MEDIAN_ERROR, medianErrorPercent,
					"The percentage of the way through the exam at which 1/2 of the errors occured."));
		}

		/**
		 * Builds parallel per-object lists in creation order and stores them in chunks of 100.
		 */
		private void storeBallParameters(Trial trial)
		{
			ArrayList<Double> lstDistractor = new ArrayList<Double>();
			ArrayList<Double> lstHit = new ArrayList<Double>();
			ArrayList<Double> lstContactHand = new ArrayList<Double>();
			ArrayList<Double> lstStartFrame = new ArrayList<Double>();
			ArrayList<Double> lstEndFrame = new ArrayList<Double>();
			ArrayList<Double> lstBin = new ArrayList<Double>();
			ArrayList<Double> lstChannel = new ArrayList<Double>();
			ArrayList<Double> lstFirstHitFrame = new ArrayList<Double>();

			for(Ball ball : lstBallInOrder)
			{
				// For a distractor the hit flag means it was hit; for a target it means the target
				// scored.
				if(ball.bDistractor)
				{
					lstDistractor.add(1.0);

					if (ball.distractorWasHit())	
						lstHit.add(1.0);
					else
						lstHit.add(0.0);
				}
				else
				{
					lstDistractor.add(0.0);

					if (ball.didTargetScore())
						lstHit.add(1.0);
					else
						lstHit.add(0.0);
				}

				lstContactHand.add((double)ball.getContactHand());
				lstStartFrame.add((double)ball.startFrame);
				lstEndFrame.add((double)ball.endFrame);
				lstBin.add((double)ball.nBin);
				lstChannel.add((double)ball.channel);
				lstFirstHitFrame.add((double)ball.nFirstContactFrame);
			}

			// Example: 270 balls give 0.9.
			m_fPercentComplete = lstBallInOrder.size()/(double)kTOTAL_OBJECTS;

			trial.addParameter("OBJECT_DETAILS", 
					new Parameter("OBJECT_COUNT", 
							lstBallInOrder.size(),  "The total number of objects in the exam."));
			trial.addParameter("OBJECT_DETAILS", 
					new Parameter("BIN_COUNT", 
							lstBallsByBin.size(),  "The total number of bins objects can fall from."));
			trial.addParameter("OBJECT_DETAILS", 
					new Parameter("LEFT", 
							LEFT,  "The index for LEFT in contact hand"));
			trial.addParameter("OBJECT_DETAILS", 
					new Parameter("RIGHT", 
							RIGHT,  "The index for RIGHT in contact hand"));

			// Keys take the chunk's start index as a suffix, e.g. 250 balls give _0 (0-99), _100
			// (100-199) and _200 (200-249); each chunk is a subList view of the full list.
			for (int n=0; n<lstBallInOrder.size(); n+=100)
			{
				int listEnd = Math.min(n+100, lstBallInOrder.size());

				trial.addParameter("OBJECT_DETAILS", 
						new Parameter("DISTRACTOR_"+n,
								lstDistractor.subList(n, listEnd),
								"Was the object a distractor (1), or a target (0)."));
				trial.addParameter("OBJECT_DETAILS", 
						new Parameter("HIT_"+n, lstHit.subList(n, listEnd),
								"Was the object hit (1) or not (0)."));
				trial.addParameter("OBJECT_DETAILS", 
						new Parameter("CONTACT_HAND_"+n, lstContactHand.subList(n, listEnd),
								"If the object was contacted was it left (1) or right (0), no contact is -1."));
				trial.addParameter("OBJECT_DETAILS", 
						new Parameter("START_FRAME_"+n, lstStartFrame.subList(n, listEnd),
								"Which frame did the object first appear in."));
				trial.addParameter("OBJECT_DETAILS", 
						new Parameter("END_FRAME_"+n, lstEndFrame.subList(n, listEnd),
								"Which frame did the object last appear in."));
				trial.addParameter("OBJECT_DETAILS", 
						new Parameter("BIN_"+n, lstBin.subList(n, listEnd),
								"Which bin did the object come from, i.e. where did it fall on the screen (0=left)."));
				trial.addParameter("OBJECT_DETAILS", 
						new Parameter("CHANNEL_"+n, lstChannel.subList(n, listEnd),
								"Which c3d channels contain information about this object (CH<channel>_y, CH<channel>_y)"));
				trial.addParameter("OBJECT_DETAILS", 
						new Parameter("CONTACT_FRAME_"+n, lstFirstHitFrame.subList(n, listEnd),
								"Which kinematic frame was the object first contacted in."));
			}
		}

		@Override
		protected double getPercentComplete()
		{
			return m_fPercentComplete;
		}

		@Override
		protected ImageCreator getImageCreator() 
		{
			// Exams with any distractor get the hit-and-avoid image.
			if (m_bHasDistractors)
			{
				return new ObjectHitAvoidImage();
			}
			else
			{
				return new ObjectHitImage();
			}
		}

		private void calculateScreenBounds()
		{
			Trial trial = m_Exam.getTrial(0);
			// The X centre is the midpoint of the calibrated left and right shoulder X positions.
			double xCenter = (trial.getParameter("CALIBRATION", "LEFT_SHO_X").getFloatData()[0] 
					+ trial.getParameter("CALIBRATION", "RIGHT_SHO_X").getFloatData()[0])/2;
			// The protocol index and Screen_Frame are 1-based, so each has 1 subtracted before
			// indexing; Screen_Frame selects the TARGET_TABLE row whose Y_GLOBAL is the Y centre.
			int trialProtocol = TrialHelper.getTrialProtocolIdx(trial)-1;
			int screenFrame = trial.getParameter("TP_TABLE","Screen_Frame").getIntData()[trialProtocol]-1;
			double yCenter = trial.getParameter("TARGET_TABLE","Y_GLOBAL").getFloatData()[screenFrame];

			double targetWidth = trial.getParameter("TARGET_TABLE","Width").getFloatData()[trialProtocol];
			double targetHeight = trial.getParameter("TARGET_TABLE","Height").getFloatData()[trialProtocol];

			// Example: shoulders at -0.2 and 0.2 with width 1.0 give xmin -0.5 and xmax 0.5.
			double xmin = xCenter - targetWidth/2;
			double xmax = xCenter + targetWidth/2;
			double ymin = yCenter - targetHeight/2;
			double ymax = yCenter + targetHeight/2;

			// Rectangle2D takes a corner plus width and height, not two corners.
			m_ScreenBounds = new Rectangle2D.Double(
					xmin,	
					ymin,
					xmax-xmin,
					ymax-ymin);
		}

		private void buildBallInfo()
		{
			Trial trial = m_Exam.getTrial(0);
			double channelCodes[] = trial.getKinematics("event_code").getValues();
			double channelSupplement[] = trial.getKinematics("event_supplement").getValues();

			lstBallsByChannel = new BKINArrayList<BKINArrayList<Ball>>();

			HashMap<Double, BKINArrayList<Ball>> dictBallByBin = new HashMap<Double, BKINArrayList<Ball>>();

			lstBallInOrder = new BKINArrayList<Ball>();

			for (int n=0; n<16; n++)
			{
				lstBallsByChannel.add(new BKINArrayList<Ball>());
			}

			int nEnd = channelCodes.length;
			for (int n=0; n<nEnd; n++)
			{
				Ball newBall;

				// Only creation events make balls; the supplement and frame number are passed to
				// Ball.
				if (Math.abs(channelCodes[n]) == 100.0)
				{
					newBall = new Ball((int)channelSupplement[n],n, trial);

					BKINArrayList<Ball> lstBallForChannel = lstBallsByChannel.get(newBall.channel);
					lstBallForChannel.add(newBall);

					// If the previous object on this channel ends in the same frame, end it just before this one starts.
					if (lstBallForChannel.size()>1 && lstBallForChannel.get(-2).endFrame == newBall.endFrame)
					{
						lstBallForChannel.get(-2).adjustEndPosition(newBall.startFrame - 1, trial);
					}

					// Balls are grouped by exact equality of the entry X value, so each distinct X
					// is one bin.
					if (!dictBallByBin.containsKey(newBall.enterPosX))
					{
						dictBallByBin.put(newBall.enterPosX, new BKINArrayList<Ball>());
					}

					dictBallByBin.get(newBall.enterPosX).add(newBall);

					lstBallInOrder.add(newBall);

					// The order is the index in lstBallInOrder, used later as a zero-based ball
					// number.
					newBall.setOrder(lstBallInOrder.size()-1);
					
					// A single distractor marks the whole exam as having distractors.
					if(newBall.bDistractor)
						m_bHasDistractors = true;
				}
			}

			lstBallsByBin = new BKINArrayList<BKINArrayList<Ball>>();

			int binNum = 0;
			// Repeatedly takes the smallest remaining X, so bins are numbered from 0 at the lowest
			// X upward; e.g. X values 0.1, -0.3, 0.2 become bins 1, 0, 2.
			while (!dictBallByBin.isEmpty())
			{
				double key = getMinKey(dictBallByBin.keySet());

				BKINArrayList<Ball> bin = dictBallByBin.get(key);

				lstBallsByBin.add(bin);

				for (Ball b : bin)
				{
					b.setBin(binNum);
				}

				binNum++;

				dictBallByBin.remove(key);
			}
		}

		/**
		 * Returns Double.MAX_VALUE for an empty set; the caller only passes a non-empty one.
		 */
		private double getMinKey(Set<Double> keys)
		{
			double ret = Double.MAX_VALUE;

			for (double d : keys)
			{
				if (d < ret)
					ret = d;
			}

			return ret;
		}

		/**
		 * A nibble of 0 means no channel. The first ball on the channel whose start-to-end frame
		 * range includes the frame, both ends inclusive, gets the contact, and later balls on that
		 * channel are not checked.
		 */
		private void contactBall(int nFrame, int nChannel, int nPaddle)
		{
			if (0==nChannel)
				return;

			BKINArrayList<Ball> channel = lstBallsByChannel.get(nChannel);

			for (Ball ball : channel)
			{
				if (ball.startFrame <= nFrame && ball.endFrame >= nFrame)
				{
					ball.contacted(nPaddle,nFrame);

					return;
				}
			}
		}



		/**
		 * Scores every ball and totals target hits, distractor hits and misses per hand and per
		 * bin; addParameters writes the derived values to a Trial.
		 */
		class HitInfo
		{
			double[] lstTargetHits;
			double[] lstDistractorHits;
			double totalTargetHits;
			double totalDistractorHits;
			double totalMisses;

			BKINArrayList<int[]> hitsByBin;
			BKINArrayList<Integer> missesByBin;

			Rectangle2D.Double	m_bounds;

			HitInfo(BKINArrayList<BKINArrayList<Ball>> lstBallsByChannel, 
					BKINArrayList<BKINArrayList<Ball>> lstBallByBin,
					Rectangle2D.Double screenBounds)
			{
				lstTargetHits = new double[] { 0,0 };
				lstDistractorHits = new double[] { 0,0 };
				
				totalTargetHits = 0;
				totalDistractorHits = 0;
				totalMisses = 0;
				
				hitsByBin = new BKINArrayList<int[]>();
				missesByBin = new BKINArrayList<Integer>();
				
				m_bounds = screenBounds;

				for (BKINArrayList<Ball> lst : lstBallsByChannel)
				{
					for (Ball ball : lst)
					{
						// Scoring has to finish for all balls before didTargetScore is read below.
						ball.determineIfTargetScored(screenBounds);
					}
				}

				for (BKINArrayList<Ball> lst : lstBallsByChannel)
				{
					for (Ball ball : lst)
					{
						// The checks run in order: a scored ball adds its per-hand target hits,
						// otherwise a hit distractor adds its per-hand distractor hits, and only a
						// remaining non-distractor counts as a miss.
						if (ball.didTargetScore())
						{
							lstTargetHits[RIGHT] += ball.lstTargetHits[RIGHT];
							lstTargetHits[LEFT] += ball.lstTargetHits[LEFT];
							totalTargetHits += ball.lstTargetHits[RIGHT] + ball.lstTargetHits[LEFT];
						}
						else if (ball.distractorWasHit())
						{
							lstDistractorHits[RIGHT] += ball.lstDistractorHits[RIGHT];
							lstDistractorHits[LEFT] += ball.lstDistractorHits[LEFT];
							totalDistractorHits += ball.lstDistractorHits[RIGHT] + ball.lstDistractorHits[LEFT];
						}
						else if(!ball.bDistractor)
							totalMisses++;
					}
				}

				for (BKINArrayList<Ball> bin : lstBallByBin)
				{
					// Per-bin hits indexed by RIGHT and LEFT, and per-bin misses, kept in bin
					// order for the bias and transition values.
					int[] hits = new int[] {0, 0};
					int misses = 0;

					for (Ball ball : bin)
					{
						if (ball.didTargetScore())
						{
							hits[RIGHT] += ball.lstTargetHits[RIGHT];
							hits[LEFT] += ball.lstTargetHits[LEFT];
						}
						else if (!ball.bDistractor )
							misses++;
					}

					hitsByBin.add(hits);
					missesByBin.add(misses);
				}
			}

			void addParameters(Trial trial)
			{
				trial.addParameter("SET_FEATURES",new Parameter(
						ObjectHitResult.HITS_RIGHT, lstTargetHits[RIGHT],
						"Total number of valid targets hit with right hand"));

				trial.addParameter("SET_FEATURES",new Parameter(
						ObjectHitResult.HITS_LEFT, lstTargetHits[LEFT],
						"Total number of valid targets hit with left hand"));

				trial.addParameter("SET_FEATURES",new Parameter(
						ObjectHitResult.HITS_TOTAL, totalTargetHits,
						"Total number of valid targets hit"));

				trial.addParameter("SET_FEATURES",new Parameter(
						ObjectHitResult.DISTRACTOR_HITS_RIGHT, 
						lstDistractorHits[RIGHT],
						"Total number of distractor targets hit with right hand"));

				trial.addParameter("SET_FEATURES",new Parameter(
						ObjectHitResult.DISTRACTOR_HITS_LEFT, 
						lstDistractorHits[LEFT],
						"Total number of distractor targets hit with left hand"));

				trial.addParameter("SET_FEATURES",new Parameter(
						ObjectHitResult.DISTRACTOR_HITS_TOTAL, 
						totalDistractorHits,
						"Total number of distractor targets hit"));

				double totalDistractors = lstDistractorHits[RIGHT] + lstDistractorHits[LEFT];
				double distractorBias = 0;
				
				// With no distractor hits the bias stays 0; e.g. 3 right and 1 left give 0.5.
				if(totalDistractors != 0)
					distractorBias = 	(lstDistractorHits[RIGHT] - lstDistractorHits[LEFT])/ //difference
							totalDistractors;//normalize

				trial.addParameter("SET_FEATURES",new Parameter("DISTRACTOR_HITS_BIAS", 
						distractorBias,
						"Normalized difference of distractor hits with Right vs Left"));

				trial.addParameter("SET_FEATURES",new Parameter("MISSES", 
						totalMisses,
						"Total number of valid targets not hit"));

				// With no target hits the bias stays NaN rather than 0.
				double handBiasOfHits = Double.NaN;
				
				if(0 != totalTargetHits)
					handBiasOfHits = ((lstTargetHits[RIGHT] - lstTargetHits[LEFT]) / (float)totalTargetHits);
				
				trial.addParameter("SET_FEATURES",new Parameter(
						ObjectHitResult.HAND_BIAS_OF_HITS, 
						handBiasOfHits,
						"Normalized difference of hits with Right vs Left"));

				double missBias = calculateMissBias();

				trial.addParameter("SET_FEATURES",new Parameter(
						ObjectHitResult.MISS_BIAS, missBias,
						"Weighted mean of miss distribution, reported in m within the workspace."));

				double handTransition = calculateHandTransition();

				trial.addParameter("SET_FEATURES",new Parameter(
						ObjectHitResult.HAND_TRANSITION, handTransition,
						"Indicates the point hits transition from left hand to right in the workspace, reported in m within the workspace."));
			}

			/**
			 * Weighted mean of the 1-based bin numbers by miss count, converted to meters; no
			 * misses gives 0.
			 */
			double calculateMissBias()
			{
				if (totalMisses == 0)
					return 0;

				double total = 0;

				for (int n=0; n<missesByBin.size(); n++)
				{
					total += (n+1)*missesByBin.get(n);
				}

				// Example: 10 bins with all 4 misses in bin 0 give 4/4 = 1, which convertToM maps
				// to -0.45 m on a 1 m wide screen.
				double normalized = total/(float)totalMisses;

				return convertToM(normalized, missesByBin.size());
			}

			/**
			 * Takes each hand's hit-weighted mean bin over a chosen set of bins and converts the
			 * midpoint of the two to meters. No target hits gives NaN.
			 */
			double calculateHandTransition()
			{
				if (totalTargetHits == 0)
					return Double.NaN;

				int binCount = hitsByBin.size();

				int[] hitsByBinLeft = new int[binCount];
				int[] hitsByBinRight = new int[binCount];

				int firstBin = -1;
				int lastBin = -1;
				
				int bin = 0;
				for (int[] hitsInBin : hitsByBin)
				{
					// Keeps only bins where both hands hit, recording the first and last such bin.
					if (0 != hitsInBin[LEFT] && 0 != hitsInBin[RIGHT])
					{
						hitsByBinLeft[bin] = hitsInBin[LEFT];
						hitsByBinRight[bin] = hitsInBin[RIGHT];

						if (firstBin==-1)
							firstBin = bin;

						lastBin = bin;
					}
					bin++;
				}

				// With no shared bin, only the lowest-index bin with a right-hand hit and the
				// highest-index bin with a left-hand hit are used.
				if (firstBin == -1)
				{
					// Used only one hand to hit targets, so just use the boundary bins.
					bin = 0;
					for (int[] hitsInBin : hitsByBin)
					{
						if (0 != hitsInBin[RIGHT])
						{
							hitsByBinRight[bin] = hitsInBin[RIGHT];
							break;
						}
						bin++;
					}

					for (bin=hitsByBin.size()-1; bin>=0; bin--)
					{
						if (0 != hitsByBin.get(bin)[LEFT])
						{
							hitsByBinLeft[bin] = hitsByBin.get(bin)[LEFT];
							break;
						}
					}

				}
				else
				{
					// Otherwise the bins just outside the shared range are added with both hands'
					// counts, where they exist.
					if (firstBin > 0)
					{
						hitsByBinLeft[firstBin-1] = hitsByBin.get(firstBin-1)[LEFT];
						hitsByBinRight[firstBin-1] = hitsByBin.get(firstBin-1)[RIGHT];
					}

					if (lastBin < hitsByBin.size()-1)
					{
						hitsByBinLeft[lastBin+1] = hitsByBin.get(lastBin+1)[LEFT];
						hitsByBinRight[lastBin+1] = hitsByBin.get(lastBin+1)[RIGHT];
					}
				}

				double totalL = 0;
				double totalR = 0;

				double hitCountL = 0;
				double hitCountR = 0;

				for (int n=0; n<hitsByBinLeft.length; n++)
				{
					totalL += (n+1)*hitsByBinLeft[n];
					totalR += (n+1)*hitsByBinRight[n];

					hitCountL += hitsByBinLeft[n];
					hitCountR += hitsByBinRight[n];
				}

				double leftAvg = 0;
				double rightAvg= 0;
				
				// A hand with no selected hits keeps an average of 0, so the midpoint becomes half
				// the other hand's mean.
				if(hitCountL != 0)
					leftAvg = totalL/hitCountL;
				
				if(hitCountR != 0)
					rightAvg = totalR/hitCountR;

				// Example: left hits only in bins 0-4 and right only in 5-9 select right bin 5 and
				// left bin 4, giving 1-based means 6 and 5, a midpoint of 5.5 and so 0 m.
				double val = (leftAvg+rightAvg)/2;

				return convertToM(val, binCount);
			}

			/**
			 * Maps a 1-based mean bin position to meters from the screen centre: 5.5 gives 0, and
			 * 1 or 10 give minus or plus half of the width less one bin, the outer bin centres for
			 * 10 bins; e.g. width 1.0 and 10 bins give (1-5.5)*0.45/4.5 = -0.45.
			 */
			double convertToM(double val, int binCount)
			{
				val = val-5.5;
				double width = m_bounds.getMaxX()-m_bounds.getMinX();
				double binSize = (width/binCount);
				return val*((width-binSize)/2)/4.5;
			}
		}
		

	
}
