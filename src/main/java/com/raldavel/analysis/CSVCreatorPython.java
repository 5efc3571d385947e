package com.raldavel.analysis;

import com.raldavel.analysis.csv.BulkCSVExporter;
import com.raldavel.analysis.csv.CSVMapper;
import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.database.Patient;
import com.raldavel.resources.Strings;
import com.raldavel.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Takes a collection of AnalysisFiles and runs the analysis on them on multiple cores, then produces a
 * single .csv out.
 */
@SuppressWarnings("unused")
public class CSVCreatorPython {

  /**
   * Each row is the patient folder at index 0 and the exam file at index 1.
   */
  private String[][] m_patientFiles;
  private CSVExportOptions m_options;
  private CSVListener m_listener;
  /**
   * Set by the worker once every file has loaded; the progress getters divide by it.
   */
  private double m_numFiles;
  private int m_numCleared = 0;
  private int m_numAnalyzed = 0;
  private volatile boolean m_canceled = false;

  static {
    Log.setupLogging();
  }

  public synchronized boolean isCanceled() {
    return m_canceled;
  }

  public synchronized void setCanceled(boolean canceled) {
    this.m_canceled = canceled;
  }

  /**
   * This is likely called via Python. It produces a CSV for a single exam.
   *
   * @param strDBFile The DBFile to export.
   * @param outFile   Where to save the CSV.
   */
  @SuppressWarnings("unused")
  public static String exportSingleFile(String strDBFile, String outFile, boolean isAnonymized, String dateFormat) {

    if (dateFormat != null && !dateFormat.isEmpty()) {
      CSVMapper.setDateFormatFromPython(dateFormat);
    }

    File f = new File(strDBFile);
    // The patient comes from the exam file's parent folder, so strDBFile must sit directly in its
    // patient folder.
    Patient pat = Database.loadPatient(f.getParentFile());
    DBFile file = Database.loadFile(f);
    AnalysisFile analysisFile = new AnalysisFile(pat, file);
    try {
      AnalyzeFile.analyze(analysisFile);
      BulkCSVExporter exporter = new BulkCSVExporter(analysisFile, new File(outFile), isAnonymized);
      exporter.export();
    } catch (Exception | AnalysisException ex) {
      Log.get().error("Error exporting single exam: " + strDBFile, ex);
      // Failures return the exception text instead of throwing; null means success.
      return ex.toString();
    }
    return null;
  }

  /**
   * This is likely called via Python to analyze a set of AnalysisFiles and return all them into a .csv.
   * It will run the analysis on multiple threads.
   *
   * @param patientFiles The .DBFiles from which to extract analysis and export.
   * @param options      Options for this operation.
   * @param listener     A listener to recieve notifications and errors on this operation.
   */
  public CSVCreatorPython(String[][] patientFiles, CSVExportOptions options, CSVListener listener) {
    m_patientFiles = patientFiles;
    m_options = options;
    m_listener = listener;
  }

  /**
   * Returns at once; the work runs on a new thread, and once the files load the listener always
   * ends with progress 100 and setDone(true).
   */
  @SuppressWarnings("unused")
  public void generateCSV(boolean isAnonymized, String dateFormat) {
    if (dateFormat != null && !dateFormat.isEmpty()) {
      CSVMapper.setDateFormatFromPython(dateFormat);
    }

    Thread th = new Thread(new Runnable() {
      @Override
      public void run() {
        // Stored in the shared options, so later exports reusing them inherit it.
        m_options.setIsAnonymized(isAnonymized);
        ArrayList<AnalysisFile> files = new ArrayList<>();
        for (String[] patientFile : m_patientFiles) {
          Patient pat = Database.loadPatient(new File(patientFile[0]));
          DBFile dbf = Database.loadFile(new File(patientFile[1]));
          files.add(new AnalysisFile(pat, dbf));
        }
        m_numFiles = files.size();

        try {
          // A single exam skips the clear option and the thread pool.
          if (files.size() == 1) {
            String err = exportSingleFile(m_patientFiles[0][1],
                    m_options.getOutPath(), isAnonymized, dateFormat);
            if (err != null) {
              m_listener.displayError(err);
            }
          } else {
            multithreadAnalysis(files);
          }
        } finally {
          m_listener.setProgress(100.0);
          m_listener.setDone(true);
        }
      }

      private void multithreadAnalysis(ArrayList<AnalysisFile> files) {
        if (m_options.getClearAnalysis()) {
          clearAnalysis(files);
        }
        AnalyzeFile.MultiThreadAnalysis mta = new AnalyzeFile.MultiThreadAnalysis(files);
        mta.invokeLater();
        try {
          while (mta.getRemaining() > 0) {
            if (m_canceled) {
              mta.cancel();
              break;
            }
            // Analysis fills 0 to 90 percent, leaving the rest for export: 3 of 10 files gives 27.
            m_numAnalyzed = files.size() - mta.getRemaining();
            m_listener.setProgress(getNumAnalyzedProgress());
            try {
              Thread.sleep(50);
            } catch (InterruptedException e) {
            }
          }
        } catch (Exception e) {
          Log.get().error("There was an error analyzing a file(s): ", e);
          m_listener.displayError(Strings.getString("csv.error.analyze"));
          // A polling failure counts as a cancel, so no CSV is written from partial results.
          m_canceled = true;
        }
        try {
          // Zero files also reach here, since only a size of one is diverted, and then nothing is
          // exported.
          if (!m_canceled && files.size() > 1) {
            // Forced to complete so getProgress reads 100 with or without clearing.
            m_numAnalyzed = (int) m_numFiles;
            m_numCleared = (int) m_numFiles;
            m_listener.setProgress(90.0);
            BulkCSVExporter exporter = new BulkCSVExporter(files, new File(m_options.getOutPath()), isAnonymized);
            exporter.export();
          }
        } catch (Exception e) {
          Log.get().error("There was an error exporting the .csv file: ", e);
          m_listener.displayError(Strings.getString("csv.error.export"));
        }
        if (mta.getErrors().size() > 0 && !m_canceled) {
          for (String s : mta.getErrors()) {
            m_listener.displayError(s);
          }
        }
      }

      // Stops on cancel; an IOException on one file is logged, the rest are still cleared, and
      // that file is not counted.
      void clearAnalysis(ArrayList<AnalysisFile> files) {
        try {
          for (AnalysisFile patientFile : files) {
            if (m_canceled) {
              return;
            }
            try {
              patientFile.m_dbFile.clearAnalysis();
              m_numCleared++;
              m_listener.setProgress(getNumClearedProgress());
            } catch (IOException e) {
              Log.get().error("Could not clear DBFile, IO Exception: ", e);
            }
          }
        } catch (Exception e) {
          Log.get().error("There was an error clearing the analysis of a file(s): ", e);
          m_listener.displayError(Strings.getString("csv.error.clear"));
        }
      }
    }
    );

    // Non-daemon, so the JVM stays up until the export finishes.
    th.setDaemon(false);
    th.start();
  }

  /**
   * @return The progress of the operation as a percentage [0, 100].
   */
  public synchronized int getProgress() {
    // With clearing each file counts twice: 10 files, all cleared and 4 analyzed, gives 14 of 20,
    // so 70.
    if (m_options.getClearAnalysis()) {
      return (int) (((double) ((m_numCleared + m_numAnalyzed)) / (m_numFiles * 2.0d)) * 100.0d);
    } else {
      return (int) (((double) m_numAnalyzed / m_numFiles) * 100.0d);
    }
  }

  /**
   * @return The total number of files to be exported.
   */
  public synchronized int getTotalFiles() {
    return (int) m_numFiles;
  }

  /**
   * @return The number of files that have been analyzed.
   */
  public synchronized int getNumAnalyzed() {
    return m_numAnalyzed;
  }

  /**
   * @return The progress of the analysis of this operation as a percentage [0, 90].
   */
  public synchronized int getNumAnalyzedProgress() {
    return Math.round(((float) m_numAnalyzed / (float) m_numFiles) * 90f);
  }

  /**
   * @return The progress of the clearing of this operation as a percentage [0, 100].
   */
  public synchronized int getNumClearedProgress() {
    return (int) (((double) ((m_numCleared)) / m_numFiles) * 100.0d);
  }

  /**
   * Performs analysis on the given file.
   *
   * @param af The AnalysisFile which to analyze.
   * @return True if the file was analyzed successfully, false otherwise.
   * @throws IOException          If the analysis was unable to be saved.
   * @throws AnalysisException If there was an error during analysis.
   */
  public boolean analyze(AnalysisFile af) throws IOException, AnalysisException {
    // Existing analysis is accepted without rerunning; any other Throwable, Errors included, is
    // wrapped so callers see only AnalysisException or IOException.
    Analyzer analyzer = af.getAnalyzer();
    DBFile dbf = af.m_dbFile;
    if (analyzer == null) {
      throw new AnalysisException("unknown.exam.type", new Object[]{dbf.getBasicExamInfo().getModel()});
    }
    if (analyzer.hasAnalysis()) {
      af.m_bSuccess = true;
      return true;
    }
    try {
      boolean bRet = analyzer.analyze();
      af.m_bSuccess = bRet;
      return bRet;
    } catch (AnalysisException analysisEx) {
      throw analysisEx;
    } catch (Throwable th) {
      throw new AnalysisException("analysis.error.encountered", new Object[]{th.toString()}, th);
    }
  }

  public static void main(String[] args) {
    String root = "C:\\code\\trunk\\JDexterit-E\\junittests\\analysis_tests\\objecthit";
    exportSingleFile(root + "\\000000001_object_hit.zip", "test.csv", false, null);
  }

}
