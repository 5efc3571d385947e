package com.raldavel.analysis.graphing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Draws in a unit square (0 to 1 on both axes, y pointing up) that paint maps onto m_bounds; axis
 * ticks and labels take data values and scale them into that square.
 */
public class Plot extends DrawingObject
{
	/**
	 * Holds everything drawn inside the plot, including the plottables; m_alPlottables is the
	 * subset that sets the limits.
	 */
	private ArrayList<DrawingObject> m_alPlotObjects = new ArrayList<DrawingObject>();
	private ArrayList<Plottable> m_alPlottables = new ArrayList<Plottable>();
	private Rectangle2D m_bounds;
	private ArrayList<DrawingObject> m_alXAxis = new ArrayList<DrawingObject>();
	private ArrayList<DrawingObject> m_alYAxis = new ArrayList<DrawingObject>();
	/**
	 * Indexed by SIDE.ordinal(); a null entry means that side has no border.
	 */
	private PlotLine[] m_border = new PlotLine[4];

	/**
	 * Null means "derive from the plottables". The first getter call caches the result, so
	 * plottables added later do not widen it, and matchScale changes these arrays in place.
	 */
	private double[] m_realXLimits = null;
	private double[] m_realYLimits = null;
	
	private boolean m_bMatchXYScale = false;
	
	// Border width as a fraction of the plot size
	public static final double DEFAULT_BORDER_WIDTH = 0.002;

	public enum SIDE { TOP, BOTTOM, LEFT, RIGHT }

	public Plot(Rectangle2D bounds)
	{
		m_bounds = bounds;
		setBorderWidth(DEFAULT_BORDER_WIDTH);
	}
	
	public void setBorderWidth(double width)
	{
		for(SIDE s : SIDE.values())
			setBorder(s, width);
	}

	/**
	 * Set the border of the graph.
	 * Draws a black border.  If 0 'removes' the border.
	 * @param side
	 * @param width
	 */
	public void setBorder(SIDE side, double width)
	{
		setBorder(side, width, Color.BLACK);
	}
	
	public void setBorder(SIDE side, double width, Color c)
	{
		m_border[side.ordinal()] = createBorder(side, width, c);
	}

	public PlotLine createBorder(SIDE side, double width, Color c)
	{
		// A null border is stored by setBorder and skipped when drawing.
		if (width==0)
			return null;
		
		Line2D line = null;
		
		switch (side)
		{
		case TOP:
			line = new Line2D.Double(0, 1, 1, 1); break;
		case BOTTOM:
			line = new Line2D.Double(0, 0, 1, 0); break;
		case LEFT:
			line = new Line2D.Double(0, 0, 0, 1); break;
		case RIGHT:
			line = new Line2D.Double(1, 0, 1, 1); break;
		default: break;
		}

		return new PlotLine(line, new BasicStroke((float)width, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER), c);
	}
	
	/**
	 * Set the main title of the graph.
	 * @param strTitle
	 */
	public void setTitle(String strTitle, double scale)
	{
		// Raise the title above the top border and give it enough room for its size
		add(new PlotText(strTitle, new Point2D.Double(0.5, 1.0 + scale/2.0 + scale/10.0), scale));
	}
	
	public void setXTitle(String strTitle, double scale, double dropBy)
	{
		add(new PlotText(strTitle, new Point2D.Double(0.5, -dropBy), scale));
	}
	
	public void setYTitle(String strTitle, double scale, double shiftBy)
	{
		add(new PlotText(strTitle, new Point2D.Double(-shiftBy, 0.5), scale, -90.0));
	}

	public void setRealXLimits(double low, double high)
	{
		m_realXLimits = new double[] {low, high};
	}

	public void setRealYLimits(double low, double high)
	{
		m_realYLimits = new double[] {low, high};
	}
	
	/**
	 * Returns the current set limits (or if null, the lowest and highest plotted points limits)
	 */
	public double[] getRealYLimits()
	{
		// Cached after the first call, so the limits are fixed from this point on.
		if (m_realYLimits==null)
			m_realYLimits = findLimits(false);

		return m_realYLimits;
	}
	
	/**
	 * Returns the current set limits (or if null, the lowest and highest plotted points limits)
	 */
	public double[] getRealXLimits()
	{
		if (m_realXLimits==null)
			m_realXLimits = findLimits(true);
		
		return m_realXLimits;
	}

	public void setMatchXYScale(boolean bMatch)
	{
		m_bMatchXYScale = bMatch;
	}

	public void add(DrawingObject object)
	{
		object.setAllowClipping(false);
		m_alPlotObjects.add(object);
	}
	
	public void add(Plottable object)
	{
		m_alPlotObjects.add(object);
		m_alPlottables.add(object);
	}

	public void setBackground(Color c)
	{
		setColor(c);
	}

	public void addXAxisTick(double loc, double width, double length, String strVal, double scale)
	{
		addXAxisTick(loc, width, length, new SIDE[] {SIDE.BOTTOM}, strVal, scale);
	}

	public void addXAxisTick(double loc, double width, double length, String strVal, double scale, double rotation)
	{
		addXAxisTick(loc, width, length, new SIDE[] {SIDE.BOTTOM}, strVal, scale, Color.BLACK, rotation);
	}

	public void addXAxisTick(double loc, double width, double length, String strVal, double scale, Color c)
	{
		addXAxisTick(loc, width, length, new SIDE[] {SIDE.BOTTOM}, strVal, scale, c, 0.0);
	}

	public void addXAxisTick(double loc, double width, double length, SIDE[] sides, String strVal, double scale)
	{
		addXAxisTick(loc, width, length, sides, strVal, scale, Color.BLACK, 0.0);
	}

	public void addXAxisTick(double loc, double width, double length, SIDE[] sides, String strVal, double scale, Color c, double rotation)
	{
		// Add the actual tick marks	
		addXAxisTick(loc, width, length, sides);
		
		// Now add the values
		loc = scaleToXLimits(loc);
		for(SIDE s : sides)
		{
			switch(s)
			{
			case TOP:
				// Labels sit one text scale outside the edge: at 1 + scale above the top, or at
				// -scale below the bottom.
				m_alXAxis.add(new PlotText(strVal, new Point2D.Double(loc, 1.0 + scale), scale, rotation, c));
				break;
			case BOTTOM:
				m_alXAxis.add(new PlotText(strVal, new Point2D.Double(loc, -scale), scale, rotation, c));
				break;
			default:
				throw new IllegalArgumentException("X Axis ticks must be on TOP or BOTTOM");
			}
		}
	}

	// Allows adding an custom drawn x axis tick with the location about 0,0 and displayed at 0,0 (should be a rectangle 0-1 on both axis)
	public void addXAxisTick(DrawingObject draw)
	{
		m_alXAxis.add(draw);	
	}
	
	// Allows adding an custom drawn y axis tick with the location about 0,0 and displayed at 0,0 
	public void addYAxisTick(DrawingObject draw)
	{
		m_alYAxis.add(draw);	
	}

	public void addXAxisTick(double loc, double width, double length)
	{
		addXAxisTick(loc, width, length, new SIDE[] {SIDE.BOTTOM});
	}
	
	public void addXAxisTick(double loc, double width, double length, SIDE[] sides)
	{
		loc = scaleToXLimits(loc);

		for(SIDE s : sides)
		{
			switch(s)
			{
			case TOP:
				m_alXAxis.add(new PlotLine(new Line2D.Double(loc, 1, loc, 1-length), width));
				break;
			case BOTTOM:
				m_alXAxis.add(new PlotLine(new Line2D.Double(loc, 0, loc, length), width));
				break;
			default:
				throw new IllegalArgumentException("X Axis ticks must be on TOP or BOTTOM");
			}
		}
	}

	public void addYAxisTick(double loc, double width, double length, String strVal, double scale)
	{
		addYAxisTick(loc, width, length, new SIDE[] {SIDE.LEFT}, strVal, scale);	
	}

	public void addYAxisTick(double loc, double width, double length, String strVal, double scale, Color c)
	{
		addYAxisTick(loc, width, length, new SIDE[] {SIDE.LEFT}, strVal, scale, c);	
	}

	public void addYAxisTick(double loc, double width, double length, SIDE[] sides, String strVal, double scale)
	{
		addYAxisTick(loc, width, length, sides, strVal, scale, Color.black);
	}

	public void addYAxisTick(double loc, double width, double length, SIDE[] sides, String strVal, double scale, Color c)
	{
		// Add the actual tick marks	
		addYAxisTick(loc, width, length, sides);

		// Now add the values
		for(SIDE s : sides)
		{
			PlotText pt = null;
			
			switch(s)
			{
			case LEFT:
				// Right-aligned at a small gap left of the plot edge, so the text ends just before
				// the border.
				pt = new PlotText(strVal, new Point2D.Double(-0.005, scaleToYLimits(loc)), scale, 0.0, c);
				pt.setAlign(PlotText.Align.RIGHT);
				break;
			case RIGHT:
				pt = new PlotText(strVal, new Point2D.Double(1.005, scaleToYLimits(loc)), scale, 0.0, c);
				pt.setAlign(PlotText.Align.LEFT);
				break;
			// Any other side leaves pt null; the null is still added and drawObjects skips it.
			default: break;
			}
			
			m_alYAxis.add(pt);
		}
	}

	public void addYAxisTick(double loc, double width, double length)
	{
		addYAxisTick(loc, width, length, new SIDE[] {SIDE.LEFT});
	}

	public void addYAxisTick(double loc, double width, double length, SIDE[] sides)
	{
		loc = scaleToYLimits(loc);
		
		for(SIDE s : sides)
		{
			// Sides other than LEFT or RIGHT are ignored here, while the X version throws.
			if (s.equals(SIDE.LEFT))
				m_alYAxis.add(new PlotLine(new Line2D.Double(0, loc, length, loc), width));
			if (s.equals(SIDE.RIGHT))
				m_alYAxis.add(new PlotLine(new Line2D.Double(1, loc, 1-length, loc), width));
		}
	}

	public void clearYAxis()
	{
		m_alYAxis.clear();
	}

	public void clearXAxis()
	{
		m_alXAxis.clear();
	}
	
	private double scaleToYLimits(double realMeasure)
	{
		double[] limits = getRealYLimits();
		
		if (limits==null)
			throw new IllegalArgumentException("Please set Y Limits or add plot lines before adding Y Axis ticks");
		
		// Equal low and high limits divide by zero, which gives infinite or NaN positions.
		return (realMeasure - limits[0]) / (limits[1] - limits[0]);
	}

	private double scaleToXLimits(double realMeasure)
	{
		double[] limits = getRealXLimits();
		
		if (limits==null)
			throw new IllegalArgumentException("Please set X Limits or add plot lines before adding X Axis ticks");
		
		return (realMeasure - limits[0]) / (limits[1] - limits[0]);
	}

	@Override
	public void paint(Graphics2D g)
	{
		// Works on a copy so the translate, scale and flip below do not change the caller's
		// Graphics.
		Graphics2D drawWith = (Graphics2D)g.create();

		// Scale Down to fit the size of the rectangle
		drawWith.translate(m_bounds.getX(), m_bounds.getY());
		// After this step, one plot unit equals the bounds width or height in device units.
		drawWith.scale(m_bounds.getWidth(), m_bounds.getHeight());

		// Then Negate the graphics negation so we are right side up
		drawWith.translate(0, 1);
		drawWith.scale(1, -1);

		if (m_color!=null)
		{
			drawWith.setColor(m_color);
			drawWith.fill(new Rectangle2D.Double(0, 0, 1, 1));
		}
		
		// Clipped to the unit square only where canClip allows; objects passed to
		// add(DrawingObject) have clipping turned off, so titles outside the square still show.
		drawObjects(drawWith, m_alPlotObjects, new Rectangle2D.Double(0, 0, 1, 1));

		// Drawn after the contents so the border stays on top of them.
		drawBorder(drawWith);

		// Now draw the axis values
		drawObjects(drawWith, m_alXAxis, null);
		drawObjects(drawWith, m_alYAxis, null);

		// Note: we don't currently clip the drawing of the axis values
		drawWith.dispose();
	}
	
	private void drawObjects(Graphics2D g, List<DrawingObject> objects, Rectangle2D clip)
	{
		// Fills the limit fields before matchScale and adjustLimits read them directly.
		getRealYLimits();
		getRealXLimits();

		if (m_bMatchXYScale)
			matchScale(g);

		// Make sure all of the plottables line up with the limits
		for(Plottable line : m_alPlottables)
			line.adjustLimits(m_realXLimits, m_realYLimits);
		
		for(DrawingObject ob : objects)
		{
			if (ob==null)
				continue;

			Graphics2D subG = (Graphics2D)g.create();
			
			if (clip!=null && ob.canClip())
				subG.setClip(clip);

			ob.paint(subG);
			subG.dispose();
		}
	}

	/** 
	 * Either bumps up the X or Y axis limits to match the scale difference.
	 * The scaling is base on what graphics you've been given, so the graphics object is only valid when you draw.
	 * @param g
	 */
	private void matchScale(Graphics2D g)
	{
		// Abs because the y scale is negative after the flip.
		double xPixPerUnit = Math.abs(g.getTransform().getScaleX()) / (m_realXLimits[1] - m_realXLimits[0]);
		double yPixPerUnit = Math.abs(g.getTransform().getScaleY()) / (m_realYLimits[1] - m_realYLimits[0]);
		
		// For whichever has the greater scale, get the mid point and range and recalculate the limits.

		if (xPixPerUnit<yPixPerUnit)
		{
			double yRange = m_realYLimits[1] - m_realYLimits[0];
			double midY = m_realYLimits[0] + yRange/2.0;
			double yNewRange = yRange * (yPixPerUnit / xPixPerUnit);
			m_realYLimits[0] = midY - yNewRange/2.0;
			m_realYLimits[1] = midY + yNewRange/2.0;
		}
		else if (xPixPerUnit>yPixPerUnit)
		{
			double xRange = m_realXLimits[1] - m_realXLimits[0];
			double midX = m_realXLimits[0] + xRange/2.0;
			double xNewRange = xRange * (xPixPerUnit / yPixPerUnit);
			m_realXLimits[0] = midX - xNewRange/2.0;
			m_realXLimits[1] = midX + xNewRange/2.0;
		}
	}

	/**
	 * Returns null when there are no plottables or every one returns null limits.
	 */
	public double[] findLimits(boolean bX)
	{
		double[] absLimits = null;
		
		for(Plottable line : m_alPlottables)
		{
			double[] limits = bX ? line.getXLimits() : line.getYLimits();
			
			if(absLimits==null)
				absLimits = limits;
			else if (limits!=null)
			{
				if (limits[0]<absLimits[0])
					absLimits[0]=limits[0];
				if (limits[1]>absLimits[1])
					absLimits[1]=limits[1];					
			}
		}
		
		return absLimits;
	}

	private void drawBorder(Graphics2D g)
	{
		// The left and right widths are fixed by adjusting their line widths in pixels to match the
		// bottom (or top) border, so all edges look equally thick when the plot is scaled unevenly.
		
		// Start with a base border thickness of the bottom (and top, if no bottom).  This the border thickness that everything matches
		// when we account for the line direction.
		double thickness = 0.0;
		// The bottom width, or else the top width, is the reference; with neither present it is 0.
		if (m_border[SIDE.BOTTOM.ordinal()] != null)
			thickness = m_border[SIDE.BOTTOM.ordinal()].getThickness();
		else if (m_border[SIDE.TOP.ordinal()] != null)
			thickness = m_border[SIDE.TOP.ordinal()].getThickness();	

		// Get the thickness in pixels (note, this is only good for a vertical thickness of a horizontal line - ie bottom)
		double thicknessPix = g.getTransform().getScaleY() * thickness;
		
		// Now create a new array of border lines, so we can substitute in the corrected border lines for left or right sides.
		DrawingObject[] borders = new DrawingObject[4];
		// Works on a copy so the stored borders keep their original widths, and the correction is
		// made again on every paint.
		System.arraycopy(m_border, 0, borders, 0, m_border.length);
		
		if (m_border[SIDE.LEFT.ordinal()] != null)
			borders[SIDE.LEFT.ordinal()] = updateSideThickness(g, SIDE.LEFT, thickness, thicknessPix);
		
		if (m_border[SIDE.RIGHT.ordinal()] != null)
			borders[SIDE.RIGHT.ordinal()] = updateSideThickness(g, SIDE.RIGHT, thickness, thicknessPix);

		// Now draw all of the lines
		drawObjects(g, Arrays.asList(borders), null);
	}
	
	private PlotLine updateSideThickness(Graphics2D g, SIDE side, double mainThickness, double mainThicknessPix)
	{
		PlotLine sideLine = m_border[side.ordinal()];

		// What's the ratio of bottom to left (thickness wise)
		double sideThickness = sideLine.getThickness();
		
		if (mainThickness == 0)
			return sideLine;
		
		double thickRatio = sideThickness / mainThickness; 
		
		// Example: bottom and left both 0.002 in a plot 300 px high and 600 px wide gives 0.6 px.
		// The left width becomes 0.6/600 = 0.001 units, so both edges draw 0.6 px thick.
		double sidePixelThickness = mainThicknessPix * thickRatio;
		
		// Abs corrects the negative y scale carried in mainThicknessPix.
		double newSideThickness = Math.abs(sidePixelThickness / g.getTransform().getScaleX());

		return createBorder(side, newSideThickness, sideLine.getColor());
	}

	public double getCenterX() {
		return m_bounds.getCenterX();
	}

	public double getCenterY() {
		return m_bounds.getCenterY();
	}

	public List<Plottable> getPlottables()
	{
		return m_alPlottables;
	}
	
	// For the given plot index, find it's position in a plot array given the images total dimensions
	public static Rectangle2D.Double getPlotBounds(int[] plotDims, int plotNum)
	{
		// The image (and its border) are normalized to be 1 in width
		double image_border_x = 0.01;
		double image_border_y_top = 0.05;		
		double image_border_y_bottom = 0.02;

		// What size is available for each plot, including the extra border seperating each plot.
		double plot_width = (1.0 - image_border_x*2) / plotDims[0];
		double plot_height = (1.0 - image_border_y_top - image_border_y_bottom) / plotDims[1];

		double plot_margin_x = plot_width * 0.1;
		double plot_margin_y = plot_height * 0.12;

		// Position at which we start drawing, calculate from the margins.
		int x = 0;
		int y = 0;

		// plotNum is zero-based and plots fill row by row. This loop gives x = plotNum % columns
		// and y = plotNum / columns; for example, dims {3, 2} with plotNum 4 gives x = 1, y = 1.
		for(int n=0;n<plotNum;n++)
		{
			x++;
			if (x%plotDims[0]==0)
			{
				x = 0;y++;
			}
		}

		return new Rectangle2D.Double(image_border_x + x*plot_width + plot_margin_x, image_border_y_top + y*plot_height + plot_margin_y, plot_width - plot_margin_x*2, plot_height - plot_margin_y*2);
	}

	// Chooses a good page layout for a given number of plots, as close to square as possible, but with the 
	// extra dimension for X to cover the common landscape use.  Supports 1 to 25 plots.
	public static int[] getPlotDims(int parameterCount)
	{
		// Only 1 to 25 plots are accepted; any other count throws.
		switch(parameterCount)
		{
		case 1:
			return new int[] {1, 1};
		case 2:
			return new int[] {2, 1};
		case 3:
			return new int[] {2, 2};
		case 4:
			return new int[] {2, 2};
		case 5:
			return new int[] {3, 2};
		case 6:
			return new int[] {3, 2};
		case 7:
			return new int[] {3, 3};
		case 8:
			return new int[] {3, 3};
		case 9:
			return new int[] {3, 3};
		case 10:
			return new int[] {4, 3};
		case 11:
			return new int[] {4, 3};
		case 12:
			return new int[] {4, 3};
		case 13:
			return new int[] {4, 4};
		case 14:
			return new int[] {4, 4};
		case 15:
			return new int[] {4, 4};
		case 16:
			return new int[] {4, 4};
		case 17:
			return new int[] {5, 4};
		case 18:
			return new int[] {5, 4};
		case 19:
			return new int[] {5, 4};
		case 20:
			return new int[] {5, 4};
		case 21:
			return new int[] {5, 5};
		case 22:
			return new int[] {5, 5};
		case 23:
			return new int[] {5, 5};
		case 24:
			return new int[] {5, 5};
		case 25:
			return new int[] {5, 5};
		default: throw new IllegalArgumentException("Unknown output plotRaw dimensions");
		}
	}

}
