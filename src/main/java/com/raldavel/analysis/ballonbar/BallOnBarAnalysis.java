/*
 * Computes ball-on-bar measures for each selected trial of an exam and stores them in parameter
 * groups named TRIAL_1, TRIAL_2 and so on. analyze_impl picks the trials, derives hand-speed
 * channels, reads the dominant arm from the patient, and calls analyzeTrial once per trial.
 * analyzeTrial first fills the two shared Reach lists from the trial's events. Every calculate
 * method then reads those lists, so they must be rebuilt before any measure is taken for a trial.
 * getExamCSVMappers and createReportFeatures map the stored group and parameter names to export
 * columns and report features.
 */
package com.raldavel.analysis.ballonbar;

import com.raldavel.analysis.AnalysisException;
import com.raldavel.analysis.Analyzer;
import com.raldavel.analysis.ImageCreator;
import com.raldavel.analysis.csv.CSVMapper;
import com.raldavel.analysis.csv.CSVResultsDataMapper;
import com.raldavel.analysis.utils.DeriveChannels;
import com.raldavel.analysis.utils.EventHelper;
import com.raldavel.analysis.utils.TrialHelper;
import com.raldavel.database.DBFile;
import com.raldavel.database.Patient;
import com.raldavel.exam.Exam;
import com.raldavel.exam.ExamEvent;
import com.raldavel.exam.Parameter;
import com.raldavel.exam.ParameterGroup;
import com.raldavel.exam.Point3D;
import com.raldavel.exam.PositionData;
import com.raldavel.exam.Trial;
import com.raldavel.resources.Strings;
import com.raldavel.util.Arm;
import com.raldavel.util.Log;
import com.raldavel.util.collections.BKINArrayList;
import com.raldavel.util.math.ArrayOps;
import com.raldavel.util.math.ButterworthFilter;
import com.raldavel.util.math.Extrema;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Ball-on-bar analysis
 *
 */
public class BallOnBarAnalysis extends Analyzer
{

    public static final int ANALYSIS_VERSION = 7;
	public static final String strANALYSIS_FILE = "analysis.c3d";

    /**
     * The patient's HANDEDNESS field decides the dominant arm. It may be null here, but
     * analyze_impl then throws before any trial is analyzed.
     */
    private Patient m_patient;
    /**
     * Segments that run from each non-central _TARGET_ON event to the next FAIL event or to the
     * end of the trial. They are rebuilt for every trial and drive the ball speed, hand speed,
     * peak, bar and bias measures.
     */
    private ArrayList<Reach> m_alAnalyzableChunks;
    /**
     * Segments that run from a target's _TARGET_ON event to its own _TARGET_HELD event. They are
     * rebuilt for every trial and drive the score, movement time and reaction time.
     */
    private ArrayList<Reach> m_alSuccessfulReaches;
    /**
     * Set in analyze_impl before any trial is analyzed. Only the two bias measures read them.
     */
    private Arm m_Dominant, m_NDominant;

 	/**
 	 * A reach is dropped from the reaction-time difference when either hand's reaction time, in
 	 * seconds, is below this value.
 	 */
 	private static final double kMIN_ACCEPTABLE_REACH_TIME_S = 0.13;
    /**
     * extractAnalyzableTime discards segments shorter than this many seconds.
     */
    private static final double kMIN_ANALYSIS_DURATION_FOR_REACH = 0.1;
    /**
     * Matched without regard to case. Each event with this label counts as one drop and closes an
     * analyzable segment.
     */
    private static final String FAIL_EVENT_NAME = "FAIL";
    /**
     * Seconds returned when TP_TABLE gives no run time or the trial protocol index is below 1.
     */
    private static final double DEFAULT_TRIAL_DURATION = 60;

    // constructor
    public BallOnBarAnalysis(Patient pat, DBFile dbf) 
    {
        super(dbf);
        m_patient = pat;
    }

    /**
     * Builds the column list for trials 1 to 3, each column tied to one parameter in group
     * TRIAL_n. Drop columns appear only for trials 2 and 3, because analyzeTrial adds DROPS only
     * when the trial index is above 0. The reaction-time column appears only for trial 1. That
     * gives 16 columns for trial 1 and 17 each for trials 2 and 3, so 50 in all.
     * ABS_HAND_SPEED_DIFFERENCE and TARGET_TIMEOUT_S are stored but have no column here.
     */
    @Override
    public CSVMapper[] getExamCSVMappers() 
    {
        ArrayList<CSVResultsDataMapper> mappers = new ArrayList<>();

        for (int n=1; n <=3; n++) {
            mappers.add(new CSVResultsDataMapper(n + "-Targets complete (#)", "TRIAL_" + n, "SCORE"));

            if (n != 1) {
                mappers.add(new CSVResultsDataMapper(n + "-Drops (#)", "TRIAL_" + n, "DROPS"));
                mappers.add(new CSVResultsDataMapper(n + "-Drops/Targets (#/#)", "TRIAL_" + n, "DROPS_PER_HITS"));
            }
            mappers.add(new CSVResultsDataMapper(n + "-Time to target (s)", "TRIAL_" + n, "MEAN_MOVEMENT_TIME"));
            mappers.add(new CSVResultsDataMapper(n + "-Ball speed (m/s)", "TRIAL_" + n, "MEAN_BALL_SPEED"));
            mappers.add(new CSVResultsDataMapper(n + "-Right hand speed (m/s)", "TRIAL_" + n, "MEAN_HAND_SPEED_RIGHT"));
            mappers.add(new CSVResultsDataMapper(n + "-Left hand speed (m/s)", "TRIAL_" + n, "MEAN_HAND_SPEED_LEFT"));
            mappers.add(new CSVResultsDataMapper(n + "-Right hand speed peaks (#)", "TRIAL_" + n, "HAND_SPEED_MAXIMA_RIGHT"));
            mappers.add(new CSVResultsDataMapper(n + "-Left hand speed peaks (#)", "TRIAL_" + n, "HAND_SPEED_MAXIMA_LEFT"));
            mappers.add(new CSVResultsDataMapper(n + "-Mean bar tilt (rad)", "TRIAL_" + n, "BAR_ANGLE_MEAN"));
            mappers.add(new CSVResultsDataMapper(n + "-Bar tilt stdev (rad)", "TRIAL_" + n, "BAR_ANGLE_STDEV"));
            mappers.add(new CSVResultsDataMapper(n + "-Bar length variability (%)", "TRIAL_" + n, "BAR_LENGTH_VARIABILITY"));

            if (n == 1) {
                mappers.add(new CSVResultsDataMapper(n + "-Reaction time: abs diff (s)", "TRIAL_" + n, "MEAN_REACTION_TIME_DIFF"));
            }
            mappers.add(new CSVResultsDataMapper(n + "-Hand speed diff (%)", "TRIAL_" + n, "NORM_ABS_HAND_SPEED_DIFFERENCE"));
            mappers.add(new CSVResultsDataMapper(n + "-Hand speed peaks bias", "TRIAL_" + n, "HAND_SPEED_PEAK_BIAS"));
            mappers.add(new CSVResultsDataMapper(n + "-Hand path length bias", "TRIAL_" + n, "HAND_PATH_LENGTH_BIAS"));
            mappers.add(new CSVResultsDataMapper(n + "-Failed to contact target (#)", "TRIAL_" + n, "FAILED_TO_CONTACT"));
            mappers.add(new CSVResultsDataMapper(n + "-Failed to stabilize at target (#)", "TRIAL_" + n, "TIMEOUTS"));
        }

        // The array handed in sets the runtime element type to CSVResultsDataMapper.
        // createReportFeatures depends on that when it casts the result back.
        return mappers.toArray(new CSVResultsDataMapper[0]);
    }

    /**
     * Used to specify additional 'notes' for a column (exam).
     * @param file
     * @param results
     * @return Notes string for the column
     */
    @Override
    public String getNotesForCSV(DBFile file, Trial results)
    {
        // Results without SET_FEATURES:PERCENT_COMPLETE, and calls with a null file or null
        // results, get an empty note.
        if(file == null || results == null || !results.containsParameter("SET_FEATURES", "PERCENT_COMPLETE"))
        {
            return "";
        }

        // Exams whose Dex version compares at or above 3.7.0 never get a note.
        int dexVersion = file.getBasicExamInfo().getDexVersionForCompare();
        int alarmFixVersion = DBFile.ExamInfo.versionToCompareInt("3.7.0");
        if(dexVersion >= alarmFixVersion)
        {
            return "";
        }

        // Returns the note for the first trial whose mean movement time exceeds its target
        // timeout. For example, a mean of 11.2 s against a 10 s timeout returns the note.
        // analyzeTrial stores TARGET_TIMEOUT_S in every group where it stores MEAN_MOVEMENT_TIME,
        // so the second lookup is expected to find it.
        for (int n=1; n<= 3; n++)
        {
            String group = "TRIAL_" + n;

            if(results.containsGroup(group) && results.containsParameter(group, "MEAN_MOVEMENT_TIME"))
            {
                double meanMovementTime = results.getParameter(group, "MEAN_MOVEMENT_TIME").getNumericValue();
                double targetTimeout = results.getParameter(group, "TARGET_TIMEOUT_S").getNumericValue();

                if(meanMovementTime > targetTimeout)
                {
                    return Strings.getString("csv.notes.bob.mean.movement.time");
                }
            }
        }

        return "";
    }

    /**
     * Checks the preconditions: at least one trial must survive filtering, and a patient must be
     * given. It then prepares the channels and analyzes each trial into its own numbered group.
     * The dominant arm has to be set before analyzeTrial, because the bias measures read it.
     */
    @Override
    protected Trial analyze_impl()
    {
        ArrayList<Trial> alTrials = getTrialsToAnalyze(m_Exam);
        
        if (alTrials.isEmpty())
        {
           throw new AnalysisException("not.enough.data");
        }
        
        if (m_patient == null)
        {
            throw new AnalysisException("No patient given so Dominant arm could not be determined.");
        }
        
        // The handedness string gives the dominant arm, and the non-dominant arm is its opposite.
        m_Dominant = Arm.stringToArm(m_patient.getValue(Patient.Field.HANDEDNESS));
        m_NDominant = Arm.opposite(m_Dominant);
        
        // Add hand speed kinematic channels.
        alTrials.forEach((trial1) -> DeriveChannels.addHandSpeeds(m_Exam, trial1, false, true, true));
        // Gaze events are removed before any Reach is built. This keeps the event sequences that
        // getSuccessfulReaches and extractAnalyzableTime walk free of gaze labels.
        EventHelper.removeGazeEvents(m_Exam);

        // Only these four kinematic channels are kept. The Reach constructor and the speed methods
        // read exactly these names, so removing one here would break those lookups.
        ArrayList<String> alKeepKinematics = new ArrayList<>();
        alKeepKinematics.add("right_HandSpeed");
        alKeepKinematics.add("left_HandSpeed");
        alKeepKinematics.add("x_ball_pos");
        alKeepKinematics.add("y_ball_pos");
        removeUnusedKinematics(alKeepKinematics, true);
        
        // Create trial to hold analysis results and coordinate results
        Trial results = new Trial();
        
    	// Group numbers follow each trial's position in the filtered list, not its original index
    	// in the exam. A null trial still adds an empty group, which keeps the numbering intact.
    	for (int n=0; n<alTrials.size(); n++)
    	{
    		Trial trial = alTrials.get(n);
    		ParameterGroup resultsGroup = new ParameterGroup("TRIAL_"+(n+1), "Trial "+(n+1)+" results.");
    		
    		if (trial != null)
    		{
                // The skip count is an index into m_alSuccessfulReaches. It applies only to the
                // movement time and the reaction-time difference; the score still counts every
                // reach.
                int ignoreTargets = (n == 0) ? 4 : 0; // Ignore the first 4 targets in trial 1
    			analyzeTrial(resultsGroup, trial, ignoreTargets, n);
    		}
    		
    		results.addGroup(resultsGroup);
    	} 

        return results;
    } // analyze() 
    
    /**
     * 
     * @param exam The Exam to grab trials from
     * @return An array of valid trials to analyze
     */
    static ArrayList<Trial> getTrialsToAnalyze(Exam exam)
    {
        // Only trial 0 is checked for a ball position channel, and the missing x and y channels
        // are generated for the whole exam. If generation fails, the error is logged and the
        // trials are still returned, without the ball channels.
        try
        {
            if(!exam.getTrial(0).containsKinematics("x_ball_pos"))
            {
                BallPositionChannelCreator.createMissingChannels(exam, new String[] {"x_ball_pos", "y_ball_pos"});
            }
        }
        catch (Exception ex)
        {
            Log.get().error("Error trying to generate ball position data from vcodes.", ex);
        }

        // The trials are copied into a growable list so that rejected ones can be removed.
        BKINArrayList<Trial> alTrials = new BKINArrayList<>(Arrays.asList(exam.getTrials()));

        String strCode = exam.getFile().getBasicExamInfo().getProtocolCode();
        String strProtocol = exam.getFile().getBasicExamInfo().getProtocol();

        // When the protocol code contains "3" or the protocol name contains "three", every trial
        // protocol is kept. Otherwise only trial protocols 1, 2 and 4 remain.
        if(!strCode.contains("3") && !strProtocol.toLowerCase().contains("three"))
        {
            // Remove rhythmic trials & paused trials
            List<Integer> tps = new ArrayList<>();
            tps.add(1);
            tps.add(2);
            tps.add(4);
            // The loop runs backwards so each removal shifts only indices it has already visited.
            // Each trial must have at least one event, because the last event's label is read.
            for (int n=alTrials.size() - 1; n >= 0; n--)
            {
                ExamEvent[] events = alTrials.get(n).getExamEvents();

                // If it ends with a paused event or the TP is irrelevant, remove it
                if (events[events.length - 1].getLabel().equals("TASK_PAUSED")
                        || !tps.contains(TrialHelper.getTrialProtocolIdx(alTrials.get(n))))
                {
                    alTrials.remove(n);
                }
            } // for n
        } // if
        else
        {
            // Remove paused trials only
            for (int n=alTrials.size() - 1; n >= 0; n--)
            {
                // If it ends in a paused event, remove
                ExamEvent[] events = alTrials.get(n).getExamEvents();
                if (events[events.length - 1].getLabel().equals("TASK_PAUSED"))
                {
                    alTrials.remove(n);
                }
            } // for n
        }
        
        return alTrials;
    }

    // analyze a single trial
    private void analyzeTrial(ParameterGroup results, Trial trial, int nIgnoreTargetCount, int nTrialNumber)
    {
        // Both lists must be filled before any of the measures below, since they all read these
        // fields instead of taking the trial.
        m_alSuccessfulReaches = getSuccessfulReaches(trial);
    	m_alAnalyzableChunks = extractAnalyzableTime(trial);

        int score = m_alSuccessfulReaches.size();

        results.addMeasure(new Parameter("SCORE", score, "Total targets reached - Score"), "#");
        results.addMeasure(new Parameter("FAILED_TO_CONTACT", getNoContacts(trial), "Total targets not contacted - Unreached"), "#");
        results.addMeasure(new Parameter("TIMEOUTS", getTimeoutCount(trial), "Total targets timed out - Time outs"), "#");

    	if(nTrialNumber > 0)
        {
            int drops = calculateDrops(trial);
            // With a score of zero, the raw drop count is stored. For example, 3 drops and 0 hits
            // give 3, while 3 drops and 6 hits give 0.5.
            double dropsPerHit = score == 0 ? drops : (double)drops / (double)score;

            results.addMeasure(new Parameter("DROPS", drops, "Total times the ball fell off the bar - Drops"), "#");
            results.addMeasure(new Parameter("DROPS_PER_HITS", dropsPerHit, "Balls dropped / targets reached - Drops / Hits"), "#");
        }

        // Movement time comes from the successful reaches; ball and hand speed come from the
        // analyzable segments.
        double meanMovementTimePerTarget = calculateMeanTimeToHitTarget(trial, nIgnoreTargetCount);
        double meanBallSpeed = calculateMeanBallSpeed();

        results.addMeasure(new Parameter("MEAN_MOVEMENT_TIME", meanMovementTimePerTarget, "Mean movement time per target - RT+MT"), "s");
        results.addMeasure(new Parameter("MEAN_BALL_SPEED", meanBallSpeed, "Mean speed of the ball during the trial - Ball speed"), "m/s");
        results.addMeasure(new Parameter("MEAN_HAND_SPEED_RIGHT", calculateMeanHandSpeed(Arm.RIGHT),
                "Mean speed of the right hand during the trial - Hand speed"), "m/s");
        results.addMeasure(new Parameter("MEAN_HAND_SPEED_LEFT", calculateMeanHandSpeed(Arm.LEFT),
                "Mean speed of the left hand during the trial - Hand speed"), "m/s");
        results.addMeasure(new Parameter("HAND_SPEED_MAXIMA_RIGHT", calculateHandSpeedMaximaCount(Arm.RIGHT),
                "Number of right hand speed peaks - Hand speed peaks"), "#");
        results.addMeasure(new Parameter("HAND_SPEED_MAXIMA_LEFT", calculateHandSpeedMaximaCount(Arm.LEFT),
                "Number of right hand speed peaks - Hand speed peaks"), "#");

        double[] barAngle = calculateBarAngle();
        // One sample statistics object supplies both the mean and the spread of every bar-angle
        // frame in the trial.
        ArrayOps.StandardDeviation standardDeviation = ArrayOps.stdSample(barAngle);

        double meanBarAngle = standardDeviation.m_fMean;
        double stddevBarAngle = standardDeviation.m_fStdev;
        double barLengthCovariance = calculateBarLengthCovariance();

        results.addMeasure(new Parameter("BAR_ANGLE_MEAN", meanBarAngle,
                "Mean bar angle throughout the trial"), "rad");
        results.addMeasure(new Parameter("BAR_ANGLE_STDEV", stddevBarAngle,
                "Standard deviation of the bar angle throughout the trial"), "");
        results.addMeasure(new Parameter("BAR_LENGTH_VARIABILITY", barLengthCovariance,
                "Stdev of bar length / Mean bar length"), "%");

        // The first value is the raw mean gap between the hands in m/s. The second is that gap as
        // a percentage of the mean speed of both hands.
        double meanHandSpeedDifference = calculateMeanHandSpeedDifference();
        double absHandSpeedDifference = calculateAbsHandSpeedDifference();

        double handSpeedPeaksBias = getHandSpeedPeaksBias();
        double handPathLengthBias = calculateHandPathLengthBias();

        results.addMeasure(new Parameter("ABS_HAND_SPEED_DIFFERENCE", meanHandSpeedDifference,
                "Mean of the absolute value of hand speed differences - Difference in hand speed"), "m/s");
        results.addMeasure(new Parameter("NORM_ABS_HAND_SPEED_DIFFERENCE", absHandSpeedDifference, ""), "");
        results.addMeasure(new Parameter("HAND_SPEED_PEAK_BIAS", handSpeedPeaksBias,
                "Bias in hand speed peaks - (dom-ndom)/(dom+ndom)"), "");
        results.addMeasure(new Parameter("HAND_PATH_LENGTH_BIAS", handPathLengthBias,
                "Bias in path length - (dom-ndom)/(dom+ndom)"), "");

        // The reaction-time difference is computed only for the first trial, matching the single
        // CSV column that getExamCSVMappers builds for it.
        if (nTrialNumber == 0)
        {
            // Reaction time difference is only computed for the first trial
            double meanReactionTimeDiff = calculateReactionTimeDiff(nIgnoreTargetCount);
            results.addMeasure(new Parameter("MEAN_REACTION_TIME_DIFF", meanReactionTimeDiff,
                    "Mean difference reaction times per hand - RT diff"), "s");
        }

        // Stored so getNotesForCSV can compare each trial's mean movement time against it.
        results.addMeasure(new Parameter("TARGET_TIMEOUT_S", getLevelTargetTimeoutDuration(trial),
                "Time in seconds for a target to timeout"), "s");
    }

    /**
     * One time window of a trial, cut out as a sub-trial. For each arm it holds the hand-speed
     * extrema and the hand path length, computed once in the constructor and then read by the
     * analysis methods.
     */
    static class Reach
    {
        Trial m_subTrial;
        private HashMap<Arm, Extrema> m_hmExtrema = new HashMap<>();
        private HashMap<Arm, Double> m_hmPathLength = new HashMap<>();

        Reach(Trial trial, int startFrame, int endFrame)
        {
            // The sub-trial spans the given start and end frames of the source trial. Its own
            // frame indices are what Extrema and convertTimeToFrame use later.
            m_subTrial = trial.getSubTrial(startFrame, endFrame);

            // If the first event isn't ...TARGET_ON then there has been a gaze event inserted
            // The Extrema class doesn't seem to like this
            if(!m_subTrial.getExamEvent(0).getLabel().endsWith("_TARGET_ON"))
            {
                // Afterwards, event 0 is the one that calculateMeanTimeToHitTarget and
                // calculateReactionTimeForArm treat as target onset.
                m_subTrial.removeExamEvent(0);
            }

            double[] right = m_subTrial.getKinematics("right_HandSpeed").getValues();
            double[] left = m_subTrial.getKinematics("left_HandSpeed").getValues();

            // Both speed arrays are passed through setValuesBelow with 0.000001 before the Extrema
            // objects are built from them.
            ArrayOps.setValuesBelow(right, 0.000001, 0.000001);
            ArrayOps.setValuesBelow(left, 0.000001, 0.000001);

            m_hmExtrema.put(Arm.RIGHT, new Extrema(right));
            m_hmExtrema.put(Arm.LEFT, new Extrema(left));

            // Going to pull hand path lengths here since we needed the subtrial, and
            // its only done once
            m_hmPathLength.put(Arm.RIGHT, m_subTrial.getPositionData(Arm.RIGHT).getDistanceTraveled(0, m_subTrial.getFrameCount()));
            m_hmPathLength.put(Arm.LEFT, m_subTrial.getPositionData(Arm.LEFT).getDistanceTraveled(0, m_subTrial.getFrameCount()));
        }
    }

    /**
     * Each non-central _TARGET_ON event starts a candidate reach named by its label prefix before
     * the first underscore. The inner loop moves the shared index forward until that target's
     * _TARGET_HELD. For example, A_TARGET_ON, A_TARGET_REACHED, A_TARGET_HELD, B_TARGET_ON, FAIL
     * gives one reach for A. For B, FAIL breaks the match, the index steps back, and the outer
     * loop looks at FAIL again without making a reach.
     */
    private ArrayList<Reach> getSuccessfulReaches(Trial completeTrial)
    {
        BKINArrayList<Reach> alSubTrials = new BKINArrayList<>();

        ExamEvent[] events = completeTrial.getExamEvents();
        for (int n=0; n<events.length; n++)
        {
            // Skip the central target for the first trial
            if (eventStartsWith(events[n], "CENTRAL")) continue;

            if (eventEndsWith(events[n], "_TARGET_ON"))
            {
                int startFrame = completeTrial.convertTimeToFrame(events[n]);

                // Get the name of the target based on this event's name
                String strEventName = events[n].getLabel();
                String targetName = strEventName.substring(0, strEventName.indexOf('_'));

                boolean bEndFound = false;
                for (n=n+1; n < events.length; n++)
                {
                    // If the labels no longer match, then we have encountered some sort of failure for this target
                    if (!eventStartsWith(events[n], targetName))
                    {
                        // Stepping back undoes the outer loop's increment, so the mismatching
                        // event, which may itself be a new _TARGET_ON, is examined again.
                        n--; // Let the outer loop deal with this event
                        break;
                    }
                    // Check for the end of the reach
                    if (eventEndsWith(events[n], "_TARGET_HELD"))
                    {
                        bEndFound = true;
                        break;
                    }
                }

                // If the events run out before _TARGET_HELD, no reach is added.
                if (bEndFound)
                {
                    int endFrame = completeTrial.convertTimeToFrame(events[n]);
                    alSubTrials.add(new Reach(completeTrial, startFrame, endFrame));
                }
            }

        }

        return alSubTrials;
    }

    /**
     * Counts every event ending in _TIMEOUT; this check does not exclude central targets. It also
     * counts each non-central _ON event that directly follows a non-central _REACHED or _EXITED
     * event. For example, A_TARGET_REACHED followed by B_TARGET_ON adds one. The loop starts at
     * index 1 so the previous event always exists, which means event 0 is never counted.
     */
    private int getTimeoutCount(Trial completeTrial)
    {
        ExamEvent[] events = completeTrial.getExamEvents();

        int timeouts = 0;

        for(int n = 1;n < events.length;n++)
        {
            if(eventEndsWith(events[n], "_TIMEOUT"))
            {
                timeouts++;
            }

            // Look for when a targets turns on unless it is a central target, or continues on its target after before
            // This is pretty unlikely, thus considered a timeout - this is to check for old timeout bug
            if(!eventStartsWith(events[n], "CENTRAL") && eventEndsWith(events[n], "_ON"))
            {
                if(!eventStartsWith(events[n - 1], "CENTRAL") && (eventEndsWith(events[n - 1], "_REACHED") || eventEndsWith(events[n - 1], "_EXITED")))
                {
                    timeouts++;
                }
            }
        }

        return timeouts;
    }

    /**
     * Counts the targets that timed out with no event between turning on and timing out. For
     * example, B_TARGET_ON followed directly by B_TARGET_TIMEOUT adds one.
     */
    private int getNoContacts(Trial completeTrial)
    {
        ExamEvent[] events = completeTrial.getExamEvents();

        int notTouched = 0;

        for(int n = 1;n < events.length;n++)
        {
            if(eventEndsWith(events[n], "_TIMEOUT") && eventEndsWith(events[n - 1], "_ON"))
            {
                notTouched++;
            }
        }

        return notTouched;
    }

    /**
     * Each non-central _TARGET_ON starts a segment that ends at the next FAIL event, or at the
     * trial's last frame if no FAIL follows. The inner loop shares the index, so any _TARGET_ON
     * events before that FAIL start no segment of their own. If no FAIL follows, the index reaches
     * the end and no further segments start.
     */
    static ArrayList<Reach> extractAnalyzableTime(Trial completeTrial)
    {
        BKINArrayList<Reach> alSubTrials = new BKINArrayList<>();

        ExamEvent[] events = completeTrial.getExamEvents();
        for (int n=0; n<events.length; n++)
        {
            // Skip the central target for the first trial
            if (eventStartsWith(events[n], "CENTRAL")) continue;

            if (eventEndsWith(events[n], "_TARGET_ON"))
            {
                int startFrame = completeTrial.convertTimeToFrame(events[n]);
                int endFrame = completeTrial.getFrameCount(); // In case we don't find end

                PO: for (n=n+1; n < events.length; n++)
                {
                    if (isFailEvent(events[n])) 
                    {
                        endFrame = completeTrial.convertTimeToFrame(events[n]);
                        break PO;
                    }
                }

                // For example, at 100 frames per second, an onset at frame 200 and a FAIL at frame
                // 205 give 0.05 s, so the segment is discarded.
                double reachDuration = (endFrame - startFrame) / completeTrial.getFrameRate();
                if (!(reachDuration < kMIN_ANALYSIS_DURATION_FOR_REACH))
                {
                    alSubTrials.add(new Reach(completeTrial,startFrame,endFrame));
                }

            }

        }

        return alSubTrials;
    }
  
    /**
     * Every FAIL event in the trial counts, including those before the first target turns on.
     */
    private int calculateDrops(Trial trial) 
    {
        int drops = 0;
        
        for (ExamEvent event : trial.getExamEvents())
        {
            if (isFailEvent(event))
                drops++;
        }
        
        return drops;
    }

    /**
     * Looks up the run-time column of TP_TABLE in the exam's common info under either spelling. It
     * then indexes that column by the trial's 1-based protocol index, so protocol 2 reads element
     * 1.
     */
    private double getExpectedTrialDuration(Trial trial)
    {
        // Get the duration of a trial for the specified TP, default to 60 secs
        double[] run_durations;
        if(m_Exam.getCommonInfo().containsParameter("TP_TABLE", "RUN TIME"))
        {
            run_durations = m_Exam.getCommonInfo().getParameter("TP_TABLE", "RUN TIME").getFloatData();
        }
        else if(m_Exam.getCommonInfo().containsParameter("TP_TABLE", "RUNTIME"))
        {
            run_durations = m_Exam.getCommonInfo().getParameter("TP_TABLE", "RUNTIME").getFloatData();
        }
        else
        {
            Log.get().warn("Could not determine trial duration - assuming default of 60s");
            return DEFAULT_TRIAL_DURATION;
        }

        int tp = TrialHelper.getTrialProtocolIdx(trial);

        if(tp < 1)
        {
            Log.get().warn("Could not determine trial duration - assuming default of 60s");
            return DEFAULT_TRIAL_DURATION;
        }

        return run_durations[tp-1];
    }

    // Get the average time to hit a target within a given trial
    private double calculateMeanTimeToHitTarget(Trial trial, int nIgnoreTargetCount)
    {
        // With no successful reach at all, the expected full trial duration is returned instead of
        // a mean.
        if (m_alSuccessfulReaches.size() == 0)
        {
            return getExpectedTrialDuration(trial);
        }

        // Grab the event times right off the top
        double movementTime = 0.0f;
        int hitCount = 0;
        // If the skip count is at least the number of reaches, the loop does nothing and hitCount
        // stays 0.
        for (int n=nIgnoreTargetCount; n<m_alSuccessfulReaches.size(); n++)
        {
            ExamEvent[] events = m_alSuccessfulReaches.get(n).m_subTrial.getExamEvents();
            // Some of the reaches generally have a 'x_ON' event for some reason... it is an artifact from alignment
            if(events.length < 2)
            {
                continue;
            }
            movementTime += (events[1].getTime() - events[0].getTime());
            hitCount++;
        }

        // Add on the time for any timeouts that we encountered
        int timeoutCount = 0;
        if (m_Exam.getCommonInfo().getSoftwareVersionNum() >= 3.7)
        {
            timeoutCount = getTimeoutCount(trial);
            if (timeoutCount > 0 && trial.containsParameter("TP_TABLE", "MAX_WAIT_TIME"))
            {
                // Find out how long we wait for a target to timeout
                double maxTimeForLevel = getLevelTargetTimeoutDuration(trial);
                movementTime += timeoutCount * maxTimeForLevel;
            }
        }

        // When nothing was counted, the expected trial duration is returned, which also avoids
        // dividing by zero.
        return ((hitCount + timeoutCount) == 0) ? getExpectedTrialDuration(trial) : (movementTime / (hitCount + timeoutCount));
    }

    /**
     * Reads MAX_WAIT_TIME from the trial's own TP_TABLE, indexed by the 1-based protocol index.
     * The stored value is divided by 1000, so 8000 gives 8.0 s. Without that parameter, 10 s is
     * assumed.
     */
    private double getLevelTargetTimeoutDuration(Trial trial)
    {
        if (trial.containsParameter("TP_TABLE", "MAX_WAIT_TIME"))
        {
            int tp_row = TrialHelper.getTrialProtocolIdx(trial) - 1;
            double[] waitTimes = trial.getParameter("TP_TABLE", "MAX_WAIT_TIME").getFloatData();

            return waitTimes[tp_row] / 1000.0;
        }

        return 10.0;
    }

    /**
     * The x and y ball positions of each segment are filtered forward and backward with a
     * Butterworth filter. Speed is taken from frame-to-frame differences and averaged over every
     * valid pair. For example, at 1000 Hz, steps of 0.0003 m in x and 0.0004 m in y give 0.3 and
     * 0.4 m/s, so a speed of 0.5 m/s.
     */
    private double calculateMeanBallSpeed()
    {
        if (m_alAnalyzableChunks.size() == 0)
        {
            return Double.NaN;
        }

        double total = 0.0;
        int count = 0;
        // A single frame time, taken from the first segment, is used for every segment.
        double frameTime = 1.0 / m_alAnalyzableChunks.get(0).m_subTrial.getFrameRate();

        for (Reach reach: m_alAnalyzableChunks)
        {
            ButterworthFilter filter = new ButterworthFilter(reach.m_subTrial.getFrameRate(), reach.m_subTrial.getKinematics("x_ball_pos").getValues());
            double[] x = filter.doublePassFilter();
            filter = new ButterworthFilter(reach.m_subTrial.getFrameRate(), reach.m_subTrial.getKinematics("y_ball_pos").getValues());
            double[] y = filter.doublePassFilter();

            for(int n = 1;n < x.length;n++)
            {
                // Pairs where either x sample is exactly 0 are skipped and left out of the count.
                if(x[n] == 0 || x[n-1] == 0)
                {
                    continue;
                }

                double vx = (x[n] - x[n - 1]) / frameTime;
                double vy = (y[n] - y[n - 1]) / frameTime;
                total += Math.sqrt(vx * vx + vy * vy);
                count++;
            }
        }

        return count == 0 ? Double.NaN : (total / count);
    }

    /**
     * Sums the maxima count of this arm's hand speed over every segment. The result is returned as
     * a double so that NaN can mark a trial with no segments.
     */
    private double calculateHandSpeedMaximaCount(Arm arm)
    {
        if (m_alAnalyzableChunks.size() == 0)
        {
            return Double.NaN;
        }
        
        int count = 0;
        
        for (Reach reach: m_alAnalyzableChunks)
        {
            count += reach.m_hmExtrema.get(arm).getMaxCount();
        }
        
        return count;
    }
    
    /**
     * Total path length divided by total duration, so longer segments weigh more. For example, 0.6
     * m over 2 s plus 0.3 m over 1 s gives 0.9 / 3 = 0.3 m/s.
     */
    private double calculateMeanHandSpeed(Arm arm)
    {
        if (m_alAnalyzableChunks.size() == 0)
        {
            return Double.NaN;
        }

        double sumLengths = 0.0;
        double sumDurations = 0.0;

        for(Reach reach : m_alAnalyzableChunks)
        {
            sumLengths += reach.m_hmPathLength.get(arm);
            sumDurations += reach.m_subTrial.getDurationS();
        }

        return sumLengths / sumDurations;
    }

    /**
     * One angle per frame, concatenated over all segments. The angle is that of the vector from
     * the left hand to the right hand in the x-y plane, so it is 0 when the right hand lies
     * straight along +x from the left. The array is sized by frame count, which assumes each
     * segment has one position per frame.
     */
    private double[] calculateBarAngle()
    {
        double[] barAngles = new double[getFrameCount(m_alAnalyzableChunks)];

        int insertIdx = 0;
        for (Reach reach: m_alAnalyzableChunks)
        {
            Point3D[] leftPos = reach.m_subTrial.getPositionData(Arm.LEFT).getPositions();
            Point3D[] rightPos = reach.m_subTrial.getPositionData(Arm.RIGHT).getPositions();

            for(int n = 0;n < leftPos.length;n++)
            {
                barAngles[insertIdx++] = Math.atan2(rightPos[n].y - leftPos[n].y, rightPos[n].x - leftPos[n].x);
            }
        }

        return barAngles;
    }

    /*
     * Returns the first local minimum before the hand first moves 10% of the total distance from the start
     * of the reach to reach the end of the reach. This is defended with - "I'm calling it."
     * Note: We use hand speed in this calculation without protecting from tiny bumps and bursts. The idea is that
     *       even with tiny bumps, the hand is at the same point in its trajectory, so the extrema detection should find
     *       the same local minima, resulting in the same RT.
     */
    private double calculateReactionTimeForArm(Reach reach, Arm arm)
    {
        // Event 0 is target onset and event 1 is the next event of the reach. Callers only pass
        // reaches with at least two events.
        ExamEvent[] events = reach.m_subTrial.getExamEvents();
        int startFrame = reach.m_subTrial.convertTimeToFrame(events[0]);
        int endFrame = reach.m_subTrial.convertTimeToFrame(events[1]);

        PositionData positionData = reach.m_subTrial.getPositionData(arm);
        Point2D.Double startPos = positionData.getPosition2D(startFrame);
        Point2D.Double endPos = positionData.getPosition2D(endFrame);

        // Distance between the start and end points
        double distance = startPos.distance(endPos);
        // The threshold is 10% of the straight-line distance between the onset and event-1
        // positions. For example, a 0.2 m reach gives 0.02 m.
        double thresholdDistance = distance * 0.1;

        // Find the first frame when the hand has traveled 10% of the reach.
        int nThresholdFrame = startFrame;
        // The scan runs to the end of the sub-trial's position data, not only to event 1. If no
        // frame passes the threshold, the threshold frame stays at the start frame.
        for(int nFrame = startFrame;nFrame < positionData.getLength();nFrame++)
        {
            if(positionData.getPoint(nFrame).distance(startPos) > thresholdDistance)
            {
                nThresholdFrame = nFrame;
                break;
            }
        }

        // No threshold frame inside the reach
        if(nThresholdFrame == positionData.getLength())
        {
            return Double.NaN;
        }

        // Find the last local minimum before nThresholdFrame
        int minimaFrame = 0;
        int[] minIndexes = reach.m_hmExtrema.get(arm).getMinIndexes();

        // Traverse the minima indexes backwards so we can break on the first index smaller than nThresholdFrame
        for(int m = minIndexes.length-1;m > -1;m--)
        {
            if(minIndexes[m] < nThresholdFrame)
            {
                minimaFrame = minIndexes[m];
                break;
            }
        }

        // The reaction time is measured from the time of the onset event.
        return reach.m_subTrial.convertFrameToTime(minimaFrame) - events[0].getTime();
    }

    /*
     * Returns the mean of the sum of differences between the reaction times for each hand
     */
    private double calculateReactionTimeDiff(int nIgnoreTargetCount)
    {
        double totalTimeDiff = 0.0;
        int count = 0;

        for(int n=nIgnoreTargetCount;n<m_alSuccessfulReaches.size();n++)
        {
            Reach reach = m_alSuccessfulReaches.get(n);
            if(reach.m_subTrial.getExamEvents().length < 2)
            {
                continue;
            }

            double rightRT = calculateReactionTimeForArm(reach, Arm.RIGHT);

            double leftRT = calculateReactionTimeForArm(reach, Arm.LEFT);

            // There is no normal reaction time...
            if(Double.isNaN(rightRT) || Double.isNaN(leftRT) || rightRT < kMIN_ACCEPTABLE_REACH_TIME_S || leftRT < kMIN_ACCEPTABLE_REACH_TIME_S)
            {
                continue;
            }

            totalTimeDiff += Math.abs(rightRT - leftRT);
            count++;
        }
        return count < 5 ? Double.NaN : totalTimeDiff / count;
    }

    // Get bar length meaning & variability
    private double calculateBarLengthCovariance()
    {
        double[] barLengths = new double[getFrameCount(m_alAnalyzableChunks)];

        int insertIdx = 0;
        for (Reach reach: m_alAnalyzableChunks)
        {
            Point3D[] leftPos = reach.m_subTrial.getPositionData(Arm.LEFT).getPositions();
            Point3D[] rightPos = reach.m_subTrial.getPositionData(Arm.RIGHT).getPositions();

            for(int n = 0;n < leftPos.length;n++)
            {
                barLengths[insertIdx++] = leftPos[n].toPoint().distance(rightPos[n].x, rightPos[n].y);
            }
        }

        ArrayOps.StandardDeviation barLengthStDev = ArrayOps.stdSample(barLengths);
        return barLengthStDev.getCovariance() * 100.0;	// We convert it to a percentage here
    }
    
    /**
     * Mean over all segment frames of the absolute difference between right and left hand speed.
     * It assumes both speed arrays of a segment have the same length.
     */
    private double calculateMeanHandSpeedDifference()
    {
        if (m_alAnalyzableChunks.size() == 0)
        {
            return Double.NaN;
        }
        
        double sum = 0.0;
        int frameCount = 0;
        
        for (Reach reach: m_alAnalyzableChunks)
        {
            double[] right = reach.m_subTrial.getKinematics("right_HandSpeed").getValues();
            double[] left = reach.m_subTrial.getKinematics("left_HandSpeed").getValues();
            
            for (int n=0; n<right.length; n++)
            {
                sum += Math.abs(right[n] - left[n]);
            }
            
            frameCount += right.length;
        }
        
        return (sum / frameCount);
    }

    /*
     * Attempt to normalize the differences in the hand speed so we can calculate a
     * comparable value when it typically averages over either 1 or 2 m/s.
     * We'll take the mean difference in speed and divide it by the mean speed.
     * Then just multiply that by 100 so that we know what % off hand speed was compared to
     * the mean. It's a judgment call if this is the right calculation for what we want to achieve.
     */
    private double calculateAbsHandSpeedDifference()
    {
        if (m_alAnalyzableChunks.size() == 0)
        {
            return Double.NaN;
        }

        double absDiffSpeed = 0.0;
        double sumSpeed = 0.0;

        int totalFrames = 0;

        for(Reach reach : m_alAnalyzableChunks)
        {
            double[] right = reach.m_subTrial.getKinematics("right_HandSpeed").getValues();
            double[] left = reach.m_subTrial.getKinematics("left_HandSpeed").getValues();

            for(int n = 0;n < right.length;n++)
            {
                absDiffSpeed += Math.abs(right[n] - left[n]);
                sumSpeed += (right[n] + left[n]);
            }

            totalFrames += right.length;
        }

        double meanDiffSpeed = absDiffSpeed / (double) totalFrames;
        // The divisor is doubled because sumSpeed holds both hands' samples for every frame.
        double meanSpeed = sumSpeed / (double) (totalFrames * 2);

        // Multiply it by 100 so that it has a range of [0, 100*]
        return (meanDiffSpeed / meanSpeed) * 100.0;
    }

    /*
     * Bias in hand speed peaks: (dom - ndom) / (dom + ndom)
     */
    private double getHandSpeedPeaksBias()
    {
        if (m_alAnalyzableChunks.size() == 0)
        {
            return Double.NaN;
        }

        double dom = calculateHandSpeedMaximaCount(m_Dominant);
        double nDom = calculateHandSpeedMaximaCount(m_NDominant);

        return (dom - nDom) / (dom + nDom);
    }

    /**
     * Same ratio as the peak bias, but using the path lengths summed over all segments. For
     * example, 1.2 m dominant and 0.8 m non-dominant give 0.4 / 2.0 = 0.2.
     */
    private double calculateHandPathLengthBias()
    {
        if (m_alAnalyzableChunks.size() == 0)
        {
            return Double.NaN;
        }

        double dom = 0.0, nDom = 0.0;

        for(Reach reach : m_alAnalyzableChunks)
        {
            dom += reach.m_hmPathLength.get(m_Dominant);
            nDom += reach.m_hmPathLength.get(m_NDominant);
        }

        return (dom - nDom) / (dom + nDom);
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
	
    /**
     * For each trial, adds the time elapsed after the central target was reached or timed out. The
     * total is divided by an estimate of 60 s per trial for three trials. For example, trials of
     * 70 s and 40 s with central events at 5 s give 65 + 35 = 100, and 100 / 180 ≈ 0.56.
     */
    @Override
    protected double getPercentComplete()
    {
        // We'll just check against the time that the trial should be running
        final double TIME_PER_TRIAL_ESTIMATE = 60;
        final double EST_TOTAL_TIME = TIME_PER_TRIAL_ESTIMATE * 3;
        double duration = 0;

        for(Trial trial : getTrialsToAnalyze(m_Exam))
        {
            int eventFrameReach = trial.getEventFrame("CENTRAL_TARGET_REACHED");
            int eventFrameTimeout = trial.getEventFrame("CENTRAL_TARGET_TIMEOUT");

            // A missing event yields -1, so the minimum is -1 whenever either event is missing. In
            // that case the maximum picks the one that was found. If neither is found, the loop
            // stops and later trials are not counted.
            int eventFrame = Math.min(eventFrameReach, eventFrameTimeout);
            // For all intents and purposes, we want to find the earliest frame
            if(eventFrame == -1) eventFrame = Math.max(eventFrameReach, eventFrameTimeout);
            // Give up, didn't find an event
            if(eventFrame < 0) break;

            // Add the duration
            duration += trial.getDurationS();

            // Look for an event that ends the trial
            duration -= trial.convertFrameToTime(eventFrame);
        }

        // You can be greater than 1 if you're in trial 2, but that is not a big deal
        return Math.min(1, duration / EST_TOTAL_TIME);
    }

    @Override
    protected ImageCreator getImageCreator()
    {
        return new BallOnBarImage();
    }

    /**
     * Copies each mapped result into the report group, renamed with the trial digit as a suffix;
     * for example, SCORE from TRIAL_2 becomes SCORE2. When fewer than three trials were analyzed,
     * the later groups are absent, so their mappers only log a warning.
     */
    @Override
    protected void createReportFeatures(ParameterGroup pg)
    {
        for(CSVResultsDataMapper mapper : (CSVResultsDataMapper[])getExamCSVMappers())
        {
            if(!m_results.containsParameter(mapper.getGroupName(), mapper.getParameterName()))
            {
                Log.get().warn("Expected parameter not found: " + mapper.getGroupName() + ":" + mapper.getParameterName());
                continue;
            }

            Parameter copy = m_results.getParameter(mapper.getGroupName(), mapper.getParameterName()).copy();
            String groupName = mapper.getGroupName();
            // The last character of TRIAL_n is the trial digit. This holds while n stays a single
            // digit, as it does for 1 to 3.
            char idx = groupName.charAt(groupName.length() - 1);
            copy.setName(mapper.getParameterName() + idx);

            pg.add(copy);
        }
    }

    /**
     * Sums the frame counts of all given segments. The result sizes the per-frame arrays for bar
     * angle and bar length.
     */
    private int getFrameCount(ArrayList<Reach> alReaches)
    {
        // Compute the number of frames in all reaches
        int frameCount = 0;
        for(Reach reach : alReaches)
            frameCount += reach.m_subTrial.getFrameCount();
        return frameCount;
    }
    
    /**
     * The label must equal FAIL exactly, ignoring case.
     */
    private static boolean isFailEvent(ExamEvent event)
    {
        return (event.getLabel().equalsIgnoreCase(FAIL_EVENT_NAME));
    }
    
    /**
     * Both label and prefix are upper-cased, so the match ignores case.
     */
    private static boolean eventStartsWith(ExamEvent event, String name)
    {
        return event.getLabel().toUpperCase().startsWith(name.toUpperCase());
    }
    
    /**
     * Both label and suffix are upper-cased, so "_target_on" matches "_TARGET_ON".
     */
    private static boolean eventEndsWith(ExamEvent event, String name)
    {
        return event.getLabel().toUpperCase().endsWith(name.toUpperCase());
    }
}
