/*
 * Fills a CSV cell from one patient field, fixed at construction, of the file's patient record.
 * Date of birth uses the shared static date format. Any exception while reading is logged and
 * gives the no-value marker.
 */
package com.raldavel.analysis.csv;

import com.raldavel.analysis.AnalysisFile;
import com.raldavel.database.Patient;
import com.raldavel.exam.Trial;
import com.raldavel.util.Log;

public class CSVPatientDataMapper extends CSVMapper
{
	private Patient.Field m_field;
	private boolean m_isAnonymized = false;

	public CSVPatientDataMapper(String strColumnTitle, Patient.Field field)
	{
		super(strColumnTitle);

		m_field = field;
	}

	@Override
	public String getValue(AnalysisFile f, Trial trialCommon, Trial TFResult)
	{
		// Anonymized columns give an empty cell, not the no-value marker.
		if (m_isAnonymized)
			return "";

		try
		{
			switch(m_field)
			{
			case DATE_OF_BIRTH:
				return m_dateFormat.format(f.m_pat.getDateOfBirth());
			case HANDEDNESS:
				int nHand = Integer.parseInt(f.m_pat.getValue(m_field));
				// The handedness field is parsed as an integer: 0 gives A, any positive value R,
				// any negative value L, so -2 gives L.
				return (nHand == 0) ? "A" : (nHand > 0) ? "R" : "L";
			case SEX:
				return f.m_pat.getSex().getShortName();

			//TODO HERE: eventually set up the anonymized array so the NA is returned instead of an exception

			default:
				return f.m_pat.getValue(m_field);
			}
		}
		catch (Exception ex)
		{
			Log.get().error("Error reading " + m_field.name() + " from patient: " + f.m_pat.toString());
			return NO_VALUE;
		}
	}

	public Patient.Field getField()
	{
		return m_field;
	}

	public void setAnonymized(boolean val)
	{
		m_isAnonymized = val;
	}
}
