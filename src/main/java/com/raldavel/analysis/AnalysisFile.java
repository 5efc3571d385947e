/*
 * Pairs an exam file with its patient and records how many analysis attempts were made and a
 * success flag, which analysisFailed combines.
 */
package com.raldavel.analysis;

import com.raldavel.database.DBFile;
import com.raldavel.database.Patient;

import java.util.LinkedList;
import java.util.List;

public class AnalysisFile {

	public final Patient m_pat;
	public final DBFile m_dbFile;
	
	
	public int m_nAnalysisAttempts = 0;
	public boolean m_bSuccess = false;
	
	public AnalysisFile(Patient pat, DBFile dbf) {
		m_pat = pat;
		m_dbFile = dbf;
	}

	public AnalysisFile(DBFile dbf) {
		// Takes the patient from the file's owner.
		m_pat = dbf.getOwner();
		m_dbFile = dbf;
	}

	public Analyzer getAnalyzer() {
		return(m_dbFile == null ? null : Analyzer.getAnalyzer(m_pat, m_dbFile));
	}
	
	public static List<AnalysisFile> toAnalysisFileList(List<DBFile> dbFiles) {
		LinkedList<AnalysisFile> llAnalysisData = new LinkedList<>();
		dbFiles.forEach(dbf -> llAnalysisData.add(new AnalysisFile(dbf)));
		return(llAnalysisData);
	}
	
	@Override
	public String toString() {
		return String.format("%s - %s", m_pat.getValue(Patient.Field.FULL_NAME), m_dbFile.getName());
	}

	/**
	 * False before any attempt, so a file that was never tried isn't counted as failed.
	 */
	public boolean analysisFailed() {
		return(m_nAnalysisAttempts > 0 && !m_bSuccess);
	}
}
