package com.raldavel.analysis.csv;

import com.raldavel.analysis.AnalysisFile;
import com.raldavel.exam.Trial;

/**
 * CSV column with a constant value
 * 
 *
 */
public class CSVConstantStringMapper extends CSVMapper
{

   /**
    * Returned unchanged for every row, whatever the exam, common info or results.
    */
   private String m_strConstValue;
    
  /**
   * Constructor
   * 
   * @param strColName Column title
   * @param strConstValue Value of every row in this column
   */
  
  public CSVConstantStringMapper(String strColName, String strConstValue)
  {
    super(strColName);
    m_strConstValue = strConstValue;
  }
  
  /**
   * Return the value of this column
   */
  
  @Override
  public String getValue(AnalysisFile file, Trial common, Trial results)
  {
  	return m_strConstValue;
  }

}
