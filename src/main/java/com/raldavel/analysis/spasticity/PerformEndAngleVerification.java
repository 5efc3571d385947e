/*
 * Gathers the final elbow angles of spasticity exams and draws histograms of them for each speed
 * and direction. main collects every .zip path under a directory tree and passes the list to
 * findAllEndAngles. That method loads each exam file, runs the spasticity analysis, and reads four
 * final-angle features, then converts them to degrees and serializes them to a cache file. When
 * the cache file already exists, the four lists are read back from it in the same order instead.
 * graphForSpeed then draws a flexion and an extension histogram for each speed, and
 * markEndAngleCuSum can plot a cumulative count curve with percentile markers.
 */
package com.raldavel.analysis.spasticity;

import com.raldavel.analysis.graphing.DrawingCanvas;
import com.raldavel.analysis.graphing.Histogram;
import com.raldavel.analysis.graphing.Histogram.Bin;
import com.raldavel.analysis.graphing.Plot;
import com.raldavel.analysis.graphing.PlotGraphLine;
import com.raldavel.analysis.graphing.PlotText;
import com.raldavel.analysis.utils.AnalysisConstants;
import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.exam.Trial;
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
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PerformEndAngleVerification implements AnalysisConstants
{
	public static void main(String[] args) throws Exception
	{
		File root = new File("D:\\BKIN Data\\normals\\Raw DB's\\Spasticity\\Adult exo");
		List<Path> paths;
		// Files.walk recurses into subdirectories, so nested .zip files are included, and
		// try-with-resources closes the walk stream.
		try (Stream<Path> walk = Files.walk(root.toPath())) {
			paths = walk.
							filter((path) -> {return path.toString().endsWith(".zip");}).
							collect(Collectors.toList());
		}
		findAllEndAngles(paths);
	}

	private static void findAllEndAngles(List<Path> paths) throws Exception
	{
		// end angles are cached in this file once computed
		File outFile = new File("angles3.dat");
		// Each exam file adds exactly one value to all four lists in the same iteration, so index
		// n refers to the same exam in every list.
		ArrayList<Double> al1500Flex = new ArrayList<>();
		ArrayList<Double> al1500Ext  = new ArrayList<>();
		ArrayList<Double> al600Flex = new ArrayList<>();
		ArrayList<Double> al600Ext  = new ArrayList<>();
		// When the cache exists the paths argument is never read, so the file must be deleted
		// before values are recomputed.
		if (!outFile.exists())
		{
			int c = 0;
			for(Path p:paths)
			{
				System.out.println("Reviewing: " + p);
				DBFile dbf = Database.loadFile(p);
				// Files that are not exams are skipped and add nothing to any list.
				if (!dbf.isExamFile())
					continue;
				SpasticityAnalysis sa = new SpasticityAnalysis(dbf);
				Trial results = sa.loadAnalysis();
				// Only the first element of each feature's data array is used.
				al1500Flex.add(results.getParameter("REPORT_FEATURES", "1500_FLEX_FINAL_ANGLE").getFloatData()[0]);
				al1500Ext.add(results.getParameter("REPORT_FEATURES", "1500_EXTENSION_FINAL_ANGLE").getFloatData()[0]);
				al600Flex.add(results.getParameter("REPORT_FEATURES", "600_FLEX_FINAL_ANGLE").getFloatData()[0]);
				al600Ext.add(results.getParameter("REPORT_FEATURES", "600_EXTENSION_FINAL_ANGLE").getFloatData()[0]);
			}
			// Values are converted before caching, so the cached lists already hold degrees and
			// the read branch must not convert them again.
			convertToDegrees(al1500Flex);
			convertToDegrees(al1500Ext);
			convertToDegrees(al600Flex);
			convertToDegrees(al600Ext);
			// The four lists are written in a fixed order, and the readObject calls below must use
			// that same order.
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(outFile));
			oos.writeObject(al1500Flex);
			oos.writeObject(al1500Ext);
			oos.writeObject(al600Flex);
			oos.writeObject(al600Ext);
			oos.close();
		}
		else
		{
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(outFile));
			al1500Flex = (ArrayList<Double>)ois.readObject();
			al1500Ext  = (ArrayList<Double>)ois.readObject();
			al600Flex  = (ArrayList<Double>)ois.readObject();
			al600Ext   = (ArrayList<Double>)ois.readObject();
			ois.close();
		}
		graphForSpeed("1500", al1500Flex, al1500Ext);
		graphForSpeed("600", al600Flex, al600Ext);
	}

    /**
     * Converts the list in place, treating each value as radians, so pi/2 becomes 90.0.
     */
    static void convertToDegrees(ArrayList<Double> lst)
    {
        for(int n=0; n < lst.size(); ++n)
            lst.set(n, Math.toDegrees(lst.get(n)));
    }

	static void graphForSpeed(String title, ArrayList<Double> flex, ArrayList<Double> ext)
	{
		DrawingCanvas canvas = new DrawingCanvas();
		String format = "%.1f";
		// Edges 62 to 73 in steps of 1 give 12 edges and 11 one-degree bins for flexion.
		List<Histogram.Bin> alBins = Histogram.binData(ArrayOps.toArrayD(flex), buildBinEdges(62.0,73.0,1.0), 1, format);
		labelBinStart(alBins);
		Histogram hist = new Histogram(new Rectangle2D.Double(0.06, 0.07, 0.4, 0.8), alBins);
		hist.setTitle("Flex", 0.08);
		hist.setXTitle("Elbow angle", 0.06, 0.10);
		hist.setYTitle("Trial count", 0.06, 0.10);
		// The reference line is added after the bins are set so its height can come from the
		// histogram's own limits.
		hist.add(new PlotGraphLine(new double[]{65,65}, new double[]{0,hist.findLimits(false)[1]}, 0.01, Color.RED));
		canvas.add(hist);

		// Edges 136 to 148 give 13 edges for extension, and its red reference line sits at 145.
		alBins = Histogram.binData(ArrayOps.toArrayD(ext), buildBinEdges(136.0,148.0,1.0), 1, format);
		labelBinStart(alBins);
		hist = new Histogram(new Rectangle2D.Double(0.54, 0.07, 0.45, 0.8), alBins);
		hist.setTitle("Ext", 0.08);
		hist.setXTitle("Elbow angle", 0.06, 0.10);
		hist.setYTitle("Trial count", 0.06, 0.10);
		hist.add(new PlotGraphLine(new double[]{145,145}, new double[]{0,hist.findLimits(false)[1]}, 0.01, Color.RED));
		canvas.add(hist);

		ImageUtils.showImage(title, canvas.createImage(1200, 700));

	}

	/**
	 * Needs at least one end angle and at least one mark percentile, because endAngles[0] and
	 * markPercentile[0] are read. markPercentile values are in percent (0 to 100).
	 */
	static void markEndAngleCuSum(String name, ArrayList<Double> alEndAngle, double expectedAnge, double[] markPercentile)
	{
		double[] endAngles = ArrayOps.toArrayD(alEndAngle);
		Arrays.sort(endAngles);
		double stepSize = 0.25;
		// With a smallest angle of 63.4 the curve starts at floor(62.4) = 62.0.
		double startAngle = Math.floor(endAngles[0]-1);
		double curAngle = startAngle;
		ArrayList<Double> alAngle = new ArrayList<>();
		ArrayList<Double> alCount = new ArrayList<>();
		// cumulative count of end angles at or below each angle step
		for(int idx=0; idx < endAngles.length; )
		{
			while( (idx<endAngles.length) && (endAngles[idx] <= curAngle) )
				++idx;
			alAngle.add(curAngle);
			alCount.add((double)idx);
			curAngle += stepSize;
		}
		DrawingCanvas canvas = new DrawingCanvas();
		Plot plot = new Plot(new Rectangle2D.Double(0.1, 0.08, 0.87, 0.8));
		canvas.add(plot);
		plot.add(new PlotGraphLine(ArrayOps.toArrayD(alAngle), ArrayOps.toArrayD(alCount), 0.005));
		plot.add(new PlotGraphLine(new double[]{expectedAnge,expectedAnge},
									new double[]{0,endAngles.length}, 0.005, Color.RED));
		// Degree ticks run every 5 degrees from floor of the smallest angle up to, but not
		// including, ceil of the last curve angle.
		for(double deg=Math.floor(endAngles[0]);deg<Math.ceil(curAngle); deg += 5)
			plot.addXAxisTick(deg, 0.002, 0.03, String.format("%.0f",deg), 0.05);
		plot.addXAxisTick(expectedAnge, 0.004, 0.05, String.format("%.0f",expectedAnge), 0.05, Color.RED);
		for(double perc=0.25; perc < 1.0; perc += 0.25)
			plot.addYAxisTick(perc*endAngles.length, 0.004, 0.05, String.format("%d",(int)(perc*100))+"%", 0.04);
		double yLoc = 0.8;
		for(double perc:markPercentile)
		{
			double angle = Percentile.percentiles(endAngles, new double[]{perc})[0];
			// A percentile becomes a height on the count axis, so 50% of 40 angles is drawn at a
			// count of 20.
			double percLoc = (perc/100)*endAngles.length;
			plot.add(new PlotGraphLine(new double[]{angle,angle}, new double[]{0,percLoc}, 0.002, Color.BLUE));
			plot.add(new PlotGraphLine(new double[]{startAngle,angle}, new double[]{percLoc,percLoc}, 0.001, Color.BLUE));
			// Labels stack downward from y 0.8 in steps of 0.06, one per mark percentile.
			plot.add(new PlotText(String.format("%.1f%%=%.1f Deg",perc,angle), new Point2D.Double(0.85,yLoc), 0.05));
			yLoc -= 0.06;
		}
		// An extra Y tick labels the first mark percentile, alongside the fixed 25%, 50% and 75%
		// ticks.
		plot.addYAxisTick(endAngles.length*(markPercentile[0]/100), 0.004, 0.05, String.format("%d",(int)(markPercentile[0]))+"%", 0.04);
		plot.setYTitle("Percentile", 0.04, 0.09);
		plot.setXTitle("End Angle (deg)", 0.05, 0.11);
		plot.setTitle(name, 0.07);
		ImageUtils.showImage(name, canvas.createImage(1024, 800));
	}

	/**
	 * Both ends are included when the steps land on max, so 62, 73 and 1 gives 62, 63 and so on up
	 * to 73.
	 */
	private static double[] buildBinEdges(double min, double max, double step)
	{
		ArrayList<Double> binEdges = new ArrayList<>();
		for(double n=min; n <= max; n += step)
			binEdges.add(n);
		return ArrayOps.toArrayD(binEdges);
	}

	/**
	 * Only bins that already carry an X label are relabelled with their leading edge, written with
	 * no decimals.
	 */
	private static void labelBinStart(List<Bin> bins)
	{
		for(Iterator<Bin> i=bins.iterator(); i.hasNext(); )
		{
			Bin bin = i.next();
			if (bin.m_strXLabel != null)
				bin.labelLeadingEdge("%.0f");
		}
	}
}
