/*
 * Builds the main window: a workspace view in the center, a toolbar with Start and Read
 * Calibration buttons on top, and a joint-angle panel below, all sharing one SimulationDocument.
 * The Start button toggles a DataSocket built on that document. Calibration loaded into the
 * document is followed by a workspace repaint.
 */
package com.raldavel.simulate.robot;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class Simulator extends JFrame implements ActionListener
{
	private SimulationDocument m_Doc = new SimulationDocument();
	private DataSocket m_runningSocket = null;
	private WorkspaceSim m_Workspace = new WorkspaceSim(m_Doc);
	private ArmAnglesPanel m_ArmAnglesPanel = new ArmAnglesPanel(m_Doc);
	
	private JButton m_btnStart = new JButton("Start");
	private JButton m_btnReadCalibration = new JButton("Read Calibration");

	public static void main(String[] args) 
	{
		new Simulator();
	}
	
	public Simulator()
	{
		setTitle("xPC Simulator");
		Container c = getContentPane();
		c.setLayout(new BorderLayout());
		c.add(m_Workspace, BorderLayout.CENTER);
		
    	JPanel topToolBar = new JPanel(new FlowLayout());
		c.add(topToolBar, BorderLayout.NORTH);
		c.add(m_ArmAnglesPanel, BorderLayout.SOUTH);
		
		topToolBar.add(m_btnStart);
		topToolBar.add(m_btnReadCalibration);
		m_btnStart.addActionListener(this);
		m_btnReadCalibration.addActionListener(this);
		
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setSize(800,800);
		setVisible(true);
	}

	public void actionPerformed(ActionEvent e) 
	{
		if(m_btnStart == e.getSource())
			startStop();
		else if(m_btnReadCalibration == e.getSource())
			readCalibration(null);
	}
	
	/**
	 * A null socket field means stopped. The first press creates a socket. The next press stops
	 * it, waits for it with join and clears the field, so a later press can start a fresh one.
	 */
	private void startStop()
	{
		if(m_runningSocket == null)
		{
			m_runningSocket = new DataSocket(m_Doc);
			m_btnStart.setText("Stop");
		}
		else
		{
			m_runningSocket.stopSending();
			try {m_runningSocket.join();}catch (Exception ex){}
			m_runningSocket = null;
			m_btnStart.setText("Start");
		}
	}
	
	
	private void readCalibration(File f)
	{
		m_Doc.readCalibration(f);
		m_Workspace.repaint();
	}
	
	/**
	 * Reads only the first file named dex.ini, matched regardless of case, and ignores the rest.
	 */
	public void filesDropped(File[] files) 
	{
		for(File f : files)
		{
			if(f.getName().equalsIgnoreCase("dex.ini"))
			{
				readCalibration(f);
				break;
			}
		}
	}
}
