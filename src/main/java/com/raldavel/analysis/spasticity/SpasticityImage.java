/*
 * Draws a two-panel image of elbow angle and elbow velocity over time for a set of flexion trials
 * and a set of extension trials. Each paint call rebuilds the canvas and replaces both plot fields
 * before plotMovements adds one black line per trial to each plot. Flexion lines are dashed and
 * extension lines solid. The time span shown comes from the first trial's movement duration plus
 * half a second, and the kinematic channels are named after the exam's active arm.
 */
package com.raldavel.analysis.spasticity;

import com.raldavel.analysis.ImageCreator;
import com.raldavel.analysis.graphing.DrawingCanvas;
import com.raldavel.analysis.graphing.Plot;
import com.raldavel.analysis.graphing.PlotGraphLine;
import com.raldavel.analysis.graphing.PlotText;
import com.raldavel.exam.Trial;
import com.raldavel.util.StringUtils;
import com.raldavel.util.math.ArrayOps;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;

public class SpasticityImage extends ImageCreator
{
	private ArrayList<Trial> m_alFlexMovement;
	private ArrayList<Trial> m_alExtensionMovement;
	private Plot m_anglePlot;
	private Plot m_velocityPlot;

	/**
	 * Both lists are kept by reference and must be non-empty, since their first trial is read to
	 * set the display duration.
	 */
	SpasticityImage(ArrayList<Trial> flexMovements, ArrayList<Trial> extMovements)
	{
		m_alFlexMovement = flexMovements;
		m_alExtensionMovement = extMovements;
	}

	@Override
	public Dimension getSizeInPixels()
	{
		return new Dimension(1600,800);
	}

	@Override
	public void paint(Graphics2D g)
	{
		// The plots are recreated on every paint, so the trial lines are never added twice to the
		// same plot.
		DrawingCanvas canvas = drawSpasticityImage();
		Dimension dim = getSizeInPixels();
		canvas.paint(dim.width, dim.height, g);
	}

	private DrawingCanvas drawSpasticityImage()
	{
		DrawingCanvas canvas = new DrawingCanvas();
		m_anglePlot = new Plot(new Rectangle2D.Double(0.07, 0.05, 0.4, 0.8));
		m_anglePlot.setBorderWidth(0.005f);
		canvas.add(m_anglePlot);
		m_velocityPlot = new Plot(new Rectangle2D.Double(0.58, 0.05, 0.4, 0.8));
		m_velocityPlot.setBorderWidth(0.005f);
		canvas.add(m_velocityPlot);

		// flexion movements dashed, extension movements solid
		plotMovements(m_alFlexMovement, new BasicStroke(0.002F,BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
															1f, new float[]{4f,4f},1.0f));
		plotMovements(m_alExtensionMovement, new BasicStroke(0.002F));
		// Angles are plotted in radians, so the 55 to 155 degree limits and the 60, 90, 120 and
		// 150 ticks are converted, while the labels stay in degrees.
		double minAngle = 55.0, maxAngle = 155.0;
		m_anglePlot.setRealYLimits(Math.toRadians(minAngle), Math.toRadians(maxAngle));
		for(double deg=60; deg <= 150; deg += 30)
			m_anglePlot.addYAxisTick(Math.toRadians(deg), 0.008, 0.010, Integer.toString((int)Math.round(deg)), 0.05);
		// Velocity limits of plus and minus 320 deg/s hold seven ticks, from -300 to 300 in steps
		// of 100.
		m_velocityPlot.setRealYLimits(Math.toRadians(-320), Math.toRadians(320));
		for(double deg=-300; deg <= 300; deg += 100)
			m_velocityPlot.addYAxisTick(Math.toRadians(deg), 0.008, 0.010, Integer.toString((int)(deg)), 0.05);

		canvas.add(new PlotText("Elbow velocity (deg/s)", new Point2D.Double(0.53, m_velocityPlot.getCenterY()), 0.04, -90.0));
		canvas.add(new PlotText("Elbow angle (deg)", new Point2D.Double(0.015, m_anglePlot.getCenterY()), 0.04, -90.0));
		canvas.add(new PlotText("Time (s)", new Point2D.Double(0.25, 0.95), 0.05));
		canvas.add(new PlotText("Time (s)", new Point2D.Double(0.77, 0.95), 0.05));

		// X ticks follow the first flexion trial, so a 1.2 s movement gives a 1.7 s span with
		// ticks at 0.5, 1.0 and 1.5.
		for(double t=0.5; t < getDisplayDurationSec(m_alFlexMovement.get(0)); t += 0.5)
		{
			m_anglePlot.addXAxisTick(t, 0.008, -0.04, StringUtils.formatNumber("%.1f", t), 0.06);
			m_velocityPlot.addXAxisTick(t, 0.008, -0.04, StringUtils.formatNumber("%.1f", t), 0.06);
		}
		return canvas;
	}

	private void plotMovements(ArrayList<Trial> alTrials, Stroke stroke)
	{
		double displayDurationSec = getDisplayDurationSec(alTrials.get(0));
		// The frame count of the first trial in the list caps every trial in that list.
		int frameCount = alTrials.get(0).convertTimeToFrame(displayDurationSec);
		for(Trial t:alTrials)
		{
			double[] values = t.getKinematics(m_exam.getActiveArm() + "_ElbowAngle").getValues();
			if (values.length > frameCount)
				values = Arrays.copyOf(values, frameCount);
			// The time axis is cut to the angle length and is also used for the velocity line.
			double[] x = Arrays.copyOf(t.getFrameIdxAsTimeS(), values.length);
			// ArrayOps.filter runs after truncation, so it only sees the displayed samples.
			values = ArrayOps.filter(t.getFrameRate(), values);
			m_anglePlot.add(new PlotGraphLine(x, values, stroke, Color.BLACK));
			values = t.getKinematics(m_exam.getActiveArm() + "_ElbowVel").getValues();
			if (values.length > frameCount)
				values = Arrays.copyOf(values, frameCount);
			values = ArrayOps.filter(t.getFrameRate(), values);
			m_velocityPlot.add(new PlotGraphLine(x, values, stroke, Color.BLACK));
		}
	}

	private double getDisplayDurationSec(Trial t)
	{
		// Adds a 0.5 s margin after the movement.
		double movementDurationSec = SpasticityAnalysis.getMovementDuration(t);
		return movementDurationSec + 0.5;
	}

}
