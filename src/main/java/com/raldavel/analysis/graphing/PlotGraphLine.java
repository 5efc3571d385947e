/*
 * Plots a polyline through paired x and y samples. Its limits are the min and max of each array.
 * adjustLimits rebuilds the path by mapping each sample through convertPoint against the given
 * limits. Plot calls it before each paint, and paint builds the path from the line's own min and
 * max if it was never called.
 */
package com.raldavel.analysis.graphing;

import com.raldavel.util.math.ArrayOps;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

public class PlotGraphLine extends Plottable
{
	private double[] m_X;
	private double[] m_Y;
	private GeneralPath m_path;

	public PlotGraphLine(double[] y, double lineWidth, Color c)
	{
		// These constructors take x from ArrayOps.range for y's length.
		this(ArrayOps.range(y.length), y, lineWidth, c);
	}

	public PlotGraphLine(double[] y, double lineWidth)
	{
		this(ArrayOps.range(y.length), y, lineWidth);
	}

	public PlotGraphLine(double[] x, double[] y, double lineWidth)
	{
		this(x, y, new BasicStroke((float)lineWidth), Color.BLACK);
	}
	
	public PlotGraphLine(double[] x, double[] y, double lineWidth, Color c)
	{
		this(x, y, new BasicStroke((float)lineWidth), c);
	}

	public PlotGraphLine(double[] x, double[] y, Stroke s, Color c)
	{
		// adjustLimits pairs m_X[n] with m_Y[n], so the lengths must match.
		if (x.length!=y.length)
			throw new IllegalArgumentException("Length of X and Y must be the same.");
		
		m_X = x;
		m_Y = y;
		setStroke(s);
		setColor(c);
	}
	
	@Override
	public double[] getXLimits()
	{
		return ArrayOps.minMax(m_X);
	}

	@Override
	public double[] getYLimits()
	{
		return ArrayOps.minMax(m_Y);
	}
	
	@Override
	public void adjustLimits(double[] xLim, double[] yLim)
	{
		if (xLim==null)
			xLim = ArrayOps.minMax(m_X);
		if (yLim==null)
			yLim = ArrayOps.minMax(m_Y);

		boolean bForceMove = true;
		
		m_path = new GeneralPath();
		
		// The first point starts the path and every later point adds a segment; empty arrays leave
		// an empty path.
		for(int n=0;n<m_X.length;n++)
		{
			Point2D pt = convertPoint(new Point2D.Double(m_X[n], m_Y[n]), xLim, yLim);
			
			double x = pt.getX();
			double y = pt.getY();
			
			if (bForceMove)
			{
				m_path.moveTo(x, y);
				bForceMove=false;
			}
			else
				m_path.lineTo(x, y);
		}
	}
	
	@Override
	public void paint(Graphics2D g)
	{
		if (m_path==null)
			adjustLimits(null, null);
		
		applyColor(g);
		applyStroke(g);
		
		AffineTransform transform = g.getTransform();

		// Under Plot's flipped y axis the two scales always differ, for example 400 and -300 for
		// 400 by 300 bounds, so lines drawn in a Plot take this branch.
		if (transform.getScaleX() != transform.getScaleY())
		{
			float width = ((BasicStroke)g.getStroke()).getLineWidth() * (float)transform.getScaleX();
			// The cast requires the stroke to be a BasicStroke; its dash pattern is kept and the
			// width is now in pixels.
			g.setStroke(new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1.0f, ((BasicStroke)m_stroke).getDashArray(), 0.0f));
			g.setTransform(new AffineTransform());
			g.draw(m_path.createTransformedShape(transform));
			g.setTransform(transform);
		}
		else
		{
			applyStroke(g);
			g.draw(m_path);
		}
	}
	
	public double[] getX()
	{
		return m_X;
	}
	
	public double[] getY()
	{
		return m_Y;
	}
}
