package com.raldavel.reporting.verification;

import com.raldavel.analysis.Analyzer;
import com.raldavel.analysis.utils.ReportField;
import com.raldavel.analysis.verification.VerificationAnalysis;
import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.database.Patient;
import com.raldavel.exam.ParameterGroup;
import com.raldavel.reporting.ReportBuilderBase;
import com.raldavel.reporting.pdf.PDFCellBounds;
import com.raldavel.reporting.pdf.PDFProperties;
import com.raldavel.reporting.pdf.PDFTable;
import com.raldavel.resources.ReportStrings;
import com.raldavel.util.Arm;
import com.raldavel.util.Log;
import com.cete.dynamicpdf.Page;
import com.cete.dynamicpdf.TextAlign;
import com.cete.dynamicpdf.pageelements.Cell2;
import com.cete.dynamicpdf.pageelements.Image;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class for creating PDF reports for a performance verification test.
 */
public class VerificationReportBuilder extends ReportBuilderBase
{
	private HashMap<Arm, ParameterGroup> m_hmReportParameters = new HashMap<>();
	private static final List<VerificationReportField> m_alReportData;
	private static final VerificationReportField m_FTSensorField;
	
	public static class VerificationReportField extends ReportField
	{
		private boolean m_bIsFirstItem;
		private boolean m_bAllowForNHP; //if false, the report will be NA when analysing NHP
		/**
		 * This is the limit on the absolute value, past which a cell is styled as outside.
		 */
		private double m_outsideValue;
		private String m_strGroup;
		
		/**
		 * Construct a ReportField
		 * 
		 * @param reportField the corresponding ReportField
		 * @param group the String of group
		 * @param outsideValue the double of the outside value
		 * @param isFirstItem the boolean if it is the first one in the Set
		 * @param bAllowForNHP the boolean if the report should show values during analysing NHP
		 */
		VerificationReportField(ReportField reportField, String group, double outsideValue, boolean isFirstItem,
				boolean bAllowForNHP)
		{
			super(reportField.getReportGroupParameterName(), reportField.getNormalName(), reportField.getUnit());
			m_strGroup = group;
			m_bIsFirstItem = isFirstItem;
			m_outsideValue = outsideValue;
			m_bAllowForNHP = bAllowForNHP;
		}
		
		/**
		 * Get the outside value
		 * 
		 * @return double of the outside value
		 */
		double getOutsideValue()
		{
			return m_outsideValue;
		}
		
		/**
		 * Check if the field is the first item of the group
		 * 
		 * @return boolean if it is the first item
		 */
		boolean isFirstItem()
		{
			return m_bIsFirstItem;
		}
		
		/**
		 * Get the group for the field
		 * 
		 * @return the String of group
		 */
		public String getGroup()
		{
			return m_strGroup;
		}
		
		/**
		 * Whether the report shows the analysed values when analysing NHP
		 * 
		 * @return bAllowForNHP
		 */
		boolean allowForNHP()
		{
			return m_bAllowForNHP;
		}
	}

	/**
	 * Constructor for the Report containing the performance verification test results.
	 *
	 * @param pat the Patient the verification test ran on
	 * @param files DBFiles containing the verification test info/results
	 */
	public VerificationReportBuilder(Patient pat, DBFile[] files)
	{
		super(pat, files);
	}
	
	/**
	 * A Main method to test the performance verification report.
	 * 
	 * @param args (unused)
	 * @throws IOException Thrown if there is an error loading the files.
	 */
	public static void main(String[] args) throws IOException
	{
		File tmpRoot = new File("tmp");
		// If the directory cannot be created, the method returns without output.
		if(!tmpRoot.exists() && !tmpRoot.mkdirs())
		{
			return;
		}

		DBFile dbfA = Database.loadFile(new File(
				"C:\\code\\trunk\\Verification\\Analysis_Code\\0_2018-07-26_13-17-07.zip"));
		DBFile dbfB = Database.loadFile(new File(
				"C:\\code\\trunk\\Verification\\Analysis_Code\\0_2018-07-26_13-18-05.zip"));

		dbfA.clearAnalysis();
		dbfB.clearAnalysis();
		
		Patient pat = dbfA.getOwner();
		VerificationReportBuilder builder = new VerificationReportBuilder(pat, new DBFile[] { dbfA, dbfB });

		File tmp = File.createTempFile("verify-", ".pdf", tmpRoot);
		builder.createReport(tmp);
		Desktop.getDesktop().open(tmp);
	}

	@Override
	protected ARM_COUNT getExamArmCount()
	{
		return ARM_COUNT.BILATERAL;
	}

	@Override
	public void fillInReport(Page page)
	{
		// Set the fields in the parameter report
		int frameCount = 0;
		int droppedCount = 0;
		for(ReportSourceInfo info : m_results.getSourceInfo())
		{
			// Keyed by arm, so a second file for the same arm replaces the first one's parameters.
			m_hmReportParameters.put(info.getFile().getBasicExamInfo().getArm(), info.getAnalysisResults()
					.getGroup("REPORT_FEATURES"));
			// The compound assignment narrows each float to int, so fractions are dropped: a total
			// of 1000.7 adds 1000. Counts from both files are summed, even when they share an arm.
			frameCount += info.getAnalysisResults().getGroup("REPORT_FEATURES")
					.get(VerificationAnalysis.VerificationResult.TOTAL_FRAMES.toString()).getFloatData()[0];
			droppedCount += info.getAnalysisResults().getGroup("REPORT_FEATURES")
					.get(VerificationAnalysis.VerificationResult.DROPPED_FRAMES.toString()).getFloatData()[0];
		}

		// The images are drawn first, and m_currentHeight advances below them before the results
		// table is created.
		addImages(page);

		PDFTable table = createResultsTable();
		// The columns are group, parameter, left and right. The "parameters" header spans the
		// first two.
		table.addColumns(new float[] { 80f, 200f, 60f, 60f });
		table.alignTable(page, TextAlign.CENTER);

		// Add headers
		table.addRow();
		// Cloning keeps the shared title style from getting a colspan.
		table.addCell(ReportStrings.getString("parameters"), PROPERTY_TABLE_TITLE.getClone().colspan(2));
		table.addCells(new String[] { ReportStrings.getString("left"), ReportStrings.getString("right") },
				PROPERTY_TABLE_TITLE);
		
		table.addRow();
		table.addCell(ReportStrings.getString("verification.video"), PROPERTY_TABLE_TITLE);
		String frameDropInfo = String.format(ReportStrings.getString("verification.TOTAL_FRAMES"),
				droppedCount, frameCount);
		table.addCell(frameDropInfo, PROPERTY_PARAM_TITLE);
		// Show a frame drop message
		double percentage = (double) droppedCount / frameCount * 100;
		// A frame count of zero makes this NaN (or Infinity if frames were dropped). NaN fails the
		// comparison, so it is drawn as normal and printed as "NaN%". Example: 2 dropped of 1000
		// gives 0.20%, which is above 0.1 and is marked outside.
		PDFProperties props = Math.abs(percentage) > 0.1 ? PROPERTY_OUTSIDE
                : PROPERTY_NORMAL;
		Cell2 currCell = table.addCell(String.format("%.2f", percentage) + "%", props);
		// Frame loss is combined across both arms, so it spans both arm columns.
		currCell.setColumnSpan(2);

		for(VerificationReportField data : m_alReportData)
		{
			addReportRow(table, data);
		}
		
		
		// Add FT sensor data if needed
		boolean bLeftFT = m_results.get(Arm.LEFT) != null
				&& m_results.get(Arm.LEFT).getAnalysisResults().containsParameter("SET_FEATURES",
						VerificationAnalysis.VerificationResult.FT_SENSOR_DIFF_PERFENT.toString());
		// The FT row is added when either arm has the parameter, and it is added once for both
		// arms.
		boolean bRightFT = m_results.get(Arm.RIGHT) != null
				&& m_results.get(Arm.RIGHT).getAnalysisResults().containsParameter("SET_FEATURES",
						VerificationAnalysis.VerificationResult.FT_SENSOR_DIFF_PERFENT.toString());

		if(bLeftFT || bRightFT)
		{
			addReportRow(table, m_FTSensorField);
		}
		
		// Thicken the bottom border of the header row
		updateRow(table, 0, cell -> cell.getBorder().getBottom().setWidth(2f));
		
		// Draw center column border
		table.getColumns().getColumn2(1).getCellDefault().getBorder().getRight().setWidth(1f);
		// The first header cell spans columns 0 and 1, so its right edge lies on the center line
		// and is widened separately.
		getCell(table, 0, 0).getBorder().getRight().setWidth(1f);

		page.getElements().add(table);
		m_currentHeight += table.getVisibleHeight() + 10f;
		
		// Clear the footer message
		setFooterNotes("");
	}

	/**
	 * Adds a table with the left and right arm analysis images to the page.
	 * 
	 * @param page the Page the images are added to
	 */
	public void addImages(Page page)
	{
		try
		{
			// This gap is added before the table is placed at m_currentHeight.
			m_currentHeight += 10f;
			PDFTable imageTable = new PDFTable(0f, m_currentHeight, m_bodyWidth, 450f);
			imageTable.setBorderWidth(new PDFCellBounds(PDFCellBounds.Bounds.ALL, 0f).asBorder());
			float imgWidth = 185f;
			imageTable.addColumns(new float[] { imgWidth + 5f, imgWidth + 5f });

			imageTable.addRow();
			imageTable.addCells(new String[] { ReportStrings.getString("left"), ReportStrings.getString("right") },
					PROPERTY_IMAGE_TITLE);

			imageTable.addRow();
			// The outer edges are 1 wide and the inner edges are 0.5. The two inner halves meet to
			// form a center line of 1.
			PDFProperties imageProperties = new PDFProperties()
					.padding(new PDFCellBounds(2f, 3f, 18f, 0f).asPadding())
					.border(new PDFCellBounds(PDFCellBounds.Bounds.TOP_BOTTOM_LEFT, 1f, PDFCellBounds.Bounds.RIGHT,
							0.5f).asBorder())
					.textAlign(TextAlign.CENTER);
			Cell2 leftCell = imageTable.addCell("", imageProperties);
			imageProperties = new PDFProperties()
					.padding(new PDFCellBounds(2f, 3f, 18f, 0f).asPadding())
					.border(new PDFCellBounds(PDFCellBounds.Bounds.TOP_BOTTOM_RIGHT, 1f, PDFCellBounds.Bounds.LEFT,
							0.5f).asBorder())
					.textAlign(TextAlign.CENTER);
			Cell2 rightCell = imageTable.addCell("", imageProperties);

			// Put each file's image into the cell of its arm
			for(ReportSourceInfo info : m_results.getSourceInfo())
			{
				DBFile file = info.getFile();
				// Every arm other than RIGHT goes to the left cell. A later file for the same arm
				// replaces the earlier image.
				Cell2 imgCell = file.getBasicExamInfo().getArm() == Arm.RIGHT ? rightCell : leftCell;
				Analyzer.ImageNames imageName = getReportImageName(file);
				Image image = new Image(file.readAnalysisFile(imageName.getName()), 1f, 0f);
				image.setSize(imgWidth, imgWidth);
				imgCell.setElement(image);
			}

			page.getElements().add(imageTable);
			imageTable.alignTable(page, TextAlign.CENTER);
			m_currentHeight += imageTable.getVisibleHeight() + 15f;
		}
		catch(IOException ex)
		{
			// When an image fails to load, the image table is never added to the page and
			// m_currentHeight is not advanced past it. The rest of the report is still built.
			Log.get().error("Error putting images into verification report.", ex);
		}
	}

	@Override
	public String getReportTitle()
	{
		return "Verification";
	}
	
	/**
	 * Return if there is any file related to NHP analysis 
	 * 
	 * @return if it is an NHP Report
	 */
	private boolean isNHPReport()
	{
		// Only the first two files are checked for NHP.
		if(m_examFiles == null || m_examFiles.length == 0)
		{
			return false;
		}
		
		return (m_examFiles[0] != null && m_examFiles[0].getBasicExamInfo().isNHP())
				|| (m_examFiles.length > 1 && m_examFiles[1] != null && m_examFiles[1].getBasicExamInfo().isNHP());
	}
	
	/**
	 * The method add the required info to the provided report in a certain format
	 * based on report data.
	 * 
	 * @param table PDFTable where the report will be done
	 * @param reportData <code>VerificationReportField</code> object representing the
	 *            report data.
	 */
	public void addReportRow(PDFTable table, VerificationReportField reportData)
	{
		// Add the corresponding row to the table

		table.addRow();
		// Except for the FT sensor row, the group title spans two rows, so the field marked first
		// must be followed by exactly one other field of its group. The static list keeps them in
		// pairs in that order.
		if (reportData.isFirstItem())
		{
			table.addCell(ReportStrings.getString("verification." + reportData.getGroup()),
					reportData == m_FTSensorField ? PROPERTY_TABLE_TITLE
							: PROPERTY_TABLE_TITLE.getClone().rowspan(2));
		}
		table.addCell(ReportStrings.getString("verification." + reportData.getReportGroupParameterName()),
				PROPERTY_PARAM_TITLE);

		// N/A is shown for entries not allowed for NHP if it is NHP
		if(!reportData.allowForNHP() && isNHPReport())
		{
			// Two N/A cells keep the row at four columns.
			table.addCell("", PROPERTY_NA);
			table.addCell("", PROPERTY_NA);
			return;
		}
		
		//Get the report value related to one ReportField
		ReportValues reportValues = new ReportValues(reportData);
		
		// For resolution and frequency values, if the left and right values are
		// the same they merge together.
		if (reportData.getReportGroupParameterName()
				.equals(VerificationAnalysis.VerificationResult.SUBJECT_DISPLAY_RESOLUTION.toString())
				|| reportData.getReportGroupParameterName()
						.equals(VerificationAnalysis.VerificationResult.SUBJECT_DISPLAY_FREQUENCY.toString()))
		{
			// If one arm is missing, its value is "", which differs from the other arm, so two
			// cells are drawn. If both are missing, "" equals "" and one merged N/A cell is drawn.
			if (reportValues.getStringValue(Arm.LEFT).equals(reportValues.getStringValue(Arm.RIGHT)))
			{
				table.addCell(reportValues.getStringValue(Arm.LEFT),
						reportValues.getCellProperties(Arm.LEFT).getClone().colspan(2));
				return;
			}
			else
			{
				table.addCell(reportValues.getStringValue(Arm.LEFT), reportValues.getCellProperties(Arm.LEFT));
				table.addCell(reportValues.getStringValue(Arm.RIGHT), reportValues.getCellProperties(Arm.RIGHT));
			}
		}
		else
		{
			// Every field that reaches this branch is shown with a "%" suffix.
			table.addCell(reportValues.getDisplayValue(Arm.LEFT), reportValues.getCellProperties(Arm.LEFT));
			table.addCell(reportValues.getDisplayValue(Arm.RIGHT), reportValues.getCellProperties(Arm.RIGHT));
		}
	}

	/**
	 * ReportValues represents the data we need to print in a
	 * verification report row.
	 */
	class ReportValues
	{
		private VerificationReportField m_ReportField;

		public ReportValues(VerificationReportField reportData)
		{
			m_ReportField = reportData;
		}

		/**
		 * Returns the desired <code>PDFProperties</code> for the given arm type.
		 * 
		 * @param arm <code>Arm</code> value representing the arm.
		 * @return represents and returns the desired <code>PDFProperties</code>.
		 */
		PDFProperties getCellProperties(Arm arm)
		{
			// An arm with no file gets N/A styling and an empty value.
			if (!m_hmReportParameters.containsKey(arm))
			{
				return PROPERTY_NA;
			}

			if (m_ReportField.getReportGroupParameterName()
					.equals(VerificationAnalysis.VerificationResult.SUBJECT_DISPLAY_RESOLUTION
							.toString()))
			{
				// Resolution is normal only for this exact string, including the comma and space.
				// Its outside value of 0 is never read.
				if (ReportBuilderBase.getStringValue(m_hmReportParameters.get(arm),
						m_ReportField.getReportGroupParameterName()).equals("1920, 1080"))
				{
					return PROPERTY_NORMAL;
				}
				return PROPERTY_OUTSIDE;
			}

			double value = getValue(m_hmReportParameters.get(arm), m_ReportField.getReportGroupParameterName());
			if (m_ReportField.getReportGroupParameterName()
					.equals(VerificationAnalysis.VerificationResult.SUBJECT_DISPLAY_FREQUENCY.toString()))
			{
				// Frequency uses this fixed 60 rather than the field's outside value. Changing the
				// 60 in the static list does not change the colouring.
				if (value < 60d)
				{
					return PROPERTY_OUTSIDE;
				}
				return PROPERTY_NORMAL;
			}

			// Only magnitudes are compared, and the limit itself counts as normal. With a limit of
			// 6, both -5.5 and 6.0 are normal, while -6.1 is outside.
			return Math.abs(value) <= Math.abs(m_ReportField.getOutsideValue()) ? PROPERTY_NORMAL
					: PROPERTY_OUTSIDE;
		}

		/**
		 * Returns the desired data to display in the report for the given arm type.
		 * 
		 * @param arm <code>Arm</code> value representing the arm.
		 * @return represents and returns the desired data to display in the report.
		 */
		String getDisplayValue(Arm arm)
		{
			if (!m_hmReportParameters.containsKey(arm))
			{
				return "";
			}

			return getFormattedValue(m_hmReportParameters.get(arm), m_ReportField.getReportGroupParameterName(),
					m_ReportField.getUnit()) + "%";
		}

		/**
		 * Returns the string value obtained from the analyzed results for the given arm
		 * type.
		 * 
		 * @param arm <code>Arm</code> value representing the arm.
		 * @return represents and returns the string value obtained from the analyzed
		 *         results
		 */
		String getStringValue(Arm arm)
		{
			if (!m_hmReportParameters.containsKey(arm))
			{
				return "";
			}

			return ReportBuilderBase.getStringValue(m_hmReportParameters.get(arm),
					m_ReportField.getReportGroupParameterName());
		}
	}
	
	static
	{
		List<ReportField> lstReportField = ReportField.extractReportFields(VerificationAnalysis.PARAMETER_MAP); 
		HashMap<String, ReportField> hmReportFields = new HashMap<>();
		lstReportField.forEach(data -> hmReportFields.put(data.getReportGroupParameterName(), data));
	
		m_alReportData = new ArrayList<>();
		// If a parameter is absent from PARAMETER_MAP, get returns null and the constructor
		// throws. Class initialization then fails.
		m_alReportData.add(new VerificationReportField(
				hmReportFields.get(VerificationAnalysis.VerificationResult.SUBJECT_DISPLAY_FREQUENCY.toString()),
				"subject_display", 60, true, true));
		m_alReportData.add(new VerificationReportField(
				hmReportFields.get(VerificationAnalysis.VerificationResult.SUBJECT_DISPLAY_RESOLUTION.toString()),
				"subject_display", 0, false, true));
		m_alReportData.add(new VerificationReportField(
				hmReportFields.get(VerificationAnalysis.VerificationResult.M1_DIFF_PERCENT.toString()), "torque", 6,
				true, false));
		m_alReportData.add(new VerificationReportField(
				hmReportFields.get(VerificationAnalysis.VerificationResult.M2_DIFF_PERCENT.toString()), "torque", 6,
				false, false));
		m_alReportData.add(new VerificationReportField(
				hmReportFields.get(VerificationAnalysis.VerificationResult.L1_VELOCITY_DIFF_PERCENT.toString()),
				"velocity", 1, true, true));
		m_alReportData.add(new VerificationReportField(
				hmReportFields.get(VerificationAnalysis.VerificationResult.L2_VELOCITY_DIFF_PERCENT.toString()),
				"velocity", 1, false, true));
		m_alReportData.add(new VerificationReportField(
				hmReportFields.get(VerificationAnalysis.VerificationResult.L1_ENCODER_DIFF_PERCENT.toString()),
				"encoders", 1, true, true));
		m_alReportData.add(new VerificationReportField(
				hmReportFields.get(VerificationAnalysis.VerificationResult.L2_ENCODER_DIFF_PERCENT.toString()),
				"encoders", 1, false, true));
		// This field is marked first, and its group title spans a single row.
		m_FTSensorField = new VerificationReportField(
				hmReportFields.get(VerificationAnalysis.VerificationResult.FT_SENSOR_DIFF_PERFENT.toString()),
				"ft.sensors", 5, true, false);
	}
}
