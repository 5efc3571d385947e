/*
 * Background task that writes one CSV file for a list of patients. exportSubjects opens the file,
 * writes a header row of column titles, then calls the subclass's outputLine once per patient and
 * reports progress after each. m_csv is set only while the file is open, so outputLine depends on
 * being called from that loop. Write errors are logged and appended to the task's error
 * description rather than thrown.
 */
package com.raldavel.export.csv;

import com.raldavel.database.Patient;
import com.raldavel.resources.Strings;
import com.raldavel.util.Log;
import com.raldavel.util.csv.CSVOutput;
import com.raldavel.util.progress.TaskWithProgressImpl;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

public abstract class CSVPatientExporter extends TaskWithProgressImpl {
	private File						m_outputFile;
	private List<Patient>				m_SubjectExports;
	protected CSVOutput					m_csv;
	protected List<CSVColumn>			m_columns;

	public CSVPatientExporter(File destination, List<Patient> subjectExports, List<CSVColumn> columns) {
		m_outputFile = destination;
		m_SubjectExports = subjectExports;

		m_columns = columns;
	}

	@Override
	public void run() {
		// A null list is refused, while an empty list produces a file with only the header row.
		if (m_SubjectExports != null)
			exportSubjects();
		else
			throw new IllegalArgumentException("No export list supplied");
	}

	public abstract void outputLine(Patient subject) throws IOException;

	private void exportSubjects() {
		setMax(m_SubjectExports.size());

		// Try-with-resources closes the file on cancellation and on write failure.
		try (CSVOutput csv = new CSVOutput(m_outputFile)) {
			m_csv = csv;

			csv.add(m_columns.stream().map(CSVColumn::getTitle).collect(Collectors.toList())).endLine();
			
			int			n = 0;
			for (Patient subject : m_SubjectExports) {
				outputLine(subject);
				
				updateProgress(++n, Strings.getString("output.subject.update", subject.getValue(Patient.Field.FULL_NAME)));
				
				// Cancellation is checked only after each patient, so a row that has started is
				// always finished.
				if (wasCancelHit())
					break;
			}

		} catch (IOException ex) {
			// Write failures are printed and recorded in m_strErrorDescription.
			ex.printStackTrace();
			addError(ex.toString());
		}
	}

	protected void addError(String msg) {
		Log.get().warn("Problem outputting subject / exam data: " + msg);

		// Messages are joined with newlines.
		if (m_strErrorDescription == null)
			m_strErrorDescription = msg;
		else
			m_strErrorDescription += "\n" + msg;
	}
}
