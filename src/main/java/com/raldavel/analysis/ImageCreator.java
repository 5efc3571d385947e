/*
 * Abstract base for painting an exam's results onto a Graphics2D: subclasses report a pixel size
 * and implement paint, drawing from the exam and trial that setup stores. Helpers turn position
 * data into a path or a plot line, optionally keeping only every nth point, compute padded bounds
 * around target locations, and install a transform that maps real coordinates onto the image with
 * y growing upward.
 */
package com.raldavel.analysis;

import com.raldavel.analysis.graphing.PlotGraphLine;
import com.raldavel.display.VCode;
import com.raldavel.exam.Exam;
import com.raldavel.exam.Point3D;
import com.raldavel.exam.PositionData;
import com.raldavel.exam.Trial;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Collection;

public abstract class ImageCreator {
	protected Exam m_exam;
	protected Trial m_analysisResults;
	
	public abstract Dimension getSizeInPixels();
	
	protected void setup(Exam exam, Trial analysisResults) {
		m_exam = exam;
		m_analysisResults = analysisResults;
	}
	
	public abstract void paint(Graphics2D g);

	/**
	 * A point (x, y) maps to (scale*x, height - scale*y), so y grows up from the bottom edge; e.g.
	 * a 400-pixel-wide image over bounds 0.8 wide gives scale 500. Only width sets the scale, the
	 * bounds origin is not translated, and the new transform replaces whatever g had.
	 */
	protected AffineTransform applyGlobalScaleTransform(Graphics2D g, Rectangle imageSize, Rectangle2D globalBounds) {
		AffineTransform af = new AffineTransform();
		double width = imageSize.getWidth();
		double height = imageSize.getHeight();
		af.translate(0, height);
		double scale = width / globalBounds.getWidth();
		af.scale(scale, -scale);
		g.setTransform(af);
		return af;
	}

	protected GeneralPath positionDataToPath(PositionData positionData) {
		return positionDataToPath(positionData, 1);
	}
	protected GeneralPath positionDataToPath(PositionData positionData, int skipPoints) {
		GeneralPath path = new GeneralPath();
		Point3D[] locations = positionData.getPositions(); 
		if(locations == null || locations.length == 0)
			return path;
		// add the points:
		path.moveTo(locations[0].x, locations[0].y);
		int len = locations.length;
		// skipPoints must be at least 1, since zero never advances n; with 3 the path visits
		// indices 0, 3, 6, and the last point is included only when it falls on that stride.
		for(int n=1; n<len; n+=skipPoints) {
			path.lineTo(locations[n].x, locations[n].y);
		}
		return path;
	}
	
	
	protected PlotGraphLine positionDataToPlot(PositionData positionData, int skipPoints, double lineWidth) {
		Point3D[] locations = positionData.getPositions(); 
		if(locations == null || locations.length == 0)
			return new PlotGraphLine(new double[]{}, 0);
		
		// add the points:
		double[] x = new double[locations.length / skipPoints];
		double[] y = new double[x.length];
		int m=0;
		for(int n=0; n<locations.length && m<x.length; n+=skipPoints, m++) {
			x[m] = locations[n].x;
			y[m] = locations[n].y;
		}
		return new PlotGraphLine(x,y,lineWidth);
	}
	
	protected Rectangle2D.Double getBounds(Collection<VCode> alTargets) {
		double minX = Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double maxX = -10;
		double maxY = -10;
		for(VCode vCode : alTargets) {
			minX = Math.min(minX, vCode.getLocation().getX());
			minY = Math.min(minY, vCode.getLocation().getY());
			maxX = Math.max(maxX, vCode.getLocation().getX());
			maxY = Math.max(maxY, vCode.getLocation().getY());
		}
		
		// Pads by 0.05 on each side, so targets spanning x 0.2 to 0.6 give a rectangle starting at
		// 0.15 with width 0.5.
		return new Rectangle2D.Double(minX - 0.05, minY - 0.05, maxX - minX + 0.1, maxY - minY + 0.1);
	}
}
