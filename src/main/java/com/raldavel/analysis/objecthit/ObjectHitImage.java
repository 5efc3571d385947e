/*
 * Draws the object-hit summary image, in which each object becomes a cell stacked top-down in one
 * of ten horizontal location columns and is coloured by whether it was hit and with which hand.
 * Centre, hand-transition and miss-bias lines are overlaid, and the columns are labelled in
 * centimetres. paint sets RIGHT and loads the per-object lists before createObjectHitImage reads
 * them, so that order must hold. The lists are loaded only on the first paint, while the canvas is
 * rebuilt on every paint. drawBiasLines and getScreenWidth read SET_FEATURES to place the vertical
 * lines and the tick labels.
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

public class ObjectHitImage extends ImageCreator implements AnalysisConstants
{	
	/**
	 * Hand code read on each paint; an object's contact hand equal to it gives the right-hand
	 * colour, and any other hand gives the left-hand colour.
	 */
	private int RIGHT;
	/**
	 * Parallel per-object lists that share one index. They are filled only while lstBins is empty
	 * and are never cleared, so later paints reuse the data first loaded.
	 */
	private ArrayList<Double> lstBins = new ArrayList<Double>(), lstHits = new ArrayList<Double>(), lstHand = new ArrayList<Double>(), lstDistractors = new ArrayList<Double>();
		
	/**
	 * 300 / 10 gives 30 rows per column, so each row is 1/30 of the plot height.
	 */
	private static final int nREQUIRED_OBJECT_COUNT = 300, nREQUIRED_BIN_COUNT = 10, nREQUIRED_OBJECTS_PER_BIN = nREQUIRED_OBJECT_COUNT / nREQUIRED_BIN_COUNT;
	
	private static final Color LEFT_HIT_COLOUR = new Color(0.25f, 0.25f, 1.0f), RIGHT_HIT_COLOUR = new Color(1.0f, 0.25f, 0.25f), MISS_COLOUR = new Color(1.0f, 1.0f, 1.0f);
		
	@Override
	public Dimension getSizeInPixels()
	{
		return new Dimension(2800, 800);
	}
	
	@Override
	public void paint(Graphics2D g)
	{ 		
		int nObjectCount = m_analysisResults.getParameter("OBJECT_DETAILS", "OBJECT_COUNT").getIntData()[0];
		RIGHT = m_analysisResults.getParameter("OBJECT_DETAILS", "RIGHT").getIntData()[0];
		
		// Parameters are keyed by the chunk's first index, so 250 objects read the keys suffixed
		// 0, 100 and 200.
		if (lstBins.isEmpty())
		{
			// Object details are stored in chunks of 100 objects per parameter
			for (int n = 0; n < nObjectCount; n += 100)
			{
				addAll(lstBins, m_analysisResults.getParameter("OBJECT_DETAILS", "BIN_" + n).getFloatData());
				addAll(lstHits, m_analysisResults.getParameter("OBJECT_DETAILS", "HIT_" + n).getFloatData());
				addAll(lstHand, m_analysisResults.getParameter("OBJECT_DETAILS", "CONTACT_HAND_" + n).getFloatData());
				addAll(lstDistractors, m_analysisResults.getParameter("OBJECT_DETAILS", "DISTRACTOR_" + n).getFloatData());
			}
		}
		
		DrawingCanvas canvas = createObjectHitImage();
        Dimension dim = getSizeInPixels();
        canvas.paint(dim.width, dim.height, g);

	}
	
	private DrawingCanvas createObjectHitImage()
	{
		DrawingCanvas canvas = new DrawingCanvas();
        
        Plot plot = new Plot(new Rectangle2D.Double(0.085, 0.1, 0.87, 0.7));
        plot.setRealXLimits(0, 1);
        plot.setRealYLimits(0, 1);
        canvas.add(plot);

        plot.setBorderWidth(0.008);
        
        double[] colEdges = new double[11];
        
        // rowStepExtra is 8% of a row. Each cell is drawn that much taller than its row, so it
        // overlaps the cell above it.
        double colWidth = 1.0 / nREQUIRED_BIN_COUNT, rowStep = 1.0 / nREQUIRED_OBJECTS_PER_BIN, rowStepExtra = rowStep * 8.0 / 100.0;
        for (int n = 0; n < colEdges.length; n++)
        	colEdges[n] = colWidth * n;
        
        // Each entry is the top of the next free cell in that column. It starts at 1.0 and drops
        // by rowStep per object, so objects stack downward in list order.
        double[] currentRowLoc = new double[nREQUIRED_BIN_COUNT];
        Arrays.fill(currentRowLoc, 1.0);        
        for (int n = 0; n < lstBins.size(); n++)
        {
        	// The bin arrives as a float and is truncated, so it must fall in 0–9 to index
        	// colEdges and currentRowLoc.
        	int bin = (int)((double)lstBins.get(n));
        	Color c = MISS_COLOUR;
        	// Both comparisons unbox the Double. A hit of zero leaves the cell white.
        	if (lstHits.get(n) != 0)
        	{
        		if (lstHand.get(n) == RIGHT)
        			c = RIGHT_HIT_COLOUR;
        		else
        			c = LEFT_HIT_COLOUR;
        	}
        	plot.add(new PlotRect(new Rectangle2D.Double(colEdges[bin], currentRowLoc[bin] - rowStep, colWidth, rowStep + rowStepExtra), c));
        	currentRowLoc[bin] -= rowStep;
        }
                
        //Add middle line
        plot.add(new PlotLine(new Line2D.Double(0.5, 0, 0.5, 1), 0.005));
        
        //Add Y-axis label
        canvas.add(new PlotText("object.number", new Point2D.Double(0.03, plot.getCenterY()), 0.09, -90));
        
        //Add X-axis label
        canvas.add(new PlotText("location.cm", new Point2D.Double(plot.getCenterX(), 0.95), 0.09));
        
        //Create transition lines
        drawBiasLines(canvas, plot);
                
        // Example: a screen width of 1.6 gives 160 cm and 16 cm columns, with the first centre at
        // -72. The labels then run -72, -56 … 72.
        double screenWidthCM = getScreenWidth() * 100, colWidthCM = screenWidthCM / nREQUIRED_BIN_COUNT;
        double startLocCM = -(screenWidthCM / 2) + (colWidthCM / 2);
        
        for (int n = 0; n < nREQUIRED_BIN_COUNT; n++)
        {
        	String strLocCM = Long.toString(Math.round(startLocCM + (colWidthCM * n)));
        	plot.addXAxisTick(colEdges[n] + colWidth / 2.0, 0.002, 0.04, new Plot.SIDE[]{Plot.SIDE.TOP});
        	plot.addXAxisTick(colEdges[n] + colWidth / 2.0, 0.002, 0.04, new Plot.SIDE[]{Plot.SIDE.BOTTOM}, strLocCM, 0.115);
        }
        
        // Ticks sit at the bottom of every fifth row and are labelled 5 to 30. The label 30 lands
        // at 0, the plot's bottom edge.
        double curLoc = 1.0 - (rowStep * 5);        
        for (int n = 5; n <= 30; n += 5)
        {
        	String strBall = Integer.toString(n);
        	plot.addYAxisTick(curLoc, 0.008, 0.01, new Plot.SIDE[]{Plot.SIDE.LEFT, Plot.SIDE.RIGHT}, strBall, 0.115);
        	curLoc -= rowStep * 5;
        }
        
        return canvas;
	}
	
	private void addAll(ArrayList<Double> al, double[] data)
	{
		for (double d : data)
			al.add(d);
	}
	
	private void drawBiasLines(DrawingCanvas canvas, Plot plot)
	{
		double handTransitionM = m_analysisResults.getParameter("SET_FEATURES", "HAND_TRANSITION").getFloatData()[0];
		double missBiasM = m_analysisResults.getParameter("SET_FEATURES", "MISS_BIAS").getFloatData()[0];
		
		double width = getScreenWidth();
		
		// A value measured from the screen centre, in screen-width units, maps to a plot fraction.
		// For example, 0.16 on a 1.6-wide screen gives 0.6.
		double transitionLoc = 0.5 + (handTransitionM / width);
        BasicStroke transitionStroke = new BasicStroke(0.005f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[]{0.05f}, 0f);
        BasicStroke transitionStroke2 = new BasicStroke(0.01f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[]{0.012f, 0.01f}, 0f);
        plot.add(new PlotLine(new Line2D.Double(transitionLoc, 0, transitionLoc, 1), transitionStroke, Color.BLACK));
        // A legend sample is drawn in canvas coordinates with its own thicker dash, just left of
        // its label.
        canvas.add(new PlotLine(new Line2D.Double(0.6, 0.05, 0.63, 0.05), transitionStroke2, Color.BLACK));
        canvas.add(new PlotText("hand.transition", new Point2D.Double(0.70, 0.05), 0.065));
        
        // Uses the same mapping as the transition line, but with a different dash pattern so the
        // two lines can be told apart.
        double missBiasLoc = 0.5 + (missBiasM / width);
        BasicStroke biasStroke = new BasicStroke(0.005f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[]{0.01f, 0.02f}, 0f);
        BasicStroke biasStroke2 = new BasicStroke(0.01f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[]{0.0035f, 0.005f}, 0f);
        plot.add(new PlotLine(new Line2D.Double(missBiasLoc, 0, missBiasLoc, 1), biasStroke, Color.BLACK));
        canvas.add(new PlotLine(new Line2D.Double(0.82, 0.05, 0.85, 0.05), biasStroke2, Color.BLACK));
        canvas.add(new PlotText("miss.bias", new Point2D.Double(0.89, 0.05), 0.065));
	}
	
	private double getScreenWidth()
	{
		// Elements 0 and 2 are taken as the left and right edges. The result is in the same units
		// as HAND_TRANSITION and MISS_BIAS.
		double[] bounds = m_analysisResults.getParameter("SET_FEATURES", "SCREEN_BOUNDS").getFloatData();
		double left = bounds[0], right = bounds[2];
		return right - left;
	}
}
