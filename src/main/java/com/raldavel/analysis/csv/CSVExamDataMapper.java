package com.raldavel.analysis.csv;

import com.raldavel.analysis.AnalysisFile;
import com.raldavel.analysis.utils.AnalysisConstants;
import com.raldavel.exam.Trial;

/**
 * Maps exam information to a CSV column
 *
 */

public class CSVExamDataMapper extends CSVMapper implements AnalysisConstants
{
  /** Data column to output */
  private INFO_FIELD m_field = null;

  /** Whether we output the detailed robot type */
  private static boolean m_bUseDetailedRobotType = false;

  /**
   * Enables writing out the detailed robot type.
   */

  public static void setUseDetailedRobotType() { m_bUseDetailedRobotType = true; }

  /**
   * Different data fields we can output
   */

  public static enum INFO_FIELD
  {
    age,
    pathology,
    pi,
    study,
    exam_date,
    exam_time,
    active_arm,
    model,
    protocol,
    protocol_code,
    operator,
    description,
    robot,
    location,
    serial_number,
    collection_version,
    uuid
  }

  /**
   * Constructor
   *
   * @param strColTitle Column title
   * @param field Data to be retrieved from the exam for placement in this column.
   */

  public CSVExamDataMapper(String strColTitle, INFO_FIELD field)
  {
    super(strColTitle);
    m_field = field;
  }

  /**
   * Return the value for this column.
   *
   * @param file Exam being processed
   */

  public String getValue(AnalysisFile file, Trial common, Trial results)
  {
    switch (m_field)
    {
      case age:    // Need subject to know age details for a given exam
        // Age is computed for the exam's recording, not the present.
        return Integer.toString(file.m_pat.getAgeWhenRecorded(file.m_dbFile));

      case pathology:
        return file.m_dbFile.getBasicExamInfo().getPathology();

      case pi:
        return file.m_dbFile.getBasicExamInfo().getPI();

      case study:
        return file.m_dbFile.getBasicExamInfo().getStudy();

      case exam_date:
        return m_dateFormat.format(file.m_dbFile.getExamDate());

      case exam_time:
        return m_timeFormat.format(file.m_dbFile.getExamDateTime());

      case active_arm:
        return file.m_dbFile.getBasicExamInfo().getArm().toString().toUpperCase();

      case model:
        return file.m_dbFile.getBasicExamInfo().getModel();

      case protocol:
        return file.m_dbFile.getBasicExamInfo().getProtocol();

      case protocol_code:
        return file.m_dbFile.getBasicExamInfo().getProtocolCode();

      case operator:
        // Commas become underscores so the operator name cannot split a CSV field.
        return file.m_dbFile.getBasicExamInfo().getOperator().replace(",", "_");

      case description:
        // Strip up to two trailing "-" separated parts
        String strDesc = file.m_dbFile.getDescription();
        // Each pass also drops a space before the '-'. "Task A - 1 - 2" becomes "Task A -
        // 1", then "Task A".
        for (int n = 0; n < 2; n++)
        {
          int idx = strDesc.lastIndexOf('-');
          if (idx == -1) break;
          strDesc = strDesc.substring(0, (idx > 0 && strDesc.charAt(idx - 1) == ' ') ? idx - 1 : idx);
        }
        return strDesc;

      // The detailed type applies only after setUseDetailedRobotType. That static flag affects
      // every instance and is never cleared here.
      case robot:
      {
      // Basic robot type
      if (m_bUseDetailedRobotType == false)
        return file.m_dbFile.getBasicExamInfo().getRobot();

      // Full version
      if (file.m_dbFile.getBasicExamInfo().isEP())
        return file.m_dbFile.getBasicExamInfo().isSeated() ? "EP_SIT" : "EP_STAND";

      return file.m_dbFile.getBasicExamInfo().isHUTS() ? "EXO_UTS" : "EXO_CLASSIC";
      }

      case location:
      {
        // A missing parameter gives NO_VALUE. Otherwise only the first string of the parameter is
        // used, as in the cases below.
        if (common.containsParameter("EXPERIMENT", "LOCATION") == false)
          return NO_VALUE;

        return common.getParameter("EXPERIMENT", "LOCATION").getStringData()[0];
      }

      case serial_number:
      {
        if (common.containsParameter("MANUFACTURER", "SERIAL_NUMBER") == false)
          return NO_VALUE;

        return common.getParameter("MANUFACTURER", "SERIAL_NUMBER").getStringData()[0];
      }

      case collection_version:
      {
        if (common.containsParameter("MANUFACTURER", "SOFTWARE_VERSION") == false)
          return NO_VALUE;

        return common.getParameter("MANUFACTURER", "SOFTWARE_VERSION").getStringData()[0];
      }

      case uuid:
      {
        if (common.containsParameter("EXPERIMENT", "SET_UID") == false)
          return NO_VALUE;

        return common.getParameter("EXPERIMENT", "SET_UID").getStringData()[0];
      }
    }

    // Every listed field returns above.
    return "";
  }
}
