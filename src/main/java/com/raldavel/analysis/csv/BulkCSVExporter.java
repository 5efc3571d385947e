package com.raldavel.analysis.csv;

import com.raldavel.analysis.AnalysisFile;
import com.raldavel.analysis.Analyzer;
import com.raldavel.exam.CommonInfo;
import com.raldavel.exam.StandardTaskInfo;
import com.raldavel.exam.Trial;
import com.raldavel.normals.ModelRetriever;
import com.raldavel.normals.ModelReturn;
import com.raldavel.resources.Strings;
import com.raldavel.util.Log;
import com.raldavel.util.csv.CSVOutput;
import com.raldavel.util.progress.TaskWithProgressImpl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Exports data to a single data file from one or more series.
 *
 */
public class BulkCSVExporter extends TaskWithProgressImpl
{
  /** List of Exams to Export to CSV */
  private List<AnalysisFile> m_ExamsForExport;

  /** Destination file */
  private File m_destFile;

  /** Whether this export is for a single file export, or bulk export. Single file includes additional data */
  private boolean m_bSingleFileExport = false;
  
  //Whether or not is anonymized file version.
  private boolean m_isAnonymized;
  
  //Found warnings in exportation
  private boolean m_bWarningsInExport = false;
  
  /** New line */
  private static final String NEW_LINE = System.getProperty("line.separator");

  /** Exporter */
  private CSVOutput m_csv;

  /**
   * Constructor
   *
   * @param data List of exams to export
   * @param destFile Name of the destination csv file
   * @param isAnonymized Whether or not to anonymize the data
   *
   */

  public BulkCSVExporter(List<AnalysisFile> data, File destFile, boolean isAnonymized)
  {
    m_ExamsForExport = data;
    m_destFile = destFile;
    m_isAnonymized = isAnonymized;
  }

  /**
   * Constructor
   *
   * Single File Export
   *
   * @param dataFile File to export
   * @param destFile Where to export the file
   * @param isAnonimized Anonymize the data
   */

  public BulkCSVExporter(AnalysisFile dataFile, File destFile, boolean isAnonimized)
  {
    this(Collections.singletonList(dataFile), destFile, isAnonimized);
    // Only the single-file form writes the per-target rows.
    m_bSingleFileExport = true;
  }

  /**
   * Determines if normals are allowed for a custom standard and any of the
   * exported exams uses a custom standard.
   *
   * @return true if normals were presented with a custom standard.
   */

  public boolean wereNormalsPresentedWithCustomStandard()
  {
    // The first exam alone decides whether normals are allowed. An empty list throws here.
    if (StandardTaskInfo.allowNormalsForCustomStandard(m_ExamsForExport.get(0).m_dbFile) == false)
    {
      return false;
    }

    // Look for a customStandard in the exams being exported
    for (AnalysisFile af : m_ExamsForExport)
    {
      if (af.m_dbFile.getBasicExamInfo().isCustomStandard())
        return true;
    }

    return false;
  }
  
  /**
   * Returns true if any warning created in the exportation process.
   * 
   * @return True if any warning found
   */
  
  public boolean wereWarningsInCSV() { return m_bWarningsInExport; }
  
  @Override
  public void run()
  {
    // Only IOException is caught and its message is stored. Other exceptions propagate, and the
    // boolean from export is discarded.
    try
    {
      export();
    }
    catch(IOException e)
    {
      m_strErrorDescription = e.getMessage();
      Log.get().error("Error bulk exporting results.", e);
    }
  }

  /**
   * @return number of exams to export (for progress reporting)
   */

  @Override
  public int getMax()
  {
    return m_ExamsForExport.size();
  }

  /**
   * Perform the export
   *
   * @return false if there was nothing to export
   * @throws IOException
   */

  public boolean export() throws IOException
  {
    // Nothing to write, so no destination file is created.
    if (m_ExamsForExport.size() == 0)
      return false;

    // Create the CSV file
    try( CSVOutput out = CSVOutput.createCSVFile(m_destFile))
    {
      m_csv = out;
      // The first exam's analyzer fixes the result and normals columns for the whole file. Every
      // later row is written against these columns.
      Analyzer analyzer = m_ExamsForExport.get(0).getAnalyzer();
      boolean bHasNormals = (analyzer != null);    // whether we have normals

      // Standard set of mappers
      List<CSVMapper> alStandardMappers = Analyzer.getStandardCSVMappers();
      
      //If is anonymized change to blank some columns of the file
      if(m_isAnonymized)
      	anonymizeColumns(alStandardMappers);
        
      // Set of mappers
      CSVMapper[] mappers = (analyzer == null) ? new CSVMapper[0] : analyzer.getExamCSVMappers();
      // Thrown inside the try-with-resources, so the file is closed before the exception leaves.
      if ((analyzer != null) && ((mappers == null) || (mappers.length == 0)))
        throw new  IllegalArgumentException("No result set mappers provided for " + analyzer.getClass().getName());

      // Convert so we can include the CSV Mappers for the normals
      ArrayList<CSVMapper> resultsMappers = new ArrayList<CSVMapper>(Arrays.asList(mappers));

      // If we have no results mappers, end the line after the standard titles.
      writeTitles(alStandardMappers, resultsMappers.size() == 0);

      // Write the titles for the results; end the line unless normals titles follow.
      writeTitles(resultsMappers, !bHasNormals);

      // The title row is ordered standard, result, then normals columns. Each exam row below
      // writes its values in the same order.
      if (bHasNormals)
        writeTitles(ModelRetriever.getTitlesForCSV(mappers), true);

      // Write data to the file
      for (int n = 0; n < m_ExamsForExport.size(); n++)
      {
        AnalysisFile file = m_ExamsForExport.get(n);

        try
        {
          analyzer = file.getAnalyzer();

          // Did we manage to read data
          if (analyzer == null)
          {
            // An exam whose analyzer could not be created gets only the standard columns, then the
            // line ends.
            writeValues(null, null, alStandardMappers, file, true);
            continue;
          }

          CommonInfo common = CommonInfo.readCommonInfo(file.m_dbFile);
          // A failed analysis uses an empty Trial so the result mappers still produce a value per
          // column.
          Trial results = file.m_bSuccess ? analyzer.loadAnalysis() : new Trial();

          // Output the standard fields, but don't do new line.
          writeValues(common, results, alStandardMappers, file, false);

          // Output the results, and new line it unless normals follow.
          writeValues(common, results, resultsMappers, file, !bHasNormals);

          List<CSVMapper> zscores;

          // Does it have normals?
          if (bHasNormals)
          {
            // Get the mappers for the normals
            try
            {
            	// Uses the analyzer's model set when there is one, otherwise models are retrieved
            	// from the exam file itself.
            	ModelReturn mr = file.getAnalyzer().getModelSet();
                
                // Without a model set, retrieve the models from the exam
                if (mr == null)
                {
                	zscores = ModelRetriever.getModelsForCSV(file.m_dbFile, results, mappers);
                }
                else
                {
                	zscores = ModelRetriever.getModelsForCSV(mr, mappers);
                }
            }
            catch(Exception exFromScore)
            {
              // Move to next line and rethrow
              m_csv.endLine();
              // The line is ended first so the next exam starts on a new row. The outer catch logs
              // the exception and moves on.
              throw exFromScore;
            }

            writeValues(common, results, zscores, file, true);
          }

          // Write out per target stats.
          if(m_bSingleFileExport)
            outputTargetStats(common, results, file);
        }
        catch (Throwable ex)
        {
          // Log the error and continue with the next exam
          ex.printStackTrace();
          // Catches Throwable so one bad exam never stops the export. Its row may hold only the
          // columns written before the failure.
          Log.get().warn("Error outputting results for " + file.m_dbFile.toString(), ex);
        }

        // On cancel the rows written so far stay in the file, which try-with-resources closes.
        if (wasCancelHit())
            return true;
          
        // Update progress
        updateProgress(n + 1, Strings.getString("exporting.results", m_ExamsForExport.size() - n));
      }
    }

    return true;
  }

  /**
   * Export subset of columns (is used in the validation process)
   *
   * @return false if there was nothing to export
   * @throws IOException
   */

  public boolean export(List<CSVMapper> alStandardMappers) throws IOException
  {
    if (m_ExamsForExport.size() == 0)
      return false;

    // Create the CSV file
    try( CSVOutput out = CSVOutput.createCSVFile(m_destFile))
    {
      m_csv = out;

      writeTitles(alStandardMappers, true);

      // Write data to the file
      for (int n = 0; n < m_ExamsForExport.size(); n++)
      {
        AnalysisFile file = m_ExamsForExport.get(n);

        // Exams analysed and failed are skipped. Exams never attempted are still written.
        if ((file.m_nAnalysisAttempts != 0) && !file.m_bSuccess)
          continue;

        try
        {
          // Output the standard fields and new line it.
          writeValues(null, null, alStandardMappers, file, true);
        }
        catch (Throwable ex)
        {
          // Log the error and continue with the next exam
          Log.get().warn("Error outputting results for " + file.m_dbFile.toString(), ex);
        }

        if (wasCancelHit())
          return true;

        // Update progress
        updateProgress(n + 1, Strings.getString("exporting.results", m_ExamsForExport.size() - n));
      }
    }

    return true;
  }

  /**
   * Mark all the necessary columns as anonymized
   * 
   * @param alStandardMappers List to iterate the params that shall be anonymized
   */
  
  private void anonymizeColumns(List<CSVMapper> alStandardMappers)
  {
  	//For each field
  	for(CSVMapper mapper : alStandardMappers)
  	{
  		// Only the patient name and birth date fields of patient-data mappers are flagged. The
  		// flag is set on the same mapper objects then used for titles and values.
  		if(!(mapper instanceof CSVPatientDataMapper))
  			continue;
  		
  		//Check if is an ANON field
  		switch(((CSVPatientDataMapper)mapper).getField())
  		{
  			case FIRST_NAME:
  			case LAST_NAME:
  			case DATE_OF_BIRTH:
  				((CSVPatientDataMapper)mapper).setAnonymized(true);
  				break;
  			default:
  				break;
  		}		
  	}
  }

  /**
   * When going to output per target calculations, this gets all the
   * per target mappers we're outputting.  Then it writes them out.
   *
   * @param common Common info of the exam
   * @param results Analysis results
   * @param file Exam being processed
   * @throws IOException
   */

  private void outputTargetStats(Trial common, Trial results, AnalysisFile file) throws IOException
  {
    // Get a set of mappers to use
    Analyzer analyzer = m_ExamsForExport.get(0).getAnalyzer();
    // Per-target mappers come from the first exam's analyzer, like the other result columns.
    CSVPerTargetDataMapper[] mappers = analyzer.getPerTargetCSVMappers();
    if ((mappers == null) || (mappers.length == 0))
      return;
    // All standard columns but the last are left blank, so per-target columns start under the last
    // standard column. With 10 standard columns, 9 blanks are written.
    List<CSVMapper> lstMappers = Arrays.asList(mappers);

    // Get number of empty columns to output (all the standard columns except the last one)
    int iEmptyColumns = Analyzer.getStandardCSVMappers().size() - 1;

    // Move to next line
    m_csv.endLine();

    // Now output line after line
    writeEmptyCols(iEmptyColumns);
    writeTitles(lstMappers, true);

    // Now output all the target stats
    int iNTargets = mappers[0].getTargetCount(results);
    // The target count is taken from the first mapper only.
    for (int n = 0; n < iNTargets; n++)
    {
      for (CSVPerTargetDataMapper m : mappers)
      {
        // All mappers point at target n before its row is written.
        m.setTargetIndex(n);
      }

      // Output the data
      writeEmptyCols(iEmptyColumns);
      writeValues(common, results, lstMappers, file, true);
    }
  }

  /**
   * Writes out a bunch of empty colums
   *
   * @param iNColumns Number of colums
   */

  private void writeEmptyCols(int iNColumns)
  {
    for (int n = 0; n < iNColumns; n++)
      m_csv.add("");
  }

  /**
   * Write the title(s) of the mappers, optionally with a newline
   * after all the mapper titles are written.
   *
   * @param mappers List of mappers to write titles from.
   * @param bNewLine If true, a newline is written adter all mappers have been writeen.
   */

  private void  writeTitles(List<CSVMapper> mappers, boolean bNewLine) throws IOException
  {
    mappers.forEach(m -> m_csv.add(m.getTitle()));
    if (bNewLine)
      m_csv.endLine();
  }

  /**
   * Write the values of the mappers for an exam, optionally with a newline
   * after all the values are written (also on error).
   *
   * @param common Common info of the exam
   * @param results Analysis results
   * @param mappers Mappers providing the values
   * @param file Exam being processed
   * @param bNewLine If true, a newline is written after the values
   *
   * @throws IOException
   */

  private void writeValues(Trial common, Trial results, List<CSVMapper> mappers, AnalysisFile file, boolean bNewLine)
    throws IOException
  {
    try
    {
      for (CSVMapper m : mappers)
      {
        // Each mapper receives the whole export list before producing its value.
        m.setFullExportList(m_ExamsForExport);
        String strData = m.getValue(file, common, results);
        m_csv.add(strData);
        
        //Any warning?
        if(m.areWarningsPresent())
        	m_bWarningsInExport = true;
      }
    }
    finally
    {
      // Runs in finally, so the line ends even when a mapper throws and the next row never
      // continues a partial one.
      if (bNewLine)  // close off if caller wants new line or had exception
        m_csv.endLine();
    }
  }
}
