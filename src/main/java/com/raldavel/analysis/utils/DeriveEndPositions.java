package com.raldavel.analysis.utils;

import com.raldavel.analysis.Analyzer;
import com.raldavel.exam.Parameter;
import com.raldavel.exam.Trial;
import com.raldavel.util.Arm;
import com.raldavel.util.Log;

import java.awt.geom.Point2D;
import java.io.IOException;

/**
 * Calc end position of arms based on angles
 *
 */
public class DeriveEndPositions
{

    public static void addEndPositions(Analyzer analyzer, Trial trial)
    {
        // Uses the last frame of the trial.
        addEndPositions(analyzer, trial, null);
    }

    /**
     * method to go find the hand positions and joint angles for left and right arm at the end of the trial
     *
     * @param analyzer analyzer object to log intermediate data
     * @param trial    kinematics data
     * @param strEvent the event to use to determine the end position
     */
    public static void addEndPositions(Analyzer analyzer, Trial trial, String strEvent)
    {

        // Defaults to the last frame. When an event name is given, that event's frame is used
        // instead.
        int frame = trial.getFrameCount() - 1;
        if (strEvent != null)
        {
            frame = trial.getEventFrame(strEvent);
        }
        // get hand position values
        Point2D pR = trial.getPosition(Arm.RIGHT, frame);
        Point2D pL = trial.getPosition(Arm.LEFT, frame);

        // at the chosen end frame
        double L_sho_end = trial.getKinematics("left_ShoulderAngle").getValue(frame);
        double L_elb_end = trial.getKinematics("left_ElbowAngle").getValue(frame);
        double R_sho_end = trial.getKinematics("right_ShoulderAngle").getValue(frame);
        double R_elb_end = trial.getKinematics("right_ElbowAngle").getValue(frame);

        // collect these in a parameter group

        Trial ret = new Trial();
        ret.addParameter("END_POSITIONS", new Parameter("left_hand_X", pL.getX(), "End position left hand X (m)"));
        ret.addParameter("END_POSITIONS", new Parameter("left_hand_Y", pL.getY(), "End position left hand Y (m)"));

        ret.addParameter("END_POSITIONS", new Parameter("right_hand_X", pR.getX(), "End position right hand X (m)"));
        ret.addParameter("END_POSITIONS", new Parameter("right_hand_Y", pR.getY(), "End position right hand Y (m)"));

        ret.addParameter("END_POSITIONS", new Parameter("left_ang_sho", L_sho_end, "End position left shoulder angle (rad)"));
        ret.addParameter("END_POSITIONS", new Parameter("left_ang_elb", L_elb_end, "End position left elbow angle (rad)"));

        ret.addParameter("END_POSITIONS", new Parameter("right_ang_sho", R_sho_end, "End position right shoulder angle (rad)"));
        ret.addParameter("END_POSITIONS", new Parameter("right_ang_elb", R_elb_end, "End position right elbow angle (rad)"));

        // intermediate files
        try
        {
            // A null analyzer skips saving. A failed save is logged, and the group is still
            // attached.
            if (analyzer != null)
            {
                analyzer.saveIntermediate(ret, "end_pos-" + trial.getName());
            }
        }
        catch (IOException ex)
        {
            Log.get().error("Error saving intermediate end position data.", ex);
        }

        //save group in trial for table creation
        trial.addGroup(ret.getGroup("END_POSITIONS"));

    }
}
