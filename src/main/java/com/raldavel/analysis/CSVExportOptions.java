package com.raldavel.analysis;

/**
 * Holds all options needed for export. Can be passed between instances of exports.
 */
public class CSVExportOptions {

  private boolean m_isAnonymized;
  private boolean m_clearAnalysis;
  private String m_outPath;
  /**
   * Neither constructor sets this, so it stays null until setAnlysisVersion is called.
   */
  private String m_analysisVersion;

  /**
   * Defaults: not anonymized, no clearing, empty output path.
   */
  public CSVExportOptions() {
    m_isAnonymized = false;
    m_clearAnalysis = false;
    m_outPath = "";
  }

  public CSVExportOptions(boolean anonymize, boolean clear, String outPath) {
    m_isAnonymized = anonymize;
    m_clearAnalysis = clear;
    m_outPath = outPath;
  }

  /**
   * If true analysis will export de-personalized analysis files (no patient names).
   */
  public boolean isAnonymized() {
    return m_isAnonymized;
  }

  /**
   * If true analysis will export de-personalized analysis files (no patient names).
   */
  public void setIsAnonymized(boolean isAnonymized) {
    // CSVCreatorPython.generateCSV overwrites this with its own argument, so a value set
    // beforehand does not survive that call.
    m_isAnonymized = isAnonymized;
  }

  /**
   * True if the export will clear analysis for selected files.
   */
  public boolean getClearAnalysis() {
    return m_clearAnalysis;
  }

  /**
   * True if the export will clear analysis for selected files.
   */
  public void setClearAnalysis(boolean clearAnalysis) {
    m_clearAnalysis = clearAnalysis;
  }

  /**
   * @return The full path of the new file to be created.
   */
  public String getOutPath() {
    return m_outPath;
  }

  /**
   * @param outPath The full path of the new file to be created.
   */
  public void setOutPath(String outPath) {
    m_outPath = outPath;
  }

  /**
   * Version name
   */
  public String getAnlysisVersion() {
    return m_analysisVersion;
  }

  /**
   * Version name
   */
  public void setAnlysisVersion(String version) {
    m_analysisVersion = version;
  }
}
