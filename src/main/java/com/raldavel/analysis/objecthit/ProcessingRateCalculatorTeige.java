/*
 * Estimates a rate of correctly processed objects from an ordered ball list. It counts distractors
 * never contacted (at their end frame) and contacted non-distractors (at first contact) in time
 * bins, divides the counts by bin width to get a rate, and smooths that rate with a Gaussian
 * kernel. It then fits M(1 - e^{-alpha T}) to the first 80% of the smoothed rate and reports the
 * fitted curve at the bin 80% of the way through. addObjectProcessingRate runs these steps in
 * order because each reads fields the previous one sets, and the fit, the plot and the final value
 * all share the asymptote and curvature fields.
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

class ProcessingRateCalculatorTeige implements AnalysisConstants
{
	private Exam m_Exam;
	private BKINArrayList<Ball> m_lstBallInOrder;
	/**
	 * Filled by binCorrectlyProcessedObjects; its histogram is divided in place, so afterwards it
	 * holds rates, not raw counts.
	 */
	private TimeBinArray m_correctlyProcessedObjectBins;
	private double[] m_yCorrectlyProcessedRate;
	/**
	 * Asymptote M and curvature alpha; optimalGrowthCurve always reads these, so they are
	 * overwritten at every model evaluation during the fit and set to the optimum afterwards.
	 */
	private double m_fMaxHeight;
	private double m_fCurvature;

	private static final double FWIDTH = 20d;
	private static final double FSMOOTH = 6d;

	ProcessingRateCalculatorTeige(Exam exam, BKINArrayList<Ball> lstBallInOrder)
	{
		m_Exam = exam;
		m_lstBallInOrder = lstBallInOrder;
	}

	void addObjectProcessingRate(Trial results)
	{
		// Fewer than 240 balls records NaN and skips binning, smoothing and fitting.
		if (m_lstBallInOrder.size() < 240)
		{
			setParameter(results, Double.NaN);
			return;
		}

		binCorrectlyProcessedObjects();
		smoothCorrectlyProcessedRate();
		fitOptimalGrowthCurve();

		// With 900 bins this is round(720.0) = 720, so the curve is evaluated at the center of the
		// 721st bin, 80% of the way through the binned time span.
		int binOfInterest = (int) Math.round(0.8 * m_correctlyProcessedObjectBins.m_bins.size());
		double finalTime = m_correctlyProcessedObjectBins.m_bins.get(binOfInterest).center();
		double[] curve = optimalGrowthCurve(new double[] { finalTime });

		System.out.println("Object processing rate Teige: " + curve[0]);
		setParameter(results, curve[0]);
	}

	private void binCorrectlyProcessedObjects()
	{
		int sampleBins = 900;
		int lastBallEndFrame = m_lstBallInOrder.get(-1).endFrame;

		// Takes the latest end frame of any ball, so the last bin reaches every ball's end.
		for (Ball b : m_lstBallInOrder)
			lastBallEndFrame = Math.max(lastBallEndFrame, b.endFrame);

		Trial mainTrial = m_Exam.getTrial(0);
		// Bins start at the first ball's start frame; all frames are converted through trial 0's
		// timing.
		double firstBallStartTime = mainTrial.convertFrameToTime(m_lstBallInOrder.get(0).startFrame);
		double lastBallEndTime = mainTrial.convertFrameToTime(lastBallEndFrame);

		m_correctlyProcessedObjectBins = new TimeBinArray(firstBallStartTime, lastBallEndTime, sampleBins);

		for (Ball b : m_lstBallInOrder)
		{
			// Only two outcomes count as correct: a distractor never contacted, timed at its end
			// frame, and a non-distractor that was contacted, timed at its first contact; a time
			// outside every (start, end] bin is dropped by addValue.
			if (b.bDistractor && !b.bContacted)
				m_correctlyProcessedObjectBins.addValue(mainTrial.convertFrameToTime(b.endFrame));
			else if (!b.bDistractor && b.bContacted)
				m_correctlyProcessedObjectBins.addValue(mainTrial.convertFrameToTime(b.nFirstContactFrame));
		}

		// Dividing each count by the bin width turns counts into a rate, e.g. 2 objects in a
		// 0.5-wide bin become 4.
		for (int n = 0; n < m_correctlyProcessedObjectBins.m_arrHistogram.length; n++)
			m_correctlyProcessedObjectBins.m_arrHistogram[n] /= m_correctlyProcessedObjectBins.m_binSize;
	}

	private void smoothCorrectlyProcessedRate()
	{
		// smooth correctly processed ball rate array with Gaussian kernel
		double Fwidth = Math.round(4 * FWIDTH / 60d * 100d);
		double Fsmooth = Math.round(2d / 60d * 1200d);

		// Fwidth = round(4 * 20 / 60 * 100) = round(133.33) = 133 and Fsmooth = round(2 / 60 *
		// 1200) = 40, so the kernel is PDF.normPDF evaluated with 66.5 and 40 over a range
		// starting at 1 with step 1.
		double[] normalConvolve = PDF.normPDF(Fwidth / 2, Fsmooth, ArrayOps.range(1, Fwidth + 1, 1));
		// The smoothed series goes to its own field; the raw histogram stays in the bin array and
		// is plotted next to it.
		m_yCorrectlyProcessedRate = ArrayOps.convolve(m_correctlyProcessedObjectBins.m_arrHistogram, normalConvolve, true);
	}

	/**
	 * Fits the rate parameters by least squares according to the equation
	 * 
	 * M(1-e^{-\alpha T}) 
	 * 
	 * where M is the asymptote and \alpha is the curvature.
	 */
	private void fitOptimalGrowthCurve()
	{
		// Only the first 80% of the smoothed samples are fitted, e.g. 720 of 900, paired with the
		// same number of leading bin centers.
		double[] yCorrectlyProcessedTo80Perc = Arrays.copyOf(m_yCorrectlyProcessedRate, (int) Math.round(0.8
				* m_yCorrectlyProcessedRate.length));
		final double[] xBinTimes = Arrays.copyOf(m_correctlyProcessedObjectBins.getBinCenters(), yCorrectlyProcessedTo80Perc.length);

		MultivariateJacobianFunction growthCurve = new MultivariateJacobianFunction()
		{
			@Override
			public Pair<RealVector, RealMatrix> value(RealVector point)
			{
				// The optimizer passes the trial point [M, alpha]; storing it in the fields lets
				// optimalGrowthCurve compute the model values.
				m_fMaxHeight = point.toArray()[0];
				m_fCurvature = point.toArray()[1];

				RealVector vec = new ArrayRealVector(optimalGrowthCurve(xBinTimes));
				RealMatrix jacobian = new Array2DRowRealMatrix(xBinTimes.length, 2);

				for (int n = 0; n < xBinTimes.length; n++)
				{
					// Jacobian columns are the partial derivatives of M(1 - e^{-alpha t}): d/dM =
					// 1 - e^{-alpha t} and d/dalpha = M t e^{-alpha t}.
					jacobian.setEntry(n, 0, 1 - Math.exp(-m_fCurvature * xBinTimes[n]));
					jacobian.setEntry(n, 1, m_fMaxHeight * Math.exp(-m_fCurvature * xBinTimes[n]) * xBinTimes[n]);
				}

				return new Pair<RealVector, RealMatrix>(vec, jacobian);
			}
		};

		// The fit starts at M = 2, alpha = 1 and stops after at most 1000 evaluations or
		// iterations.
		LeastSquaresProblem problem = new LeastSquaresBuilder()
				.start(new double[] { 2d, 1d })
				.target(yCorrectlyProcessedTo80Perc)
				.lazyEvaluation(false)
				.maxEvaluations(1000)
				.maxIterations(1000)
				.model(growthCurve).build();

		LeastSquaresOptimizer.Optimum optimum = new LevenbergMarquardtOptimizer().optimize(problem);
		// Reassigned from the optimum because the fields hold whichever point was evaluated last.
		m_fMaxHeight = optimum.getPoint().getEntry(0);
		m_fCurvature = optimum.getPoint().getEntry(1);

		// Plotting runs inside every fit, so each full call to addObjectProcessingRate shows a
		// canvas.
		graphRate(m_correctlyProcessedObjectBins.getBinCenters(), m_correctlyProcessedObjectBins.m_arrHistogram, m_yCorrectlyProcessedRate);
	}

	private void setParameter(Trial results, double value)
	{
		results.addParameter("SET_FEATURES", new Parameter(ObjectHitAndAvoidAnalysis.ObjectHitAvoidResult.OBJECT_PROCESSING_RATE, value, "The rate of correctly processed objects at 80% of task completion."));
	}

	private void graphRate(double[] xtimes, double[] yraw, double[] yconvolved)
	{
		DrawingCanvas canvas = new DrawingCanvas();
		Plot plot = new Plot(new Rectangle2D.Double(0.05, 0.05, 0.9, 0.9));
		canvas.add(plot);
		// Blue smoothed rate, red fitted curve over all bin centers, and a magenta point at the
		// same 80% bin that addObjectProcessingRate reports.
		plot.add(new PlotGraphLine(xtimes, yconvolved, 0.001, Color.BLUE));
		double[] curve = optimalGrowthCurve(xtimes);
		plot.add(new PlotGraphLine(xtimes, curve, 0.001, Color.RED));

		int binOfInterest = (int) Math.round(0.8 * m_correctlyProcessedObjectBins.m_bins.size());
		double finalTime = m_correctlyProcessedObjectBins.m_bins.get(binOfInterest).center();
		double[] pt = optimalGrowthCurve(new double[] { finalTime });

		plot.add(new PlotPoint(new Point2D.Double(finalTime, pt[0]), Color.MAGENTA));

		canvas.show("Plots", 1024, 512);
	}

	/**
	 * Evaluates M(1 - e^{-alpha t}) for each input with the current fields; e.g. M = 2, alpha = 1,
	 * t = 1 gives 2(1 - 0.368) = 1.264.
	 */
	private double[] optimalGrowthCurve(double[] inputs)
	{
		double[] result = new double[inputs.length];

		for (int n = 0; n < result.length; n++)
			result[n] = m_fMaxHeight * (1 - Math.exp(-m_fCurvature * inputs[n]));

		return result;
	}
}
