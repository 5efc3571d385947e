/*
 * Draws a single data point as a plus-shaped cross. The location is held in data units.
 * adjustLimits maps it through convertPoint into the unit range of the given axis limits, and
 * paint draws at that mapped location. adjustLimits must therefore run before paint, because
 * m_scaledLocation stays null until then. The point reports a zero-width range at its own
 * coordinates as its limits.
 */
package com.raldavel.analysis.graphing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

public class PlotPoint extends Plottable {

	private Point2D.Double m_location;
	private Point2D m_scaledLocation;
	/**
	 * Both values are meant in device pixels; paint divides them by the current transform scale
	 * before drawing.
	 */
	private float m_strokeThickness = 0, m_crossArmLen = 0;
	private static final float DEFAULT_STROKE_THICKNESS = 2.0f;
	private static final float DEFAULT_CROSS_HEIGHT = 3.0f;
	
	public PlotPoint(Point2D.Double loc) {
		this(loc, Color.BLACK);
	}
	
	public PlotPoint(Point2D.Double loc, Color c) {
		this(loc, c, DEFAULT_STROKE_THICKNESS, DEFAULT_CROSS_HEIGHT);
	}

	public PlotPoint(Point2D.Double loc, Color c, float strokeThickness, float crossArmLen) {
		m_location = loc;
		setColor(c);
		m_strokeThickness = strokeThickness; 
		m_crossArmLen = crossArmLen;
	}
	
	public void adjustLimits(double[] xLim, double[] yLim) {
		m_scaledLocation = convertPoint(m_location, xLim, yLim);
	}
	
	public double[] getXLimits() {
		return new double[]{ m_location.x, m_location.x };
	}
	
	public double[] getYLimits() {
		return new double[]{ m_location.y, m_location.y };
	}
	
	@Override
	public void paint(Graphics2D g) {
		applyColor(g);
		
		// Scale arm length and stroke thickness so we draw the cross the same size in x and y
		double width = m_crossArmLen / g.getTransform().getScaleX();
		double height = m_crossArmLen / g.getTransform().getScaleY();

		// The horizontal arm's thickness runs vertically, so it is divided by |scaleY|; for
		// example, thickness 2 at scaleY -200 gives a 0.01-unit stroke, which is 2 pixels.
		g.setStroke(new BasicStroke(m_strokeThickness / (float)Math.abs(g.getTransform().getScaleY())));
		g.draw(new Line2D.Double(m_scaledLocation.getX() - width, m_scaledLocation.getY(),
				m_scaledLocation.getX() + width, m_scaledLocation.getY()));
		g.setStroke(new BasicStroke(m_strokeThickness / (float)Math.abs(g.getTransform().getScaleX())));
		// The endpoints span both sides of the point, so a negative scaleY only swaps which end is
		// drawn first.
		g.draw(new Line2D.Double(m_scaledLocation.getX(), m_scaledLocation.getY() + height,
				m_scaledLocation.getX(), m_scaledLocation.getY() - height));
	}

}
