/*
 * Builds the spasticity report's elbow-angle, elbow-velocity and legend images from up to two exam
 * files, one per arm. The constructor reads each file, splits its trials with
 * SpasticityAnalysis.breakUpTrials and stores them in m_hmAnalysis keyed by arm, emptying the
 * trial lists for any duration that is not in SpasticityAnalysis.EXPECTED_DURATION_SEC. The image
 * methods then read that shared map and draw each trial as a line. The static color and stroke
 * maps make one arm solid blue and the other dashed red, and the legend image uses the same
 * pairing.
 */
package com.raldavel.analysis.spasticity;

import com.raldavel.analysis.graphing.DrawingCanvas;
import com.raldavel.analysis.graphing.Plot;
import com.raldavel.analysis.graphing.PlotGraphLine;
import com.raldavel.analysis.graphing.PlotLine;
import com.raldavel.analysis.graphing.PlotText;
import com.raldavel.analysis.graphing.PlotTriangle;
import com.raldavel.analysis.spasticity.SpasticityAnalysis.SplitTrials;
import com.raldavel.database.DBFile;
import com.raldavel.exam.Exam;
import com.raldavel.exam.Trial;
import com.raldavel.resources.ReportStrings;
import com.raldavel.util.Arm;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class SpasticityReportImages {

	/**
	 * Holds one entry per arm. If both files report the same arm, the second one replaces the
	 * first.
	 */
	HashMap<Arm, SplitTrials> m_hmAnalysis = new HashMap<Arm, SplitTrials>();

	private final static HashMap<Arm, Color> m_hmLineColor = new HashMap<>();
	static {
		m_hmLineColor.put(Arm.LEFT, Color.BLUE);
		m_hmLineColor.put(Arm.RIGHT, Color.RED);
	};

	/**
	 * These stroke maps are filled by the second static block. That block runs after the stroke
	 * constants because Java runs static initializers in textual order.
	 */
	private final static HashMap<Arm, BasicStroke> m_hmLineStroke = new HashMap<Arm, BasicStroke>();
	private final static HashMap<Arm, BasicStroke> m_hmLineStrokeLegend = new HashMap<Arm, BasicStroke>();

	/**
	 * Used for both the angle and velocity images. Traces are cut off at MAX_DURATION_SEC, which
	 * is also the right edge of the x axis.
	 */
	private static Dimension IMAGE_SIZE = new Dimension(900, 900);
	private static double MAX_DURATION_SEC = 1.75;

	private static BasicStroke STRAIGHT_LINE = new BasicStroke(0.003f);
	private static BasicStroke STRAIGHT_LINE_LEGEND = new BasicStroke(0.02f);

	/**
	 * Takes the straight line's width, so the two arms differ only in dash pattern and color. The
	 * legend version does the same with the thicker legend width.
	 */
	private static BasicStroke DASH_LINE = new BasicStroke(STRAIGHT_LINE.getLineWidth(), BasicStroke.CAP_ROUND,
			BasicStroke.JOIN_ROUND, 1.0f, new float[] { 6.0f, 6.0f }, 1.0f);
	private static BasicStroke DASH_LINE_LEGEND = new BasicStroke(STRAIGHT_LINE_LEGEND.getLineWidth(),
			BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1.0f, new float[] { 10.0f, 10.0f }, 1.0f);
	static {
		m_hmLineStroke.put(Arm.LEFT, STRAIGHT_LINE);
		m_hmLineStroke.put(Arm.RIGHT, DASH_LINE);
		m_hmLineStrokeLegend.put(Arm.LEFT, STRAIGHT_LINE_LEGEND);
		m_hmLineStrokeLegend.put(Arm.RIGHT, DASH_LINE_LEGEND);
	};

	public SpasticityReportImages(DBFile arm1, DBFile arm2) {
		if (arm1 != null) {
			Exam exam = Exam.readExam(arm1);
			SplitTrials trials = SpasticityAnalysis.breakUpTrials(exam);
			m_hmAnalysis.put(arm1.getBasicExamInfo().getArm(), trials);
		}
		if (arm2 != null) {
			Exam exam = Exam.readExam(arm2);
			SplitTrials trials = SpasticityAnalysis.breakUpTrials(exam);
			m_hmAnalysis.put(arm2.getBasicExamInfo().getArm(), trials);
		}

		// Remove trials with unexpected durations
		for (SplitTrials splits : m_hmAnalysis.values()) {
			// Lists are emptied instead of having their keys removed, so the key set is not
			// changed while it is being iterated.
			for (double key : splits.m_hmFlexesByDuration.keySet()) {
				if (!SpasticityAnalysis.EXPECTED_DURATION_SEC.contains(key)) {
					splits.m_hmFlexesByDuration.get(key).clear();
				}
			}
			for (double key : splits.m_hmExtensionsByDuration.keySet()) {
				if (!SpasticityAnalysis.EXPECTED_DURATION_SEC.contains(key)) {
					splits.m_hmExtensionsByDuration.get(key).clear();
				}
			}
		}
	}

	public BufferedImage getAngleImage() {

		DrawingCanvas canvas = new DrawingCanvas();

		// Extensions go in the upper rectangle (y from .01) and flexions in the lower one (y from
		// .45). Both get the same angle limits and y ticks from handlePlotDirection.
		Plot plotExt = new Plot(new Rectangle2D.Double(.13, .01, .85, .4));
		Plot plotFlex = new Plot(new Rectangle2D.Double(.13, .45, .85, .4));
		canvas.add(plotExt);
		canvas.add(plotFlex);

		for (Arm arm : m_hmAnalysis.keySet()) {
			handlePlotDirection(plotFlex, arm, m_hmAnalysis.get(arm).getAllFlexes());
			handlePlotDirection(plotExt, arm, m_hmAnalysis.get(arm).getAllExtensions());
		}

		canvas.add(new PlotText(ReportStrings.getString("EXTENSION"), new Point2D.Double(0.86, 0.38), 0.045, 0.0));
		canvas.add(new PlotText(ReportStrings.getString("FLEXION"), new Point2D.Double(0.88, 0.48), 0.045, 0.0));

		// Draws ticks at 0.5, 1.0 and 1.5 s. The 2.0 s tick is left out because it is not below
		// 1.75. Ticks are added only to the flexion plot.
		for (double s = .5; s < MAX_DURATION_SEC; s += 0.5) {
			plotFlex.addXAxisTick(s, .005, 0.06, String.format("%.1f", s), .085);
		}

		canvas.add(new PlotText(ReportStrings.getString("elbow.angle"), new Point2D.Double(.025, .4), .04, -90));
		plotFlex.setXTitle(ReportStrings.getString("time.sec"), .11, .27);

		return canvas.createImage(IMAGE_SIZE.width, IMAGE_SIZE.height);
	}

	/**
	 * Adds one line per trial in the given color and stroke for the arm. It then sets the plot's
	 * limits and y ticks, so calling it again for the other arm just sets the same values again.
	 */
	void handlePlotDirection(Plot plot, Arm arm, ArrayList<Trial> trials) {
		
		Color lineColor = m_hmLineColor.get(arm);
		Stroke lineStroke = m_hmLineStroke.get(arm);

		for (Trial t : trials) {
			int maxFrame = t.convertTimeToFrame(MAX_DURATION_SEC);
			// The kinematics channel name is the arm's string form followed by "_ElbowAngle".
			double[] angle = t.getKinematics(arm + "_ElbowAngle").getValues();
			double time[] = t.getFrameIdxAsTimeS();

			// Keeps frames up to the one at MAX_DURATION_SEC, or all frames if the trial is
			// shorter. The time array is then cut to the same length so the x and y arrays match.
			angle = Arrays.copyOf(angle, Math.min(maxFrame, angle.length));
			time = Arrays.copyOf(time, angle.length);
			
			plot.add(new PlotGraphLine(time, angle, lineStroke, lineColor));
		}

		double minDegrees = 60;
		double maxDegrees = 155;
		plot.setRealXLimits(0, MAX_DURATION_SEC);
		// The limits are in radians, while tick labels show degrees. The loop below adds ticks at
		// 75, 90, 105, 120, 135 and 150 degrees; 60 is skipped by starting at min + 15.
		plot.setRealYLimits(Math.toRadians(minDegrees), Math.toRadians(maxDegrees));

		for (double deg = minDegrees + 15; deg < maxDegrees; deg += 15.0) {
			plot.addYAxisTick(Math.toRadians(deg), .005, 0.02, String.format("%.0f", deg), .085);
		}
	}

	public BufferedImage getVelocityImage() {
		DrawingCanvas canvas = new DrawingCanvas();
		// Uses one tall plot, so flexion and extension velocities share a single axis.
		Plot plot = new Plot(new Rectangle2D.Double(.13, .01, .85, .84));
		canvas.add(plot);

		for (Arm arm : m_hmAnalysis.keySet()) {
			Color lineColor = m_hmLineColor.get(arm);
			Stroke lineStroke = m_hmLineStroke.get(arm);

			// Go through flexions
			for (Trial t : m_hmAnalysis.get(arm).getAllFlexes()) {
				int maxFrame = t.convertTimeToFrame(MAX_DURATION_SEC);
				double[] vel = t.getKinematics(arm + "_ElbowVel").getValues();
				double time[] = t.getFrameIdxAsTimeS();
				
				vel = Arrays.copyOf(vel, Math.min(maxFrame, vel.length));
				time = Arrays.copyOf(time, vel.length);
				
				plot.add(new PlotGraphLine(time, vel, lineStroke, lineColor));
			}

			// Go through Extensions
			for (Trial t : m_hmAnalysis.get(arm).getAllExtensions()) {
				int maxFrame = t.convertTimeToFrame(MAX_DURATION_SEC);
				double[] vel = t.getKinematics(arm + "_ElbowVel").getValues();
				double time[] = t.getFrameIdxAsTimeS();
				
				vel = Arrays.copyOf(vel, Math.min(maxFrame, vel.length));
				time = Arrays.copyOf(time, vel.length);
				
				plot.add(new PlotGraphLine(time, vel, lineStroke, lineColor));
			}
		}

		// The y range is ±360 deg/s, converted to radians. Ticks run from -300 to 300 in steps of
		// 100, giving seven ticks, and 360 itself gets no tick.
		double degPerSecBounds = 360;
		double radPerSecBounds = Math.toRadians(degPerSecBounds);
		plot.setRealYLimits(-radPerSecBounds, radPerSecBounds);
		plot.setRealXLimits(0, MAX_DURATION_SEC);

		for (double s = .5; s < MAX_DURATION_SEC; s += 0.5) {
			plot.addXAxisTick(s, .005, 0.03, String.format("%.1f", s), .04);
		}
		for (double degPerS = -300; degPerS < degPerSecBounds; degPerS += 100.0) {
			plot.addYAxisTick(Math.toRadians(degPerS), .005, 0.02, String.format("%.0f", degPerS), .04);
		}

		plot.setYTitle(ReportStrings.getString("elbow.velocity"), .05, .13);
		plot.setXTitle(ReportStrings.getString("time.sec"), .05, .13);

		// Adds arrows beside the y axis that label which velocity sign is flexion and which is
		// extension.
		addFlexExtLabels(canvas, .051);

		return canvas.createImage(IMAGE_SIZE.width, IMAGE_SIZE.height);
	}

	/**
	 * Each label is paired with a short vertical line whose outer end has a triangle. The triangle
	 * at 0.02 is rotated 180° and the one at 0.82 is rotated 0°, so the two arrows point in
	 * opposite directions.
	 */
	private void addFlexExtLabels(DrawingCanvas canvas, double x) {
		canvas.add(new PlotText(ReportStrings.getString("FLEXION"), new Point2D.Double(x, 0.7), .034, -90));
		canvas.add(new PlotText(ReportStrings.getString("EXTENSION"), new Point2D.Double(x, 0.17), .034, -90));
		canvas.add(new PlotLine(new Line2D.Double(x, 0.08, x, 0.02), .005));
		canvas.add(new PlotLine(new Line2D.Double(x, 0.76, x, 0.82), .005));
		canvas.add(new PlotTriangle(new Point2D.Double(x, 0.02), 0.02, 0.02, Math.toRadians(180), Color.black,
				Color.black, 0, false));
		canvas.add(new PlotTriangle(new Point2D.Double(x, 0.82), 0.02, 0.02, Math.toRadians(0), Color.black,
				Color.black, 0, false));
	}

	public BufferedImage getLegendImage() {
		DrawingCanvas canvas = new DrawingCanvas();
		Plot plot = new Plot(new Rectangle2D.Double(0, 0, 1, 1));
		canvas.add(plot);

		// Sample lines are placed in plot units that match the 300 by 200 limits set below: the
		// left-arm line at y=150 and the right-arm line at y=50. Both use the thicker legend
		// strokes.
		plot.add(new PlotGraphLine(new double[] { 10, 90 }, new double[] { 150, 150 }, m_hmLineStrokeLegend.get(Arm.LEFT), 
				m_hmLineColor.get(Arm.LEFT)));
		plot.add(new PlotGraphLine(new double[] { 10, 90 }, new double[] { 50, 50 }, m_hmLineStrokeLegend.get(Arm.RIGHT), 
				m_hmLineColor.get(Arm.RIGHT)));
		canvas.add(new PlotText(ReportStrings.getString("left"), new Point2D.Double(.58, .25), 0.3));
		canvas.add(new PlotText(ReportStrings.getString("right"), new Point2D.Double(.61, .75), 0.3));

		plot.setRealYLimits(0, 200);
		plot.setRealXLimits(0, 300);

		// The pixel size equals the plot's real limits, so one plot unit maps to one pixel.
		return canvas.createImage(300, 200);
	}
}
