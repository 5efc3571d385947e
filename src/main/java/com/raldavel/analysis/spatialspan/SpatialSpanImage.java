/*
 * Builds and paints a chart of sequence length per trial. paint rebuilds a DrawingCanvas from the
 * stored results on every call, then draws it at the fixed pixel size. Result i is plotted at x =
 * i + 1 with its length as y, and all points are joined by a dashed red line. Each point gets a
 * green circle when it succeeded and a red X made of two lines when it failed. A shaded band from
 * x 0 to 2.5 marks the warm-up trials, and the x labels count test trials from x = 3.
 */
package com.raldavel.analysis.spatialspan;

import com.raldavel.analysis.ImageCreator;
import com.raldavel.analysis.graphing.DrawingCanvas;
import com.raldavel.analysis.graphing.Plot;
import com.raldavel.analysis.graphing.PlotCircle;
import com.raldavel.analysis.graphing.PlotGraphLine;
import com.raldavel.analysis.graphing.PlotRect;
import com.raldavel.analysis.graphing.PlotText;
import com.raldavel.analysis.graphing.Plottable;
import com.raldavel.resources.ReportStrings;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class SpatialSpanImage extends ImageCreator
{
	/**
	 * Results in trial order; the list index sets each point's x position, so reordering the list
	 * moves the points.
	 */
	ArrayList<SpatialSpanAnalysis.Result> m_lengths;
	
	public SpatialSpanImage( ArrayList<SpatialSpanAnalysis.Result> alLengths )
	{
		m_lengths = alLengths;
	}
	
	/**
	 * To create custom images, the inheriting class needs to return their size in pixels.
	 */
	@Override
	public Dimension getSizeInPixels()
	{
		// The same size is passed to canvas.paint, so changing it here rescales the whole drawing.
		return new Dimension( 3360, 1600 );
	}

	/**
	 * To create custom images, the inheriting class should paint the image into the graphics context given.
	 * Note that the image is already scaled to fit into the given size so there is no need to worry about
	 * offset or scale.
	 */
	@Override
	public void paint( Graphics2D g )
	{
		// The canvas is rebuilt on every paint, so it always reflects the current contents of
		// m_lengths.
		DrawingCanvas canvas = createSpatialSpanImage();
		Dimension dim = getSizeInPixels();
		canvas.paint( dim.width, dim.height, g );
	}

	private DrawingCanvas createSpatialSpanImage()
	{
		DrawingCanvas canvas = new DrawingCanvas();
		// Plot bounds are fractions of the canvas, which leaves a left margin for the rotated y
		// label at x 0.015 and a bottom margin for the x title at y 0.96.
		Plot plot = new Plot( new Rectangle2D.Double( 0.085, .1, .9, .7 ) );
		plot.setBorderWidth( 0.005f );
		canvas.add( plot );

		double[] yvals = new double[m_lengths.size()];
		double[] xvals = new double[yvals.length];
		// These are data units, applied at setRealXLimits/setRealYLimits, and both shading and
		// grid lines are drawn against them.
		double xUpperLimit = 19;
		double yUpperLimit = 12;
		Stroke dashedLine = new BasicStroke( 0.003f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f,
				new float[] { 40.0f }, 0.0f );

		Color gridLindColor = new Color( 0x7FDFDFDF );

		// warm up region
		plot.add( new PlotRect( 0, 0, 2.5, 12, new Color( 0x7FEFEFEF ), null, 0.0, false ) );

		// Vertical divider at x = 2.5, the right edge of the shaded warm-up rectangle.
		plot.add( new PlotGraphLine( new double[] { 2.5, 2.5 }, new double[] { 0.0, yUpperLimit }, 0.001 ) );

		// horizontal lines thru data
		for( int y = 2; y < yUpperLimit; y += 2 )
		{
			// The loop stops below yUpperLimit, so grid lines appear at y = 2, 4, 6, 8 and 10 but
			// not at 12.
			plot.add( new PlotGraphLine( new double[] { 0, xUpperLimit }, new double[] { y, y }, dashedLine, gridLindColor ) );
		}

		for( int x = 0; x < yvals.length; x++ )
		{
			// Example: the third result (x = 2) is plotted at x = 3.
			xvals[x] = x + 1;
			yvals[x] = m_lengths.get( x ).getLength();
		}

		// The joining line is added before the markers, so circles and crosses are drawn over it.
		plot.add( new PlotGraphLine( xvals, yvals, dashedLine, new Color( 0xFF, 0x26, 0x2D ) ) );

		for( int x = 0; x < yvals.length; x++ )
		{
			if( !m_lengths.get( x ).isSuccess() )
			{
				// The two opposite diagonals from drawX together form a cross centred on the
				// point.
				plot.add( drawX( xvals[x], yvals[x], true ) );
				plot.add( drawX( xvals[x], yvals[x], false ) );
			}
			else
			{
				PlotCircle p = new PlotCircle( new Point2D.Double( xvals[x], yvals[x] ), 0.2, new Color( 0x00, 0x8c, 0x00 ),
						Color.BLACK, 0.0015, true );
				plot.add( p );
			}
		}

		plot.setRealXLimits( 0, xUpperLimit );
		plot.setRealYLimits( 0, yUpperLimit );

		// labels
		canvas.add( new PlotText( ReportStrings.getString( "ss.sequence.length" ),
				new Point2D.Double( 0.015, plot.getCenterY() ), 0.07, -90 ) );
		canvas.add( new PlotText( ReportStrings.getString( "ss.trial.num" ), new Point2D.Double( plot.getCenterX(), 0.96 ), 0.07 ) );
		// Region captions sit on the top side, at x = 1.2 over the warm-up band and at 2 + (19 -
		// 2) / 2 = 10.5 over the test area.
		plot.addXAxisTick( 1.2, 0.0, 0.0, new Plot.SIDE[] { Plot.SIDE.TOP }, ReportStrings.getString( "ss.warm.up" ), 0.06 );
		plot.addXAxisTick( 2 + ( xUpperLimit - 2 ) / 2, 0.0, 0.0, new Plot.SIDE[] { Plot.SIDE.TOP }, ReportStrings.getString( "ss.test" ),
				0.06 );

		double delimiterHeight = -0.1;
		double delimiterWidth = 0.003;
		// Boundary marks at 0, 2.5 and 19 delimit the two captioned regions.
		plot.addXAxisTick( 0, delimiterWidth, delimiterHeight, new Plot.SIDE[] { Plot.SIDE.TOP } );
		plot.addXAxisTick( 2.5, delimiterWidth, delimiterHeight, new Plot.SIDE[] { Plot.SIDE.TOP } );
		plot.addXAxisTick( xUpperLimit, delimiterWidth, delimiterHeight, new Plot.SIDE[] { Plot.SIDE.TOP } );

		double xTickWidth = 0.001;
		double xTickHeight = 0.03;
		double labelHeight = .08;
		plot.addXAxisTick( 1, xTickWidth, xTickHeight );
		plot.addXAxisTick( 2, xTickWidth, xTickHeight );
		// Odd positions are labelled x - 2, so x = 3 reads "1" and x = 17 reads "15". Even
		// positions get an unlabelled tick only.
		for( int x = 3; x <= 18; x++ )
		{
			if( x % 2 == 1 )
			{
				plot.addXAxisTick( x, xTickWidth, xTickHeight, Integer.toString( x - 2 ), labelHeight );
			}
			else
			{
				plot.addXAxisTick( x, xTickWidth, xTickHeight );
			}
		}

		// y axis
		for( int x = 2; x <= 12; x += 2 )
		{
			// Labelled y ticks at 2, 4, …, 12 match the grid lines plus the top limit.
			plot.addYAxisTick( x, .003, .01, Integer.toString( x ), labelHeight );
		}

		return canvas;
	}

	/**
	 * Returns one diagonal of the failure cross, reaching 0.2 either side in x and 0.28 in y.
	 * Example for (3, 5): isUp gives (3.2, 4.72) to (2.8, 5.28); the other gives (3.2, 5.28) to
	 * (2.8, 4.72).
	 */
	public Plottable drawX( double x, double y, boolean isUp )
	{
		double ydis = 0.28;
		double xdis = 0.2;
		double[] xPoints = new double[2];
		double[] yPoints = new double[2];
		Color lineColour = new Color( 255, 0, 16 );
		if( isUp )
		{
			xPoints[0] = x + xdis;
			xPoints[1] = x - xdis;
			yPoints[0] = y - ydis;
			yPoints[1] = y + ydis;

			return new PlotGraphLine( xPoints, yPoints, new BasicStroke( 0.008f ), lineColour );
		}
		else
		{
			xPoints[0] = x + xdis;
			xPoints[1] = x - xdis;
			yPoints[0] = y + ydis;
			yPoints[1] = y - ydis;
			return new PlotGraphLine( xPoints, yPoints, new BasicStroke( 0.008f ), lineColour );
		}
	}
}
