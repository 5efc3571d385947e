/*
 * Triangle variant of PlotRectangularShape. createShape returns a Triangle, a RectangularShape
 * that keeps both a bounding rectangle and a closed path. Hit tests and path iteration go to the
 * path, while position, size and bounds come from the rectangle. This lets the superclass map
 * limits and keep aspect ratio exactly as it does for a rectangle.
 */
package com.raldavel.analysis.graphing;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;

public class PlotTriangle extends PlotRectangularShape {
	
	public PlotTriangle(double x, double y, double width, double height, double rotation, Color fillColor, Color strokeColor,
			double strokeWidth, boolean bMaintainAspectRatio)
	{
		super(x, y, width, height, fillColor, strokeColor, strokeWidth, bMaintainAspectRatio);
		setColor(fillColor);
		// Radians, passed to Graphics2D.rotate in PlotShape.paint.
		m_fRotation = rotation;
	}
	
	public PlotTriangle(Point2D loc, double width, double height, double rotation, Color fillColor, Color strokeColor,
			double strokeWidth, boolean bMaintainAspectRatio)
	{
		super(loc, width, height, fillColor, strokeColor, strokeWidth, bMaintainAspectRatio);
		setColor(fillColor);
		m_fRotation = rotation;
	}
	
	public PlotTriangle(Rectangle2D rect, Color fillColor) {
		super(rect);
		setColor(fillColor);
	}
	
	@Override
	protected RectangularShape createShape(double x, double y, double width, double height) {
		return new Triangle(x, y, width, height);
	}
	
	public Shape getTriangle() {
		// The cast relies on m_Shape having been built by createShape, and it returns the path
		// itself.
		return ((Triangle)m_Shape).m_Path;
	}
	
	static class Triangle extends RectangularShape {
		Rectangle2D m_bounds;
		Path2D.Double m_Path = new Path2D.Double();
		
		Triangle(double x, double y, double width, double height) {
			m_bounds = new Rectangle2D.Double(x, y, width, height);
			// For example, (0,0,4,2) gives the vertices (0,0), (4,0) and (2,2): the base lies
			// along y and the apex is at y+height.
			m_Path.moveTo(x, y);
			m_Path.lineTo(x + width, y);
			m_Path.lineTo(x + width/2, y + height);
			m_Path.closePath();
		}

		@Override
		public double getX() {
			return m_bounds.getX();
		}

		@Override
		public double getY() {
			return m_bounds.getY();
		}

		@Override
		public double getWidth() {
			return m_bounds.getWidth();
		}

		@Override
		public double getHeight() {
			return m_bounds.getHeight();
		}

		@Override
		public boolean isEmpty() {
			// Empty when either dimension is zero, even if the other is not.
			return (getHeight()==0 || getWidth()==0);
		}

		@Override
		public void setFrame(double x, double y, double w, double h) {
			m_bounds =  new Rectangle2D.Double(x, y, w, h);
		}

		@Override
		public Rectangle2D getBounds2D() {
			// This returns the stored rectangle itself, which PlotShape.paint reads to find the
			// rotation centre.
			return m_bounds;
		}

		@Override
		public boolean contains(double x, double y) {
			return m_Path.contains(x, y);
		}

		@Override
		public boolean intersects(double x, double y, double w, double h) {
			return m_Path.intersects(x, y, w, h);
		}

		@Override
		public boolean contains(double x, double y, double w, double h) {
			return m_Path.contains(x, y, w, h);
		}

		@Override
		public PathIterator getPathIterator(AffineTransform at) {
			return m_Path.getPathIterator(at);
		}
		
	}
	
}
