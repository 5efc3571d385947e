/*
 * Base for plot shapes defined by a bounding rectangle, with subclasses choosing the geometry
 * through createShape. m_RectShape keeps the rectangle in data units. adjustLimits rebuilds
 * m_Shape, the shape actually painted, in the coordinates produced by convertPoint. paint can
 * reshape m_Shape to keep the aspect ratio, then hands fill, border and rotation to PlotShape.
 */
package com.raldavel.analysis.graphing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;

public abstract class PlotRectangularShape extends PlotShape {

	protected RectangularShape m_RectShape;
	
	public PlotRectangularShape(RectangularShape rect) {
		// Only m_RectShape is set here; m_Shape stays null until adjustLimits runs, and no colour
		// or border is applied.
		m_RectShape = createShape(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
	}
	
	public PlotRectangularShape(Point2D location, double width, double height)
	{
		this(location, width, height, null, null, 0, false);
	}
	
	public PlotRectangularShape(Point2D location, double width, double height, Color fill, Color strokeColor,
			double strokeWidth, boolean bMaintainAspectRatio)
	{
		// Converts centre to minimum corner; for example, a location of (10,20) with width 4 and
		// height 6 gives x 8 and y 17.
		this(location.getX() - width / 2, location.getY() - height / 2, width, height, fill, strokeColor,
			strokeWidth, bMaintainAspectRatio);
	}
	
	public PlotRectangularShape(double x, double y, double width, double height, Color fill, Color strokeColor,
			double strokeWidth, boolean bMaintainAspectRatio)
	{
		m_RectShape = createShape(x, y, width, height);
		m_Shape = m_RectShape;
		setColor(fill);
		setBorder(strokeColor, strokeWidth);
		setMaintainAspectRatio(bMaintainAspectRatio);
	}
	
	public void adjustLimits(double[] xLim, double[] yLim) {
		
		Point2D corner1 = convertPoint(new Point2D.Double(m_RectShape.getX(), m_RectShape.getY()), xLim, yLim);
		Point2D corner2 = convertPoint(new Point2D.Double(m_RectShape.getX() + m_RectShape.getWidth(),
				m_RectShape.getY() + m_RectShape.getHeight()), xLim, yLim);
		
		// Size is the difference of the mapped corners; for example, with xLim {0,10}, x 2 and
		// width 4 map to 0.2 and 0.6, giving a width of 0.4.
		m_Shape = createShape(corner1.getX(), corner1.getY(), corner2.getX() - corner1.getX(),
				corner2.getY() - corner1.getY());
	}
	
	public double[] getXLimits() {
		// With aspect ratio kept, null is returned instead of a range.
		if(m_bMaintainAspectRatio)
			return null;
		
		return new double[]{ m_RectShape.getX(), m_RectShape.getX() + m_RectShape.getWidth() };
	}
	
	public double[] getYLimits() {
		if(m_bMaintainAspectRatio)
			return null;
		
		return new double[]{ m_RectShape.getY(), m_RectShape.getY() + m_RectShape.getHeight() };
	}
	
	protected abstract RectangularShape createShape(double x, double y, double width, double height);
	
	@Override
	public void paint(Graphics2D g) {
		
		AffineTransform t = g.getTransform();

		if(m_bMaintainAspectRatio && t.getScaleY() != t.getScaleX()) {
			// Adjust the height to maintain the aspect ratio under the current scaling
			Rectangle2D bounds = m_Shape.getBounds2D();
			double centerX = bounds.getCenterX();
			double centerY = bounds.getCenterY();
			double width = bounds.getWidth();
			// The mapped width is kept and the height is recomputed; for example, a 2x1 rectangle
			// with width 0.4, scaleX 500 and scaleY -250 gives 0.4*0.5*2 = 0.4 units, which draws
			// as 200 by 100 pixels. The width is unchanged, so repainting gives the same shape
			// again.
			double height = width * (m_RectShape.getHeight() / m_RectShape.getWidth())
					* Math.abs(t.getScaleX()/t.getScaleY());
			m_Shape = createShape(centerX - width/2, centerY - height/2, width, height);
		}
		
		super.paint(g);
	}
	
	/**
	 * Returned in data units, not the mapped coordinates.
	 */
	public Point2D getCenter() {
		return new Point2D.Double(m_RectShape.getCenterX(), m_RectShape.getCenterY());
	}
}
