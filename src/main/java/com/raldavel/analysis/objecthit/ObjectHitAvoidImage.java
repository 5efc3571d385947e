/*
 * Renders a fixed-size figure of per-object results from stored analysis parameters. paint loads
 * each object's bin, hit flag, contact hand and distractor flag into four parallel lists.
 * createObjectHitImage stacks one cell per object in its location column, with targets in one plot
 * and distractors in the other. Hits are coloured by hand and misses are white. drawBiasLines
 * overlays the hand-transition and miss-bias positions, turned into plot fractions with the width
 * from getScreenWidth.
 */
package com.raldavel.analysis.objecthit;

import com.raldavel.analysis.ImageCreator;
import com.raldavel.analysis.graphing.DrawingCanvas;
import com.raldavel.analysis.graphing.Plot;
import com.raldavel.analysis.graphing.PlotLine;
import com.raldavel.analysis.graphing.PlotRect;
import com.raldavel.analysis.graphing.PlotText;
import com.raldavel.analysis.utils.AnalysisConstants;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;

public class ObjectHitAvoidImage extends ImageCreator implements AnalysisConstants
{
	/**
	 * Stored right-hand code, refreshed on every paint and compared with each object's
	 * contact-hand value to choose the hit colour.
	 */
	private int RIGHT;
	
	/**
	 * Parallel lists indexed by object; the distractor flag is 1 for a distractor and 0 for a
	 * target. They are filled only on the first paint and reused afterwards.
	 */
	private ArrayList<Double> lstBins = new ArrayList<Double> ();
	private ArrayList<Double> lstHits = new ArrayList<Double> ();
	private ArrayList<Double> lstHand = new ArrayList<Double> ();
	private ArrayList<Double> lstDistractors = new ArrayList<Double> ();
	
	private static final int nREQUIRED_TARGET_COUNT = 200;
	private static final int nREQUIRED_DISTRACTOR_COUNT = 100;
	private static final int nREQUIRED_BIN_COUNT = 10;
	/**
	 * 200 / 10 gives 20 cells per target column and 100 / 10 gives 10 per distractor column, which
	 * sets each plot's row height.
	 */
	private static final int nREQUIRED_OBJECTS_PER_TARGET_BIN = nREQUIRED_TARGET_COUNT / nREQUIRED_BIN_COUNT;
	private static final int nREQUIRED_OBJECTS_PER_DISTRACTOR_BIN = nREQUIRED_DISTRACTOR_COUNT / nREQUIRED_BIN_COUNT;
	
	private static final Color LEFT_HIT_COLOUR = new Color(0.25f, 0.25f, 1);
	private static final Color RIGHT_HIT_COLOUR = new Color(1, 0.25f, 0.25f);
	private static final Color MISS_COLOUR = new Color(1f, 1f, 1f);
	

	public Dimension getSizeInPixels ()
	{
		return new Dimension (2800, 900);
	}
	
	public void paint (Graphics2D g)
	{
		// With a count of 0 nothing is loaded and only axes and bias lines are drawn.
		int nObjectCount = m_analysisResults.getParameter ("OBJECT_DETAILS", "OBJECT_COUNT").getIntData () [0];
		
		RIGHT = m_analysisResults.getParameter ("OBJECT_DETAILS", "RIGHT").getIntData () [0];
		
		// object details are stored in chunks of 100 per parameter
		if (lstBins.isEmpty())
		{
			// Chunks are keyed by their starting index: 250 objects read BIN_0, BIN_100 and
			// BIN_200, and likewise for the other three, so list positions stay aligned.
			for (int n = 0; n < nObjectCount; n+= 100)
			{
				addAll (lstBins, m_analysisResults.getParameter ("OBJECT_DETAILS", "BIN_" + n).getFloatData ());
				addAll (lstHits, m_analysisResults.getParameter ("OBJECT_DETAILS", "HIT_" + n).getFloatData ());
				addAll (lstHand, m_analysisResults.getParameter ("OBJECT_DETAILS", "CONTACT_HAND_" + n).getFloatData ());
				addAll (lstDistractors, m_analysisResults.getParameter ("OBJECT_DETAILS", "DISTRACTOR_" + n).getFloatData ());
			}
		}
		
		DrawingCanvas canvas = createObjectHitImage ();
		Dimension dim = getSizeInPixels ();
		canvas.paint (dim.width, dim.height, g);
	}

	private DrawingCanvas createObjectHitImage ()
	{
		DrawingCanvas canvas = new DrawingCanvas ();
		Plot targetPlot = new Plot (new Rectangle2D.Double (0.139, 0.1, .82, .45));
		Plot distractorPlot = new Plot (new Rectangle2D.Double (0.139, 0.6, .82, .2));
		targetPlot.setRealXLimits (0, 1);
		targetPlot.setRealYLimits (0, 1);
		distractorPlot.setRealXLimits (0, 1);
		distractorPlot.setRealYLimits (0, 1);
		canvas.add (targetPlot );
		canvas.add (distractorPlot);
		
		targetPlot.setBorderWidth (0.008);
		distractorPlot.setBorderWidth (0.015);
		
		// populate target plot:
		double[] colEdges = new double[nREQUIRED_BIN_COUNT + 1];
		double colWidth = 1d / nREQUIRED_BIN_COUNT /* == 0.10*/;
		for (int n = 0; n < colEdges.length; n++)
			colEdges[n] = colWidth * n;
		
		// have multiple balls per bin:
		double rowStep = 1d / nREQUIRED_OBJECTS_PER_TARGET_BIN /* == 0.05 */;
		// Each cell is 8% of a step taller than the step (0.004 for targets), so neighbours
		// overlap; currentRowLoc holds each bin's next free edge, starting at 1.
		double rowStepExtra = (rowStep * 8f/100f);
		double currentRowLoc[] = new double[nREQUIRED_BIN_COUNT];
		Arrays.fill (currentRowLoc, 1);
		
		for (int n = 0; n < lstBins.size (); n++)
		{
			if (lstDistractors.get (n) == 1)
				continue;
			
			// The stored double is truncated to an index; a bin outside 0..9 throws on colEdges or
			// currentRowLoc.
			int bin = (int)(double)lstBins.get (n);
			Color c = MISS_COLOUR;
			if (lstHits.get (n) != 0)
			{
				if (lstHand.get (n) == RIGHT)
					c = RIGHT_HIT_COLOUR;
				else
					c = LEFT_HIT_COLOUR;
			}
			
			// The cell sits just below its column's current edge, which then drops one step; the
			// 20th target in a bin reaches y 0.
			targetPlot.add (new PlotRect (new Rectangle2D.Double (colEdges[bin], currentRowLoc[bin] - rowStep, 
			 		colWidth, rowStep + rowStepExtra), c));
			
			currentRowLoc[bin] -= rowStep;
		}
		// x 0.5 is where drawBiasLines places a zero offset.
		targetPlot.add (new PlotLine (new Line2D.Double (0.5, 0, 0.5, 1), 0.005));
		
		// axis labels:
		canvas.add (new PlotText ("object.number", new Point2D.Double (0.03, 
				targetPlot.getCenterY () + distractorPlot.getCenterY () / 2d - 0.18), .09, -90d));
		canvas.add (new PlotText ("Targets", new Point2D.Double (0.08, targetPlot.getCenterY () - 0.08), .07, -90d));
		canvas.add (new PlotText ("location.cm", new Point2D.Double (targetPlot.getCenterX (), 0.95), .06));
		
		drawBiasLines (canvas, targetPlot);
		
		// axis ticks:
		double screenWidthCM = getScreenWidth () * 100d;
		double colWidthCM = screenWidthCM / nREQUIRED_BIN_COUNT;
		// Centre of the leftmost column relative to the screen centre; a width of 0.5 gives 50 cm,
		// 5 cm columns and a start of -22.5, so labels run from Math.round(-22.5) = -22 up to 23.
		double startLocCM = (-(screenWidthCM / 2.0)) + (colWidthCM / 2d);
		
		// Target ticks sit at column centres 0.05 to 0.95 without labels; the cm labels appear
		// only under the distractor plot.
		for (int n = 0; n < nREQUIRED_BIN_COUNT; n++)
			targetPlot.addXAxisTick (colEdges[n] + (colWidth / 2.0), 0.002, 0.04, new Plot.SIDE[] {Plot.SIDE.TOP, Plot.SIDE.BOTTOM});
		
		double curLoc = 1d - rowStep * 5d;
		// Labels 5, 10, 15 and 20 land at y 0.75, 0.5, 0.25 and 0, the edges reached after that
		// many cells of 0.05.
		for (int n = nREQUIRED_OBJECTS_PER_TARGET_BIN / 4; n <= nREQUIRED_OBJECTS_PER_TARGET_BIN; n += nREQUIRED_OBJECTS_PER_TARGET_BIN / 4)
		{
			String strBall = Integer.toString (n);
			targetPlot.addYAxisTick (curLoc, 0.008, 0.01, new Plot.SIDE[] {Plot.SIDE.LEFT, Plot.SIDE.RIGHT}, strBall, 0.155);
			curLoc-= rowStep * (nREQUIRED_OBJECTS_PER_TARGET_BIN / 4);
		}
		
		
		
		
		
		
		
		
		// populate distractor plot:
		colEdges = new double[nREQUIRED_BIN_COUNT + 1];
		colWidth = 1d / nREQUIRED_BIN_COUNT /* == 0.10*/;
		for (int n = 0; n < colEdges.length; n++)
			colEdges[n] = colWidth * n;
		
		// have multiple balls per bin:
		rowStep = 1d / nREQUIRED_OBJECTS_PER_DISTRACTOR_BIN  /* == 0.10 */;
		// Distractor rows are 0.1 tall, with an overlap of 0.008; the stacking otherwise mirrors
		// the target loop, with the filter reversed.
		rowStepExtra = (rowStep * 8f/100f);
		currentRowLoc = new double[nREQUIRED_BIN_COUNT];
		Arrays.fill (currentRowLoc, 1);
		
		for (int n = 0; n < lstBins.size (); n++)
		{
			if (lstDistractors.get (n) == 0)
				continue;
			
			int bin = (int)(double)lstBins.get (n);
			Color c = MISS_COLOUR;
			if (lstHits.get (n) != 0)
			{
				if (lstHand.get (n) == RIGHT)
					c = RIGHT_HIT_COLOUR;
				else
					c = LEFT_HIT_COLOUR;
			}
			
			distractorPlot.add (new PlotRect (new Rectangle2D.Double (colEdges[bin], currentRowLoc[bin] - rowStep, 
			 		colWidth, rowStep + rowStepExtra), c));
			
			currentRowLoc[bin] -= rowStep;
		}
		distractorPlot.add (new PlotLine (new Line2D.Double (0.5, 0, 0.5, 1), 0.005));
		
		// axis labels:
		canvas.add (new PlotText ("Distractors", new Point2D.Double (0.08, distractorPlot.getCenterY ()), .07, -90d));

		// axis ticks:
		for (int n = 0; n < nREQUIRED_BIN_COUNT; n++)
		{
			// Only the bottom tick carries this rounded centimetre label for column n's centre.
			String strLocCM = Long.toString (Math.round (startLocCM + (colWidthCM * n)));
			distractorPlot.addXAxisTick (colEdges[n] + (colWidth / 2.0), 0.002, 0.04, new Plot.SIDE[] {Plot.SIDE.TOP});
			distractorPlot.addXAxisTick (colEdges[n] + (colWidth / 2.0), 0.002, 0.04, new Plot.SIDE[] {Plot.SIDE.BOTTOM}, strLocCM, 0.35);
		}
		
		curLoc = 1d - rowStep * 5d;
		// Labels 5 and 10 land at y 0.5 and 0.
		for (int n = nREQUIRED_OBJECTS_PER_DISTRACTOR_BIN / 2; n <= nREQUIRED_OBJECTS_PER_DISTRACTOR_BIN; n += nREQUIRED_OBJECTS_PER_DISTRACTOR_BIN / 2)
		{
			String strBall = Integer.toString (n);
			distractorPlot.addYAxisTick (curLoc, 0.008, 0.01, new Plot.SIDE[] {Plot.SIDE.LEFT, Plot.SIDE.RIGHT}, strBall, 0.35);
			curLoc-= rowStep * (nREQUIRED_OBJECTS_PER_DISTRACTOR_BIN / 2);
		}
		
		
		
		
		
		
		return canvas;
	}
	
	private void drawBiasLines (DrawingCanvas canvas, Plot plot)
	{
		double handTransitionM = m_analysisResults.getParameter ("SET_FEATURES", "HAND_TRANSITION").getFloatData ()[0];
		double missBiasM = m_analysisResults.getParameter ("SET_FEATURES", "MISS_BIAS").getFloatData ()[0];
		
		double width = getScreenWidth ();
		// Both values are read as offsets from the screen centre: divided by the width and added
		// to 0.5, an offset of 0.05 on a 0.5-wide screen lands at 0.6.
		double transitionLoc = 0.5 + (handTransitionM  / width);
		
		// Dash patterns tell the two lines apart; the thicker stroke2 variants draw the short
		// legend samples at canvas y 0.05.
		BasicStroke transitionStroke = new BasicStroke (0.005f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] {0.05f}, 0);
		BasicStroke transitionStroke2 = new BasicStroke (0.01f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] {0.012f, 0.01f}, 0);

		plot.add (new PlotLine (new Line2D.Double (transitionLoc, 0, transitionLoc, 1), transitionStroke, Color.BLACK));
		canvas.add (new PlotLine (new Line2D.Double (0.59, 0.05, 0.62, 0.05 ), transitionStroke2, Color.BLACK));
		canvas.add (new PlotText ("hand.transition", new Point2D.Double (0.7, 0.05), 0.065));
		
		
		double missBiasLoc = 0.5 + (missBiasM  / width);
		BasicStroke biasStroke = new BasicStroke (0.005f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] {0.01f, 0.02f}, 0);
		BasicStroke biasStroke2 = new BasicStroke (0.01f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] {0.0035f, 0.005f}, 0);

		plot.add (new PlotLine (new Line2D.Double (missBiasLoc, 0, missBiasLoc, 1), biasStroke, Color.BLACK));
		canvas.add (new PlotLine (new Line2D.Double (0.82, 0.05, 0.85, 0.05 ), biasStroke2, Color.BLACK));
		canvas.add (new PlotText ("miss.bias", new Point2D.Double (0.90, 0.05), 0.065));
	}
	
	private void addAll (ArrayList<Double> al, double[] data)
	{
		for (double d: data)
			al.add (d);
	}
	
	private double getScreenWidth ()
	{
		// Elements 0 and 2 are taken as the left and right edges; -0.25 and 0.25 give 0.5.
		double[] bounds = m_analysisResults.getParameter ("SET_FEATURES", "SCREEN_BOUNDS").getFloatData ();
		double left = bounds[0];
		double right = bounds[2];
		
		return right - left;
	}
}
