/*
 * Lays out an object hit report page. fillInReport first loads the normative models, the
 * REPORT_FEATURES group and the distractor flag into fields. It then adds the exam image with a
 * colour legend, the overall score table and a parameter table, advancing m_currentHeight after
 * each block. Parameters are grouped into sections, and ReportParameter reads the shared fields to
 * format each row. Subclasses adjust the table through addExtraFields and m_lstBoldRows.
 */
package com.raldavel.reporting.objecthit;

import com.raldavel.analysis.Analyzer;
import com.raldavel.analysis.objecthit.ObjectHitAnalysis;
import com.raldavel.analysis.objecthit.ObjectHitAndAvoidAnalysis;
import com.raldavel.analysis.utils.ReportField;
import com.raldavel.analysis.utils.Units;
import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.database.Patient;
import com.raldavel.exam.Exam;
import com.raldavel.exam.ParameterGroup;
import com.raldavel.normals.ModelRetriever;
import com.raldavel.normals.ReportModelSet;
import com.raldavel.reporting.ReportBuilderBase;
import com.raldavel.reporting.pdf.PDFCellBounds;
import com.raldavel.reporting.pdf.PDFProperties;
import com.raldavel.reporting.pdf.PDFTable;
import com.raldavel.resources.ReportStrings;
import com.raldavel.util.Log;
import com.raldavel.util.StringUtils;
import com.raldavel.util.collections.BKINArrayList;
import com.cete.dynamicpdf.Page;
import com.cete.dynamicpdf.RgbColor;
import com.cete.dynamicpdf.TextAlign;
import com.cete.dynamicpdf.VAlign;
import com.cete.dynamicpdf.pageelements.Cell2;
import com.cete.dynamicpdf.pageelements.Image;
import com.cete.dynamicpdf.pageelements.Row2;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ObjectHitReportBuilder extends ReportBuilderBase {

	private ReportModelSet m_NormalSet;
	private ParameterGroup m_ResultsGroup;
	private boolean m_bIsHitAvoid = false;
	/**
	 * Row indices passed to updateRow to get a 1-point top border; subclasses may replace them.
	 */
	List<Integer> m_lstBoldRows = new ArrayList<>();

	/**
	 * Renders one stored exam to a temporary PDF under ./tmp and opens it; it returns silently if
	 * that directory cannot be created.
	 */
	public static void main(String[] args) throws IOException {
		File tmpRoot = new File("tmp");
		if (!tmpRoot.exists())
			if (!tmpRoot.mkdirs())
				return;

		DBFile dbfA = Database.loadFile(new File("F:\\bad subjects\\ATG_ATG_1592\\1592_2014-05-20_05-14-36.zip"));
		Patient pat = dbfA.getOwner();
		ObjectHitReportBuilder report = new ObjectHitReportBuilder(pat, new DBFile[] { dbfA });
		File tmp = File.createTempFile("oh-", ".pdf", tmpRoot);
		report.createReport(tmp);
		Desktop.getDesktop().open(tmp);
	}

	public ObjectHitReportBuilder(Patient pat, DBFile[] files) {
		super(pat, files);

		m_lstBoldRows.add(4);
		m_lstBoldRows.add(6);
		m_lstBoldRows.add(8);
	}

	/**
	 * Called in fillInReport after the standard sections are built; overrides may append
	 * parameters to them.
	 */
	protected void addExtraFields(BKINArrayList<BKINArrayList<ReportParameter>> reportFields) {
	}

	@Override
	public void fillInReport(Page page) {

		m_NormalSet = ModelRetriever.getModelsForReport(m_results.get().getFile(), m_results.get().getAnalysisResults());
		m_ResultsGroup = m_results.get().getAnalysisResults().getGroup("REPORT_FEATURES");
		// The first string of HAS_DISTRACTORS, compared case-insensitively with "true", decides
		// both whether DISTRACTOR_HITS_TOTAL is listed and how HITS_TOTAL is scaled.
		m_bIsHitAvoid = m_ResultsGroup.get(ObjectHitAnalysis.ObjectHitResult.HAS_DISTRACTORS.toString()).getStringData()[0]
				.toLowerCase().equals("true");

		addImage(page);
		addOverallScoreTable(page, m_NormalSet);

		PDFTable table = createResultsTable();
		// Group, parameter name, score, typical range and unit, 475 points in all.
		table.addColumns(new float[] { 75, 150, 75, 100, 75 });
		table.alignTable(page, TextAlign.CENTER);

		table.addRow();
		{
			table.addCell(ReportStrings.getString("parameters"), PROPERTY_TABLE_TITLE.getClone().colspan(2));
			table.addCells(new String[] { ReportStrings.getString("score"), ReportStrings.getString("typical.range"),
					ReportStrings.getString("unit") }, PROPERTY_TABLE_TITLE);
		}

		// Collect all parameters into sections by group
		BKINArrayList<BKINArrayList<ReportParameter>> reportFields = new BKINArrayList<>();
		for (ObjectHitAnalysis.ObjectHitResult result : ObjectHitAnalysis.ObjectHitResult.values()) {
			if (result.getGroup() != null && (result != ObjectHitAnalysis.ObjectHitResult.DISTRACTOR_HITS_TOTAL || m_bIsHitAvoid)) {

				// A section is opened when none exists or this group differs from that of the
				// section get(-1) returns. So only results adjacent in enum order share a section,
				// and a group that reappears later gets a second one.
				if (reportFields.isEmpty() || !reportFields.get(-1).get(0).m_strGroup.equals(result.getGroup())) {
					reportFields.add(new BKINArrayList<>());
				}

				reportFields.get(-1).add(new ReportParameter(result.getGroup(), result.getField(), result));
			}
		}
		addExtraFields(reportFields);


		// Actual adding of parameters
		for (ArrayList<ReportParameter> fields : reportFields) {
			table.addRow();
			// The group cell spans its whole section, so the first parameter shares this row
			// (bFirst) and each later one opens a new row.
			table.addCell(ReportStrings.getString(fields.get(0).m_strGroup),
					PROPERTY_TABLE_TITLE.getClone().rowspan(fields.size()));

			for (int n = 0; n < fields.size(); n++)
				addReportRow(table, fields.get(n), n == 0);
		}

		// Thin left borders separate the score column from the names and the unit column from the
		// ranges.
		table.getColumns().getColumn2(2).getCellDefault().getBorder().getLeft().setWidth(1);
		table.getColumns().getColumn2(4).getCellDefault().getBorder().getLeft().setWidth(1);

		// bold lines
		updateRow(table, 1, cell2 -> cell2.getBorder().getTop().setWidth(2));
		for (Integer row : m_lstBoldRows)
			updateRow(table, row, cell2 -> cell2.getBorder().getTop().setWidth(1));

		page.getElements().add(table);
		// Moves the running vertical position past the table plus a 4-point gap.
		m_currentHeight += table.getVisibleHeight() + 4;

		setFooterNotes(m_NormalSet.getNotes());
	}

	@Override
	public String getReportTitle() {
		Exam e = new Exam(m_results.get().getFile());
		String protocol = e.getFile().getBasicExamInfo().getProtocolCode();
		
		if (protocol.contains("M"))
			return ReportStrings.getString("oh.title.turbo");

		if (protocol.contains("2cm")) {
			return ReportStrings.getString("oh.title.2cm");
		}
		return ReportStrings.getString("oh.title"); 

	}

	public void addImage(Page page) {
		try {
			// Leaves a 10-point gap above the image. On an IOException this offset stays applied,
			// the error is logged and no image table is added.
			m_currentHeight += 10;

			float imageRowHeight = 350;
			float legendRowHeight = 14;
			PDFTable imageTable = new PDFTable(0, m_currentHeight, m_bodyWidth, imageRowHeight);
			imageTable.getCellDefault().setTextColor(new RgbColor(255, 255, 255));
			imageTable.setBorderWidth(1);
			float columnSize = m_bodyWidth / 3;
			imageTable.addColumns(new float[] { columnSize, columnSize, columnSize });
			imageTable.addRow();

			float imagePadding = 5;
			final Analyzer.ImageNames imageName = getReportImageName(m_results.get().getFile());
			Image imageA = new Image(m_results.get().getFile().readAnalysisFile(imageName.getName()), 1f, 0f);
			// Width is the table width less 4 × 5 = 20 points; height comes from
			// getAspectResizedValue given the source width, this target width and the source
			// height.
			imageA.setSize(imageTable.getWidth() - 4 * imagePadding, getAspectResizedValue(
					imageA.getWidth(), imageTable.getWidth() - 4 * imagePadding, imageA.getHeight()));
			imageTable.addCell(imageA,
					new PDFProperties().colspan(3).padding(new PDFCellBounds(imagePadding).asPadding()));

			// build the legend table
			PDFTable legendTable = new PDFTable(0, 0, 190, legendRowHeight);
			legendTable.getCellDefault().setFontSize(10);
			legendTable.getCellDefault().setAlign(TextAlign.CENTER);
			legendTable.getCellDefault().setVAlign(VAlign.CENTER);
			legendTable.addColumns(new float[] { 55, 55, 55 });
			legendTable.addRow();
			Cell2 c = legendTable.addCell(ReportStrings.getString("oh.left.hit"));
			c.setBackgroundColor(new RgbColor(64, 64, 255));
			c.setTextColor(new RgbColor(255, 255, 255));
			c.getBorder().setWidth(1f);
			c = legendTable.addCell(ReportStrings.getString("oh.miss"));
			c.setBackgroundColor(new RgbColor(255, 255, 255));
			c.setTextColor(new RgbColor(0, 0, 0));
			c.getBorder().setWidth(1f);
			c = legendTable.addCell(ReportStrings.getString("oh.right.hit"));
			c.setBackgroundColor(new RgbColor(255, 64, 64));
			c.setTextColor(new RgbColor(255, 255, 255));
			c.getBorder().setWidth(1f);

			// NOTE: the legend is added after the two empty cells, so it ends up in the last column
			Row2 tblRow = imageTable.addRow(legendRowHeight);
			imageTable.addCells(new String[] { "", "" });
			tblRow.getCells().add(legendTable);
			page.getElements().add(imageTable);

			m_currentHeight += imageTable.getVisibleHeight() + 5;
		} catch (IOException ex) {
			Log.get().error("Error adding Object Hit image to report", ex);
		}
	}

	/**
	 * One parameter row. Its constructor and methods read m_NormalSet and m_ResultsGroup, so it is
	 * usable only after fillInReport has set them.
	 */
	class ReportParameter {

		ReportField m_field;
		String m_strGroup;
		Units m_unit;
		String m_fmt;

		ReportParameter(String group, ReportField field, Object key) {
			m_strGroup = group;
			m_field = field;
			m_unit = m_field.getUnit();

			// Keys are compared by identity with enum constants. HITS_TOTAL derives with factor
			// 1/2 when distractors are present and 1/3 otherwise, DISTRACTOR_HITS_TOTAL with 1.0
			// and OBJECTS_HIT with 1/3; other keys keep the field's unit.
			if (key == ObjectHitAnalysis.ObjectHitResult.HITS_TOTAL) m_unit = m_bIsHitAvoid ? m_unit.derive(1 / 2.,0) : m_unit.derive(1 / 3.,0);
			else if (key == ObjectHitAnalysis.ObjectHitResult.DISTRACTOR_HITS_TOTAL) m_unit = m_unit.derive(1.0,0);
			else if (key == ObjectHitAndAvoidAnalysis.ObjectHitAvoidResult.OBJECTS_HIT) m_unit = m_unit.derive(1 / 3.,0);

			// A unit with custom precision supplies its own format; otherwise the format is chosen
			// from the result group, parameter name, model and unit.
			m_fmt = m_unit.hasCustomPrecision() ? m_unit.getFormatString()
					: ReportBuilderBase.getFormatString(m_ResultsGroup, m_field.getReportGroupParameterName(),
							getModel(), m_unit);
		}
		
		String getSplitString() {
			return getModel() == null ? "" : getParameterSegmentation(getModel());
		}

		ReportModelSet.ReportParameterModel getModel() {
			return m_NormalSet.getParameter(m_field.getNormalName());
		}

		double getValue() {
			return ReportBuilderBase.getValue(m_ResultsGroup, m_field.getReportGroupParameterName());
		}

		String getNormalRange() {
			return ReportBuilderBase.getNormalRangeString(getModel(), m_unit);
		}

		public boolean isInNormalRange() {
			// With no model the value is always styled as normal.
			return getModel() == null || getModel().isInNormalRange(getValue());
		}

		public String getFormattedValue() {
			// The stored value is converted from SI into the display unit before formatting.
			return StringUtils.formatNumber(m_fmt, m_unit.fromSI(getValue()));
		}
	}


	private void addReportRow(PDFTable table, ReportParameter reportData, boolean bFirst) {
		if (!bFirst)
			table.addRow();

		final String normalRange = reportData.getNormalRange();
		// The label is the string for "oh." plus the parameter name, followed by any segmentation
		// text.
		table.addCell(ReportStrings.getString("oh." + reportData.m_field.getReportGroupParameterName()) + reportData.getSplitString(), PROPERTY_PARAM_TITLE);
		table.addCell(reportData.getFormattedValue(), reportData.isInNormalRange() ? PROPERTY_NORMAL : PROPERTY_OUTSIDE);
		// An empty range string gets the not-available style.
		setupNormalRangeCell(table.addCell(normalRange, normalRange.equals("") ? PROPERTY_NA : PROPERTY_NORMAL_RANGE));
		setupNormalRangeCell(table.addCell(reportData.m_unit.toString(), PROPERTY_NORMAL_RANGE));
	}
}
