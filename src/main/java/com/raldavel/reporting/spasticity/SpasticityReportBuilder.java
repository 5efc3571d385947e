/*
 * Builds the PDF page for a spasticity exam that may cover one or both arms. fillInReport loads
 * the per-arm and inter-limb normative model sets and indexes each result source by arm. It then
 * lays out, top to bottom, the angle, velocity and legend images, an overall score table and a
 * per-parameter results table with a disclaimer, each step adding to m_currentHeight.
 * prepareAnalyzer hands each analyzer the other arm's file. The results rows follow the static
 * field list, whose parameter names carry a speed prefix before the first underscore and FLEX or
 * CATCH markers.
 */
package com.raldavel.reporting.spasticity;

import com.raldavel.analysis.Analyzer;
import com.raldavel.analysis.spasticity.SpasticityAnalysis;
import com.raldavel.analysis.spasticity.SpasticityReportImages;
import com.raldavel.analysis.utils.ReportField;
import com.raldavel.analysis.utils.Units;
import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.database.Patient;
import com.raldavel.exam.Parameter;
import com.raldavel.exam.ParameterGroup;
import com.raldavel.normals.ModelRetriever;
import com.raldavel.normals.ReportModelSet;
import com.raldavel.reporting.ReportBuilderBase;
import com.raldavel.reporting.pdf.PDFCellBounds;
import com.raldavel.reporting.pdf.PDFTable;
import com.raldavel.resources.ReportStrings;
import com.raldavel.util.Arm;
import com.raldavel.util.Log;
import com.raldavel.util.StringUtils;
import com.cete.dynamicpdf.Page;
import com.cete.dynamicpdf.TextAlign;
import com.cete.dynamicpdf.VAlign;
import com.cete.dynamicpdf.pageelements.Cell2;
import com.cete.dynamicpdf.pageelements.CellPadding;
import com.cete.dynamicpdf.pageelements.Image;
import com.cete.dynamicpdf.pageelements.Row2;

import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

public class SpasticityReportBuilder extends ReportBuilderBase {

	/**
	 * Per-arm normative models used for ranges, overall scores and footer notes; assigned in
	 * fillInReport, so every add method must run after it.
	 */
	private ReportModelSet m_NormalSet;
	/**
	 * Inter-limb normative models used for the difference column and the inter-limb overall score.
	 */
	private ReportModelSet m_NormalSetInterLimb;

	/**
	 * Order matters: addScores emits speed and direction title cells only when these change
	 * between consecutive fields, so fields sharing a speed and direction must be adjacent.
	 */
	private static final List<ReportField> m_ReportField = ReportField.extractReportFields(SpasticityAnalysis.PARAMETER_MAP);

	public SpasticityReportBuilder(Patient pat, DBFile[] files) {
		super(pat, files);
	}

	// spasticity report test routine
	public static void main(String[] args) throws IOException {
		// Writes three PDFs and opens each: both arms, left file only (second slot null) and right
		// file only (first slot null).
		File tmpRoot = new File("tmp");
		if (!tmpRoot.exists() && !tmpRoot.mkdirs()) {
			return;
		}
		File root = new File("e:\\BKIN Data\\Pathologicals\\spasticity\\KSA_KSA_17");
		DBFile dbfA = Database.loadFile(new File(root, "220400571_2012-12-20_11-30-50.zip"));
		DBFile dbfB = Database.loadFile(new File(root, "220400571_2012-12-20_11-37-24.zip"));
		Patient pat = dbfA.getOwner();

		SpasticityReportBuilder report = new SpasticityReportBuilder(pat, new DBFile[] {dbfA, dbfB});
		File tmp = File.createTempFile("spasticity-", ".pdf", tmpRoot);
		report.createReport(tmp);
		Desktop.getDesktop().open(tmp);

		// test what the report looks like with only one arm
		report = new SpasticityReportBuilder(pat, new DBFile[] {dbfA, null});
		tmp = File.createTempFile("spasticity1-", ".pdf", tmpRoot);
		report.createReport(tmp);
		Desktop.getDesktop().open(tmp);

		report = new SpasticityReportBuilder(pat, new DBFile[] {null, dbfB});
		tmp = File.createTempFile("spasticity2-", ".pdf", tmpRoot);
		report.createReport(tmp);
		Desktop.getDesktop().open(tmp);
	}

	@Override
	public String getReportTitle() {
		return ReportStrings.getString("spasticity.title");
	}

	/**
	 * Keyed by the arm in each source's exam info; a key decides whether that arm's column holds
	 * values or N/A, and two keys enable the inter-limb columns. Entries are added in fillInReport
	 * and never removed.
	 */
	private HashMap<Arm, ReportSourceInfo> m_hmReportSources = new HashMap<Arm, ReportSourceInfo>();

	@Override
	protected ARM_COUNT getExamArmCount() {
		// this report supports data from both arms, but if only one arm is run then it will be shown on its own
		return ARM_COUNT.BILATERAL;
	}

	@Override
	public void prepareAnalyzer(Analyzer analyzer) {
		// the spasticity analyzer needs to know about the second arm (if available)
		for (DBFile dbf : m_examFiles) {
			// Compares by reference, so every other entry in m_examFiles, a null slot included, is
			// passed on as the opposite arm.
			if (dbf != analyzer.getExamFile()) {
				((SpasticityAnalysis) analyzer).setOppositeArm(dbf);
			}
		}
	}

	@Override
	public void fillInReport(Page page) {
		m_NormalSet = ModelRetriever.getModelsForReport(m_results.get().getFile(), m_results.get().getAnalysisResults());
		m_NormalSetInterLimb = ModelRetriever.getInterLimbModelsForReport(m_results.get().getFile(), m_results.get().getAnalysisResults());

		for (ReportSourceInfo info : m_results.getSourceInfo()) {
			m_hmReportSources.put(info.getFile().getBasicExamInfo().getArm(), info);
		}

		// Call order sets the vertical layout, since each method places its table at
		// m_currentHeight and then increases it.
		addImages(page);
		addTotalScores(page);
		addScores(page);

		// Footer notes come from the per-arm model set only.
		setFooterNotes(m_NormalSet.getNotes());
	}

	private void addTotalScores(Page page) {
		double[] taskScore = new double[3]; // left, right and inter-limb
		double[] percentile = new double[3];
		double[] scores;

		// Each helper returns {score, percentile}; slots 0, 1 and 2 line up with the left, right
		// and inter-limb labels below.
		scores = getTaskScoreAndPercentile(m_NormalSet, m_results.get(Arm.LEFT));
		taskScore[0] = scores[0];
		percentile[0] = scores[1];
		scores = getTaskScoreAndPercentile(m_NormalSet, m_results.get(Arm.RIGHT));
		taskScore[1] = scores[0];
		percentile[1] = scores[1];
		scores = getILTaskScoreAndPercentile(m_NormalSetInterLimb);
		taskScore[2] = scores[0];
		percentile[2] = scores[1];

		addOverallScoreTable(page, new String[] {ReportStrings.getString("left"), ReportStrings.getString("right"), ReportStrings.getString("interlimb")}, taskScore, percentile);
	}

	private void addScores(Page page) {
		PDFTable table = createResultsTable();
		// Nine widths, one per header label added below.
		table.addColumns(new float[] {85f, 60f, 90f, 40f, 40f, 69f, 60f, 75f, 30f});
		table.alignTable(page, TextAlign.CENTER);
		table.getCellDefault().setPadding(new PDFCellBounds(PDFCellBounds.Bounds.TOP, 3, PDFCellBounds.Bounds.LEFT_RIGHT, 2).asPadding());

		table.addRow();
		table.addCells(new String[] {ReportStrings.getString("stretch.duration"), ReportStrings.getString("direction"), ReportStrings.getString("parameters"), ReportStrings.getString("left"),
				ReportStrings.getString("right"), ReportStrings.getString("typical.range"), ReportStrings.getString("interlimb"), ReportStrings.getString("typical.range"), ReportStrings.getString("unit")},
				PROPERTY_TABLE_TITLE);
		table.addRow();

		SpasticityAnalysis.MovementDirection lastDirection = null;
		String lastSpeed = "";
		for (ReportField field : m_ReportField) {
			// For a name such as "100_FLEX_PEAK" the speed is "100". A new speed or direction
			// inserts a spanning title cell at the start of that row.
			final boolean bSpeedTitle = !lastSpeed.equals(getSpeedString(field));
			final boolean bDirectionTitle = lastDirection != getDirection(field);
			addRow(bSpeedTitle, bDirectionTitle, table, field);
			lastDirection = getDirection(field);
			lastSpeed = getSpeedString(field);
		}

		// Thicker vertical rules after the parameter-name column, before the inter-limb value
		// column and before the unit column.
		table.getColumns().getColumn2(2).getCellDefault().getBorder().getRight().setWidth(1f);
		table.getColumns().getColumn2(6).getCellDefault().getBorder().getLeft().setWidth(1f);
		table.getColumns().getColumn2(8).getCellDefault().getBorder().getLeft().setWidth(1f);

		// cell borders that are different than the rest
		updateRow(table, 0, (cell) -> cell.getBorder().getBottom().setWidth(2f));
		updateRow(table, 5, (cell) -> cell.getBorder().getBottom().setWidth(1f));
		updateRow(table, 9, (cell) -> cell.getBorder().getBottom().setWidth(1f));
		updateRow(table, 13, (cell) -> cell.getBorder().getBottom().setWidth(1f));
		getCell(table, 0, 2).getBorder().getBottom().setWidth(1f);
		getCell(table, 1, 2).getBorder().getBottom().setWidth(1f);
		getCell(table, 0, 6).getBorder().getBottom().setWidth(1f);
		getCell(table, 1, 10).getBorder().getBottom().setWidth(1f);

		page.getElements().add(table);
		// Adds the table height plus a 2-point gap, so the disclaimer sits directly under it.
		m_currentHeight += table.getVisibleHeight() + 2;

		// disclaimer below the results table
		table = new PDFTable(0, m_currentHeight, m_bodyWidth, 20f);
		table.addColumns(new float[] {m_bodyWidth});
		table.setAllBorderWidth(0f);

		table.addRow();
		Cell2 cell = table.addCell(ReportStrings.getString("spasticity.disclaimer"), PROPERTY_NORMAL.getClone().fontSize(9f));
		cell.setColumnSpan(table.getColumns().size());
		cell.setPadding(new CellPadding(0f));
		cell.setAlign(TextAlign.CENTER);

		page.getElements().add(table);
		m_currentHeight += table.getVisibleHeight() + 4;
	}

	private String getSpeedString(ReportField field) {
		String paramName = field.getReportGroupParameterName();
		// Names must contain an underscore; with none, indexOf returns -1 and substring(0, -1)
		// throws. For "100_FLEX_PEAK" this returns "100".
		return paramName.substring(0, paramName.indexOf("_"));
	}

	private String getBaseParamName(ReportField field) {
		String paramName = field.getReportGroupParameterName();
		// With no underscore, indexOf gives -1 and the whole name is returned. For "100_FLEX_PEAK"
		// this returns "FLEX_PEAK".
		return paramName.substring(paramName.indexOf("_") + 1);
	}

	private SpasticityAnalysis.MovementDirection getDirection(ReportField field) {
		// Any name without "FLEX" counts as extension.
		return (field.getReportGroupParameterName().contains("FLEX") ? SpasticityAnalysis.MovementDirection.FLEXION : SpasticityAnalysis.MovementDirection.EXTENSION);
	}

	private Row2 addRow(boolean bFirst, boolean dirTitle, PDFTable table, ReportField field) {
		Row2 row = table.addRow();

		// Parameter Name
		final String speed = getSpeedString(field);
		final String baseParamName = getBaseParamName(field);
		if (bFirst) {
			// A speed title spans as many rows as there are SpasticityResult values, and a
			// direction title spans 4. The field list must supply exactly that many consecutive
			// rows per group, or later cells shift into the wrong columns.
			final int rowSpan = SpasticityAnalysis.SpasticityResult.values().length;
			final String speedInfo = ReportStrings.getString("spasticity." + speed) + "\n" + speed + " ms";
			table.addCell(speedInfo, PROPERTY_PARAM_TITLE.getClone().rowspan(rowSpan));
		}
		if (dirTitle) {
			final boolean bIsFlex = field.getReportGroupParameterName().contains("FLEX");
			final String direction = bIsFlex ? ReportStrings.getString("FLEXION") : ReportStrings.getString("EXTENSION");
			table.addCell(direction, PROPERTY_PARAM_TITLE.getClone().rowspan(4));
		}

		// ep is null when the per-arm set has no model for the field; the name then gets no
		// segmentation suffix.
		ReportModelSet.ReportParameterModel ep = m_NormalSet.getParameter(field.getNormalName());
		String segmentaiton = ep == null ? "" : getParameterSegmentation(ep);
		table.addCell(ReportStrings.getString(baseParamName) + segmentaiton, PROPERTY_PARAM_TITLE);

		// An arm with no source still gets an empty N/A cell, so each row keeps nine cells.
		if (m_hmReportSources.containsKey(Arm.LEFT)) {
			addValueCell(table, Arm.LEFT, field);
		} else {
			table.addCell("", PROPERTY_NA);
		}
		if (m_hmReportSources.containsKey(Arm.RIGHT)) {
			addValueCell(table, Arm.RIGHT, field);
		} else {
			table.addCell("", PROPERTY_NA);
		}

		final String normalRange = field.getNormalRangeString(ep);
		setupNormalRangeCell(table.addCell(normalRange, normalRange.isEmpty() ? PROPERTY_NA : PROPERTY_NORMAL_RANGE));

		// Inter-limb values appear only for non-catch fields when both arms are present. Otherwise
		// two N/A cells fill the value and range columns.
		if (!isCatchAngle(field) && m_hmReportSources.size() == 2) {
			if (m_hmReportSources.size() == 2) {
				addInterLimbCells(table, field);
			}
		} else {
			// catch angles and single-arm reports don't need these columns, fill in with N/A
			table.addCell("", PROPERTY_NA);
			table.addCell("", PROPERTY_NA);
		}

		table.addCell(field.getUnit().toString(), PROPERTY_NORMAL);
		return row;
	}

	private double getRawScore(Arm arm, ReportField field) {
		// Takes the first float of the field's parameter in that arm's SET_FEATURES group, or NaN
		// if the parameter is absent. The arm must be in m_hmReportSources.
		Parameter param = m_hmReportSources.get(arm).getAnalysisResults().getParameter("SET_FEATURES", field.getReportGroupParameterName());
		return (param == null ? Double.NaN : param.getFloatData()[0]);
	}

	private double getReportValue(Arm arm, ReportField field) {
		Units reportUnit = field.getUnit();
		// The raw value is stored in SI units and converted to the field's report unit here.
		return reportUnit.fromSI(getRawScore(arm, field));
	}

	private void addValueCell(PDFTable table, Arm arm, ReportField field) {
		if (isCatchAngle(field)) {
			// An infinite value is shown as a dash and gets no range styling.
			if (Double.isInfinite(getReportValue(arm, field))) {
				table.addCell("-", PROPERTY_NORMAL);
			} else {
				// a measured catch angle is always shown with the outside-of-range style
				Units reportUnit = field.getUnit();
				final String catchAngle = StringUtils.formatNumber(reportUnit.getFormatString(), getReportValue(arm, field));
				table.addCell(catchAngle, PROPERTY_OUTSIDE);
			}
			return;
		}

		// look up the report field in the report score information
		Units reportUnit = field.getUnit();
		String strValue = StringUtils.formatNumber(reportUnit.getFormatString(), getReportValue(arm, field));
		// The value comes from SET_FEATURES, but the in-range decision uses the REPORT_FEATURES
		// group against the per-arm model.
		final ReportModelSet.ReportParameterModel ep = m_NormalSet.getParameter(field.getNormalName());
		ParameterGroup group = m_hmReportSources.get(arm).getAnalysisResults().getGroup("REPORT_FEATURES");
		table.addCell(strValue, (field.isInNormalRange(ep, group) ? PROPERTY_NORMAL : PROPERTY_OUTSIDE));
	}

	private void addInterLimbCells(PDFTable table, ReportField field) {
		// Uses handedness rather than left or right: dominant minus non-dominant, taken in SI
		// before conversion. For example, 0.5 and 0.3 give 0.2, which is then shown in the report
		// unit.
		Arm dom = m_patient.getHandedness();
		Arm ndom = Arm.opposite(dom);
		double domScore = getRawScore(dom, field);
		double ndomScore = getRawScore(ndom, field);
		double score = domScore - ndomScore;
		Units reportUnit = field.getUnit();
		String strValue = reportUnit.fromSIToString(score);
		// Looked up in the inter-limb set and used directly, so every non-catch field is expected
		// to have an inter-limb model.
		final ReportModelSet.ReportParameterModel ep = m_NormalSetInterLimb.getParameter(field.getNormalName());
		table.addCell(strValue, ep.isInNormalRange(score) ? PROPERTY_NORMAL : PROPERTY_OUTSIDE);
		final String normalRange = field.getNormalRangeString(ep);
		setupNormalRangeCell(table.addCell(normalRange, normalRange.isEmpty() ? PROPERTY_NA : PROPERTY_NORMAL_RANGE));
	}

	private boolean isCatchAngle(ReportField field) {
		return field.getReportGroupParameterName().contains("CATCH");
	}

	private void addImages(Page page) {
		// 1000 is only the table's bounding height; the amount added to m_currentHeight uses the
		// visible height.
		final PDFTable imageTable = new PDFTable(0f, m_currentHeight + 10, m_bodyWidth, 1000f);
		imageTable.setAllBorderWidth(0);
		final float imageWidth = 180f;
		final float legendWidth = 45f;
		// Each plot column is the image width plus 10 points; the legend gets a narrower third
		// column.
		imageTable.addColumns(new float[] {imageWidth + 10, imageWidth + 10, legendWidth});
		imageTable.alignTable(page, TextAlign.CENTER);

		imageTable.addRow();
		imageTable.addCells(new String[] {ReportStrings.getString("angle.plot.title"), ReportStrings.getString("velocity.plot.title")}, PROPERTY_IMAGE_TITLE);

		imageTable.addRow();
		Cell2 leftCell = imageTable.addCell("");
		Cell2 rightCell = imageTable.addCell("");
		Cell2 legendCell = imageTable.addCell("");

		try {
			DBFile file1 = m_examFiles[0];
			// The second file is used only when two exam files were given; the first slot is
			// always passed.
			DBFile file2 = m_examFiles.length == 2 ? m_examFiles[1] : null;
			SpasticityReportImages sri = new SpasticityReportImages(file1, file2);

			// angle chart
			ByteArrayOutputStream bout = new ByteArrayOutputStream(1024 * 1024);
			BufferedImage bi = sri.getAngleImage();
			ImageIO.write(bi, "png", bout);

			Image imageLeft = new Image(bout.toByteArray(), 1f, 0f);
			// Scales the bitmap to 180 points wide, keeping its aspect ratio. For example, a
			// 600x400 bitmap gives a scale of 0.3 and a height of 120.
			double scale = (double) imageWidth / bi.getWidth();
			int imageHeight = (int) Math.round(bi.getHeight() * scale);
			imageLeft.setSize(imageWidth, imageHeight);
			leftCell.setElement(imageLeft);

			// velocity chart
			bout = new ByteArrayOutputStream(1024 * 1024);
			bi = sri.getVelocityImage();
			ImageIO.write(bi, "png", bout);

			Image imageRight = new Image(bout.toByteArray(), 1f, 0f);
			// Reuses the angle plot's height, so the two plots render at the same size whatever
			// the velocity bitmap's own height.
			imageRight.setSize(imageWidth, imageHeight);
			rightCell.setElement(imageRight);

			// legend
			bout = new ByteArrayOutputStream(1024 * 1024);
			bi = sri.getLegendImage();
			ImageIO.write(bi, "png", bout);

			Image imageLegend = new Image(bout.toByteArray(), 1f, 0f);
			scale = (double) legendWidth / bi.getWidth();
			imageHeight = (int) Math.round(bi.getHeight() * scale);
			imageLegend.setSize(legendWidth, imageHeight);
			legendCell.setElement(imageLegend);
			legendCell.setAlign(TextAlign.CENTER);
			legendCell.setVAlign(VAlign.CENTER);
		} catch (IOException ex) {
			Log.get().error("Error adding images to spasticity report.", ex);
		}

		// Both plot cells are boxed, and the left cell's right border is removed so the shared
		// edge draws once.
		rightCell.getBorder().setWidth(1);
		leftCell.getBorder().setWidth(1);
		leftCell.getBorder().getRight().setWidth(0);

		page.getElements().add(imageTable);
		// Adds the table height plus a 15-point gap before the score tables.
		m_currentHeight += imageTable.getVisibleHeight() + 15;
	}
}
