/*
 * Builds a bilateral visually guided reaching PDF report. The constructor fixes an ordered list of
 * report parameters, each tagged with a group code and a flag marking its group's first row.
 * fillInReport then pulls per-arm report features and normative models out of the analysis results
 * and draws, top to bottom, the per-arm images, the overall score table and the parameter table,
 * with each step advancing the shared m_currentHeight. The ReportValues helper reads the per-arm
 * maps and the interlimb model set, so it works only after fillInReport has filled them. Group
 * header row indices are collected while rows are added and are used afterwards to thicken
 * separator borders.
 */
package com.raldavel.reporting.reaching;

import com.raldavel.analysis.Analyzer;
import com.raldavel.analysis.reaching.VisuallyGuidedReachingAnalysis;
import com.raldavel.analysis.utils.ReportField;
import com.raldavel.analysis.utils.Units;
import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.database.Patient;
import com.raldavel.exam.ParameterGroup;
import com.raldavel.normals.ModelRetriever;
import com.raldavel.normals.ReportModelSet;
import com.raldavel.reporting.ReportBuilderBase;
import com.raldavel.reporting.pdf.PDFCellBounds;
import com.raldavel.reporting.pdf.PDFProperties;
import com.raldavel.reporting.pdf.PDFTable;
import com.raldavel.resources.ReportStrings;
import com.raldavel.util.Arm;
import com.raldavel.util.Log;
import com.raldavel.util.StringUtils;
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

public class ReachingReportBuilder extends ReportBuilderBase
{
	/**
	 * An arm has an entry only when results exist for it, so containsKey serves as the "arm
	 * tested" check in hasArm and hasBothArms.
	 */
	private HashMap<Arm, ParameterGroup> m_hmReportParameters = new HashMap<Arm, ParameterGroup>();	
	private HashMap<Arm, ReportModelSet> m_hmNormalSets = new HashMap<Arm, ReportModelSet>();	
	/**
	 * Set once for each arm that has results, so when both arms exist the right arm's call
	 * supplies the final value.
	 */
	private ReportModelSet m_normalSetInterLimb;
	//PDF table rows
	protected List<ReachingReportField> m_alReportData = new ArrayList<ReachingReportField>();
	
	//Rows whose top border is bolded to visually separate the parameter groups.
	private List<Integer> m_alBoldRows = new ArrayList<>();
	
	/**
	 * Fixes the row order of the results table. Rows sharing a group code must be consecutive,
	 * with the first of each run flagged true, because the group label cell spans downward over
	 * that many rows.
	 */
	private void buildReportData() {
		List<ReportField> lstReportField = ReportField.extractReportFields(VisuallyGuidedReachingAnalysis.PARAMETER_MAP);
		
		HashMap<String,ReportField> hmReportFields = new HashMap<String,ReportField>();
		// Indexes fields by parameter name; if two fields share a name, the later put replaces the
		// earlier.
		lstReportField.forEach(data -> { ReportField field = hmReportFields.put(data.getReportGroupParameterName(),data); });

		// Group codes become label keys such as "reach.NT". The four NT rows give that label a row
		// span of 4.
		m_alReportData.add(new ReachingReportField(hmReportFields.get("start.target.timeout"),"NT",true));
		m_alReportData.add(new ReachingReportField(hmReportFields.get("no.reaction.time"),"NT"));
		m_alReportData.add(new ReachingReportField(hmReportFields.get("no.movement.end"),"NT"));
		m_alReportData.add(new ReachingReportField(hmReportFields.get("end.target.timeout"),"NT"));
		m_alReportData.add(new ReachingReportField(hmReportFields.get("posture.speed"),"PC", true));
		m_alReportData.add(new ReachingReportField(hmReportFields.get("reaction.time"),"VR", true));
		m_alReportData.add(new ReachingReportField(hmReportFields.get("initial.direction.error"),"FM", true));
		m_alReportData.add(new ReachingReportField(hmReportFields.get("initial.distance.ratio"),"FM"));
		m_alReportData.add(new ReachingReportField(hmReportFields.get("initial.speed.ratio"),"FM"));
		m_alReportData.add(new ReachingReportField(hmReportFields.get("speed.maxima.count"),"CM", true));
		m_alReportData.add(new ReachingReportField(hmReportFields.get("min.max.speed.difference"),"CM"));
		m_alReportData.add(new ReachingReportField(hmReportFields.get("movement.time"),"TM", true));
		m_alReportData.add(new ReachingReportField(hmReportFields.get("path.length.ratio"),"TM"));
		m_alReportData.add(new ReachingReportField(hmReportFields.get("max.speed"),"TM"));
	} 
	
	/**
	 * An extension of report field that adds the report group it belongs to and whether it is the first item of that group.
	 */
	public class ReachingReportField extends ReportField
	{
		private String m_strReportGroupName;
		private boolean m_bIsFirstItem;
		
		public ReachingReportField(ReportField reportField, String group) {
			this(reportField,group,false);
		}
		
		ReachingReportField(ReportField reportField, String group, boolean isFirstItem) {
			// Only the parameter name, normal name and unit are carried over from the source
			// field.
			super(reportField.getReportGroupParameterName(),reportField.getNormalName(),reportField.getUnit());
			m_strReportGroupName = group;
			m_bIsFirstItem = isFirstItem;
		}
		
		boolean isFirstItem() {
			return m_bIsFirstItem;
		}
		
		public String getGroup() {
			return m_strReportGroupName;
		}
		
		/**
		 * Scans the whole outer row list with a case-insensitive match; for example, "FM" counts 3
		 * rows and "PC" counts 1.
		 */
		int getGroupCount(String group) {
			int count = 0;
			for(ReachingReportField data : m_alReportData) {
				if(data.getGroup().equalsIgnoreCase(group))
					count++;
			}
			return count;
		}
	}	
	
	public ReachingReportBuilder(final Patient pat, DBFile[] files) {
		super(pat,files);
		// Runs after the base constructor, so the row list is complete before any report drawing
		// starts.
		buildReportData();
	}
	
	public VisuallyGuidedReachingAnalysis getAnalyzer(DBFile file) {
		return new VisuallyGuidedReachingAnalysis(file);
	}
	
	@Override
	protected ARM_COUNT getExamArmCount() {
		return ARM_COUNT.BILATERAL;
	}

	
	/**
	 * Fill in the contents of the report
	 */
	@Override
	public void fillInReport(Page page) {	
		for(Arm arm : new Arm[] {Arm.LEFT, Arm.RIGHT}) {	
			if(m_results.get(arm) != null) {
				// Report features come from the "REPORT_FEATURES" group of each arm's analysis
				// results.
				m_hmReportParameters.put(arm,m_results.get(arm).getAnalysisResults().getGroup("REPORT_FEATURES"));
				
				m_hmNormalSets.put(arm,ModelRetriever.getModelsForReport(m_results.get(arm).getFile(), m_results.get(arm).getAnalysisResults()));
				m_normalSetInterLimb = ModelRetriever.getInterLimbModelsForReport(m_results.get(arm).getFile(), m_results.get(arm).getAnalysisResults());
				
				// Called once for each arm with results.
				setFooterNotes(m_hmNormalSets.get(arm).getNotes());
			}
		}

		// Order matters: each of these steps places its element at m_currentHeight and then moves
		// it down.
		addImages(page);
		addTotalScores(page);
		
		PDFTable table = createResultsTable();
		// Nine columns: group label, parameter, left, right, left range, right range, interlimb,
		// interlimb range, unit, totalling 553 points.
		table.addColumns(new float[]{28f,120f,45f,45f,69f,69f,40f,75f,62f});		
		
		table.alignTable(page, TextAlign.CENTER);
		table.addRow();
		
		// The first header row has four cells spanning two rows, one "typical range" cell spanning
		// the two range columns, then three more two-row cells. The second header row therefore
		// fills only the left/right range sub-columns.
		table.addCells(new String[] {
				"",
				ReportStrings.getString("parameters"),
				ReportStrings.getString("left"),
				ReportStrings.getString("right")
		}, PROPERTY_TABLE_TITLE.getClone().rowspan(2));
		
		table.addCell(ReportStrings.getString("typical.range"),PROPERTY_TABLE_TITLE.getClone().colspan(2));
		
		table.addCells(new String[] {
				ReportStrings.getString("interlimb"),
				ReportStrings.getString("typical.range"),
				ReportStrings.getString("unit")
		}, PROPERTY_TABLE_TITLE.getClone().rowspan(2));
		
		table.addRow();
		table.addCells(new String[] {
				ReportStrings.getString("left"),
				ReportStrings.getString("right")
		},PROPERTY_TABLE_TITLE);
		
		for(ReachingReportField d : m_alReportData) {
			addReportRow(table,d);
		}
		
		//Pretty Graphics
		table.getColumns().getColumn2(1).getCellDefault().getBorder().getRight().setWidth(1f);		
		table.getColumns().getColumn2(6).getCellDefault().getBorder().getLeft().setWidth(1f);
		table.getColumns().getColumn2(8).getCellDefault().getBorder().getLeft().setWidth(1f);
		
		//Bold lines as needed
		updateRow(table, 2, cell -> {cell.getBorder().getTop().setWidth(2f);} );
		
		// The first recorded group start is that same row 2; dropping it keeps the 1pt loop from
		// overwriting its 2pt border.
		m_alBoldRows.remove(0); //no need to bold the first row because there is a table break
		for(Integer idx : m_alBoldRows)
			updateRow(table,idx, cell -> {cell.getBorder().getTop().setWidth(1f);} );
		
		page.getElements().add(table);
		// A 4pt gap is left below the table.
		m_currentHeight += table.getVisibleHeight() + 4f;
	}
	
	@Override
	public String getReportTitle() {
		StringBuilder sbTitle = new StringBuilder();
		for(ReportSourceInfo info : m_results.getSourceInfo()) {
			DBFile file = info.getFile();
			String strCode = file.getBasicExamInfo().getProtocolCode();

			String title;
			
			// Substring tests run in order: "RT" first, then "6cm" with "8T"/"4T" sub-cases, then
			// a bare "4", then "8". A code with both "4" and "8" but no "6cm" or "RT" becomes the
			// 4-target adult title, and "8T" without "6cm" reaches the 8-target adult branch.
			if(strCode.contains("RT"))
				title = ReportStrings.getString("reach.title.default");
			else if(strCode.contains("6cm")) {
				if(strCode.contains("8T"))
					title = ReportStrings.getString("reach.title.8child");
				else if(strCode.contains("4T"))
					title = ReportStrings.getString("reach.title.4child");
				else 
					title = ReportStrings.getString("reach.title.child");
			}
			else if(strCode.contains("4"))
				title = ReportStrings.getString("reach.title.4adult");
			else if(strCode.contains("8"))
				title = ReportStrings.getString("reach.title.8adult");
			else
				title = ReportStrings.getString("reach.title.default");
			
			// The first title is used as is. A later title that differs from the whole accumulated
			// string is appended after ", ", the concat string and a space. So titles A, B, A
			// yield "A, <concat> B, <concat> A".
			if(sbTitle.length() == 0)
				sbTitle.append(title);
			else if(!sbTitle.toString().equals(title)) {
				sbTitle.append(", ");
				sbTitle.append(ReportStrings.getString("reach.title.concat"));
				sbTitle.append(" ");
				sbTitle.append(title);
			}
		}
			
		return sbTitle.toString();
	}

	/**
	 * Lays out a two-column table with a title row and an image row, then drops each source file's
	 * analysis image into the cell for its arm.
	 */
	public void addImages(Page page) {
		try {
			m_currentHeight += 5f;
			// The table is 450 points high, starting 5 points below the current height.
			PDFTable imageTable = new PDFTable(0f, m_currentHeight, m_bodyWidth, 450f);
			float colwidth = m_bodyWidth / 2f;
			imageTable.addColumns(new float[] {colwidth, colwidth});
			imageTable.addRow();
			
			imageTable.addCells(new String[] {
					ReportStrings.getString("match.left.image"),
					ReportStrings.getString("match.right.image") 
			}, PROPERTY_IMAGE_TITLE);

			imageTable.addRow();
			
			PDFProperties imageProperties = new PDFProperties()
					.padding(new PDFCellBounds(2f, 3f, 18f, 0f).asPadding())
					.textAlign(TextAlign.CENTER);
			
			Cell2 leftCell = imageTable.addCell("", imageProperties);
			Cell2 rightCell = imageTable.addCell("", imageProperties);

			// Row 1 is the image row, because row 0 holds the titles.
			updateRow(imageTable,1,cell -> { cell.getBorder().getBottom().setWidth(1f); } );
			updateRow(imageTable,1,cell -> { cell.getBorder().getTop().setWidth(1f); } );
			
			leftCell.getBorder().getLeft().setWidth(1f);
			leftCell.getBorder().getRight().setWidth(1f);
			rightCell.getBorder().getRight().setWidth(1f);
			
			for(ReportSourceInfo info : m_results.getSourceInfo()) {
				DBFile file = info.getFile();
				// Any arm other than RIGHT goes to the left cell. A second file for the same arm
				// replaces the earlier image.
				Cell2 imgCell = file.getBasicExamInfo().getArm() == Arm.RIGHT ? rightCell : leftCell;
				Analyzer.ImageNames imageName = getReportImageName(file);

				Image image = new Image(
						file.readAnalysisFile(imageName.getName()), 1f, 0f);
				
				// scale to a fixed height, keeping the aspect ratio
				int h = 160;
				// Width keeps the aspect ratio at a height of 160; for example, an 800×400 image
				// gives w = 800*160/400 = 320.
				float w = image.getWidth() * h / image.getHeight();
				image.setSize(w, 160f);
				imgCell.setElement(image);
			}
			
			page.getElements().add(imageTable);
			m_currentHeight += imageTable.getVisibleHeight() + 6f;
		}
		catch (IOException ex) {
			Log.get().error("Error adding Reaching image to report",ex);
		}
	}
	
	private void addTotalScores(Page page) {
		// Index 0 is left, 1 is right and 2 is interlimb. Each score call returns {score,
		// percentile}.
		double[] taskScore = new double[3];
		double[] percentile = new double[3];
		
		double[] scores = getTaskScoreAndPercentile(m_hmNormalSets.get(Arm.LEFT), m_results.get(Arm.LEFT));
		taskScore[0] = scores[0];
		percentile[0] = scores[1];
		
		scores = getTaskScoreAndPercentile(m_hmNormalSets.get(Arm.RIGHT), m_results.get(Arm.RIGHT));
		taskScore[1] = scores[0];
		percentile[1] = scores[1];

		scores = getILTaskScoreAndPercentile(m_normalSetInterLimb);
		taskScore[2] = scores[0];
		percentile[2] = scores[1];

		addOverallScoreTable(page, 
				new String[] { 	ReportStrings.getString("left"),
							   	ReportStrings.getString("right"),
							   	ReportStrings.getString("interlimb") }, taskScore, percentile);
	}

	/**
	 * Adds one data row. A group's first row also gets the group label cell, whose row span covers
	 * the rows that follow, so later rows in the group add one cell fewer.
	 */
	public void addReportRow(PDFTable table, ReachingReportField reportData) {
		table.addRow();
				
		if(reportData.isFirstItem()) {
			table.addCell(ReportStrings.getString("reach."+reportData.getGroup()), PROPERTY_TABLE_TITLE.getClone().rowspan(calculateRowSpan(reportData)));
			// Records the index of the row just added, so its top border can be thickened after
			// all rows exist.
			m_alBoldRows.add(table.getRows().size()-1);
		}		

		ReportValues reportValues = new ReportValues(reportData);
		
		// The parameter label is followed by the model's segmentation string.
		table.addCell(ReportStrings.getString("reach."+reportData.getReportGroupParameterName()) + reportValues.getSplit(), PROPERTY_PARAM_TITLE);

		String leftNormalRange = reportValues.getNormalRange(Arm.LEFT);
		String rightNormalRange = reportValues.getNormalRange(Arm.RIGHT);
		
		// A value cell's style comes from its normal-range check, so an out-of-range value shows
		// with a different look.
		table.addCell(reportValues.getFormattedValue(Arm.LEFT), reportValues.isInNormalRange(Arm.LEFT));
		table.addCell(reportValues.getFormattedValue(Arm.RIGHT), reportValues.isInNormalRange(Arm.RIGHT));		
		
		setupNormalRangeCell(table.addCell(leftNormalRange, leftNormalRange.isEmpty() ? PROPERTY_NA : PROPERTY_NORMAL_RANGE));
		setupNormalRangeCell(table.addCell(rightNormalRange, rightNormalRange.isEmpty() ? PROPERTY_NA : PROPERTY_NORMAL_RANGE));

		String interLimbDisplayString = reportValues.getFormattedInterlimbValue();
		String interLimbNormalsDisplayString = reportValues.getInterLimbNormalRange();
		
		// An empty interlimb value, as when one arm is missing, gets the NA style.
		table.addCell(interLimbDisplayString, interLimbDisplayString.equals("") ? PROPERTY_NA : reportValues.isInInterLimbNormalRange());
		setupNormalRangeCell(table.addCell(interLimbNormalsDisplayString, interLimbNormalsDisplayString.isEmpty() ? PROPERTY_NA : PROPERTY_NORMAL_RANGE));
		
		setupNormalRangeCell(
				table.addCell(reportData.getUnit().toString(), PROPERTY_NORMAL_RANGE));
	}
	
	private boolean hasBothArms() {
		return m_hmReportParameters.containsKey(Arm.LEFT) && m_hmReportParameters.containsKey(Arm.RIGHT);
	}
	
	/**
	 * Convenience wrapper that formats the values, normal ranges and interlimb values of a report field for each arm.
	 */
	class ReportValues {
		ReportField m_reportField;
		String m_strValueFormat;
		String m_strInterlimbFormat = null;

		/**
		 * Count parameters are shown with no decimals. Other units derive a format from both arms'
		 * parameter groups and models. The interlimb format is built only when both arms exist and
		 * otherwise stays null.
		 */
		public ReportValues(ReportField reportField) {
			m_reportField = reportField;
			
			if(m_reportField.getUnit() == Units.NUMBER) {	
				m_strValueFormat = "%.0f";
			}
			else {	
				ArrayList<ReportModelSet.ReportParameterModel> models = new ArrayList<ReportModelSet.ReportParameterModel>();
				for(ReportModelSet norms : m_hmNormalSets.values())
					models.add(norms.getParameter(m_reportField.getNormalName()));
				
				m_strValueFormat = ReportBuilderBase.getFormatStringMS(m_hmReportParameters.values(), m_reportField.getReportGroupParameterName(), models, m_reportField.getUnit());
			}

			if(hasBothArms()) {
				ArrayList<ReportModelSet.ReportParameterModel> models = new ArrayList<ReportModelSet.ReportParameterModel>();
				models.add(m_normalSetInterLimb.getParameter(m_reportField.getNormalName()));
				
				double[] domNDom = getRawDomNDom();
				
				m_strInterlimbFormat = ReportBuilderBase.getFormatStringMSInterlimb(m_hmReportParameters.values(), m_reportField.getReportGroupParameterName(),
						models, m_reportField.getUnit(), domNDom[0],domNDom[1]);
			}
		}

		private double getValue(final Arm arm) { return getValue(m_reportField.getUnit(), arm); }
		
		/**
		 * A null unit returns the raw stored value; the interlimb path subtracts raw values and
		 * converts the difference afterwards.
		 */
		private double getValue(Units unit,Arm arm) {
			double val = ReportBuilderBase.getValue(m_hmReportParameters.get(arm), m_reportField.getReportGroupParameterName());
			if(unit != null)
				val = unit.fromSI(val);
			
			return val;
		}
		
		/**
		 * Dominant minus non-dominant arm, with dominance taken from the patient's handedness
		 * field. For example, 0.42 dominant and 0.35 non-dominant give 0.07 before unit
		 * conversion.
		 */
		private double getInterlimb() {
			Arm dom = Arm.stringToArm(m_patient.getValue(Patient.Field.HANDEDNESS));
			Arm ndom = Arm.opposite(dom);
			
			return getValue(null,dom) - getValue(null, ndom);
		}
		
		public String getFormattedValue(final Arm arm) {
			if(!hasArm(arm))
				return "";
			
			return StringUtils.formatNumber(m_strValueFormat, getValue(arm));
		}
		
		/**
		 * get formatted value for interlimb column
		 */
		String getFormattedInterlimbValue() {
			// Returns an empty string unless both arms are present. The value is formatted with
			// the interlimb format built in the constructor.
			if(hasBothArms() && m_strValueFormat != null) {
				Units unit = m_reportField.getUnit();
				double interlimValue = getInterlimb();
				
				return StringUtils.formatNumber(m_strInterlimbFormat, unit.fromSI(interlimValue));
			}
			
			return "";
		}
		
		/**
		 * get normal range for arm
		 * @param arm
		 */
		String getNormalRange(Arm arm) {
			if(!hasArm(arm))
				return "";
			
			return ReportBuilderBase.getNormalRangeString(getModel(arm), m_reportField.getUnit());
		}
		
		/**
		 * get interlimb normal
		 */
		String getInterLimbNormalRange() {
			if(!hasBothArms()) 
				return "";
			
			// Raw dominant and non-dominant values are passed along with the interlimb model to
			// build the range string.
			double[] domNDom = getRawDomNDom();	
			
			double vDom = domNDom[0];
			double vNDom = domNDom[1];
			
			return ReportBuilderBase.getNormalRangeStringInterlimb(m_normalSetInterLimb.getParameter(m_reportField.getNormalName()), m_reportField.getUnit(), vDom, vNDom);
		}
		
		double[] getRawDomNDom() {
			// Dominance comes from getHandedness here, while getInterlimb parses the HANDEDNESS
			// field.
			Arm Dom = m_patient.getHandedness();
			Arm nDom = Arm.opposite(Dom);
			
			return new double[] {getValue(null, Dom), getValue(null, nDom)};
		}

		/**
		 * get a ready made color and denote if it is in normal range
		 * @param arm
		 */
		public PDFProperties isInNormalRange(Arm arm) {
			if(!hasArm(arm))
				return PROPERTY_NA;
			
			ReportModelSet.ReportParameterModel ep = getModel(arm);
			ParameterGroup group = m_hmReportParameters.get(arm);
			// Falls back to NA only when both the model and the parameter group are missing.
			if(ep == null && group == null)
				return PROPERTY_NA;
			
			return ReportBuilderBase.isInNormalRange(ep, group, m_reportField.getReportGroupParameterName());
		}
		
		/**
		 * get a color based on if the interlimb value is in normal range. 
		 */
		PDFProperties isInInterLimbNormalRange() {
			// A parameter with no interlimb model is shown in the normal style.
			ReportModelSet.ReportParameterModel normal = m_normalSetInterLimb.getParameter(m_reportField.getNormalName());			
			if(normal == null) {
				return PROPERTY_NORMAL;
			}
			
			return normal.isInNormalRange(getInterlimb()) ? PROPERTY_NORMAL : PROPERTY_OUTSIDE;
		}
		
		/**
		 * Gets the segmentation string
		 */
		public String getSplit() {
			// Segmentation comes from the left arm's model set when one exists, and otherwise from
			// the right arm's.
			Arm arm = m_hmNormalSets.containsKey(Arm.LEFT) ? Arm.LEFT : Arm.RIGHT;
			ReportModelSet.ReportParameterModel ep = getModel(arm);
			
			if(ep == null) {
				Log.get().warn("No segmentation found for "+m_reportField.getReportGroupParameterName());
				return "";
			}
			
			return getParameterSegmentation(ep);
		}
		
		private ReportModelSet.ReportParameterModel getModel(Arm arm) {
			return m_hmNormalSets.get(arm).getParameter(m_reportField.getNormalName());
		}
		
		boolean hasArm(Arm arm) { return m_hmReportParameters.containsKey(arm); }
	}
	
	/**
	 * calculate the row span, 
	 * TODO come back to this
	 * @param reportData
	 */
	private int calculateRowSpan(ReachingReportField reportData) {
		// Rows after the first in a group span one row. The first row spans the whole group count.
		if(!reportData.isFirstItem()) 
			return 1;
		
		return reportData.getGroupCount(reportData.getGroup());
	}

	/**
	 * Development entry point: loads two exam files, builds their report into a temporary PDF
	 * under "tmp" and opens it. It returns quietly if that folder cannot be created.
	 */
	public static void main(String args[]) throws IOException {
		File tmpRoot = new File("tmp");
		
		if(!tmpRoot.exists() && !tmpRoot.mkdirs()) {
			return;
		}
		
		DBFile dbfA = Database.loadFile(new File("G:\\Official DB's - Feb 2018\\reaching-ro8t-ep\\ACK_ACK_1518\\1518_2014-02-26_13-43-42.zip"));
		DBFile dbfB = Database.loadFile(new File("G:\\Official DB's - Feb 2018\\reaching-ro8t-ep\\ACK_ACK_1518\\1518_2014-02-26_13-36-36.zip"));
		
		Patient pat = dbfA.getOwner();
		
		ReachingReportBuilder builder = new ReachingReportBuilder(pat, new DBFile[] {dbfA,dbfB});
		
		File tmp = File.createTempFile("reach-",".pdf",tmpRoot);
		
		builder.createReport(tmp);
		
		Desktop.getDesktop().open(tmp);
	}
}
