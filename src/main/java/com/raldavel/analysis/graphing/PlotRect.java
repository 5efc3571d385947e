/*
 * Rectangle variant of PlotRectangularShape that only supplies createShape; placement, limit
 * mapping and aspect-ratio handling come from the superclass. Constructors taking x/y treat them
 * as the minimum corner, and those taking a Point2D treat it as the centre. Rotation is passed
 * straight to Graphics2D.rotate, so it is in radians.
 */
package com.raldavel.analysis.graphing;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;

public class PlotRect extends PlotRectangularShape {

	public PlotRect(double x, double y, double width, double height, Color fillColor, Color strokeColor,
			double strokeWidth, boolean bMaintainAspectRatio)
	{
		// A rotation of 0 makes PlotShape.paint skip the rotate-and-restore step entirely.
		this(x, y, width, height, 0, fillColor, strokeColor, strokeWidth, bMaintainAspectRatio);
	}
	
	public PlotRect(Point2D loc, double width, double height, Color fillColor, Color strokeColor,
			double strokeWidth, boolean bMaintainAspectRatio)
	{
		this(loc, width, height, 0, fillColor, strokeColor, strokeWidth, bMaintainAspectRatio);
	}
	
	public PlotRect(double x, double y, double width, double height, double rotation, Color fillColor, Color strokeColor,
			double strokeWidth, boolean bMaintainAspectRatio)
	{
		super(x, y, width, height, fillColor, strokeColor, strokeWidth, bMaintainAspectRatio);
		setColor(fillColor);
		m_fRotation = rotation;
	}
	
	public PlotRect(Point2D loc, double width, double height, double rotation, Color fillColor, Color strokeColor,
			double strokeWidth, boolean bMaintainAspectRatio)
	{
		super(loc, width, height, fillColor, strokeColor, strokeWidth, bMaintainAspectRatio);
		setColor(fillColor);
		m_fRotation = rotation;
	}
	
	/**
	 * This path leaves the border and rotation unset, and m_Shape stays null until adjustLimits
	 * builds it.
	 */
	public PlotRect(Rectangle2D rect, Color fillColor) {
		super(rect);
		setColor(fillColor);
	}
	
	@Override
	public RectangularShape createShape(double x, double y, double width, double height) {
		return new Rectangle2D.Double(x, y, width, height);
	}
	
}
