/*
 * Examines elbow end angles of stretch test trials across one exo database. main collects every
 * .zip under the root, and findAllEndAngles either runs SpasticityAnalysis on each exam file and
 * caches four angle lists in angles2.dat, or reads the lists back when that file exists. It then
 * draws six histograms (flexion and extension, each as pass, time out and all) with red reference
 * lines at 65 and 145 degrees. Two cumulative-count plots then mark chosen percentiles of the
 * combined lists. Every figure is shown on screen, not saved.
 */
package com.raldavel.analysis.spasticity;

import com.raldavel.analysis.graphing.DrawingCanvas;
import com.raldavel.analysis.graphing.Histogram;
import com.raldavel.analysis.graphing.Plot;
import com.raldavel.analysis.graphing.PlotGraphLine;
import com.raldavel.analysis.graphing.PlotText;
import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.util.ImageUtils;
import com.raldavel.util.math.ArrayOps;
import com.raldavel.util.math.Percentile;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PerformEndAngleAnalysis {

	public static void main(String[] args) throws Exception {
		File root = new File("D:\\BKIN Data\\normals\\Raw DB's\\Spasticity\\Adult exo");
		List<Path> paths;
		// Files.walk descends into subfolders, and try-with-resources closes the stream.
		try (Stream<Path> walk = Files.walk(root.toPath())) {
			paths = walk.filter(path -> path.toString().endsWith(".zip"))
					.collect(Collectors.toList());
		}
		findAllEndAngles(paths);
	}

	private static void findAllEndAngles(List<Path> paths) throws Exception {
		ArrayList<Double> alFlexGood = new ArrayList<>();
		ArrayList<Double> alFlexBad = new ArrayList<>();
		ArrayList<Double> alExtGood = new ArrayList<>();
		ArrayList<Double> alExtBad = new ArrayList<>();

		File outFile = new File("angles2.dat");
		// The cache lives in the working directory, and while it exists no exam is reanalyzed, so
		// it must be deleted to recompute.
		if (!outFile.exists()) {
			int c = 0;
			for (Path p : paths) {
				System.out.println("Reviewing: " + p);
				DBFile dbf = Database.loadFile(p);
				if (!dbf.isExamFile())
					continue;
				dbf.clearAnalysis();
				SpasticityAnalysis sa = new SpasticityAnalysis(dbf);
				sa.analyze();
				// Report exams recorded anywhere other than KGH
				if (!sa.getCommonInfo().getParameter("EXPERIMENT", "LOCATION").getStringData()[0].contains("KGH"))
					System.out.printf("Ignoring non KGH: %s\n", p.toFile().getAbsolutePath());
			}
			// The write order (flex bad, flex good, ext bad, ext good) must match the read order
			// below, because ObjectInputStream returns objects in sequence.
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(outFile));
			oos.writeObject(alFlexBad);
			oos.writeObject(alFlexGood);
			oos.writeObject(alExtBad);
			oos.writeObject(alExtGood);
			oos.close();
		} else {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(outFile));
			alFlexBad = (ArrayList<Double>) ois.readObject();
			alFlexGood = (ArrayList<Double>) ois.readObject();
			alExtBad = (ArrayList<Double>) ois.readObject();
			alExtGood = (ArrayList<Double>) ois.readObject();
			ois.close();
		}

		// Combined lists put time-out values before pass values; the order only matters to the
		// sort done later.
		ArrayList<Double> alFlex = new ArrayList<>();
		alFlex.addAll(alFlexBad);
		alFlex.addAll(alFlexGood);
		ArrayList<Double> alExt = new ArrayList<>();
		alExt.addAll(alExtBad);
		alExt.addAll(alExtGood);

		DrawingCanvas canvas = new DrawingCanvas();
		String format = "%.1f";

		// buildBinEdges includes both ends, so 62 to 69 step 1 gives 8 edges. The three flexion
		// panels share one y position and sit at x .04, .37 and .70, each .28 wide.
		List<Histogram.Bin> alBins = Histogram.binData(ArrayOps.toArrayD(alFlexGood), buildBinEdges(62, 69, 1), 1, format);
		labelBinStart(alBins);
		Histogram hist = new Histogram(new Rectangle2D.Double(.04, .05, .28, .4), alBins);
		hist.setTitle("Flex - Pass", 0.08);
		hist.setXTitle("Elbow angle", 0.06, 0.10);
		hist.setYTitle("Trial count", 0.06, 0.10);
		canvas.add(hist);

		alBins = Histogram.binData(ArrayOps.toArrayD(alFlexBad), buildBinEdges(65, 75, 1), 1, format);
		labelBinStart(alBins);
		hist = new Histogram(new Rectangle2D.Double(.37, .05, .28, .4), alBins);
		hist.setTitle("Flex - Time out", 0.08);
		hist.setXTitle("Elbow angle", 0.06, 0.10);
		canvas.add(hist);

		alBins = Histogram.binData(ArrayOps.toArrayD(alFlex), buildBinEdges(62, 75, 1), 1, format);
		labelBinStart(alBins);
		hist = new Histogram(new Rectangle2D.Double(.7, .05, .28, .4), alBins);
		hist.setTitle("Flex - All", 0.08);
		hist.setXTitle("Elbow angle", 0.06, 0.10);
		// The second value from findLimits sets the top of the vertical red line at 65 degrees.
		double limits[] = hist.findLimits(false);
		hist.add(new PlotGraphLine(new double[] { 65, 65 }, new double[] { 0, limits[1] }, 0.01, Color.RED));
		canvas.add(hist);

		// Extension panels repeat the flexion layout at the other y position (.55).
		alBins = Histogram.binData(ArrayOps.toArrayD(alExtGood), buildBinEdges(139, 150, 1), 1, format);
		labelBinStart(alBins);
		hist = new Histogram(new Rectangle2D.Double(.04, .55, .28, .4), alBins);
		hist.setTitle("Ext - Pass", 0.08);
		hist.setXTitle("Elbow angle", 0.06, 0.10);
		hist.setYTitle("Trial count", 0.06, 0.10);
		canvas.add(hist);

		alBins = Histogram.binData(ArrayOps.toArrayD(alExtBad), buildBinEdges(135, 145, 1), 1, format);
		labelBinStart(alBins);
		hist = new Histogram(new Rectangle2D.Double(.37, .55, .28, .4), alBins);
		hist.setTitle("Ext - Time out", 0.08);
		hist.setXTitle("Elbow angle", 0.06, 0.10);
		canvas.add(hist);

		alBins = Histogram.binData(ArrayOps.toArrayD(alExt), buildBinEdges(135, 149, 1), 1, format);
		labelBinStart(alBins);
		hist = new Histogram(new Rectangle2D.Double(.7, .55, .28, .4), alBins);
		hist.setTitle("Ext - All", 0.08);
		hist.setXTitle("Elbow angle", 0.06, 0.10);
		limits = hist.findLimits(false);
		hist.add(new PlotGraphLine(new double[] { 145, 145 }, new double[] { 0, limits[1] }, 0.01, Color.RED));
		canvas.add(hist);

		ImageUtils.showImage("Hist", canvas.createImage(2500, 1500));

		// Flexion marks upper-tail percentiles and extension marks lower-tail ones, matching their
		// reference angles of 65 and 145.
		markEndAngleCuSum("Cusum of End Flex Angles", alFlex, 65, new double[] { 95, 97.5, 99 });
		markEndAngleCuSum("Cusum of End Ext Angles", alExt, 145, new double[] { 5, 2.5, 1 });
	}

	/**
	 * Draw end render a CuSum of end point angles, and mark the points on a plot to
	 * convey the required visual end point correction
	 * 
	 * @param name           title of the plot
	 * @param alEndAngle     raw values of end Angles for the list
	 * @param expectedAnge   expected value of the data
	 * @param markPercentile the end angle for each of these markPercentile will be
	 *                       marked and displayed
	 */
	static void markEndAngleCuSum(String name, ArrayList<Double> alEndAngle, double expectedAnge,
			double[] markPercentile) {
		// The list must not be empty, since endAngles[0] is read right after sorting.
		double[] endAngles = ArrayOps.toArrayD(alEndAngle);
		Arrays.sort(endAngles);
		// Cumulative count of values at or below each angle step
		double stepSize = 0.25;
		// Example: a smallest angle of 61.6 gives floor(60.6) = 60, so the curve starts from a
		// count of zero.
		double startAngle = Math.floor(endAngles[0] - 1);

		double curAngle = startAngle;
		ArrayList<Double> alAngle = new ArrayList<>();
		ArrayList<Double> alCount = new ArrayList<>();
		// Each pass raises curAngle by 0.25 and records how many sorted values are at or below it.
		// Example: for {61.6, 62.0} starting at 60, counts stay 0 up to 61.5, then 1 at 61.75 and
		// 2 at 62.0, where the loop stops.
		for (int idx = 0; idx < endAngles.length;) {
			while (idx < endAngles.length && endAngles[idx] <= curAngle)
				idx++;
			alAngle.add(curAngle);
			alCount.add((double) idx);
			curAngle += stepSize;
		}

		DrawingCanvas canvas = new DrawingCanvas();

		Plot plot = new Plot(new Rectangle2D.Double(.1, .08, .87, .80));
		canvas.add(plot);
		plot.add(new PlotGraphLine(ArrayOps.toArrayD(alAngle), ArrayOps.toArrayD(alCount), .005));
		plot.add(new PlotGraphLine(new double[] { expectedAnge, expectedAnge }, new double[] { 0, endAngles.length },
				.005, Color.RED));
		// Add plot ticks every 5 degrees
		double tickStart = Math.floor(endAngles[0]);
		// After the loop curAngle sits one step past the last recorded angle, and its ceiling
		// bounds the 5-degree ticks.
		double endAngle = Math.ceil(curAngle);
		for (double deg = tickStart; deg < endAngle; deg += 5)
			plot.addXAxisTick(deg, .002, 0.03, String.format("%.0f", deg), .05);
		// Mark the expected angle with a special tick
		plot.addXAxisTick(expectedAnge, .004, .05, String.format("%.0f", expectedAnge), 0.05, Color.RED);

		// The y axis is a raw count, so a tick at perc times the total marks 25, 50 and 75
		// percent.
		for (double perc = .25; perc < 1; perc += .25) {
			plot.addYAxisTick(perc * endAngles.length, .004, 0.05,
					String.format("%d", (int) (perc * 100)) + "%", 0.04);
		}
		double yLoc = .8;
		for (double perc : markPercentile) {
			// The angle comes from Percentile, while percLoc turns the percent into the count
			// scale, e.g. 95 of 200 trials gives 190.
			double angle = Percentile.percentiles(endAngles, new double[] { perc })[0];
			double percLoc = endAngles.length * perc / 100;
			plot.add(new PlotGraphLine(new double[] { angle, angle }, new double[] { 0, percLoc }, 0.002, Color.BLUE));
			// A vertical line from zero and a horizontal line from startAngle meet at the
			// percentile point.
			plot.add(new PlotGraphLine(new double[] { startAngle, angle }, new double[] { percLoc, percLoc }, 0.001,
					Color.BLUE));
			// Labels stack downward from .8 in steps of .06, one per marked percentile.
			plot.add(new PlotText(String.format("%.1f%%=%.1f Deg", perc, angle), new Point2D.Double(.85, yLoc), .05));
			yLoc -= .06;
		}

		// An extra y tick marks the first listed percentile, with its label truncated to an
		// integer by the int cast.
		plot.addYAxisTick((endAngles.length * markPercentile[0] / 100), .004, 0.05,
				String.format("%d", (int) markPercentile[0]) + "%", 0.04);

		plot.setYTitle("Percentile", 0.04, 0.09);
		plot.setXTitle("End Angle (deg)", 0.05, 0.11);
		plot.setTitle(name, 0.07);
		ImageUtils.showImage(name, canvas.createImage(1024, 800));
	}

	/**
	 * Edges start at min and advance by step while n stays at or below max, so both ends are
	 * included when the steps land exactly on max.
	 */
	private static double[] buildBinEdges(double min, double max, double step) {
		ArrayList<Double> binEdges = new ArrayList<>();
		for (double n = min; n <= max; n += step)
			binEdges.add(n);
		return ArrayOps.toArrayD(binEdges);
	}

	/**
	 * Only bins that already have a label are relabeled, using their leading edge formatted as a
	 * whole number.
	 */
	private static void labelBinStart(List<Histogram.Bin> bins) {
		for (Histogram.Bin bin : bins) {
			if (bin.m_strXLabel != null)
				bin.labelLeadingEdge("%.0f");
		}
	}

}
