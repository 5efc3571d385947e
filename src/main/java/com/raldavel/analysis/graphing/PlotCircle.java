/*
 * Draws ellipses and circles in the plot's unit space, with the bounding box, fill and stroke
 * handled by the PlotRectangularShape superclass. createShape supplies the Ellipse2D that the
 * inherited m_Shape holds. drawBorder traces the outline as a closed polygon of straight segments
 * and strokes it in device pixels, so a plot scaled unevenly on each axis does not stretch the
 * outline's thickness.
 */
package com.raldavel.analysis.graphing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.RectangularShape;

public class PlotCircle extends PlotRectangularShape
{
	public PlotCircle(Point2D.Double location, double radius)
	{
		// The radius is doubled into the bounding box, so a radius of 0.1 gives a 0.2 by 0.2 box.
		super(location, radius * 2.0, radius * 2.0, null, null, 0.0, false);
	}

	public PlotCircle(Point2D.Double location, double radius, Color fill, Color strokeColor, double strokeWidth, boolean bMaintainAspectRatio)
	{
		super(location, radius * 2.0, radius * 2.0, fill, strokeColor, strokeWidth, bMaintainAspectRatio);
	}

	public PlotCircle(Point2D.Double location, double width, double height, Color fill, Color strokeColor, double strokeWidth, boolean bMaintainAspectRatio)
	{
		super(location, width, height, fill, strokeColor, strokeWidth, bMaintainAspectRatio);
	}

	public PlotCircle(Point2D.Double location, double width, double height, double rotation, Color fill, Color strokeColor, double strokeWidth, boolean bMaintainAspectRatio)
	{
		super(location, width, height, fill, strokeColor, strokeWidth, bMaintainAspectRatio);
		// Set after super returns, because the superclass constructor has no rotation argument.
		m_fRotation = rotation;
	}
	
	@Override
	public RectangularShape createShape(double x, double y, double width, double height)
	{
		return new Ellipse2D.Double(x, y, width, height);
	}

	@Override
	protected void drawBorder(Graphics2D g)
	{
		if (m_borderColor == null)
			return;
		
		g.setColor(m_borderColor);
		applyStroke(g);

		// Build an elliptical path out of straight segments
		Path2D.Double path = new Path2D.Double();
		
		// Thirty slices make each segment span 2π/30, which is 12 degrees.
		int slices = 30;
		
		double sliceAngle = Math.PI*2/slices;
		
		// The cast relies on m_Shape having been built by createShape, which only returns an
		// Ellipse2D.
		Ellipse2D circle = (Ellipse2D)m_Shape;
		
		double width = circle.getWidth()/2;
		double height = circle.getHeight()/2;
		
		// Points are built around the origin and scaled by the half-width and half-height; slice 0
		// starts at (width, 0) and the next at 12 degrees.
		for(int slice=0;slice<slices;slice++)
		{
			double x = Math.cos(slice * sliceAngle);
			double y = Math.sin(slice * sliceAngle);
			
			if (slice == 0)
				path.moveTo(x*width, y*height);
			else
				path.lineTo(x*width, y*height);
		}
		
		path.closePath();
		
		// Move to the center of the ellipse drawing location
		AffineTransform at = new AffineTransform();
		at.translate(((Ellipse2D)m_Shape).getCenterX(), ((Ellipse2D)m_Shape).getCenterY());
		path.transform(at);
		
		AffineTransform transform = g.getTransform();
		
		// Scale the stroke width to screen units
        width = Math.abs(((BasicStroke) g.getStroke()).getLineWidth() * (float) transform.getScaleX());

        g.setStroke(new BasicStroke((float) width));

		// Apply the screen transform to the entire shape at once, and draw with no transform
		g.setTransform(new AffineTransform());
		g.draw(path.createTransformedShape(transform));
		g.setTransform(transform);
	}
}
