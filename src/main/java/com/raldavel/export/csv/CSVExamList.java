package com.raldavel.export.csv;

import com.raldavel.database.DBFile;
import com.raldavel.database.Patient;
import com.raldavel.exam.CommonInfo;

import java.io.File;
import java.util.List;

public class CSVExamList extends CSVPatientExporter {
	public CSVExamList(File destination, List<Patient> subjectExports) {
		super(destination, subjectExports, ExamDataColumns.getExamColumns());
	}

	@Override
	public void outputLine(Patient subject) {
		List<DBFile>	files = subject.getFiles();

		if (files.isEmpty())
			return;

		for (DBFile dbf :files) {
			if (!dbf.isExamFile())
				continue;

			// An unreadable exam file is recorded through addError and skipped. Later files are
			// still exported.
			try {
				CommonInfo common = CommonInfo.readCommonInfo(dbf);
				
				for (CSVColumn mapper : m_columns) {
					// One line per exam file. No trial is passed to the columns.
					m_csv.add(mapper.getValue(subject, dbf, common, null));
				}
	
				m_csv.endLine();
			} catch (Exception ex) {
				addError(String.format("Error reaching exam file (%s): %s", dbf.getName(), ex.toString()));
			}
		}
	}
}
