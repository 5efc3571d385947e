/*
 * Writes one row per patient, computing each subject column from the patient alone, with no exam
 * file or analysis data.
 */
package com.raldavel.export.csv;

import com.raldavel.database.Patient;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CSVPatientList extends CSVPatientExporter {
	public CSVPatientList(File destination, List<Patient> subjectExports) {
		super(destination, subjectExports, ExamDataColumns.getSubjectColumns());
	}

	@Override
	public void outputLine(Patient subject) throws IOException {
		for (CSVColumn col : m_columns)
			m_csv.add(col.getValue(subject));

		m_csv.endLine();
	}
}
