/*
 * Paints a Shape with an optional fill and border, rotated about its bounding-box centre. Fill
 * uses m_painter when set and otherwise the inherited colour. Having neither means no fill, and a
 * null border colour means no outline. Fill runs before the border, so the outline stays visible
 * on top.
 */
package com.raldavel.analysis.graphing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public abstract class PlotShape extends Plottable {
	
	protected Shape m_Shape;
	protected Color m_borderColor = null;
	protected boolean m_bMaintainAspectRatio = false;
	protected Paint m_painter = null;
	protected double m_fRotation = 0;

	protected PlotShape() {
	}
	
	public PlotShape(Shape shape) {
		m_Shape = shape;
	}

	public void setBorder(Color c, double width) {
		// BasicStroke takes a float width, so the value is narrowed here.
		setBorder(c, new BasicStroke((float)width));
	}
	
	public void setBorder(Color c, BasicStroke s) {
		m_borderColor = c;
		setStroke(s);
	}
	
	public void setPainter(Paint painter) {
		m_painter = painter;
	}
	
	public void setMaintainAspectRatio(boolean bMaintain) {
		m_bMaintainAspectRatio = bMaintain;
	}
	
	@Override
	public void paint(Graphics2D g) {

		AffineTransform trans = null;
		// The transform is saved only when rotating and restored afterwards, so the rotation does
		// not carry over into later drawing on the same Graphics2D.
		if(m_fRotation != 0) {
			trans = g.getTransform();
			Rectangle2D bounds = m_Shape.getBounds2D();
			g.rotate(m_fRotation, bounds.getX() + bounds.getWidth()/2, bounds.getY() + bounds.getHeight()/2);
		}
		
		fill(g);
		drawBorder(g);
		
		if(trans != null)
			g.setTransform(trans);
	}

	protected void drawBorder(Graphics2D g) {
		if(m_borderColor == null)
			return;
		
		g.setColor(m_borderColor);
		applyStroke(g);
		g.draw(m_Shape);
	}
	
	protected void fill(Graphics2D g) {
		if(m_color == null && m_painter == null)
			return;
		
		if(m_painter != null)
			g.setPaint(m_painter);
		else
			applyColor(g);
		
		g.fill(m_Shape);
	}
	
	public Shape getShape() {
		return m_Shape;
	}
}
