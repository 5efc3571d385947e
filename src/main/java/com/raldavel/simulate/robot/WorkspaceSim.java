/*
 * Draws a top-down view of two two-link robot arms over a rectangular workspace and lets the mouse
 * pose them. Each paint rebuilds the lists of clickable joints and fingertips, and the press
 * handler searches those lists, so hit-testing reflects the last frame drawn. Mouse points are
 * mapped into meter coordinates, with y pointing up, by inverting the same transform that paint
 * uses. Dragging writes new link angles straight into the document's robot states, then repaints
 * and notifies the document. The workspace size starts at the defaults below and is replaced from
 * the configuration whenever the document reports a state change.
 */
package com.raldavel.simulate.robot;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.swing.JPanel;

public class WorkspaceSim extends JPanel implements MouseListener, MouseMotionListener, SimulationDocument.SimulationStateListener
{
	SimulationDocument m_doc;
	/**
	 * Elbow and fingertip handles of both arms, in draw order. The first one that contains a press
	 * is grabbed for single-joint dragging.
	 */
	private ArrayList<MoveableJoint> m_alJoints = new ArrayList<MoveableJoint>();
	/**
	 * Index 0 is the right fingertip and index 1 the left, because paint draws the right robot
	 * first. While the arms are locked, a third entry for the midpoint between the tips is added.
	 */
	private ArrayList<MoveableJoint> m_alEndPoints = new ArrayList<MoveableJoint>();
	
	private MoveableJoint m_MovingJoint = null;
	private MoveableJoint m_MovingArm = null;
	private float m_WidthM = 1.04f; // default hardcoded
	private float m_HeightM = 0.58f; // default hardcoded
	private ArrayList<Marker> m_alMarkers = new ArrayList<Marker>();
	/**
	 * Toggled by a middle-button press; it only changes what paint draws.
	 */
	private boolean m_bLockArmsTogether = false;
	
	public WorkspaceSim(SimulationDocument doc)
	{
		m_doc = doc;
		addMouseListener(this);
		addMouseMotionListener(this);
		doc.addListener(this);
	}
	
	public void paint(Graphics g)
	{
		// Drawing goes into a copy so the meter transform does not carry over to the markers,
		// which are painted afterwards on the original graphics in pixel units.
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setColor(Color.BLACK);
		g2.fillRect(0,0,getWidth(),getHeight());
		transformToGlobalCoord(g2);
		
		g2.setColor( new Color(0.4f,0.4f, 0.4f) );
		// The workspace rectangle is centered on x = 0 and spans y from 0 up to its height.
		g2.fill( new Rectangle2D.Double(-m_WidthM/2.0, 0, m_WidthM, m_HeightM) );
		
		
		// Cleared before each draw so handles never go stale or pile up across repaints.
		m_alJoints.clear();
		m_alEndPoints.clear();
		drawRobot(m_doc.getXPCState().getRightRobot(),(Graphics2D)g2.create());
		drawRobot(m_doc.getXPCState().getLeftRobot(),(Graphics2D)g2.create());
		
		if(m_bLockArmsTogether)
		{
			g2.setColor(new Color(200,200,200,150));
			g2.setStroke(new BasicStroke(0.006f));
			Point2D.Double right = m_doc.getXPCState().getRightRobot().getFingertipLocation();
			Point2D.Double left = m_doc.getXPCState().getLeftRobot().getFingertipLocation();
			g2.draw(new Line2D.Double(right, left));
			
			Point2D.Double center = new Point2D.Double( (right.x + left.x) / 2.0, (right.y + left.y) / 2.0); 
			double nShowSize = 0.02;
			Shape movePt = new Ellipse2D.Double( center.x-(nShowSize/2), center.y-(nShowSize/2), nShowSize, nShowSize);
			g2.draw(movePt);
			// This handle has no robot or base, so it can be drawn and listed but cannot set
			// angles.
			MoveableJoint end = new MoveableJoint( null, center, movePt, null, false);
			m_alEndPoints.add(end);
		}
		
		
		g2.dispose();
		for(Marker m : m_alMarkers)
			m.paint(g);
	}
	
	void drawDocking(Graphics2D g)
	{
		double[][] locs = m_doc.getConfigCache().get("calibration", "docking points").get2DDoubleList();
		double[] translation = {0.0, 0.0};
		if(m_doc.getConfigCache().get("calibration", "docking points translation") != null)
		{
			translation = m_doc.getConfigCache().get("calibration", "docking points translation").getDoubleList();
			double rotation = m_doc.getConfigCache().get("calibration", "docking points rotation").getDouble();
			
			// rotate all docking points about the third one
			AffineTransform at = new AffineTransform();
			// Rotation is in radians about the third point, so at least three points are needed
			// when a translation is configured. The translation is added only when drawing, after
			// the rotation.
			at.rotate(rotation, locs[2][0], locs[2][1]);
			for(double[] loc : locs)
			{
				Point2D.Double pt = new Point2D.Double(loc[0],loc[1]);
				Point2D newLoc = at.transform(pt, new Point2D.Double());
				loc[0] = newLoc.getX();
				loc[1] = newLoc.getY();
			}
		}
		
		double size = 0.01;
		g.setColor(Color.yellow);
		for(double[] loc : locs)
		{
			Ellipse2D.Double circle = new Ellipse2D.Double(translation[0] + loc[0]-size/2.0, translation[1] + loc[1]-size/2.0,size,size);
			g.fill(circle);
		}
	}
	
	private void drawRobot(xPCStateDocument.RobotState state, Graphics2D g)
	{
		double fShoX = state.m_ShoX;
		double fShoY = state.m_ShoY;
		Point2D.Double elbowLoc = state.getElbowLocation();
		Point2D.Double ftLoc = state.getFingertipLocation();
		
		g.setColor( new Color(0,0,255,128) );
		g.setStroke( new BasicStroke(0.01f) );
		g.draw( new Line2D.Double(fShoX, fShoY, elbowLoc.x, elbowLoc.y) );
		g.draw( new Line2D.Double(elbowLoc, ftLoc) );
		
		double nShowSize = 0.02;
		Point2D.Float ret = new Point2D.Float();
		g.getTransform().transform( new Point2D.Double(fShoX-(nShowSize/2),fShoY-(nShowSize/2)), ret);
		g.setColor(Color.RED);
		Shape shoulder = new Ellipse2D.Double( fShoX-(nShowSize/2), fShoY-(nShowSize/2), nShowSize, nShowSize);
		Shape elbow = new Ellipse2D.Double( elbowLoc.x-(nShowSize/2), elbowLoc.y-(nShowSize/2), nShowSize, nShowSize);
		Shape hand = new Ellipse2D.Double( ftLoc.x-(nShowSize/2), ftLoc.y-(nShowSize/2), nShowSize, nShowSize);
		g.fill(shoulder);
		g.fill(elbow);
		g.setColor(Color.white);
		g.fill(hand);
		// Dragging the elbow sets L1, the angle from the shoulder; dragging the hand sets L2, the
		// angle from the elbow. The hand handle also serves as the arm's endpoint for whole-arm
		// dragging.
		m_alJoints.add(new MoveableJoint(new Point2D.Double(fShoX, fShoY), elbowLoc, elbow, state, true));
		MoveableJoint end = new MoveableJoint(elbowLoc, ftLoc, hand, state, false);
		m_alJoints.add(end);
		m_alEndPoints.add( end );

		g.dispose();
	}
	
	private void transformToGlobalCoord( Graphics g)
	{
		AffineTransform curr = ((Graphics2D) g).getTransform();
		AffineTransform af = createGlobalCoordTransform();
		curr.concatenate(af);
		((Graphics2D)g).setTransform(curr);
	}
	
	private AffineTransform createGlobalCoordTransform()
	{
		// Leaves 20 pixels of margin on each side. Example: an 800x800 panel gives 760 px over
		// 1.04 m, about 730.8 px per meter. The origin moves to the bottom center and y flips
		// upward. The final shift of (800/730.8 - 0.58)/2 ≈ 0.257 m centers the workspace
		// vertically.
		int widthPix = getWidth()-40;
		float pixPerMeter = widthPix/m_WidthM;
		AffineTransform af = new AffineTransform();
		af.translate( getWidth()/2, getHeight());	
		af.scale(pixPerMeter, -pixPerMeter); // turn y axis upwards
		af.translate(0,((((float)getHeight())/pixPerMeter) - m_HeightM)/2.0f);
		return af;
	}
	
	class MoveableJoint
	{
		/**
		 * Null for the midpoint handle drawn while the arms are locked.
		 */
		Point2D.Double m_base;		// center of joint
		Point2D.Double m_moveEnd;	// moveable end. used to set the angle
		Shape m_clickPoint;   // place to click
		xPCStateDocument.RobotState m_robot;
		boolean m_bL1;
		
		MoveableJoint( Point2D.Double base, Point2D.Double moveEnd, Shape clickPoint, xPCStateDocument.RobotState robot, boolean bL1 )
		{
			m_base = base;
			m_moveEnd = moveEnd;
			m_clickPoint = clickPoint;
			m_robot = robot;
			m_bL1 = bL1;
		}
		
		boolean inClickArea( Point2D.Double globalCoord )
		{
			return m_clickPoint.contains(globalCoord);
		}
		
		/**
		 * Sets an absolute world angle, not one relative to the previous link, matching how
		 * RobotState stores L1 and L2.
		 */
		void adjustJoint( Point2D.Double globalCoord )
		{
			double dx = globalCoord.x - m_base.x;
			double dy = globalCoord.y - m_base.y;
			double theta = Math.atan2(dy,dx);
			if(m_bL1)
				m_robot.m_L1Ang = (float)theta;
			else
				m_robot.m_L2Ang = (float)theta;
		}
		
		/**
		 * Solves two-link inverse kinematics to put the fingertip at the point. A zero distance is
		 * skipped because the direction toward it is undefined.
		 */
		void adjustArm( Point2D.Double globalCoord )
		{
			Point2D.Double shoulder = new Point2D.Double(m_robot.m_ShoX, m_robot.m_ShoY);
			double dist = shoulder.distance(globalCoord);
			if(dist == 0.0)
				return;
			// Out of reach: both links point straight at the target, fully extended.
			if(dist >= m_robot.m_L1Len+m_robot.m_L2Len)
			{
				double dx = globalCoord.x - m_robot.m_ShoX;
				double dy = globalCoord.y - m_robot.m_ShoY;
				double theta = Math.atan2(dy,dx);
				m_robot.m_L1Ang = (float)theta;
				m_robot.m_L2Ang = (float)theta;
			}
			else
			{
				double fShoX = m_robot.m_ShoX;
				double fShoY = m_robot.m_ShoY;
				double fingerTipX = globalCoord.x;
				double fingerTipY = globalCoord.y;
				double L1Len = m_robot.m_L1Len;
				double L2Len = m_robot.m_L2Len;
			
				double ShoulderToEndPoint = dist;
				double shoulderToTipAngle = Math.atan2( fingerTipY - fShoY, fingerTipX - fShoX);
				// Law of cosines gives the angle between the upper arm and the shoulder-to-target
				// line; it is exact for dist within [|L1Len-L2Len|, L1Len+L2Len], and outside that
				// range the acos argument is clamped to [-1,1]. Example: L1=L2=0.28,
				// dist 0.28 gives acos(0.5) = 60°.
				double upperArmAngle = Math.acos( Math.max(-1.0, Math.min(1.0, (L1Len*L1Len + ShoulderToEndPoint*ShoulderToEndPoint - L2Len*L2Len) / (2.0*ShoulderToEndPoint*L1Len))) );
			
				// The right arm subtracts and the left adds, so the elbows bend to mirror-image
				// sides. Example: with L1 = L2 = 0.28 and a target 0.28 m straight right of the
				// right shoulder, L1 becomes -60°. The elbow then sits 0.14 right of and 0.2425
				// below the shoulder, and L2 becomes +60°.
				if(m_robot == m_doc.getXPCState().getRightRobot())
					upperArmAngle = shoulderToTipAngle - upperArmAngle;
				else
					upperArmAngle = shoulderToTipAngle + upperArmAngle;
			
				m_robot.m_L1Ang = (float)upperArmAngle;

				double yp = fShoY + Math.sin(upperArmAngle)*L1Len;
				double xp = fShoX + Math.cos(upperArmAngle)*L1Len;
				
				double dx = globalCoord.x - xp;
				double dy = globalCoord.y - yp;
			
				// L2 aims from the computed elbow to the target, so the fingertip lands on the
				// target whenever it is in reach.
				m_robot.m_L2Ang = (float)Math.atan2(dy,dx);
			}
		}
	}
	
	class Marker
	{
		Point m_loc;
		int size = 10;
		Marker(Point loc)
		{
			m_loc = loc;
		}
		public void paint(Graphics g)
		{
			g.setColor(Color.ORANGE);
			g.fillOval(m_loc.x-size/2, m_loc.y-size/2, size,size);
		}
	}
	
	/**
	 * Control-click drops a marker at the pixel under the cursor; Alt-click removes all markers.
	 */
	public void mouseClicked(MouseEvent e){
		if(e.isControlDown())
		{
			m_alMarkers.add(new Marker(e.getPoint()));
			repaint();
		}
		else if(e.isAltDown())
		{
			m_alMarkers.clear();
			repaint();
		}
	}
	
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
	public void mouseMoved(MouseEvent e) {}
	
	public void mousePressed( MouseEvent e){
		// Toggling does not repaint, so the link line appears or disappears on the next repaint.
		if(e.getButton() == MouseEvent.BUTTON2)
		{
			m_bLockArmsTogether = !m_bLockArmsTogether;
			return;
		}
		
		Point2D.Double globalLoc = mouseToGlobalCoord(e.getPoint());
		for(MoveableJoint mj : m_alJoints)
		{
			if(mj.inClickArea(globalLoc))
			{
				m_MovingJoint = mj;
				return;
			}
		}
		
		// The right fingertip is taken when it is nearer and within 0.1 m. Failing that, the left
		// one is taken if it is within 0.1 m. A press near neither selects nothing.
		double dist1 = m_alEndPoints.get(0).m_moveEnd.distance( globalLoc );
		double dist2 = m_alEndPoints.get(1).m_moveEnd.distance( globalLoc );
		if( dist1 < dist2 && dist1 < 0.1)
			m_MovingArm = m_alEndPoints.get(0);
		else if(dist2 < 0.1)
			m_MovingArm = m_alEndPoints.get(1);
			
	}
	
	public void mouseReleased( MouseEvent e){
		// Clearing both ends the drag, so later moves change nothing.
		m_MovingJoint = null;
		m_MovingArm = null;
	}
	
	public void mouseDragged( MouseEvent e){
		Point2D.Double globalLoc = mouseToGlobalCoord(e.getPoint());
		if(m_MovingJoint!=null)
			m_MovingJoint.adjustJoint(globalLoc);
		else if(m_MovingArm!=null)
			m_MovingArm.adjustArm(globalLoc);
		// Repaints and notifies the document even when nothing is selected.
		repaint();
		m_doc.documentUpdated();
	}
	
	private Point2D.Double mouseToGlobalCoord(Point p)
	{
		try{
			AffineTransform af = createGlobalCoordTransform();
			af = af.createInverse();
			return (Point2D.Double) af.transform( new Point2D.Double(p.x,p.y), new Point2D.Double());
		}catch(Exception exc){ exc.printStackTrace();}
		
		return null;
	}


	public void stateUpdated() 
	{
		// Width and height in meters come from the subject display section and rescale the view
		// right away.
		m_WidthM = (float)m_doc.getConfigCache().get("subject display", "workspace width").getDouble();
		m_HeightM = (float)m_doc.getConfigCache().get("subject display", "workspace height").getDouble();
		repaint();
	}


}
