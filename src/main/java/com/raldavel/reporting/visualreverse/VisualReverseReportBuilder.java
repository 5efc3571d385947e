/*
 * Builds the reverse visually guided reaching report on top of the reaching report, using
 * VisualReverseAnalysis as the analyzer and its own title. The constructor lets the base class
 * fill m_alReportData, then adds two reverse-specific rows to the FM group. main writes three
 * sample PDFs into a tmp folder and opens each: one with both files, then one with each file
 * replaced by null.
 */
package com.raldavel.reporting.visualreverse;

import com.raldavel.analysis.reaching.VisuallyGuidedReachingAnalysis;
import com.raldavel.analysis.utils.ReportField;
import com.raldavel.analysis.visualreverse.VisualReverseAnalysis;
import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.database.Patient;
import com.raldavel.reporting.reaching.ReachingReportBuilder;
import com.raldavel.resources.ReportStrings;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class VisualReverseReportBuilder extends ReachingReportBuilder
{
	public static void main(String[] args) throws IOException
	{
		File tmpRoot = new File("tmp");
		if(!tmpRoot.exists())
		{
			if(!tmpRoot.mkdirs())
				return;
		}
		DBFile dbfA = Database.loadFile(new File("junittests/analysis_tests/visualreverse/520624700_2014-08-19_09-53-42.zip"));
		DBFile dbfB = Database.loadFile(new File("junittests/analysis_tests/visualreverse/520624700_2014-08-19_09-58-24.zip"));
		Patient pat = dbfA.getOwner();
		VisualReverseReportBuilder builder = new VisualReverseReportBuilder(pat, new DBFile[] {dbfA, dbfB});
		File tmp = File.createTempFile("rvgr-", ".pdf", tmpRoot);
		builder.createReport(tmp);
		Desktop.getDesktop().open(tmp);

		builder = new VisualReverseReportBuilder(pat, new DBFile[] {dbfA, null});
		tmp = File.createTempFile("rvgr1-", ".pdf", tmpRoot);
		builder.createReport(tmp);
		Desktop.getDesktop().open(tmp);

		builder = new VisualReverseReportBuilder(pat, new DBFile[] {null, dbfB});
		tmp = File.createTempFile("rvgr2-", ".pdf", tmpRoot);
		builder.createReport(tmp);
		Desktop.getDesktop().open(tmp);
	}

	public VisualReverseReportBuilder(Patient pat, DBFile[] files)
	{
		super(pat, files);
		int insertAt = 0;
		// Scanning from the end makes insertAt point at the last FM row. For example, FM rows at
		// indexes 3 and 4 give insertAt 4, so the new rows go to 5 and 6. With no FM row, the rows
		// go to 1 and 2.
		for(int n = m_alReportData.size() - 1; n >= 0; --n)
		{
			if(m_alReportData.get(n).getGroup().equals("FM"))
			{
				insertAt = n;
				break;
			}
		}
		List<ReportField> lstReportField = ReportField.extractReportFields(VisualReverseAnalysis.RVGR_PARAMETER_MAP);
		HashMap<String, ReportField> hmReportFields = new HashMap<String, ReportField>();
		// Fields are keyed by report group parameter name. A later field with the same name
		// replaces the earlier one, and a missing key gives a null field to the row.
		lstReportField.forEach(data -> {ReportField field = hmReportFields.put(data.getReportGroupParameterName(), data);});
		m_alReportData.add(++insertAt, new ReachingReportField(hmReportFields.get("direction.errors"), "FM"));
		m_alReportData.add(++insertAt, new ReachingReportField(hmReportFields.get("wrong.direction.time"), "FM"));
	}
	
    @Override
    public VisuallyGuidedReachingAnalysis getAnalyzer(DBFile file)
    {
    	return new VisualReverseAnalysis(file);
    }
    
	@Override
	public String getReportTitle()
	{
		return ReportStrings.getString("reverse.vgr.title");
	}
}
