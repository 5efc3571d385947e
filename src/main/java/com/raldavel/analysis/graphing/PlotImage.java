/*
 * Places a BufferedImage over a rectangle given in plot coordinates, reporting that rectangle as
 * its x and y limits and leaving adjustLimits empty. paint maps two opposite corners through the
 * current transform and draws the image between them in device pixels on a copy of the graphics.
 */
package com.raldavel.analysis.graphing;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

public class PlotImage extends Plottable
{
	private float m_x,m_y,m_w,m_h;
	private BufferedImage m_img;
	
	public PlotImage(float x, float y, float w, float h, BufferedImage img)
	{
		m_x = x;
		m_y = y;
		m_w = w;
		m_h = h;
		m_img = img;
	}

	@Override
	public void adjustLimits(double[] xLim, double[] yLim)
	{
	}
	
	@Override
	public double[] getXLimits()
	{
		return new double[] {m_x, m_x + m_w};
	}
	@Override
	public double[] getYLimits()
	{
		return new double[] {m_y, m_y + m_h};
	}

	@Override
	public void paint(final Graphics2D g)
	{
		Graphics2D gg = (Graphics2D)g.create();
		gg.setTransform(new AffineTransform());
		
		Point2D corner = g.getTransform().transform(new Point2D.Double(m_x, m_y), new Point2D.Double());
		Point2D corner2 = g.getTransform().transform(new Point2D.Double(m_x + m_w, m_y + m_h), new Point2D.Double());
		
		// Corner coordinates are truncated to int before the width and height are taken.
		gg.drawImage(m_img, (int)corner.getX(), (int)corner.getY(), (int)corner2.getX() - (int)corner.getX(), (int)corner2.getY() - (int)corner.getY(), null);
		gg.dispose();
	}
}
