/*
 * Re-runs analysis on copies of exam files and compares each result with the analysis already
 * stored in the original. compareFolder gathers exams through getAllFilesRecursive and hands them
 * to compareExams. compareExams submits one CallableAnalyzer per exam to a thread pool, then, on
 * the calling thread, reads each mapper value from both trials, checks it with compareDoubleArrays
 * and plots it. All messages go into one list, where a tab-prefixed entry names the file whose
 * messages come before it, and getErrorCount skips those entries. The static per-title plot maps
 * are shared across calls and cleared only by compareFolder.
 */
package com.raldavel.analysis;

import com.raldavel.analysis.csv.CSVMapper;
import com.raldavel.analysis.graphing.DrawingCanvas;
import com.raldavel.analysis.graphing.Plot;
import com.raldavel.analysis.graphing.PlotGraphLine;
import com.raldavel.analysis.graphing.PlotPoint;
import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.exam.Trial;
import com.raldavel.exam.c3d.c3dReader;
import com.raldavel.util.ImageUtils;
import com.raldavel.util.ThreadUtils;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

public class AnalysisCompare {
	/**
	 * Passed as the significantDigits argument of compareDoubleArrays for every mapper value.
	 */
	public static int SIGNIFICANT_DIGITS_TEST = 2;

	public static void main(String[] args) throws Exception {
		compareFolder(new File("D:\\BKIN Data\\Full DBs - normal&path\\BB\\combined"));
	}

	public static ArrayList<String> compareFolder(File root) throws Exception {
		// Drops plots from any earlier run so points from different folders don't mix; calling
		// compareExams directly keeps adding to the existing plots.
		m_hmCanvas.clear();
		m_hmPlot.clear();
		ArrayList<DBFile> alExams = new ArrayList<>();
		getAllFilesRecursive(root, alExams);

		return compareExams(alExams);
	}

	/**
	 * Keyed by mapper title; getPlot fills both maps together, so each key in m_hmCanvas has a
	 * matching plot in m_hmPlot.
	 */
	static HashMap<String, DrawingCanvas> m_hmCanvas = new HashMap<>();
	static HashMap<String, Plot> m_hmPlot = new HashMap<>();

	/**
	 * Creates the canvas and plot for a title the first time it is seen, placing the plot at
	 * 0.05,0.05 with size 0.85 by 0.85. It is called only from the collecting loop on the caller's
	 * thread.
	 */
	private static Plot getPlot(CSVMapper mapper) {
		if (!m_hmCanvas.containsKey(mapper.getTitle())) {
			m_hmCanvas.put(mapper.getTitle(), new DrawingCanvas());
			m_hmPlot.put(mapper.getTitle(), new Plot(new Rectangle2D.Double(0.05, 0.05, 0.85, 0.85)));
			m_hmCanvas.get(mapper.getTitle()).add(m_hmPlot.get(mapper.getTitle()));
			m_hmPlot.get(mapper.getTitle()).setTitle(mapper.getTitle(), 0.05);
		}
		return m_hmPlot.get(mapper.getTitle());
	}
	
	public static ArrayList<String> compareExams(ArrayList<DBFile> alExams) throws Exception {
		ArrayList<String> errors = new ArrayList<>();
		// The executor is shut down right after submission, which refuses new tasks but lets the
		// queued ones run; results are then read in submission order.
		ThreadPoolExecutor executor = ThreadUtils.getThreadPoolExecutor(10000);
		ArrayList<Future<Object[]>> results = new ArrayList<>();

		for (DBFile origFile : alExams) {
			results.add(executor.submit(new CallableAnalyzer(origFile, errors)));
		}

		executor.shutdown();

		HashMap<String, Integer> hmAnalysisTypeCounts = new HashMap<>();

		// ft.get blocks until that exam's task ends. A null result means CallableAnalyzer already
		// recorded its own error, and a thrown exception is printed and the exam skipped.
		for (Future<Object[]> ft : results) {
			try {
				if (ft.get() == null)
					continue;
			} catch (Exception ex) {
				ex.printStackTrace();
				continue;
			}
			// Indices follow the array CallableAnalyzer returns: stored trial, newly loaded trial,
			// original file.
			Trial pythonTrial = (Trial) ft.get()[0];
			Trial javaTrial = (Trial) ft.get()[1];
			DBFile origFile = (DBFile) ft.get()[2];

			if (pythonTrial == null) {
				errors.add("No original analysis found for: " + origFile.getName());
				continue;
			}
			if (javaTrial == null) {
				errors.add("No new analysis found for: " + origFile.getName());
				continue;
			}
			// A null patient is passed because this analyzer only supplies the mapper list and the
			// class name used to count files per analyzer type.
			Analyzer analyzer = Analyzer.getAnalyzer(null, origFile);
			CSVMapper[] mappers = analyzer.getExamCSVMappers();
			String analyzerName = analyzer.getClass().getName();

			if (!hmAnalysisTypeCounts.containsKey(analyzerName)) {
				hmAnalysisTypeCounts.put(analyzerName, 1);
			} else {
				hmAnalysisTypeCounts.put(analyzerName, hmAnalysisTypeCounts.get(analyzerName) + 1);
			}

			// Snapshot of the list size, so only this file's new messages are printed and followed
			// by its tab-prefixed name.
			int count = errors.size();
			for (CSVMapper mapper : mappers) {
				AnalysisFile af = new AnalysisFile(null, origFile);
				String strOrig = null, strNew = null;
				try {
					strOrig = mapper.getValue(af, null, pythonTrial);
					strNew = mapper.getValue(af, null, javaTrial);
					// Each mapper yields one string per trial, wrapped as a one-element array; the
					// plotted point is (original, new).
					double[] origValues = new double[] { Double.parseDouble(strOrig) };
					double[] newValues = new double[] { Double.parseDouble(strNew) };
					errors.addAll(compareDoubleArrays(newValues, origValues, mapper.getTitle(), SIGNIFICANT_DIGITS_TEST));
					Plot p = getPlot(mapper);
					for (int n = 0; n < origValues.length; n++) {
						p.add(new PlotPoint(new Point2D.Double(origValues[n], newValues[n])));
					}
				} catch (NumberFormatException numEx) {
					// Non-numeric values count as errors only when one is null or the two differ;
					// two identical non-numeric strings pass.
					if (strOrig == null || strNew == null || !strOrig.equals(strNew)) {
						errors.add("Error comparing " + mapper.getTitle() + " orig->" + strOrig + ", new->" + strNew
								+ ": " + numEx);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					errors.add("Error comparing " + mapper.getTitle() + " orig->" + strOrig + ", new->" + strNew + ": "
							+ ex);
				}
			}
			if (count != errors.size()) {
				errors.add("\t" + origFile.getName());
				for (int n = count; n < errors.size(); n++) {
					System.out.println(errors.get(n));
				}
			}

			System.out.println("Errors: " + getErrorCount(errors));
		}
		System.out.printf("==============Errors: %d==============%n", getErrorCount(errors));

		// Numbers only the real messages; tab-prefixed file names are printed under them
		// unnumbered.
		int n = 1;
		for (String s : errors) {
			if (!s.startsWith("\t")) {
				System.out.printf("%d. %s%n", n++, s);
			} else {
				System.out.println(s);
			}
		}
		System.out.println("=========================================");
		// Counts every submitted exam, including those that failed or were skipped.
		System.out.println("Files analyzed: " + results.size());

		String[] strAnalyzers = hmAnalysisTypeCounts.keySet()
								.toArray(new String[hmAnalysisTypeCounts.size()]);
		Arrays.sort(strAnalyzers);
		n = 1;
		for (String key : strAnalyzers) {
			System.out.printf("%d. %s -> %d%n", n++, key, hmAnalysisTypeCounts.get(key));
		}

		// Each plot gets a light gray line built from its own limits, passed as both coordinate
		// arrays, then is shown as a 1000 by 1000 image titled with the mapper title.
		for (String key : m_hmCanvas.keySet()) {
			double[] limits = m_hmPlot.get(key).findLimits(true);
			m_hmPlot.get(key).add(new PlotGraphLine(limits, limits, .005, Color.lightGray));
			ImageUtils.showImage(key, m_hmCanvas.get(key).createImage(1000, 1000));
		}
		return errors;
	}

	static int getErrorCount(ArrayList<String> errors) {
		int nCount = 0;
		for (String s : errors) {
			if (!s.startsWith("\t"))
				nCount++;
		}
		return nCount;
	}

	/**
	 * Collects exams depth-first: sub-folders are walked before the folder's own zip files, and a
	 * folder named AADiscard, in any letter case, is skipped with everything in it. A root that is
	 * itself a file is loaded without the exam and analysis check.
	 */
	public static void getAllFilesRecursive(File root, ArrayList<DBFile> dbf) {
		
		if (root.isFile()) {
			dbf.add(Database.loadFile(root));
			return;
		}
		
		// Process sub-folders
		File[] subPaths = root.listFiles(File::isDirectory);
		// listFiles returns null when root is not a readable directory, which ends this branch.
		if (subPaths == null) return;

		for (File folder : subPaths) {
			if (folder.getName().equalsIgnoreCase("AADiscard"))
				continue;
			getAllFilesRecursive(folder, dbf);
		}

		// Process direct children
		File[] examFiles = root.listFiles(pathname -> {
			if (!pathname.getName().endsWith(".zip"))
				return(false);
			DBFile dbFile = Database.loadFile(pathname);
			return(dbFile.isExamFile() && dbFile.listAnalysisFiles().size() > 0);
		});

		for (File exam : examFiles) {
			dbf.add(Database.loadFile(exam));
		}

	}

	/**
	 * Runs on a pool thread: it copies the exam to a temporary zip, clears the copy's analysis,
	 * reads the stored analysis trial from the original and loads a fresh one from the copy. On
	 * any exception it adds a message and the tab-prefixed file name under a lock on the shared
	 * list and returns null. The temporary file is deleted either way.
	 */
	static class CallableAnalyzer implements Callable<Object[]> {

		DBFile m_dbFile;
		final List<String> m_errors;

		CallableAnalyzer(DBFile examFile, List<String> errors) {
			m_dbFile = examFile;
			m_errors = errors;
		}

		@Override
		public Object[] call() throws Exception {
			File tmp = File.createTempFile("bkin_", ".zip");
			DBFile javaDBF = DBFile.copy(m_dbFile, tmp);
			try {
				// Only the copy is cleared, so the original still holds the stored analysis that
				// readAnalysisC3D reads below.
				javaDBF.clearAnalysis();

				Analyzer analyzer = Analyzer.getAnalyzer(m_dbFile.getOwner(), javaDBF);
				Trial pythonTrial = c3dReader.readAnalysisC3D(m_dbFile, analyzer.getStoredAnalysisFileName());
				System.out.println("Analyzing: " + m_dbFile.getName());
				Trial javaTrial = analyzer.loadAnalysis();

				return new Object[] { pythonTrial, javaTrial, m_dbFile };
			} catch (Exception ex) {
				ex.printStackTrace();
				synchronized (m_errors) {
					m_errors.add("Analysis exception: " + ex.getMessage());
					m_errors.add("\t" + m_dbFile.getName());
				}
			} finally {
				if (!tmp.delete()) {
					System.out.println("Failed to delete: " + tmp.getAbsolutePath());
				}
			}
			return null;
		}

	}

	/**
	 * Compares element by element up to the shorter length, with a tolerance scaled to the size of
	 * each new value. Worked: new 250 has exponent 3, so with 2 digits the tolerance is 10^(3-2) =
	 * 10. An original of 238 differs by 12 and is reported; 245 is not.
	 */
	public static ArrayList<String> compareDoubleArrays(double[] newValues, double[] originalValues, String paramName,
			int significantDigits) {
		ArrayList<String> retVals = new ArrayList<>();
		int count = Math.min(newValues.length, originalValues.length);
		for (int i = 0; i < count; i++) {
			// Compared at float precision
			float absDiff = Math.abs(((float) newValues[i]) - ((float) originalValues[i]));
			// The tolerance comes from the new value only. Worked: new 0.05 gives exponent -2 and,
			// with 2 digits, a tolerance of 10^-4 whatever the original is.
			float significanceTest = (float) Math.pow(10, getExponent(newValues[i]) - significantDigits);

			if (absDiff > significanceTest) { // if there is a significant difference between the old and
												// new analysis
				if (paramName.equalsIgnoreCase("pcaaxis")) { // if the value uses angles
					if (Math.abs(newValues[i]) - Math.abs(originalValues[i]) > Math.PI) {
						retVals.add(paramName + " >> new analysis: " + newValues[i] + "  old-analysis: "
								+ originalValues[i] + "\t!!! difference > + or - pi !!!");
					}

				} else {// otherwise
					retVals.add(paramName + " >> new analysis: " + newValues[i] + "  old-analysis: " + originalValues[i]);
				}
			}
		}
		// Both analyses did not produce the same number of values
		if (newValues.length != originalValues.length) {
			// The mismatch message is added after the per-element ones, so the shared elements are
			// still checked.
			retVals.add(paramName + " >> List length mismatch: new = " + Integer.toString(newValues.length)
					+ "   old = " + Integer.toString(originalValues.length));
		}
		return retVals;
	}

	/**
	 * For values over 1, returns the smallest power of ten at or above the magnitude; for values
	 * up to 1, the largest at or below it. Worked: 0.05 steps from -1 (0.1 > 0.05) to -2 (0.01)
	 * and returns -2. 250 steps 1, 2, 3 and returns 3, since 1000 ≥ 250. Exactly 1 returns -1,
	 * while 1.5 returns 1.
	 */
	private static int getExponent(double value) {
		value = Math.abs(value);
		int exp;
		if (value <= 1) {
			exp = -1;
			while (Math.pow(10, exp) > value)
				exp--;
		} else {
			exp = 1;
			while (Math.pow(10, exp) < value)
				exp++;
		}
		return exp;
	}

}
