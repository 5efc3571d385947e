/*
 * Writes a whole exam to one CSV file. It writes the common parameters, a CHANNELS row per
 * kinematic channel of the first trial, and then, for each trial, its TRIAL-group parameters
 * followed by the inherited trial header and kinematic rows. m_exam and m_csv are inherited, and
 * export closes m_csv in finally even if a step throws. main runs the export on a fixed local exam
 * archive and writes the result to a temporary file under ./tmp.
 */
package com.raldavel.export.csv;

import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.exam.Exam;
import com.raldavel.exam.Kinematics;
import com.raldavel.exam.Parameter;
import com.raldavel.exam.ParameterGroup;
import com.raldavel.exam.Trial;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ExamToCSVComplete extends ExamToCSVKinematics  {
    public static void main(String[] args) throws IOException {
		File		tmpRoot = new File("tmp");

		// main stops quietly if ./tmp cannot be created.
		if (!tmpRoot.exists() && !tmpRoot.mkdirs())
			return;

		DBFile dbf = Database.loadFile(new File("C:\\Users\\exampleuser\\Documents\\BKIN Dexterit-E Data\\9 target_matching_479996329\\479996329_2010-09-17_10-17-33.zip"));
		File tmp = File.createTempFile("session-", ".csv", tmpRoot);
		ExamToCSVComplete exporter = new ExamToCSVComplete(Exam.readExam(dbf), tmp);
		exporter.export();
    }

    public ExamToCSVComplete(Exam exam, File dest) throws IOException {
        super(exam, dest);
    }

	@Override
	public void export() throws IOException {
		try {
			// A null group list writes every group of the common information.
			outputParameters(m_exam.getCommonInfo(), "Common", null);

			// The channel list comes from trial 0 only, so the exam needs at least one trial. Each
			// row holds the channel's name, description and units.
			for (Kinematics kin : m_exam.getTrial(0).getKinematics())
				m_csv.add("CHANNELS", kin.getDisplayName(), kin.getDescription(), kin.getUnits()).endLine();

			m_csv.endLine();

			List<String> lstOutputGroups = new ArrayList<>();
			Collections.addAll(lstOutputGroups, "TRIAL");
			for (Trial t : m_exam.getTrials()) {
				outputParameters(t, "New trial", lstOutputGroups);
				m_csv.endLine();

				outputTrialHeader();
				outputKinematics(t);
			}
		} finally {
			m_csv.close();
		}
	}

	/**
	 * Writes a section marker row and a column header row, then one row per parameter. It includes
	 * only groups named in includeGroups, or every group when includeGroups is null.
	 */
	private void outputParameters(Trial trial, String name, List<String> includeGroups) throws IOException {
		m_csv.add("===", name).endLine();
		m_csv.add("Group", "Parameter", "Description", "Value(s)").endLine();
		for (ParameterGroup pg : trial.getGroups()) {
			if (includeGroups == null || includeGroups.contains(pg.getName())) {
				for (Parameter p : pg.getParameters()) {
					toCSV(p);
				}
			}
		}
	}

	/**
	 * Each row holds group, name and description, then one cell per data value: text for STRING,
	 * decimal for BYTE, addI for SHORT and addE for FLOAT. A parameter with null data, or of
	 * another type, gets only the three leading cells.
	 */
	private void toCSV(Parameter p) throws IOException {
		m_csv.add(p.getGroup().getName(), p.getName(), p.getDescription());

		switch (p.getDataType()) {
			case STRING:
				String[] strings = p.getStringData();
				if (strings != null)
					m_csv.add(Arrays.asList(strings));
				break;

			case BYTE:
				byte[] bytes = p.getByteData();
				if (bytes != null)
					for (byte b : bytes) {
						m_csv.add(Byte.toString(b));
					}
				break;

			case SHORT:
				int[] shorts = p.getIntData();
				if (shorts != null)
					Arrays.stream(shorts).forEach(m_csv::addI);
				break;

			case FLOAT:
				double[] floats = p.getFloatData();
				if (floats != null)
					Arrays.stream(floats).forEach(m_csv::addE);
				break;
		}

		m_csv.endLine();
	}
}
