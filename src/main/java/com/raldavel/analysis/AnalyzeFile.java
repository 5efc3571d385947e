/*
 * Runs analysis over exam files found in a database folder. analyzeDB searches with SearchDB,
 * optionally clears existing analysis and wraps each file in an AnalysisFile, letting the filter
 * rebuild it. It then analyzes serially through analyze, or in parallel through
 * MultiThreadAnalysis, whose AnalysisRunnable tasks also call analyze. analyze skips files already
 * analyzed and sets each file's success flag. AnalysisRunnable counts attempts, and
 * MultiThreadAnalysis uses that count to cap retries after out-of-memory failures.
 */
package com.raldavel.analysis;

import com.raldavel.database.DBFile;
import com.raldavel.database.DBFilters;
import com.raldavel.database.Patient;
import com.raldavel.database.SearchDB;
import com.raldavel.exam.c3d.c3dReader;
import com.raldavel.resources.Strings;
import com.raldavel.util.Log;
import com.raldavel.util.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AnalyzeFile {

	// Limits the number of times we will try to analyze an exam after getting an OOME
	public static final int MAX_OUT_OF_MEMORY_RETRIES = 5;

	public static void main(String[] args) throws IOException {
		Log.setupLogging(new File("."), "analyze.log");

		analyzeDB("D:\\BKIN Data\\normals\\AHC Athletes\\BKIN Dexterit-E Data", false, null);
	}

	// Searches a database and analyzes all the files it finds.
	public static List<AnalysisFile> analyzeDB(String path, boolean bClear, SearchDB.Filter filter) throws IOException {
		c3dReader.bMULTI_READ = false;

		List<DBFile> lstFoundFiles = SearchDB.searchDB(new File(path), filter);

		if (bClear) {
			System.out.println("Clearing analysis");
			int cc = 0;

			for (DBFile dbf : lstFoundFiles) {
				dbf.clearAnalysis();
				System.out.print('.');
				// cc is tested before it is incremented, so a newline follows the first dot and
				// then every 50th: after dots 1, 51, 101 and so on.
				if ((cc++ % 50) == 0) {
					System.out.println();
				}
			}
			System.out.println("Cleared.");
		}

		// Analyze lstFoundFiles.
		int count = lstFoundFiles.size();

		// Only decides between the serial and pooled paths; the pool size comes from ThreadUtils.
		// Worked: 2 or 3 processors give 1 and run serially, 8 give 4 and use the pool, and 1
		// processor gives 0, which also uses the pool.
		int threads = Runtime.getRuntime().availableProcessors() / 2;

		long s = System.currentTimeMillis();
		List<AnalysisFile> llAnalysisData = AnalysisFile.toAnalysisFileList(lstFoundFiles);
		// A filter that builds its own analysis files (the interlimb task infos pair each file
		// with the other arm's exam) gets them built its way.
		DBFilters filters = new DBFilters().addFilter(filter);
		llAnalysisData.replaceAll(af -> filters.createAnalysisFile(af.m_pat, af.m_dbFile));
		if (threads == 1) {
			for (AnalysisFile af : llAnalysisData) {
				analyze(af);
			}
		} else {
			// The pool gets a copy of the list while llAnalysisData itself is returned. Both hold
			// the same AnalysisFile objects, so the caller sees the attempt counts and success
			// flags the runnables set.
			new MultiThreadAnalysis(new LinkedList<>(llAnalysisData)).invokeAndWait();
		}

		System.out.println("Total time: " + ((System.currentTimeMillis() - s) / 1000.0));
		System.out.println("Avg time: " + (((System.currentTimeMillis() - s) / 1000.0) / (double) (count)));
		System.out.println("Total files: " + (count));

		return(llAnalysisData);
	}

	/**
	 * Submits every file to a pool, then awaits them in order on the thread that calls run,
	 * resubmitting on out-of-memory failures and collecting messages in m_alErrors. m_Analyzers is
	 * locked wherever it changes so getRemaining can read its size from another thread;
	 * hmFuturesToFile is touched only by run.
	 */
	public static class MultiThreadAnalysis implements Runnable {

		private ThreadPoolExecutor m_threadPool;
		private List<AnalysisFile> m_llData;
		private LinkedList<Future<AnalysisFile>> m_Analyzers = new LinkedList<>();
		/**
		 * Volatile so getRemaining, polling from another thread, sees when submission has
		 * finished.
		 */
		volatile boolean m_bAllAdded = false;

		ArrayList<String> m_alErrors = new ArrayList<>();

		public MultiThreadAnalysis(List<AnalysisFile> llData) {
			m_llData = llData;
			m_threadPool = ThreadUtils.getThreadPoolExecutor(1000);
			// Starts the core threads now rather than on first submit.
			m_threadPool.prestartAllCoreThreads();
		}

		public void invokeAndWait() {
			run();
		}

		public void invokeLater() {
			Thread th = new Thread(this, "Multi-threaded analysis");
			th.setDaemon(true);
			th.start();
		}

		/**
		 * Blocks the caller until run has set m_bAllAdded.
		 */
		public int getRemaining() {
			while (!m_bAllAdded) {
				try {
					Thread.sleep(10);
				} catch (Exception ex) {} // Waits until all analyses have been submitted
			}
			synchronized (m_Analyzers) {
				return m_Analyzers.size();
			}
		}

		/**
		 * True once run has finished its loop and shut the pool down, or after cancel.
		 */
		public boolean isWorkComplete() {
			return(m_threadPool.isShutdown());
		}
		
		/**
		 * Cancels only tasks still queued, without interrupting running ones, then waits up to 60
		 * seconds for the running ones to end. The run loop then meets each cancelled future as a
		 * CancellationException from get, which the Throwable branch records as an error.
		 */
		public void cancel() {
			LinkedList<Runnable> llIncomplete = new LinkedList<>();
			m_threadPool.getQueue().drainTo(llIncomplete);
			for (Runnable r : llIncomplete) {
				if (r instanceof Future) {
					((Future<?>) r).cancel(false);
				}
			}
			m_threadPool.shutdown();

			try {
				m_threadPool.awaitTermination(60, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Log.get().error("The analysis threads did not stop!", e);
			}
		}

		public List<String> getErrors() {
			return(m_alErrors);
		}
		
		@Override
		public void run() {
			HashMap<Future<AnalysisFile>, AnalysisFile> hmFuturesToFile = new HashMap<>();
			
			for (AnalysisFile analysisFile : m_llData) {
				AnalysisRunnable runnable = new AnalysisRunnable(analysisFile); 
				Future<AnalysisFile> future = m_threadPool.submit(runnable);
				synchronized (m_Analyzers) { m_Analyzers.add(future); }
				hmFuturesToFile.put(future, analysisFile);
			}
			m_bAllAdded = true;

			while (!m_Analyzers.isEmpty()) {
				// Taken off the list only once awaited, so getRemaining counts the running analysis.
				Future<AnalysisFile> future = m_Analyzers.getFirst();
				// The map entry is removed before waiting, so a resubmitted file gets a fresh
				// entry under its new future.
				AnalysisFile analysisFile = hmFuturesToFile.remove(future);
				
				try {
					future.get();
				} catch (ExecutionException ex) {
					// Unwraps to the innermost cause because analyze wraps unexpected throwables,
					// an OutOfMemoryError included, in AnalysisException, and the pool wraps that
					// again in ExecutionException.
					Throwable cause = ex;
					while (cause.getCause() != null)
						cause = cause.getCause();

					if (cause instanceof OutOfMemoryError) {
						System.gc();
						// m_nAnalysisAttempts is raised at the start of each
						// AnalysisRunnable.call, so a file is tried at most
						// MAX_OUT_OF_MEMORY_RETRIES times: failures on attempts 1 to 4 resubmit,
						// and the fifth is reported. The retry goes to the tail of the list,
						// behind the futures already queued.
						if (analysisFile.m_nAnalysisAttempts < MAX_OUT_OF_MEMORY_RETRIES) {
							AnalysisRunnable runnable = new AnalysisRunnable(analysisFile);
							future = m_threadPool.submit(runnable);
							synchronized (m_Analyzers) { m_Analyzers.add(future); }
							hmFuturesToFile.put(future, analysisFile);

							// Decreases the pool dynamically as we run into OOM
							if (m_threadPool.getMaximumPoolSize() > 1) {
								int poolSize = m_threadPool.getMaximumPoolSize() - 1;
								// The core size is lowered before the maximum because
								// ThreadPoolExecutor rejects a maximum below the core size. Each
								// out-of-memory retry removes one thread, down to one.
								m_threadPool.setCorePoolSize(poolSize);
								m_threadPool.setMaximumPoolSize(poolSize);
								Log.get().warn("=============Dropped analysis pool size to " + poolSize);
							}
						} else {
							m_alErrors.add("There does not appear to be enough memory to analyze "
									+ analysisFile.m_pat.getValue(Patient.Field.FULL_NAME) + " - "
									+ analysisFile.m_dbFile.getName() + ": " + cause.getMessage());
							Log.get().error("There does not appear to be enough memory to analyze " + analysisFile.m_dbFile.getName(), cause);
						}

					} else {
						m_alErrors.add("Error analyzing " + analysisFile.m_pat.getValue(Patient.Field.FULL_NAME) + " - "
								+ analysisFile.m_dbFile.getName() + ": " + cause.getMessage());
						Log.get().error("Error Analyzing exam " + analysisFile.m_dbFile.getName(), cause);
					}
				} catch (Throwable th) {
					m_alErrors.add("Error analyzing " + analysisFile.m_pat.getValue(Patient.Field.FULL_NAME) + " - "
							+ analysisFile.m_dbFile.getName() + ": " + th.getMessage());
					Log.get().error("Error Analyzing exam " + analysisFile.m_dbFile.getName(), th);
				}
				// Removed only after handling, which may have appended a retry at the tail.
				synchronized (m_Analyzers) { m_Analyzers.removeFirst(); }
			}
			
			m_threadPool.shutdown();
		}

	}

	/**********
	 * Models an analysis
	 *****************************************************************************************************/
	public static boolean analyze(Patient pat, DBFile dbf) throws IOException, AnalysisException {
		return(analyze(new AnalysisFile(pat, dbf)));
	}
	public static boolean analyze(AnalysisFile af) throws IOException, AnalysisException {
		// Non-exam files return false without touching the success flag.
		if (!af.m_dbFile.isExamFile()) {
			return(false);
		}
		
		Analyzer analyzer = af.getAnalyzer();
		DBFile dbf = af.m_dbFile;

		if (analyzer == null) {
			throw new AnalysisException("unknown.exam.type", new Object[] { dbf.getBasicExamInfo().getModel() });
		}

		// An exam that already has analysis counts as a success and is not analyzed again.
		if (analyzer.hasAnalysis()) {
			Log.printf("No analysis performed on: %s%n", dbf.getName());
			af.m_bSuccess = true;
			return(true);
		} else {
			try {
				boolean bRet = analyzer.analyze();
				Log.printf("%s analysis on %s\n", (bRet) ? "Successful" : "Failed", dbf.getName());
				af.m_bSuccess = bRet;
				return(bRet);
			} catch (AnalysisException analysisEx) {
				String notEnough = Strings.getString("not.enough.data");
				if (analysisEx.toString().contains(notEnough))
					throw analysisEx;

				throw analysisEx;
			} catch (Throwable th) {
				Log.get().error("Error analyzing " + dbf.getName(), th);
				throw new AnalysisException("analysis.error.encountered", new Object[] { th.getMessage() }, th);
			}
		}
	}

	/**
	 * Skips non-exam files and prints a dot per cleared exam, with a newline every 25.
	 */
	public static void clearAnalysis(List<AnalysisFile> lstFiles) throws IOException {
		int count = 0;
		for (AnalysisFile file : lstFiles) {
			if (!file.m_dbFile.isExamFile())
				continue;

			file.m_dbFile.clearAnalysis();

			count++;
			System.out.print('.');
			if (count % 25 == 0)
				System.out.println();
		}

	}

	public static class AnalysisRunnable implements Callable<AnalysisFile> {

		AnalysisFile m_AnalysisFile;

		public AnalysisRunnable(AnalysisFile analysisFile) {
			m_AnalysisFile = analysisFile; 
		}
		@Override
		public AnalysisFile call() throws IOException {
			// Analyses of the same patient run one at a time.
			synchronized (m_AnalysisFile.m_pat) {
				// Counted before analyzing, so an attempt that throws still counts toward the
				// retry cap in MultiThreadAnalysis.run.
				m_AnalysisFile.m_nAnalysisAttempts++;
				analyze(m_AnalysisFile);
				return(m_AnalysisFile);
			}
		}
	}

	public interface AnalysisFileBuilder {
		AnalysisFile getFile(Patient pat, DBFile dbf);
	}
	
}
