/*
 * Builds the object hit-and-avoid PDF report on the object hit report layout. It picks its own
 * title keys from the exam's protocol code and appends every hit-and-avoid result to the first
 * parameter section.
 */
package com.raldavel.reporting.objecthit;

import com.raldavel.analysis.objecthit.ObjectHitAndAvoidAnalysis;
import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.database.Patient;
import com.raldavel.exam.Exam;
import com.raldavel.resources.ReportStrings;
import com.raldavel.util.collections.BKINArrayList;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

public class ObjectHitAndAvoidReportBuilder extends ObjectHitReportBuilder {
	public ObjectHitAndAvoidReportBuilder(Patient pat, DBFile[] files) {
		super(pat, files);
		
		// Drops the superclass's rows 4, 6 and 8, so only rows 8, 10 and 12 get the 1-point top
		// border in fillInReport.
		m_lstBoldRows.clear();
		m_lstBoldRows.add(8);
		m_lstBoldRows.add(10);
		m_lstBoldRows.add(12);
	}

	@Override
	public String getReportTitle() {
		Exam e = new Exam(m_results.get().getFile());
		String protocol = e.getFile().getBasicExamInfo().getProtocolCode();
		
		// Checked before "2cm", so a protocol code containing both gives the turbo title.
		if (protocol.contains("M"))
			return ReportStrings.getString("oha.title.turbo");
		if (protocol.contains("2cm")) {
			return ReportStrings.getString("oha.title.2cm");
		}
		return ReportStrings.getString("oha.title"); 
	}

	@Override
	protected void addExtraFields(BKINArrayList<BKINArrayList<ReportParameter>> reportFields) {
		for (ObjectHitAndAvoidAnalysis.ObjectHitAvoidResult result : ObjectHitAndAvoidAnalysis.ObjectHitAvoidResult.values()) {
			// Added to reportFields.get(0), the first section, whose group cell then spans these
			// rows as well.
			reportFields.get(0).add(new ReportParameter(result.getGroup(), result.getField(), result));
		} 
		
	}
	
	public static void main(String[] args) throws IOException {
		File tmpRoot = new File("tmp");
		if (!tmpRoot.exists())
			if (!tmpRoot.mkdirs()) return;
		
		DBFile dbf = Database.loadFile(new File("F:\\bad subjects\\CRD_CRD_115\\115_2011-06-09_11-25-56.zip"));
		Patient pat = dbf.getOwner();
		dbf.clearAnalysis();
		
		ObjectHitAndAvoidReportBuilder report = new ObjectHitAndAvoidReportBuilder(pat, new DBFile[] { dbf });
		File tmp = File.createTempFile("oha-", ".pdf", tmpRoot);
		report.createReport(tmp);
		Desktop.getDesktop().open(tmp);
	}
}
