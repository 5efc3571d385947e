/*
 * Shows a vertical slider for a simulated encoder position in counts and serves that position over
 * TCP on port 6000. The constructor builds the dialog, then starts this object's run method on a
 * new thread, which accepts connections and starts one CommunicationHandler thread per client.
 * Handlers read the slider value and the offset field shared with the Swing side, and they can
 * change the offset. The m_bClosing flag is set by OK or by closing the window, and it stops the
 * accept loop and the handlers before the process exits.
 */
package com.raldavel.simulate.heightencoder;

import com.raldavel.util.gui.GUIUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A small program that simulates the height encoder
 * 
 * It opens a slider screen, going from -10 counts to the max height (~110cm converted to counts) and 
 * gives the position in counts to whoever connects to port 6000
 *
 */
public class HeightEncoderSim extends JDialog implements ActionListener, ChangeListener, Runnable {

	public static void main(String[] args) {
		new HeightEncoderSim();
	}
	
	/**
	 * The slider range is MINCounts..MAXCounts and it starts at 0. These static fields are
	 * initialised before any instance exists, so their values are ready here.
	 */
	JSlider m_slideHeight = new JSlider(JSlider.VERTICAL, MINCounts, MAXCounts, 0);
	JLabel m_labCounts = new JLabel("Current count: 0"),
			m_labOffset = new JLabel("Applied offset: 0");
	JButton m_btnOK = new JButton("OK");
	
	/**
	 * Added to the slider value in "run!" replies. Handler threads write it through "set offset=",
	 * and it is shown in the offset label.
	 */
	int m_nAppliedOffset = 0;
	
	HeightEncoderSim() {
		super((JFrame)null, "Height encoder simulator");
		
		Container c = getContentPane();
		c.setLayout(new BorderLayout());
		
		c.add(m_slideHeight, BorderLayout.CENTER);
		m_slideHeight.setPaintLabels(true);
		m_slideHeight.setPaintTicks(true);
		m_slideHeight.setMinorTickSpacing(Ticks10cm);
		
		JPanel bottom = new JPanel(new FlowLayout());
		bottom.add(m_btnOK);
		c.add(bottom, BorderLayout.SOUTH);

		JPanel right = new JPanel(new GridLayout(2, 1));
		right.add(m_labCounts);
		right.add(m_labOffset);
		c.add(right, BorderLayout.EAST);
		right.setSize(200, -1);
		
		m_btnOK.addActionListener(this);
		// The window's close button ends the simulator as OK does.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				m_btnOK.doClick();
			}
		});
		
		m_slideHeight.addChangeListener(this);
		
		// Fills both labels before the dialog is shown.
		updateScreen();
		
		// The server thread starts before the dialog becomes visible, so clients can connect while
		// the constructor is still running.
		Thread th = new Thread(this);
		th.start();

		setSize(300, 300);
		
		GUIUtils.centerOnScreen(this);
		
		setVisible(true);
	}
	
	void updateScreen() {
		m_labCounts.setText("Current count: " + m_slideHeight.getValue());
		m_labOffset.setText("Applied offset: " + m_nAppliedOffset);
	}

	

	/**
	 * Read by the accept loop and by every handler loop to decide when to stop.
	 */
	boolean m_bClosing = false;
	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == m_btnOK) {
			m_bClosing = true;
			try {
				// The accept loop wakes at least every 100 ms, so this pause gives it time to see
				// the flag and close the server socket before System.exit ends the process.
				Thread.sleep(500);
			}
			catch(Exception ex) {
			}
			setVisible(false);
			dispose();
			System.exit(0);
		}
	}
	
	private static int PORT = 6000;

	/**
	 * 13 bits gives 8192 steps per revolution, so over a 0.15 m drum each step is about 0.0000183
	 * m.
	 */
	static double BITS_RESOLUTION = 13,
			STEPS_PER_REVOLUTION = Math.pow(2, BITS_RESOLUTION),
			DRUM_CIRCUMFERENCE_M = 0.15D,
			DISTANCE_PER_STEP = DRUM_CIRCUMFERENCE_M / STEPS_PER_REVOLUTION;

	//Something reasonable that covers the possible heights
	static double[] VALID_HEIGHT_RANGE = {0.6D, 1.7D};
	//A height of -10 encoder counts is about 0.2mm below a height of 0
	static int MINCounts = -10;
	/**
	 * The 1.1 m span divided by the step size: 1.1 × 8192 / 0.15 rounds to 60075 counts.
	 */
	static int MAXCounts = (int)Math.round((VALID_HEIGHT_RANGE[1] - VALID_HEIGHT_RANGE[0]) / DISTANCE_PER_STEP);
	/**
	 * With MAXCounts at 60075, this is round(60075 × 1.1 / 10) = 6608 counts between minor ticks.
	 */
	static int Ticks10cm = (int)Math.round((MAXCounts * (VALID_HEIGHT_RANGE[1] - VALID_HEIGHT_RANGE[0])) / 10);
	
	@Override
	public void run() {
		try {
			// Listens on all interfaces with a backlog of 10.
			ServerSocket socket = new ServerSocket(PORT, 10, InetAddress.getByAddress(new byte[] {0,0,0,0}));
			// accept times out every 100 ms, and the swallowed timeout lets the loop recheck
			// m_bClosing.
			socket.setSoTimeout(100);
			while(!m_bClosing) {
				try {
					Socket connectionSocket = socket.accept();
					new CommunicationHandler(connectionSocket).start();
				}
				catch(Exception ex) {
				}
			}
			socket.close();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	
	
	@Override
	public void stateChanged(ChangeEvent e) {
		// Simply update the screen
		updateScreen();
	}

	class CommunicationHandler extends Thread {
		
		Socket m_socket;
		
		CommunicationHandler(Socket socket) {
			m_socket = socket;
		}

		@Override
		public void run() {
			try {
				BufferedReader inFromClient = new BufferedReader(new InputStreamReader(m_socket.getInputStream()));
				DataOutputStream outToClient = new DataOutputStream(m_socket.getOutputStream());
				
				char[] request = new char[128];
				int len;
				// Each read of up to 128 chars is taken as one whole request. The loop ends when
				// the client closes the stream (read returns -1) or when the simulator is closing.
				while((len = inFromClient.read(request)) > 0 && !m_bClosing) {
					// Lowercasing makes the commands case-insensitive. Any trailing newline stays
					// in the string and would stop "run!" and "read offset" from matching.
					String strRequest = new String(request, 0, len).toLowerCase();
					
					// Accepted requests: "run!", "set offset=<n>" and "read offset"
					if(strRequest.equals("run!")) {
						// Example: with the slider at 1000 and an offset of -20, the reply is
						// "counts=980". Replies carry no terminator.
						String out = "counts=" + (m_slideHeight.getValue() + m_nAppliedOffset);
						outToClient.write(out.getBytes());
					}
					else if(strRequest.startsWith("set offset=")) {
						// A value that isn't a valid int throws, and the handler's loop is left
						// through the outer catch.
						m_nAppliedOffset = Integer.parseInt(strRequest.substring("set offset=".length()));
						updateScreen();
						outToClient.write("success".getBytes());
					}
					else if(strRequest.equals("read offset")) {
						outToClient.write(("offset=" + Integer.toString(m_nAppliedOffset)).getBytes());
					}
				}
				m_socket.close();
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
