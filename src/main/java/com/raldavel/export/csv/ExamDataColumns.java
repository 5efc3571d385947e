/*
 * Defines the standard export columns and how each cell is computed. Each StandardCSVColumn
 * constant holds a title and the export kinds (subject, exam, visit) it belongs to. The factories
 * filter the constants by kind and wrap each match in an ExamDataColumns instance. getValue
 * switches on the wrapped constant: patient fields read only the patient, exam fields read the
 * DBFile, and location, serial number, collection version and UID also read CommonInfo.
 */
package com.raldavel.export.csv;

import com.raldavel.analysis.Analyzer;
import com.raldavel.database.DBFile;
import com.raldavel.database.Patient;
import com.raldavel.exam.CommonInfo;
import com.raldavel.exam.Trial;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class ExamDataColumns extends CSVColumn {
	/**
	 * These are the export kinds a column can be listed in.
	 */
	private enum export_include {
		subject,
		exam,
		visit
	}

	/**
	 * The factories keep enum order, so declaration order sets the column order in every exported
	 * file.
	 */
	public enum StandardCSVColumn {
	// L I S T   O F   S T A N D A R D   C S V   C O L U M N   F O R M A T S
		subject_id			("Subject ID",			export_include.values()),
		surname_name		("Surname",				export_include.values()),
		given_name			("Given Name",			export_include.values()),
		date_of_birth		("D.O.B",				export_include.values()),
		/**
		 * Age and exam date need an exam file, so they are listed for exam and visit exports only.
		 */
		age					("Age",					new export_include[]{export_include.exam, export_include.visit} ),
		sex					("Sex",					export_include.values()),
		handedness			("Handedness",			export_include.values()),
		height				("Height",				export_include.values()),
		weight				("Weight",				export_include.values()),
		subject_study		("Current Study",		export_include.values()),
		exam_study			("Exam Study",			export_include.exam),
		subject_pathology	("Current Pathology",	export_include.values()),
		exam_pathology		("Exam Pathology",		export_include.exam),
		subject_pi			("Current PI",	 		export_include.values()),
		exam_pi				("Exam PI",				export_include.exam),
		subject_notes		("Subject Notes",		export_include.subject),
		exam_date			("Exam date",			new export_include[]{export_include.exam, export_include.visit}),
		exam_time			("Exam time",			export_include.exam),
		uuid				("Exam UID",			export_include.exam),
		active_arm			("Active arm",			export_include.exam),
		model				("Model",				export_include.exam),
		protocol			("Protocol",			export_include.exam),
		protocol_code		("Protocol code",		export_include.exam),
		description			("Description",			export_include.exam),
		robot				("Robot",				export_include.exam),
		serial_number		("System Serial",		export_include.exam),
		location			("Location",			export_include.exam),
		collection_version	("Collection Version",	export_include.exam),
		analysis_version	("Analysis Version",	export_include.exam),

		operator			("Operator",			export_include.exam);
		
		String 				m_strColumnTitle;
		List<export_include>	m_includes;

		/**
		 * This constructor is used for a column that belongs to a single kind.
		 */
		StandardCSVColumn(String title, export_include includes) {
			m_strColumnTitle = title;
			m_includes = new ArrayList<>();
			m_includes.add(includes);
		}

		StandardCSVColumn(String title, export_include[] includes) {
			m_strColumnTitle = title;
			m_includes = Arrays.stream(includes).collect(Collectors.toList());
		}
	}

	/**
	 * Subject exports get the columns listed for every kind plus subject_notes, all of which read
	 * only the patient.
	 */
	static List<CSVColumn> getSubjectColumns() {
		return(
				Arrays.stream(StandardCSVColumn.values())
					.filter(col -> col.m_includes.contains(export_include.subject))
					.map(ExamDataColumns::new)
					.collect(Collectors.toList())
			);
	}
	
	/**
	 * Visit exports get the patient columns plus age and exam date, which can be computed from a
	 * patient and one exam file.
	 */
	static List<CSVColumn> getVisitColumns() {
		return(
				Arrays.stream(StandardCSVColumn.values())
					.filter(col -> col.m_includes.contains(export_include.visit))
					.map(ExamDataColumns::new)
					.collect(Collectors.toList())
			);
	}

	/**
	 * Exam exports get every column except subject_notes.
	 */
	static List<CSVColumn> getExamColumns() {
		return(
				Arrays.stream(StandardCSVColumn.values())
					.filter(col -> col.m_includes.contains(export_include.exam))
					.map(ExamDataColumns::new)
					.collect(Collectors.toList())
			);
	}

	private StandardCSVColumn		m_field;

	/**
	 * The constructor is private, so columns are created only through the filtered factories.
	 */
	private ExamDataColumns(StandardCSVColumn column) {
		super(column.m_strColumnTitle);

		m_field = column;
	}

	@Override
	public String getValue(Patient pat, DBFile dbFile, CommonInfo common, Trial analysisResult) {
		switch (m_field) {
			case subject_id:			return(pat.getValue(Patient.Field.ID));
			case surname_name:			return(pat.getValue(Patient.Field.LAST_NAME));
			case given_name:			return(pat.getValue(Patient.Field.FIRST_NAME));
			// Dates use the shared standard format, while exam_time formats the full exam
			// date-time as HH:mm:ss.
			case date_of_birth:			return(m_dateFormat.format( pat.getDateOfBirth()) );
			case sex:					return(pat.getSex().getShortName());
			case handedness:			return(pat.getHandedness().toString());
			case height:				return(pat.getValue(Patient.Field.HEIGHT));
			case weight:				return(pat.getValue(Patient.Field.WEIGHT));
			case subject_study:			return(pat.getValue(Patient.Field.STUDY));
			case subject_pathology:		return(pat.getValue(Patient.Field.PATHOLOGY));
			case subject_pi:			return(pat.getValue(Patient.Field.PHYSICIAN));
			case subject_notes:			return(pat.getValue(Patient.Field.NOTES));

			// Age is computed relative to the given exam file.
			case age:					return(Integer.toString( pat.getAgeWhenRecorded(dbFile) ));
			case exam_pathology:		return(dbFile.getBasicExamInfo().getPathology());
			case exam_pi:				return(dbFile.getBasicExamInfo().getPI());
			case exam_study:			return(dbFile.getBasicExamInfo().getStudy());
			case exam_date:				return(m_dateFormat.format( dbFile.getExamDate() ));
			case exam_time:				return(m_timeFormat.format( dbFile.getExamDateTime() ));
			case active_arm:			return(dbFile.getBasicExamInfo().getArm().toString().toUpperCase());
			case model:					return(dbFile.getBasicExamInfo().getModel());
			case protocol:				return(dbFile.getBasicExamInfo().getProtocol());
			case protocol_code:			return(dbFile.getBasicExamInfo().getProtocolCode());
			// Commas in the operator name become underscores.
			case operator:				return(dbFile.getBasicExamInfo().getOperator().replace(",", "_"));
			case description:			
				{
					// strip up to two trailing " - ..." suffixes
					String strDesc = dbFile.getDescription();
					// "Reach Task - Left - 1" becomes "Reach Task - Left", then "Reach Task".
					// Only a spaced " - " separator counts, so a hyphen inside a word is kept.
					for (int n = 0; n < 2; n++) {
						int idx = strDesc.lastIndexOf(" - ");
						if (idx == -1)
							break;

						strDesc = strDesc.substring(0, idx);
					}

					return(strDesc);
				}

			case robot:				    return(  dbFile.getBasicExamInfo().getRobot() );
			// If the parameter is missing the cell is "n/a"; otherwise it is the first string of
			// the parameter's data.
			case location:				if (!common.containsParameter("EXPERIMENT","LOCATION"))
											return(NO_VALUE);
				                        return((common.getParameter("EXPERIMENT","LOCATION").getStringData())[0]);
			case serial_number:			if (!common.containsParameter("MANUFACTURER","SERIAL_NUMBER"))
				                            return(NO_VALUE);
				                        return((common.getParameter("MANUFACTURER","SERIAL_NUMBER").getStringData())[0]);
			case collection_version:	if (!common.containsParameter("MANUFACTURER","SOFTWARE_VERSION"))
				                            return(NO_VALUE);
				                        return((common.getParameter("MANUFACTURER","SOFTWARE_VERSION").getStringData())[0]);
			// Every row gets the same application version constant.
			case analysis_version:		return(Analyzer.strAPP_VERSION);
			case uuid:				    if (!common.containsParameter("EXPERIMENT","SET_UID"))
				                            return(NO_VALUE);
				                        return((common.getParameter("EXPERIMENT","SET_UID").getStringData())[0]);

			default:
				break;
		}

		// Every current constant has its own case, so only a constant added later without a case
		// would reach this empty result.
		return("");
	}
}
