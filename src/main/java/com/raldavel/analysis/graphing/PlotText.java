/*
 * Draws a text label at a point given in plot coordinates, with the font height also given in plot
 * units. paint maps the anchor to device space through the current transform, then draws under an
 * identity transform so glyphs are not stretched or flipped by the axis scaling. The original
 * transform is restored afterwards. Text that Strings knows as a key is replaced by its lookup
 * once, at construction.
 */
package com.raldavel.analysis.graphing;

import com.raldavel.resources.Strings;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class PlotText extends DrawingObject {

	private String m_strTxt;
	private java.awt.geom.Point2D m_center;
	private double m_fontHeight;
	private double m_rotationRad;
	
	enum Align {
		LEFT,
		RIGHT,
		CENTER
	}
	
	private Align m_align = Align.CENTER;

	public PlotText(String strTxt, java.awt.geom.Point2D center, double height, double rotationDeg, Color c) {
		
		if(Strings.hasString(strTxt))
			m_strTxt = Strings.getString(strTxt);
		else
			m_strTxt = strTxt;
		m_center = center;
		m_fontHeight = height;
		m_rotationRad = Math.toRadians(rotationDeg);
		setColor(c);
	}

	public PlotText(String strTxt, java.awt.geom.Point2D center, double height) {
		this(strTxt, center, height, 0, Color.BLACK);
	}

	public PlotText(String strTxt, java.awt.geom.Point2D center, double height, double rotationDeg) {
		this(strTxt, center, height, rotationDeg, Color.BLACK);
	}

	public void setAlign(Align a) {
		m_align = a;
	}
	
	public void paint(Graphics2D g) {

		double centerX = m_center.getX();
		double centerY = m_center.getY();
		// Save away original transform
		AffineTransform at = g.getTransform();
		g.setTransform(new AffineTransform());
		
		// Set proper text size
		Font f = g.getFont().deriveFont(new AffineTransform());
		// Font size is height times |scaleY|; for example, 0.05 units at scaleY -400 gives 20
		// points.
		f = f.deriveFont(Math.abs((float)(m_fontHeight * at.getScaleY())));
		g.setFont(f);
		
		// Center and draw string
		FontMetrics fm = g.getFontMetrics();
		Rectangle2D bound = fm.getStringBounds(m_strTxt, g);
		Point2D properLoc = at.transform(new Point2D.Double(centerX, centerY), new Point2D.Double());
		
		float xLoc = (float)(properLoc.getX() - bound.getWidth() / 2);
		// The top of the text box is placed at centre minus half the height; adding the ascent
		// turns that into the baseline that drawString expects.
		float yLoc = (float)(properLoc.getY() - bound.getHeight() / 2) + fm.getAscent();

		// RIGHT moves the text left so it ends at the anchor, and LEFT moves it right so it starts
		// there.
		if(m_align == Align.RIGHT)
			xLoc -= bound.getWidth()/2;
		else if(m_align == Align.LEFT)
			xLoc += bound.getWidth()/2;

		g.setColor(m_color);
		// The rotation is applied after the identity transform, so it turns the text in device
		// space around the mapped anchor.
		g.rotate(m_rotationRad, properLoc.getX(), properLoc.getY());
		
		g.drawString(m_strTxt, xLoc, yLoc);

		g.setTransform(at);
	}

}
