package com.raldavel.analysis.ballonbar;

import com.raldavel.analysis.ImageCreator;
import com.raldavel.analysis.graphing.DrawingCanvas;
import com.raldavel.analysis.graphing.Plot;
import com.raldavel.analysis.graphing.PlotCircle;
import com.raldavel.analysis.graphing.PlotGraphLine;
import com.raldavel.analysis.graphing.PlotRect;
import com.raldavel.analysis.graphing.PlotText;
import com.raldavel.exam.Exam;
import com.raldavel.exam.PositionData;
import com.raldavel.exam.Trial;
import com.raldavel.resources.ReportStrings;
import com.raldavel.util.Arm;
import com.raldavel.util.Log;
import com.raldavel.util.math.ArrayMath;
import com.raldavel.util.math.ArrayOps;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;

/** 
 * Creates an image of the pt movement for Ball on Bar
 */

public class BallOnBarImage extends ImageCreator
{
	/** Width of the image in meters */
	private static final double m_fImageWidthM = 0.8;
	
	/** Height of the image in meters */
	private static final double m_fImageHeightM = 0.38;
	
	/** Targets */
	private ArrayList<PlotCircle> m_alTargets;
	
	/** All trials to analyze */
	private ArrayList<Trial> m_alTrails;

	/** Number of columns we expect to see in the image (if less known trails they will be blank */
	private static final int EXPECTED_TRIALS = 3;

	/**
	 * Constructor
	 */
	
	BallOnBarImage() { }
	
	/**
	 * Before painting call method
	 */
	
	protected void setup(Exam exam, Trial analysisResults)
	{
		// paint reads m_alTrails, so setup must run before paint.
		super.setup(exam, analysisResults);
		
		// Setup to paint
		m_alTrails = BallOnBarAnalysis.getTrialsToAnalyze(exam);
	}
	
	// One panel per expected trial, each with the aspect ratio of the plotted area
	public Dimension getSizeInPixels()
	{
		int iImageHeight = 400;
		// Each panel keeps the aspect ratio of the plotted area: 400 * 0.8 / 0.38 = 842.1, rounded
		// to 842 pixels. With three panels the full width is 2526.
		int iImageWidth = (int) Math.round(iImageHeight * m_fImageWidthM / m_fImageHeightM);
		iImageWidth *= EXPECTED_TRIALS;
		
		return new Dimension(iImageWidth, iImageHeight);
	}
	@Override
	
	public void paint(Graphics2D g)
	{
		// Rebuilt on every paint. findCenter and addTargets read m_alTargets, so it must be set
		// before any panel is created.
		m_alTargets = createTargets();
		
		Dimension dim = getSizeInPixels();
		// Splits the width back into panels, for example 2526 / 3 = 842.
		int iPlotWidth = (int) Math.round(dim.width / (double) EXPECTED_TRIALS);

		for (int n = 0; n < EXPECTED_TRIALS; n++)
		{
			// Slots past the available trials get null. Such a panel shows only the border,
			// targets, scale bar and title.
			Trial trial = (n < (m_alTrails.size() )) ? m_alTrails.get(n) : null;
			DrawingCanvas trialImage = createTrialImage(trial, n + 1);
			// Each panel is painted from the saved origin. The translate then moves the next panel
			// one panel width to the right, and the shift adds up across iterations.
			AffineTransform trans = g.getTransform();
			
			trialImage.paint(iPlotWidth, dim.height, g);
			
			g.setTransform(trans);
			g.translate(iPlotWidth, 0);
		}
	}
	
	//Paint trial image
	private DrawingCanvas createTrialImage(Trial trial, int iTrialIndex)
	{
		//Create the plot
		DrawingCanvas canvas = new DrawingCanvas();
		// Every trial panel has its own canvas and plot. Panels share only the target circles.
		Plot plot = new Plot(new Rectangle2D.Double(0.005, 0.005, 0.99, 0.99));
		plot.setBorderWidth(0.005f);
		canvas.add(plot);

		double fLineWidth = 0.002;
		int iDecimateAmount = 10;
		if (trial != null)
		{
			// Plot Left
			PositionData data = trial.getPositionData(Arm.LEFT);
			// The translation below is applied to the result of copy(), not to the object returned
			// by getPositionData.
			data = data.copy();
			
			// Translate to the Left
			data.translate(new Point2D.Double(-0.080, 0.0));
			
			PlotGraphLine plotline = positionDataToPlot(data, iDecimateAmount, fLineWidth);
			plotline.setColor(Color.BLUE);
			plot.add(plotline);
	
			// Plot Right
			data = trial.getPositionData(Arm.RIGHT);
			data = data.copy();
			// Both arms are drawn 0.08 m off their recorded x position, left by -0.08 and right by
			// +0.08. This puts the two traces 0.16 m further apart than recorded.
			data.translate(new Point2D.Double(0.080, 0.0));
			plotline = positionDataToPlot(data, iDecimateAmount, fLineWidth);
			plotline.setColor(Color.RED);
			plot.add(plotline);
			
			// Plot the ball (if we have it)
			ArrayList<BallOnBarAnalysis.Reach> alReaches = BallOnBarAnalysis.extractAnalyzableTime(trial);
			for (BallOnBarAnalysis.Reach reach : alReaches)
			{
				double[] fBallX = reach.m_subTrial.getKinematics("x_ball_pos").getValues();
				double[] fBallY = reach.m_subTrial.getKinematics("y_ball_pos").getValues();
	
				// Uses the same decimation factor as the arm traces, so ball and hand lines have
				// matching sample density.
				fBallX = ArrayOps.decimate(fBallX, iDecimateAmount);
				fBallY = ArrayOps.decimate(fBallY, iDecimateAmount);
				plotline = new PlotGraphLine(fBallX, fBallY, fLineWidth);
				plotline.setColor(new Color(128, 128, 128));
				float[] dash1 = { 5f, 10f };	// Dashed line
				// The dash array alternates 5 units drawn and 10 units blank, starting at phase 0.
				// The stroke width matches fLineWidth.
				plotline.setStroke(new BasicStroke(0.002f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.f, dash1, 0.f));
				plot.add(plotline);
			}
		}
		
		addTargets(plot);
	
		// Center the plot limits on the targets
		Point2D center = findCenter();
		// The x window is 0.8 m wide (m_fImageWidthM) and centred on the targets.
		double xMax = center.getX() + 0.400;
		plot.setRealXLimits(center.getX() - 0.400, xMax);
		
		// The y window is 0.38 m tall (2 * 0.19, m_fImageHeightM) and centred 0.06 m below the
		// targets. For a centre y of 0.10 it spans -0.15 to 0.23.
		double yMin = center.getY() - 0.060 - 0.190;
		plot.setRealYLimits(yMin, center.getY() - 0.060 + 0.190);
		
		//Draw 10 cm scale graph line
		double x1 = xMax - 0.120;
		double x2 = xMax - 0.02; 
		double y = yMin + 0.02;
		// The bar runs from xMax - 0.12 to xMax - 0.02, so it is 0.10 m long to match the 10 cm
		// label. It sits 0.02 m above the bottom limit.
		PlotGraphLine plotLine = new PlotGraphLine(new double[] { x1, x2 }, new double[] { y, y }, 0.005);		
		plotLine.setColor(Color.BLACK);
		plot.add(plotLine);
		
		//Add text scale to down-right
		PlotText text = new PlotText("10" + ReportStrings.getString("units.cm"), new Point2D.Double(0.9, 0.88), 0.08);
		canvas.add(text);
		
		//Background rectangle for the trial title
		PlotRect plotRect = new PlotRect(0.35, 0.88, 0.33, 0.07, Color.white, Color.WHITE, 0.0, true);
		canvas.add(plotRect);
		
		//Print text trial num to top-middle	
		String strTrial = ReportStrings.getString("bob.trial.num", iTrialIndex);

		text = new PlotText(strTrial, new Point2D.Double(0.5, 0.9), 0.14, 0);
		canvas.add(text);
		
		return canvas;
	}
	
	/**
	 * Find the center between the targets
	 * @return Average position of the targets
	 */
	
	private Point2D findCenter()
	{
		// These are running sums despite the names. With no targets both sums are 0, and the
		// double division gives NaN for both coordinates.
		double minx = 0;
		double miny = 0;
		
		for (PlotCircle target : m_alTargets)
		{
			Point2D pt = target.getCenter();

			minx += pt.getX();
			
			miny += pt.getY();
		}

		return new Point2D.Double(minx / m_alTargets.size(), miny / m_alTargets.size());
	}

	/**
	 * Add our targets to the plot
	 * @param plot The plot
	 */
	
	private void addTargets(Plot plot)
	{
		for (PlotCircle target : m_alTargets)
		{
			plot.add(target);
		}		
	}
	
	/**
	 * Create the targets that outline the area the subject is supposed to go
	 * @return Up to four targets
	 */
	
	private ArrayList<PlotCircle> createTargets()
	{
		//Get the target table
		int iStart = m_exam.getCommonInfo().getParameter("TP_TABLE", "TARGET").getIntData()[0];

		//Get the target positions
		double[] x = m_exam.getCommonInfo().getParameter("TARGET_TABLE", "X_GLOBAL").getFloatData();
		// Targets are the rows of TARGET_TABLE starting at the first TP_TABLE TARGET entry.
		double[] y = m_exam.getCommonInfo().getParameter("TARGET_TABLE", "Y_GLOBAL").getFloatData();
		
		//Get the radii
		double[] radii = null;
		
		if (m_exam.getCommonInfo().containsParameter("TARGET_TABLE", "RADIUS"))
		{
			radii = m_exam.getCommonInfo().getParameter("TARGET_TABLE", "RADIUS").getFloatData();
		} else
		{
			if (m_exam.getCommonInfo().containsParameter("TARGET_TABLE", "PROP1"))
			{
				// Convert cm to m
				radii = m_exam.getCommonInfo().getParameter("TARGET_TABLE", "PROP1").getFloatData();
				// PROP1 holds centimetres. For example 2.0 becomes a 0.02 m radius.
				radii = ArrayMath.operation(radii, 100.0, ArrayMath.OP.DIVIDE);
			} else
			{
				Log.get().warn("Could not find target radius for Ball on Bar analysis. Using 1cm.");
				radii = new double[x.length];			
				// Only entries from iStart onward get the 1 cm default. Earlier entries stay 0 but
				// are never read below.
				Arrays.fill(radii, iStart, radii.length, 0.01);
			}
		}
		
		//Create the targets
		int iNTargets = 4;
		ArrayList<PlotCircle> alTargets = new ArrayList<PlotCircle>();

		// Takes at most four consecutive rows, and fewer if the table ends first.
		for (int n = iStart; n < iStart + iNTargets && n < x.length; n++)
		{
			PlotCircle circle = new PlotCircle(new Point2D.Double(x[n], y[n]), radii[n]);
			circle.setColor(null);
			// The border width is half the radius.
			circle.setBorder(Color.BLACK, radii[n] / 2.0);
			alTargets.add(circle);
		}
		
		return alTargets;
	}
}
