/*
 * Writes one row per visit. For each run of consecutive exam files that share an exam date, the
 * first file fills the columns. Non-exam files are skipped, and a patient with no exam files
 * produces no row.
 */
package com.raldavel.export.csv;

import com.raldavel.database.DBFile;
import com.raldavel.database.Patient;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CSVVisitList extends CSVPatientExporter {
	public CSVVisitList(File destination, List<Patient> subjectExports) {
		super(destination, subjectExports, ExamDataColumns.getVisitColumns());
	}

	@Override
	public void outputLine(Patient subject) throws IOException {
		List<DBFile>	files = subject.getFiles();

		if (files.isEmpty())
			return;

		DBFile currDateFile = null;
		for (DBFile dbf :files) {
			if (!dbf.isExamFile())
				continue;

			// one line per distinct exam date
			if (currDateFile == null || !currDateFile.getExamDate().equals(dbf.getExamDate()))
			{
				for (CSVColumn mapper : m_columns)
					m_csv.add(mapper.getValue(subject, dbf));

				m_csv.endLine();
				currDateFile = dbf;
			}
		}
	}
}
