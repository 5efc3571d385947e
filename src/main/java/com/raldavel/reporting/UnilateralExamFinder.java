/*
 * Adds the input file to both match lists and makes it the best match, so the only candidate exam
 * is the one given.
 */
package com.raldavel.reporting;

import com.raldavel.database.DBFile;
import com.raldavel.database.Patient;

public class UnilateralExamFinder extends ExamFinder {
    public UnilateralExamFinder(Patient patient, DBFile dbf) {
        super(patient, dbf);
    }

    @Override
    public void filterHaystack() {
        m_matchingDayExams.add(m_inputFile);
        m_matchingExams.add(m_inputFile);
        m_bestExamMatch = m_inputFile;
    }
}
