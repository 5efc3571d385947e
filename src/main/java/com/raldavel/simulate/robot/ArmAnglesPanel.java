/*
 * Shows and edits the shoulder position, link lengths and joint angles for the right and left
 * robot arms held in the simulation's xPC state. Each arm gets an ArmDataPanel bound to its
 * RobotState. This panel registers with the SimulationDocument, so every stateUpdated call
 * refreshes both arms. Pressing Update parses that arm's fields into its RobotState and calls
 * documentUpdated, which notifies every listener. During that call the editing panel sets
 * m_bIgnoreUpdate, so its own refresh is skipped while the other arm's panel still refreshes. The
 * radio buttons choose whether angles are shown and entered as shoulder/elbow or as L1/L2 angles.
 */
package com.raldavel.simulate.robot;

import com.raldavel.util.SpringUtilities;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.border.TitledBorder;

public class ArmAnglesPanel extends JPanel implements SimulationDocument.SimulationStateListener {

	private SimulationDocument m_SimulationDoc;
	private ArmDataPanel m_right, m_left;
	
	ArmAnglesPanel(SimulationDocument state) {
		m_SimulationDoc = state;
		xPCStateDocument xpc = m_SimulationDoc.getXPCState();
		
		setBorder(new TitledBorder("Robot data"));
		setLayout(new GridLayout(1, 2));

		m_right = new ArmDataPanel(xpc.getRightRobot(), true);
		m_right.setBorder(new TitledBorder("Right"));
		
		m_left = new ArmDataPanel(xpc.getLeftRobot(), false);
		m_left.setBorder(new TitledBorder("Left"));
		
		// Left is added first so it takes the left column of the 1×2 grid.
		add(m_left); add(m_right);
		state.addListener(this);
	}

	@Override
	public void stateUpdated() {
		m_right.displayValues();
		m_left.displayValues();
	}

	private class ArmDataPanel extends JPanel implements ActionListener {

		private xPCStateDocument.RobotState m_state;
		private JTextField 	m_tfShoulderX = new JTextField(10), m_tfShoulderY = new JTextField(10),
							m_tfL1Len = new JTextField(10), m_tfL2Len = new JTextField(10),
							m_tfAngles = new JTextField(40);
		private JRadioButton m_radSho = new JRadioButton("sho/elb", true), m_radL1L2 = new JRadioButton("L1/L2");
		private JButton m_btnUpdate = new JButton("Update");
		/**
		 * m_bIgnoreUpdate is true only while this panel's own updateState is notifying listeners.
		 * m_bRight selects the mirroring in updateState.
		 */
		private boolean m_bIgnoreUpdate = false, m_bRight;
		
		ArmDataPanel(xPCStateDocument.RobotState robotState, boolean bRight) {
			m_state = robotState;
			m_bRight = bRight;
			setLayout(new SpringLayout());
		
			JPanel panTitles = new JPanel(new GridLayout(4, 1));
			panTitles.add(new JLabel("Shoulder")); panTitles.add(new JLabel("Lengths"));
			panTitles.add(new JLabel("Angles")); panTitles.add(new JPanel());
			
			JPanel panShoulder = new JPanel(new SpringLayout());
			panShoulder.add(new JLabel("X:")); panShoulder.add(m_tfShoulderX);
			panShoulder.add(new JLabel("Y:")); panShoulder.add(m_tfShoulderY);
			SpringUtilities.makeCompactGrid(panShoulder, 1, 4, 0, 0, 3, 3);
			
			JPanel panLengths = new JPanel(new SpringLayout());
			panLengths.add(new JLabel("L1:")); panLengths.add(m_tfL1Len);
			panLengths.add(new JLabel("L2:")); panLengths.add(m_tfL2Len);
			SpringUtilities.makeCompactGrid(panLengths, 1, 4, 0, 0, 3, 3);
			
			ButtonGroup bg = new ButtonGroup();
			bg.add(m_radSho); bg.add(m_radL1L2);
			
			JPanel panAngles = new JPanel(new SpringLayout());
			panAngles.add(m_tfAngles); panAngles.add(m_radL1L2); panAngles.add(m_radSho);
			SpringUtilities.makeCompactGrid(panAngles, 1, 3, 0, 0, 3, 3);

			JPanel updatePan = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			SpringUtilities.setSize(m_btnUpdate, 100, 16);
			updatePan.add(m_btnUpdate);

			JPanel panValues = new JPanel(new GridLayout(4, 1));
			panValues.add(panShoulder);
			panValues.add(panLengths);
			panValues.add(panAngles);
			panValues.add(updatePan);
			
			add(panTitles); add(panValues);
			// Two columns: the four row titles beside the four value rows.
			SpringUtilities.makeCompactGrid(this, 1, 2, 0, 0, 3, 3);
			
			displayValues();

			m_btnUpdate.addActionListener(this);
			// Switching representation only re-displays the stored state. It does not convert or
			// save what is typed in the angles field.
			m_radSho.addActionListener(this); m_radL1L2.addActionListener(this);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if(m_btnUpdate == e.getSource())
				updateState();
			else if(m_radL1L2 == e.getSource() || m_radSho == e.getSource())
				displayValues();
		}
		
		/**
		 * Values are shown to four decimals, so 0.12345 displays as "0.1235". That rounded text is
		 * what updateState parses back.
		 */
		void displayValues() {
			if(m_bIgnoreUpdate)
				return;

			m_tfShoulderX.setText(String.format("%.4f", m_state.m_ShoX));
			m_tfShoulderY.setText(String.format("%.4f", m_state.m_ShoY));
			m_tfL1Len.setText(String.format("%.4f", m_state.m_L1Len));
			m_tfL2Len.setText(String.format("%.4f", m_state.m_L2Len));
			
			float[] angles;
			// The angles come from the RobotState in the representation picked by the radio
			// buttons.
			if(m_radL1L2.isSelected())
				angles = m_state.getL1L2Ang();
			else
				angles = m_state.getShoElbAng();

			String strAngles = String.format("%.4f, %.4f", angles[0], angles[1]);
			m_tfAngles.setText(strAngles);
		}
		
		void updateState() {
			// Use numbers
			m_state.m_ShoX = Float.parseFloat(m_tfShoulderX.getText());
			m_state.m_ShoY = Float.parseFloat(m_tfShoulderY.getText());
			m_state.m_L1Len = Float.parseFloat(m_tfL1Len.getText());
			m_state.m_L2Len = Float.parseFloat(m_tfL2Len.getText());
			// Spaces, commas, brackets and parentheses all separate tokens, so "[1.2, 0.5]", "(1.2
			// 0.5)" and "1.2,0.5" each give two tokens. A missing or non-numeric value throws, and
			// any fields already parsed above keep their new values.
			StringTokenizer st = new StringTokenizer(m_tfAngles.getText(), " ,[]()"); 
			// Use angles
			if(m_radL1L2.isSelected()) {
				m_state.m_L1Ang = Float.parseFloat(st.nextToken());
				m_state.m_L2Ang = Float.parseFloat(st.nextToken());
			}
			else {
				float shoAng = Float.parseFloat(st.nextToken());
				float elbAng = Float.parseFloat(st.nextToken());
				
				// The left arm is mirrored: L1 is π minus the shoulder angle and the elbow angle
				// is negated before conversion.
				if(!m_bRight) {
					shoAng = (float) Math.PI - shoAng;
					elbAng *= -1;
				}
				
				// Example for the right arm with zero offsets: shoulder 0.5 and elbow 1.0 give L1
				// 0.5 and L2 1.5. For the left arm the same input becomes shoulder about 2.6416
				// and elbow -1.0, which gives L1 about 2.6416 and L2 about 1.6416.
				m_state.m_L1Ang = shoAng + m_state.m_ShoAngOffset;
				m_state.m_L2Ang = elbAng + shoAng + m_state.m_ElbAngOffset;
			}
			// The finally block clears the flag even if a listener throws, so later refreshes of
			// this panel are not blocked.
			m_bIgnoreUpdate = true;
			try {
				m_SimulationDoc.documentUpdated();
			}
			finally {
				m_bIgnoreUpdate = false;
			}
		}
	}
}
