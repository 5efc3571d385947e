/*
 * Base for objects the drawing canvas paints, holding color, stroke, font and a clipping flag for
 * subclasses. applyColor and applyStroke set these on a Graphics2D only when they are non-null, so
 * a null setting keeps whatever the context already has.
 */
package com.raldavel.analysis.graphing;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * A general drawing object with font, color and stroke attributes that can optionally be clipped when drawn.
 */
public abstract class DrawingObject
{
	protected Font m_font;
	protected Color m_color;
	protected Stroke m_stroke;
	private boolean m_bAllowClipping;

	public DrawingObject()
	{
		m_font = null;
		m_color = Color.WHITE;
		// Because the stroke starts null, applyStroke leaves the context's stroke unchanged until
		// setStroke is called.
		m_stroke = null;
		m_bAllowClipping = true;
	}

	public abstract void paint(Graphics2D g);

	public void setFont(Font f)
	{
		m_font = f;
	}

	public void setColor(Color c)
	{
		m_color = c;
	}

	public Color getColor()
	{
		return m_color;
	}
	
	public void setStroke(Stroke s)
	{
		m_stroke = s;
	}

	void applyStroke(Graphics2D g)
	{
		if (m_stroke != null)
			g.setStroke(m_stroke);
	}

	void applyColor(Graphics2D g)
	{
		if (m_color != null)
			g.setColor(m_color);
	}

	public void setAllowClipping(boolean bClip)
	{
		m_bAllowClipping = bClip;
	}
	
	public boolean canClip()
	{
		return m_bAllowClipping;
	}
}
