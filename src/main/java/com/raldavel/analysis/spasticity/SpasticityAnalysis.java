package com.raldavel.analysis.spasticity;

import com.raldavel.analysis.AnalysisException;
import com.raldavel.analysis.ImageCreator;
import com.raldavel.analysis.PairedFileAnalyzer;
import com.raldavel.analysis.csv.CSVMapper;
import com.raldavel.analysis.graphing.DrawingCanvas;
import com.raldavel.analysis.graphing.Plot;
import com.raldavel.analysis.graphing.PlotGraphLine;
import com.raldavel.analysis.utils.DeriveChannels;
import com.raldavel.analysis.utils.ParameterMapper;
import com.raldavel.analysis.utils.TrialHelper;
import com.raldavel.analysis.utils.Units;
import com.raldavel.database.DBFile;
import com.raldavel.exam.Exam;
import com.raldavel.exam.Kinematics;
import com.raldavel.exam.Parameter;
import com.raldavel.exam.ParameterGroup;
import com.raldavel.exam.Trial;
import com.raldavel.nms.model.ExamInfo;
import com.raldavel.nms.model.ModelFactory;
import com.raldavel.nms.model.ModelSet;
import com.raldavel.nms.model.ParameterModel;
import com.raldavel.normals.ModelRetriever;
import com.raldavel.util.Log;
import com.raldavel.util.collections.BKINArrayList;
import com.raldavel.util.math.ArrayMath;
import com.raldavel.util.math.ArrayOps;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Main class for the analysis of the spasticity protocol
 */
public class SpasticityAnalysis extends PairedFileAnalyzer

{
    /************
     * Constants
     */


    // Change this when algorithm specification changes.
    private static final int ANALYSIS_VERSION = 4;
    private static final String ANALYSIS_FILE_NAME = "analysis.c3d";

    // Movement durations, in seconds, that parameters are reported for.
    static final List<Double> EXPECTED_DURATION_SEC = new ArrayList<>();

    static
    {
        EXPECTED_DURATION_SEC.add(1.500);
        EXPECTED_DURATION_SEC.add(0.600);
    }

    // Shows catch angle graphs when enabled.
    private static boolean DEBUG = false;


    /***********
     * Helpers
     */

    public enum MovementDirection
    {
        FLEXION,
        EXTENSION
    }

    /**
     * Constant order sets the order of PARAMETER_MAP entries within each duration. The saved unit
     * is what is stored, the report unit what is displayed.
     */
    public enum SpasticityResult implements Parameter.ParameterName
    {
        // Parameter values
        FLEX_MAX_VELOCITY(MovementDirection.FLEXION,
                          "Flex peak speed (rad/s)",
                          Units.RADIANS_PER_SECOND,
                          Units.DEGREES_PER_SECOND.derive(0)),

        FLEX_FINAL_ANGLE(MovementDirection.FLEXION,
                         "Flex final angle (rad)",
                         Units.RADIANS,
                         Units.DEGREES.derive(0)),

        FLEX_CREEP(MovementDirection.FLEXION,
                   "Flex creep (rad)",
                   Units.RADIANS,
                   Units.DEGREES.derive(1)),

        FLEX_CATCH_ANGLE(MovementDirection.FLEXION,
                         "Flex catch angle (rad)",
                         Units.RADIANS,
                         Units.DEGREES.derive(0)),

        EXTENSION_MAX_VELOCITY(MovementDirection.EXTENSION,
                               "Extension peak speed (rad/s)",
                               Units.RADIANS_PER_SECOND,
                               Units.DEGREES_PER_SECOND.derive(0)),

        EXTENSION_FINAL_ANGLE(MovementDirection.EXTENSION,
                              "Extension final angle (rad)",
                              Units.RADIANS,
                              Units.DEGREES.derive(0)),

        EXTENSION_CREEP(MovementDirection.EXTENSION,
                        "Extension creep (rad)",
                        Units.RADIANS,
                        Units.DEGREES.derive(1)),

        EXTENSION_CATCH_ANGLE(MovementDirection.EXTENSION,
                              "Extension catch angle (rad)",
                              Units.RADIANS,
                              Units.DEGREES.derive(0));


        String m_strCSVTitle;
        Units m_savedUnit, m_reportUnit;
        MovementDirection m_direction;

        SpasticityResult(MovementDirection dir, String strCSVTitle, Units saveUnit, Units displayUnit)
        {
            this.m_direction    = dir;
            this.m_strCSVTitle  = strCSVTitle;
            this.m_savedUnit    = saveUnit;

            this.m_reportUnit = displayUnit;
        }

        public MovementDirection getDirection() {
            return m_direction;
        }
    }


    /***********
     * Members
     */

    // These lists store all analyzed movements per movement direction, these are used for the report image.
    private ArrayList<Trial> m_alFlexMovement = new ArrayList<>();
    private ArrayList<Trial> m_alExtensionMovement = new ArrayList<>();

    // Main storage of all parameters per each movement direction.
    class MovementParams
    {
        /**
         * One record per direction per duration. The parameter names are used to build the result
         * parameter names.
         */
        SpasticityResult m_maxVelParam;
        SpasticityResult m_finalAngleParam;
        SpasticityResult m_creepParam;
        SpasticityResult m_catchAngleParam;

        /**
         * Stays positive infinity when no frame meets the velocity threshold, and the catch angle
         * mappers report infinity as NA. calculateCatchAngle sets it to NaN when there is no
         * opposite arm exam, so the two cases stay distinct.
         */
        double  m_catchAngle = Double.POSITIVE_INFINITY;

        MovementParams(SpasticityResult maxVel, SpasticityResult finalAngle, SpasticityResult creep, SpasticityResult catchAngle)
        {
            m_maxVelParam       = maxVel;
            m_finalAngleParam   = finalAngle;
            m_creepParam        = creep;
            m_catchAngleParam   = catchAngle;
        }

        BKINArrayList<Double> m_alMaxSpeed = new BKINArrayList<>();
        BKINArrayList<Double> m_alFinalAngle = new BKINArrayList<>();
        BKINArrayList<Double> m_alCreep = new BKINArrayList<>();

        void addParameters(Trial results, Double duration)
        {
            // Seconds to whole milliseconds, for example 1.5 gives 1500 and 0.6 gives 600. The
            // resulting "1500_..." names must match the names built in PARAMETER_MAP. name() and
            // the default enum toString() give the same text.
            int ms = (int) Math.round(duration * 1000.0);
            results.addParameter("TARGET_FEATURES",
                    new Parameter(String.format("%d_%s", ms, m_maxVelParam.name()),
                            ArrayOps.toArrayD(m_alMaxSpeed),
                            "Maximum angular velocity in the direction of movement (rad/s)"));
            results.addParameter("TARGET_FEATURES",
                    new Parameter(String.format("%d_%s", ms, m_finalAngleParam),
                            ArrayOps.toArrayD(m_alFinalAngle),
                            "Final elbow angle at the end of the trial (rads)."));
            results.addParameter("TARGET_FEATURES",
                    new Parameter(String.format("%d_%s", ms, m_creepParam),
                            ArrayOps.toArrayD(m_alCreep),
                            "Deviation from end of movement angle to final angle (rads)."));
            results.addParameter("SET_FEATURES",
                    new Parameter(String.format("%d_%s", ms, m_maxVelParam),
                            ArrayOps.mean(m_alMaxSpeed),
                            "Maximum angular velocity rad/s"));
            results.addParameter("SET_FEATURES",
                    new Parameter(String.format("%d_%s", ms, m_finalAngleParam),
                            ArrayOps.mean(m_alFinalAngle),
                            "Final elbow angle at the end of the trial (rads)."));
            results.addParameter("SET_FEATURES",
                    new Parameter(String.format("%d_%s", ms, m_creepParam),
                            ArrayOps.mean(m_alCreep),
                            "Deviation from end of movement angle to final angle (rads)."));
            results.addParameter("SET_FEATURES",
                    new Parameter(String.format("%d_%s", ms, m_catchAngleParam),
                            m_catchAngle,
                            "Catch angle - rads."));

        }
    }

    /**
     * One per movement duration, pairing the flexion and extension records.
     */
    class MovementVelocity
    {
        MovementParams m_Flex = new MovementParams(SpasticityResult.FLEX_MAX_VELOCITY,
                                                   SpasticityResult.FLEX_FINAL_ANGLE,
                                                   SpasticityResult.FLEX_CREEP,
                                                   SpasticityResult.FLEX_CATCH_ANGLE);

        MovementParams m_Extension = new MovementParams(SpasticityResult.EXTENSION_MAX_VELOCITY,
                                                        SpasticityResult.EXTENSION_FINAL_ANGLE,
                                                        SpasticityResult.EXTENSION_CREEP,
                                                        SpasticityResult.EXTENSION_CATCH_ANGLE);
    }

    private HashMap<Double, MovementVelocity> m_hmParmetersByVelocity = new HashMap<>();


    public static final ParameterMapper[] PARAMETER_MAP;

    /**
     * Static initializers run in textual order, so EXPECTED_DURATION_SEC is already filled by the
     * earlier block when this one runs. Moving this block above that one would leave the map
     * empty.
     */
    static
    {
        SpasticityResult[] params = SpasticityResult.values();
        // One mapper per result per duration, so 8 results times 2 durations gives 16 entries.
        // Durations form the outer loop, so the order is all 1500 entries, then all 600 entries.
        PARAMETER_MAP = new ParameterMapper[params.length * EXPECTED_DURATION_SEC.size()];

        int idx = 0;
        for( Double duration : EXPECTED_DURATION_SEC)
        {
            int nDuration = (int) Math.round(duration * 1000);
            for( SpasticityResult param : params)
            {
                // For example, 1.5 s and FLEX_MAX_VELOCITY give the title "1.5s-Flex peak speed
                // (rad/s)" and the name "1500_FLEX_MAX_VELOCITY". The name must match what
                // MovementParams.addParameters writes, or moveToReportGroup will not find the
                // value.
                String  csvTitle = String.format("%.1fs-%s", duration, param.m_strCSVTitle),
                        name     = String.format("%d_%s", nDuration, param.toString()) ;
               PARAMETER_MAP[idx] = new ParameterMapper(csvTitle,
                        name,
                        name,
                        "",
                        param.m_savedUnit,
                        param.m_reportUnit);

               // Catch angles stay at infinity when no catch was found, and are then reported as
               // NA.
               if (param == SpasticityResult.FLEX_CATCH_ANGLE
                       || param == SpasticityResult.EXTENSION_CATCH_ANGLE)
                    PARAMETER_MAP[idx].setReportInfAsNA();

               idx++;
            }
        }
    }

    public SpasticityAnalysis(DBFile dbf)
    {
        super(dbf);
    }


    @Override
    public CSVMapper[] getExamCSVMappers()
    {
        CSVMapper[] mappers = ParameterMapper.getCSVMappers(PARAMETER_MAP);
        CSVMapper[] ret = new CSVMapper[mappers.length + 1];
        // Parameter mappers shift up by one so that the contralateral mapper is column 0.
        System.arraycopy(mappers, 0, ret, 1, mappers.length);
        ret[0] = new PairedFileAnalyzer.ContralateralCSVMapper();

        return ret;
    }


    @Override
    protected Trial analyze_impl()
    {
        BKINArrayList<Trial> alTrials = prepareKinematics(m_Exam);

        // Remove paused/reset trials.
        TrialHelper.removeTrialsWithEvent(alTrials, "task paused");
        TrialHelper.removeTrialsWithEvent(alTrials, "task reset");
        TrialHelper.removeTrialsWithEvent(alTrials, "task_paused");
        TrialHelper.removeTrialsWithEvent(alTrials, "task_reset");
        // At least two trials must remain after the paused/reset trials are removed. Both
        // spellings of each event name are removed.
        if(alTrials.size() < 2)
            throw new AnalysisException("not.enough.data");

        // Create movement speed records, which will capture the parameters per
        // each interval speed.
        for(Trial trial : alTrials)
        {
            // Every duration must have a record before analyzeTrial runs, because analyzeTrial
            // looks records up without a null check.
            if(!m_hmParmetersByVelocity.containsKey(getMovementDuration(trial)))
                m_hmParmetersByVelocity.put(getMovementDuration(trial), new MovementVelocity());
        }

        // Convert trials into sets of movements and organize by movement direction
        alTrials.forEach(this::analyzeTrial);

        // Must run after the records exist and before addParameters copies m_catchAngle into the
        // results.
        calculateCatchAngle();

        Trial results = new Trial();
        // HashMap iteration order is unspecified, so the order of result parameters across
        // durations is not fixed.
        for(Double duration : m_hmParmetersByVelocity.keySet())
        {
            m_hmParmetersByVelocity.get(duration).m_Extension.addParameters(results, duration);
            m_hmParmetersByVelocity.get(duration).m_Flex.addParameters(results, duration);
        }

        //Set up paired exam for comparison
        storePairedExam(results);

        return results;
    }


    /**
     * @param exam exam data
     * @return an ArrayList of all Spasticity repetitions, filtered and with angles set up properly
     */
    private static BKINArrayList<Trial> prepareKinematics(Exam exam)
    {
        // By parsing these trials and adding joint information, we get the correct ElbowAngle and ElbowVelocity
        BKINArrayList<Trial> alTrials = new BKINArrayList<>(Arrays.asList(exam.getTrials()));

        //Remove any trial with few frames from consideration.
        for (int idx = alTrials.size() - 1; idx >= 0; idx--)
        {
            // Iterating backwards keeps the indices still to be visited valid as trials are
            // removed. Trials under 100 frames are dropped.
            if (alTrials.get(idx).getFrameCount() < 100)
                alTrials.remove(idx);
        }

        // Must run before correctKinematics, which reads the ElbowVel and ElbowAngle channels this
        // adds.
        alTrials.forEach(trial -> DeriveChannels.addJointInformation(trial, exam.getActiveArm()));

        // Correct sign.
        alTrials.forEach(trial -> correctKinematics(exam, trial));

        // Remove additional kinematics, used when calculating the new joint information
        ArrayList<String> alKeepKinematics = new ArrayList<>();
        alKeepKinematics.add(exam.getActiveArm() + "_ElbowAngle");
        alKeepKinematics.add(exam.getActiveArm() + "_ElbowVel");
        removeUnusedKinematics(exam, alKeepKinematics, true);

        // Apply filter to the computed values of elbow angle and velocity
        for(Trial t : alTrials)
            for(Kinematics k : t.getKinematics())
                k.set(ArrayOps.filter(exam.getFrameRate(), k.getValues()));

        return alTrials;
    }

    /**
     * Fixes the sign of the elbow velocity and the zero of the elbow angle.
     * @param exam exam data
     * @param trial trial to fix
     */
    private static void correctKinematics(Exam exam, Trial trial)
    {
        // Fix sign of velocity.
        double[] velocities = trial.getKinematics(exam.getActiveArm() + "_ElbowVel").getValues();
        // After this, flexion velocity is negative, and calculateMovementParams and makeAverage
        // rely on that.
        ArrayMath.operation(velocities, -1, ArrayMath.OP.MULTIPLY_IP);

        // Angle becomes pi minus the original angle.
        double[] angles = trial.getKinematics(exam.getActiveArm() + "_ElbowAngle").getValues();
        // Subtract first, then negate: -(a - π) = π - a. For example, 2.0 becomes about 1.1416.
        // Negating first would give -a - π instead.
        ArrayMath.operation(angles, Math.PI, ArrayMath.OP.SUBTRACT_IP);
        ArrayMath.operation(angles, -1, ArrayMath.OP.MULTIPLY_IP);
    }

    /**
     * Splits a trial into its flexion and extension movements and calculates the
     * movement parameters of each.
     * @param trial Spasticity trial to analyze.
     */
    private void analyzeTrial(Trial trial)
    {
        Trial[] trials = splitTrial(trial);
        Trial flex = trials[0];
        Trial extension = trials[1];

        if(flex != null)
        {
            // The record is looked up by the whole trial's duration, which analyze_impl has
            // already registered.
            calculateMovementParams(flex, this.m_hmParmetersByVelocity.get(getMovementDuration(trial)).m_Flex, true);
            m_alFlexMovement.add(flex);
        }
        if(extension != null)
        {
            calculateMovementParams(extension, this.m_hmParmetersByVelocity.get(getMovementDuration(trial)).m_Extension, false);
            m_alExtensionMovement.add(extension);
        }
    }

    /**
     * Breaks a trial into two sub-trials: one from the flex start event to the extension,
     * one from the extension to the end.
     * @param trial Spasticity trial to split.
     * @return Two Trial instances; the first is the flexion trial, the second is the extension trial.
     * If either event is missing, that trial will be null.
     */
    private static Trial[] splitTrial(Trial trial)
    {
        int startFlex = trial.getEventFrame("START_FLEXION");
        int startExtension = trial.getEventFrame("START_EXTENSION");

        // Without a flexion start the trial is unusable. Both halves are null and the caller skips
        // them.
        if(startFlex == -1)
        {
            // start extension can also be -1, we can't do anything with partial trials
            return new Trial[]{ null, null };
        }
        else
        {
            // Grab out the sub-trials.
            int flexEnd = startExtension == -1 ? trial.getFrameCount() : startExtension;
            Trial flex = trial.getSubTrial(startFlex, flexEnd);
            if(startExtension == -1)
                return new Trial[]{ flex, null };

            Trial extension = trial.getSubTrial(startExtension, trial.getFrameCount());
            return new Trial[]{ flex, extension };
        }
    }

    /**
     * Calculates the movement parameters of a single movement and adds them to the proper movement records.
     * This leaves out catch angle computation, which requires two arms.
     * @param movement Trial containing only the outgoing (flex) or returning (extension) portion of the movement.
     * @param params Target parameters.
     * @param bFlex true if flexion (out), false if extension (return)
     */
    private void calculateMovementParams(Trial movement, MovementParams params, boolean bFlex)
    {
        double[] velocities = movement.getKinematics(m_Exam.getActiveArm() + "_ElbowVel").getValues();
        double[] minmax = ArrayOps.minMax(velocities);

        // Flexion velocity is negative, so take the minimum for flexion and the maximum for extension.
        double maxAngularSpeed = bFlex ? minmax[0] : minmax[1];

        // Final elbow angle is the last point.
        double finalAngle = movement.getKinematics(m_Exam.getActiveArm() + "_ElbowAngle").getValue(movement.getFrameCount() - 1);

        // Angle 1 second after the movement duration.
        double movementDurationSec = getMovementDuration(movement);

        // Angle reference point is the movement duration plus one second, for example 1.6 s for a
        // 0.6 s movement.
        int frame = movement.convertTimeToFrame(movementDurationSec + 1);

        // If that point lies past the movement's end, nothing is recorded for this movement. Speed
        // and final angle are skipped too, so the lists can be shorter than the number of
        // movements.
        if (frame >= movement.getFrameCount())
            return;

        double angleAtEndOfMovement = movement.getKinematics(m_Exam.getActiveArm() + "_ElbowAngle").getValue(frame);
        double creep;

        // Positive creep means the elbow kept moving in the movement direction after the reference
        // point. For example, a flexion angle of 1.0 at the reference point with a final angle of
        // 0.9 gives 0.1. An extension going from 2.0 to 2.1 also gives 0.1.
        if (bFlex)
            creep = angleAtEndOfMovement - finalAngle;
        else
            creep = finalAngle - angleAtEndOfMovement;

        // Make the flexion speed positive.
        if(bFlex)
            maxAngularSpeed *= -1;

        params.m_alCreep.add(creep);
        params.m_alFinalAngle.add(finalAngle);
        params.m_alMaxSpeed.add(maxAngularSpeed);
    }


    /**
     * Calculates the catch angles for each movement direction.  The exam of the
     * opposite arm is used, if present.
     */
    private void calculateCatchAngle()
    {
        DBFile opposite = getOppositeArmExamFile();
        // No opposite arm exam means no comparison is possible. NaN overrides the infinity default
        // for every duration.
        if(opposite == null)
        {
            for( MovementVelocity mv : m_hmParmetersByVelocity.values())
            {
                mv.m_Extension.m_catchAngle = Double.NaN;
                mv.m_Flex.m_catchAngle = Double.NaN;
            }
            return;
        }
        // The opposite exam goes through the same filtering, sign correction and smoothing as this
        // one, so the velocities are comparable.
        Exam oppositeExam = Exam.readExam(opposite);
        BKINArrayList<Trial> alOppositeTrials = prepareKinematics(oppositeExam);


        TrialSplits currExam = new TrialSplits();
        TrialSplits oppExam = new TrialSplits();
        for( Trial t : m_Exam.getTrials())
            currExam.addExam(t);
        for( Trial t : alOppositeTrials)
            oppExam.addExam(t);


        // Averages must exist before findCatchAngles reads hmMean*Speeds.
        currExam.createAverages();
        oppExam.createAverages();
        currExam.findCatchAngles(oppExam);
    }


    /**
     * Creates averages per movement speed for both directions.
     */
    class TrialSplits
    {
        HashMap<Double, ArrayList<Trial>> hmElbowAngleFlex = new HashMap<>();
        HashMap<Double, ArrayList<Trial>> hmElbowAngleExt = new HashMap<>();

        HashMap<Double, double[]> hmMeanFlexSpeeds = new HashMap<>();
        HashMap<Double, double[]> hmMeanExtSpeeds = new HashMap<>();

        void addExam(Trial trial)
        {
            Trial[] trials = splitTrial(trial);
            Trial flex = trials[0];
            Trial extension = trials[1];
            double duration = getMovementDuration(trial);

            // Both maps get the duration key together, so the get calls below never return null.
            if (!hmElbowAngleFlex.containsKey(duration))
            {
                hmElbowAngleFlex.put(duration, new BKINArrayList<>());
                hmElbowAngleExt.put(duration, new BKINArrayList<>());
            }
            if(flex != null)
                hmElbowAngleFlex.get(duration).add(flex);
            if(extension != null)
                hmElbowAngleExt.get(duration).add(extension);
        }

        void createAverages()
        {

            for(Double key : hmElbowAngleFlex.keySet())
            {
                double[] mean = makeAverage(hmElbowAngleFlex.get(key), true);
                hmMeanFlexSpeeds.put(key, mean);
            }
            for(Double key : hmElbowAngleExt.keySet())
            {
                double[] mean = makeAverage(hmElbowAngleExt.get(key), false);
                hmMeanExtSpeeds.put(key, mean);
            }
         }


        void findCatchAngles(TrialSplits oppositeArm)
        {
            // Flex catch angles.
            for(Double movementDuration : hmMeanFlexSpeeds.keySet())
            {
                // Each movement must be in both, otherwise it will be ignored.
                if(!oppositeArm.hmMeanFlexSpeeds.containsKey(movementDuration) || !m_hmParmetersByVelocity.containsKey(movementDuration))
                    continue;

                MovementVelocity mv = m_hmParmetersByVelocity.get(movementDuration);
                double[] armVelocity    = this.hmMeanFlexSpeeds.get(movementDuration);
                double[] oppArmVelocity = oppositeArm.hmMeanFlexSpeeds.get(movementDuration);

                // Only compare frames present in both averages.
                int stopAtFrame = Math.min(armVelocity.length, oppArmVelocity.length);
                // Additionally we cannot go past this specific movement duration
                stopAtFrame = Math.min(stopAtFrame, (int) Math.round(movementDuration * m_Exam.getTrials()[0].getFrameRate()));

                // The corresponding velocity threshold for flexion.
                double velocityDifferenceThreshold = getVelocityThresholdFlex(movementDuration);

                for( int n = 0; n < stopAtFrame; n++)
                {
                    // Flexion averages are already inverted, so both arms have positive speed in
                    // the movement direction. A catch is the first frame where this arm falls
                    // behind the opposite arm by at least the threshold. A NaN threshold makes
                    // every comparison false, so the catch angle keeps its default of infinity.
                    if(oppArmVelocity[n] - armVelocity[n] >= velocityDifferenceThreshold)
                    {
                        // Averages the angle over this arm's movements at the catch frame, not
                        // over the opposite arm's movements.
                        mv.m_Flex.m_catchAngle =  meanAngleAtFrame(n, this.hmElbowAngleFlex.get(movementDuration));

                        graphCatchAngle(m_AnalyzeFile.getBasicExamInfo().getArm().toString() + "-Flex-" + movementDuration,
                                armVelocity, oppArmVelocity, n, movementDuration);
                        break;
                    }
                }

            }

            // Extension catch angles.
            for(Double movementDuration : hmMeanExtSpeeds.keySet())
            {
                if(!oppositeArm.hmMeanExtSpeeds.containsKey(movementDuration) || !m_hmParmetersByVelocity.containsKey(movementDuration))
                    continue;


                MovementVelocity mv = m_hmParmetersByVelocity.get(movementDuration);
                double[] armVelocity    = this.hmMeanExtSpeeds.get(movementDuration);
                double[] oppArmVelocity = oppositeArm.hmMeanExtSpeeds.get(movementDuration);

                // Only compare frames present in both averages.
                int stopAtFrame = Math.min(armVelocity.length, oppArmVelocity.length);
                // Additionally we cannot go past this specific movement duration
                stopAtFrame = Math.min(stopAtFrame, (int) Math.round(movementDuration * m_Exam.getTrials()[0].getFrameRate()));

                // The corresponding velocity threshold for extension.
                double velocityDifferenceThreshold = getVelocityThresholdExt(movementDuration);

                for( int n = 0; n < stopAtFrame; n++)
                {
                    if(oppArmVelocity[n] - armVelocity[n] >= velocityDifferenceThreshold)
                    {
                        mv.m_Extension.m_catchAngle = meanAngleAtFrame(n, this.hmElbowAngleExt.get(movementDuration));


                        graphCatchAngle(m_AnalyzeFile.getBasicExamInfo().getArm().toString() + "-Ext-" + movementDuration,
                                armVelocity, oppArmVelocity, n, movementDuration);
                        break;
                    }
                }

            }
        }

        /**
         * Graphs catch angle in order to visually answer questions about the catch angle.
         */
        void graphCatchAngle(String name, double[] arm1Vel, double[] arm2Vel, double frame, double duration)
        {
            // Graphs appear only when DEBUG is set. Otherwise this does nothing.
            if (!DEBUG)
                return;
            DrawingCanvas canvas = new DrawingCanvas();
            Plot plot = new Plot(new Rectangle2D.Double(0.1, 0.1, 0.85, 0.85));
            canvas.add(plot);

            // Graph each movement at its duration in milliseconds.
            int frameCount = (int) Math.round(duration * 1000);

            plot.add(new PlotGraphLine(Arrays.copyOf(arm1Vel, frameCount), 0.001, Color.GREEN));
            plot.add(new PlotGraphLine(Arrays.copyOf(arm2Vel, frameCount), 0.001, Color.BLUE));

            // Plot an indicator line to show the location of the catch angle.
            plot.add(new PlotGraphLine(new double[]{ frame, frame }, new double[]{ ArrayOps.min(arm2Vel), ArrayOps.max(arm2Vel) }, 0.001, Color.RED));
            canvas.show(name, 1000, 512);
        }

        double meanAngleAtFrame(int frame, ArrayList<Trial> trials)
        {
            double total = 0;
            int count = 0;
            for(Trial t : trials)
            {
                Kinematics k = getKinematicsByName(t, "_elbowangle");
                // Trials missing the channel or too short for the frame are skipped. If none
                // remain, the result is NaN.
                if(k == null || k.getValues().length <= frame)
                    continue;
                total += k.getValue(frame);
                count++;
            }
            return count == 0 ? Double.NaN : total / count;
        }

        double[] makeAverage(ArrayList<Trial> trials, boolean bInvert)
        {
            // With no movements, a single-NaN array is returned. That limits the catch search to
            // one frame, which never matches.
            if(trials.size() == 0)
                return new double[]{ Double.NaN };

            // Shortest trial length.
            int minSize = trials.get(0).getFrameCount();
            for (int n = 1; n < trials.size(); n++)
                minSize = Math.min(minSize, trials.get(n).getFrameCount());

            double[] meanKinematics = new double[minSize];

            for( Trial t : trials)
            {
                Kinematics k = getKinematicsByName(t, "_elbowvel");
                if(k  == null)
                    continue;
                ArrayMath.operation(meanKinematics, Arrays.copyOf(k.getValues(), minSize), ArrayMath.OP.ADD_IP);
            }
            ArrayMath.operation(meanKinematics, trials.size(), ArrayMath.OP.DIVIDE_IP);

            // Invert flexion speeds.
            if(bInvert)
                ArrayMath.operation(meanKinematics, -1, ArrayMath.OP.MULTIPLY_IP);
            return meanKinematics;
        }

    }





    /**
     * @param movementDuration duration in seconds
     * @return find the threshold for the specified movement duration
     */
    private double getVelocityThresholdFlex(double movementDuration)
    {
        return getVelocityThreshold(true, movementDuration);
    }

    /**
     * @param movementDuration duration in seconds
     * @return find the threshold for the specified movement duration
     */
    private double getVelocityThresholdExt(double movementDuration)
    {
        return getVelocityThreshold(false, movementDuration);
    }


    /**
     * @param bFlex true to look for velocity threshold flexion, false for extension
     * @param duration duration in seconds
     * @return the corresponding velocity difference
     */
    private double getVelocityThreshold(boolean bFlex, double duration)
    {
        // Get a link to the model
        try {
            ExamInfo exam = ModelRetriever.buildExamInfo(m_AnalyzeFile, null);

            List<ModelSet> models = ModelFactory.listModelSets(exam, false, false);
            ModelSet catchModels = null;
            for (ModelSet ms : models) {
                // Takes the first model set whose name contains "catch_angle". If none matches,
                // catchModels stays null, the getModel call throws, and the catch below returns
                // NaN.
                if (ms.getName().contains("catch_angle")) {
                    catchModels = ms;
                    break;
                }
            }
            // Must match the model names exactly, for example "0.6s-Extension max deviation
            // (rad/s)". Durations are formatted to one decimal, as in the CSV titles.
            String modelName = String.format("%.1fs-%s max deviation (rad/s)",
                    duration,
                    bFlex ? "Flex" : "Extension");
            ParameterModel model = catchModels.getModel(modelName);

            if (model == null)
                return Double.NaN;

            return model.getRawScore(exam, 2.326);
        }
        catch (Throwable th)
        {
            Log.get().warn("Unable to obtain catch angle models.");
            return Double.NaN;
        }
    }


    /**
     * @param trial trial to get movement duration for
     * @return get movement duration for a given trial, in seconds
     */
    static double getMovementDuration(Trial trial)
    {
        int tp = TrialHelper.getTrialProtocolIdx(trial);
        // tp is 1-based and DURATION holds milliseconds, for example 1500 gives 1.5 s. The result
        // is used as an exact HashMap key throughout.
        return trial.getParameter("TP_TABLE", "DURATION").getFloatData()[tp - 1] / 1000.0;
    }


    @Override
    public int getCurrentAnalyisisVersion()
    {
        return ANALYSIS_VERSION;
    }


    @Override
    public String getStoredAnalysisFileName()
    {
        return ANALYSIS_FILE_NAME;
    }


    @Override
    protected double getPercentComplete()
    {
        // Without LIST REPS, 15 trials are assumed.
        if(!m_Exam.getCommonInfo().containsParameter("BLOCK_TABLE", "LIST REPS"))
            return m_Exam.getTrialCount() / 15.0;

        int[] listReps = m_Exam.getCommonInfo().getParameter("BLOCK_TABLE", "LIST REPS").getIntData();
        int[] blockReps = m_Exam.getCommonInfo().getParameter("BLOCK_TABLE", "BLOCK REPS").getIntData();

        int expectedTrials = 0;
        for( int n = 0; n < listReps.length; n++)
            expectedTrials += listReps[n] * blockReps[n];

        return Math.min(1, m_Exam.getTrialCount() / (double) expectedTrials);
    }


    @Override
    protected ImageCreator getImageCreator()
    {
        return new SpasticityImage(m_alFlexMovement, m_alExtensionMovement);
    }


    @Override
    protected void createReportFeatures(ParameterGroup reportGroup)
    {
        // Moves every mapped parameter from the results into the report group.
        for(ParameterMapper param : PARAMETER_MAP)
            param.moveToReportGroup(m_results, reportGroup);
    }


    static SplitTrials breakUpTrials(Exam exam)
    {
        SplitTrials ret = new SplitTrials();

        prepareKinematics(exam);
        for( Trial t : exam.getTrials())
        {
            double duration = getMovementDuration(t);
            Trial[] trials = splitTrial(t);
            // addFlex and addExtension ignore a null half, so partial trials add only their valid
            // part.
            ret.addFlex(duration, trials[0]);
            ret.addExtension(duration, trials[1]);
        }

        return ret;
    }


    public static class SplitTrials
    {
        HashMap<Double, ArrayList<Trial>> m_hmFlexesByDuration = new HashMap<>();
        HashMap<Double, ArrayList<Trial>> m_hmExtensionsByDuration = new HashMap<>();


        void addFlex(double duration, Trial t)
        {
            if(t == null)
                return;

            if(!m_hmFlexesByDuration.containsKey(duration))
                m_hmFlexesByDuration.put(duration, new ArrayList<>());
            m_hmFlexesByDuration.get(duration).add(t);
        }


        void addExtension(double duration, Trial t)
        {
            if(t == null)
                return;

            if(!m_hmExtensionsByDuration.containsKey(duration))
                m_hmExtensionsByDuration.put(duration, new ArrayList<>());
            m_hmExtensionsByDuration.get(duration).add(t);
        }


        public void addAll(SplitTrials addTrials)
        {
            // Appends to existing lists for the same duration, creating lists as needed.
            for(double d : addTrials.m_hmFlexesByDuration.keySet())
                this.m_hmFlexesByDuration.computeIfAbsent(d, key -> new ArrayList<>()).addAll(addTrials.m_hmFlexesByDuration.get(d));

            for(double d : addTrials.m_hmExtensionsByDuration.keySet())
                this.m_hmExtensionsByDuration.computeIfAbsent(d, key -> new ArrayList<>()).addAll(addTrials.m_hmExtensionsByDuration.get(d));
        }


        ArrayList<Trial> getAllFlexes()
        {
            ArrayList<Trial> ret = new ArrayList<>();
            m_hmFlexesByDuration.values().forEach(ret::addAll);
            return ret;
        }

        ArrayList<Trial> getAllExtensions()
        {
            ArrayList<Trial> ret = new ArrayList<>();
            m_hmExtensionsByDuration.values().forEach(ret::addAll);
            return ret;
        }
    }


    /**
     * @param t trial to get kinematics for
     * @param name kinematics name
     * @return kinematics in trial, ends with ignoring capitalization
     */
    private static Kinematics getKinematicsByName(Trial t, String name)
    {
        // Case-insensitive suffix match, so "_elbowvel" finds "R_ElbowVel". The first matching
        // channel wins, and null is returned if none matches.
        name = name.toLowerCase();
        for(Kinematics k : t.getKinematics())
            if(k.getLabel().toLowerCase().endsWith(name))
                return k;
        return null;
    }

}
