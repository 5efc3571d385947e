package com.raldavel.util.gui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;

import javax.swing.JPanel;

/**
 * For finding and retrieving displays
 */
public class DisplayUtils {
	
	/**
	 * Cached after the first successful detection. A monitor change is not picked up until
	 * detectDisplays runs again.
	 */
	private static GraphicsDevice m_operatorDisplay = null;
	private static GraphicsDevice m_subjectDisplay = null;
	
	public static GraphicsDevice getOperatorDisplay() throws DisplayException {
		// Detection throws instead of leaving the field null, so a returned device is never null.
		if (m_operatorDisplay == null)
			detectDisplays();
		return m_operatorDisplay;
	}
	
	public static GraphicsDevice getSubjectDisplay() throws DisplayException {
		if (m_subjectDisplay == null)
			detectDisplays();
		return m_subjectDisplay;
	}
	
	/**
	 * Detect systems main displays for operator and subject
	 */
	public static void detectDisplays() throws DisplayException {
		// Exactly two displays are required. The default screen becomes the operator display and
		// the other becomes the subject display. On any throw before assignment, the cached fields
		// keep their previous values.
		GraphicsEnvironment graphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] gd = graphicsEnvironment.getScreenDevices();
		if (gd.length != 2)
			throw new DisplayException(Integer.toString(gd.length) + " display(s) detected, expected 2");
		if (graphicsEnvironment.getDefaultScreenDevice().equals(gd[0])) {
			m_operatorDisplay = gd[0];
			m_subjectDisplay = gd[1];
		}
		else if (graphicsEnvironment.getDefaultScreenDevice().equals(gd[1])) {
			m_operatorDisplay = gd[1];
			m_subjectDisplay = gd[0];
		} else {
			throw new DisplayException("Detected displays did not match the default display device");
		}
		
		if (m_operatorDisplay == null)
			throw new DisplayException("Failed to detect operator display");
		if (m_subjectDisplay == null)
			throw new DisplayException("Failed to detect subject display");
	}


	/**
	 * Gets the resolution of the given display
	 */
	public static Dimension getResolution(GraphicsDevice display) {
		Dimension retVal = new Dimension();
		// Width and height are truncated to int.
		retVal.width = (int)display.getDefaultConfiguration().getBounds().getWidth();
		retVal.height = (int)display.getDefaultConfiguration().getBounds().getHeight();
		return retVal;
	}

	/**
	 * Returns the upper left corner coordinates of the display's location relative to the macro extended screen
	 * @return
	 */
	public static Point getLocation(GraphicsDevice display) {
		Point retVal = new Point();
		// The location is relative to the combined desktop, so a display left of or above the
		// primary can have negative coordinates.
		retVal.x = (int)display.getDefaultConfiguration().getBounds().getX();
		retVal.y = (int)display.getDefaultConfiguration().getBounds().getY();
		return retVal;
	}

	/**
	 * Returns the upper left X coordinates of the display
	 * @return int
	 */
	public static int getX(GraphicsDevice display) {
		return getLocation(display).x;
	}

	/**
	 * Returns the upper left Y coordinates of the display
	 * @return int
	 */
	public static int getY(GraphicsDevice display) {
		return getLocation(display).y;
	}

	/**
	 * Returns the width of the display
	 * @return int
	 */
	public static int getWidth(GraphicsDevice display) {
		return getResolution(display).width;
	}

	/**
	 * Returns the height of the display
	 * @return int
	 */
	public static int getHeight(GraphicsDevice display) {
		return getResolution(display).height;
	}
	


	
	/**
	 * Get system default font
	 * @return Font
	 */
	public static Font getDefaultFont() {
		// A new JPanel takes its font from the current look and feel, so the result depends on
		// setLookAndFeel having run.
		return new JPanel().getFont();
	}
}
