package com.raldavel.analysis.graphing;

import com.raldavel.util.ImageUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * Main drawing canvas for drawing objects - needs the image settings (size) before drawing
 * Then we can hold some default params like font/colors if we want
 *
 */
public class DrawingCanvas
{
	/**
	 * Objects are painted in insertion order, so later ones draw over earlier ones.
	 */
	private ArrayList<DrawingObject> m_alDrawingObjects;
	private Font m_defaultFont;
	private Color m_background;

	public DrawingCanvas()
	{
		m_alDrawingObjects = new ArrayList<>();
		m_defaultFont = null;
		m_background = Color.WHITE;
	}

	public DrawingObject add(DrawingObject o)
	{
		m_alDrawingObjects.add(o);

		return o;
		//TODO do we need to have something official so the drawing objects can register with the canvas in case we need to query the canvas to adjust attributes or something?
	}

	public void setFont(Font f)
	{
		m_defaultFont = f;
	}

	public void setBackground(Color c)
	{
		m_background = c;
	}

	public void paint(int nWidth, int nHeight, Graphics2D g)
	{
		ImageUtils.setupQualityGraphics(g);

		if (m_background != null)
		{
			g.setColor(m_background);
			// The fill comes before the scale, so these sizes are in pixels.
			g.fillRect(0, 0, nWidth, nHeight);
		}

		// From here on, objects draw in 0..1 on both axes: x 0.5 on a 400-pixel-wide image lands
		// at pixel 200.
		g.scale(nWidth, nHeight);  //set the default scale/size
		
		if (m_defaultFont != null)
			g.setFont(m_defaultFont); //set the looked for defalt font (no effect if one isn't being used)

		for (DrawingObject po : m_alDrawingObjects)
		{
			// Each object gets its own copy so its color, stroke, font or transform changes do not
			// carry over to the next object.
			Graphics2D subG = (Graphics2D) g.create();  //clone the scalable space for each object

			po.paint(subG);		//draw the object in the cloned space, the color/stroke/font of which may change at this point

			subG.dispose(); // get a fresh transform etc for the next shape
		}

	}

	 public BufferedImage createImage(int nWidth, int nHeight)
	 {
		// ARGB, so with a null background the unpainted pixels stay transparent.
		BufferedImage bi = new BufferedImage(nWidth, nHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
	    
		ImageUtils.setupQualityGraphics(g);

		paint(nWidth, nHeight, g);
		g.dispose();

		return bi;
	 }

	 public void show(String name, int nWidth, int nHeight)
	 {
		ImageUtils.showImage(name, createImage(nWidth, nHeight));
	 }
}
