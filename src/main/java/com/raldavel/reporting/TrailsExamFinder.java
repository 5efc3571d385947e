/*
 * Finds matching trails exams: other exam files of the same task type done with the same arm. A
 * pair is dropped when both the input and the candidate are trails B, or both are trails A, so an
 * A exam pairs with a B exam. Any exception while checking a file is logged and that file skipped.
 * The best match comes from PairedFileAnalyzer.
 */
package com.raldavel.reporting;

import com.raldavel.analysis.PairedFileAnalyzer;
import com.raldavel.database.DBFile;
import com.raldavel.database.Patient;
import com.raldavel.exam.StandardTaskInfo;
import com.raldavel.util.Log;

public class TrailsExamFinder extends ExamFinder
{
    public TrailsExamFinder(Patient patient, DBFile dbf)
    {
        super(patient, dbf);
    }

    @Override
    public void filterHaystack()
    {
        for(DBFile exam : m_listOfFiles)
        {
            try
            {
                if (!exam.getName().equals(m_originalExamName) && exam.isExamFile() && StandardTaskInfo.getStandardTaskType(exam) == m_originalExamType)
                    if (exam.getBasicExamInfo().getArm().equals(m_originalExamArm))
                        if(!StandardTaskInfo.isTrailsB(m_inputFile) || !StandardTaskInfo.isTrailsB(exam))
                            if(!StandardTaskInfo.isTrailsA(m_inputFile) || !StandardTaskInfo.isTrailsA(exam))
                            {
                                m_matchingExams.add(exam);
                                if (exam.getExamDate().equals(m_originalExamDate))
                                    m_matchingDayExams.add(exam);
                            }
            }
            catch(Exception ex)
            { Log.get().warn("Error reading data file: "+exam.getName()); }
        }
        m_bestExamMatch = PairedFileAnalyzer.searchForClosestPartner(m_inputFile);
    }
}
