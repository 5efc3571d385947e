package com.raldavel.analysis.trails;

import com.raldavel.analysis.ImageCreator;
import com.raldavel.analysis.utils.AnalysisConstants;
import com.raldavel.display.PaintHelper;
import com.raldavel.display.VCircle;
import com.raldavel.display.VCode;
import com.raldavel.display.VCodeLabel;
import com.raldavel.display.VLine;
import com.raldavel.display.VRectangle;
import com.raldavel.exam.PositionData;
import com.raldavel.exam.Trial;
import com.raldavel.util.ImageUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * TrailImageCreator is responsible for creating a canvas and all the
 * trail trajectories for later display.
 */
public class TrailImageCreator extends ImageCreator implements AnalysisConstants {
	//labels 25 target Trail A
	private static final String[] TRAIL_A = { "1", "2", "3", "4", "5", "6", "7", "8",
		"9", "10", "11", "12", "13","14", "15","16","17","18","19","20","21","22","23","24","25" };
	
	//labels 25 target Trail B
	private static final String[] TRAIL_B = { "1", "A", "2", "B", "3", "C", "4", "D",
		  "5", "E", "6", "F", "7", "G", "8", "H", "9","I","10","J","11","K","12","L","13" };
	
	/**
	 * Both label arrays must hold at least TARGET_COUNT entries, and the target table must have at
	 * least this many rows, because every row gets a label.
	 */
	private static final int TARGET_COUNT = TRAIL_A.length;
	
	@Override
	public Dimension getSizeInPixels() {
		// The canvas is a fixed square, and the global scale transform fits the target bounds into
		// it.
		return new Dimension(1600, 1600);
	}
		
	@Override
	public void paint(Graphics2D g) {
		Trial trial = m_exam.getCommonInfo();
		
		boolean bIsTrailB = isTrailB();
		double[] targetsX = trial.getParameter("TARGET_TABLE", "X_GLOBAL").getFloatData();
		double[] targetsY = trial.getParameter("TARGET_TABLE", "Y_GLOBAL").getFloatData();
		double[] radius = trial.getParameter("TARGET_TABLE", "VRad").getFloatData();
		
		// This is the row in the target table that holds the first target. It must lie in
		// 0..TARGET_COUNT-1, or targNum below falls outside the label array.
		int nStart = m_analysisResults.getParameter("SET_FEATURES", "FIRST_TARGET").getIntData()[0];
		
		//Get Targets and color them
		ArrayList<VCode> alTargets = new ArrayList<VCode>();
		String[] strLabels = (bIsTrailB) ? TRAIL_B : TRAIL_A;
		for (int i = 0; i < TARGET_COUNT; i++) {
			//Set color depending on if it is the first target or not.
			int targetColor = ((i == nStart) ? Color.YELLOW.getRGB() : Color.GREEN.getRGB());
			// Clears the alpha byte to leave 0xRRGGBB, the same colour form used for the label
			// rectangle below.
			targetColor = targetColor & 0xFFFFFF;
			
			//Generate description based on where in trail we are. 
			int targNum = i - nStart;
			// For example, with nStart=3 and i=1, targNum is -2+25=23, so row 1 is labelled "24"
			// on Trail A.
			if (targNum < 0) {targNum = TARGET_COUNT + targNum;} //Do this to wrap around to start of TRAIL.
			
			VCodeLabel label = new VCodeLabel(strLabels[targNum], 0, (float)radius[i], 1.0f);
			alTargets.add(new VCircle(true, new Point2D.Float((float)targetsX[i], (float)targetsY[i]), targetColor, 0, 0.001f, 1.0f, label, (float)radius[i]));
		}	

		Dimension dims = getSizeInPixels(); 
		Rectangle2D.Double bounds = getBounds(alTargets);
		
		ImageUtils.setupQualityGraphics(g);
		PaintHelper paintHelper = new PaintHelper(bounds, 1.0, Color.WHITE);
		
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, dims.width, dims.height);
		
		// Scale first, then translate. The translation is then in target units, so the corner of
		// the bounds lands at the canvas origin.
		applyGlobalScaleTransform(g, new Rectangle(0, 0, dims.width, dims.height), bounds);
		
		//Translate such that (0, 0) aligns with (bounds.x, bounds.y)
		g.translate(-bounds.getX(), -bounds.getY());
		
		//Draw the targets
		for (VCode vCode : alTargets) {
			vCode.paint(g, paintHelper);
		}
		
		//Draw the trajectories
		g.setStroke(new BasicStroke(0.001f));
		g.setColor(Color.BLUE);
		// Each trial adds one path, and all of them are drawn on top of each other in the same
		// blue.
		for (Trial curTrial : m_exam.getTrials()) {
			PositionData trajectory = curTrial.getPositionData(m_exam.getActiveArm());
			GeneralPath path = positionDataToPath(trajectory);
			g.draw(path);
		}
		
		/*
		 * Draw the measurement line. This scale is constant, so it won't
		 * automatically transform with the other components, and
		 * it must be manually drawn and scaled if desired.
		 * 
		 * This line is placed near the right edge for Trail B and near the
		 * left edge otherwise, and has a width of 5cm.
		 */
		float yLoc = 0.02f; //2cm from the bottom, independent of viewport
		Point2D.Float measureLineStart = null;
		if (bIsTrailB) {
			// Starts 7.5cm left of the right edge, so the 5cm line ends 2.5cm from that edge,
			// matching the 2.5cm left margin.
			measureLineStart = new Point2D.Float((float)bounds.getWidth() - 0.075f, yLoc);
		} else {
			measureLineStart = new Point2D.Float(0.025f, yLoc); //2.5cm from left
		}
		Point2D.Float measureLineEnd = new Point2D.Float(measureLineStart.x + 0.05f, yLoc); //5cm to right
		
		// Undoes the earlier translation, so the measurement line is placed from the scaled
		// viewport origin and not from the target bounds.
		g.translate(bounds.getX(), bounds.getY());
		VLine line = new VLine(measureLineStart, measureLineEnd, Color.BLACK, 0.0025f);
		line.paint(g, paintHelper);
		
		//Label Half Way
		VCodeLabel label = new VCodeLabel("5cm", 0, 0.015f, 1.0f);
		// Placed at the line's midpoint x (start plus 2.5cm) and 1cm above the line, filled the
		// same white as the background.
		VRectangle rect = new VRectangle(true, 
				new Point2D.Float(measureLineStart.x + 0.025f, yLoc + 0.01f), 
				0xFFFFFF, 0xFFFFFF, 0.0f, 1.0f, label, 0.02f, 0.02f, 0.0f);
		rect.paint(g, paintHelper);
	}
	
	private boolean isTrailB() {
		return com.raldavel.analysis.trails.TrailAnalysis.getTrailType(m_exam.getFile()) == TrailAnalysis.TRAIL_TYPE.B;
	}
}
