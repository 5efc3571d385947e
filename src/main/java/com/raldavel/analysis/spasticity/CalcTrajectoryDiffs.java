/*
 * Compares mean elbow velocity between the right-arm and left-arm spasticity exams of the same
 * patient and date, for each data root in turn. analyzeRoot splits exams into three groups by
 * protocol and robot type. For each group, findDifferences nests files by patient ID, exam date
 * and arm, MatchedExams.calcDeviations pairs the arms per movement duration and direction, and
 * calcDirectionDeviation reduces each pair to one peak absolute difference. Peaks are pooled per
 * duration, summarised by their 99th percentile and drawn as histograms. Text goes through a
 * static log buffer that is reset per group, and two static plots collect the 0.6 s difference
 * curves.
 */
package com.raldavel.analysis.spasticity;

import com.raldavel.analysis.graphing.DrawingCanvas;
import com.raldavel.analysis.graphing.Histogram;
import com.raldavel.analysis.graphing.Plot;
import com.raldavel.analysis.graphing.PlotGraphLine;
import com.raldavel.analysis.graphing.PlotText;
import com.raldavel.analysis.graphing.Plottable;
import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.database.Patient;
import com.raldavel.database.RobotType;
import com.raldavel.exam.Exam;
import com.raldavel.exam.StandardTaskInfo;
import com.raldavel.exam.Trial;
import com.raldavel.util.Arm;
import com.raldavel.util.collections.BKINArrayList;
import com.raldavel.util.math.ArrayMath;
import com.raldavel.util.math.ArrayOps;
import com.raldavel.util.math.Percentile;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@Deprecated
public class CalcTrajectoryDiffs {

	
	/**
	 * findDifferences creates these anew for each group, and calcDeviations fills them with the
	 * 0.6 s flexion and extension difference curves, so findDifferences must set them before any
	 * calcDeviations call.
	 */
	static Plot m_plotFlex;
	static Plot m_plotExt;
	
	
	public static void main(String[] args) throws Exception {
		File[] roots = new File[] {new File("G:\\Official DB's - Feb 2018\\spasticity-exo"), 
				new File("G:\\Official DB's - Feb 2018\\spasticity-uts"),
				new File("G:\\Official DB's - Feb 2018\\spasticity_not_kst-exo")};
		for (File root:roots)
			analyzeRoot(root);
	}
	
	private static void analyzeRoot(File root) throws Exception {
		List<Path> paths;
		// Every path under the root, directories included, is loaded so that only spasticity exam
		// files are kept; try-with-resources closes the walk stream.
		try (Stream<Path> walk = Files.walk(root.toPath())) {
			paths = walk
				.filter(path-> {
										DBFile dbf = Database.loadFile(path);
										return dbf.isExamFile() && StandardTaskInfo.getStandardTaskType(dbf) == StandardTaskInfo.TASK.spasticity;
				})
				.collect(Collectors.toList());
		}
		
		List<Path> pathsKST_UTS = new ArrayList<>();
		List<Path> pathsKST_Classic = new ArrayList<>();
		List<Path> pathsNOT_KST = new ArrayList<>();
		// Protocols containing "true mass" count as KST and are split by whether the robot is the
		// UTS exoskeleton; every other exam goes to the non-KST group.
		for (Path p:paths) {
			DBFile dbf = Database.loadFile(p);
			if (dbf.getBasicExamInfo().getProtocol().contains("true mass")) {
				if (dbf.getBasicExamInfo().getRobotType() == RobotType.HUMAN_EXO_UTS) {
					pathsKST_UTS.add(p);
				} else 
					pathsKST_Classic.add(p);
			} else
				pathsNOT_KST.add(p);
		}
		
		// A fresh buffer for each group lets toString capture just that group's lines; a group
		// with no paths yields an empty string.
		resesetLog();
		if (! pathsKST_UTS.isEmpty()) {
			log("==========KST UTS results========");
			findDifferences("KST - UTS", "kstuts", pathsKST_UTS);
		}
		String kst_uts = m_log.toString();
		
		resesetLog();
		if (! pathsKST_Classic.isEmpty()) {
			log("==========KST Classic results========");
			findDifferences("KST Classic", "kstclassic", pathsKST_Classic);
		}
		String kst_classic = m_log.toString();
		
		resesetLog();
		if (! pathsNOT_KST.isEmpty()) {
			log("==========NON KST results========");
			findDifferences("NON-KST Classic", "nonkstclassic", pathsNOT_KST);
		}
		String non_kst = m_log.toString();
		
		System.out.println(kst_uts);
		System.out.println(kst_classic);
		System.out.println(non_kst);
		
		saveMATLAB();
		
	}

	

	
	static class Subject {
		String id;
		HashMap<Date, MatchedExams> m_hmExamHist = new HashMap<>();
	}

	/**
	 * Pairs one patient's exam files from a single date by arm; in findDifferences a later file
	 * for the same arm and date replaces the earlier one.
	 */
	static class MatchedExams {
		HashMap<Arm, DBFile> m_exams = new HashMap<Arm, DBFile>();
		String ID;
		
		/** Calculates the direction max deviations for these exams and stores them in the provided hashmaps.
		 */
		void calcDeviations(HashMap<Double, List<Double>> devsFlex,
							HashMap<Double, List<Double>> devsExt) throws IOException {
			// Both arms are needed for a comparison; with fewer than two entries nothing is added
			// to either map for this date.
			if (m_exams.size() < 2) {
				return;
			}
			Exam exam = Exam.readExam(m_exams.get(Arm.RIGHT));
			SpasticityAnalysis.SplitTrials right = SpasticityAnalysis.breakUpTrials(exam);
			exam = Exam.readExam(m_exams.get(Arm.LEFT));
			SpasticityAnalysis.SplitTrials left = SpasticityAnalysis.breakUpTrials(exam);
			// Durations come from the right arm's flexion trials, and the left exam must hold
			// trials for the same durations. Flexion and extension lists are created together so
			// both maps share keys, which findDifferences relies on when it reads extension lists
			// using flexion keys.
			for (Double  key: right.m_hmFlexesByDuration.keySet()) {				
				if (! devsFlex.containsKey(key)) {
					devsFlex.put(key, new BKINArrayList<>());
					devsExt.put(key, new BKINArrayList<>());
				}				
				// One peak deviation is appended per duration for each patient date; only the 0.6
				// s curves are drawn onto the shared plots.
				devsFlex.get(key).add(calcDirectionDeviation(ID, right.m_hmFlexesByDuration.get(key), left.m_hmFlexesByDuration.get(key), key == 0.6 ? m_plotFlex : null, Color.RED));
				
				devsExt.get(key).add(calcDirectionDeviation(ID, right.m_hmExtensionsByDuration.get(key), left.m_hmExtensionsByDuration.get(key), key == 0.6 ? m_plotExt : null, Color.BLUE));
			}
		}
	}
		

	/**
	 * Sums elbow velocity sample by sample over all right trials and over all left trials, divides
	 * by each trial count to get mean curves, and returns the largest absolute difference between
	 * them. The sample count is the first right trial's movement duration in milliseconds, so 0.6
	 * s gives 600 samples, and it is used for both arms; right must be non-empty and every trial
	 * must hold at least that many samples.
	 */
	static double calcDirectionDeviation(String ID, List<Trial> right, List<Trial> left, Plot plotDiffs, Color c) {
		int duration = (int)Math.round(SpasticityAnalysis.getMovementDuration(right.get(0)) * 1000);
		double[] velRight = new double[duration];
		double[] velLeft = new double[velRight.length];
		
		for (Trial t:right) {
			double[] vals = t.getKinematics(Arm.RIGHT+"_ELBOWVEL").getValues();
			for (int n=0;n<velRight.length;n++)
				velRight[n] += vals[n];
		}

		for (Trial t:left) {
			double[] vals = t.getKinematics(Arm.LEFT+"_ELBOWVEL").getValues();
			for (int n=0;n<velLeft.length;n++)
				velLeft[n] += vals[n];
		}

		ArrayMath.operation(velRight, right.size(), ArrayMath.OP.DIVIDE_IP);
		ArrayMath.operation(velLeft, left.size(), ArrayMath.OP.DIVIDE_IP);		
		double[] diffs = ArrayMath.operation(velRight, velLeft, ArrayMath.OP.SUBTRACT);
		ArrayMath.operation(diffs, ArrayMath.OP.ABS_IP);
		// The peak is treated as radians per second: a console note is printed above 1, and a
		// detail window with both means and their difference opens above 65 degrees converted to
		// radians, about 1.13.
		double maxDiff = ArrayOps.max(diffs);
		if (maxDiff > 1)
			System.out.printf("=========Max diff for %s=%.1f\n", ID, maxDiff);
		if (plotDiffs != null)
			plotDiffs.add(new PlotGraphLine(diffs, 0.001, c));
		if (maxDiff > Math.toRadians(65)) {
			DrawingCanvas canvas = new DrawingCanvas();
			Plot plot = new Plot(new Rectangle2D.Double(0.05, 0.05, 0.9, 0.9));
			canvas.add(plot);
			plot.add(new PlotGraphLine(velRight, 0.001, Color.RED));
			plot.add(new PlotGraphLine(velLeft, 0.001, Color.BLUE));
			plot.add(new PlotGraphLine(diffs, 0.001, Color.GREEN));
			canvas.add(new PlotText(String.format("%.2f", maxDiff), new Point2D.Double(0.8, 0.8), 0.1));
			canvas.show("plot "+ID, 1200, 600);
		}
		return maxDiff;
	}


	/**
	 * Runs the full comparison for one group; title labels the histogram window, and varName
	 * prefixes each stored data name, so "kstuts" gives "kstutsFLEX_06".
	 */
	private static void findDifferences(String title, String varName, List<Path> paths) throws Exception {
		m_plotFlex = new Plot(new Rectangle2D.Double(0.1, 0.1, 0.8, 0.8));
		m_plotExt = new Plot(new Rectangle2D.Double(0.1, 0.1, 0.8, 0.8));

		HashMap<String, Subject> hmAllExams = new HashMap<>();

		// Builds a nested map of patient ID, then exam date, then arm to file, so that each
		// MatchedExams holds one date's left and right exams.
		for (Path p:paths) {
			DBFile dbf = Database.loadFile(p);
			if (! dbf.isExamFile())
				continue;

			Patient pat = dbf.getOwner();
			String id = pat.getValue(Patient.Field.ID);
			if (! hmAllExams.containsKey(id))
				hmAllExams.put(id, new Subject());
			if (! hmAllExams.get(id).m_hmExamHist.containsKey(dbf.getExamDate()))
					hmAllExams.get(id).m_hmExamHist.put(dbf.getExamDate(), new MatchedExams());
			hmAllExams.get(id).m_hmExamHist.get(dbf.getExamDate()).m_exams.put(dbf.getBasicExamInfo().getArm(), dbf);
		}

		HashMap<Double, List<Double>> hmMaxDeviationsFlex = new HashMap<>();
		HashMap<Double, List<Double>> hmMaxDeviationsExt = new HashMap<>();

		// The ID is copied into each MatchedExams before calcDeviations, because
		// calcDirectionDeviation uses it in its console and window labels.
		for (String id:hmAllExams.keySet()) {
			hmAllExams.get(id).id = id;
			for (Date d:hmAllExams.get(id).m_hmExamHist.keySet()) {
				System.out.printf("Subject: %s", id);
				hmAllExams.get(id).m_hmExamHist.get(d).ID = id;
				hmAllExams.get(id).m_hmExamHist.get(d).calcDeviations(hmMaxDeviationsFlex, hmMaxDeviationsExt);
				if (hmMaxDeviationsFlex.containsKey(0.6))
					System.out.printf(", devs=%.2f, %.2f\n", hmMaxDeviationsFlex.get(0.6).get(-1), hmMaxDeviationsExt.get(0.6).get(-1));
				else
					System.out.println();
			}
		}		

		log(String.format("Exam count = %d", paths.size()));
		
		log("=====FLEX====");
		// For each duration, the threshold is the 99th percentile of the collected peaks, logged
		// in degrees.
		double[] levels = new double[] {99};
		// Durations are sorted in ascending order, so the histograms fill the four-slot grid as
		// flex 0.6, flex 1.5, ext 0.6, ext 1.5.
		ArrayList<Double> alDurations = new ArrayList<>(hmMaxDeviationsFlex.keySet());
		Collections.sort(alDurations);
		DrawingCanvas canvas = new DrawingCanvas();
		int[] dims = Plot.getPlotDims(4);
		int plotIDX = 0;
		for (Double duration:alDurations) {
			double[] devs = ArrayOps.toArrayD(hmMaxDeviationsFlex.get(duration));
			double[] perc = Percentile.percentiles(devs, levels);
			log(String.format("movement time=%f, threshold (%.1f %%)= %.1f", duration, levels[0], Math.toDegrees(perc[0])));
			// Only the 0.6 and 1.5 durations get a histogram and stored data; every other duration
			// is only logged.
			if (duration == 0.6 || duration == 1.5) {
				canvas.add(createDeviationsHistogram(dims, plotIDX++, "Flex", duration, devs));
				storeData(duration == 0.6 ? varName+"FLEX_06" : varName+"FLEX_15", devs);
			}
		}
		
		log("=====EXT====");
		for (Double duration:alDurations) {
			double[] devs = ArrayOps.toArrayD(hmMaxDeviationsExt.get(duration));
			double[] perc = Percentile.percentiles(devs, levels);
			log(String.format("movement time=%f, threshold (%.1f %%)= %.1f", duration, levels[0], Math.toDegrees(perc[0])));
			if (duration == 0.6 || duration == 1.5) {
				canvas.add(createDeviationsHistogram(dims, plotIDX++, "Ext", duration, devs));
				storeData(duration == 0.6 ? varName+"EXT_06" : varName+"EXT_15", devs);
			}
		}
		
		canvas.add(new PlotText(title+" Deviation histograms", new Point2D.Double(0.5, 0.05), 0.05));
		canvas.show("Histograms", 1024, 1024);
		
	}


	/**
	 * Converts a copy of the deviations to degrees, leaving devs unchanged, and picks bin edges by
	 * the largest value. Below 45 degrees it uses 2.5-degree bins from 0 to 50, and otherwise
	 * 5-degree bins from 0 to 100, so a largest value of 40 degrees gets the finer edges.
	 */
	private static Histogram createDeviationsHistogram(int[] dims, int plotIDX, String direction, double duration, double[] devs) {
		List<Double> lstBinEdges;
		double deg;
		lstBinEdges = new ArrayList<>();
		for (deg = 0; deg <= 100; deg+=5) {
			lstBinEdges.add(deg);
		}
		double[] binEdgeLarge = ArrayOps.toArrayD(lstBinEdges);			
		lstBinEdges = new ArrayList<>();
		for (deg = 0; deg <= 50; deg+=2.5) {
			lstBinEdges.add(deg);
		}
		double[] binEdgeSmall = ArrayOps.toArrayD(lstBinEdges);
		
		double[] devDegrees = Arrays.copyOf(devs, devs.length);
		for (int n=0;n<devDegrees.length;n++)
			devDegrees[n] = Math.toDegrees(devDegrees[n]);

		double[] edges = ArrayOps.max(devDegrees) < 45 ? binEdgeSmall : binEdgeLarge;
		
		List<Histogram.Bin> bins = Histogram.binData(devDegrees,edges, 2, "%.0f");

		Histogram hist = new Histogram(Plot.getPlotBounds(dims, plotIDX), bins);
		hist.setTitle(direction+" - "+duration, 0.08);
		hist.setXTitle("Maximum deviation deg/s", 0.05, 0.1);
		return hist;
	}

	/**
	 * Holds log text for the current group only; analyzeRoot reads it after each group, and
	 * resesetLog replaces it before the next one.
	 */
	private static StringBuilder m_log = new StringBuilder();
	
	private static void resesetLog() {
		m_log = new StringBuilder();
	}
	
	private static void log(String s) {
		m_log.append(s);
		m_log.append("\n");
		System.out.println(s);
	}


	private static void show(Plot plot, String name) {
		double maxY = 1.2;
		plot.setTitle(name, 0.08);
		plot.setRealYLimits(0, maxY);
		plot.addYAxisTick(maxY, 0.005, 0.02, String.format("%.1f", Math.toDegrees(maxY)), 0.05);
		plot.addYAxisTick(maxY/2, 0.005, 0.02, String.format("%.1f", Math.toDegrees(maxY/2)), 0.05);
		plot.addYAxisTick(0, 0.005, 0.02, "0.0", 0.05);
		plot.setYTitle("Diff deg/s", 0.06, 0.07);
		for (int n=100;n<=600;n+=100)
			plot.addXAxisTick(n, 0.005, 0.02, String.format("%.1f", n/1000.0), 0.05);
		plot.setXTitle("Time (s)", 0.05, 0.08);

		double[] nintyNine = new double[590];
		for (int n=0;n<590;n++) {
			double[] values = new double[plot.getPlottables().size()];
			int idx = 0;
			for (Plottable p:plot.getPlottables()) {
				PlotGraphLine line = (PlotGraphLine)p;
				values[idx++] = line.getY()[n];
			}
			double[] levels = new double[] {99.0};
			double[] perc = Percentile.percentiles(values, levels);
			nintyNine[n] = perc[0];
		}
		plot.add(new PlotGraphLine(nintyNine, 0.002, Color.GREEN));

		DrawingCanvas canvasAll = new DrawingCanvas();
		canvasAll.add(plot);
		canvasAll.show(name, 1024, 512);
	}


	private static void storeData(String name, double[] values) {
	}
	
	private static void saveMATLAB() {
	}
	
}
