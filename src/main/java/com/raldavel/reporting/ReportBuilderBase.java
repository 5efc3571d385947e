/*
 * Builds a one-page PDF exam report for a patient from one or more exam files, and leaves the
 * task-specific body to subclasses. The constructor loads each file's analysis into ReportResults.
 * createReport then runs createReportImpl, which lays out the header, subject and exam info,
 * title, the subclass's fillInReport content, the legend and the footer. Each section is stacked
 * down the page through the shared m_currentHeight cursor. Static helpers format parameter values,
 * normal ranges and task-score cells so subclasses render tables the same way, and
 * getReportBuilder picks the subclass that matches the exams' task type. Calls to
 * getParameterSegmentation and setFooterNotes made during fillInReport decide what the later
 * legend and footer show.
 */
package com.raldavel.reporting;

import com.raldavel.analysis.AnalysisFile;
import com.raldavel.analysis.Analyzer;
import com.raldavel.analysis.csv.CSVMapper;
import com.raldavel.analysis.utils.AnalysisConstants;
import com.raldavel.analysis.utils.TrialHelper;
import com.raldavel.analysis.utils.Units;
import com.raldavel.database.DBFile;
import com.raldavel.database.Patient;
import com.raldavel.exam.CommonInfo;
import com.raldavel.exam.Exam;
import com.raldavel.exam.Parameter;
import com.raldavel.exam.ParameterGroup;
import com.raldavel.exam.StandardTaskInfo;
import com.raldavel.exam.Trial;
import com.raldavel.normals.ReportModelSet;
import com.raldavel.reporting.ballonbar.BallOnBarReportBuilder;
import com.raldavel.reporting.matching.ArmPositionMatchingReportBuilder;
import com.raldavel.reporting.objecthit.ObjectHitAndAvoidReportBuilder;
import com.raldavel.reporting.objecthit.ObjectHitReportBuilder;
import com.raldavel.reporting.pdf.PDFCellBounds;
import com.raldavel.reporting.pdf.PDFProperties;
import com.raldavel.reporting.pdf.PDFTable;
import com.raldavel.reporting.reaching.ReachingReportBuilder;
import com.raldavel.reporting.spasticity.SpasticityReportBuilder;
import com.raldavel.reporting.spatialspan.SpatialSpanReportBuilder;
import com.raldavel.reporting.trails.TrailsReportBuilder;
import com.raldavel.reporting.verification.VerificationReportBuilder;
import com.raldavel.reporting.visualreverse.VisualReverseReportBuilder;
import com.raldavel.resources.Fonts;
import com.raldavel.resources.Images;
import com.raldavel.resources.ReportStrings;
import com.raldavel.util.Arm;
import com.raldavel.util.DateUtils;
import com.raldavel.util.Log;
import com.raldavel.util.SettingName;
import com.raldavel.util.Settings;
import com.raldavel.util.StringUtils;
import com.raldavel.util.collections.BKINArrayList;
import com.raldavel.util.math.ArrayOps;
import com.raldavel.util.resources.Version;
import com.cete.dynamicpdf.Document;
import com.cete.dynamicpdf.Page;
import com.cete.dynamicpdf.PageLayout;
import com.cete.dynamicpdf.PageSize;
import com.cete.dynamicpdf.PageZoom;
import com.cete.dynamicpdf.RgbColor;
import com.cete.dynamicpdf.TextAlign;
import com.cete.dynamicpdf.VAlign;
import com.cete.dynamicpdf.pageelements.Cell2;
import com.cete.dynamicpdf.pageelements.Image;
import com.cete.dynamicpdf.pageelements.Line;
import com.cete.dynamicpdf.pageelements.Row2;
import com.cete.dynamicpdf.pageelements.TextArea;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Subclasses supply fillInReport and getReportTitle, and may override getExamArmCount,
 * getFractionComplete and prepareAnalyzer to change the shared layout and loading.
 */
public abstract class ReportBuilderBase implements AnalysisConstants {

	/**
	 * Holds a Python-style date pattern. Because it is static, once set it changes formatDate
	 * output for every builder in the process; null keeps the standard format.
	 */
	private static String DATE_FORMAT_FROM_PYTHON = null;

	/**
	 * The static initializer below calls this before any shared cell properties or fonts are built
	 * for the PDF library.
	 */
	public static void initReporting() {
		Document.addLicense("DYNAMICPDF_LICENSE_KEY_PLACEHOLDER");
	}


	/**
	 * Chooses between the two page sizes accepted by setPaperSize; LETTER is also the default held
	 * in m_paperType.
	 */
	public enum PAPER_SIZE
	{
		A4, LETTER
	}

	public PageSize getPaperType() {
		return m_paperType;
	}

	/**
	 * Any value other than A4 maps to LETTER. The page is built in the new size on the next
	 * createReport call.
	 */
	void setPaperSize(PAPER_SIZE size) {
		m_paperType = (size == PAPER_SIZE.A4) ? PageSize.A4 : PageSize.LETTER;
	}

	/**
	 * Tells addSubjectExamInfo which exam-info layout to draw: one row for a single arm, two
	 * half-width tables side by side for two arms, or a generic row with the overall fraction
	 * complete for MANY.
	 */
	public enum ARM_COUNT {
		UNILATERAL, BILATERAL, MANY
	}

	private PageSize m_paperType = PageSize.LETTER;

	protected Patient m_patient;
	private float m_pageWidth;
	/**
	 * Vertical drawing cursor in points from the top of the page body. Each section places itself
	 * at this value and then moves it down by its own height plus a gap.
	 */
	protected float m_currentHeight = 0f;
	/**
	 * Stays 0 until createReportImpl sets the margin used to build the page.
	 */
	private float m_marginSize = 0;
	/**
	 * Usable width inside the margins, read from the page in createReportImpl; most tables span
	 * this width.
	 */
	protected float m_bodyWidth = 0;
	private String m_strFooterNotes = null;
	/**
	 * Lets addFooter warn when a subclass never called setFooterNotes.
	 */
	private boolean m_bNotesSet = false;

	/**
	 * Holds the analysis results for each exam file that loaded, built once in the constructor.
	 */
	protected ReportResults m_results;
	protected DBFile[] m_examFiles;

	private Document m_pdfDocument;

	public ReportBuilderBase(Patient pat, DBFile[] files) {
		this(pat, files, false);
	}

	/**
	 * m_patient must be assigned before ReportResults is created, because ReportResults reads it
	 * through the outer instance while loading each file. That loading also calls prepareAnalyzer,
	 * which runs here, before any subclass constructor body has set its own fields.
	 */
	public ReportBuilderBase(Patient pat, DBFile[] files, boolean isAnonymized) {
		m_patient = pat;
		m_examFiles = files;
		m_results = new ReportResults(files);
		m_isAnonymized = isAnonymized;
	}

	/**
	 * Write out the PDF Report to the File.
	 * @param destFile File to write.
	 * @return whether the file was successfully written.
	 */
	public boolean createReport(File destFile) {
		// Builds a fresh document on every call, so the same builder can write several times. A
		// failure while drawing is logged and returned as false rather than thrown.
		try {
			createReportImpl();
			m_pdfDocument.draw(destFile.getAbsolutePath());
			return true;
		} catch (IOException e) {
			Log.get().error("Failed to draw the PDF Report.", e);
			return false;
		}
	}

	/**
	 * Set a custom date format for the PDF Report. This is for if the ordering
	 * of DAY/MONTH/YEAR needs to be switched.
	 * @param format date format pattern in Python syntax
	 */
	static void setDateFormatFromPython(String format) {
		DATE_FORMAT_FROM_PYTHON = format;
	}

	/**
	 * Build the report, and return the bytes of the PDF Document.
	 * @return PDF Document as a byte[].
	 */
	public byte[] createReport() {
		// Returns null instead of the bytes when the document cannot be drawn.
		try {
			createReportImpl();
			return m_pdfDocument.draw();
		} catch (IOException e) {
			Log.get().error("Failed to get drawn PDF bytes", e);
			return null;
		}
	}

	/**
	 * The steps run in page order because each section reads and moves m_currentHeight. addHeader
	 * assigns the cursor rather than adding to it, which resets it from any earlier build.
	 * fillInReport must run before addLegend, since that is where getParameterSegmentation sets
	 * the flag the legend reads.
	 */
	private void createReportImpl() throws IOException {
		m_pdfDocument = new Document();
		m_marginSize = 15;

		/** set layout mode */
		m_pdfDocument.setInitialPageLayout(PageLayout.SINGLE_PAGE);
		/** set view mode */
		m_pdfDocument.setInitialPageZoom(PageZoom.FIT_PAGE);

		// The page dimensions are only known once the page exists, so the widths are read from it
		// here and used by every later section.
		Page page = new Page(m_paperType, m_marginSize);
		m_pageWidth = page.getDimensions().getWidth();
		m_bodyWidth = page.getDimensions().getBody().getWidth();

		/////////////////////////////////////////////////////////////////////////////////
		// banner section

		addHeader(page);

		/////////////////////////////////////////////////////////////////////////////////
		// end banner section

		// add the subject name and exam date
		addSubjectExamInfo(page, true);

		// headline
		page.getElements().add(new Line(0, m_currentHeight, m_bodyWidth, m_currentHeight));

		// Leaves a small gap below the rule so the title does not touch it.
		m_currentHeight += 5;

		TextArea titleText = new TextArea(getReportTitle(), 0, m_currentHeight, m_bodyWidth, 20);
		titleText.setFontSize(22);
		titleText.setAlign(TextAlign.CENTER);
		// Moves the cursor by the text area's set height of 20, not by the height the 22-point
		// text actually needs.
		m_currentHeight += titleText.getHeight();
		page.getElements().add(titleText);

		fillInReport(page);

		addLegend(page);

		addFooter(page);

		// Only this one page is ever added, so all content has to fit on it.
		m_pdfDocument.getPages().add(page);
	}

	/**
	 * Fill the Main Body Content area with graphics, sections, and tables specific to this Report Type.
	 * @param page the page to add the content to.
	 */
	public abstract void fillInReport(Page page);

	/**
	 * Returns the name of this type of Report
	 * @return report title
	 */
	public abstract String getReportTitle();

	/**
	 * Builds the banner. The banner image, scaled to three quarters, sits in the left column, and
	 * the configured header text, right-aligned on a coloured background, fills the rest of the
	 * body width.
	 */
	private void addHeader(Page page) {

		float imageScale = .75f;

		Image image = new Image(Images.getImageBytes("banner.jpg"), 0, 0, 0.2f);

		// resize the image
		int imgWidth = Math.round(image.getWidth() * imageScale);
		// Example: an image 400 by 80 points becomes 300 by 60 after scaling, and 60 becomes the
		// table height.
		int imgHeight = Math.round(image.getHeight() * imageScale);
		image.setSize(imgWidth, imgHeight);

		PDFTable table = new PDFTable(0, 0, m_pageWidth, imgHeight);
		table.getCellDefault().setFontSize(10f);
		// The second column takes whatever body width the image leaves, so a wider banner image
		// narrows the header text area.
		table.addColumns(new float[] { imgWidth, m_bodyWidth - imgWidth });
		table.addRow();
		table.addCell(image);
		Cell2 clinicInfoCell = table.addCell(Settings.get(SettingName.ReportHeaderString));
		clinicInfoCell.setAlign(TextAlign.RIGHT);
		clinicInfoCell.setBackgroundColor(new RgbColor(233, 167, 19));
		clinicInfoCell.setPadding(new PDFCellBounds(PDFCellBounds.Bounds.TOP, 3, PDFCellBounds.Bounds.RIGHT, 2).asPadding());

		page.getElements().add(table);

		// Sets the cursor rather than adding to it, so everything else starts below the banner
		// with a 2-point gap.
		m_currentHeight = (float)table.getVisibleHeight() + 2;
	}

	/**
	 * Draws two header blocks side by side, subject details on the left and software and hardware
	 * details on the right, optionally underlines them, and then adds an exam-information block
	 * whose layout depends on getExamArmCount. bShowLine controls both the cell border width and
	 * the separator line. The cursor ends below the taller side table and then below the exam
	 * block.
	 */
	protected void addSubjectExamInfo(Page page, boolean bShowLine) throws IOException {
		float borderWidth = bShowLine ? 0.5f : 0.0f;
		RgbColor borderColor = new RgbColor(0xc8, 0xc8, 0xc8);
		PDFTable table = new PDFTable(0, m_currentHeight, m_bodyWidth, 300f);
		table.getCellDefault().setFontSize(FONTSIZE_HEADER_NORMAL);
		table.getCellDefault().getBorder().setWidth(borderWidth);
		table.getCellDefault().getBorder().setColor(borderColor);
		// Four columns of label, value, label, value. The value columns at index 1 and 3 are the
		// ones addMultiValueHeader measures its text against.
		table.addColumns(new float[] { 50f, 199f, 50f, 188f });

		Cell2 title, value;
		PDFProperties fontBold = PROPERTY_BOLD.fontSize(FONTSIZE_HEADER_NORMAL);

		// Common info is read from every non-null file, including files whose analysis failed to
		// load and are therefore absent from m_results.
		ArrayList<Trial> alInfo = new ArrayList<Trial>();
		for (DBFile dbf : m_examFiles) {
			if (dbf != null) {
				alInfo.add(CommonInfo.readCommonInfo(dbf));
			}
		}

		// subject and id
		table.addRow();
		title = table.addCell(ReportStrings.getString("subject"), fontBold);
		// When the report is anonymized, the name and date of birth are left blank while the ID is
		// still printed.
		value = table.addCell(m_isAnonymized ? "" : m_patient.getValue(Patient.Field.FULL_NAME));

		mergeCells(title, value);
		// The first row drops its top borders so the block has no line along its upper edge; the
		// last row below drops its bottom borders in the same way.
		title.getBorder().getTop().setWidth(0);
		value.getBorder().getTop().setWidth(0);

		title = table.addCell(ReportStrings.getString("id"), fontBold);
		value = table.addCell(m_patient.getValue(Patient.Field.ID));
		mergeCells(title, value);
		title.getBorder().getTop().setWidth(0);
		value.getBorder().getTop().setWidth(0);

		table.addRow();
		title = table.addCell(ReportStrings.getString("dob"), fontBold);
		value = table.addCell(m_isAnonymized ? "" : formatDate(m_patient.getDateOfBirth()));
		mergeCells(title, value);
		title = table.addCell(ReportStrings.getString("age"), fontBold);

		// A TreeSet removes repeated ages and sorts them, so exams recorded at ages 42, 41 and 42
		// show as "41, 42".
		Set<Integer> ages = new TreeSet<Integer>();

		StringBuilder sbAgeDisplayString = new StringBuilder();
		m_results.m_alReportSources.forEach(sourceInfo -> ages.add(m_patient.getAgeWhenRecorded(sourceInfo.getFile())));
		ages.forEach(age -> sbAgeDisplayString.append(age).append(", "));
		// The length check keeps setLength from going negative when there are no sources and
		// nothing was appended.
		if(sbAgeDisplayString.length()>=2) {
			sbAgeDisplayString.setLength(sbAgeDisplayString.length()-2);			// trim off trailing comma
		}
		value = table.addCell(sbAgeDisplayString.toString());

		mergeCells(title, value);

		// PI and study
		table.addRow();
		List<String> PIs = TrialHelper.getAllStringValues(alInfo, "EXPERIMENT", "SUBJECT_PHYSICIAN");
		title = table.addCell(ReportStrings.getString("pi"), fontBold);
		// Column index 1 is the value column beside the PI label, so the text is shrunk or cut to
		// fit that column's width.
		value = addMultiValueHeader(table, PIs, 1);
		mergeCells(title, value);
		title.getBorder().getBottom().setWidth(0);
		value.getBorder().getBottom().setWidth(0);

		List<String> Studies = TrialHelper.getAllStringValues(alInfo, "EXPERIMENT", "STUDY");
		title = table.addCell(ReportStrings.getString("study"), fontBold);
		value = addMultiValueHeader(table, Studies, 3);
		mergeCells(title, value);
		title.getBorder().getBottom().setWidth(0);
		value.getBorder().getBottom().setWidth(0);

		page.getElements().add(table);

		// Exams are built from the loaded report sources, so the version, hardware and serial
		// cells cover only files whose analysis loaded.
		ArrayList<Exam> exams = new ArrayList<Exam>();
		for (ReportSourceInfo info : m_results.m_alReportSources) {
			exams.add(new Exam(info.getFile()));
		}
		// software version table
		PDFTable table2 = new PDFTable(table.getRequiredWidth() + 4, m_currentHeight, 100, 310);
		table2.getCellDefault().setFontSize(FONTSIZE_HEADER_SMALLEST);
		table2.getCellDefault().getBorder().setWidth(borderWidth);
		table2.getCellDefault().getBorder().setColor(borderColor);
		table2.getCellDefault().setPadding(new PDFCellBounds(PDFCellBounds.Bounds.BOTTOM, 2.3f).asPadding());
		table2.addColumns(new float[] { 35f, 50f });

		StringBuilder sbVer = new StringBuilder();
		// Collecting into a set removes duplicates, but the joined values come out in no set
		// order.
		exams.stream().map(exam -> exam.getCommonInfo().getSoftwareVersion(true)).collect(Collectors.toSet()).forEach(v -> sbVer.append(v).append(", "));
		if(sbVer.length()>=2) {
			sbVer.setLength(sbVer.length()-2);			// trim off trailing comma
		}

		StringBuilder sbHardware = new StringBuilder();
		exams.stream().map(exam -> exam.getFile().getBasicExamInfo().getRobot()).collect(Collectors.toSet()).forEach(v -> sbHardware.append(v).append(", "));
		if(sbHardware.length()>=2) {
			sbHardware.setLength(sbHardware.length()-2);			// trim off trailing comma
		}

		StringBuilder sbSerial = new StringBuilder();
		// Exams without the serial-number parameter contribute "N/A", so a mix of exams can show a
		// serial number and "N/A" together.
		exams.stream().map(exam -> exam.getCommonInfo().containsParameter("MANUFACTURER", "SERIAL_NUMBER")?exam.getCommonInfo().getParameter("MANUFACTURER", "SERIAL_NUMBER").getStringData()[0]:"N/A").collect(Collectors.toSet()).forEach(v -> sbSerial.append(v).append(", "));
		if(sbSerial.length()>=2) {
			sbSerial.setLength(sbSerial.length()-2);			// trim off trailing comma
		}

		StringBuilder sbPosture = new StringBuilder();
		// Posture is gathered only for exams whose basic info reports isEP, so the posture row
		// appears only when at least one such exam exists.
		exams.stream().filter(exam -> exam.getFile().getBasicExamInfo().isEP()).map(exam -> exam.getCommonInfo().isSubjectSeated()?ReportStrings.getString("posture.seated"):ReportStrings.getString("posture.standing")).collect(Collectors.toSet()).forEach(v -> sbPosture.append(v).append(", "));

		PDFProperties smallBold = PROPERTY_BOLD.getClone().fontSize(FONTSIZE_HEADER_SMALLEST);

		table2.addRow();
		mergeCells(table2.addCell(ReportStrings.getString("capture"), smallBold), table2.addCell(sbVer.toString()));

		table2.addRow();
		mergeCells(table2.addCell(ReportStrings.getString("analysis"), smallBold), table2.addCell(Version.getAnalysisVersion()));

		table2.addRow();
		mergeCells(table2.addCell(ReportStrings.getString("hardware"), smallBold), table2.addCell(sbHardware.toString()));

		if (sbPosture.length() > 0) {
			table2.addRow();
			// The trailing comma is removed here, inside the non-empty check, because this builder
			// was not trimmed above.
			sbPosture.setLength(sbPosture.length() - 2);
			mergeCells(table2.addCell(ReportStrings.getString("posture"), smallBold), table2.addCell(sbPosture.toString()));
		}

		table2.addRow();
		// Keeping the returned pair lets the last row drop its bottom borders, matching the
		// subject table's open lower edge.
		Cell2[] serialCells = mergeCells(table2.addCell(ReportStrings.getString("serial.number"), smallBold), table2.addCell(sbSerial.toString()));
		serialCells[0].getBorder().getBottom().setWidth(0);
		serialCells[1].getBorder().getBottom().setWidth(0);

		table2.alignAllColumns(TextAlign.RIGHT, VAlign.CENTER);
		table2.alignTable(page, TextAlign.RIGHT);
		page.getElements().add(table2);

		// Both tables share a top, so the cursor moves by the taller one. The separator line is
		// drawn at that point and 2 more points follow it.
		m_currentHeight += Math.max(table.getVisibleHeight(), table2.getVisibleHeight()) + 2;

		if (bShowLine) {
			page.getElements().add(new Line(0, m_currentHeight, m_bodyWidth, m_currentHeight, borderColor));
		}

		m_currentHeight += 2;

		//////////////////////////////////////////////////////////////////////////////////////
		// Exam information

		fontBold = PROPERTY_BOLD.fontSize(FONTSIZE_HEADER_MEDIUM);

		if (getExamArmCount() == ARM_COUNT.UNILATERAL) {

			// A unilateral exam shows the first loaded source; with no sources, the cells stay
			// blank instead of failing.
			ReportSourceInfo rs = (m_results.size() == 0) ? null : m_results.get(0);
			DBFile dbf = (rs == null) ? null : rs.getFile();

            table = new PDFTable(0, m_currentHeight, m_bodyWidth, 300f);
			table.getCellDefault().setFontSize(FONTSIZE_HEADER_MEDIUM);
			table.getCellDefault().getBorder().setWidth(0);
			table.addColumns(new float[] { 57f, 193f, 57f, 165f, 65f, 33f });

            String protocol = "";
            if(dbf!=null) {
                // The protocol name comes from the standard task type detected for the file.
                StandardTaskInfo.TASK taskType = StandardTaskInfo.getStandardTaskType(dbf);
                StandardTaskInfo        taskInfo = StandardTaskInfo.getTaskInfo(taskType);

                protocol  = taskInfo.getProtocolTranslatedName(dbf);
            }
            table.addRow();
			table.addCell("Protocol", fontBold);
			table.addCell(protocol);
			table.addCell(ReportStrings.getString("exam.date"), fontBold);
			table.addCell((dbf == null) ? "" : formatDateTime(dbf.getExamDateTime()));
			table.addCell(ReportStrings.getString("complete"), fontBold);
			// Percent complete comes from the SET_FEATURES PERCENT_COMPLETE parameter and shows as
			// 0 when that parameter is absent; the percent sign is added here.
			value = table.addCell((rs == null) ? "" : getFormattedPercent(rs.getAnalysisResults()) + "%");
			value.setAlign(TextAlign.RIGHT);

			page.getElements().add(table);
		} else if (getExamArmCount() == ARM_COUNT.BILATERAL) {

			// orderFiles puts the left arm at index 0 and the right arm at index 1, so the left
			// exam is drawn in the left half. A missing arm leaves a null slot and blank cells.
			ReportSourceInfo[] reportSource = orderFiles();

			int xPos = 0;

			// Draws two half-width tables, each at xPos, which moves right by half the body width
			// after the first.
			for (int n = 0; n < 2; ++n) {

				table = new PDFTable(xPos, m_currentHeight, m_bodyWidth / 2f, 300f);
				table.getCellDefault().setFontSize(FONTSIZE_HEADER_MEDIUM);
				table.getCellDefault().getBorder().setWidth(0);
				table.addColumns(new float[] { 57f, 128f, 65f, 33f });

				ReportSourceInfo rs = reportSource[n];
				DBFile dbf = (rs == null) ? null : rs.getFile();

				table.addRow();

                String protocol = "";
                if(dbf!=null) {
                    StandardTaskInfo.TASK taskType = StandardTaskInfo.getStandardTaskType(dbf);
                    StandardTaskInfo        taskInfo = StandardTaskInfo.getTaskInfo(taskType);

                    protocol = taskInfo.getProtocolTranslatedName(dbf);
                }
                title = table.addCell("Protocol", fontBold);
				value = table.addCell(protocol);
				// The protocol value spans the three remaining columns, so it runs across the
				// whole half-table.
				value.setColumnSpan(3);
				mergeCells(title, value);
				title.getBorder().getBottom().setWidth(borderWidth);
				value.getBorder().getBottom().setWidth(borderWidth);
				title.getBorder().getBottom().setColor(borderColor);
				value.getBorder().getBottom().setColor(borderColor);

				table.addRow();
				title = table.addCell(ReportStrings.getString("exam.date"), fontBold);
				value = table.addCell((dbf == null) ? "" : formatDateTime(dbf.getExamDateTime()));
				mergeCells(title, value);

				title = table.addCell(ReportStrings.getString("complete"), fontBold);
				value = table.addCell((rs == null) ? "" : getFormattedPercent(rs.getAnalysisResults()) + "%");
				mergeCells(title, value);
				value.setAlign(TextAlign.RIGHT);
				// The left border on the "complete" label separates the date pair from the percent
				// pair within the row.
				title.getPadding().setLeft(2);
				title.getBorder().getLeft().setWidth(borderWidth);
				title.getBorder().getLeft().setColor(borderColor);

				xPos += m_bodyWidth / 2f;

				page.getElements().add(table);
			}

		}
		// just use generic summary
		else if (getExamArmCount() == ARM_COUNT.MANY) {
			table = new PDFTable(0, m_currentHeight, m_bodyWidth, 300f);
			table.getCellDefault().setFontSize(FONTSIZE_HEADER_MEDIUM);
			table.getCellDefault().getBorder().setWidth(0);
			table.addColumns(new float[] { 57f, 193f, 57f, 165f, 65f, 33f });

			table.addRow();
			table.addCell("Protocol", fontBold);
			table.addCell("n/a");
			// The exam date is taken from the first loaded source.
			DBFile dbf = (m_results.size() == 0) ? null : m_results.get(0).getFile();
			table.addCell(ReportStrings.getString("exam.date"), fontBold);
			table.addCell((dbf == null) ? "" : formatDateTime(dbf.getExamDateTime()));
			table.addCell(ReportStrings.getString("complete"), fontBold);
			// The base getFractionComplete() throws, so builders that choose MANY must override
			// it. A NaN result shows as "n/a".
			double rs = getFractionComplete();

			value = table.addCell(Double.isNaN(rs) ? "n/a" : Units.PERCENT_FRACTION.fromSIToString(rs) + "%");
			value.setAlign(TextAlign.RIGHT);

			page.getElements().add(table);
		}

		// In the bilateral case, table refers to the second (right) half, whose height moves the
		// cursor; both halves have the same rows.
		m_currentHeight += table.getVisibleHeight() + 1;
	}

	/**
	 * Removes the left and right borders of a label cell and its value so the pair reads as one
	 * field. Top and bottom borders are left for callers to adjust.
	 */
	private Cell2[] mergeCells(Cell2 left, Cell2 right) {
		left.getBorder().getRight().setWidth(0);
		left.getBorder().getLeft().setWidth(0);
		right.getBorder().getRight().setWidth(0);
		right.getBorder().getLeft().setWidth(0);
		return new Cell2[] { left, right };
	}

	/**
	 * Checks the analysis files of the given exam for each of the known report
	 * image names. The JPG image is preferred if present, otherwise the first
	 * one found is used.
	 *
	 * @param dbf the exam file to search.
	 * @return The type of image to use, or null if none was found.
	 */
	protected Analyzer.ImageNames getReportImageName(DBFile dbf) {

		// Names are searched in the declaration order of Analyzer.ImageNames, which decides which
		// one counts as found first.
		boolean bJPGFound = false;
		Analyzer.ImageNames firstFound = null;
		for (Analyzer.ImageNames name : Analyzer.ImageNames.values()) {
			// listAnalysisFiles is called once for each image name.
			if (dbf.listAnalysisFiles().contains(name.getName())) {
				if (name == Analyzer.ImageNames.JPG) {
					bJPGFound = true;
				}
				if (firstFound == null) {
					firstFound = name;
				}
			}
		}

		if (firstFound == null) {
			Log.get().warn("No report image found in " + dbf.getName());
			return null;
		}

		// JPG wins even when another name came earlier in the enumeration.
		return bJPGFound ? Analyzer.ImageNames.JPG : firstFound;
	}

	/**
	 * Base reports treat every exam as single-arm; subclasses override this to get the bilateral
	 * or MANY layout.
	 */
	protected ARM_COUNT getExamArmCount() {
		return ARM_COUNT.UNILATERAL;
	}

	/**
	 * This is a non-static inner class because loading each source uses the outer builder's
	 * patient and passes the builder so prepareAnalyzer runs on each analyzer.
	 */
	public class ReportResults {

		/**
		 * Holds every loaded source in file order.
		 */
		ArrayList<ReportSourceInfo> m_alReportSources = new BKINArrayList<>();
		/**
		 * Keyed by arm, so when two files share an arm, the later one replaces the earlier here
		 * while both stay in the list.
		 */
		HashMap<Arm, ReportSourceInfo> m_hmReportSources = new HashMap<>();

		public ReportResults(DBFile[] files) {
			// Null entries are skipped. A file whose analysis fails to load is logged and left
			// out, so size() can be smaller than files.length.
			for (DBFile dbf : files) {
				if (dbf != null) {
					try {
						m_alReportSources.add(new ReportSourceInfo(m_patient, dbf, ReportBuilderBase.this));
						m_hmReportSources.put(dbf.getBasicExamInfo().getArm(), m_alReportSources.get(-1));
					} catch (IOException e) {
						Log.get().error("Failed to get the analysis results for the Report Builder", e);
					}
				}
			}
		}

		public int size() {
			return m_alReportSources.size();
		}

		public boolean isEmpty() {
			return m_alReportSources.isEmpty();
		}

		public ReportSourceInfo get(Arm arm) {
			if (!m_hmReportSources.containsKey(arm)) {
				return null;
			}
			return m_hmReportSources.get(arm);
		}

		public ReportSourceInfo get(int idx) {
			// An index at or past the end gives null instead of throwing. get() with no argument
			// relies on this, so an empty set returns null.
			if (m_alReportSources.size() <= idx) {
				return null;
			}
			return m_alReportSources.get(idx);
		}
		public ReportSourceInfo get( ) {
			return get(0);
		}

		/**
		 * Returns the live list, so changes made by callers alter these results.
		 */
		public List<ReportSourceInfo> getSourceInfo() {
			return m_alReportSources;
		}
	}

	/**
	 * Get the files ordered by arm.
	 * 
	 * @return	Array of ReportSourceInfo objects, ordered L hand, R hand
	 */
	protected ReportSourceInfo[] orderFiles() {
		// Slot 0 is left and slot 1 is right. The first source's arm decides the order, and the
		// second source, if any, goes in the other slot without its own arm being checked. If the
		// first source is neither left nor right, both slots stay null. At least one source must
		// be loaded.
		ReportSourceInfo[] orderedList = new ReportSourceInfo[2];

		if (m_results.get(0).m_file.getBasicExamInfo().getArm() == Arm.LEFT) {
			orderedList[0] = m_results.get(0);
			if (m_results.size() > 1) {
				orderedList[1] = m_results.get(1);
			}
		} else if (m_results.get(0).m_file.getBasicExamInfo().getArm() == Arm.RIGHT) {
			orderedList[1] = m_results.get(0);
			if (m_results.size() > 1) {
				orderedList[0] = m_results.get(1);
			}
		}

		return orderedList;
	}

	protected double getFractionComplete() {
		// The base version always throws. Only builders using the MANY layout reach it, and they
		// must return a fraction or NaN.
		throw new IllegalArgumentException("Overrride this for many arm exams.");
	}

	/**
	 * Returns the PERCENT_COMPLETE value of the first loaded source that matches dbf and carries
	 * it, or 0.0 when no source matches or none has the parameter.
	 */
	protected double getFractionComplete(DBFile dbf) {
		for (ReportSourceInfo rsi : m_results.m_alReportSources) {
			if (rsi.m_file.equals(dbf)) {
				Trial results = rsi.getAnalysisResults();
				if (results != null && results.containsParameter("SET_FEATURES", "PERCENT_COMPLETE")) {
					return results.getParameter("SET_FEATURES", "PERCENT_COMPLETE").getNumericValue();
				}
			}
		}
		return 0.0;
	}

	private String getFormattedPercent(Trial results) {
		// Missing results or a missing parameter format as 0 rather than as blank.
		double percent = 0.0;
		if (results != null) {
			if (results.containsParameter("SET_FEATURES", "PERCENT_COMPLETE")) {
				percent = results.getParameter("SET_FEATURES", "PERCENT_COMPLETE").getFloatData()[0];
			}
		}
		return Units.PERCENT_FRACTION.fromSIToString(percent);
	}

	/**
	 * Bundles one exam file with its patient, its analyzer and the loaded analysis results.
	 */
	public static class ReportSourceInfo {

		private Patient m_pat;
		private DBFile m_file;
		private Trial m_analysisResults = null;
		private Analyzer m_analyzer;

		/**
		 * The builder's prepareAnalyzer runs before loadAnalysis, so any setup it does affects the
		 * loaded results; a null builder skips that step.
		 */
		public ReportSourceInfo(Patient pat, DBFile dbf, ReportBuilderBase reportBuilder) throws IOException {
			m_pat = pat;
			m_file = dbf;
			m_analyzer = Analyzer.getAnalyzer(pat, m_file);
			if (reportBuilder != null) {
				reportBuilder.prepareAnalyzer(m_analyzer);
			}
			
			m_analysisResults = m_analyzer.loadAnalysis();
		}

		/**
		 * Works like the builder form, without the prepareAnalyzer step.
		 */
		public ReportSourceInfo(Patient pat, DBFile dbf) throws IOException
		{

			m_pat = pat;
			m_file = dbf;
			m_analyzer = Analyzer.getAnalyzer(pat, m_file);
			m_analysisResults = m_analyzer.loadAnalysis();
		}

		/**
		 * Uses the given results instead of loading them, so it declares no IOException; the
		 * analyzer is still created so its CSV mappers are available.
		 */
		public ReportSourceInfo(Patient pat, DBFile dbf, Trial results) {
			m_pat = pat;
			m_file = dbf;
			m_analyzer = Analyzer.getAnalyzer(pat, m_file);
			m_analysisResults = results;
		}

		/**
		 * Copies references only, so the copy shares the file, analyzer and results with the
		 * original.
		 */
		private ReportSourceInfo(ReportSourceInfo info) {
			m_pat = info.m_pat;
			m_file = info.m_file;
			m_analysisResults = info.m_analysisResults;
			m_analyzer = info.m_analyzer;
		}

		public Trial getAnalysisResults() {
			return m_analysisResults;
		}

		public DBFile getFile() {
			return m_file;
		}

		public Patient getPatient() {
			return m_pat;
		}

		public Analyzer getAnalyzer() {
			return m_analyzer;
		}

		/**
		 * Gives a source with substitute results that keeps the same file and analyzer, and leaves
		 * this one unchanged.
		 */
		public ReportSourceInfo getClone(Trial newResult) {
			ReportSourceInfo ret = new ReportSourceInfo(this);
			ret.m_analysisResults = newResult;
			return ret;
		}
	}

	/**
	 * Starts at the current cursor and spans the body width. The 1000-point height is an upper
	 * bound; callers move the cursor by the visible height after filling the table.
	 */
	protected PDFTable createResultsTable() {
		PDFTable table = new PDFTable(0f, m_currentHeight, m_bodyWidth, 1000f);
		table.getCellDefault().setFontSize(FONTSIZE_TABLE_NORMAL);
		table.setAllBorderWidth(BORDER_HAIRLINE);
		table.setBorderWidth(BORDER_MED_THICK);
		table.getCellDefault().setPadding(new PDFCellBounds(PDFCellBounds.Bounds.TOP, 3, PDFCellBounds.Bounds.LEFT_RIGHT, 2).asPadding());
		return table;
	}

	/**
	 * Builds a two-column table with the first loaded source's overall task score and the
	 * typical-range text, centred on the page, followed by a 10-point gap.
	 */
	protected void addOverallScoreTable(Page page, ReportModelSet normalSet) {
		PDFTable overallScoreTable = createResultsTable();
		overallScoreTable.addRow();
		// Columns are added after the first row is opened; the cells then fill them from left to
		// right.
		overallScoreTable.addColumns(new float[] { 85f, 85f });
        overallScoreTable.addCell(ReportStrings.getString("overall.score"), PROPERTY_TABLE_TITLE);
		overallScoreTable.addCell(ReportStrings.getString("typical.range"), PROPERTY_TABLE_TITLE);

		overallScoreTable.addRow();
		addTaskScoreCell(overallScoreTable, normalSet, m_results.get());
		Cell2 rangeCell = addTaskScoreNormalRangeCell(overallScoreTable);
		rangeCell.setAlign(TextAlign.CENTER);
		overallScoreTable.alignTable(page, TextAlign.CENTER);
		page.getElements().add(overallScoreTable);

		m_currentHeight += overallScoreTable.getVisibleHeight() + 10f;
	}

	/**
	 * Multi-score version. The label spans both rows, so the second row's cells start under the
	 * first title, one per score, followed by the range text. Column widths are set only when
	 * titles has 2 or 3 entries, and percentile must be at least as long as taskScore.
	 */
	public void addOverallScoreTable(Page page, String[] titles, double[] taskScore, double[] percentile) {
		PDFTable table = createResultsTable();
		table.getCellDefault().setAlign(TextAlign.CENTER);
		table.getCellDefault().setVAlign(VAlign.CENTER);
		if (titles.length == 2) {
			table.addColumns(new float[] { 80f, 80f, 80f, 90f });
		} else if (titles.length == 3) {
			table.addColumns(new float[] { 80f, 80f, 80f, 80f, 90f });
		}
		
		table.setAllBorderWidth(BORDER_HAIRLINE);
		table.setBorderWidth(BORDER_MED_THICK);

		table.addRow();
		table.addCell(ReportStrings.getString("overall.score"), PROPERTY_TABLE_TITLE.getClone().rowspan(2));
		for (String title : titles) {
			table.addCell(title, PROPERTY_TABLE_TITLE);
		}
		table.addCell(ReportStrings.getString("typical.range"), PROPERTY_TABLE_TITLE);

		table.addRow();

		for (int n = 0; n < taskScore.length; ++n) {
			addTaskScoreCell(table, taskScore[n], percentile[n]);
		}
		addTaskScoreNormalRangeCell(table);

		m_currentHeight += table.getVisibleHeight() + 5;
		table.alignTable(page, TextAlign.CENTER);
		page.getElements().add(table);
	}

	/**
	 * Returns {score, percentile} from the model set, using the source's results and its
	 * analyzer's CSV mappers. A null set or source, or a NullPointerException inside, gives {NaN,
	 * NaN}.
	 */
	protected double[] getTaskScoreAndPercentile(ReportModelSet set, ReportSourceInfo source) {
		try {
			if (set != null && source != null) {
				return set.getTaskScore(source.getAnalysisResults(), source.getAnalyzer().getExamCSVMappers());
			}
		} catch (NullPointerException e) {
			Log.get().info("There was an error displaying the MZ score on a report", e);
		}
		return new double[] { Double.NaN, Double.NaN };

	}

	protected Cell2 addTaskScoreCell(PDFTable table, ReportModelSet set, ReportSourceInfo source) {
		double[] scores = getTaskScoreAndPercentile(set, source);
		return addTaskScoreCell(table, scores[0], scores[1]);
	}

	protected static Cell2 addTaskScoreCell(PDFTable table, double score, double percentile) {
		// A NaN score becomes an empty cell in the NA style, and a high score uses the bold
		// outside style. Example: score 1.234 with percentile 0.5 shows "1.23 (50.0%)", and with
		// percentile 0.9995 it shows "1.23 (>99.9%)".
		if (Double.isNaN(score)) {
			return table.addCell("", PROPERTY_NA);
		} else {
			PDFProperties cellProps = PROPERTY_NORMAL;
			if (ReportModelSet.isTaskScoreHigh(score)) {
				cellProps = PROPERTY_OUTSIDE;
			}
			String text;
			if (percentile > 0.999) {
				text = String.format("%.2f (>99.9%%)", score);
			} else {
				text = String.format("%.2f (%.1f%%)", score, percentile * 100.0);
			}
			return table.addCell(text, cellProps);
		}
	}

	private static Cell2 addTaskScoreNormalRangeCell(PDFTable table) {
		// The range cell text is the model set's 95th-percentile description.
		return table.addCell(ReportModelSet.getTaskScore95thDescription(), PROPERTY_NORMAL_RANGE);
	}

	protected double[] getILTaskScoreAndPercentile(ReportModelSet interLimbNormals) {
		// Needs two distinct arms loaded. The dominant arm is the patient's handedness and the
		// non-dominant arm its opposite, and each is looked up by arm.
		if (interLimbNormals != null && m_results.m_hmReportSources.size() >= 2) {
			Arm dom = m_patient.getHandedness();
			Arm ndom = Arm.opposite(dom);
			return getILTaskScoreAndPercentile(interLimbNormals, m_results.get(dom), m_results.get(ndom));
		}
		return new double[] { Double.NaN, Double.NaN };
	}

	protected double[] getILTaskScoreAndPercentile(ReportModelSet interLimbNormals, ReportSourceInfo arm1, ReportSourceInfo arm2) {
		// arm1 and arm2 may come in either order; whichever file matches the dominant arm supplies
		// the dominant results. The mappers come from a new AnalysisFile on arm1's file. Any
		// NullPointerException, such as from a null source, is logged and gives {NaN, NaN}.
		if (interLimbNormals != null && m_results.m_hmReportSources.size() >= 2) {
			try {
				Arm dom = m_patient.getHandedness();
				Trial domResult, ndomResult;
				if (arm1.getFile().getBasicExamInfo().getArm() == dom) {
					domResult = arm1.getAnalysisResults();
					ndomResult = arm2.getAnalysisResults();
				} else {
					domResult = arm2.getAnalysisResults();
					ndomResult = arm1.getAnalysisResults();
				}

				AnalysisFile af = new AnalysisFile(arm1.m_file);
				CSVMapper[] mappers = af.getAnalyzer().getExamCSVMappers();
				double[] values = interLimbNormals.getTaskScoreInterLimb(domResult, ndomResult, mappers);
				double taskScore = values[0];
				double percentile = values[1];
				return new double[] { taskScore, percentile };

			} catch (NullPointerException e) {
				Log.get().info("There was an error displaying the MZ score on a report", e);
				return new double[] { Double.NaN, Double.NaN };
			}
		}
		return new double[] { Double.NaN, Double.NaN };
	}

	private static Cell2 addMultiValueHeader(PDFTable table, List<String> names, int columnIdx) {
		// Joins the distinct names in first-seen order. It then picks the largest of three header
		// font sizes whose AWT-measured width is under the column width; if none fits, the text is
		// cut at the smallest size and ends with "...".
		String cellText = "";
		List<String> added = new ArrayList<String>();
		for (String name : names) {
			// Make sure not to add duplicate values
			if (!added.contains(name)) {
				added.add(name);
				if (cellText.isEmpty() == false) {
					cellText += ", ";
				}
				cellText += name;
			}
		}

		// columnIdx must be the column this cell will occupy, since only that column's width is
		// checked.
		float allowedWidth = table.getColumns().getColumn2(columnIdx).getWidth();
		FontMetrics fm = getFontMetrics(FONTSIZE_HEADER_NORMAL);
		if (fm.stringWidth(cellText) < allowedWidth) {
			return table.addCell(cellText);
		}

		fm = getFontMetrics(FONTSIZE_HEADER_SMALL);
		if (fm.stringWidth(cellText) < allowedWidth) {
			return table.addCell(cellText, new PDFProperties().fontSize(FONTSIZE_HEADER_SMALL));
		}

		fm = getFontMetrics(FONTSIZE_HEADER_SMALLEST);
		if (fm.stringWidth(cellText) < allowedWidth) {
			return table.addCell(cellText, new PDFProperties().fontSize(FONTSIZE_HEADER_SMALLEST));
		}

		// We couldn't fit everything in the string, so iteratively remove values until it fits
		// Pop off the last part of the string, and replace with ellipsis
		cellText = cellText.substring(0, cellText.length() - 4) + "...";
		// The first cut drops 4 characters and adds "..."; each loop then drops the ellipsis plus
		// 2 more characters. Example: "ABCDEFGH" becomes "ABCD..." and then "AB...".
		while (fm.stringWidth(cellText) > allowedWidth) {
			cellText = cellText.substring(0, cellText.length() - 5) + "...";
		}
		return table.addCell(cellText, new PDFProperties().fontSize(FONTSIZE_HEADER_SMALLEST));
	}

	private static FontMetrics getFontMetrics(float fontSize) {
		// Measuring text needs a Graphics2D, so a 1x1 image provides one. The widths come from
		// AWT's Helvetica, which is an estimate of the space the PDF font will take.
		Graphics2D g = (new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR)).createGraphics();
		Font font = Font.decode("Helvetica");
		font = font.deriveFont(fontSize);
		g.setFont(font);
		return g.getFontMetrics();
	}

	/**
	 * Header font sizes, from largest to smallest, used by the subject table and by
	 * addMultiValueHeader's fallbacks.
	 */
	private static final float FONTSIZE_HEADER_NORMAL = 11.5f;
	private static final float FONTSIZE_HEADER_MEDIUM = 10.5f;
	private static final float FONTSIZE_HEADER_SMALL = 8.0f;
	private static final float FONTSIZE_HEADER_SMALLEST = 6.5f;

	protected static final float FONTSIZE_TABLE_NORMAL = 10f;
	protected static final float FONTSIZE_TABLE_SMALL = 9f;

	protected static final PDFProperties PROPERTY_BOLD;
	protected static final PDFProperties PROPERTY_NA;
	protected static final PDFProperties PROPERTY_OUTSIDE;
	protected static final PDFProperties PROPERTY_NORMAL;
	protected static final PDFProperties PROPERTY_TABLE_TITLE;
	protected static final PDFProperties PROPERTY_PARAM_TITLE;
	protected static final PDFProperties PROPERTY_IMAGE_TITLE;
	protected static final PDFProperties PROPERTY_NORMAL_RANGE;
	/**
	 * Dark grey applied by setupNormalRangeCell.
	 */
	private static final RgbColor NORMAL_RANGE_TEXT = new RgbColor(
		0x40, 0x40, 0x40);

	static {
		// The license is registered first, before any shared properties or fonts are built for the
		// PDF library.
		initReporting();
		PROPERTY_BOLD = new PDFProperties().font(Fonts.getFontForPDF("arialbd.ttf"));
		PROPERTY_NA = new PDFProperties().fontSize(FONTSIZE_TABLE_NORMAL).colour(PDFProperties.getNAColour());
		// The outside-range style is bold, centred text at table size; addLegend reuses it for its
		// sample cell.
		PROPERTY_OUTSIDE = PROPERTY_BOLD.getClone().fontSize(FONTSIZE_TABLE_NORMAL).textAlign(TextAlign.CENTER).vAlign(VAlign.CENTER);
		PROPERTY_NORMAL = new PDFProperties().fontSize(FONTSIZE_TABLE_NORMAL).textAlign(TextAlign.CENTER).vAlign(VAlign.CENTER);
		PROPERTY_TABLE_TITLE = PROPERTY_NORMAL.getClone().fontSize(FONTSIZE_TABLE_NORMAL);
		PROPERTY_PARAM_TITLE = PROPERTY_NORMAL.getClone().fontSize(FONTSIZE_TABLE_NORMAL).textAlign(TextAlign.LEFT);
		PROPERTY_IMAGE_TITLE = PROPERTY_NORMAL.getClone().fontSize(16f);
		PROPERTY_NORMAL_RANGE = new PDFProperties().fontSize(FONTSIZE_TABLE_SMALL).textAlign(TextAlign.CENTER).vAlign(VAlign.CENTER);
	}

	/**
	 * These are compile-time constants, so declaring them after the static block does not affect
	 * code that uses them.
	 */
	protected static final float BORDER_HAIRLINE = 0.1f;
	protected static final float BORDER_MED_THICK = 1f;
	protected static final float BORDER_THICK = 2f;

	protected static final int LEGEND_TOP_SPACING = 4;


	private boolean m_isAnonymized;

	/**
	 * Set by getParameterSegmentation during fillInReport and read by addLegend afterwards. It is
	 * never reset to false, so a second build keeps it.
	 */
	private boolean m_bRequiresScaleLegend = false;

	public String getParameterSegmentation(ReportModelSet.ReportParameterModel model) {
		String segmentation = model.getReportSegmentationClassification();
		// Any non-blank segmentation marks the legend to show the scale text.
		if (segmentation.trim().isEmpty() == false) {
			m_bRequiresScaleLegend = true;
		}
		return segmentation;
	}

	private void addLegend(Page page) {
		// The legend sits three margins from the left at the cursor. It holds a scale note, blank
		// unless needed, followed by sample cells for typical, outside and n/a values; the last
		// cell gets the NA background.
		PDFTable legend = new PDFTable(m_marginSize * 3f, m_currentHeight, 580, 25);
		legend.getCellDefault().setFontSize(FONTSIZE_TABLE_SMALL);
		legend.setCellBorders(BORDER_HAIRLINE);
		legend.addColumns(new float[] { 250, 100, 50, 70 });
		legend.alignColumns(new int[] { 1, 2, 3 }, TextAlign.CENTER, VAlign.CENTER);

		legend.addRow();
		legend.addCell(m_bRequiresScaleLegend ? ReportStrings.getString("reports.legend.scale") : "");
		// This call follows the first cell and clears its borders, so the scale note has no box.
		legend.setCurrentCellBorders(0f, 0f, 0f, 0f);
		legend.addCell(ReportStrings.getString("reports.legend.typical"));
		legend.addCell(ReportStrings.getString("reports.legend.outside"), PROPERTY_OUTSIDE.getClone().fontSize(FONTSIZE_TABLE_SMALL));
		legend.addCell(ReportStrings.getString("reports.legend.na"));
		legend.setCurrentCellBGColor(PDFProperties.getNAColour());
		page.getElements().add(legend);
		m_currentHeight += legend.getVisibleHeight();
	}

	protected void setFooterNotes(String notes) {
		// Only the first call stores notes and later calls are ignored. Any call, even with null,
		// stops addFooter's warning.
		if (!m_bNotesSet) {
			m_strFooterNotes = notes;
		}
		m_bNotesSet = true;
	}

	private void addFooter(Page page) {
		if (!m_bNotesSet) {
			Log.get().warn("Footer notes not set for report type " + getReportTitle());
		}
		// comments and signature boxes
		PDFTable table = new PDFTable(0, page.getDimensions().getHeight() - 115, m_bodyWidth, 65);
		table.getCellDefault().setFontSize(15);
		table.setBorderWidth(BORDER_HAIRLINE);
		// The comments box takes 68% of the page width and the signature box 32%.
		table.addColumns(new float[] { PDFTable.widthPercentToPixels(.68f, page), PDFTable.widthPercentToPixels(.32f, page) });

		table.addRow(20f);
		Cell2 commentsCell = table.addCell(ReportStrings.getString("reports.comments"));
		table.setCurrentCellBorders(0f, 0f, 0f, BORDER_HAIRLINE);
		Cell2 signatureCell = table.addCell(ReportStrings.getString("reports.signature"));
		commentsCell.setPadding(new PDFCellBounds(PDFCellBounds.Bounds.TOP_LEFT, 3f).asPadding());
		signatureCell.setPadding(new PDFCellBounds(PDFCellBounds.Bounds.TOP_LEFT, 3f).asPadding());

		table.addRow(20f);
		// The notes go under the comments heading at 8.5 points; null notes give an empty cell.
		commentsCell = table.addCell(m_strFooterNotes == null ? "" : m_strFooterNotes, table.getCellDefault().getFont(), 8.5f);
		commentsCell.getBorder().getRight().setWidth(BORDER_HAIRLINE);
		table.setCurrentCellBorders(0f, 0f, 0f, BORDER_HAIRLINE);
		table.addCell("");
		page.getElements().add(table);

		//footer text
		PDFTable table2 = new PDFTable(0, page.getDimensions().getHeight() - 70, m_bodyWidth, 80);
		table2.addColumn(570);
		table2.addRow();
		Cell2 warningCell = table2.addCell(ReportStrings.getString("reports.footer"), new PDFProperties().fontSize(9));
		warningCell.setAlign(TextAlign.CENTER);

		table2.addRow();
		Image image = new Image(Images.getImageBytes("footer.jpg"), 0, 0, 1f);
		image.setSize(m_bodyWidth - 2, 18);
		table2.addCell(image);
		page.getElements().add(table2);
	}

	protected static String formatDate(Date date) {
		// Uses the Python-style pattern when one was set; otherwise uses the standard format.
		DateFormat df = DateUtils.getStandardDateFormat();
		if (DATE_FORMAT_FROM_PYTHON != null) {
			df = DateUtils.getDateFormatFromPython(DATE_FORMAT_FROM_PYTHON);
		}
		return df.format(date);
	}

	private static String formatTime(Date date) {
		// Uses the short time style of the default locale.
		DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
		return df.format(date);
	}

	private static String formatDateTime(Date date) {
		// Produces the date, then a comma and a space, then the short time.
		return formatDate(date) + ", " + formatTime(date);
	}

	public static String getFormattedValue(ParameterGroup pg, String strParamName, Units unit) {
		// Returns blank when the group is null or lacks the parameter; otherwise returns the
		// numeric value converted by the unit.
		if (pg != null && pg.contains(strParamName)) {
			return unit.fromSIToString(getValue(pg, strParamName));
		}
		return "";
	}

	public static double getValue(ParameterGroup pg, Parameter.ParameterName name) {
		return getValue(pg, name.toString());
	}

	public static double getValue(ParameterGroup pg, String strParamName) {
		// Reads the first element for FLOAT or SHORT data. Any other type, a missing parameter or
		// any exception gives 0.0, so a real zero cannot be told apart from an absent value.
		double d = 0.0;
		try {
			Parameter param = pg.get(strParamName);

			switch (param.getDataType()) {
				case FLOAT:
					d = param.getFloatData()[0];
					break;
				case SHORT:
					d = param.getIntData()[0];
					break;
			}
		} catch (Exception e) {
			System.out.println("NullPointerException: " + strParamName);
		}
		return d;
	}

	public static String getStringValue(ParameterGroup pg, String strParamName) {
		// FLOAT data becomes Double.toString of the first element, and STRING data becomes its
		// first string. Anything else, or any exception, gives "".
		String d = "";
		try {
			Parameter param = pg.get(strParamName);

			switch (param.getDataType()) {
				case FLOAT:
					d = Double.toString(param.getFloatData()[0]);
					break;
				case STRING:
					d = param.getStringData()[0];
					break;
			}
		} catch (Exception e) {
			System.out.println("NullPointerException: " + strParamName);
		}
		return d;
	}

	/**
	 * Gets the normal range string (5th to 95th percentile), formatted with the
	 * given unit.
	 *
	 * @param ep
	 * @param unit
	 * @return the normal range string, or "" if the range is not available
	 */
	public static String getNormalRangeString(ReportModelSet.ReportParameterModel ep, Units unit) {

		// NaN bounds come from models with no range and give a blank cell.
		if (ep == null || Double.isNaN(ep.get5th()) || Double.isNaN(ep.get95th())) {
			return "";
		}

		// Units with their own precision format each bound themselves.
		if (unit.hasCustomPrecision()) {
			return ReportStrings.getString("normal.range", new Object[] { unit.fromSIToString(ep.get5th()), unit.fromSIToString(ep.get95th()) });
		}

		double p5 = unit.fromSI(ep.get5th());
		double p95 = unit.fromSI(ep.get95th());

		// Zero-precision units round each bound to an integer, so 4.6 and 12.4 become "5" and
		// "12". Otherwise one format string is chosen from both bounds so they show the same
		// number of decimals.
		if (unit.getPrecision() == 0) {
			return ReportStrings.getString("normal.range", new Object[] { Integer.toString((int) Math.round(p5)), Integer.toString((int) Math.round(p95)) });
		} else {
			String fmt = StringUtils.getFormatString(new double[] { p5, p95 });
			return ReportStrings.getString("normal.range", new Object[] { StringUtils.formatNumber(fmt, p5), StringUtils.formatNumber(fmt, p95) });
		}
	}

	/**
	 * Gets the interlimb normal range string (5th to 95th percentile), formatted
	 * with the given unit.
	 *
	 * @param ep
	 * @param unit
	 * @param domRaw
	 * @param ndomRaw
	 * @return the normal range string, or "" if the range is not available
	 */
	public static String getNormalRangeStringInterlimb(ReportModelSet.ReportParameterModel ep, Units unit, double domRaw, double ndomRaw) {
		if (ep == null) { return ""; }

		// Interlimb bounds depend on the patient's raw dominant and non-dominant values, so they
		// are computed on each call.
		double p5 = ep.get5thInterlimb(domRaw, ndomRaw);
		double p95 = ep.get95thInterlimb(domRaw, ndomRaw);
		if (Double.isNaN(p5) || Double.isNaN(p95))
		{
			return "";
		}

		if (unit.hasCustomPrecision()) {
			return ReportStrings.getString("normal.range", new Object[] { unit.fromSIToString(p5), unit.fromSIToString(p95) });
		}

		p5 = unit.fromSI(p5);
		p95 = unit.fromSI(p95);

		if (unit.getPrecision() == 0) {
			return ReportStrings.getString("normal.range", new Object[] { Integer.toString((int) Math.round(p5)), Integer.toString((int) Math.round(p95)) });
		} else {
			String fmt = StringUtils.getFormatString(new double[] { p5, p95 });
			return ReportStrings.getString("normal.range", new Object[] { StringUtils.formatNumber(fmt, p5), StringUtils.formatNumber(fmt, p95) });
		}
	}

	public static PDFProperties isInNormalRange(ReportModelSet.ReportParameterModel ep, ParameterGroup group, String strParamName) {
		// Returns the cell style. It is normal when there is no model; otherwise it is outside
		// when the value, read by getValue and so 0.0 when missing, falls outside the model's
		// range.
		if (ep == null) { return PROPERTY_NORMAL; }

		return ep.isInNormalRange(getValue(group, strParamName)) ? PROPERTY_NORMAL : PROPERTY_OUTSIDE;
	}

	public static Cell2 setupNormalRangeCell(Cell2 cell) {
		// Returns the same cell after recolouring it, so the call can wrap addCell.
		cell.setTextColor(NORMAL_RANGE_TEXT);
		return cell;
	}

	//Set the width of the page
	public void setPageSize( float pageSize )
	{
		m_pageWidth = pageSize;
	}

	public boolean isAnonymized() {
		return m_isAnonymized;
	}

	/**
	 * Affects only reports built after the change, since the name and birth date are read in
	 * addSubjectExamInfo.
	 */
	public void setAnonymized(boolean anonymized) {
		m_isAnonymized = anonymized;
	}

	/**
	 * Returns a String that describes the correct number of decimal digits to
	 * display 95th percentile minus 5th percentile
	 *
	 * @param pg
	 * @param paramName
	 * @param ep
	 * @param unit
	 * @return
	 */
	public static String getFormatString(ParameterGroup pg, String paramName, ReportModelSet.ReportParameterModel ep, Units unit) {
		// Wraps the single group and model in lists so the multi-set version does the work.
		ArrayList<ParameterGroup> pgs = new ArrayList<>();
		ArrayList<ReportModelSet.ReportParameterModel> eps = new ArrayList<>();
		pgs.add(pg);
		eps.add(ep);

		return getFormatStringMS(pgs, paramName, eps, unit);
	}

	public static String getFormatStringMS(Collection<ParameterGroup> pgs, String paramName, List<ReportModelSet.ReportParameterModel> eps, Units unit) {
		// Units with their own precision skip the data entirely.
		if (unit.hasCustomPrecision()) return unit.getFormatString();

		ArrayList<Double> values = new ArrayList<Double>();

		// Non-NA models contribute their 5th and 95th bounds in display units. Raw data is used
		// only when no model contributes, and null means there was nothing to format.
		for (ReportModelSet.ReportParameterModel ep : eps) {
			// don't add in the normal values if it's NA set
			if (ep != null && !ep.isNASet()) {
				values.add(unit.fromSI(ep.get5th()));
				values.add(unit.fromSI(ep.get95th()));
			}
		}
		if (values.isEmpty()) {
			// we have no EPs for this param, so just use the raw data
			for (ParameterGroup pg : pgs) {
				if (pg != null && pg.contains(paramName)) {
					values.add(unit.fromSI(ReportBuilderBase.getValue(pg, paramName)));
				}
			}
		}
		return values.isEmpty() ? null : StringUtils.getFormatString(ArrayOps.toArrayD(values));
	}

	public static String getFormatStringMSInterlimb(Collection<ParameterGroup> pgs, String paramName, List<ReportModelSet.ReportParameterModel> eps, Units unit, double rawDom, double rawNDom) {
		// Follows the same rules, with each model's bounds computed from the raw dominant and
		// non-dominant values.
		if (unit.hasCustomPrecision()) return unit.getFormatString();

		ArrayList<Double> values = new ArrayList<Double>();

		for (ReportModelSet.ReportParameterModel ep : eps) {
			// don't add in the normal values if it's NA set
			if (ep != null && !ep.isNASet()) {
				values.add(unit.fromSI(ep.get5thInterlimb(rawDom, rawNDom)));
				values.add(unit.fromSI(ep.get95thInterlimb(rawDom, rawNDom)));
			}
		}
		if (values.isEmpty()) {
			// we have no EPs for this param, so just use the raw data
			for (ParameterGroup pg : pgs) {
				if (pg != null && pg.contains(paramName)) {
					values.add(unit.fromSI(ReportBuilderBase.getValue(pg, paramName)));
				}
			}
		}
		return values.isEmpty() ? null : StringUtils.getFormatString(ArrayOps.toArrayD(values));
	}

	public static ReportBuilderBase getReportBuilder(Patient patient, ArrayList<DBFile> dbFiles) throws ReportException {
		// Converts the list to an array and hands it to the array form.
		DBFile[] arr = new DBFile[dbFiles.size()];
		arr = dbFiles.toArray(arr);
		return getReportBuilder(patient, arr);
	}

	public static ReportBuilderBase getReportBuilder(Patient patient, DBFile[] dbFiles) throws ReportException {
		// Null entries are skipped. Every remaining file must have a known task type, all types
		// must match, and an empty set is an error; the first type then picks the subclass.
		ArrayList<StandardTaskInfo.TASK> taskTypes = new ArrayList<StandardTaskInfo.TASK>();
		for (DBFile dbf : dbFiles) {
			if (dbf != null) {
				StandardTaskInfo.TASK type = StandardTaskInfo.getStandardTaskType(dbf);
				if (type == null) { throw new ReportException("unknown.exam.type", new Object[] { dbf.getBasicExamInfo().getModel() }); }
				taskTypes.add(type);
			}
		}
		// Comparing each neighbouring pair is enough, because if every pair matches, all types
		// match. Example: reaching, reaching, matching fails at n=2.
		for (int n = 1; n < taskTypes.size(); ++n) {
			if (taskTypes.get(n - 1).equals(taskTypes.get(n)) == false) { throw new ReportException("exam.types.do.not.match", new Object[] { taskTypes.get(n - 1), taskTypes.get(n) }); }
		}

		if (taskTypes.size() == 0) { throw new ReportException("no.exams.given.for.report"); }

		switch (taskTypes.get(0)) {
		case trail_making:
			return new TrailsReportBuilder(patient, dbFiles);
		case object_hit:
			return new ObjectHitReportBuilder(patient, dbFiles);
		case hit_avoid:
            return new ObjectHitAndAvoidReportBuilder(patient, dbFiles);
		case spasticity:
			return new SpasticityReportBuilder(patient, dbFiles);
		case spatial_span:
			return new SpatialSpanReportBuilder(patient, dbFiles);
		case matching:
			return new ArmPositionMatchingReportBuilder(patient, dbFiles);
		case reaching:
			return new ReachingReportBuilder(patient, dbFiles);
		case visual_reverse:
			return new VisualReverseReportBuilder(patient, dbFiles);
		case verification:
			return new VerificationReportBuilder(patient, dbFiles);
		case ball_on_bar:
			return new BallOnBarReportBuilder(patient, dbFiles);
		default:
			throw new ReportException("no.report.for.exam", new Object[] { taskTypes.get(0) });
		}
	}

	/**
	 * Hook called for each analyzer before its analysis loads. It is called from the ReportResults
	 * constructor during the base constructor, so overrides cannot rely on fields that the
	 * subclass constructor sets.
	 */
	public void prepareAnalyzer(Analyzer analyzer) {

	}

	protected static float getAspectResizedValue(float oldWidth, float newWidth, float oldHeight) {
		// Shrinks the height by the same fraction the width changed: width 200 to 150 with height
		// 100 gives 100 - 0.25*100 = 75. The difference is taken as absolute, so a width change
		// from 200 to 250 also gives 75.
		return (oldHeight - (Math.abs(oldWidth - newWidth) / oldWidth) * oldHeight);
	}

	public static void main(String[] args) throws IOException {
		// Runs each subclass's main in turn with the same arguments.
		BallOnBarReportBuilder.main(args);

		ArmPositionMatchingReportBuilder.main(args);
		ObjectHitReportBuilder.main(args);
		ObjectHitAndAvoidReportBuilder.main(args);
		ReachingReportBuilder.main(args);
		SpasticityReportBuilder.main(args);
		SpatialSpanReportBuilder.main(args);
		TrailsReportBuilder.main(args);
		VerificationReportBuilder.main(args);
		VisualReverseReportBuilder.main(args);
	}

	/**
	 * Callback that updateRow applies to each cell of a row.
	 */
	public interface CellUpdater {

		public void updateCell(Cell2 cell);
	}

	protected static void updateRow(PDFTable table, int rowIdx, CellUpdater updater) {
		Row2 row = table.getRows().getRow2(rowIdx);

		// Null entries in the row are skipped, so the updater only ever receives real cells.
		Iterator it = row.getCells().getIterator();
		while (it.hasNext()) {
			Cell2 cell = (Cell2)it.next();
			if (cell == null) { continue; }
			updater.updateCell(cell);
		}
	}

	protected static Cell2 getCell(PDFTable table, int col, int row) {
		// Takes the column before the row, while the lookup goes row first.
		return table.getRows().getRow2(row).getCells().getCell2(col);
	}
}
