package com.raldavel.analysis.utils;

import com.raldavel.analysis.AnalysisException;
import com.raldavel.exam.Exam;
import com.raldavel.exam.ExamUtils;
import com.raldavel.exam.Kinematics;
import com.raldavel.exam.PositionData;
import com.raldavel.exam.SystemEvent;
import com.raldavel.exam.Trial;
import com.raldavel.resources.Strings;
import com.raldavel.util.Arm;
import com.raldavel.util.Log;
import com.raldavel.util.math.ArrayMath;

import java.util.Arrays;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Calculates the hand position, hand speed and hand force kinematics
 *
 */
public class DeriveChannels
{
    /**
     * Add the standard derived channels that we get from the BKIN robots
     *
     * Those channels are the hand positions, speeds, accelerations and forces
     *
     * @param exam the exam
     * @param data the kinematics data to add to
     * @param bFilter do we want to filter the calculations
     */
    public static void addDerived(Exam exam, Trial data, boolean bFilter)
    {
        // Both arms are processed here, with no active-arm restriction.
        addDerived(exam, data, false, bFilter);
    }

    /**
     * Overload to allow only the active arm for BKIN ModusFES exams
     *
     * @param exam the exam
     * @param data the kinematics data to add to
     * @param bActiveArmOnly only do the active arm
     * @param bFilter do we want to filter the calculations
     */
    public static void addDerived(Exam exam, Trial data, boolean bActiveArmOnly, boolean bFilter)
    {
        // Any exception, including a missing channel in addJointInformation, is logged and ends
        // that arm's processing. If the right arm fails, the left arm is still processed.
        try
        {
            PositionData right = data.getPositionData(Arm.RIGHT);
            // Position channels depend only on position data being present, not on hasArm or
            // bActiveArmOnly.
            if (right != null)
            {
                data.addKinematics(new Kinematics("Right hand X", right.getXValues(), "", "m", true))
                    .setDisplayName(createName(Arm.RIGHT, "Hand position X")).
                        setDescription(Strings.getString("hand.position.desc", "X"));
                data.addKinematics(new Kinematics("Right hand Y", right.getYValues(), "", "m", true)).
                    setDisplayName(createName(Arm.RIGHT, "Hand position Y")).
                        setDescription(Strings.getString("hand.position.desc", "Y"));
                
            }
            // Hand forces below are computed for each arm even when it is absent or inactive, and
            // always from unfiltered values.
            if (exam.hasArm(Arm.RIGHT) && (!bActiveArmOnly || exam.getActiveArm() == Arm.RIGHT))
            {
                calcHandSpeedForArm(exam, data, Arm.RIGHT, false, bFilter);
            }

            // Calc forces (for the fes devices)
            calcHandForces(exam, data, Arm.RIGHT, false);

            if(!exam.isEPRobot() && exam.hasArm(Arm.RIGHT) && (!bActiveArmOnly || exam.getActiveArm() == Arm.RIGHT))
            {
                addJointInformation(data, Arm.RIGHT);
            }
        }
        catch (Exception ex)
        {
            Log.get().error("Error adding channels", ex);
        }
        try
        {
            PositionData left = data.getPositionData(Arm.LEFT);
            if (left != null)
            {
                data.addKinematics(new Kinematics("Left hand X", left.getXValues(), "", "m", true)).
                    setDisplayName(createName(Arm.LEFT, "Hand position X")).
                        setDescription(Strings.getString("hand.position.desc", "X"));
                data.addKinematics(new Kinematics("Left hand Y", left.getYValues(), "", "m", true)).
                    setDisplayName(createName(Arm.LEFT, "Hand position Y")).
                        setDescription(Strings.getString("hand.position.desc", "Y"));

            }
            if (exam.hasArm(Arm.LEFT) && (!bActiveArmOnly || exam.getActiveArm() == Arm.LEFT))
            {
                calcHandSpeedForArm(exam, data, Arm.LEFT, false, bFilter);
            }

            // Calc forces (for the fes devices)
            calcHandForces(exam, data, Arm.LEFT, false);

            if(!exam.isEPRobot() && exam.hasArm(Arm.LEFT) && (!bActiveArmOnly || exam.getActiveArm() == Arm.LEFT))
            {
                addJointInformation(data, Arm.LEFT);
            }
        }
        catch (Exception ex)
        {
            Log.get().error("Error adding channels", ex);
        }
    }

    /**
     * Adds joint information to the given kinematics object
     *
     * @param data the kinematics data to add to
     * @param arm the arm
     */
    public static void addJointInformation(Trial data, Arm arm)
    {
        // The check covers only the M1 torque channel, but the other seven input channels must
        // also be present.
        if(data.getKinematics(arm + "_M1TorCMD") == null)
            throw new AnalysisException("Required channels do not exist");

        double[] M1Cmd = data.getKinematics(arm + "_M1TorCMD").getValues();
        double[] M2Cmd = data.getKinematics(arm + "_M2TorCMD").getValues();

        double[] L1Ang = data.getKinematics(arm + "_L1Ang").getValues();
        double[] L2Ang = data.getKinematics(arm + "_L2Ang").getValues();

        double[] L1Vel = data.getKinematics(arm + "_L1Vel").getValues();
        double[] L2Vel = data.getKinematics(arm + "_L2Vel").getValues();

        double[] L1Acc = data.getKinematics(arm + "_L1Acc").getValues();
        double[] L2Acc = data.getKinematics(arm + "_L2Acc").getValues();

        // Copies are taken so the left-arm sign changes below do not alter the source channel
        // arrays.
        double[] elbowTor = M2Cmd.clone();
        double[] shoTor = new double[M1Cmd.length];
        double[] elbowAng = new double[L2Ang.length];
        double[] elbowVel = new double[L2Ang.length];
        double[] elbowAcc = new double[L2Ang.length];
        double[] shoAngle = L1Ang.clone();
        double[] shoVel = L1Vel.clone();
        double[] shoAcc = L1Acc.clone();

        int len = M1Cmd.length;
        // The loop length comes from the M1 torque channel, so every input must hold at least that
        // many samples.
        for(int n = 0; n < len; n++)
        {
            // Shoulder torque is the sum of both motor torques. Elbow values are L2 relative to
            // L1: an L1 angle of 0.3 rad and an L2 angle of 1.2 rad give an elbow angle of 0.9
            // rad.
            shoTor[n] = M1Cmd[n] + M2Cmd[n];
            elbowAng[n] = L2Ang[n] - L1Ang[n];
            elbowVel[n] = L2Vel[n] - L1Vel[n];
            elbowAcc[n] = L2Acc[n] - L1Acc[n];
        }

        if (arm.equals(Arm.LEFT))
        {
            // now add 180 deg to the shoulder
            // and change sign of the elbow, shoTor, ShoV, ShoA, elbow torque, elbowVel and elbowAcc
            // so elbow angle is 0 down, 90 up along like the right arm
            // and sign of everything is positive on abduction
            int arrLen = shoAngle.length;
            for (int n = 0; n < arrLen; n++)
            {
                // Angles are mirrored with pi - angle, so 0.5 rad becomes 2.64 rad. Rates,
                // accelerations and torques only change sign.
                shoAngle[n] = Math.PI - shoAngle[n];
                elbowAng[n] *= -1;
                elbowVel[n] *= -1;
                shoVel[n] *= -1;
                elbowAcc[n] *= -1;
                shoAcc[n] *= -1;
                shoTor[n] *= -1;
                elbowTor[n] *= -1;
            }
        }

        // The description strings use the first letter of the translated arm name in upper case.
        String strTranslatedName = arm.getTranslatedName().toUpperCase().substring(0, 1);
        String strDesc = Strings.getString("shoulder.angle", strTranslatedName);
        data.addKinematics(new Kinematics(arm + "_ShoulderAngle", shoAngle, strDesc, "rad", true)).
                setDisplayName(createName(arm, "Shoulder angle"));
        strDesc = Strings.getString("elbow.angle", strTranslatedName);
        data.addKinematics(new Kinematics(arm + "_ElbowAngle", elbowAng, strDesc, "rad", true)).
                setDisplayName(createName(arm, "Elbow angle"));
        strDesc = Strings.getString("shoulder.velocity", strTranslatedName);
        data.addKinematics(new Kinematics(arm + "_ShoulderVel", shoVel, strDesc, "rad/s", true)).
                setDisplayName(createName(arm, "Shoulder velocity"));
        strDesc = Strings.getString("elbow.velocity", strTranslatedName);
        data.addKinematics(new Kinematics(arm + "_ElbowVel", elbowVel, strDesc, "rad/s", true)).
                setDisplayName(createName(arm, "Elbow velocity"));
        strDesc = Strings.getString("shoulder.acceleration", strTranslatedName);
        data.addKinematics(new Kinematics(arm + "_ShoulderAcc", shoAcc, strDesc, "rad/s**2", true)).
                setDisplayName(createName(arm, "Shoulder acceleration"));
        strDesc = Strings.getString("elbow.acceleration", strTranslatedName);
        data.addKinematics(new Kinematics(arm + "_ElbowAcc", elbowAcc, strDesc, "rad/s**2", true)).
                setDisplayName(createName(arm, "Elbow acceleration"));
        strDesc = Strings.getString("commanded.shoulder.torque", strTranslatedName);
        data.addKinematics(new Kinematics(arm + "_cmdShoulderTorque", shoTor, strDesc, "Nm", true)).
                setDisplayName(createName(arm, "Cmd shoulder torque"));
        strDesc = Strings.getString("commanded.elbow.torque", strTranslatedName);
        data.addKinematics(new Kinematics(arm + "_cmdElbowTorque", elbowTor, strDesc, "Nm", true)).
                setDisplayName(createName(arm, "Cmd elbow torque"));
    }

    /**
     * Re-calculates the timing/frame drops with the new timing information.
     *
     * @param data the kinematics data
     * @param totalFrames the total number of frames (also includes repeated frames)
     * @param totalDrops the total dropped frames
     * @return two values in an array. First is the total number of frames and second is the number of dropped frames
     */
    public static int[] addFrameDelayInfo(Trial data, int totalFrames, int totalDrops)
    {
        SystemEvent[] ranges = data.getSystemEvents();

        // With no system events the counts come back unchanged and no video channels are added.
        if (ranges.length == 0) return new int[]
        {
            totalFrames, totalDrops
        };

        int kinCount = data.getFrameCount();

        // n system events give n - 1 intervals between consecutive end times. With one event the
        // arrays are empty, both channels are all zeros and only totalFrames grows.
        double[] intervals = new double[ranges.length - 1];
        int[] endFrames = new int[ranges.length - 1];
        double[] drops = new double[ranges.length - 1];
        for (int n = 1; n < ranges.length; n++)
        {
            double endTime = ranges[n].getEndEvent().getTime();
            intervals[n - 1] = endTime - ranges[n - 1].getEndEvent().getTime();
            // End frames are clamped to the frame count so the fill never runs past the channel
            // length.
            endFrames[n - 1] = Math.min(kinCount, data.convertTimeToFrame(endTime));
        }
        double[] frameDeltas = createFilledArray(intervals, endFrames, kinCount);
        // Seconds times 1000 gives the ms unit of this channel.
        ArrayMath.operation(frameDeltas, 1000.0, ArrayMath.OP.MULTIPLY_IP);

        // calculate the % of a frame time the delay is for this sample
        double refreshInterval = 1 / data.getParameter("VIDEO_SETTINGS", "REFRESH_RATE").getNumericValue();

        // how much pc between refreshes
        double[] percOfFrameTime = intervals;
        // percOfFrameTime is the same array as intervals and is overwritten here. frameDeltas was
        // already copied out of it above. (interval - refresh) / refresh counts extra refresh
        // periods: at 60 Hz a 0.050 s interval gives (0.050 - 0.0167) / 0.0167 = 2.0, and an
        // on-time 0.0167 s interval gives 0.
        ArrayMath.operation(percOfFrameTime, -refreshInterval, ArrayMath.OP.ADD_IP);
        ArrayMath.operation(percOfFrameTime, refreshInterval, ArrayMath.OP.DIVIDE_IP);

        // make this into an integer for number of "delayed" frames
        for (int n = 0; n < percOfFrameTime.length - 1; n++)
        {
            // Each pass looks one entry ahead, so the last entry is never visited and its drops
            // value is copied from the previous entry below. A late interval followed by an early
            // one nets out: 1.0 then -0.9 gives 0.1, which rounds to 0. The early entry itself is
            // not changed here and is clamped to 0 on its own pass.
            if (percOfFrameTime[n] > 0 && percOfFrameTime[n + 1] < 0)
            {
                // made up for dropped frames
                percOfFrameTime[n] += percOfFrameTime[n + 1];
            }

            if (percOfFrameTime[n] < 0)
            {
                // still under delayed frame count
                percOfFrameTime[n] = 0;
            }
            else
            {
                // round off to nearest integer number of frames between video sync event and exam sync event
                percOfFrameTime[n] = Math.round(percOfFrameTime[n]);
            }
            // totalDrops is an int and += narrows the double implicitly. The value is whole after
            // rounding, so nothing is lost. drops is a running total that starts from the
            // totalDrops passed in.
            totalDrops += percOfFrameTime[n];
            drops[n] = totalDrops;
        }

        // make sure end frames are equal, otherwise its going to mess up the last values
        if (drops.length > 1) drops[drops.length - 1] = drops[drops.length - 2];

        // Each running total is held over the frames up to its event's end frame, and the frames
        // after the last end frame repeat the final total.
        drops = createFilledArray(drops, endFrames, kinCount);

        Kinematics c = new Kinematics(Strings.getString("video.interval.channel.name"), frameDeltas, 
            Strings.getString("video.interval.channel.description"), "ms", true);
        Kinematics c2 = new Kinematics(Strings.getString("video.success.channel.name"), drops, 
            Strings.getString("video.success.channel.description"), "%", true);
        // Both channels hold one step value per event interval, so filtering is turned off for
        // them.
        c.setCanBeFiltered(false);
        c2.setCanBeFiltered(false);
        data.addKinematics(c);
        data.addKinematics(c2);

        // Each system event counts as one more frame.
        return new int[]
        {
            totalFrames + ranges.length, totalDrops
        };
    }

    /**
     * Expands per-segment values into one value per frame. values[n] fills from the previous end
     * index up to endIndexes[n] (exclusive), and the last value fills the rest. For example,
     * values {5, 7} with ends {2, 4} and length 6 give {5, 5, 7, 7, 7, 7}. End indexes must be
     * non-decreasing and at most newLength, or Arrays.fill throws. Empty values give all zeros.
     */
    private static double[] createFilledArray(double[] values, int[] endIndexes, int newLength)
    {
        double[] filledArray = new double[newLength];
        if (values.length == 0) return filledArray;
        int startAt = 0;
        for (int n = 0; n < values.length; n++)
        {
            Arrays.fill(filledArray, startAt, endIndexes[n], values[n]);
            startAt = endIndexes[n];
        }
        Arrays.fill(filledArray, startAt, filledArray.length, values[values.length - 1]);
        return filledArray;
    }

    /**
     * Calculate the hand speed for the given arm(s)
     *
     * @param exam the exam object
     * @param trial the kinematics object to add the calculated channels to
     * @param bActiveOnly only do the active arm for BKIN ModusFES devices
     * @param bHandSpeedOnly only calculate the hand speed (not accel/force) for speed
     * @param bFilter filter the angle data before calculating
     */
    public static void addHandSpeeds(Exam exam, Trial trial, boolean bActiveOnly, boolean bHandSpeedOnly, boolean bFilter)
    {
        if (exam.hasArm(Arm.RIGHT) && (!bActiveOnly || exam.getActiveArm() == Arm.RIGHT))
            calcHandSpeedForArm(exam, trial, Arm.RIGHT, bHandSpeedOnly, bFilter);
        if (exam.hasArm(Arm.LEFT) && (!bActiveOnly || exam.getActiveArm() == Arm.LEFT))
            calcHandSpeedForArm(exam, trial, Arm.LEFT, bHandSpeedOnly, bFilter);
    }

    /**
     * Calculates the hand for the given arm
     *
     * @param exam the exam object
     * @param trial the kinematics object to add the calculated channels to
     * @param arm the arm
     * @param bHandSpeedOnly only calculate the hand speed (not accel/force)
     * @param bFilter filter the angle data before calculating
     */
    public static void calcHandSpeedForArm(Exam exam, Trial trial, Arm arm, boolean bHandSpeedOnly, boolean bFilter)
    {
        // get positions
        double[] aL1Ang = trial.getKinematicsValues(arm + "_L1Ang", bFilter);
        double[] aL2Ang = trial.getKinematicsValues(arm + "_L2Ang", bFilter);
        // get velocities
        double[] aL1Vel = trial.getKinematicsValues(arm + "_L1Vel", bFilter);
        double[] aL2Vel = trial.getKinematicsValues(arm + "_L2Vel", bFilter);

        // get accelerations
        double[] aL1Acc = trial.getKinematicsValues(arm + "_L1Acc", bFilter);
        double[] aL2Acc = trial.getKinematicsValues(arm + "_L2Acc", bFilter);


        // need to calculate four values
        // sin l1, cos l1, with, cos l2, all with l1 angle, and sin l2, cos l2,  with l2, and  l2 offset p
        // also - for l2, also have sin L2 with L2 angle. offset P and -cos L2
        double[] aSinL1 = ArrayMath.operation(aL1Ang,ArrayMath.OP.SIN);
        double[] aCosL1 = ArrayMath.operation(aL1Ang,ArrayMath.OP.COS);
        double[] aSinL2 = ArrayMath.operation(aL2Ang,ArrayMath.OP.SIN);
        double[] aCosL2 = ArrayMath.operation(aL2Ang,ArrayMath.OP.COS);
        // The pointer offset sits at right angles to the L2 link, so its direction is the L2 angle
        // + pi/2: sin(L2 + pi/2) = cos L2 and cos(L2 + pi/2) = -sin L2.
        double[] sinL2ptr = aCosL2;
        // the pointer offset terms use addition, so the sign of sin L2 is flipped here
        double[] cosL2ptr = ArrayMath.operation(aSinL2,ArrayMath.OP.NEGATIVE);

        // ok, now what are l1 and l2 for this exam?
        ExamUtils.L1L2 t = ExamUtils.getL1L2Values(exam, arm);
        double  fL1 = t.m_fL1;
        double  fL2 = t.m_fL2;
        double  fL2PtrOffset = t.m_fL2PtrOffset;
        // The left arm is mirrored, so the pointer offset lies on the other side of the L2 link.
        if (arm.equals(Arm.LEFT)) fL2PtrOffset = -fL2PtrOffset;
        //calc hand linear speed values
        double[] hvx = new double[aL1Ang.length];
        double[] hvy = new double[aL1Ang.length];
        double[] aHandSpeed = new double[aL1Ang.length];
        int len = aL1Ang.length;
        for (int n = 0; n < len; n++)
        {
            // This is the time derivative of hand position X = L1 cos(L1Ang) + L2 cos(L2Ang) +
            // offset cos(L2Ang + pi/2), and likewise for Y with sines. Each link uses its own
            // angular velocity.
            hvx[n] = -fL1 * aSinL1[n] * aL1Vel[n] - fL2 * aSinL2[n] * aL2Vel[n] - fL2PtrOffset * sinL2ptr[n] * aL2Vel[n];
            hvy[n] = fL1 * aCosL1[n] * aL1Vel[n] + fL2 * aCosL2[n] * aL2Vel[n] + fL2PtrOffset * cosL2ptr[n] * aL2Vel[n];
            aHandSpeed[n] = Math.sqrt(hvx[n] * hvx[n] + hvy[n] * hvy[n]);
        }
        // When the inputs were already filtered, the derived channels are marked so they are not
        // filtered a second time.
        trial.addKinematics(new Kinematics(arm + "_HandSpeed", aHandSpeed, Strings.getString("hand.speed.desc"), "m/s", true)).
                setDisplayName(createName(arm, "Hand speed")).setCanBeFiltered(!bFilter);
        trial.addKinematics(new Kinematics(arm + "_HandVelocityX", hvx, Strings.getString("hand.velocity.desc", "X"), "m/s", true)).
                setDisplayName(createName(arm, "Hand velocity X")).setCanBeFiltered(!bFilter);
        trial.addKinematics(new Kinematics(arm + "_HandVelocityY", hvy, Strings.getString("hand.velocity.desc", "Y"), "m/s", true)).
                setDisplayName(createName(arm, "Hand velocity Y")).setCanBeFiltered(!bFilter);

        // Only the speed and velocity channels are added in this case, and no acceleration
        // channels.
        if (bHandSpeedOnly)
        {
            return;
        }

        //calc hand linear acceleration values

        double[] xHandAcceleration = new double[hvx.length];
        double[] yHandAcceleration = new double[hvx.length];

        double[] aHandAcceleration = new double[hvx.length];
        for (int n = 0; n < aHandAcceleration.length; n++)
        {
            // This is the second derivative of the same position. Each link adds a centripetal
            // term (cos times velocity squared) and a tangential term (sin times angular
            // acceleration), with the signs of the velocity terms.
            double hax = -fL1 * (aCosL1[n] * aL1Vel[n] * aL1Vel[n] + aSinL1[n] * aL1Acc[n]) -
                fL2 * (aCosL2[n] * aL2Vel[n] * aL2Vel[n] + aSinL2[n] * aL2Acc[n])
                - fL2PtrOffset * (cosL2ptr[n] * aL2Vel[n] * aL2Vel[n] + sinL2ptr[n] * aL2Acc[n]);
            double hay = fL1 * (-aSinL1[n] * aL1Vel[n] * aL1Vel[n] + aCosL1[n] * aL1Acc[n])
                + fL2 * (-aSinL2[n] * aL2Vel[n] * aL2Vel[n] + aCosL2[n] * aL2Acc[n])
                + fL2PtrOffset * (-sinL2ptr[n] * aL2Vel[n] * aL2Vel[n] + cosL2ptr[n] * aL2Acc[n]);

            xHandAcceleration[n] = hax;
            yHandAcceleration[n] = hay;
            aHandAcceleration[n] = Math.sqrt(hax * hax + hay * hay);
        }
        trial.addKinematics(new Kinematics(arm + "_HandAcceleration", aHandAcceleration, Strings.getString("hand.acc.desc"), "m/s/s", true)).
                setDisplayName(createName(arm, "Hand acceleration")).setCanBeFiltered(!bFilter);
        trial.addKinematics(new Kinematics(arm + "_HandAccelerationX", xHandAcceleration, Strings.getString("hand.acc.x.desc", "X"), "m/s/s", true)).
                setDisplayName(createName(arm, "Hand acceleration X")).setCanBeFiltered(!bFilter);
        trial.addKinematics(new Kinematics(arm + "_HandAccelerationY", yHandAcceleration, Strings.getString("hand.acc.x.desc", "Y"), "m/s/s", true)).
                setDisplayName(createName(arm, "Hand acceleration Y")).setCanBeFiltered(!bFilter);
    }

    /**
     * calc forces on hand (from motor torques commanded)
     *
     */
    public static void calcHandForces(Exam exam, Trial trial, Arm arm, boolean bFilter)
    {
        ExamUtils.L1L2 t = ExamUtils.getL1L2Values(exam, arm);
        double fL1 = t.m_fL1;
        double fL2 = t.m_fL2;
        double fL2PtrOffset = t.m_fL2PtrOffset;
        // Same left-arm mirroring of the pointer offset as in the speed calculation.
        if(arm == Arm.LEFT)
            fL2PtrOffset *= -1;

        // get positions
        double[] aL1Ang = trial.getKinematicsValues(arm + "_L1Ang", bFilter);
        double[] aL2Ang = trial.getKinematicsValues(arm + "_L2Ang", bFilter);

        // need to calculate four values
        // sin l1, cos l1, with, cos l2, all with l1 angle, and sin l2, cos l2,  with l2, and  l2 offset p
        // also - for l2, also have sin L2 with L2 angle. offset P and -cos L2
        double[] aSinL1 = ArrayMath.operation(aL1Ang, ArrayMath.OP.SIN);
        double[] aCosL1 = ArrayMath.operation(aL1Ang, ArrayMath.OP.COS);
        double[] aSinL2 = ArrayMath.operation(aL2Ang, ArrayMath.OP.SIN);
        double[] aCosL2 = ArrayMath.operation(aL2Ang, ArrayMath.OP.COS);
        double[] sinL2ptr = aCosL2;
        // the pointer offset terms use addition, so the sign of sin L2 is flipped here
        double[] cosL2ptr = ArrayMath.operation(aSinL2, ArrayMath.OP.NEGATIVE);

        // A1 = dX/dL1, A2 = dY/dL1, A3 = dX/dL2 and A4 = dY/dL2. The L2 entries include the
        // pointer offset term.
        double[] A1 = ArrayMath.operation(aSinL1, -fL1, ArrayMath.OP.MULTIPLY);
        double[] A2 = ArrayMath.operation(aCosL1, fL1, ArrayMath.OP.MULTIPLY);
        double[] A3 = ArrayMath.operation(aSinL2, fL2, ArrayMath.OP.MULTIPLY);
        ArrayMath.operation(A3, ArrayMath.operation(sinL2ptr, fL2PtrOffset,
            ArrayMath.OP.MULTIPLY), ArrayMath.OP.ADD_IP);
        ArrayMath.operation(A3, ArrayMath.OP.NEGATIVE_IP);

        double[] A4 = ArrayMath.operation(aCosL2, fL2, ArrayMath.OP.MULTIPLY);
        ArrayMath.operation(A4, ArrayMath.operation(cosL2ptr, fL2PtrOffset,
            ArrayMath.OP.MULTIPLY), ArrayMath.OP.ADD_IP);

        //calc hand force values
        double[] forceX = new double[aL1Ang.length];
        double[] forceY = new double[forceX.length];

        // Torques use the same bFilter as the angles.
        double[] T1 = trial.getKinematicsValues(arm + "_M1TorCMD", bFilter);
        double[] T2 = trial.getKinematicsValues(arm + "_M2TorCMD", bFilter);

        for (int n = 0; n < forceX.length; n++)
        {
            try
            {

                RealMatrix mat1 = new Array2DRowRealMatrix(new double[][]
                {
                    {
                        A1[n], A2[n]
                    },
                    {
                        A3[n], A4[n]
                    }
                });
                Array2DRowRealMatrix mat2 = new Array2DRowRealMatrix(new double[]
                {
                    T1[n], T2[n]
                });
                // Commanded torques relate to hand force through the transposed Jacobian, T = J^T
                // F, so F = (J^T)^-1 T. Row one of mat1 holds dX and dY with respect to the L1
                // angle, and row two holds the same with respect to the L2 angle.
                mat1 = new LUDecomposition(mat1).getSolver().getInverse();
                RealMatrix answer = mat1.multiply(mat2);
                forceX[n] = answer.getData()[0][0];
                forceY[n] = answer.getData()[1][0];
            }
            catch (Exception ex)
            {
                // the matrix cannot be inverted if its determinant is 0
                forceX[n] = Double.NaN;
                forceY[n] = Double.NaN;
            }
        }
        // These channels are named in display form, such as "Right: Hand cmd force X", unlike the
        // arm-prefixed names of the speed channels.
        trial.addKinematics(new Kinematics(createName(arm, "Hand cmd force X"),
            forceX, Strings.getString("hand.force.x"), "N", true));
        trial.addKinematics(new Kinematics(createName(arm, "Hand cmd force Y"),
            forceY, Strings.getString("hand.force.y"), "N", true));

        double[] totalForce = ArrayMath.operation(forceX, forceY, ArrayMath.OP.EUCLIDIAN_SIZE);
        trial.addKinematics(new Kinematics(createName(arm, "Hand cmd force"),
            totalForce, Strings.getString("hand.force.total"), "N", true));
    }

    /**
     * Any arm other than RIGHT gets "Left: ", so (LEFT, "Hand speed") gives "Left: Hand speed".
     */
    private static String createName(Arm arm, String suffix)
    {
        String strArm = arm == Arm.RIGHT ? "Right: " : "Left: ";
        return strArm + suffix;
    }
}
