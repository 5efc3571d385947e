package com.raldavel.analysis.graphing;

import java.awt.geom.Point2D;

public abstract class Plottable extends DrawingObject {

	public abstract void adjustLimits(double[] xLim, double[] yLim);
	public abstract double[] getXLimits();
	public abstract double[] getYLimits();
	
	/**
	 * Maps the limits onto 0..1. With xLim {10, 20}, x 15 becomes 15/10 - 1 = 0.5. Equal limits
	 * divide by zero, which gives infinity or NaN.
	 */
	protected Point2D convertPoint(Point2D pt, double[] xLim, double[] yLim) {
		double xWidth = xLim[1] - xLim [0];
		double yWidth = yLim[1] - yLim [0];
		
		// Shift the x and y axes by the minimum of the limits so they start at zero.
		double xOffset = xLim[0] / xWidth; 
		double yOffset = yLim[0] / yWidth;
		
		return new Point2D.Double(pt.getX() / xWidth - xOffset, pt.getY() / yWidth - yOffset);
	}
}
