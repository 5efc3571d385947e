/*
 * Holds the simulated controller state: two arm poses plus trial, monitor and counter values. tick
 * advances the frame counters. writeState serializes only the two arms' shoulder and elbow angles
 * as floats, right arm first. Calibration read from a ConfigCache overwrites each arm's link
 * lengths, shoulder position and offsets.
 */
package com.raldavel.simulate.robot;

import com.raldavel.util.ConfigCache;

import java.awt.geom.Point2D;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class xPCStateDocument 
{
	// frame protocol
	private float m_packetID = 0.0f;
	private float m_timestamp = 0.0f;
	
	// TrialState
	private TrialState m_TrialState = new TrialState();
	
	// EP Handshake Protocol
	private float m_lastFrameSent = 0.0f;

	
	// EP Initiated Protocol
	private float m_EPCalibrationButton = 0.0f;
	
	private float m_servoAmpCounter = 0.0f;
	private float m_TaskButton = 0.0f;
	
	private ArrayList<Float> m_alEvents = new ArrayList<Float>();

	
	// DOFData
	private RobotState m_Left = new RobotState(false, false);
	private RobotState m_Right = new RobotState(true, false);
	private ArrayList<Float> m_alAnalogInputs = new ArrayList<Float>();
	
	
	private MonitorData m_monitor = new MonitorData();
	
	
	/**
	 * The default shoulders sit 0.1 m on either side of x = 0 and 0.1 m below it, until
	 * calibration replaces them.
	 */
	xPCStateDocument()
	{
		m_Left.m_ShoX = -0.1f;
		m_Left.m_ShoY = -0.1f;
		m_Right.m_ShoX = 0.1f;
		m_Right.m_ShoY = -0.1f;
	}
	
	
	void readCalibration( ConfigCache cc )
	{
		m_Left.updateCalibration(cc, "left");
		m_Right.updateCalibration(cc, "right");
	}

	
	
	
	RobotState getRightRobot(){ return m_Right;}
	RobotState getLeftRobot(){return m_Left;}
	
	/**
	 * Each call adds one to the packet, frame and servo counters and 0.001 to the timestamp.
	 */
	public void tick()
	{
		m_packetID+=1f;
		m_timestamp += 0.001f; // increment to ms
		m_lastFrameSent += 1.0f;
		m_servoAmpCounter+=1f;
	}
	
	void writeState( ByteBuffer bb )
	{
		m_Right.writeState(bb);
		m_Left.writeState(bb);
	}
	
	/**
	 * Writes the element count, then the values. An empty list still writes one 0 after its count,
	 * so the output is always at least two floats.
	 */
	private void writeArray( ByteBuffer bb, ArrayList<Float> alData )
	{
		bb.putFloat(alData.size());
		if(alData.size() == 0)
			bb.putFloat(0);
		else
		{
			for(float i : alData)
				bb.putFloat(i);
		}
	}
	
	public class MonitorData
	{
		int m_version = 3;
		int m_MotorStatus = 0;
		int m_plccStatus = 0;
		float m_plccVersion = 7.5f;
		
		void writeState( ByteBuffer bb )
		{
			// The leading 4 is the number of fields that follow.
			bb.putFloat(4);
			bb.putFloat(m_version);
			bb.putFloat(m_MotorStatus);
			bb.putFloat(m_plccStatus);
			bb.putFloat(m_plccVersion);
		}
	}
	
	public class TrialState
	{
		float m_RunStatus = 0.0f;
		float m_LoggingEnabled = 0.0f;
		float m_TrialProtocolIndex = 0.0f;
		float m_BlockIndex = 0.0f;
		float m_TrialNumberInBlock = 0.0f;
		float m_BlockNumberInSet = 0.0f;
		float m_TrialNumberInSet = 0.0f;
		
		public void writeState( ByteBuffer bb )
		{
			bb.putFloat(m_RunStatus);
			bb.putFloat(m_LoggingEnabled);
			bb.putFloat(m_TrialProtocolIndex);
			bb.putFloat(m_BlockIndex);
			bb.putFloat(m_TrialNumberInBlock);
			bb.putFloat(m_BlockNumberInSet);
			bb.putFloat(m_TrialNumberInSet);
		}
	}
	
	public class RobotState
	{
		/**
		 * Both angles are absolute radians from the +x axis in workspace coordinates, not
		 * joint-relative.
		 */
		float m_L1Ang = 0;		// Shoulder to Elbow angle
		float m_L2Ang = 0;		// Elbow to Fingertip Angle
		float m_L1Vel = 0;
		float m_L2Vel = 0;
		float m_L1Acc = 0;
		float m_L2Acc = 0;
		float m_HandX = 0;
		float m_HandY = 0;
		
		// The rest of these values are in configcache, just cache local copy here
		float m_L1Len = 0.28f;
		float m_L2Len = 0.28f;
		float m_ShoX = 0.1f;
		float m_ShoY = -0.1f;
		float m_ShoAngOffset = 0;
		float m_ElbAngOffset = 0;
		
		boolean m_bRight = true;
		boolean m_bIsEP = false;
		
		RobotState( boolean bIsRight, boolean bIsEP  )
		{
			m_bRight = bIsRight;
			m_bIsEP = bIsEP;
			
			if(!m_bIsEP)
			{
				// Default pose: the right arm has L1 at 45° and L2 at 135°, and the left arm is
				// mirrored.
				m_L1Ang = (float)(m_bRight ? Math.toRadians(45) : Math.toRadians(135));
				m_L2Ang = (float)(m_bRight ? Math.toRadians(135) : Math.toRadians(45));
			}
		}
		
		/**
		 * Keys are the arm name plus a suffix, such as "left l1"; each value is narrowed to float.
		 */
		void updateCalibration(ConfigCache cc, String arm )
		{
			m_L1Len = (float)cc.get("calibration", arm + " l1").getDouble();
			m_L2Len = (float)cc.get("calibration", arm + " l2").getDouble();
			m_ShoX = (float)cc.get("calibration", arm + " shoulder x").getDouble();
			m_ShoY = (float)cc.get("calibration", arm + " shoulder y").getDouble();
			m_ShoAngOffset = (float)cc.get("calibration", arm + " shoulder angle offset").getDouble();
			m_ElbAngOffset = (float)cc.get("calibration", arm + " elbow angle offset").getDouble();
		}
		
		public int getStateCount()
		{
			return 17;
		}
		
		float[] getL1L2Ang()
		{
			return new float[] {m_L1Ang, m_L2Ang};
		}
		
		/**
		 * Converts absolute link angles to joint angles: the elbow angle is L2 minus L1. For the
		 * left arm the shoulder is mirrored as π minus L1 and the elbow sign is flipped. Example:
		 * the left default of 135° and 45° gives shoulder 45° and elbow 90°, the same as the right
		 * default.
		 */
		float[] getShoElbAng()
		{
			float shoAng = m_L1Ang;
			float elbAng = m_L2Ang - m_L1Ang;			
			if(!m_bRight)
			{
				shoAng = (float)Math.PI - shoAng;
				elbAng *= -1;
			}
			
			return new float[] {shoAng, elbAng};
	
		}
		

		void writeState( ByteBuffer bb )
		{
			float[] angles = getShoElbAng();
			bb.putFloat(angles[0]);
			bb.putFloat(angles[1]);
		}
		
		/**
		 * Forward kinematics: the shoulder plus L1Len along L1Ang. The default right arm gives
		 * about (0.298, 0.098).
		 */
		Point2D.Double getElbowLocation()
		{
			return new Point2D.Double(m_ShoX + Math.cos(m_L1Ang)*m_L1Len, m_ShoY + Math.sin(m_L1Ang)*m_L1Len);
		}
		
		Point2D.Double getFingertipLocation()
		{
			Point2D.Double elbow = getElbowLocation();
			double y = elbow.y + Math.sin(m_L2Ang)*m_L2Len;
			double x = elbow.x + Math.cos(m_L2Ang)*m_L2Len;
			return new Point2D.Double(x,y);
		}
	}
}
