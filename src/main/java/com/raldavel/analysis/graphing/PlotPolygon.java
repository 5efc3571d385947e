/*
 * Wraps a GeneralPath as a filled, bordered shape. Its limits are the path's bounding box, and
 * adjustLimits leaves the path untouched.
 */
package com.raldavel.analysis.graphing;

import java.awt.Color;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

public class PlotPolygon extends PlotShape {
	
	public PlotPolygon(GeneralPath path, Color fill, Color strokeColor, double strokeWidth) {
		super(path);
		setColor(fill);
		setBorder(strokeColor, strokeWidth);
	}
	
	public void adjustLimits(double[] xLim, double[] yLim) {
		// The polygon keeps its own coordinates; limits are not applied
	}
	
	public double[] getXLimits() {
		Rectangle2D r = m_Shape.getBounds2D();
		// For example, bounds at x 2 with width 3 give {2, 5}.
		return new double[]{ r.getX(), r.getX() + r.getWidth() };
	}
	
	public double[] getYLimits() {
		Rectangle2D r = m_Shape.getBounds2D();
		return new double[]{ r.getY(), r.getY() + r.getHeight() };
	}
	
}
