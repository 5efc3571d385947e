package com.raldavel.display;

import com.raldavel.exam.Exam;
import com.raldavel.exam.Trial;
import com.raldavel.util.Log;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * Helper class for paint to give easy access to
 * example passable state info, such as 
 * time
 * 
 *	It also allows for more drawing helper functions for paints
 *	
 *
 */
public class PaintHelper
{
	
	private int m_nFrameInSelectedTrials;
	private int m_nFrameInCurrentTrial;
	private int m_nFrameInExam;
	private Exam m_Exam = null;
	private Trial m_CurrentTrial = null;
	
	private float m_fTime;
	
	private Rectangle2D m_workspaceSize;
	
	private double m_fScale;
	
	private Color m_BackgroundColor;
	
	private ArrayList<BufferedImage> m_alImages = null;
	
	/**
	 * frame counts across the selected trials laid end to end. With selected trials of 100 and 50
	 * frames, frame 120 is frame 20 of the second trial. The frame in the exam is the frames of
	 * earlier exam trials plus 20.
	 */
	public PaintHelper(int frame, Exam exam, Trial[] selectedTrials, Rectangle2D workspaceSize, double scale, Color bgColor)
	{
		m_nFrameInSelectedTrials = frame;
		m_nFrameInCurrentTrial = frame;
		m_fScale = scale;
		m_BackgroundColor = bgColor;
		m_Exam = exam;
		
		m_workspaceSize = workspaceSize;
		
		float rate = (float) exam.getFrameRate();
		
		//Get the current time in the selected trials
		m_fTime = (float)m_nFrameInSelectedTrials / rate;
		
		
		
		int frameOffset = 0;
		for(Trial trial : selectedTrials)
		{
			int count = trial.getFrameCount();
		
		
			if (m_nFrameInSelectedTrials >= frameOffset && m_nFrameInSelectedTrials < frameOffset + count)
			{	//This is the current trial
				m_nFrameInCurrentTrial = m_nFrameInSelectedTrials - frameOffset;
				m_CurrentTrial = trial;
				break;
			}
			
			frameOffset += count;
		}
		
		//Calculate Frame in Exam
		int totalFrames = 0;
		for(Trial trial : exam.getTrials())
		{
			if (trial == m_CurrentTrial)
				break;			//This is the current trial stop no sense adding more frames
			
			totalFrames += trial.getFrameCount();
		}
		
		m_nFrameInExam = totalFrames + m_nFrameInCurrentTrial;
		
		// Past the end, the trial is clamped to the last frame of the last selected trial.
		// m_nFrameInExam was already computed with no match, so it is all exam frames plus frame.
		if (m_CurrentTrial == null && selectedTrials.length > 0)
		{
			m_CurrentTrial = selectedTrials[selectedTrials.length - 1];
			m_nFrameInCurrentTrial = m_CurrentTrial.getFrameCount() - 1;
		}
		
	}
	
	/**
	 * No exam or trials are set, so isEPRobot() cannot be used and the frame counters stay 0.
	 */
	public PaintHelper(Rectangle2D workspaceSize, double scale, Color bgColor)
	{
		this.m_fScale = scale;
		this.m_BackgroundColor = bgColor;
		this.m_workspaceSize = workspaceSize;
		
	}
	
	/**
	 * sets the list of images that can be accessed by the getImage function
	 */
	public void setImageList(ArrayList<BufferedImage> alImages)
	{
		m_alImages = alImages;
	}
	
	/**
	 * Index is 1-based and its sign is ignored: 3 and -3 both return element 2. An index past the
	 * list gives a blank, fully transparent 100x100 image.
	 */
	public BufferedImage getImage(int index)
	{
		if ( m_alImages == null)
			return null;
		
		if (index < 0)
			index *= -1;
		
		if (index - 1 >= m_alImages.size())
			return new BufferedImage(100, 100, BufferedImage.TYPE_4BYTE_ABGR);

		return m_alImages.get(index - 1);
	}
	
	public boolean isBackgroundColor(int color)
	{
		// Compares RGB only. Alpha is ignored.
		return( (color & 0xFFFFFF) == (m_BackgroundColor.getRGB() & 0xFFFFFF));
	}
	
	public Color getBackGroundColor()
	{
		return m_BackgroundColor;
	}

	public int getFrameInSelectedTrials()
	{
		return m_nFrameInSelectedTrials;
	}
	
	public int getCurrentTrialFrame()
	{
		return m_nFrameInCurrentTrial;
	}
	
	public int getFrameInExam()
	{
		return m_nFrameInExam;
	}
	
	public float getTime()
	{
		return m_fTime;
	}

	public Rectangle2D getWorkspaceSize()
	{
		return m_workspaceSize;
	}
	
	public Trial getCurrentTrial()
	{
		return m_CurrentTrial;
	}
	
	public Exam getExam()
	{
		return m_Exam;
	}
	
	public double getScale()
	{
		return this.m_fScale;
	}
	
	/**
	 * returns whether this data is from an EP series robot
	 */
	public boolean isEPRobot()
	{
		return m_Exam.isEPRobot();
	}
	
	private static final Font DEFAULT_FONT = new Font("Arial", 0, 10);
	
	/**
	 * draws text centered on the location passed in units of metres
	 * @param g
	 * @param text	-text, location and size to draw
	 * @return	bounds of the text
	 */
	public Rectangle2D.Double drawText(Graphics2D g, DrawText text)
	{
		//Get the center in pixels
		double centerX = text.m_loc.getX();
		double centerY = text.m_loc.getY();
		AffineTransform at = g.getTransform();

		// Text is drawn with an identity transform so glyphs keep pixel resolution. METRES sizes
		// are converted with the x scale. For example, 0.01 m at 1000 px/m gives 1.07 × 10 = 10.7.
		g.setTransform(new AffineTransform());
		
		if (text.m_type == DrawText.SizeType.METRES)
		{
			g.setFont(DEFAULT_FONT.deriveFont(1.07f * (float)text.m_Size * (float)at.getScaleX()));
		}
		else
		{
			g.setFont(DEFAULT_FONT.deriveFont((float)text.m_Size));
		}
		FontMetrics fm = g.getFontMetrics();

		//There is some overhead in this routine to calculate the text bounds, it should NOT be called in a draw call each repaint.
		//Image VCode texture should be used instead

		Rectangle2D bound = fm.getStringBounds(text.m_strText, g);
		
		Point2D properLoc = at.transform(new Point2D.Double(centerX, centerY), new Point2D.Double());
		
		float xLoc = text.m_bCenterOnPoint ?(float)(properLoc.getX() - (bound.getWidth() / 2)) : (float)properLoc.getX();
		
		//The ascent handles the fact that top is negative in java.
		float yLoc = (float)(properLoc.getY() - (bound.getHeight()) / 2) + fm.getAscent();
		
		
		g.drawString(text.m_strText, xLoc, yLoc);
		// The transform is restored before the inverse is taken.
		g.setTransform(at);
		
		try
		{
			AffineTransform revTransform = at.createInverse();
			
			Point2D topLeft = revTransform.transform(new Point2D.Double(xLoc, yLoc - fm.getAscent()), new Point2D.Double());
			Point2D bottomRight = revTransform.transform(new Point2D.Double(xLoc + bound.getWidth(), yLoc - fm.getAscent() + bound.getHeight()), new Point2D.Double());
			
			// Height is top minus bottom, so it is positive only when the transform flips the y
			// axis. Returns null if the transform cannot be inverted.
			return new Rectangle2D.Double(topLeft.getX(), topLeft.getY(), bottomRight.getX() - topLeft.getX(), topLeft.getY() - bottomRight.getY());
		}
		catch(NoninvertibleTransformException ex)
		{
			Log.get().warn("Unable to invert transform", ex);
			return null;
		}
		
	}
	
	/**
	 * handy method to draw an image to the screen respecting the pixels of the image and the size of the vcode
	 * @param g	
	 * @param bi
	 * @param vcode	-vcode whose fill shape gives the location and size
	 */
	public void drawImage(Graphics2D g, BufferedImage bi, VCode vcode)
	{
		// Works on a copy so clip and transform changes do not reach the caller's Graphics.
		g = (Graphics2D)g.create();
		AffineTransform at = g.getTransform();	//Save old transform
		g.setTransform(new AffineTransform());	//Start over in pixels, so image will be drawn at NATIVE resolution
		
		Shape clip = vcode.getFillShape(false);	//Clip used to cut out shape
		if (clip == null)
		{
			g.dispose();
			return;
		}
		
		
		Rectangle2D bounds = clip.getBounds2D();
		
		double centerX = bounds.getCenterX();
		double centerY = bounds.getCenterY();
		
		Point2D properLoc = at.transform(new Point2D.Double(centerX, centerY), new Point2D.Double());
		Point2D properSize = new Point2D.Double(at.getScaleX() * bounds.getWidth(), at.getScaleY() * bounds.getHeight());
		
		//No need to waste effort clipping non-rectangular items
		if (!vcode.isRectangle())
		{
			//Image will only handle rotation of non-rectangles
			if (vcode.m_rotation != 0)
			{
				at.rotate(vcode.m_rotation, vcode.m_Loc.x, vcode.m_Loc.y);
			}
			
			Shape newShape =  at.createTransformedShape(clip);
			// The old clip is read before setClip replaces it, then intersected back in; with no old
			// clip (null) the shape alone clips.
			Rectangle r = g.getClipBounds();
			
			//Clip to the transformed shape within the current clip bounds
			g.setClip(newShape);
			if (r != null)
				g.clip(r);
		}//For rectangles don't waste time clipping
		
		
		
		// abs handles negative scales, such as a flipped y axis.
		double width = Math.abs(properSize.getX());
		double height = Math.abs(properSize.getY());
		double xLoc = properLoc.getX() - (width / 2);
		double yLoc = properLoc.getY() - (height / 2);
			
		//Draw the image over if necessary
		AffineTransform imageTransform = new AffineTransform();
		// The image is rotated about its centre against the vcode rotation and scaled to fill the
		// box. A 200x100 px box and a 50x50 image scale by 4 and 2.
		imageTransform.rotate(-vcode.getRotation(), properLoc.getX(), properLoc.getY());
		imageTransform.translate(xLoc, yLoc);
		imageTransform.scale(width / bi.getWidth(), height / bi.getHeight());
		g.drawRenderedImage(bi, imageTransform);
		
		
		g.dispose();
	}
	
	public static class DrawText
	{
		public enum SizeType {PIXELS, METRES};
		
		protected String m_strText;
		
		protected Point2D m_loc;
		
		//Size
		protected double m_Size = .01;
		protected SizeType m_type = SizeType.METRES;
		
		protected boolean m_bCenterOnPoint = true;
		
		public DrawText(String text, Point2D loc)
		{
			this(text, loc, .01, SizeType.METRES);
		}
		public DrawText(String text, Point2D loc, double sizeM)
		{
			this(text, loc, sizeM, SizeType.METRES);
		}
		
		public DrawText(String text, Point2D loc, double size, SizeType type)
		{
			this.m_strText = text;
			this.m_loc = loc;
			
			this.m_Size = size;
			this.m_type = type;
		}
		
		public void setCenterOnPoint(boolean bCenter)
		{
			m_bCenterOnPoint = bCenter;
		}
	}
	
	/**
	 * returns the java version of the color with the given opacity applied to it
	 * 
	 * 
	 * @param rgb	-color to apply it to
	 * @param opacity	- 0.0 to 1.0
	 */
	public static Color buildColor(int rgb, double opacity)
	{
		// Opacity 0.0 to 1.0 becomes the alpha byte, so 0.5 gives 127. rgb must have zero alpha
		// bits, or the addition carries into them.
		int opacityBits = (((int)(opacity * 255.0)) << 24) & 0xFF000000;
		
		return new Color(rgb + opacityBits, true);
		
	}
}
