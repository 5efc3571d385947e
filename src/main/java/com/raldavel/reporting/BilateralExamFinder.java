/*
 * Finds the opposite-arm partners for a task done with both arms. It scans the patient's files for
 * other exam files of the same standard task type but recorded with the other arm. It records all
 * of them, and separately those whose exam date equals the input's. The best match is chosen on
 * its own by PairedFileAnalyzer from the input file, not from the lists built here.
 */
package com.raldavel.reporting;

import com.raldavel.analysis.PairedFileAnalyzer;
import com.raldavel.database.DBFile;
import com.raldavel.database.Patient;
import com.raldavel.exam.StandardTaskInfo;
import com.raldavel.util.Log;

public class BilateralExamFinder extends ExamFinder
{
    public BilateralExamFinder(Patient patient, DBFile dbf)
    {
       super(patient, dbf);
    }

    @Override
    public void filterHaystack()
    {
        for(DBFile exam : m_listOfFiles)
        {
            if (!exam.getName().equals(m_originalExamName) && exam.isExamFile())
            {
                try
                {
                    // Called only to detect corrupt files, which throw IllegalArgumentException.
                    // Such files are logged and skipped before the type and arm checks read them
                    // again.
                    exam.getBasicExamInfo();
                }
                catch(IllegalArgumentException ex)
                { // Skip corrupt data record files
                    Log.get().warn("File appears corrupt: "+exam.getName(),ex);
                    continue;
                }
                if (StandardTaskInfo.getStandardTaskType(exam) == m_originalExamType)
                {
                    if (!exam.getBasicExamInfo().getArm().equals(m_originalExamArm))
                    {
                        m_matchingExams.add(exam);
                        // Date.equals compares the full millisecond value, so only identical date
                        // values count as the same day here.
                        if (exam.getExamDate().equals(m_originalExamDate))
                            m_matchingDayExams.add(exam);
                    }
                }
            }
        }
        m_bestExamMatch = PairedFileAnalyzer.searchForClosestPartner(m_inputFile);
    }




}
