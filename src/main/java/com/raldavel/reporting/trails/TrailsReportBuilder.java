package com.raldavel.reporting.trails;

import com.raldavel.analysis.Analyzer;
import com.raldavel.analysis.csv.CSVMapper;
import com.raldavel.analysis.csv.CSVResultsDataMapper;
import com.raldavel.analysis.trails.AvBResultsMapper;
import com.raldavel.analysis.trails.TrailAnalysis;
import com.raldavel.analysis.trails.TrailAnalysis.TRAIL_TYPE;
import com.raldavel.analysis.utils.ReportField;
import com.raldavel.analysis.utils.Units;
import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.database.Patient;
import com.raldavel.exam.Parameter;
import com.raldavel.exam.ParameterGroup;
import com.raldavel.exam.Trial;
import com.raldavel.normals.ModelRetriever;
import com.raldavel.normals.ReportModelSet;
import com.raldavel.reporting.ReportBuilderBase;
import com.raldavel.reporting.pdf.PDFProperties;
import com.raldavel.reporting.pdf.PDFTable;
import com.raldavel.resources.ReportStrings;
import com.raldavel.resources.Strings;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TrailsReportBuilder extends ReportBuilderBase
{

	/**
	 * Class the contains all the information corresponding to one trail (A or B)
	 */
	public class TrailInfo
	{
		//Type of trail
		TRAIL_TYPE m_type;

		//ReportSourceInfo from the particular analysis file
		ReportSourceInfo m_reportSource;

		//Particular database file
		DBFile m_dbFile = null;

		//Trial result from the particular file
		Trial m_results = null;

		//Result group in the trial with the particular table and model info
		ParameterGroup m_resultsGroup = null;

		ReportModelSet m_normals;
		ReportField m_field;
		ReportModelSet.ReportParameterModel m_model;
		String m_fmt;

		boolean m_bDataExtrapolated;

		/**
		 * @param type  The type of trail (A or B)
		 * @param info  The ReportSourceInfo from the particular analysis file (null if there is none)
		 * @param bLoadNormals  Whether the normal models are loaded for this trail
		 */
		TrailInfo(TRAIL_TYPE type, ReportSourceInfo info, boolean bLoadNormals)
		{
			m_reportSource = info;
			m_type = type;

			//no report source
			if (m_reportSource == null)
			{
				return;
			}

			m_dbFile = m_reportSource.getFile();
			m_results = m_reportSource.getAnalysisResults();

			// A null results trial leaves the group null.
			m_resultsGroup = m_results == null ? null : m_results.getGroup("REPORT_FEATURES");

			if (m_dbFile != null)
			{
				if (bLoadNormals)
				{
					m_normals = ModelRetriever.getModelsForReport(m_dbFile, m_results);
					if (!m_normals.getNotes().isEmpty())
					{
						m_reportNotes.add(m_normals.getNotes());
					}
				}

				// A file that is less than fully complete is marked as extrapolated.
				m_bDataExtrapolated = getFractionComplete(m_dbFile) < 1.0;
			}
		}

		/**
		 * When two files are included in a report, some parameters go by the B models for both trails.
		 * This method is used to update all the information.
		 */
		void updateToABModel()
		{
			m_normals = ModelRetriever.getModelsForTrailsAB(m_dbFile, m_results);
			// This clears the builder's shared note set, not just this trail's notes.
			// prepareReportNormals calls it before adding the extrapolation note, so that note
			// survives; calling it later would erase it.
			m_reportNotes.clear();
			if (!m_normals.getNotes().isEmpty())
			{
				m_reportNotes.add(m_normals.getNotes());
			}
		}

		/**
		 * Selects the parameter to show, updating all the model and results info accordingly
		 * @param field  The report field (see ReportFields for more info)
		 */
		public void setField(ReportField field)
		{
			m_field = field;

			// Fallback name for a parameter stored with a trail prefix in the models
			String ABName = (m_type == TRAIL_TYPE.A ? "A:" : "B:") + m_field.getNormalName();

			//update the model
			if (m_normals == null)
			{
				m_model = null;
			}
			else if (m_normals.hasParameter(m_field.getNormalName()))
			{
				m_model = m_normals.getParameter(m_field.getNormalName());
			}
			else if (m_normals.hasParameter(ABName))
			{
				m_model = m_normals.getParameter(ABName);
			}
			else
			{
				m_model = null;
			}

			//update format
			if (m_field.getUnit() == Units.NUMBER)
			{
				// Fields in Units.NUMBER are always shown with no decimals.
				m_fmt = "%.0f";
			}
			else
			{
				m_fmt = getFormatString(m_resultsGroup, m_field.getReportGroupParameterName(), m_model, m_field.getUnit());
			}
		}

		/**
		 * Gets the segmentation corresponding to the currently selected parameter and its normal model
		 * @return  The segmentation
		 */
		public String getSplit()
		{
			// The split is empty when there is no file or no matching model.
			return (!this.isEmpty() && m_model != null) ?
					getParameterSegmentation(m_model) : "";
		}

		/**
		 * Returns the results formatted properly
		 */
		public String getFormattedValue()
		{
			return (this.isEmpty()) ? "" : m_field.getFormattedValue(this.m_fmt, m_resultsGroup);
		}

		/**
		 * Gets the normal range corresponding to the current parameter and model in the proper format.
		 */
		String getNormalRange()
		{
			return this.isEmpty() ? "" : getNormalRangeString(m_model, m_field.getUnit());
		}

		/**
		 * @return  The PDFProperties of the corresponding cell.
		 * None, Outside or Normal.
		 */
        PDFProperties getCellProperties()
        {
        	if (isEmpty()) return PROPERTY_NA;

        	return this.m_field.isInNormalRange(this.m_model, this.m_resultsGroup) ? PROPERTY_NORMAL : PROPERTY_OUTSIDE;
        }

        boolean isEmpty()
        {
        	// A trail counts as empty when it has no file, even if a report source was given.
        	return (this.m_dbFile == null);
        }

	}

	/**
	 * Used to set up the local testing to create the PDF
	 */
	public static void main(String[] args) throws IOException
	{

		File tmpRoot = new File("tmp");
		if (!tmpRoot.exists() && !tmpRoot.mkdirs())
		{
			// TODO failed to create root dir, what do we do?
			return;
		}

		DBFile dbfA = Database.loadFile(new File("junittests/analysis_tests/trailmaking/000000003_trail_making.zip"));
		DBFile dbfB = Database.loadFile(new File("junittests/analysis_tests/trailmaking/000000001_trail_making.zip"));

		Patient pat = dbfA.getOwner();

		TrailsReportBuilder builder = new TrailsReportBuilder(pat, new DBFile[]{dbfA, dbfB});

		File tmp = File.createTempFile("trails-", ".pdf", tmpRoot);
		builder.createReport(tmp);

		Desktop.getDesktop().open(tmp);
	}

	//Map of the two trails. Type --> TrailInfo
	private HashMap<TRAIL_TYPE, TrailInfo> m_hmTrails = new HashMap<TRAIL_TYPE, TrailInfo>();

	//List of report fields to be shown in the report. The ParameterMap is defined in TrailsAnalysis
	private static List<ReportField> m_ReportField = ReportField.extractReportFields(TrailAnalysis.PARAMETER_MAP);

	//Notes to be shown at the bottom of the report
	private Set<String> m_reportNotes = new HashSet<String>();

	/**
	 * Getter for the trail info Map
	 */
	public HashMap<TRAIL_TYPE, TrailInfo> getTrailInfoMap()
	{
		// This returns the live map, so changes through it affect the builder.
		return m_hmTrails;
	}

	/**
	 * Constructor for the TrailsReportBuilder
	 * @param pat  Patient involved in the report
	 * @param files  DB Files going into this report
	 */
	public TrailsReportBuilder(Patient pat, DBFile[] files)
	{
		super(pat, files);
	}

	@Override
	public void fillInReport(Page page)
	{
		//Set up the m_hmTrails map and m_reportNotes
		this.prepareReportNormals();

		this.setPageSize(page.getDimensions().getWidth());

		this.addImages(page);

		this.addOverallScoreTable(page, null);

		//Creates the results table with its header row
		PDFTable table = this.createResultsTable();
		// These column widths total 401.
		table.addColumns(new float[]{80f, 150f, 47f, 87f, 37f});
		// Rows are counted from 0: the header is row 0, Trail A is rows 1-4, Trail B is rows 5-8,
		// and the B/A row is 9. The rowspan(4) title cell and the border updates at rows 4 and 8
		// assume m_ReportField holds exactly four fields.
		table.addRow();
		table.addCell(ReportStrings.getString("parameters"), PROPERTY_TABLE_TITLE.getClone().colspan(2));
		table.addCells(new String[]
		{
				ReportStrings.getString("score"), ReportStrings.getString("typical.range"), ReportStrings.getString("unit")
		}, PROPERTY_TABLE_TITLE);

		//Trails are always listed in this order, each with a title cell (A or B + Arm)
		TRAIL_TYPE[] reportOrder = {TRAIL_TYPE.A, TRAIL_TYPE.B};

		for (TRAIL_TYPE type: reportOrder)
		{
			//In case we didn't record a trail
			TrailInfo info = m_hmTrails.containsKey(type) ? m_hmTrails.get(type) : new TrailInfo(type, null, false);

			//Adds all the fields ("Trails" group) to the results table
			for (int m = 0; m < m_ReportField.size(); m++)
			{
				boolean bFirst = (m == 0); //The first row also adds the title cell
				this.addReportRow(info, table, m_ReportField.get(m), bFirst);
			}
		}

		table.addRow();

		String strValue = "";
		String strNormalRange = "";
		String segmentation = "";
		PDFProperties BAProperties = PROPERTY_NA;

		//The B/A time ratio is shown if both trials were performed
		if (m_hmTrails.size() == 2)
		{
			double baTime = AvBResultsMapper.getBATime(m_hmTrails.get(TRAIL_TYPE.A).m_results,
					m_hmTrails.get(TRAIL_TYPE.B).m_results);
			// A NaN ratio leaves the value and range blank and the cell styled as N/A.
			if (!Double.isNaN(baTime))
			{
				Units unit = Units.SECONDS_RATIO.derive(2);
				strValue = unit.fromSIToString(baTime);

				ReportModelSet modelSet = m_hmTrails.get(TRAIL_TYPE.B).m_normals;
				// This name must match the parameter name in Trail B's AB model set exactly, or no
				// range or colouring is shown.
				String paramName = "B:Total time B / total time A (s/s)";

				if (modelSet.hasParameter(paramName))
				{
					ReportModelSet.ReportParameterModel p = modelSet.getParameter(paramName);
					// BLANK keeps the unit out of the range text because the unit has its own
					// column.
					strNormalRange = getNormalRangeString(p, Units.BLANK);
					BAProperties = p.isInNormalRange(baTime) ? PROPERTY_NORMAL : PROPERTY_OUTSIDE;
					segmentation = getParameterSegmentation(p);
				}
			}
		}

		table.addCell(ReportStrings.getString("trails.total.a.b") + segmentation, PROPERTY_PARAM_TITLE.getClone().colspan(2));
		table.addCell(strValue, BAProperties);
		setupNormalRangeCell(table.addCell(strNormalRange, strNormalRange.isEmpty() ? PROPERTY_NA : PROPERTY_NORMAL_RANGE));
		setupNormalRangeCell(table.addCell(Units.SECONDS_RATIO.toString(), PROPERTY_NORMAL_RANGE));

		//Final table format and addition to the report page
		table.getColumns().getColumn2(4).getCellDefault().getBorder().getLeft().setWidth(1f);
		table.getColumns().getColumn2(2).getCellDefault().getBorder().getLeft().setWidth(1f);

		// Row 0 is the header. Rows 4 and 8 are the last rows of Trail A and Trail B, so these
		// lines separate the groups.
		this.updateRow(table, 0, cell -> cell.getBorder().getBottom().setWidth(2));
		this.updateRow(table, 4, cell -> cell.getBorder().getBottom().setWidth(1f));
		this.updateRow(table, 8, cell -> cell.getBorder().getBottom().setWidth(1f));
		this.getCell(table, 0, 1).getBorder().getBottom().setWidth(1f);
		this.getCell(table, 0, 5).getBorder().getBottom().setWidth(1f);

		table.alignTable(page, TextAlign.CENTER);

		page.getElements().add(table);

		// The extra 4 leaves a gap below the table for whatever follows.
		m_currentHeight += table.getVisibleHeight() + 4;
	}

	/**
	* This method will allocate all Results, Models, a possible report note and will let
	* the latter be added to the global report source info for further loading of the normals in the report.
	*/
	public void prepareReportNormals()
	{
		//Setup the m_hmTrails map
		for (ReportSourceInfo info: m_results.getSourceInfo())
		{
			TRAIL_TYPE type = TrailAnalysis.getTrailType(info.getFile());
			// Per-trail normals load only when the report has exactly one file. With two files,
			// the AB models are set afterwards. A second file of the same trail type replaces the
			// first in the map.
			this.m_hmTrails.put(type, new TrailInfo(type, info, m_results.getSourceInfo().size() == 1));
		}

		//If the report has Trail A and Trail B both taken, the normals for A will point to those for B
		if (this.m_hmTrails.size() == 2)
		{
			this.m_hmTrails.get(TRAIL_TYPE.B).updateToABModel();
			// Trail A shares Trail B's AB model set object, so both trails are judged against the
			// same combined models.
			this.m_hmTrails.get(TRAIL_TYPE.A).m_normals = this.m_hmTrails.get(TRAIL_TYPE.B).m_normals;
		}

		//If at least one of the trails has extrapolated data, will add a generic message to the report (see Strings file)
		for (TrailInfo info: this.m_hmTrails.values())
		{
			if (info.m_bDataExtrapolated)
			{
				// The leading asterisk matches the asterisk appended to extrapolated values in the
				// results table.
				String extrapolatedNote = "*" + Strings.getString("csv.notes.extrapolated.result");
				m_reportNotes.add(extrapolatedNote);
				// One extrapolated trail is enough; the note is added only once.
				break;
			}
		}

		//If there are notes, they will be joined into a single string and then added to the footer
		if (!m_reportNotes.isEmpty())
		{
			List<String> notes = new ArrayList<String>(m_reportNotes);
			StringBuilder sb = new StringBuilder(notes.get(0));
			// m_reportNotes.size() equals notes.size() here. Notes are joined with ";\n" and end
			// with a period, so "x" and "y" become "x;\ny.". Order follows HashSet iteration, so
			// it is not fixed.
			for (int n = 1; n < m_reportNotes.size(); ++n)
			{
				sb.append(";\n");
				sb.append(notes.get(n));
			}
			sb.append('.');

			this.setFooterNotes(sb.toString());
		}
	}

	@Override
	public String getReportTitle()
	{
		return ReportStrings.getString("trails.title");
	}

	/**
	 * Adds the trail A and trail B images to the corresponding cells in the top of the page
	 * @param page  The report page
	 */
	private void addImages(Page page)
	{
		PDFTable imageTable = new PDFTable(0, m_currentHeight, m_bodyWidth, 300f);
		imageTable.setBorderWidth(0f);

		float imageDisplayWidth = 220f;

		// Each column is 10 wider than the image, leaving padding around it.
		imageTable.addColumns(new float[]{imageDisplayWidth + 10, imageDisplayWidth + 10});

		imageTable.addRow();
		imageTable.addCells(new String[]
		{
				ReportStrings.getString("trails.trail.a"), ReportStrings.getString("trails.trail.b")
		}, PROPERTY_IMAGE_TITLE);

		imageTable.addRow();
		Cell2 leftCell = imageTable.addCell("");
		Cell2 rightCell = imageTable.addCell("");

		updateRow(imageTable, 1, cell -> cell.getBorder().setWidth(1));
		rightCell.getBorder().getLeft().setWidth(0f);
		try
		{
			for (TrailInfo info: this.m_hmTrails.values())
			{
				DBFile file = info.m_dbFile;
				// Any trail that is not B goes into the left cell.
				Cell2 fillCell = TrailAnalysis.getTrailType(file) == TRAIL_TYPE.B ? rightCell : leftCell;

				Analyzer.ImageNames imageName = getReportImageName(file);

				Image image;
				image = new Image(file.readAnalysisFile(imageName.getName()), 1f, 0f);

				// This keeps the aspect ratio at a width of 220: a 400x300 image becomes 220x165.
				image.setSize(imageDisplayWidth, imageDisplayWidth * image.getHeight() / image.getWidth());
				fillCell.setElement(image);
			}
		}
		catch (IOException ex)
		{
			Log.get().error("Error adding images to trails report.", ex);

		}

		m_currentHeight += imageTable.getVisibleHeight() + 10;

		imageTable.alignTable(page, TextAlign.CENTER);
		page.getElements().add(imageTable);
	}

	/**
	* This method will add a table with the score of a particular trial in the top of the report. The
	* score will be compared either to a model for "Trial 1" for a single trial or to the model for
	* "Total Time B/A" if both trials have been recorded.
	*/
	@Override
	protected Cell2 addTaskScoreCell(PDFTable table, ReportModelSet normals, ReportSourceInfo info)
	{
		// The normals and info arguments are not used; scores come from all trails in m_hmTrails.
		double[] scores = getTaskScores(m_hmTrails);
		return addTaskScoreCell(table, scores[0], scores[1]);
	}

	/**
	 * Get the task score and percentile for this Trails test.  NOTE the percentiles use different normals
	 * depending on the number of trails included in the report.  If only "trail A" is included, then the percentile
	 * is based on the T1 score normals.  If only "trail B" is included, the percentile is based on T2 normals.
	 * If both "Trail A" and "Trail B" are included, the percentile uses the Trail B/Trail A ratio normals.
	 * @param trails Map of trails to be included
	 * @return [task score (interpolated), percentile]
	 */
	public static double[] getTaskScores(HashMap<TrailAnalysis.TRAIL_TYPE, TrailInfo> trails)
	{
		double taskScore = Double.NaN;
		double percentile = Double.NaN;

		try
		{
			if (trails.size() == 1)
			{
				TrailsReportBuilder.TrailInfo trailInfoSet;
				if (trails.containsKey(TRAIL_TYPE.A))
				{
					trailInfoSet = trails.get(TrailAnalysis.TRAIL_TYPE.A);
				}
				else
				{
					trailInfoSet = trails.get(TrailAnalysis.TRAIL_TYPE.B);
				}

				ReportModelSet modelSet = ModelRetriever.getModelsForReport(trailInfoSet.m_dbFile, trailInfoSet.m_results);

				double[] scores = modelSet.getTaskScore(trailInfoSet.m_results, trailInfoSet.m_reportSource.getAnalyzer().getExamCSVMappers());

				taskScore = scores[0];
				percentile = scores[1];
			}
			else
			{
				TrailInfo trailInfoSetA = trails.get(TrailAnalysis.TRAIL_TYPE.A);
				TrailInfo trailInfoSetB = trails.get(TrailAnalysis.TRAIL_TYPE.B);

				Trial resultA = trailInfoSetA.m_results;
				Trial resultB = trailInfoSetB.m_results;

				//create a trail that contains "pseudo-parameter" values from both trails
				//	A:[parameter] and B:[parameter], as well as a "b-b/a" to get ratio of Trails B/A
				Trial results = new Trial();
				List<CSVMapper> newMappers = new ArrayList<CSVMapper>();
				for (CSVMapper csv : trailInfoSetA.m_reportSource.getAnalyzer().getExamCSVMappers())
				{
					if (csv instanceof CSVResultsDataMapper)
					{
						// the T2 score uses a CSV mapping for a parameter "B:B/A"
						if (!csv.getTitle().contains("B/A"))
						{
							CSVResultsDataMapper mapper = (CSVResultsDataMapper) csv;
							// Each mapper is duplicated under "A:" and "B:" titles, pointing to
							// "a-" and "b-" parameters in the "REPORT" group. The pseudo trial
							// below supplies those values.
							newMappers.add(new CSVResultsDataMapper("A:" + csv.getTitle(), "REPORT", "a-" + mapper.getParameterName()));
							newMappers.add(new CSVResultsDataMapper("B:" + csv.getTitle(), "REPORT", "b-" + mapper.getParameterName()));

							results.addParameter("REPORT", new Parameter("a-" + mapper.getParameterName(), mapper.getValueF(resultA), ""));
							results.addParameter("REPORT", new Parameter("b-" + mapper.getParameterName(), mapper.getValueF(resultB), ""));
						}
					}
				}

				results.addParameter("REPORT", new Parameter("b-b/a", AvBResultsMapper.getBATime(resultA, resultB), ""));
				newMappers.add(new CSVResultsDataMapper("B:B/A", "REPORT", "b-b/a"));

				// The AB models come from Trail B's file and results, matching updateToABModel.
				ReportModelSet modelSet = ModelRetriever.getModelsForTrailsAB(trailInfoSetB.m_dbFile, trailInfoSetB.m_results);
				double[] scores = modelSet.getTaskScore(results, newMappers.toArray(new CSVMapper[newMappers.size()]));
				taskScore = scores[0];
				percentile = scores[1];
			}
		}
		catch (NullPointerException ex)
		{
			Log.get().info("There was an error displaying the MZ score on a report", ex);
		}

		return new double[] {taskScore, percentile};
	}

	/**
	 * Adds the corresponding rows to the result table for a given parameter and Trail
	 * @param info  TrailInfo corresponding to the trail the parameter will be added
	 * @param table  PDFTable to which it is added
	 * @param reportData  Report field to be added
	 * @param bFirstRow  Should the title row be added with the TrailType and Arm?
	 */
	private void addReportRow(TrailInfo info, PDFTable table, ReportField reportData, boolean bFirstRow)
	{
		//Update the fields inside the TrailInfo to the proper parameter and model
		info.setField(reportData);

		table.addRow();

		//The first time a row for a parameter is added we also create the title rows showing the TrailType and the Arm
		if (bFirstRow)
		{
			// This builds the string key "trails.trail.a" or "trails.trail.b".
			char trailType = info.m_type == TRAIL_TYPE.A ? 'a' : 'b';
			String strHeader = ReportStrings.getString("trails.trail." + trailType);

			//info.m_dbFile can be null if the particular trail was not recorded
			if (!info.isEmpty())
			{
				Arm arm = info.m_dbFile.getBasicExamInfo().getArm();
				// The hand label key comes from the lower-cased arm name.
				strHeader += "\n" + ReportStrings.getString("hand." + arm.toString().toLowerCase());
			}

			table.addCell(strHeader, PROPERTY_TABLE_TITLE.getClone().rowspan(4));
		}

		//Add the name of the parameter into the table with the segmentation
		table.addCell(ReportStrings.getString("trails." + reportData.getReportGroupParameterName()) + info.getSplit(), PROPERTY_PARAM_TITLE);

		//If the Trial information came from extrapolated data, an asterisk will be added next to the value
		boolean bRequiresAsterix = info.m_bDataExtrapolated && (!reportData.getUnit().equals(Units.NUMBER));

		//Add the proper formatted value of the parameter
		table.addCell(info.getFormattedValue() + (bRequiresAsterix ? "*" : ""), info.getCellProperties());

		//Add the normal range corresponding to the parameter and model
		setupNormalRangeCell(table.addCell(info.getNormalRange(), info.getNormalRange().isEmpty() ? PROPERTY_NA
				: PROPERTY_NORMAL_RANGE));
		setupNormalRangeCell(table.addCell(reportData.getUnit().toString(), PROPERTY_NORMAL_RANGE));
	}

	/**
	 * Amount of trails included in the report: 2
	 */
	@Override
	protected ARM_COUNT getExamArmCount()
	{
		return ARM_COUNT.BILATERAL;
	}

	/**
	 * Tasks are always ordered: Trail A, Trail B
	 */
	@Override
	protected ReportSourceInfo[] orderFiles()
	{
		ReportSourceInfo[] orderedList = new ReportSourceInfo[2];

		for (ReportSourceInfo info: m_results.getSourceInfo())
		{
			//Get the tasks in the appropriate order on the report: Trail A, Trail B
			TRAIL_TYPE type = TrailAnalysis.getTrailType(info.getFile());
			switch (type)
			{
			case A:
				// Slot 0 is always A and slot 1 is always B. A trail that was not recorded leaves
				// its slot null, and a second file of the same type overwrites the first.
				orderedList[0] = info;
				break;
			case B:
				orderedList[1] = info;
				break;
			}
		}

		return orderedList;
	}
}
