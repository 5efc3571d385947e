/*
 * Draws one line segment with a stroke and a colour, using black when the colour is null.
 */
package com.raldavel.analysis.graphing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;

public class PlotLine extends DrawingObject
{
	private Line2D m_line;
	
	public PlotLine(Line2D line, Stroke stroke, Color c)
	{
		m_line = line;
		setStroke(stroke);
		if (c==null)
			c = Color.BLACK;
		setColor(c);
	}

	public PlotLine(Line2D line, Stroke stroke)
	{
		this(line, stroke, null);
	}

	public PlotLine(Line2D line, double lineWidth)
	{
		this(line, lineWidth, null);
	}

	public PlotLine(Line2D line, double lineWidth, Color c)
	{
		// Stroke flags 0 and 0 are BasicStroke.CAP_BUTT and JOIN_MITER.
		this(line, new BasicStroke((float)lineWidth, 0, 0), c);
	}

	@Override
	public void paint(Graphics2D g)
	{
		applyColor(g);
		applyStroke(g);
		g.draw(m_line);
	}
	
	public double getThickness()
	{
		// The stroke must be a BasicStroke; Plot's border sizing relies on this width.
		return ((BasicStroke)m_stroke).getLineWidth();
	}
}
