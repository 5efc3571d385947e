/*
 * Computes one processing-rate value for an exam. Correctly handled objects are binned per frame:
 * avoided distractors at their end frame, and scored targets at their first contact. The binned
 * series is then smoothed with a Gaussian. A saturating exponential is fitted up to the frame by
 * which DESIRED_OBJECT objects should have dropped, and the curve's value at that frame is stored.
 * addObjectProcessingRate runs the steps in order, and each step leaves its output in fields that
 * the next step reads. If the primary fit throws, a slope-based form is tried; if that also fails,
 * NaN is stored.
 */
package com.raldavel.analysis.objecthit;

import com.raldavel.analysis.graphing.DrawingCanvas;
import com.raldavel.analysis.graphing.Plot;
import com.raldavel.analysis.graphing.PlotGraphLine;
import com.raldavel.analysis.graphing.PlotPoint;
import com.raldavel.analysis.utils.AnalysisConstants;
import com.raldavel.exam.Exam;
import com.raldavel.exam.Parameter;
import com.raldavel.exam.Trial;
import com.raldavel.util.Log;
import com.raldavel.util.collections.BKINArrayList;
import com.raldavel.util.math.ArrayOps;
import com.raldavel.util.math.PDF;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresProblem;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;
import org.apache.commons.math3.fitting.leastsquares.MultivariateJacobianFunction;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.util.Pair;

class ProcessingRateCalculator implements AnalysisConstants
{
	private Exam m_Exam;
	/**
	 * Objects in order. The first element's startFrame sets where the binned series begins.
	 */
	private BKINArrayList<Ball> m_lstBallInOrder;
	private double[] m_correctlyProcessedObjectBins;
	private double[] m_yCorrectlyProcessedRate;
	/**
	 * These are the fitted height and curvature. Both are NaN when both fits fail.
	 */
	private double m_fMaxHeight, m_fCurvature;
	private int m_nBinOfInterest;
	/**
	 * This is the minimum object count needed for a value, and also the drop total solved for in
	 * getTimeForCurveFit.
	 */
	private static final int DESIRED_OBJECT = 240;
	
	/**
	 * The SD is in seconds and is converted to samples by the frame rate. The width is fixed at
	 * construction as 8 × SD, so changing the SD later does not resize the kernel.
	 */
	private double GAUSSIAN_SD = 1.0, GAUSSIAN_WIDTH = GAUSSIAN_SD * 8.0;
	
	private Parameter.ParameterName m_parameterName = ObjectHitAndAvoidAnalysis.ObjectHitAvoidResult.OBJECT_PROCESSING_RATE;
	
	ProcessingRateCalculator(Exam exam, BKINArrayList<Ball> lstBallInOrder)
	{
		m_Exam = exam;
		m_lstBallInOrder = lstBallInOrder;
	}
	
	void addObjectProcessingRate(Trial results)
	{
		// With fewer objects, NaN is recorded and no fitting is done.
		if (m_lstBallInOrder.size() < DESIRED_OBJECT)
		{
			setParameter(results, Double.NaN);
			return;
		}
				
		binCorrectlyProcessedObjects();
		smoothCorrectlyProcessedRate();
		fitOptimalGrowthCurve();
		
		// m_fMaxHeight is in height form after either fit, because the alternate fit stores a / m,
		// so the primary formula serves both.
		double[] curve = optimalGrowthCurve(new double[]{m_nBinOfInterest}, m_fMaxHeight, m_fCurvature);
		setParameter(results, curve[0]);
	}

	private void binCorrectlyProcessedObjects()
	{
		Trial mainTrial = m_Exam.getTrial(0);
		int binCount = mainTrial.getFrameCount();
		double frameRate = mainTrial.getFrameRate();
		int[] allObjectBins = new int[binCount];
		double[] correctlyProcessedObjectBins = new double[binCount];
		
		// Each event adds frameRate rather than 1, so a bin reads as events per second. At 100 Hz,
		// one event in a frame contributes 100.
		for(Ball ball : m_lstBallInOrder)
		{
			if(ball.bDistractor && !ball.bContacted){
				correctlyProcessedObjectBins[ball.endFrame] += frameRate;
			} else if (!ball.bDistractor && ball.didTargetScore()){
				correctlyProcessedObjectBins[ball.nFirstContactFrame] += frameRate;
			}
			
			if (!ball.bContacted)
				allObjectBins[ball.endFrame]++;
			else
				allObjectBins[ball.nFirstContactFrame]++;
		}
		// Drops the frames before the first object started, so index 0 of the series is that start
		// frame.
		int firstFrame = m_lstBallInOrder.get(0).startFrame;
		m_correctlyProcessedObjectBins = new double[binCount - firstFrame];
		System.arraycopy(correctlyProcessedObjectBins, firstFrame, m_correctlyProcessedObjectBins, 0, m_correctlyProcessedObjectBins.length);
		double timeShouldObjFound = getTimeForCurveFit(mainTrial);
		// Frame at which the fit stops and the curve is evaluated.
		m_nBinOfInterest = mainTrial.convertTimeToFrame(timeShouldObjFound);
	}
	
	private double getTimeForCurveFit(Trial trial)
	{
		//Solve quadratic from 1/2 * a * x^2 + (r1 - a/2) * x = DESIRED_OBJECT
		double startRate = (float)trial.getParameter("TP_TABLE", "INIT_DROP_RATE").getFloatData()[0];
		double rateInc = (float)trial.getParameter("TP_TABLE", "DROP_RATE_INC").getFloatData()[0];
				
		// Cumulative drops after x seconds, with start rate r1 and increase a, give this
		// quadratic; e.g. r1=1, a=0.1 yields x≈60.4 s. A rateInc of 0 makes A zero, which leaves
		// the linear case B * x + C = 0.
		double A = rateInc / 2.0, B = startRate - (rateInc / 2.0), C = -DESIRED_OBJECT;
		if (A == 0.0)
			return -C / B;
		// When A > 0 and C < 0, the discriminant exceeds B², so the + root is the single positive
		// time.
		return (-B + Math.sqrt(B * B - 4.0 * A * C)) / (2.0 * A);
	}
	
	private void smoothCorrectlyProcessedRate()
	{
		// At 100 Hz the SD is 100 samples and the kernel spans offsets from -400 to about +400.
		double sampleSD = GAUSSIAN_SD * m_Exam.getFrameRate(), sampleWidth = GAUSSIAN_WIDTH * m_Exam.getFrameRate();
		double[] normalConvolve = PDF.normPDF(0.0, sampleSD, ArrayOps.range(-sampleWidth / 2.0, sampleWidth / 2.0 + 1.0, 1.0));
		// The sampled normal PDF sums to about 1, which keeps the smoothed series in events per
		// second.
		m_yCorrectlyProcessedRate = ArrayOps.convolve(m_correctlyProcessedObjectBins, normalConvolve, true);
	}
	
	private void fitOptimalGrowthCurve()
	{
		// Takes the series from index 0 to m_nBinOfInterest inclusive. Arrays.copyOf pads with
		// zeros if that index runs past the end.
		double[] yCorrectlyProcessedTo80Perc = Arrays.copyOf(m_yCorrectlyProcessedRate, m_nBinOfInterest + 1);
		double[] xBinTimes = ArrayOps.range(m_nBinOfInterest + 1);
		
		// Model y = H(1 − e^(−kx)). The Jacobian columns are ∂y/∂H = 1 − e^(−kx) and ∂y/∂k =
		// H·x·e^(−kx).
		MultivariateJacobianFunction growthCurve = point ->{
			double fMaxHeight = point.toArray()[0];
			double fCurvature = point.toArray()[1];
			RealVector vec = new ArrayRealVector(optimalGrowthCurve(xBinTimes, fMaxHeight, fCurvature));
			RealMatrix jacobian = new Array2DRowRealMatrix(xBinTimes.length, 2);
			for(int n = 0; n < xBinTimes.length; n++)
			{
				double term = Math.exp(-fCurvature * xBinTimes[n]);
				jacobian.setEntry(n, 0, (1 - term));
				jacobian.setEntry(n, 1, fMaxHeight * term * xBinTimes[n]);
			}
			return new Pair<RealVector, RealMatrix>(vec, jacobian);
		};
		
		// Starts from H = 2 and k = 1. Exceeding 100 evaluations or iterations throws, which falls
		// through to the catch.
		LeastSquaresProblem problem = new LeastSquaresBuilder().start(new double[]{2, 1.0}).target(yCorrectlyProcessedTo80Perc)
										.lazyEvaluation(false).maxEvaluations(100).maxIterations(100).model(growthCurve).build();
		LevenbergMarquardtOptimizer optimizer = new LevenbergMarquardtOptimizer();
		try{
			LeastSquaresOptimizer.Optimum optimum = optimizer.optimize(problem);
			m_fMaxHeight = optimum.getPoint().getEntry(0);
			m_fCurvature = optimum.getPoint().getEntry(1);
		} catch(Exception ex){
			Log.get().warn("Error calculating Processing Rate for " + m_Exam.getFile().getName(), ex);
			// Refits the same data with the alternate form instead of leaving the fields unset.
			fitOptimalGrowthCurveAltMethod();
		}
	}
	
	private void fitOptimalGrowthCurveAltMethod()
	{
		double[] yCorrectlyProcessedTo80Perc = Arrays.copyOf(m_yCorrectlyProcessedRate, m_nBinOfInterest + 1);
		double[] xBinTimes = ArrayOps.range(m_nBinOfInterest + 1);
		
		// Model y = (a/m)(1 − e^(−mx)), where a is the initial slope at x = 0. The first Jacobian
		// column is (1 − e^(−mx))/m.
		MultivariateJacobianFunction growthCurve = point ->{
			double fSlope = point.toArray()[0];
			double fCurvature = point.toArray()[1];
			RealVector vec = new ArrayRealVector(optimalGrowthCurveAltMethod(xBinTimes, fSlope, fCurvature));
			RealMatrix jacobian = new Array2DRowRealMatrix(xBinTimes.length, 2);
			for(int n = 0; n < xBinTimes.length; n++)
			{	
				double term = Math.exp(-fCurvature * xBinTimes[n]);
				jacobian.setEntry(n, 0, 1 / fCurvature * (1 - term));
				
				// Quotient-rule derivative with respect to m: −a/m²·(1 − e^(−mx)) +
				// (a/m)·x·e^(−mx).
				double dydm = (-fSlope / (fCurvature * fCurvature) * (1 - term)) + ((fSlope / fCurvature) * term * xBinTimes[n]);
				jacobian.setEntry(n, 1,dydm);
			}
			return new Pair<RealVector, RealMatrix>(vec, jacobian);
		};
		
		LeastSquaresProblem problem = new LeastSquaresBuilder().start(new double[]{2, 1.0}).target(yCorrectlyProcessedTo80Perc)
										.lazyEvaluation(false).maxEvaluations(100).maxIterations(100).model(growthCurve).build();
		LevenbergMarquardtOptimizer optimizer = new LevenbergMarquardtOptimizer();
		try{
			LeastSquaresOptimizer.Optimum optimum = optimizer.optimize(problem);
			double fSlope = optimum.getPoint().getEntry(0);
			double fCurvature = optimum.getPoint().getEntry(1);
			m_fCurvature = fCurvature;
			// Converts back to height form, with H = a / m, so that addObjectProcessingRate can
			// use optimalGrowthCurve.
			m_fMaxHeight = fSlope / fCurvature;
		} catch(Exception ex){
			Log.get().warn("Error calculating Processing Rate using alternate method for " + m_Exam.getFile().getName(), ex);
			// NaN here makes the evaluated curve, and therefore the stored parameter, NaN.
			m_fMaxHeight = Double.NaN;
			m_fCurvature = Double.NaN;
		}
	}
	
	private void setParameter(Trial results, double value)
	{
		// Recorded under SET_FEATURES with the name taken from m_parameterName.
		results.addParameter("SET_FEATURES", new Parameter(m_parameterName, value, "The rate of correctly processed objects at 80% of task completion."));
	}
	
	private double[] optimalGrowthCurve(double[] inputs, double maxHeight, double curvature)
	{
		double[] result = new double[inputs.length];
		for(int n = 0; n < result.length; n++)
			result[n] = maxHeight * (1 - Math.exp(-curvature * inputs[n]));
		return result;
	}
	
	private double[] optimalGrowthCurveAltMethod(double[] inputs, double a, double m)
	{
		double[] result = new double[inputs.length];
		for(int n = 0; n < result.length; n++)
			result[n] = (a / m) * (1 - Math.exp(-m * inputs[n]));
		return result;
	}

	private void graphRate(double maxHeight, double curvature)
	{
		// Opens a window showing the smoothed series in blue, the fitted primary curve in red, and
		// the evaluated point in magenta, with Y fixed to 0–5 and the SD in the title.
		double[] xtimes = ArrayOps.range(m_yCorrectlyProcessedRate.length);
		DrawingCanvas canvas = new DrawingCanvas();
		Plot plot = new Plot(new Rectangle2D.Double(0.05, 0.05, 0.9, 0.9));
		canvas.add(plot);
		
		plot.add(new PlotGraphLine(xtimes, m_yCorrectlyProcessedRate, 0.001, Color.BLUE));
		plot.add(new PlotGraphLine(xtimes, optimalGrowthCurve(xtimes, maxHeight, curvature), 0.001, Color.RED));
		
		double[] pt = optimalGrowthCurve(new double[]{m_nBinOfInterest}, maxHeight, curvature);
		plot.add(new PlotPoint(new Point2D.Double(m_nBinOfInterest, pt[0]), Color.MAGENTA));
		plot.setRealYLimits(0.0, 5.0);
		canvas.show("Primary method - " + GAUSSIAN_SD, 1024, 512);
	}
	
	private void graphRateAltMethod(double a, double m)
	{
		// Same plot as graphRate, but the red curve and the magenta point come from the
		// slope-based form with parameters a and m.
		double[] xtimes = ArrayOps.range(m_yCorrectlyProcessedRate.length);
		DrawingCanvas canvas = new DrawingCanvas();
		Plot plot = new Plot(new Rectangle2D.Double(0.05, 0.05, 0.9, 0.9));
		canvas.add(plot);
		
		plot.add(new PlotGraphLine(xtimes, m_yCorrectlyProcessedRate, 0.001, Color.BLUE));
		plot.add(new PlotGraphLine(xtimes, optimalGrowthCurveAltMethod(xtimes, a, m), 0.001, Color.RED));
		
		double[] pt = optimalGrowthCurveAltMethod(new double[]{m_nBinOfInterest}, a, m);
		plot.add(new PlotPoint(new Point2D.Double(m_nBinOfInterest, pt[0]), Color.MAGENTA));
		plot.setRealYLimits(0.0, 5.0);
		canvas.show("Alt method - " + GAUSSIAN_SD, 1024, 512);
	}

}
