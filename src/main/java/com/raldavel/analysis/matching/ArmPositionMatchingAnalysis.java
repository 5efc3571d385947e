package com.raldavel.analysis.matching;

import com.raldavel.analysis.AnalysisException;
import com.raldavel.analysis.Analyzer;
import com.raldavel.analysis.ImageCreator;
import com.raldavel.analysis.csv.CSVMapper;
import com.raldavel.analysis.csv.CSVPerTargetDataMapper;
import com.raldavel.analysis.csv.CSVTargetLocationMapper;
import com.raldavel.analysis.utils.ArmOffsets;
import com.raldavel.analysis.utils.DeriveChannels;
import com.raldavel.analysis.utils.DeriveEndPositions;
import com.raldavel.analysis.utils.ParameterMapper;
import com.raldavel.analysis.utils.TrialHelper;
import com.raldavel.analysis.utils.Units;
import com.raldavel.database.DBFile;
import com.raldavel.exam.Exam;
import com.raldavel.exam.Parameter;
import com.raldavel.exam.ParameterGroup;
import com.raldavel.exam.Trial;
import com.raldavel.util.Arm;
import com.raldavel.util.collections.BKINArrayList;
import com.raldavel.util.math.ArrayOps;
import com.raldavel.util.math.PositionList;
import com.raldavel.util.math.PrincipalComponentAnalysis;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class determines various features related to the end point of an arm moved by a robot (passive) and by the
 * subject (active).
 *
 */

public class ArmPositionMatchingAnalysis extends Analyzer {
    public static final int ANALYSIS_VERSION = 7;
    public static final String strANALYSIS_FILE = "matching_features.c3d";

    // expected number of trials per target
    private static final int MAX_BLOCKS = 6;

    public static final ParameterMapper[] PARAMETER_MAP;

    static {
        // PARAMETER_MAP follows the declaration order of APMResult. Reordering the enum reorders
        // every mapper array built from it.
        ArrayList<ParameterMapper> mappers = new ArrayList<ParameterMapper>();
        for(APMResult result : APMResult.values()) {
            mappers.add(result.toMapper());
        }
        PARAMETER_MAP = mappers.toArray(new ParameterMapper[0]);
    }

    enum APMResult implements Parameter.ParameterName {
        abs_error_x("Abs error X (m)", "abs_errorX_mean", Units.M, Units.CM.derive(1)),
        abs_error_x_std("SD - Abs error X (m)", "abs_errorx_std", Units.M),
        abs_error_y("Abs error Y (m)", "abs_errorY_mean", Units.M, Units.CM.derive(1)),
        abs_error_y_std("SD - Abs error Y (m)", "abs_errory_std", Units.M),
        abs_error_xy("Abs error XY (m)", "abs_error_mean", Units.M, Units.CM.derive(1)),
        abs_error_xy_std("SD - Abs error XY (m)", "abs_error_std", Units.M),
        variability_x("Variability X (m)", "errorX_subject_std", Units.M, Units.CM.derive(1)),
        variability_x_stddev("SD - Variability X (m)", null, Units.M),
        variability_y("Variability Y (m)", "errorY_subject_std", Units.M, Units.CM.derive(1)),
        variability_y_stddev("SD - Variability Y (m)", null, Units.M),
        variability_xy("Variability XY (m)", "errorXY_subject_std", Units.M, Units.CM.derive(1)),
        variability_xy_stddev("SD - Variability XY (m)", null, Units.M),
        expansion_contraction_x("Contraction/expansion ratio X", null, Units.PERCENT, Units.CM_RATIO),
        expansion_contraction_x_stddev("SD - Contraction/expansion ratio X", null, Units.PERCENT),
        expansion_contraction_y("Contraction/expansion ratio Y", null, Units.PERCENT, Units.CM_RATIO),
        expansion_contraction_y_stddev("SD - Contraction/expansion ratio Y", null, Units.PERCENT),
        expansion_contraction_xy("Contraction/expansion ratio XY", null, Units.PERCENT, Units.CM_RATIO),
        expansion_contraction_xy_stddev("SD - Contraction/expansion ratio XY", null, Units.PERCENT),
        shift_x("Shift X (m)", "errorX_subject_mean", Units.M, Units.CM.derive(1)),
        shift_x_stddev("SD - Shift X (m)", "errorX_subject_std", Units.M),
        shift_y("Shift Y (m)", "errorY_subject_mean", Units.M, Units.CM.derive(1)),
        shift_y_stddev("SD - Shift Y (m)", "errorY_subject_std", Units.M),
        shift_xy("Shift XY (m)", "errorXY_subject_mean", Units.M, Units.CM.derive(1)),
        shift_xy_stddev("SD - Shift XY (m)", "errorXY_subject_std", Units.M);

        String m_strCSVColName;
        String m_strTargetName;
        Units m_StorageUnit;
        Units m_ReportUnit;

        APMResult(String strCSVColName, String strTargetName, Units storage) {
            this(strCSVColName, strTargetName, storage, null);
        }

        APMResult(String strCSVColName, String strTargetName, Units storage, Units report) {
            m_strCSVColName = strCSVColName;
            m_strTargetName = strTargetName;
            m_StorageUnit = storage;
            m_ReportUnit = report;
        }

        ParameterMapper toMapper() {
            // Results with no report unit get an empty report group name.
            String strReportGroupName = m_ReportUnit==null ? "" : toString();
            return new ParameterMapper(m_strCSVColName, strReportGroupName, toString(), m_strTargetName, m_StorageUnit, m_ReportUnit);
        }
    }

    private BKINArrayList<Trial> m_alTrials;
    private Arm m_robotArm;
    private Arm m_subjectArm;
    private int[] m_TargetIDs;
    private double m_fPercentComplete; // fraction of the expected trials that were collected

    public ArmPositionMatchingAnalysis(DBFile dbf) {
        super(dbf);
    }


    /**
     * map parameters from exam group to the final database table for saving to database.
     * This is used when combining the data over all subjects into a single table.
     *
     * @return array of CSVMapper items.
     */
    @Override
    public CSVMapper[] getExamCSVMappers() {
        // One mapper per APMResult, in enum declaration order.
        CSVMapper[] ret = new CSVMapper[PARAMETER_MAP.length];
        for(int n = 0; n < PARAMETER_MAP.length; n++) {
            ret[n] = PARAMETER_MAP[n].toCSVMapper();
        }

        return ret;
    }


    /**
     * map parameters from exam group to the final per-target database table for saving to database.
     * This is used when combining the data over all subjects into a single table.
     *
     * @return array of CSVPerTargetDataMapper items.
     */
    @Override
    public CSVPerTargetDataMapper[] getPerTargetCSVMappers() {
        // Slot 0 holds the target-location mapper and the parameter mappers start at slot 1.
        // Readers of the per-target table depend on this order.
        CSVPerTargetDataMapper[] ret = new CSVPerTargetDataMapper[PARAMETER_MAP.length+1];

        for(int n = 0; n < PARAMETER_MAP.length; n++) {
            ret[n+1] = PARAMETER_MAP[n].toPerTargetCSVMapper();
        }

        ret[0] = new CSVTargetLocationMapper("TARGET_FEATURES", "TARGET_X", "TARGET_Y");

        return ret;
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
    protected double getPercentComplete() {
        return m_fPercentComplete;
    }

    @Override
    protected ImageCreator getImageCreator() {
        return new ArmPositionMatchingImage();
    }


    @Override
    protected void createReportFeatures(ParameterGroup reportGroup) {
        for(ParameterMapper param : PARAMETER_MAP) {
            param.moveToReportGroup(m_results, reportGroup);
        }
    }


    /**
     * Run the analysis on the given trial information.
     * Derived classes should implement this method
     *
     * @return the trial object instance containing the computed features
     */
    @Override
    protected Trial analyze_impl() {
        preProcessTrials();
        analyzeMatchingFeatures();
        return m_results;
    }

    /*-------------------------------------------------------------------------------------*
    *  Set up the trials for further processing                                                    *
    *-------------------------------------------------------------------------------------*/

    /**
     * Preprocesses the trials:
     * - reconstructs joint quantities, e.g. angles, velocities, if missing
     * - add end point position
     * - removes unneeded channels
     */
    private void preProcessTrials() {

        // Trials that are incomplete, too short or marked "repeat trial" are dropped. No trial
        // left aborts the analysis.
        m_alTrials = getCompleteTrials(m_Exam);

        if(m_alTrials.isEmpty()) {
            throw new AnalysisException("not.enough.data");
        }


        // Joint data for both arms is derived, since the end positions of both hands are read
        // later.
        for(Trial t : m_alTrials) {
            DeriveChannels.addJointInformation(t, Arm.RIGHT);
            DeriveChannels.addJointInformation(t, Arm.LEFT);
            DeriveEndPositions.addEndPositions(this, t);
        }

        removeUnusedKinematics(new ArrayList<String>(), true);
    }


    /*-------------------------------------------------------------------------------------*
    *  Derive the features                                                                 *
    *-------------------------------------------------------------------------------------*/
    // code to create different geometric based features
    private void analyzeMatchingFeatures() {
        m_TargetIDs = TrialHelper.getTrialProtocolIDs(m_alTrials);  //IDs of targets for each trial
        m_robotArm = m_Exam.getActiveArm();
        m_subjectArm = Arm.opposite(m_robotArm);

        // Only 4-target and 9-target layouts are accepted. The centre-target handling elsewhere
        // assumes a 9-target set has one target in the middle. With either count, the per-target
        // mean lists passed to matchingArea keep at least 4 points, so the set-level AreaData is
        // not null.
        if(targetCount() != 4 && targetCount() != 9) {
            throw new AnalysisException("not.enough.data");
        }

        // There must be more trials than targets, so at least one target has a repeat. Equal
        // counts are rejected too.
        if(targetCount() >= m_alTrials.size()) {
            throw new AnalysisException("not.enough.data");
        }

        deriveFeatures();

        Trial common = m_Exam.getCommonInfo();
        m_results.addGroup(common.getGroup("TARGET_TABLE")); // x,y position of targets
        m_results.addGroup(common.getGroup("CALIBRATION"));
        m_results.addGroup(common.getGroup("RIGHT_KINARM"));
        m_results.addGroup(common.getGroup("LEFT_KINARM"));

        // create the list of targets
        double[] lstX = new double[targetCount()];
        double[] lstY = new double[targetCount()];
        double[] lstXPos = common.getParameter("TARGET_TABLE", "X").getFloatData();
        double[] lstYPos = common.getParameter("TARGET_TABLE", "Y").getFloatData();
        for(int x = 0; x < m_TargetIDs.length; x++) {
            // Target IDs are 1-based, and TARGET_TABLE arrays are 0-based.
            lstX[x] = lstXPos[m_TargetIDs[x] - 1]; // x-coord of the target
            lstY[x] = lstYPos[m_TargetIDs[x] - 1]; // y-coord of the target
        }
        PositionList targetLocations = new PositionList(lstX, lstY);
        // This writes into TARGET_FEATURES, which only exists once deriveFeatures has added it.
        // The call must therefore stay after deriveFeatures().
        addPositionsParameters(m_results.getGroup("TARGET_FEATURES"), "TARGET_%s", targetLocations, "%s position for targets", true);
        // fraction of the expected number of trials, capped at 1
        int maxTrials = targetCount() * MAX_BLOCKS;
        // Example: 9 targets times 6 blocks means 54 expected trials. 40 kept trials give about
        // 0.74, and 60 give 1.
        m_fPercentComplete = Math.min(1, (double) m_alTrials.size() / maxTrials);
    }

    /**
     * Valid only after analyzeMatchingFeatures has set m_TargetIDs.
     */
    private int targetCount() {
        return m_TargetIDs.length;
    }


    private void deriveFeatures() {
        int targetCount = targetCount();

        PositionListSet subject = new PositionListSet(targetCount);
        PositionListSet robot = new PositionListSet(targetCount);
        PositionListSet subjectGlobal = new PositionListSet(targetCount);
        PositionListSet robotGlobal = new PositionListSet(targetCount);
        PositionList subjectAllTrials = new PositionList();
        PositionList robotAllTrials = new PositionList();
        PositionListSet   subjectErrorByTarget = new PositionListSet(targetCount);
        PositionListSet   robotError = new PositionListSet(targetCount);

        ArmOffsets subjectOffsets = new ArmOffsets(m_Exam, m_subjectArm);
        ArmOffsets robotOffsets = new ArmOffsets(m_Exam, m_robotArm);
        ArmOffsets rightOffsets = new ArmOffsets(m_Exam, Arm.RIGHT);
        ArmOffsets leftOffsets = new ArmOffsets(m_Exam, Arm.LEFT);

        // gather hand x,y position
        int[] trialProtocolIDs = m_Exam.getCommonInfo().getParameter("TP_TABLE", "target").getIntData();
        // The protocol target column is cut at the first zero entry, and only the rows before it
        // are kept. ArrayOps.index gives -1 when there is no zero, and then every row is used.
        int maxTrial = ArrayOps.index(trialProtocolIDs, 0);
        if(maxTrial == -1) {
            maxTrial = trialProtocolIDs.length;
        }

        PositionList robotTargets = getTrialHelper().getTargetPositions(false);
        robotTargets.subList(0, maxTrial);
        robotTargets.subtract(robotOffsets.getHand());
        robotTargets.subtract(robotOffsets.getShoulder());

        for(Trial t : m_alTrials) {
            int trialProtocolIdx = TrialHelper.getTrialProtocolIdx(t);
            // targIdx is the position of this trial's protocol ID within m_TargetIDs. Every
            // PositionListSet here is indexed by it, and so is robotTargets below. A trial added
            // to one set at this index must be added to all the others at the same index, or the
            // later per-index pairing breaks.
            int targIdx = ArrayOps.index(m_TargetIDs, trialProtocolIdx);

            Point2D.Double robotEndGlobal = new Point2D.Double(
                    t.getParameter("END_POSITIONS", m_robotArm + "_hand_X").getFloatData()[0],
                    t.getParameter("END_POSITIONS", m_robotArm + "_hand_Y").getFloatData()[0]
            );
            Point2D.Double subjectEndGlobal = new Point2D.Double(
                    t.getParameter("END_POSITIONS", m_subjectArm + "_hand_X").getFloatData()[0],
                    t.getParameter("END_POSITIONS", m_subjectArm + "_hand_Y").getFloatData()[0]
            );

            // The robot hand's x is negated so the passive end point is mirrored onto the
            // subject's side. Subject and robot positions can then be compared directly, and the
            // robot end points stored in TRIAL_FEATURES are mirrored in the same way.
            Point2D.Double robotEnd = new Point2D.Double(
                    -(robotEndGlobal.x - robotOffsets.getTotalX()),
                    (robotEndGlobal.y - robotOffsets.getTotalY())
            );
            Point2D.Double subjectEnd = new Point2D.Double(
                    (subjectEndGlobal.x - subjectOffsets.getTotalX()),
                    (subjectEndGlobal.y - subjectOffsets.getTotalY())
            );

            robot.addPosition(targIdx, robotEnd);
            subject.addPosition(targIdx, subjectEnd);

            robotAllTrials.add(robotEnd);
            subjectAllTrials.add(subjectEnd);

            robotGlobal.addPosition(targIdx, robotEndGlobal);
            subjectGlobal.addPosition(targIdx, subjectEndGlobal);

            // Subject end minus robot end. Both are relative to their own arm's offsets, and the
            // robot x is already mirrored.
            Point2D.Double errorSubject = new Point2D.Double(subjectEnd.x - robotEnd.x, subjectEnd.y - robotEnd.y);
            Point2D.Double errorRobot;

            // The robot error measures the robot end point against its protocol target. It uses
            // the offsets of the arm the robot moves: right offsets when the subject uses the left
            // arm, left offsets otherwise. The x term is mirrored to match the mirrored robotEnd.
            if(m_subjectArm.equals(Arm.LEFT)) {
                errorRobot = new Point2D.Double(
                        robotEnd.x + (robotTargets.getX(targIdx) + rightOffsets.getTotalX()),
                        robotEnd.y - (robotTargets.getY(targIdx) + rightOffsets.getTotalY())
                );
                // When the subject uses the left arm, the x component of the subject error is
                // sign-flipped after it is computed. The y component is never flipped. Code that
                // reads errorX_* must allow for this arm-dependent sign.
                errorSubject.x *= -1;
            } else {
                errorRobot = new Point2D.Double(
                         -robotEnd.x - (robotTargets.getX(targIdx) + leftOffsets.getTotalX()),
                        robotEnd.y - (robotTargets.getY(targIdx) + leftOffsets.getTotalY())
                );
            }

            subjectErrorByTarget.addPosition(targIdx, errorSubject);
            robotError.addPosition(targIdx, errorRobot);
        }
        // get the mean subject/robot arm end points for each target
        PositionList targMeanActive = subject.getMeanPositions();

        PositionList targMeanPassive = robot.getMeanPositions();

        // get error for each block
        PositionListSet subjectErrorByBlock = subjectErrorByTarget.transpose();

        PositionList targMeanActiveGlobal = subjectGlobal.getMeanPositions();
        PositionList targMeanPassiveGlobal = robotGlobal.getMeanPositions();
        PositionList targMeanActiveErr = subjectErrorByTarget.getMeanPositions();

        double[] targMeanActiveXYErr = new double[targetCount];
        for(int n = 0; n < targMeanActiveXYErr.length; n++) {
            // The length of the mean error vector. Example: a mean error of (0.03, 0.04) gives
            // 0.05.
            targMeanActiveXYErr[n] = targMeanActiveErr.get(n).distance(0, 0);
        }

        PositionList targStdActive = subject.getPositionsStd();
        PositionList targStdPassive = robot.getPositionsStd();
        PositionList targStdActiveErr = subjectErrorByTarget.getPositionsStd();

        double[] targStdActiveXYErr = new double[targetCount];
        for(int n = 0; n < targMeanActiveXYErr.length; n++) {
            // The length of the per-target (x std, y std) vector, computed the same way as the
            // mean above.
            targStdActiveXYErr[n] = targStdActiveErr.get(n).distance(0, 0);
        }

        // absolute error between robot and subject position for each trial
        AbsoluteErrorInfo absErrors = new AbsoluteErrorInfo(subject, robot);

        // PCA values for each target for the subject
        PCAData pcaData = new PCAData(subject);

        ParameterGroup groupTargetStats = new ParameterGroup("TARGET_FEATURES", "");
        m_results.addGroup(groupTargetStats);

        pcaData.addGroupStats(groupTargetStats);

        addPositionsParameters(groupTargetStats, "%s_subject_mean", targMeanActive, "mean %s position of arm moved by subject for each target");
        addPositionsParameters(groupTargetStats, "%s_robot_mean", targMeanPassive, "mean %s position of arm moved by robot for each target");
        addPositionsParameters(groupTargetStats, "%s_subject_global_mean", targMeanActiveGlobal, "mean %s position of arm moved by subject for each target in global coordinates");
        addPositionsParameters(groupTargetStats, "%s_robot_global_mean", targMeanPassiveGlobal, "mean %s position of arm moved by robot for each target in global coordinates");
        addPositionsParameters(groupTargetStats, "error%s_subject_mean", targMeanActiveErr, "mean error in %s position for each target");
        groupTargetStats.addMeasureM(new Parameter("errorXY_subject_mean", targMeanActiveXYErr, "root mean squared error in (x,y) for each target"));
        addPositionsParameters(groupTargetStats, "abs_error%s_mean", absErrors.m_errorsByTarget, "mean absolute error in %s position for each target");
        addPositionsParameters(groupTargetStats, "abs_error%s_std", absErrors.m_stdevsByTarget, "standard deviation of absolute error in %s position for each target");
        groupTargetStats.addMeasureM(new Parameter("abs_error_mean", absErrors.m_totalByTarget, "mean absolute error in position for each target"));
        groupTargetStats.addMeasureM(new Parameter("abs_error_std", absErrors.m_totalStdevByTarget, "standard deviation of absolute error in position for each target"));
        addPositionsParameters(groupTargetStats, "%s_subject_std", targStdActive, "std %s position of arm moved by subject for each target");
        addPositionsParameters(groupTargetStats, "%s_robot_std", targStdPassive, "std %s position of arm moved by robot for each target");
        addPositionsParameters(groupTargetStats, "error%s_subject_std", targStdActiveErr, "std error in %s position for each target");
        groupTargetStats.addMeasureM(new Parameter("errorXY_subject_std", targStdActiveXYErr, "std of squared error in (x,y) for each target"));
        subject.savePercentiles(groupTargetStats, "x_subject", "y_subject");
        robot.savePercentiles(groupTargetStats, "x_robot", "y_robot");
        subjectGlobal.savePercentiles(groupTargetStats, "x_subject_global", "y_subject_global");
        robotGlobal.savePercentiles(groupTargetStats, "x_robot_global", "y_robot_global");
        subjectErrorByTarget.savePercentiles(groupTargetStats, "errorX_subject", "errorY_subject");
        robotError.savePercentiles(groupTargetStats, "errorX_robot", "errorY_robot");
        groupTargetStats.storeAccumulatedUnits("UNITS");


        // m_TargetIDs
        groupTargetStats.add(new Parameter("targetIDs", m_TargetIDs, "array of target identifiers for indexing into each features array"));

        // the features taken over each trial
        ParameterGroup setFeatures = new ParameterGroup("SET_FEATURES", "features taken over all trials in data set");
        m_results.addGroup(setFeatures);

        // shift features
        calculateShift(setFeatures, targMeanActiveErr, subjectErrorByBlock);

        // variability
        calculateVariability(setFeatures, targStdActiveErr);

        // expansion contraction - ranges and area
        calculateExpansionContraction(setFeatures, targMeanActive, targMeanPassive, subject, robot);

        // overall absolute error - both components
        calculateAbsoluteError(setFeatures, absErrors);

        // get all the end points of each trial
        ParameterGroup groupTrialStats = new ParameterGroup("TRIAL_FEATURES", "");
        groupTrialStats.add(
                new Parameter(
                        "ROBOT_END_POINTS_X",
                        robotAllTrials.getValues()[0],
                        "Location the robot moved to relative to the center of the workspace for the hand - mirrored to correspond to " +
                                "subject end points. Ordered by trial execution."
                )
        );
        groupTrialStats.add(
                new Parameter(
                        "ROBOT_END_POINTS_Y",
                        robotAllTrials.getValues()[1],
                        "Location the robot moved to relative to the center of the workspace for the hand - mirrored to correspond to " +
                                "subject end points. Ordered by trial execution."
                )
        );
        groupTrialStats.add(
                new Parameter(
                        "SUBJECT_END_POINTS_X",
                        subjectAllTrials.getValues()[0],
                        "Location the subject moved to relative to the center of the workspace for the hand. Ordered by trial execution."
                )
        );
        groupTrialStats.add(
                new Parameter(
                        "SUBJECT_END_POINTS_Y",
                        subjectAllTrials.getValues()[1],
                        "Location the subject moved to relative to the center of the workspace for the hand. Ordered by trial execution."
                )
        );
        m_results.addGroup(groupTrialStats);


        // PCA area stats for the set
        pcaData.addTotalStats(setFeatures);

        setFeatures.storeAccumulatedUnits("UNITS");

        m_results.addGroup(m_Exam.getCommonInfo().getGroup("EXPERIMENT"));
    }

    /**
     * saves the shift features for the set
     *
     * @param group   the group to store into
     * @param targMeanActiveErr mean error in the arm moved by subject for each target
     * @param subjectErrorByBlock the error in the arm moved by subject for each trial
     */
    private void calculateShift(ParameterGroup group, PositionList targMeanActiveErr, PositionListSet subjectErrorByBlock) {
        // shift = average bias in the error
        // ideally the average error (per target) for x,y is the same as the average error over the entire set
        Point2D.Double shift = targMeanActiveErr.getMean();
        double shiftXY = shift.distance(0, 0);

        group.addMeasureM(new Parameter("errorXmean_mean", shift.x, "mean of mean error in x position"));
        group.addMeasureM(new Parameter("errorYmean_mean", shift.y, "mean of mean error in y position"));
        group.addMeasureM(new Parameter("errorXYmean_mean", shiftXY, "RSS mean of means error in (x,y)"));

        group.addMeasureM(new Parameter(APMResult.shift_x, shift.x, "Average shift in the X direction, same as errorXmean_mean"));
        group.addMeasureM(new Parameter(APMResult.shift_y, shift.y, "Average shift in the Y direction, same as errorYmean_mean"));
        group.addMeasureM(new Parameter(APMResult.shift_xy, shiftXY, "Average shift vector, same as errorXYmean_mean"));


        double totalX = 0;
        double totalY = 0;

        int blockCount = subjectErrorByBlock.size();
        PositionList meanSubjectErrorByBlock = subjectErrorByBlock.getMeanPositions();

        // Each block mean is measured against the overall shift, not against the mean of the block
        // means.
        for(int block = 0; block < blockCount; block++) {
            Point2D.Double meanShiftForBlock = meanSubjectErrorByBlock.get(block);
            double x = shift.x - meanShiftForBlock.x;
            double y = shift.y - meanShiftForBlock.y;
            totalX += x * x;
            totalY += y * y;
        }


        double stdDevX = 0;
        double stdDevY = 0;
        double stdDevXY = 0;

        // Sample std across blocks, which needs at least 2 blocks, else 0. Example: block x means
        // of 0.01 and 0.03 around shift.x = 0.02 give sqrt(0.0002 / 1), about 0.0141. The XY value
        // is the root sum of squares of the x and y stds.
        if(blockCount > 1) {
            stdDevX = Math.sqrt(totalX / (blockCount - 1));
            stdDevY = Math.sqrt(totalY / (blockCount - 1));

            stdDevXY = Math.sqrt(stdDevX*stdDevX + stdDevY*stdDevY);
        }

        group.addMeasureM(new Parameter(APMResult.shift_x_stddev, stdDevX, "Standard deviation of shift_x"));
        group.addMeasureM(new Parameter(APMResult.shift_y_stddev, stdDevY, "Standard deviation of shift_y"));
        group.addMeasureM(new Parameter(APMResult.shift_xy_stddev, stdDevXY, "Standard deviation of shift_xy"));

    }

    /**
     * saves the variability features for the set
     *
     * @param group   the group to store into.
     * @param targStdActiveErr  the std of the arm moved by the subject for each target
     */
    private void calculateVariability(ParameterGroup group, PositionList targStdActiveErr) {
        // Variability is the mean, across targets, of the per-target std of the error. The XY
        // value is the root sum of squares of the x and y means, not a std of XY distances.
        Point2D.Double variability = targStdActiveErr.getMean();
        double variabilityXY = Math.sqrt(variability.x * variability.x + variability.y * variability.y);

        // The spread of the per-target stds across targets.
        Point2D.Double variabilityStdDev = targStdActiveErr.getStd();
        double variabilityXYStdDev = Math.sqrt(variabilityStdDev.x*variabilityStdDev.x+variabilityStdDev.y*variabilityStdDev.y);

        addPointParameters(group, "error%sstd_mean", variability, "std of mean error in %s position", true);
        group.addMeasureM(new Parameter("errorXYstd_mean", variabilityXY, "RSS of mean of stds in error in (x,y)"));

        group.addMeasureM(new Parameter(APMResult.variability_x, variability.x, "variability in the x direction, same as error[X | Y]std_mean"));
        group.addMeasureM(new Parameter(APMResult.variability_y, variability.y, "variability in the y direction, same as error[X | Y]std_mean"));
        group.addMeasureM(new Parameter(APMResult.variability_xy, variabilityXY, "variability magnitude, same as errorXYstd_mean"));

        group.addMeasure(new Parameter(APMResult.variability_x_stddev, variabilityStdDev.x, "standard deviation of variability in the X direction"), "n/a");
        group.addMeasure(new Parameter(APMResult.variability_y_stddev, variabilityStdDev.y, "standard deviation of variability in the Y direction"), "n/a");
        group.addMeasure(new Parameter(APMResult.variability_xy_stddev, variabilityXYStdDev, "standard deviation of variability magnitude"), "n/a");

    }


    /**
     * saves the expansion/contraction data for this set
     * @param group                 paramter group to add the data to
     * @param targMeanActive    mean target positions for the active arm
     * @param targMeanPassive   mean target positions for the passive arm
     * @param targActive        list of all trials for the active arm
     * @param targPassive       list of all trials for the passive arm
     */
    private void calculateExpansionContraction(ParameterGroup group, PositionList targMeanActive, PositionList targMeanPassive, PositionListSet targActive, PositionListSet targPassive) {
        //AREA VARIABLES
        //matching area between passive and active targets
        AreaData areaData = matchingArea(targMeanActive.copy(), targMeanPassive.copy());

        group.addMeasure(new Parameter("area_subject", areaData.subjectArea, "area (m^2) subtended by the hand x and y positions for hand moved by subject  (moved by subject)"), "m**2");
        group.addMeasure(new Parameter("area_robot", areaData.robotArea, "area (m^2) subtended by the hand x and y positions for hand moved by robot (moved by robot)"), "m**2");
        group.addMeasure(new Parameter("area_ratio", areaData.percentAreaChange, "ratio of hand moved by subject area to hand moved by robot area"), "%");

        group.addMeasureM(new Parameter("robot_centroid", ArrayOps.asArray(areaData.rCentroid), "x,y coordinates of the centroid of the end point for hand moved by robot"));
        group.addMeasureM(new Parameter("subject_centroid", ArrayOps.asArray(areaData.sCentroid), "x,y coordinates of the centroid of the end point for hand moved by subject"));

        //RANGE VARIABLES
        //matching range up/down and right/left)
        RangeData rangeData = matchingRange(targMeanActive, targMeanPassive);
        addPointParameters(group, "%sRange_subject", rangeData.subjectRange, "Total mean range of the hand moved by subject along the %s dimension", false);
        addPointParameters(group, "%sRange_robot", rangeData.robotRange, "Total mean range of the hand moved by robot along the %s dimension", false);
        addPointParameters(group, "%sRange_ratio", rangeData.percentageRange, "Percent change of the %s dimension (+ive = expansion, -ive = contraction)", false, "%");

        group.addMeasure(new Parameter(APMResult.expansion_contraction_x, rangeData.percentageRange.x, "Percent change of the x dimension (+ive = expansion, -ive = contraction), same as Range_ratio"), "%");
        group.addMeasure(new Parameter(APMResult.expansion_contraction_y, rangeData.percentageRange.y, "Percent change of the y dimension (+ive = expansion, -ive = contraction), same as Range_ratio"), "%");
        group.addMeasure(new Parameter(APMResult.expansion_contraction_xy, areaData.percentAreaChange, "Ratio of hand moved by subject area to hand moved by robot area, same as area_ratio"), "%");

        // Directions are taken from the mean robot positions. Each block is then measured with
        // these same target indexes.
        TargetDirections targetDirections = new TargetDirections(targMeanPassive);
        double totalX = 0;
        double totalY = 0;
        double totalXY = 0;

        PositionListSet subjectPositionsByBlock = targActive.transpose();
        PositionListSet robotPositionsByBlock = targPassive.transpose();

        int blockCount = subjectPositionsByBlock.size();
        for(int block = 0; block < blockCount; block++) {
            PositionList subjectBlock = subjectPositionsByBlock.m_positions[block].copy();
            PositionList robotBlock = robotPositionsByBlock.m_positions[block].copy();
            robotBlock.subtract(robotBlock.getMean());
            removeCenterTarget(robotBlock, subjectBlock);

            // Blocks with fewer than 2 subject points add nothing to the totals.
            if((subjectBlock.size() > 1)) {
                double subjectX = targetDirections.meanX(subjectBlock);
                double robotX = targetDirections.meanX(robotBlock);
                double subjectY = targetDirections.meanY(subjectBlock);
                double robotY = targetDirections.meanY(robotBlock);

                // The per-block ratio of subject range to robot range. It is compared against the
                // set ratio to build the spread below.
                double contractionExpansionBlockX = subjectX / robotX;
                double contractionExpansionBlockY = subjectY / robotY;

                double xx = rangeData.percentageRange.x - contractionExpansionBlockX;
                double yy = rangeData.percentageRange.y - contractionExpansionBlockY;
                totalX += xx * xx;
                totalY += yy * yy;

                AreaData blockAreaData = matchingArea(subjectBlock.copy(), robotBlock.copy());
                // A block too small to form a polygon adds nothing to the area spread.
                if (blockAreaData != null) {
                    double blockChange = areaData.percentAreaChange - blockAreaData.percentAreaChange;
                    totalXY += blockChange * blockChange;
                }
            }
        }


        double stdDevX = 0;
        double stdDevY = 0;
        double stdDevXY = 0;

        // Sample standard deviation with blockCount - 1 in the denominator. With one block or
        // none, the three values stay 0.
        if(blockCount > 1) {
            stdDevX = Math.sqrt(totalX / (blockCount - 1));
            stdDevY = Math.sqrt(totalY / (blockCount - 1));
            stdDevXY = Math.sqrt(totalXY / (blockCount - 1));
        }

        group.addMeasure(new Parameter(APMResult.expansion_contraction_x_stddev, stdDevX, "standard deviation of expansion_contraction_x"), "n/a");
        group.addMeasure(new Parameter(APMResult.expansion_contraction_y_stddev, stdDevY, "standard deviation of expansion_contraction_y"), "n/a");
        group.addMeasure(new Parameter(APMResult.expansion_contraction_xy_stddev, stdDevXY, "standard deviation of expansion_contraction_xy"), "n/a");

    }


    /**
     * adds the absolute error features to the parameter group
     *
     * @param group the group to add the data to
     * @param absErrors absolute error data to add
     */
    private void calculateAbsoluteError(ParameterGroup group, AbsoluteErrorInfo absErrors) {
        // Unlike shift, this mean pools every trial's absolute error, so targets with more trials
        // weigh more.
        Point2D.Double absError = absErrors.m_errorsAll.getMean();
        // This is the mean of per-trial XY distances, which is not the same as the distance of the
        // mean x and y errors.
        double absErrorXY = ArrayOps.mean(ArrayOps.toArrayD(absErrors.m_totalErrorAll));

        Point2D.Double absErrorStdDev = absErrors.m_errorsAll.getStd();
        double absErrorXYStdDev = ArrayOps.stdSample(ArrayOps.toArrayD(absErrors.m_totalErrorAll)).m_fStdev;

        group.addMeasureM(new Parameter(APMResult.abs_error_x, absError.x, "The mean total error per target in x position."));
        group.addMeasureM(new Parameter(APMResult.abs_error_y, absError.y, "The mean total error per target in y position."));
        group.addMeasureM(new Parameter(APMResult.abs_error_xy, absErrorXY, "The mean total error per target in position."));
        group.addMeasureM(new Parameter(APMResult.abs_error_x_std, absErrorStdDev.x, "Standard deviation of total error in x position."));
        group.addMeasureM(new Parameter(APMResult.abs_error_y_std, absErrorStdDev.y, "Standard deviation of total error in y position."));
        group.addMeasureM(new Parameter(APMResult.abs_error_xy_std, absErrorXYStdDev, "Standard deviation of total error in position."));

    }


    /**
     * Calculate the matching area between the arm moved by the robot and arm moved by the subject.
     *
     * @return area data, or <code>null</code> if there are too few targets to form a polygon
     */
    private AreaData matchingArea(PositionList subject, PositionList robot) {
        // center the data
        Point2D.Double rCentroid = robot.getMean();
        Point2D.Double sCentroid = subject.getMean();

        robot.subtract(rCentroid);
        subject.subtract(sCentroid);

        // remove the center target
        removeCenterTarget(robot, subject);

        // Fewer than 3 points cannot form a polygon, so null is returned. This can happen for a
        // short block, never for the full 4- or 9-target set.
        if (robot.size() > 2) {
            //polar angle for each target for the robot targets
            double[] robotTheta = robot.arctan();
            // Both lists are put in the order of the robot points' polar angle. The polygon
            // vertices then run around the centroid in order, and subject point i stays paired
            // with robot point i.
            int[] robotPermute = ArrayOps.argsort(robotTheta);

            // sort both position lists by the arm moved by robot position angle (re-arrange matrix elements, keeping pairs)
            robot.resort(robotPermute);
            subject.resort(robotPermute);

            // matching area
            double subjectArea = subject.getPolygonArea();
            double robotArea = robot.getPolygonArea();
            // This is a ratio, not a difference. Example: subject area 0.018 m^2 and robot area
            // 0.02 m^2 give 0.9, meaning the subject's area is 90% of the robot's.
            double percentAreaChange = subjectArea / robotArea;

            return new AreaData(robotArea, subjectArea, percentAreaChange, rCentroid, sCentroid);
        } else {
            return null;
        }
    }

    /**
     * removes the center target from the passive and (optionally) active position lists.
     *
     * @param passive the passive position list
     * @param active  the active position list or <code>null</code> to not adjust the active list
     * @return the index that was removed, or -1 if there is no center target
     */

    private int removeCenterTarget(PositionList passive, PositionList active) {
        // Only a 9-target set has a centre target. Any other size is returned unchanged, including
        // a block that is missing targets.
        if (passive.size() != 9) {
            return -1;
        }

        double[] robotRho = passive.magnitude();

        // Callers centre the list on its mean first, so this picks the point nearest that mean.
        // The index is taken from the passive list only. The same index is removed from the active
        // list so the pairs stay aligned.
        int centerIdx = ArrayOps.minIdx(robotRho); // the center is the one closest to the seat center

        passive.remove(centerIdx);

        if (active != null) {
            active.remove(centerIdx);
        }

        return centerIdx;
    }

    /*
     * Matching Range
     * subtracts the values of the left and downward targets from the right and upward targets
     * to get range
     * calculates percentage change from passive range
     */

    private RangeData matchingRange(PositionList subject, PositionList robot) {
        // gather relative target positions to the center of the workspace
        robot = robot.copy(); // copy since we will modify the points
        robot.subtract(robot.getMean());

        subject = subject.copy(); // copy because we modify the positions
        subject.subtract(subject.getMean());

        removeCenterTarget(robot, subject);

        TargetDirections directions = new TargetDirections(robot);

        // add the means
        Point2D.Double subjectRange = new Point2D.Double(directions.meanX(subject), directions.meanY(subject));
        Point2D.Double robotRange = new Point2D.Double(directions.meanX(robot), directions.meanY(robot));

        //calculate percentage change from passive range
        Point2D.Double percentChange = new Point2D.Double(Math.abs(subjectRange.x) / robotRange.x, Math.abs(subjectRange.y) / robotRange.y);

        return new RangeData(subjectRange, robotRange, percentChange);
    }


    /**
     * Hold the position data for each target for each arm
     */
    public static class PositionListSet {
        /**
         * One PositionList per target index, or per block after transpose.
         */
        PositionList[] m_positions;

        public PositionListSet(int targets) {
            m_positions = new PositionList[targets];
            for (int n = 0; n < m_positions.length; n++) {
                m_positions[n] = new PositionList();
            }
        }

        int size() {
            return m_positions.length;
        }

        /**
         * add another position
         *
         * @param target index of target
         * @param pt     x,y position to add for the target
         */
        public void addPosition(int target, Point2D.Double pt) {
            m_positions[target].add(pt);
        }

        /**
         * get the position means - per target
         *
         * @return mean of positions for each target
         */
        PositionList getMeanPositions() {
            // Gives one mean per list, in index order, so result i belongs to target or block i.
            PositionList ret = new PositionList();
            for(PositionList lst : m_positions) {
                ret.add(lst.getMean());
            }
            return ret;
        }

        /**
         * get the position std - per target
         *
         * @return standard deviation of each target position
         */
        PositionList getPositionsStd() {
            PositionList ret = new PositionList();
            for(PositionList lst : m_positions) {
                ret.add(lst.getStd());
            }
            return ret;
        }

        void savePercentiles(ParameterGroup group, String nameX, String nameY) {
            // get all the x, y values as double arrays
            double[][] yValues = new double[m_positions.length][];
            double[][] xValues = new double[m_positions.length][];

            for(int n = 0; n < m_positions.length; n++) {
                double[][] xy = m_positions[n].getValues();
                xValues[n] = xy[0];
                yValues[n] = xy[1];
            }

            calculatePercentiles(group, nameX, xValues);
            calculatePercentiles(group, nameY, yValues);
        }

        /*
         * Create an array of blocks from a list of targets - used for saving error data by block
         *
         */
        PositionListSet transpose() {
            // Turns per-target lists into per-block lists. Block k holds the k-th trial of every
            // target that has at least k+1 trials. Example: targets with 6, 6, 5 and 6 trials give
            // blocks 0 to 4 with 4 points each, and block 5 with 3 points. Points in a block are
            // packed in target order, so a short block has no gap where a target is missing.
            int maxLen = 0;
            for(PositionList lst : m_positions) {
                maxLen = Math.max(maxLen, lst.size());
            }

            //transpose positions; convert from target to block
            PositionListSet ret = new PositionListSet(maxLen);
            for (PositionList lst : m_positions) {
                for (int block = 0; block < lst.size(); block++) {
                    ret.addPosition(block, lst.get(block));
                }
            }
            return ret;
        }
    }

    /**
     * class to hold specific area and area change data
     */
    class AreaData {
        double robotArea;
        double subjectArea;
        double percentAreaChange;

        Point2D.Double rCentroid;
        Point2D.Double sCentroid;

        AreaData(double robotArea, double subjectArea, double percentAreaChange, Point2D.Double rCentroid, Point2D.Double sCentroid) {
            this.robotArea = robotArea;
            this.subjectArea = subjectArea;
            this.percentAreaChange = percentAreaChange;

            this.rCentroid = rCentroid;
            this.sCentroid = sCentroid;
        }
    }

    /**
     * class to hold the range and range change data
     */
    class RangeData {
        Point2D.Double subjectRange;
        Point2D.Double robotRange;
        Point2D.Double percentageRange;

        RangeData(Point2D.Double subject, Point2D.Double robot, Point2D.Double percent) {
            this.subjectRange = subject;
            this.robotRange = robot;
            this.percentageRange = percent;
        }

    }


    /**
     * provides position information for each targets
     */
    class TargetDirections {
        /**
         * Each list holds indexes into the robot list after it has been centred and, for 9
         * targets, had its centre target removed. Positions passed to meanX or meanY are read
         * using those same indexes.
         */
        ArrayList<Integer> m_alRight = new ArrayList<Integer>();
        ArrayList<Integer> m_alLeft = new ArrayList<Integer>();
        ArrayList<Integer> m_alUp = new ArrayList<Integer>();
        ArrayList<Integer> m_alDown = new ArrayList<Integer>();

        /**
         * initialize position information for each target
         *
         * @param robot target positions
         */
        TargetDirections(PositionList robot) {
            // The list is copied first, because centring and centre removal change it in place.
            robot = robot.copy();
            robot.subtract(robot.getMean());
            removeCenterTarget(robot, null);


            // A target counts as right, left, up or down only if it lies beyond half of the
            // largest absolute extent on that axis. Example: a 3x3 grid with 0.1 m spacing,
            // centred, gives xLim = 0.05. The middle column (x = 0) falls in neither list, so
            // after the centre is removed, right and left each hold 3 targets. Four corners at
            // ±0.05 give xLim = 0.025, and each corner lands in one x list and one y list.
            double xLim = 0;
            double yLim = 0;
            for (int i1 = 0; i1 < robot.size(); i1++) {

                if (Math.abs(robot.getX(i1)) > xLim) {
                    xLim = Math.abs(robot.getX(i1));
                }
                if (Math.abs(robot.getY(i1)) > yLim) {
                    yLim = Math.abs(robot.getY(i1));
                }
            }

            xLim /= 2;
            yLim /= 2;

            //use Center position of targets to get index positions of bottom/top and left/right targets
            for (int n = 0; n < robot.size(); n++) {
                Point2D.Double pt = robot.get(n);
                if (pt.x > xLim) {
                    m_alRight.add(n);
                } else if (pt.x < -xLim) {
                    m_alLeft.add(n);
                }

                if (pt.y > yLim) {
                    m_alUp.add(n);
                } else if (pt.y < -yLim) {
                    m_alDown.add(n);
                }

            }
        }

        /**
         * return the mean difference between right and left targets
         *
         * @param positions positions of targets for a particular trial/arm
         * @return difference between left and right values
         */
        double meanX(PositionList positions) {
            // The range along x is the mean of the right targets minus the mean of the left
            // targets. Example: right mean 0.1 and left mean -0.1 give 0.2.
            return mean(m_alRight, m_alLeft, positions, true);
        }

        /**
         * return the mean difference between up and down targets
         *
         * @param positions positions of targets for a particular trial/arm
         * @return difference between up and down values
         */
        double meanY(PositionList positions) {
            return mean(m_alUp, m_alDown, positions, false);
        }

        /**
         * get the difference of means of two lists
         *
         * @param larger    list of indexes that give larger values (ex up)
         * @param smaller   list of indexes that give smaller values (ex down)
         * @param positions positions to use
         * @param bX        true to get x, false to get y
         * @return difference of means
         */
        private double mean(List<Integer> larger, List<Integer> smaller, PositionList positions, boolean bX) {
            double sumL = 0;
            int countL = 0;
            for (int idx : larger) {
                // Indices past the end of a short list are skipped, so a block that is missing
                // trailing targets still gives a value.
                if (idx >= positions.size()) continue;
                sumL += (bX ? positions.getX(idx) : positions.getY(idx));
                countL++;
            }

            double sumS = 0;
            int countS = 0;
            for (int idx : smaller) {
                if (idx >= positions.size()) continue;
                sumS += (bX ? positions.getX(idx) : positions.getY(idx));
                countS++;
            }

            // If either direction list is empty, or all its indices were skipped, this is 0/0 and
            // the result is NaN.
            return sumL / countL - sumS / countS;
        }
    }


    /**
     * calculate and hold the PCA values
     */
    class PCAData {
        //PCA values for each target - arm moved by subject
        List<Double> major = new ArrayList<Double>();
        List<Double> minor = new ArrayList<Double>();
        List<Double> axis = new ArrayList<Double>();
        List<Double> area = new ArrayList<Double>();

        /**
         * initialize and calculate the PCA for the set
         * and add the data to our lookup tables
         *
         * @param activePos the position set for the arm moved by the subject
         */
        PCAData(PositionListSet activePos) {
            //PCA values for each target - arm moved by subject
            for (PositionList positions : activePos.m_positions) {

                // Only targets with at least two trials get a PCA entry. These lists can therefore
                // be shorter than targetCount.
                if (positions.size() >= 2) {
                    // A copy is passed so the stored subject positions stay unchanged whatever the
                    // PCA does with its input.
                    PrincipalComponentAnalysis pca = new PrincipalComponentAnalysis(positions.copy());
                    major.add(pca.m_pcaMajor);
                    minor.add(pca.m_pcaMinor);
                    axis.add(pca.m_pcaAxis);
                    area.add(pca.m_pcaArea);
                }

            }
        }

        /**
         * adds the PCA features for each target to the group
         *
         * @param group the group to add the stats to
         */

        void addGroupStats(ParameterGroup group) {

            group.addMeasureM(new Parameter("pcaMajor", major, "radius of major axis of PCA ellipse (m), arm moved by subject for each target"));
            group.addMeasureM(new Parameter("pcaMinor", minor, "radius of minor axis of PCA ellipse (m), arm moved by subject for each target"));
            group.addMeasure(new Parameter("pcaAxis", axis, "orientation of PCA axis (rad), arm moved by subject for each target"), "rad");
            group.addMeasure(new Parameter("pcaArea", area, "area of PCA ellipse (m**2), arm moved by subject for each target"),"m**2");
        }

        /**
         * adds the PCA features for the set to the group
         *
         * @param group the group to add the stats to
         */
        void addTotalStats(ParameterGroup group) {
            //global area
            double[] area = ArrayOps.toArrayD(this.area);
            group.addMeasure(new Parameter("pcaArea_mean", ArrayOps.mean(area), "mean of PCA area (variability ellipses) for arm moved by subject"), "m**2");
            group.addMeasure(new Parameter("pcaArea_std", ArrayOps.stdSample(area).m_fStdev, "std of PCA area (variability ellipses) for arm moved by subject"), "m**2");
        }

    }

    /**
     * hold and calculate all the absolute error information
     */
    class AbsoluteErrorInfo {
        PositionList   m_errorsByTarget = new PositionList();
        PositionList   m_stdevsByTarget = new PositionList();
        PositionList   m_errorsAll = new PositionList();

        List<Double>   m_totalByTarget = new ArrayList<Double>();
        List<Double>   m_totalStdevByTarget = new ArrayList<Double>();
        List<Double>   m_totalErrorAll = new ArrayList<Double>();

        /**
         * Add in the absolute error to our tables
         *
         * @param activePos the position set for the arm moved by the subject
         * @param passivePos set for the arm moved by the robot
         */
        AbsoluteErrorInfo(PositionListSet activePos, PositionListSet passivePos) {

            for (int n = 0; n < activePos.size(); n++) {
                PositionList error = new PositionList();
                List<Double> totalError = new ArrayList<Double>();
                PositionList active = activePos.m_positions[n];
                PositionList passive = passivePos.m_positions[n];
                // Active and passive point m for a target were added in the same trial iteration,
                // so they come from the same trial. Both lists have the same length.
                for (int m = 0; m < active.size(); m++) {

                    //Errors by the arm moved by subject and the arm moved by robot to each target.
                    // Error in each direction, x, y and then total xy-error by Pythagorean theorem.

                    double xErr = Math.abs(active.getX(m) - passive.getX(m));
                    double yErr = Math.abs(active.getY(m) - passive.getY(m));
                    error.add(new Point2D.Double(xErr, yErr));
                    totalError.add(
                            Math.sqrt(xErr * xErr + yErr * yErr)
                    );
                }

                m_errorsByTarget.add(error.getMean());
                m_stdevsByTarget.add(error.getStd());

                // Gives both the mean and the sample std of the per-trial XY errors for this
                // target.
                ArrayOps.StandardDeviation stdev = ArrayOps.stdSample(ArrayOps.toArrayD(totalError));
                m_totalByTarget.add(stdev.m_fMean);
                m_totalStdevByTarget.add(stdev.m_fStdev);

                m_errorsAll.addAll(error);
                m_totalErrorAll.addAll(totalError);

            }
        }
    }

    /**
     * The threshold 20 is passed unchanged to TrialHelper.removeShortTrials.
     */
    private static BKINArrayList<Trial> getCompleteTrials(Exam exam) {
        BKINArrayList<Trial> alTrials = new BKINArrayList<Trial>(Arrays.asList(exam.getTrials()));
        TrialHelper.removeIncompleteTrials(alTrials);
        TrialHelper.removeShortTrials(alTrials, 20);
        TrialHelper.removeTrialsWithEvent(alTrials, "repeat trial");
        return alTrials;
    }

}
