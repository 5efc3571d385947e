package com.raldavel.analysis.utils;

import com.raldavel.exam.Exam;
import com.raldavel.exam.ExamUtils;
import com.raldavel.exam.Trial;
import com.raldavel.util.Arm;

import java.awt.geom.Point2D;

/**
 * This class is responsible for retrieving the Shoulder Offset and Hand Offset values.
 * The hand offset is the end-effector position at shoulder angle of 30 degrees
 * and elbow angle of 90 degrees. The shoulder offset is taken from the calibration
 * parameters.
 *
 */
public class ArmOffsets {
	/**
	 * The shoulder position
	 */
	private Point2D.Double m_shoulder;
	
	/**
	 * The hand at 30 degrees shoulder and 90 degrees elbow
	 */
	private Point2D.Double m_hand;
	
	/**
	 * Both offsets are computed once here. The getters hand back these same mutable points, so
	 * changing one changes later totals.
	 */
	public ArmOffsets(Exam exam, Arm arm) {
		//Create values stored in this class.
		m_shoulder = getShoulderPosition(exam.getCommonInfo(), arm);
		m_hand = getFrameOfReferenceCenter(exam, arm);
	} 
	
	/**
	 * Get the summed X position
	 */
	public double getTotalX() { return m_shoulder.getX() + m_hand.getX(); }
	
	/**
	 * Get the summed Y position
	 */
	public double getTotalY() { return m_shoulder.getY() + m_hand.getY(); }
	
	/**
	 * Get the hand position
	 */
	public Point2D.Double getHand() { return m_hand; }
	
	/**
	 * Get the shoulder position
	 */
	public Point2D.Double getShoulder() { return m_shoulder; }
	
	/**
	 * Get Position of Shoulder from the arm's "_SHO_X" and "_SHO_Y" calibration parameters
	 * @return A Point2D.Double containing the shoulder position in meters
	 */
	private Point2D.Double getShoulderPosition(Trial trial, Arm arm) {
		// Each calibration parameter must exist and have at least one value. Only the first value
		// is used.
		double x = trial.getParameter("CALIBRATION", arm.getParamName() + "_SHO_X").getFloatData()[0];
		double y = trial.getParameter("CALIBRATION", arm.getParamName() + "_SHO_Y").getFloatData()[0];
		
		return new Point2D.Double(x, y);
	}
	
	/**
	 * Returns the position of the end-effector at shoulder angle of 30
	 * degrees and elbow angle of 90 degrees.
	 * @param exam the exam holding the calibration values
	 * @param arm the arm to compute the position for
	 * @return the end-effector position
	 */
	private Point2D.Double getFrameOfReferenceCenter(Exam exam, Arm arm) {
		//Fixed frame of reference center for EP robots.
		if (exam.isEPRobot()) {
			// EP robots use this fixed point for both arms and skip the L1/L2 lookup.
			return new Point2D.Double(0.0, -0.420);
		}
		
		//Locked angle values used
		double sho_ang_locked = Math.toRadians(30);
		double elb_ang_locked = Math.toRadians(90);
		
		//Get L1 and L2 values
		ExamUtils.L1L2 values = ExamUtils.getL1L2Values(exam.getCommonInfo(), arm);
		double L1 = values.m_fL1;
		double L2 = values.m_fL2;
		double ptr_ant = values.m_fL2PtrOffset;
		 
		//Calculate the center of the Frame of Reference using the L1 and L2 values along with the locked shoulder and elbow angles
		if (arm.equals(Arm.LEFT)) { //If left arm, different Frame of Reference
			// This mirrors the right-arm result across the y axis. cos(PI-a) is -cos(a) and
			// cos(PI/2-a) is -cos(PI/2+a), while the sines stay the same, so the left arm gives
			// (-x, y) of the right arm.
			double x = L1*Math.cos(Math.PI - sho_ang_locked) + L2*Math.cos(Math.PI - (sho_ang_locked + elb_ang_locked)) + ptr_ant*Math.cos((Math.PI/2.0) - (sho_ang_locked + elb_ang_locked));
			double y = L1*Math.sin(Math.PI - sho_ang_locked) + L2*Math.sin(Math.PI - (sho_ang_locked + elb_ang_locked)) + ptr_ant*Math.sin((Math.PI/2.0) - (sho_ang_locked + elb_ang_locked));
			return new Point2D.Double(x, y);
		} else { //else case is for right arm
			// For example, with L1=0.3, L2=0.4 and ptr_ant=0: x = 0.3*0.866 + 0.4*(-0.5) = 0.060,
			// and y = 0.3*0.5 + 0.4*0.866 = 0.496.
			double x = L1*Math.cos(sho_ang_locked) + L2*Math.cos(sho_ang_locked + elb_ang_locked) + ptr_ant*Math.cos((Math.PI/2.0) + (sho_ang_locked + elb_ang_locked));
			double y = L1*Math.sin(sho_ang_locked) + L2*Math.sin(sho_ang_locked + elb_ang_locked) + ptr_ant*Math.sin((Math.PI/2.0) + (sho_ang_locked + elb_ang_locked));
			return new Point2D.Double(x, y);
		}
	}
}
