package com.raldavel.exam;

import com.raldavel.analysis.utils.TrialHelper;
import com.raldavel.util.Log;
import com.raldavel.util.math.ArrayOps;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;

/**
 * Note: In all functions where an exam or trial is passed in, these objects are modified directly.
 */
public class Normalize {
    /**
     * The order matters. correctTP fills the trial protocol index that convertTable groups trials
     * by. buildEventList must run before correctEventTimes so that events built from parameters
     * also get converted. The steps that change data in place, such as the status bits and the
     * event times, would be applied a second time if this ran twice on the same exam.
     */
    public static void normalize(Exam exam) {
        correctTP(exam);
        correctTPTargets(exam);
        buildEventList(exam);
        correctEventTimes(exam);
        buildTPTable(exam);
        handleStatusBits(exam);
    }

    /**
     * Handle the bitwise status parameter for Force Sensors.
     *
     * @param exam The exam to process
     */
    private static void handleStatusBits(Exam exam) {
        for (Trial trial : exam.getTrials()) {
            // Status bits are bit patterns, so filtering would blend neighbouring samples into
            // meaningless values.
            if (trial.containsKinematics("StatusBits"))
                trial.getKinematics("StatusBits").setCanBeFiltered(false);
            if (trial.containsKinematics("Right_FS_Status"))
                convertForceSensorBits(trial.getKinematics("Right_FS_Status"));
            if (trial.containsKinematics("Left_FS_Status"))
                convertForceSensorBits(trial.getKinematics("Left_FS_Status"));
        }
    }

    /**
     * Convert the binary values encoded as floats back into raw binary values. The conversion is done by
     * writing the float into a buffer and reading the same bytes back as an int.
     *
     * @param fsBits Force Sensor status bits (It's binary values stored as individual bits)
     */
    private static void convertForceSensorBits(Kinematics fsBits) {
        // The buffer is written and read with the same byte order, so each sample becomes the raw
        // bit pattern of its float value. For example, 1.0f becomes 1065353216.
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        double[] data = fsBits.getValues();
        for (int n = 0; n < data.length; n++) {
            // putFloat and getInt both advance the position, so it is reset before each step.
            // Without the reset, the second sample would overflow the 4-byte buffer.
            bb.position(0);
            bb.putFloat((float) data[n]);
            bb.position(0);
            // This writes into the kinematic's own array, so the conversion is not idempotent.
            data[n] = bb.getInt();
        }
        fsBits.setCanBeFiltered(false);
    }

    /**
     * Fill in missing Trial Protocol and Block information from the TC and TC_NUM parameters, and copy
     * parameters with old names to their current names.
     *
     * @param exam The exam to process
     */
    private static void correctTP(Exam exam) {
        for (Trial t : exam.getTrials()) {
            // A protocol index of -1 and a block of 0 both mean the value is unset. Values already
            // present are never overwritten.
            if (TrialHelper.getTrialProtocolIdx(t) == -1 && t.containsParameter("TRIAL", "TC"))
                new TrialHelper(t).setTrialProtocol(t.getIntParam("TRIAL", "TC"));
            if (TrialHelper.getBlockIdx(t) == 0 && t.containsParameter("TRIAL", "TC_NUM"))
                new TrialHelper(t).setBlock(t.getIntParam("TRIAL", "TC_NUM"));
        }

        for (Trial t : exam.getTrials()) {
            // The parameter is copied under its new name, and the old name stays in the group.
            convertParam(t, "TP_TABLE", "Start target", "Start_Target");
            convertParam(t, "TP_TABLE", "End target", "End_Target");

            convertParam(t, "TARGET_TABLE", "Logical radius", "LRad");
            convertParam(t, "TARGET_TABLE", "Visual radius", "VRad");
            convertParam(t, "TARGET_TABLE", "Color", "Colour");
        }
    }

    /**
     * Copy a parameter in a trial to a new parameter name, in the same group.
     *
     * @param t         The trial to perform this on
     * @param group     The group to perform this within
     * @param origName  The name of the parameter to copy
     * @param newName   The name of the new parameter
     */
    private static void convertParam(Trial t, String group, String origName, String newName) {
        if (!t.containsParameter(group, origName))
            return;

        Parameter p = t.getParameter(group, origName);
        Parameter newParam = p.copy();
        newParam.setName(newName);
        t.addParameter(group, newParam);
    }

    /**
     * If the exam has no target information, build it from the first value of the last TC_TABLE row of each trial.
     *
     * @param exam The exam to process
     */
    private static void correctTPTargets(Exam exam) {
        if (exam.getCommonInfo().containsParameter("TP_TABLE", "target"))
            return;

        HashSet<Integer> protocols = new HashSet<>();
        for (Trial t : exam.getTrials()) {
            if (t.containsParameter("TRIAL", "TC_TABLE")) {
                String[] strVals = t.getParameter("TRIAL", "TC_TABLE").getStringData();
                if (strVals != null) {
                    // Only the last row of TC_TABLE is used, and its first token is split off by
                    // commas or spaces. A token that is not an integer throws
                    // NumberFormatException.
                    String tableValues = strVals[strVals.length - 1];
                    StringTokenizer st = new StringTokenizer(tableValues, ", ");
                    if (st.countTokens() > 0) {
                        protocols.add(Integer.parseInt(st.nextToken()));
                    }
                }
            }
        }

        // The set drops duplicates, and the result is sorted ascending. For example, trials giving
        // 3, 1, 3 produce [1, 3].
        int[] vals = new int[protocols.size()];
        int idx = 0;
        for (int v : protocols)
            vals[idx++] = v;
        Arrays.sort(vals);
        exam.getCommonInfo().addParameter("TP_TABLE", new Parameter("TARGET", vals, "Targets in the exam."));
    }


    /**
     * Fix all events in the Exam to have times in seconds.
     * If any event lies beyond the end of its trial, event times are taken to be in samples and are converted.
     *
     * @param exam The exam to process
     */
    private static void correctEventTimes(Exam exam) {
        // One event past the end of its trial means every trial's event times are converted
        boolean bConvertAll = false;
        for (Trial trial : exam.getTrials()) {
            // convertFrameToTime(frameCount) is the end of the trial, and 0.001 s of slack keeps
            // events at the very end from triggering a conversion.
            double maxTime = trial.convertFrameToTime(trial.getFrameCount()) + 0.001; // Small tolerance at the end of a trial
            for (ExamEvent ee : trial.getExamEvents()) {
                if (ee.getTime() > maxTime) {
                    bConvertAll = true;
                    break;
                }
            }
            if (bConvertAll)
                break;
        }

        if (!bConvertAll)
            return;

        for (Trial trial : exam.getTrials()) {
            // This converts samples to seconds for every trial, e.g. 500 at a frame rate of 1000
            // Hz becomes 0.5 s.
            for (ExamEvent ee : trial.getExamEvents())
                ee.setTime(ee.getTime() / trial.getFrameRate());
        }
    }

    /**
     * Add the Exam Events from the EVENTS parameters into the event list of each trial that has no events yet.
     *
     * @param exam The exam to process
     */
    public static void buildEventList(Exam exam) {
        for (Trial t : exam.getTrials()) {
            // Build the events from the parameters, sorted by time
            if (t.getExamEventCount() == 0 && t.containsParameter("EVENTS", "TIMES")) {
                ArrayList<ExamEvent> events = new ArrayList<>();
                // TIMES holds two values per event, and the second of each pair, at the odd index,
                // is the time. So TIMES needs 2 * names.length entries, and LABELS and
                // DESCRIPTIONS must both be present with at least that many names.
                double[] times = t.getParameter("EVENTS", "TIMES").getFloatData();
                String[] names = t.getParameter("EVENTS", "LABELS").getStringData();
                String[] desc = t.getParameter("EVENTS", "DESCRIPTIONS").getStringData();
                for (int n = 0; n < names.length; n++)
                    events.add(new ExamEvent(names[n], desc[n], (float) times[(n * 2) + 1]));

                // Collections.sort is stable, so events with equal times keep their parameter
                // order.
                Collections.sort(events, (o1, o2) -> {
                    if (o1.getTime() > o2.getTime()) return 1;
                    if (o1.getTime() < o2.getTime()) return -1;
                    return 0;
                });

                t.setExamEvents(events);
            }
        }
    }

    /**
     * For old software versions the TP_TABLE and TARGET_TABLE information is encoded in the TC_TABLE. This function
     * gets that information out and inserts it back into the exam and all trials, ordered by trial protocol.
     *
     * @param exam The exam whose common info we are fixing
     */
    private static void buildTPTable(Exam exam) {
        // Without version information no change is made
        if (!exam.getCommonInfo().containsParameter("MANUFACTURER", "SOFTWARE_VERSION"))
            return;

        String swVersion = exam.getCommonInfo().getStringParams("MANUFACTURER", "SOFTWARE_VERSION")[0];

        String[] oldVersions = {"v2.0", "v1.4.13", "v1.4.11"};
        boolean bIsOldVersion = false;
        for (String ver : oldVersions)
            if (swVersion.contains(ver))
                bIsOldVersion = true;
        // Exported or common.c3d files count as old only when TARGET_TABLE holds exactly one
        // parameter.
        if (bIsOldVersion && (swVersion.contains("Exported to v3.x") || exam.getCommonInfo().getName().equals("common.c3d")))
            bIsOldVersion = exam.getCommonInfo().containsGroup("TARGET_TABLE") && (exam.getCommonInfo().getGroup("TARGET_TABLE").countParameters() == 1);

        if (!bIsOldVersion)
            return;

        // The first trial decides which source parameter is used. A failure is logged, and the
        // target table conversion below still runs.
        try {
            if (exam.getTrial(0).containsParameter("TRIAL", "TC_TABLE"))
                convertTable(exam, "TRIAL", "TC_TABLE", "TP_TABLE", false);
            else
                convertTable(exam, "TRIAL", "TP_TABLE", "TP_TABLE", false);
        } catch (Exception ex) {
            Log.get().error("Error converting tp_table", ex);
        }

        if (!exam.getCommonInfo().containsParameter("TARGET_TABLE", "X_GLOBAL")) {
            convertTable(exam, "TRIAL", "TARGET_TABLE", "TARGET_TABLE", true);
            exam.getCommonInfo().addParameter("TARGET_TABLE", new Parameter("X_GLOBAL",
                    exam.getCommonInfo().getParameter("TARGET_TABLE", "X").getFloatData(), "Target X positions"));
            exam.getCommonInfo().addParameter("TARGET_TABLE", new Parameter("Y_GLOBAL",
                    exam.getCommonInfo().getParameter("TARGET_TABLE", "Y").getFloatData(), "Target Y positions"));

            for (Trial t : exam.getTrials()) {
                t.addParameter("TARGET_TABLE", exam.getCommonInfo().getParameter("TARGET_TABLE", "X_GLOBAL").copy());
                t.addParameter("TARGET_TABLE", exam.getCommonInfo().getParameter("TARGET_TABLE", "Y_GLOBAL").copy());
            }
        }
    }

    private static void convertTable(Exam exam, String strGroup, String strParam, String destGroup, boolean bDoubles) {
        // The TABLE_BUILD marker makes repeated calls for the same destination group do nothing.
        if (exam.getCommonInfo().containsParameter(destGroup, "TABLE_BUILD"))
            return;

        // Put a list of the titles for the columns in the table into an array
        String[] tpInfo = exam.getTrial(0).getStringParams(strGroup, strParam);
        ArrayList<String> alTPTitles = new ArrayList<>();
        StringTokenizer st = new StringTokenizer(tpInfo[0], " ");
        while (st.hasMoreTokens()) {
            String strTitle = st.nextToken();
            if (strTitle.equalsIgnoreCase("CENTRETARGET"))
                strTitle = "Start_Target";
            else if (strTitle.equalsIgnoreCase("PERIPHERALTARGET"))
                strTitle = "End_Target";
            alTPTitles.add(strTitle);
        }

        HashMap<Integer, Trial> hmTrials = new HashMap<>();
        // Only one trial is kept per protocol index, and a later trial with the same index
        // replaces an earlier one.
        Arrays.stream(exam.getTrials()).forEach(trial -> hmTrials.put(TrialHelper.getTrialProtocolIdx(trial), trial));
        int[] orderedTrialProtocols = ArrayOps.toArrayI(hmTrials.keySet());

        Arrays.sort(orderedTrialProtocols);
        ArrayList<ArrayList<Integer>> alTPTableI = new ArrayList<>();
        ArrayList<ArrayList<Double>> alTPTableD = new ArrayList<>();
        for (String s : alTPTitles) {
            alTPTableI.add(new ArrayList<>());
            alTPTableD.add(new ArrayList<>());
        }

        for (int tp : orderedTrialProtocols) {
            tpInfo = hmTrials.get(tp).getStringParams(strGroup, strParam);
            // Values are taken from the last row and matched to columns by position. More tokens
            // than titles throws IndexOutOfBoundsException.
            String tpValues = tpInfo[tpInfo.length - 1];
            st = new StringTokenizer(tpValues, " ");
            int n = 0;
            while (st.hasMoreTokens()) {
                if (bDoubles)
                    alTPTableD.get(n++).add(Double.parseDouble(st.nextToken()));
                else
                    alTPTableI.get(n++).add(Integer.parseInt(st.nextToken()));
            }
        }

        // Each column becomes one parameter with one entry per protocol, in ascending protocol
        // order. For example, protocols 1, 2 and 5 give arrays of length 3, with index 2 holding
        // protocol 5.
        ParameterGroup tpGroup = new ParameterGroup(destGroup, "");
        for (int n = 0; n < alTPTitles.size(); n++) {
            if (bDoubles)
                tpGroup.add(new Parameter(alTPTitles.get(n), ArrayOps.toArrayD(alTPTableD.get(n)), ""));
            else
                tpGroup.add(new Parameter(alTPTitles.get(n), ArrayOps.toArrayI(alTPTableI.get(n)), ""));
        }

        exam.getCommonInfo().addGroup(tpGroup);
        // Each trial gets its own copy of the group rather than a shared one.
        for (Trial t : exam.getTrials())
            t.addGroup(tpGroup.copy());

        exam.getCommonInfo().addParameter(destGroup, new Parameter("TABLE_BUILD", 1, ""));
    }

    /**
     * Correct the Torque X values of the force sensors for data recorded before TDK version 3.4.2. It doesn't
     * preserve the original kinematic.
     *
     * @param exam - Partially loaded exam object to normalize. Modified by this call.
     */
    public static void correctXTorque(Exam exam) {
        // The torques are rewritten in place, so this marker stops them being corrected twice.
        if (exam.getCommonInfo().containsParameter("EXPERIMENT", "TORQUES_CORRECTED"))
            return;

        // These torques are correct from this version onwards
        if (exam.getCommonInfo().containsParameter("EXPERIMENT", "TASK_PROGRAM_BUILD_TDK")) {
            String strTDKVersion = exam.getCommonInfo().getParameter("EXPERIMENT", "TASK_PROGRAM_BUILD_TDK").getStringData()[0];
            // Each dot-separated part is scaled by a further factor of 100. For example, "3.4.2"
            // gives 3 + 4/100 + 2/10000 = 3.0402.
            StringTokenizer st = new StringTokenizer(strTDKVersion, ".");
            double version = 0;
            double divisor = 1;
            while (st.hasMoreTokens()) {
                version += (Integer.parseInt(st.nextToken()) / divisor);
                divisor *= 100d;
            }
            if (version >= 3.0402d)
                return;
        }

        // Only the first trial is checked. With no trials the loop does nothing, but the marker is
        // still added.
        if ((exam.getTrialCount() > 0) && (!exam.getTrial(0).containsKinematics("Right_FS_TorqueX") && !exam.getTrial(0).containsKinematics("Left_FS_TorqueX")))
            return;

        for (Trial t : exam.getTrials()) {
            if (t.containsKinematics("Right_FS_TorqueX"))
                correctXTorqueForTrial(t, "Right");
            if (t.containsKinematics("Left_FS_TorqueX"))
                correctXTorqueForTrial(t, "Left");
        }

        exam.getCommonInfo().addParameter("EXPERIMENT", new Parameter("TORQUES_CORRECTED", 1, "The Torque X values" +
                " have been corrected."));
    }

    private static void correctXTorqueForTrial(Trial t, String arm) {
        // This requires _L2Ang and _FS_TorqueY for the arm, each at least as long as _FS_TorqueX.
        // The result overwrites the TorqueX samples directly.
        double[] L2_angle = t.getKinematics(arm + "_L2Ang").getValues();
        double[] FS_TorqueX = t.getKinematics(arm + "_FS_TorqueX").getValues();
        double[] FS_TorqueY = t.getKinematics(arm + "_FS_TorqueY").getValues();

        double force_sensor_angle_offset = Math.toRadians(29); // Angle between Force Sensor u axis and limb segment

        for (int n = 0; n < FS_TorqueX.length; n++) {
            double sensor_u_angle = L2_angle[n] - force_sensor_angle_offset;
            // The v axis lies 90 degrees behind the u axis.
            double sensor_v_angle = L2_angle[n] - force_sensor_angle_offset - Math.PI / 2;

            double sinV = Math.sin(sensor_v_angle);
            double cosV = Math.cos(sensor_v_angle);

            // Both components are solved from the measured X and Y. When cosV equals sinV, or sin
            // of the u angle is 0, the division gives an infinite or NaN result.
            double force_sensor_torque_u = ((FS_TorqueY[n] * cosV) - (FS_TorqueX[n] * sinV)) / (Math.sin(sensor_u_angle) * (cosV - sinV));
            double force_sensor_torque_v = (FS_TorqueX[n] - FS_TorqueY[n]) / (cosV - sinV);
            FS_TorqueX[n] = (force_sensor_torque_u * Math.cos(sensor_u_angle)) + (force_sensor_torque_v * cosV);
        }
    }
}
