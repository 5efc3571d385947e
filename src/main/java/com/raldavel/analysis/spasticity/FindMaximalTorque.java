/*
 * Scans every .zip file under one folder and loads each one as a database file. For each exam
 * file, it records the largest absolute commanded torque found on the arm's two motor channels
 * across all trials. Each value is printed as it is found, and all values are drawn together as a
 * 15-bin histogram.
 */
package com.raldavel.analysis.spasticity;

import com.raldavel.analysis.graphing.DrawingCanvas;
import com.raldavel.analysis.graphing.Histogram;
import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.exam.Exam;
import com.raldavel.exam.Kinematics;
import com.raldavel.exam.Trial;
import com.raldavel.util.collections.BKINArrayList;
import com.raldavel.util.math.ArrayOps;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FindMaximalTorque {

	public static void main(String[] args) throws Exception {
		File root = new File("D:\\BKIN Data\\Pathologicals\\spasticity");
		List<Path> paths;
		try (Stream<Path> walk = Files.walk(root.toPath())) {
			// Only the file name suffix is checked here; files that are not exams are skipped
			// later, in findMaxTorques.
			paths = walk.filter(path-> path.toString().endsWith(".zip"))
								.collect(Collectors.toList());
		}
		
		findMaxTorques(paths);
	}

	private static void findMaxTorques(List<Path> paths) throws Exception {
		BKINArrayList<Double> maxTorques = new BKINArrayList<>();
		for (Path p:paths) {
			System.out.println("Reviewing: "+p);
			DBFile dbf = Database.loadFile(p);
			if (! dbf.isExamFile())
				continue;
			maxTorques.add(maxTorqueForExam(dbf));
			System.out.println(dbf.getName()+"="+maxTorques.get(-1));
		}
		DrawingCanvas canvas = new DrawingCanvas();
		
		List<Histogram.Bin> bins = Histogram.binData(ArrayOps.toArrayD(maxTorques), 15);
		Histogram hist = new Histogram(new Rectangle2D.Double(0.06, 0.07, 0.9, 0.8), bins);
		hist.setTitle("Maximal torques", 0.08);
		hist.setXTitle("Max torque", 0.06, 0.1);
		hist.setYTitle("Count", 0.06, 0.1);
		canvas.add(hist);
		canvas.show("max torques", 1024, 1024);
	}

	/** Finds the maximal torque in this exam.
	 */
	private static double maxTorqueForExam(DBFile dbf) {
		Exam exam = Exam.readExam(dbf);
		// Starting at the opposite extremes lets the first sample replace both bounds; an exam
		// with no trials returns Double.MAX_VALUE.
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		final String[] channelNames = new String[] {dbf.getBasicExamInfo().getArm()+"_M1TorCMD", dbf.getBasicExamInfo().getArm()+"_M2TorCMD"};
		for(Trial t:exam.getTrials())
			for (String name:channelNames) {
				Kinematics k = t.getKinematics(name);
				double[] minmax = ArrayOps.minMax(k.getValues());
				min = Math.min(min, minmax[0]);
				max = Math.max(max, minmax[1]);
			}
		// The larger magnitude of either sign wins, so min -3.2 and max 2.5 return 3.2.
		return Math.max(Math.abs(min), max);
	}

}
