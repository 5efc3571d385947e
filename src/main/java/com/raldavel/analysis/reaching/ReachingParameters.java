package com.raldavel.analysis.reaching;

import com.raldavel.analysis.AnalysisException;
import com.raldavel.analysis.utils.AnalysisConstants;
import com.raldavel.analysis.utils.TrialHelper;
import com.raldavel.exam.Exam;
import com.raldavel.exam.Parameter;
import com.raldavel.exam.ParameterGroup;
import com.raldavel.exam.Trial;
import com.raldavel.util.collections.BKINArrayList;
import com.raldavel.util.math.ArrayOps;
import com.raldavel.util.math.Percentile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * This class represents the reaching features, and organizes them by trial
 * protocol number. It has methods to export the parameters.
 *
 */
public class ReachingParameters implements AnalysisConstants {

    private Exam m_Exam;
    /**
     * Each ReachingParameter and CountByTrialProtocol registers itself in m_alAllParameters or
     * m_alAllCounts from its constructor. Both lists must therefore be declared above the fields
     * that create them, or registration will hit a null list during construction.
     */
    private BKINArrayList<ReachingTrialParameters> m_alTrials = new BKINArrayList<ReachingTrialParameters>();
    
    //Posture information
    private Percentile m_PosturePercentiles;
    private int m_nTotalPostureTrialCount;
    private int m_nValidPostureTrialCount;
    private double m_PostureLowThreshold;
    private double m_PostureHighThreshold;
    
    //Trial type, calculated from protocol code
    private boolean m_bIsROB = false;
    private boolean m_bIsROBFast = false;
    private boolean m_bIsVR = false;
    private boolean m_bIsVROB = false;
    private boolean m_bIsVROBFast = false;
    
    private double m_fFractionComplete;              //Between 0-1, amount of non-catch trials completed.
    int[] m_nAllTrialProtocols;                      //Target IDs in order as presented to Python
    
    //List of all parameters, used to add to Exam results
    ArrayList<ReachingParameter> m_alAllParameters = new ArrayList<ReachingParameter>();
    
    //Timing parameters
    ReachingParameter m_ReactionTimes = new ReachingParameter("Reaction time", "RT");                                               //Time taken to leave T1
    
    //Parameters based on first movement
    ReachingParameter m_FirstMovementMaxSpeed = new ReachingParameter("First movement max speed", "FMTmaxSP");                     //Maximum speed during first movement
    ReachingParameter m_FirstMovementDistance = new ReachingParameter("First movement distance", "FMTDist");                        //Distance traveled during first movement
    ReachingParameter m_FirstMovementDistanceError = new ReachingParameter("First movement distance error", "FMTDistErr");         //Error in distance traveled over distance to target
    ReachingParameter m_FirstMovementDirection = new ReachingParameter("First movement direction", "FMTDir");                       //Direction of movement at maximum speed during first movement
    ReachingParameter m_FirstMovementDirectionError = new ReachingParameter("Fist movement direction error", "FMTDirErr");          //Difference between angle to target and movement direction
    ReachingParameter m_FirstMovementMaxSpeedRatio = new ReachingParameter("First movement max speed ratio", "FMTMaxSPRatio");     //Ratio of maximum speed on first movement over entire movement
    
    //Parameters based on speed over entire movement
    ReachingParameter m_SpeedMaximaCount = new ReachingParameter("Speed maxima count", "NumMTmaxSP");                                       //Number of maxima in speed profile
    ReachingParameter m_MaximumSpeed = new ReachingParameter("Maximum speed", "MTMaxSP");                                                   //Maximum speed during whole movement
    ReachingParameter m_PathLength = new ReachingParameter("Path length", "PathLen");                                                       //Path length of movement, from start target to end target
    ReachingParameter m_PathLengthRatio = new ReachingParameter("Path length ratio", "PathLenRatio");                                       //Ratio of path length to distance from start target to end target
    ReachingParameter m_FirstMovementDistanceRatio = new ReachingParameter("First movement distance ratio", "FMTDistRatio");          //Ratio of distance travelled during first movement time/total time to the distance traveled over total distance covered by movement
    ReachingParameter m_MinMaxSpeedDifference = new ReachingParameter("Min max speed difference", "MinMaxSPDiff_mean");                  //Average minimum speed occurring between maximum movement speed minus the difference between adjacent minima and maxima
    ReachingParameter m_TotalMovementTime = new ReachingParameter("Total movement time", "TotalMT");
    ReachingParameter m_HitchCount = new ReachingParameter("Hitch count", "HitchCount");                                                         //Number of speed maxima which were "jumps" in the speed profile
    ReachingParameter m_FirstMovementIncorrect = new ReachingParameter("First movement incorrect", "FMTDirIncorrect", false);      //Whether the first movement from T1 had at some point an incorrect direction of movement
    ReachingParameter m_FirstMovementIncorrectTime = new ReachingParameter("First movement incorrec time", "FMTDirIncorrectTime");           //Amount of time after the first movement from T1 has the wrong direction of movement
    ReachingParameter m_WrongDirectionTime = new ReachingParameter("Wrong direction time", "WrongDirTime");                                //Amount of time after movement from T1 that the direction of movement lies outside of the area between the direction to T2 and the direction to T2rot
    
    //Counts of different reaching failures
    ArrayList<CountByTrialProtocol> m_alAllCounts = new ArrayList<CountByTrialProtocol>();
    CountByTrialProtocol m_noInitialStabilization = new CountByTrialProtocol("No T2 on count", "start_target_timeout_count");
    CountByTrialProtocol m_noMovementStart = new CountByTrialProtocol("No movement start", "no_movement_start_count");
    CountByTrialProtocol m_noMovementEnd = new CountByTrialProtocol("No movement end", "no_movement_end_count");
    CountByTrialProtocol m_falseStarts = new CountByTrialProtocol("False starts", "false_start_count");
    CountByTrialProtocol m_endTargetNotReached = new CountByTrialProtocol("Timeout reaching", "end_target_timeout_count");
    
    /**
     * Constructor to store m_Exam so that it can be accessed by all methods.
     *
     * @param exam - exam to which it is attached
     */
    ReachingParameters(Exam exam) {
        m_Exam = exam;
        String strCode = m_Exam.getCommonInfo().getProtocolCode();
        // For "n/a" every type flag stays false, so the default expected trial count and the plain
        // posture branch apply.
        if (!strCode.equals("n/a")) {
            m_bIsROB = strCode.startsWith("ROB");
            m_bIsROBFast = strCode.startsWith("ROBRT");
            m_bIsVR = strCode.startsWith("VR");
            m_bIsVROB = strCode.startsWith("VROB");
            m_bIsVROBFast = strCode.startsWith("VROBRT");
        }
    }
    
    /**
     * Sets the fraction completion, given the number of non-catch trials.
     *
     * @param nCount - number of non-catch trials
     */
    void setTrialsCount(int nCount) {
        double expectedTrials;
        // The checks run from most to least specific because the prefixes overlap. ROBRT also
        // starts with ROB, and VROB also starts with VR. VROBRT protocols fall into the VROB
        // branch.
        if (m_bIsROBFast) {
            expectedTrials = 3.0 * 8.0;
        } else if (m_bIsROB) {
            expectedTrials = 5.0 * 5.0;
        } else if (m_bIsVROB) {
            expectedTrials = 3.0 * 10.0;
        } else if (m_bIsVR) {
            expectedTrials = 3.0 * 8.0;
        } else {
            expectedTrials = 10.0 * 8.0;
        }
        // For example, 20 non-catch trials on a ROB protocol give 20 / 25 = 0.8. Counts above the
        // expected number are capped at 1.0.
        m_fFractionComplete = nCount / expectedTrials;
        m_fFractionComplete = Math.min(1.0, m_fFractionComplete);
    }
    
    /**
     * Sets the trials that can be analyzed.
     *
     * @param trials - array of trials that can be analyzed
     */
    void setTrials(BKINArrayList<Trial> trials) {
        for(Trial trial : trials) {
            m_alTrials.add(new ReachingTrialParameters(this, trial));
        }
    }
    
    /**
     * Return the fraction of non-catch trials completed, between [0.0,1.0].
     *
     * @return fraction of non-catch trials completed
     */
    double getFractionComplete() {
        return m_fFractionComplete;
    }
    
    /**
     * Calculates the posture, and creates average posture parameters, and uses
     * these to calculate the low and high speed thresholds for the reaching
     * trials.
     */
    void calculatePosture() {
        // Every trial gets posture stats, catch trials included, because catch trials feed the
        // fast-protocol distribution.
        for(ReachingTrialParameters trial : m_alTrials) {
            trial.setPostureStats(new TrialPostureStats(m_Exam, trial.getTrial(), isROBFast()));
        }
        ArrayList<TrialPostureStats> stats = new ArrayList<TrialPostureStats>();
        for(ReachingTrialParameters trial : getNonCatchTrials()) {
            stats.add(trial.getPostureStats());
        }
        ExamPostureStats examPostureStats = new ExamPostureStats(stats);
        // The same list is refilled for the catch trials after the non-catch stats object has been
        // built from it.
        stats.clear();
        for(ReachingTrialParameters trial : getCatchTrials()) {
            stats.add(trial.getPostureStats());
        }
        ExamPostureStats examPostureStatsCatch = new ExamPostureStats(stats);
        // Fast protocols also satisfy containsBackReach(), so they must be tested first. In fast
        // mode the thresholds come from the non-catch out trials, and they are NaN when those are
        // absent. The reported posture distribution and trial counts come from the catch trials
        // instead.
        if(isFast()) {
            m_PostureLowThreshold = (examPostureStats.getForOutTrials() == null ? Double.NaN : examPostureStats.getForOutTrials().getPercentile(50.0));
            m_PostureHighThreshold = (examPostureStats.getForOutTrials() == null ? Double.NaN : examPostureStats.getForOutTrials().getPercentile(95.0));
            m_PosturePercentiles = examPostureStatsCatch.getForAllTrials();
            m_nValidPostureTrialCount = examPostureStatsCatch.getValidTrialCount();
            m_nTotalPostureTrialCount = examPostureStatsCatch.getTotalTrialCount();
            if(m_PosturePercentiles == null) {
                throw new AnalysisException("cannot.analyze.data");
            }
        } else if(containsBackReach()) {
            m_PosturePercentiles = examPostureStats.getForOutTrials();
            m_nValidPostureTrialCount = examPostureStats.getValidTrialCountOut();
            m_nTotalPostureTrialCount = examPostureStats.getTotalTrialCountOut();
            if(m_PosturePercentiles == null) {
                throw new AnalysisException("cannot.analyze.data");
            }
            // Back-reach thresholds are scaled by 1.5. For example, a median of 0.02 gives a low
            // threshold of 0.03.
            m_PostureLowThreshold = 1.5*m_PosturePercentiles.getPercentile(50);
            m_PostureHighThreshold = 1.5*m_PosturePercentiles.getPercentile(95);
        } else {
            m_PosturePercentiles = examPostureStats.getForAllTrials();
            m_nValidPostureTrialCount = examPostureStats.getValidTrialCount();
            m_nTotalPostureTrialCount = examPostureStats.getTotalTrialCount();
            if(m_PosturePercentiles == null) {
                throw new AnalysisException("cannot.analyze.data");
            }
            m_PostureLowThreshold = m_PosturePercentiles.getPercentile(50);
            m_PostureHighThreshold = m_PosturePercentiles.getPercentile(95);
        }
    }
    
    /**
     * Calls deriveReachingFeatures() for each non-catch trial, which calculates
     * all relevant reaching parameters, and collects these results and the
     * failure counts by trial protocol.
     */
    void deriveReachingFeatures() {
        HashSet<Integer> hsTPs = new HashSet<Integer>();
        List<ReachingTrialParameters> trials = getNonCatchTrials();
        for(ReachingTrialParameters rtp : trials) {
            // This must run after calculatePosture(), which sets the speed thresholds passed here.
            rtp.deriveReachingFeatures(m_PostureLowThreshold, m_PostureHighThreshold);
            TrialHelper helper = new TrialHelper(rtp.getTrial());
            hsTPs.add(helper.getTrialProtocolIdx());
        }
        // Protocols are sorted ascending and targets are created before any value is added.
        // Target-level arrays then follow the order of targetIDs. Values whose protocol has no
        // TargetResult reach only the trial list and the sum.
        m_nAllTrialProtocols = ArrayOps.toArrayI(hsTPs);
        Arrays.sort(m_nAllTrialProtocols);
        for(ReachingParameter rp : m_alAllParameters) {
            rp.createTargets(m_nAllTrialProtocols);
        }
        for(ReachingTrialParameters trialParams : trials) {
            TrialHelper helper = new TrialHelper(trialParams.getTrial());
            int nTP = helper.getTrialProtocolIdx();
            for(CountByTrialProtocol count : m_alAllCounts) {
                // Every counter gets a zero entry for this protocol before anything is counted. As
                // a result, the target-level count arrays cover the same sorted protocols as
                // targetIDs.
                count.addTP(nTP);
            }
            ReachingErrors startErr = trialParams.m_StartError;
            ReachingErrors endErr = trialParams.m_EndError;
            // T1 counts as exited for NO_ERROR, false start, too slow and too fast after T2 on.
            // Any other start error counts as not leaving T1.
            boolean bT1Exited = (startErr == ReachingErrors.NO_ERROR || startErr == ReachingErrors.ERROR_FALSE_START || startErr == ReachingErrors.ERROR_TOO_SLOW || startErr == ReachingErrors.ERROR_TOO_FAST_POST_T2ON);
            boolean bMTendDetected = (endErr == ReachingErrors.NO_ERROR);
            
            boolean bSubjectNotStableAtT1 = (startErr == ReachingErrors.ERR_T2ON_MISSING);
            boolean bSubjectDoesNotLeaveT1 = !bT1Exited;
            boolean bSubjectDoesNotReachT2 = (endErr == ReachingErrors.ERROR_TIMEOUT);
            boolean bSubjectDoesNotStabilizeInT2 = !bMTendDetected;
            
            int nNoInitialStabilization = 0;
            int nNoMovementStart = 0;
            int nNoMovementEnd = 0;
            int nEndTargetNotReached = 0;
            int nFalseStart = 0;
            
            String strName = trialParams.getTrial().getName();
            // Try block here to ensure values are always added to count for
            // trial protocol.
            try {
                // The checks are ordered and each failure implies the ones after it.
                // ERR_T2ON_MISSING is not in the exited list, so it would also match
                // bSubjectDoesNotLeaveT1. It must be tested first so that nNoInitialStabilization
                // is set.
                if(bSubjectNotStableAtT1) {
                    nNoInitialStabilization = 1;
                    nNoMovementStart = 1;
                    nNoMovementEnd = 1;
                    nEndTargetNotReached = 1;
                    continue;
                }
                if(bSubjectDoesNotLeaveT1) {
                    nNoMovementStart = 1;
                    nNoMovementEnd = 1;
                    nEndTargetNotReached = 1;
                    continue;
                }
                // A false start counts as having exited T1, so it reaches this check. It records
                // only the false start, not a missing movement end.
                if(startErr == ReachingErrors.ERROR_FALSE_START) {
                    nFalseStart = 1;
                    continue;
                }
                // A timeout counts as both not reaching and not stabilizing. Any other end error
                // that is not NO_ERROR counts only as no movement end.
                if(bSubjectDoesNotReachT2) {
                    nNoMovementEnd = 1;
                    nEndTargetNotReached = 1;
                } else if (bSubjectDoesNotStabilizeInT2) {
                    nNoMovementEnd = 1;
                }
            } finally {
                m_noInitialStabilization.countIncident(strName, nTP, nNoInitialStabilization);
                m_noMovementStart.countIncident(strName, nTP, nNoMovementStart);
                // The finally block still runs when the try block hits continue. Failed trials are
                // therefore always counted, but they skip every feature add below. Their
                // trial-level feature values stay NaN.
                m_noMovementEnd.countIncident(strName, nTP, nNoMovementEnd);
                m_endTargetNotReached.countIncident(strName, nTP, nEndTargetNotReached);
                m_falseStarts.countIncident(strName, nTP, nFalseStart);
            }
            m_ReactionTimes.add(strName, nTP, trialParams.m_fReactionTime);
            m_FirstMovementMaxSpeed.add(strName, nTP, trialParams.m_fFirstMovementMaxSpeed);
            m_FirstMovementDistance.add(strName, nTP, trialParams.m_fFirstMovementDistance);
            m_FirstMovementDistanceError.add(strName, nTP, trialParams.m_fFirstMovementDistanceError);
            // Without a direction result, both direction features are skipped for this trial and
            // remain NaN at trial level.
            if (trialParams.m_FirstMovementDirectionError != null) {
                m_FirstMovementDirection.add(strName, nTP, trialParams.m_FirstMovementDirectionError.m_MovementDirection);
                m_FirstMovementDirectionError.add(strName, nTP, trialParams.m_FirstMovementDirectionError.m_DirectionError);
            }
            m_FirstMovementMaxSpeedRatio.add(strName, nTP, trialParams.m_fFirstMovementMaximumSpeedRatio);
            m_SpeedMaximaCount.add(strName, nTP, trialParams.m_nSpeedMaximaCount);
            m_MaximumSpeed.add(strName, nTP, trialParams.m_fMaxMovementSpeed);
            m_PathLength.add(strName, nTP, trialParams.m_fPathLength);
            m_PathLengthRatio.add(strName, nTP, trialParams.m_fPathLengthRatio);
            m_FirstMovementDistanceRatio.add(strName, nTP, trialParams.m_fFirstMovementDistanceRatio);
            m_MinMaxSpeedDifference.add(strName, nTP, trialParams.m_fMinMaxSpeedDiffMean);
            m_TotalMovementTime.add(strName, nTP, trialParams.m_fTotalMovementTime);
            m_HitchCount.add(strName, nTP, trialParams.m_nHitchCount);
            m_FirstMovementIncorrect.add(strName, nTP, trialParams.m_nFirstMovementDirectionIncorrect);
            m_FirstMovementIncorrectTime.add(strName, nTP, trialParams.m_fFirstMovementDirectionIncorrectTime);
            m_WrongDirectionTime.add(strName, nTP, trialParams.m_fWrongDirectionTime);
        }
    }
    
    /**
     * Writes all of the results to trial, so that they can be output.
     *
     * @param trial - trial that receives the result groups
     */
    void addResults(Trial trial) {
        ParameterGroup trialFeatures = new ParameterGroup("TRIAL_FEATURES", "");
        ParameterGroup targetFeatures = new ParameterGroup("TARGET_FEATURES", "");
        ParameterGroup setFeatures = new ParameterGroup("SET_FEATURES", "");
        // This must be called after deriveReachingFeatures(), which fills m_nAllTrialProtocols.
        targetFeatures.add(new Parameter("targetIDs", m_nAllTrialProtocols, "array of target identifiers"));
        trial.addGroup(trialFeatures);
        trial.addGroup(targetFeatures);
        trial.addGroup(setFeatures);
        ArrayList<String> namesInOrder = new ArrayList<String>();
        // Trial names are listed in the same non-catch order used when the features and counts
        // were added. Per-trial count arrays therefore line up with these names.
        for(ReachingTrialParameters t : getNonCatchTrials()) {
            namesInOrder.add(t.getTrial().getName());
        }
        for(ReachingParameter param : m_alAllParameters) {
            param.addTrialLevel(namesInOrder, trialFeatures);
            param.addTargetLevel(targetFeatures);
            param.addExamLevel(setFeatures);
        }
        for(CountByTrialProtocol count : m_alAllCounts) {
            count.addTrialLevel(trialFeatures);
            count.addTargetLevel(targetFeatures);
            count.addExamLevel(setFeatures);
        }
        addTargetLocations(targetFeatures);
        List<ReachingTrialParameters> trials = getNonCatchTrials();
        int[] tp = new int[trials.size()];
        int idx = 0;
        for(ReachingTrialParameters trialParam : trials) {
            TrialHelper th = new TrialHelper(trialParam.getTrial());
            tp[idx++] = th.getTrialProtocolIdx();
        }
        trialFeatures.add(new Parameter("TRIAL PROTOCOL", tp, ""));
        double posture_median = m_PosturePercentiles.getPercentile(50);
        double posture_std = m_PosturePercentiles.getStddev();
        setFeatures.add(new Parameter("PS_median_of_medians", posture_median, ""));
        setFeatures.add(new Parameter("PS_median_of_medians_std", posture_std, ""));
        
        // For example, 18 valid of 20 posture trials gives a weight of 0.9. No posture trials
        // gives 0.0 instead of a division by zero.
        double postureWeighting = (m_nTotalPostureTrialCount == 0 ? 0.0 : (double)m_nValidPostureTrialCount/m_nTotalPostureTrialCount);
        setFeatures.add(new Parameter("weight.posture.speed", postureWeighting, "Z score weighting for posture speed"));
        setFeatures.add(new Parameter("hitch_count", (int) Math.round(m_HitchCount.m_sum), ""));
        setFeatures.add(new Parameter("speedThresholdLow", m_PostureLowThreshold, ""));
        setFeatures.add(new Parameter("speedThresholdHigh", m_PostureHighThreshold, ""));
        // This feature is built with output off, so only its rounded sum is exported, here.
        setFeatures.add(new Parameter("FMTDirIncorrect_count", (int) Math.round(m_FirstMovementIncorrect.m_sum), ""));
    }
    
    private void addTargetLocations(ParameterGroup targetFeatures) {
        double[] targetsX = m_Exam.getCommonInfo().getParameter("TARGET_TABLE", "X").getFloatData();
        double[] targetsY = m_Exam.getCommonInfo().getParameter("TARGET_TABLE", "Y").getFloatData();
        double[] x = new double[m_nAllTrialProtocols.length];
        double[] y = new double[m_nAllTrialProtocols.length];
        int n = 0;
        for(int tp : m_nAllTrialProtocols) {
            // Trial protocol numbers index the target table from 1, so protocol 1 reads entry 0.
            // Protocols past the table end are skipped. Because the protocols are sorted, the
            // unfilled entries are the trailing zeros of x and y.
            if(tp-1 < targetsX.length) {
                x[n] = targetsX[tp-1];
                y[n] = targetsY[tp-1];
                n++;
            }
        }
        targetFeatures.add(new Parameter("TARGET_X", x, "X Positions of targets"));
        targetFeatures.add(new Parameter("TARGET_Y", y, "Y Positions of targets"));
    }
    
    /**
     * Return all the trials being analyzed.
     *
     * @return ArrayList of trials
     */
    BKINArrayList<ReachingTrialParameters> getTrials() {
        return m_alTrials;
    }
    
    /**
     * Return all of the catch trials being analyzed.
     *
     * @return ArrayList of catch trials
     */
    BKINArrayList<ReachingTrialParameters> getCatchTrials() {
        BKINArrayList<ReachingTrialParameters> ret = new BKINArrayList<ReachingTrialParameters>();
        for(ReachingTrialParameters t : m_alTrials) {
            if(ReachingUtils.isCatchTrial(t.getTrial())) {
                ret.add(t);
            }
        }
        return ret;
    }
    
    /**
     * Return all of the non-catch trials being analyzed.
     *
     * @return ArrayList of non-catch trials
     */
    BKINArrayList<ReachingTrialParameters> getNonCatchTrials() {
        
        BKINArrayList<ReachingTrialParameters> ret = new BKINArrayList<ReachingTrialParameters>();
        // The order follows m_alTrials. Callers that build parallel arrays rely on each call
        // returning the same order.
        for (ReachingTrialParameters t : m_alTrials) {
            if (!ReachingUtils.isCatchTrial(t.getTrial())) {
                ret.add(t);
            }
        }
        return ret;
    }
    
    /**
     * Return the exam that is being analyzed.
     *
     * @return exam being analyzed.
     */
    Exam getExam() {
        return m_Exam;
    }
    
    /**
     * Return if a fast protocol (ROBRT or VROBRT) is being analyzed.
     *
     * @return true if a fast protocol is being analyzed
     */
    boolean isFast() {
        return (m_bIsROBFast || m_bIsVROBFast);
    }
    
    /**
     * Return if the trial is a backreach.
     *
     * @return true if the trial is a backreach.
     */
    boolean isReverse() {
        // Only the VROB protocols, including VROBRT, count as reverse. ROB and ROBRT do not.
        return (m_bIsVROBFast || m_bIsVROB);
    }
    
    /**
     * Return if the protocol code starts with ROBRT.
     *
     * @return true if a ROBRT protocol is being analyzed.
     */
    boolean isROBFast() {
        return m_bIsROBFast;
    }
    
    /**
     * Return if the trial contains a backreach.
     *
     * @return true if the trial contains a backreach.
     */
    boolean containsBackReach() {
        // This is true for every ROB and VROB protocol, including both fast variants. Plain VR
        // protocols are excluded.
        return (m_bIsVROB || m_bIsROB || m_bIsROBFast || m_bIsVROBFast);
    }
    
    /**
     * Holds distribution of values returned for a target.
     */
    class TargetResult {
        
        //Target ID
        int m_nTargetID;
        
        //Results for that target
        ArrayList<Double> m_alResults = new ArrayList<Double>();
        
        /**
         * Constructor sets the target ID, as the results will be added in
         * analysis.
         *
         * @param targetID - target ID
         */
        TargetResult(int targetID) {
            m_nTargetID = targetID;
        }
        
        double[] values() {
            // This returns a fresh array each call, so callers that need it twice build it twice.
            return ArrayOps.toArrayD(m_alResults);
        }
        
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("Target ");
            sb.append(m_nTargetID);
            sb.append(": ");
            for(Double d : m_alResults) {
                sb.append(d.doubleValue()).append(", ");
            }
            return sb.toString();
        }
    }
    
    class TrialResultDouble {
        String m_strTrailName;
        int m_nTrialProtocol;
        double m_value;
        
        TrialResultDouble(String trialName, int trialProtocol, double value) {
            m_strTrailName = trialName;
            m_nTrialProtocol = trialProtocol;
            m_value = value;
        }
        
        @Override
        public String toString() {
            return "TP=" + m_nTrialProtocol + ", value=" + m_value;
        }
    }
    
    class TrialResultInt {
        String m_strName;
        int m_nTrialProtocol;
        int m_value;
        
        TrialResultInt(String name, int trialProtocol, int value) {
            m_strName = name;
            m_nTrialProtocol = trialProtocol;
            m_value = value;
        }
        
        @Override
        public String toString() {
            return "TP=" + m_nTrialProtocol + ", value=" + m_value;
        }
    }
    
    /**
     * Parameter object for a reaching feature. Saves results, and calculates
     * feature distributions, by target and by exam.
     */
    class ReachingParameter {
        String m_strReadableName;
        String m_strPythonName;
        ArrayList<TargetResult> m_alTargetResults = new ArrayList<TargetResult>();
        ArrayList<TrialResultDouble> m_alTrialResults = new ArrayList<TrialResultDouble>();
        double m_sum = 0.0;
        boolean m_bOutput = true;
        
        ReachingParameter(String strName, String strPython) {
            this(strName, strPython, true);
        }
        
        ReachingParameter(String strName, String strPython, boolean bOutput) {
            m_strReadableName = strName;
            m_strPythonName = strPython;
            m_alAllParameters.add(this);
            m_bOutput = bOutput;
        }
        
        void createTargets(int[] tps) {
            for(int tp : tps) {
                m_alTargetResults.add(new TargetResult(tp));
            }
        }
        
        void add(String strTrialName, int tp, double value) {
            // -1 marks a value that could not be calculated
            if(value == -1.0) {
                return;
            }
            for(TargetResult result : m_alTargetResults) {
                // Only the first target with a matching ID receives the value.
                if(result.m_nTargetID == tp) {
                    result.m_alResults.add(value);
                    break;
                }
            }
            m_alTrialResults.add(new TrialResultDouble(strTrialName, tp, value));
            m_sum += value;
        }
        
        void addTargetLevel(ParameterGroup group) {
            if(!m_bOutput) { return; }
            Percentile percentile = new Percentile(Percentile.StdType.SAMPLE);
            for(TargetResult result : m_alTargetResults) {
                // Targets without values are not passed to the percentile object. The NaN fallback
                // below is sized to all targets.
                if(result.values().length > 0) {
                    percentile.addPercentiles(result.values());
                }
            }
            for(double perc : Percentile.DEFAULT_PERCENTILES) {
                double[] percentilesPerTarget = percentile.getPercentiles(perc);
                if(percentilesPerTarget == null) {
                    percentilesPerTarget = new double[m_alTargetResults.size()];
                    Arrays.fill(percentilesPerTarget, Double.NaN);
                }
                group.add(new Parameter(m_strPythonName + "_p" + (int)perc, percentilesPerTarget, ""));
            }
            group.add(new Parameter(m_strPythonName + "_mean", percentile.getMeans(), ""));
            group.add(new Parameter(m_strPythonName + "_std", percentile.getStddevs(), ""));
        }
        
        void addTrialLevel(List<String> namesInOrder, ParameterGroup group) {
            if(!m_bOutput) { return; }
            double[] values = new double[namesInOrder.size()];
            Arrays.fill(values, Double.NaN);
            for(TrialResultDouble result : m_alTrialResults) {
                // Each result is written at the first trial in namesInOrder with the same name.
                int idx = namesInOrder.indexOf(result.m_strTrailName);
                values[idx] = result.m_value;
            }
            group.add(new Parameter(m_strPythonName, values, ""));
        }
        
        void addExamLevel(ParameterGroup group) {
            if(!m_bOutput) { return; }
            Percentile percentile = new Percentile(Percentile.StdType.SAMPLE);
            ArrayList<Double> alAllValues = new ArrayList<Double>();
            // Exam-level statistics pool the values of all targets into one distribution.
            for(TargetResult result : m_alTargetResults) {
                alAllValues.addAll(result.m_alResults);
            }
            percentile.addPercentiles(ArrayOps.toArrayD(alAllValues));
            for(double perc : Percentile.DEFAULT_PERCENTILES) {
                group.add(new Parameter(m_strPythonName + "_p" + (int)perc, percentile.getPercentile(perc), ""));
            }
            group.add(new Parameter(m_strPythonName + "_mean", percentile.getMean(), ""));
            group.add(new Parameter(m_strPythonName + "_std", percentile.getStddev(), ""));
        }
    }
    
    class CountByTrialProtocol {
        String m_strReadableName;
        String m_strPythonName;
        int m_nTotal = 0;
        HashMap<Integer, Integer> m_hmCounts = new HashMap<Integer, Integer>();
        ArrayList<TrialResultInt> m_alResultsByTrial = new ArrayList<TrialResultInt>();
        
        CountByTrialProtocol(String name, String python) {
            m_strReadableName = name;
            m_strPythonName = python;
            m_alAllCounts.add(this);
        }
        
        void countIncident(String name, int nTP, int count) {
            // The zero entry must exist before get() so that adding to it never unboxes null.
            addTP(nTP);
            m_hmCounts.put(nTP, m_hmCounts.get(nTP)+count);
            m_nTotal += count;
            m_alResultsByTrial.add(new TrialResultInt(name, nTP, count));
        }
        
        void addTP(int nTP) {
            if(!m_hmCounts.containsKey(nTP)) {
                m_hmCounts.put(nTP, 0);
            }
        }
        
        void addTrialLevel(ParameterGroup group) {
            // There is one entry per counted trial, in the order the trials were counted.
            int[] values = new int[m_alResultsByTrial.size()];
            int idx = 0;
            for(TrialResultInt result : m_alResultsByTrial) {
                values[idx++] = result.m_value;
            }
            group.add(new Parameter(m_strPythonName, values, ""));
        }
        
        void addTargetLevel(ParameterGroup group) {
            // Keys are sorted so the counts follow ascending protocol order, matching targetIDs.
            int[] keys = ArrayOps.toArrayI(m_hmCounts.keySet());
            Arrays.sort(keys);
            int[] counts = new int[keys.length];
            for(int n = 0; n < keys.length; n++) {
                counts[n] = m_hmCounts.get(keys[n]);
            }
            group.add(new Parameter(m_strPythonName, counts, ""));
        }
        
        void addExamLevel(ParameterGroup group) {
            int total = 0;
            // This sum equals m_nTotal, since every incident is added to both.
            for(int val : m_hmCounts.values()) {
                total += val;
            }
            group.add(new Parameter(m_strPythonName, total, ""));
        }
    }
}
