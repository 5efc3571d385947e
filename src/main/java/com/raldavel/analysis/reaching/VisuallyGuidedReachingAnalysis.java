/*
 * Runs the visually guided reaching analysis on one exam and writes its features into m_results.
 * analyze_impl strips gaze events and unneeded kinematics and counts complete trials. It then
 * splits out and back reaches, and in fast mode extends each trial with the start of the next.
 * Next it drops paused or reset trials and requires at least two non-catch trials.
 * ReachingParameters then computes posture and reaching features. PARAMETER_MAP ties each stored
 * feature name to its CSV columns, report name and units, and it drives both the CSV mappers and
 * the report group.
 */
package com.raldavel.analysis.reaching;

import com.raldavel.analysis.AnalysisException;
import com.raldavel.analysis.Analyzer;
import com.raldavel.analysis.ImageCreator;
import com.raldavel.analysis.csv.CSVMapper;
import com.raldavel.analysis.csv.CSVPerTargetDataMapper;
import com.raldavel.analysis.csv.CSVTargetLocationMapper;
import com.raldavel.analysis.utils.DeriveChannels;
import com.raldavel.analysis.utils.EventHelper;
import com.raldavel.analysis.utils.ParameterMapper;
import com.raldavel.analysis.utils.TrialHelper;
import com.raldavel.analysis.utils.Units;
import com.raldavel.database.DBFile;
import com.raldavel.exam.ExamEvent;
import com.raldavel.exam.Kinematics;
import com.raldavel.exam.Parameter;
import com.raldavel.exam.ParameterGroup;
import com.raldavel.exam.Trial;
import com.raldavel.util.collections.BKINArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Analyzing reaching data
 */
public class VisuallyGuidedReachingAnalysis extends Analyzer 
{

	private ReachingParameters			m_Parameters;

	private BKINArrayList<Trial> m_UsedTrials;

	//////////////////////////////////////////////////////////////////////
	/// constants
	//////////////////////////////////////////////////////////////////////
	public final static int			ANALYSIS_VERSION = 17;
	public final static String      strANALYSIS_FILE = "set_features.c3d";
	
	//////////////////////////////////////////////////////////////////////
	/// CSV mappers
	//////////////////////////////////////////////////////////////////////

	public static final ParameterMapper[] PARAMETER_MAP= 
		new ParameterMapper[]
	{
			new ParameterMapper("Posture speed (m/s)",					"posture.speed", 				"PS_median_of_medians", 			"PS_median_of_medians", Units.M_PER_S, 		Units.CM_PER_S),
			new ParameterMapper("SD - Posture speed",					"posture.speed.std",	 		"PS_median_of_medians_std", 		"PS_median_of_medians_std", Units.M_PER_S),

			new ParameterMapper("Reaction time (s)",					"reaction.time", 				"RT_p50", 							"RT_p50", Units.SECONDS, 		Units.MILLI_SECONDS.derive(0)),
			new ParameterMapper("SD - Reaction time",					"reaction.time.std", 			"RT_std", 							"RT_std", Units.SECONDS),

			new ParameterMapper("Initial direction angle (rad)",		"initial.direction.error",		"FMTDirErr_p50", 					"FMTDirErr_p50", Units.RADIANS, 		Units.DEGREES.derive(1)),
			new ParameterMapper("SD - Initial direction angle",			"initial.direction.error.std", 	"FMTDirErr_std", 					"FMTDirErr_std", Units.RADIANS),

			new ParameterMapper("Initial distance ratio",				"initial.distance.ratio", 		"FMTDistRatio_p50", 				"FMTDistRatio_p50", Units.PERCENT, 	Units.CM_RATIO),
			new ParameterMapper("SD - Initial distance ratio",			"initial.distance.ratio.std", 	"FMTDistRatio_std", 				"FMTDistRatio_std", Units.PERCENT),
			
			new ParameterMapper("Initial speed ratio",					"initial.speed.ratio",			"FMTMaxSPRatio_mean",				"FMTMaxSPRatio_mean", Units.PERCENT,	Units.CM_PER_S_RATIO), 			
			new ParameterMapper("SD - Initial speed ratio",				"initial.speed.ratio.std",		"FMTMaxSPRatio_std",				"FMTMaxSPRatio_std", Units.PERCENT),

			new ParameterMapper("Speed maxima count",					"speed.maxima.count",			"NumMTmaxSP_mean",					"NumMTmaxSP_mean", Units.NUMBER_2DECS,	Units.NUMBER_2DECS),
			new ParameterMapper("SD - Speed maxima count",				"speed.maxima.count.std",		"NumMTmaxSP_std",					"NumMTmaxSP_std", Units.NUMBER_2DECS),

			new ParameterMapper("Min max speed difference (m/s)",		"min.max.speed.difference",	"MinMaxSPDiff_mean_mean",			"MinMaxSPDiff_mean_p50",  Units.M_PER_S,	Units.CM_PER_S.derive(1)),
			new ParameterMapper("SD - Min max speed difference (m/s)",	"min.max.speed.difference.std","MinMaxSPDiff_mean_std",			"MinMaxSPDiff_mean_std",  Units.M_PER_S),
			
			new ParameterMapper("Movement time (s)",					"movement.time",				"TotalMT_p50", 						"TotalMT_p50",	Units.SECONDS,	Units.SECONDS),
			new ParameterMapper("SD - Movement time (s)",				"movement.time.std",			"TotalMT_std", 						"TotalMT_std",	Units.SECONDS),			

			new ParameterMapper("Path length ratio",					"path.length.ratio",			"PathLenRatio_mean", 						"PathLenRatio_mean",	Units.M_RATIO,	Units.CM_RATIO.derive(2)),
			new ParameterMapper("SD - Path length ratio",				"path.length.ratio.std",		"PathLenRatio_std", 						"PathLenRatio_std",	Units.PERCENT),	
			
			new ParameterMapper("Max speed (m/s)",						"max.speed",		"MTMaxSP_p50", 						"MTMaxSP_p50",	Units.M_PER_S,	Units.CM_PER_S.derive(1)),
			new ParameterMapper("SD - Max speed (m/s)",					"max.speed.std",	"MTMaxSP_std", 						"MTMaxSP_std",	Units.M_PER_S),	
		
			new ParameterMapper("No reaction time",						"no.reaction.time", "no_movement_start_count", 					"no_movement_start_count", Units.NUMBER, Units.NUMBER, false),
			new ParameterMapper("No movement end",						"no.movement.end",  "no_movement_end_count", 					"no_movement_end_count", Units.NUMBER,	Units.NUMBER, false),
			new ParameterMapper("No initial stabilization",				"start.target.timeout", "start_target_timeout_count", 					"start_target_timeout_count",	Units.NUMBER,	Units.NUMBER, false),
			new ParameterMapper("End target not reached",				"end.target.timeout", "end_target_timeout_count", 					"end_target_timeout_count",	Units.NUMBER,  Units.NUMBER, false),

			new ParameterMapper("False starts",							"false.starts", "false_start_count", 					"false_start_count",	Units.NUMBER,  Units.NUMBER, false)

	};

	//////////////////////////////////////////////////////////////////////
	/// lifetime
	//////////////////////////////////////////////////////////////////////     
	/**
	 * Creates a new instance for the given DB entry
	 * @param dbf           DB entry to be analyzed
	 */
	public VisuallyGuidedReachingAnalysis( DBFile dbf )
	{
		super( dbf );
	}

	@Override
	public CSVMapper[] getExamCSVMappers() 
	{
		return ParameterMapper.getCSVMappers(PARAMETER_MAP);
	}

	@Override
	public 	CSVPerTargetDataMapper[] getPerTargetCSVMappers() 
	{
		// Slot 0 holds the target location, so each mapper moves up one; 25 entries give an array
		// of 26.
		CSVPerTargetDataMapper[] ret= new CSVPerTargetDataMapper[PARAMETER_MAP.length+1];
		for (int n=0;n<PARAMETER_MAP.length;++n)
			ret[n+1]= PARAMETER_MAP[n].toPerTargetCSVMapper();
		ret[0]= new CSVTargetLocationMapper("TARGET_FEATURES", "TARGET_X", "TARGET_Y");
		return ret;
	}
	
	//////////////////////////////////////////////////////////////////////
	/// Main Analysis methods
	//////////////////////////////////////////////////////////////////////
	@Override
	protected Trial analyze_impl()
	{
		EventHelper.removeGazeEvents(m_Exam);
		
		m_Parameters = new ReachingParameters(m_Exam);
		
		removePeripheralKinematics();
		
		BKINArrayList<Trial> trials= new BKINArrayList<>(Arrays.asList(m_Exam.getTrials()));

		// for now, just exclude all trials with any of the events specified
		List<String> dropTrialsWithEvents= Arrays.asList( new String[] {"task paused", "task reset","task_paused","task_reset"});
		// Counted before splitting and before the paused or reset trials are removed, so it
		// reflects the trials as recorded, each counted once.
		int countCompleteTrials=0;
		for (Trial trial : trials) 
		{
		  if ( !Arrays.stream(trial.getExamEvents()).anyMatch(ee->dropTrialsWithEvents.contains(ee.getLabel().toLowerCase())) )
			  ++countCompleteTrials;
		}
		
		m_Parameters.setTrialsCount(countCompleteTrials);
		// Must run before the fast-mode append and the drop below, which then work on the split
		// list.
		trials= ReachingUtils.splitROBData(m_Parameters, trials); // split up the trials

		// In fast mode the appended start of the next trial is what TrialPostureStats' fast window
		// reaches into, 100 frames past target-on.
		if (m_Parameters.isFast())
			appendNextTrial(trials);

		for (String event : dropTrialsWithEvents)
			TrialHelper.removeTrialsWithEvent(trials, event);

		// Catch trials are not counted, so at least two trials with differing start and end
		// targets must remain after the drops.
		if(countTrials(trials) < 2)
			throw new AnalysisException("not.enough.data");

		// Hand speeds are derived per trial after splitting and appending, so each piece gets its
		// own channel; the next call then keeps only that channel and the cursor.
		for(Trial t: trials)
			DeriveChannels.addHandSpeeds( m_Exam, t, true, true, true );

		removeUnusedKinematics(trials);

		m_Parameters.setTrials(trials);
		// The order matters: posture is computed before the features, and addResults fills
		// SET_FEATURES, which the lines below read from.
		m_Parameters. calculatePosture(); 
		m_Parameters. deriveReachingFeatures();
		m_Parameters. addResults(m_results);
		m_UsedTrials= trials;
	
		// fill in the normal features
		
		int nNonCatchTrailCount=0;
		// Counts the same way countTrials did, so it was at least 2 at that check.
		for (Trial t : trials) if(!ReachingUtils.isCatchTrial(t)) ++nNonCatchTrailCount;
		m_results.addGroup(new ParameterGroup("NORMAL_FEATURES", "data required for normal model usage."));
	
		int noReactionTimeCount=m_results.getParameter("SET_FEATURES", "no_movement_start_count").getIntData()[0];
		int falseStartCount=m_results.getParameter("SET_FEATURES", "false_start_count").getIntData()[0];		
		// Trials with a usable reaction time are the non-catch ones minus those with no movement
		// start and the false starts.
		double reactionTimeCount=nNonCatchTrailCount-noReactionTimeCount-falseStartCount;
		
		double postureWeigt=m_results.getParameter("SET_FEATURES", "weight.posture.speed").getNumericValue();
	
		m_results.addParameter("NORMAL_FEATURES", new Parameter("weight."+getColumnName("posture.speed"), postureWeigt, ""));	
		m_results.addParameter("NORMAL_FEATURES", new Parameter("trial_count",new int[] {nNonCatchTrailCount}, "Non-Catch trials completed"));
		// E.g. 20 non-catch trials, 2 without movement start and 1 false start give a weight of
		// 17/20 = 0.85.
		m_results.addParameter("NORMAL_FEATURES", new Parameter("weight.default",reactionTimeCount/nNonCatchTrailCount, ""));
	
		m_results.addParameter("NORMAL_FEATURES", new Parameter("weight."+getColumnName("no.movement.end"), 1.0,""));
		m_results.addParameter("NORMAL_FEATURES", new Parameter("weight."+getColumnName("start.target.timeout"), 1.0,""));
		
		return m_results;
	}

	/**
	 * Maps a report name to its column title, e.g. "posture.speed" gives "Posture speed (m/s)", so
	 * the weight key is "weight.Posture speed (m/s)". An unknown name throws.
	 */
	private String getColumnName(String strID) {
		for (ParameterMapper p: PARAMETER_MAP)
			if (strID.equals(p.m_strReportGroupParamName))
				return p.m_strTitle;
		throw new IllegalArgumentException("Unknown ID: "+strID);
	}

	@Override
	public int getCurrentAnalyisisVersion() {
		return ANALYSIS_VERSION;
	}

	@Override
	public String getStoredAnalysisFileName() {
		return strANALYSIS_FILE;
	}

	@Override
	protected double getPercentComplete()
	{
		// Reads m_Parameters, which analyze_impl assigns.
		return m_Parameters.getFractionComplete();
	}

	@Override
	protected ImageCreator getImageCreator()
	{
		// Draws the trials kept by analyze_impl, after splitting and dropping, not the exam's raw
		// trial list.
		return new VisuallyGuidedReachingImage(m_Exam, m_UsedTrials, m_Parameters.containsBackReach(), m_Parameters.isReverse());
	}

	@Override
	protected void createReportFeatures( ParameterGroup reportGroup )
	{
		for (ParameterMapper param : PARAMETER_MAP)
			param.moveToReportGroup(m_results, reportGroup);
	}
	
	private int countTrials(BKINArrayList<Trial> alTrials)
	{
		if(alTrials.isEmpty())
			return 0;
		
		int nTrials = 0;
		for (Trial trial : alTrials) 
		{
			if(!ReachingUtils.isCatchTrial(trial)) 				
				++nTrials;
		}
		return nTrials;
	}
	
	private void appendNextTrial(BKINArrayList<Trial> trials)
	{
		// Every trial except the last gets the next trial's frames from 0 to that trial's
		// TARGET_ON. Appending adds to the end, so the next trial's start is unchanged when it is
		// taken.
		for(int idx = 0; idx < trials.size()-1; idx++)
		{
			Trial curC3D = trials.get(idx);
			Trial nextC3D = trials.get(idx+1);
			int t2onFrame = nextC3D.getEventFrame("TARGET_ON");
			// Without TARGET_ON the piece is capped at 1000 frames or one less than the next
			// trial's length, e.g. 799 for an 800-frame trial.
			if(t2onFrame==-1) t2onFrame = Math.min(1000,nextC3D.getFrameCount()-1);			
			curC3D.append(nextC3D.getSubTrial(0, t2onFrame),true);
		}
	}
	//////////////////////////////////////////////////////////////////////
	/// HELPER methods
	//////////////////////////////////////////////////////////////////////
	
	private void removePeripheralKinematics() 
	{
		// Labels are matched from trial 0 only and without regard to case, so any label starting
		// with the active arm's L1 or L2 name is kept in its original spelling.
		ArrayList<String> alKeepKinematics= new ArrayList<String>();
		String strL1= (m_Exam.getActiveArm()+"_L1").toLowerCase();
		String strL2= (m_Exam.getActiveArm()+"_L2").toLowerCase();
		for (Kinematics kinematics : m_Exam.getTrial(0).getKinematics())
		{
			String label= kinematics.getLabel().toLowerCase(); 
			if (label.startsWith(strL1) || label.startsWith(strL2))
				alKeepKinematics.add(kinematics.getLabel());
		}
		alKeepKinematics.add("cursor_x");
		alKeepKinematics.add("cursor_y");
		removeUnusedKinematics(alKeepKinematics, true);
	}

	private void removeUnusedKinematics(List<Trial> trials) 
	{
		ArrayList<String> alKeepKinematics= new ArrayList<String>();
		// After the speeds are derived, only the hand speed and the cursor position are needed.
		alKeepKinematics.add(m_Exam.getActiveArm()+"_HandSpeed");
		alKeepKinematics.add("cursor_x");
		alKeepKinematics.add("cursor_y");
		
		removeUnusedKinematics(m_Exam, alKeepKinematics, true);
		// Split and appended trials are handled as well as the exam itself, since these can be
		// separate Trial objects.
		removeUnusedKinematics(trials.toArray(new Trial[0]), alKeepKinematics, true);
	}

}
