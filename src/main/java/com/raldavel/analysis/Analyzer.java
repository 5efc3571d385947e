/*
 * Abstract base for exam analyses, with a factory that picks the concrete subclass from the exam's
 * task type. analyze() reads the exam once into m_Exam and rejects certain capture versions. It
 * then runs the subclass's analyze_impl and adds completeness and report features. Finally it
 * writes the results c3d, the images and the version files to the DBFile as one batch. hasAnalysis
 * compares the stored version text with getCurrentAnalyisisVersion, so raising that number forces
 * a fresh analysis. Methods that dereference m_Exam (getActiveArm, getTrialHelper, getCommonInfo)
 * need readExam or analyze to have run first, since loadAnalysis on a current analysis only reads
 * the stored c3d.
 */
package com.raldavel.analysis;

import com.raldavel.analysis.ballonbar.BallOnBarAnalysis;
import com.raldavel.analysis.csv.CSVConstantStringMapper;
import com.raldavel.analysis.csv.CSVExamDataMapper;
import com.raldavel.analysis.csv.CSVMapper;
import com.raldavel.analysis.csv.CSVPatientDataMapper;
import com.raldavel.analysis.csv.CSVPerTargetDataMapper;
import com.raldavel.analysis.csv.CSVResultsDataMapper;
import com.raldavel.analysis.graphing.DrawingCanvas;
import com.raldavel.analysis.graphing.PlotText;
import com.raldavel.analysis.matching.ArmPositionMatchingAnalysis;
import com.raldavel.analysis.objecthit.ObjectHitAnalysis;
import com.raldavel.analysis.objecthit.ObjectHitAndAvoidAnalysis;
import com.raldavel.analysis.reaching.VisuallyGuidedReachingAnalysis;
import com.raldavel.analysis.spasticity.SpasticityAnalysis;
import com.raldavel.analysis.spatialspan.SpatialSpanAnalysis;
import com.raldavel.analysis.trails.TrailAnalysis;
import com.raldavel.analysis.utils.AnalysisConstants;
import com.raldavel.analysis.utils.TrialHelper;
import com.raldavel.analysis.verification.VerificationAnalysis;
import com.raldavel.analysis.visualreverse.VisualReverseAnalysis;
import com.raldavel.database.DBFile;
import com.raldavel.database.Patient;
import com.raldavel.exam.Exam;
import com.raldavel.exam.Parameter;
import com.raldavel.exam.ParameterGroup;
import com.raldavel.exam.StandardTaskInfo;
import com.raldavel.exam.Trial;
import com.raldavel.exam.c3d.c3dReader;
import com.raldavel.exam.c3d.c3dWriter;
import com.raldavel.normals.ModelReturn;
import com.raldavel.resources.Strings;
import com.raldavel.util.Arm;
import com.raldavel.util.ImageUtils;
import com.raldavel.util.Log;
import com.raldavel.util.SettingName;
import com.raldavel.util.Settings;
import com.raldavel.util.io.RandomAccessIOMemory;
import com.raldavel.util.math.ArrayMath;
import com.raldavel.util.math.ArrayOps;
import com.raldavel.util.math.Percentile;
import com.raldavel.util.math.PositionList;
import com.raldavel.util.resources.Version;

import de.erichseifert.vectorgraphics2d.Document;
import de.erichseifert.vectorgraphics2d.Processor;
import de.erichseifert.vectorgraphics2d.VectorGraphics2D;
import de.erichseifert.vectorgraphics2d.eps.EPSProcessor;
import de.erichseifert.vectorgraphics2d.util.PageSize;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.DOMImplementation;

public abstract class Analyzer implements AnalysisConstants
{
	/**
	 * Gates saveIntermediate; while false, that method returns before writing anything.
	 */
	public static boolean bKEEP_INTERMEDIATE = false; // for debug purposes
	/**
	 * Entry names under which generateImages stores each image format among the exam's analysis
	 * files.
	 */
	public enum ImageNames {
		JPG("graph.jpg"),
		PNG("graph.png"),
		SVG("graph.svg"),
		EPS("graph.eps");

		private String m_strName;
		private ImageNames(String name) {
			m_strName = name;
		}
		public String getName() { return m_strName; }
		public String toString() { return m_strName; }
	}


	//	exam specific classes
	//	factory
	public static Analyzer getAnalyzer(Patient pat, DBFile dbf) {
		// Wraps the pair in an AnalysisFile so every overload ends in the same task-type dispatch.
		return getAnalyzer(new AnalysisFile(pat, dbf));
	}

	public static Analyzer getAnalyzer(AnalysisFile af) {
		// If the lookup yields null, the next overload throws IllegalArgumentException naming the
		// file and model.
		StandardTaskInfo.TASK examType = StandardTaskInfo.getStandardTaskType(af.m_dbFile);

		return getAnalyzer(examType, af);
	}

	/**
	 * af may be null; then every analyzer is built with a null DBFile, and the ball-on-bar one
	 * also gets a null patient.
	 */
	public static Analyzer getAnalyzer(StandardTaskInfo.TASK examType, AnalysisFile af)
	{
		// Validation
		if (examType == null)
			throw new IllegalArgumentException("Unknown exam type for: " + ((af == null) ? "null" : af.m_dbFile.toString() + " - " + af.m_dbFile.getBasicExamInfo().getModel()));

		// Switch on:
		DBFile dbf = (af != null) ? af.m_dbFile : null; // Convenience.
		Analyzer analyzer;
		switch (examType)
		{
			case trail_making:
				analyzer = new TrailAnalysis(dbf);
				break;
			case object_hit:
				// The protocol code is upper-cased before the test, so a code holding 'a' or 'A'
				// (for example "xa1") selects hit-and-avoid; a null DBFile always falls back to
				// plain object hit.
				if (null == dbf || !(dbf.getBasicExamInfo().getProtocolCode().toUpperCase().contains("A")))
					analyzer = new ObjectHitAnalysis(dbf);
				else
					analyzer = new ObjectHitAndAvoidAnalysis(dbf);
				break;
			case hit_avoid:
				analyzer = new ObjectHitAndAvoidAnalysis(dbf);
				break;
			case spatial_span:
				analyzer = new SpatialSpanAnalysis(dbf);
				break;
			case matching:
				analyzer = new ArmPositionMatchingAnalysis(dbf);
				break;
			case reaching:
				analyzer = new VisuallyGuidedReachingAnalysis(dbf);
				break;
			case visual_reverse:
				analyzer = new VisualReverseAnalysis(dbf);
				break;
			case verification:
				analyzer = new VerificationAnalysis(dbf);
				break;
			case ball_on_bar:
				// The only case whose analyzer also receives the patient.
				analyzer = new BallOnBarAnalysis((af == null) ? null : af.m_pat, dbf);
				break;
			case spasticity:
				analyzer = new SpasticityAnalysis(dbf);
				break;
			default:
				// Reached for any task constant not listed above.
				throw new IllegalArgumentException("Unknown analyzer for exam type: " + examType);
		}

		return analyzer;
	}

	private Window m_ParentWindow = null;
	protected DBFile m_AnalyzeFile = null;
	/**
	 * Stays null until a readExam overload runs; both overloads skip reading when it is already
	 * set, so the first read wins.
	 */
	protected Exam m_Exam = null;
	/**
	 * Starts as an empty Trial and is replaced by analyze (fresh results) or loadAnalysis (stored
	 * c3d).
	 */
	protected Trial m_results = new Trial();

	/**
	 * The version file holds the analysis version integer as plain text; hasAnalysis compares
	 * against it.
	 */
	public static final String strVERSION_FILE = "analysis_version.txt";
	public static final String strAPP_VERSION_FILE = "app_version.txt";
	/**
	 * Evaluated once at class load; written to the app version file and used for the "Analysis
	 * version" CSV column.
	 */
	public static String strAPP_VERSION = Version.getAnalysisVersion();

	protected Analyzer(DBFile dbf) {
		m_AnalyzeFile = dbf;
	}

	public DBFile getExamFile() { return m_AnalyzeFile; }

	public void setParentWindow(Window parent) { m_ParentWindow = parent; }

	public Arm getActiveArm() { return m_Exam.getActiveArm(); }

	public boolean hasAnalysis() throws IOException {
		// First check if there is an analysis available.
		if (!m_AnalyzeFile.listAnalysisFiles().contains(strVERSION_FILE)) return false;
		// Bytes are decoded with the platform default charset; the match is exact string equality,
		// so a stored "3" against a current version of 4 returns false.
		String strReadVersion = new String(m_AnalyzeFile.readAnalysisFile(strVERSION_FILE));
		return strReadVersion.equals(Integer.toString(getCurrentAnalyisisVersion()));
	}

	public Trial loadAnalysis() throws IOException {
		// Without a current analysis, analyze() both computes m_results and stores it; otherwise
		// the stored c3d is read and m_Exam is left unread.
		if (!hasAnalysis()) {
			analyze();
		}
		else {
			m_results = c3dReader.readAnalysisC3D(m_AnalyzeFile, getStoredAnalysisFileName());
		}

		return m_results;
	}

	/**
	 * Analyze if not already analyzed.
	 * @return True once the analysis is available
	 * @throws IOException
	 */
	public boolean analyze() throws IOException {
		// Returns early without loading m_results, so callers wanting the results after this path
		// must use loadAnalysis.
		if (hasAnalysis()) {
			return true;
		}

		readExam();

		// Exams captured with v1.4.x & v2.1.x software cannot be analyzed.
		String strRobotSoftwareVersion = m_Exam.getCommonInfo().getParameter("MANUFACTURER", "SOFTWARE_VERSION").getStringData()[0];
		if (strRobotSoftwareVersion.contains("v1.4.") || strRobotSoftwareVersion.contains("v2.1.")) {
			throw new AnalysisException("cannot.analyze.from.capture.version", new Object[]{strRobotSoftwareVersion});
		}

		// The subclass result replaces m_results; the steps below add groups to this same Trial.
		m_results = analyze_impl();

		// The CSV "Fraction complete" column reads this same group and parameter name.
		m_results.addParameter("SET_FEATURES", new Parameter("PERCENT_COMPLETE", getPercentComplete(), "The amount of the exam completed 0-1"));

		// Create any report features.
		m_results.addGroup(new ParameterGroup("REPORT_FEATURES", "Data values for the report generation"));
		createReportFeatures(m_results.getGroup("REPORT_FEATURES"));

		// Results are serialized before images are made, so anything the image creator adds to
		// m_results does not reach the stored c3d.
		RandomAccessIOMemory mem = c3dWriter.write(m_results);

		// Entries are collected here and written only by addAnalysisFiles at the end. If any
		// earlier step throws, nothing is stored and hasAnalysis stays false.
		DBFile.EntryList alWriteData = new DBFile.EntryList();
		// Add the c3d data.
		alWriteData.add(getStoredAnalysisFileName(), mem.toByteArray());

		// Create images for display and printing and add to the writing data.
		generateImages(alWriteData);

		// Add the version data.
		alWriteData.add(strVERSION_FILE, Integer.toString(getCurrentAnalyisisVersion()).getBytes());
		alWriteData.add(strAPP_VERSION_FILE, strAPP_VERSION.getBytes());

		// add a chance to add more files
		addExtraAnalysisFilesBeforeWriting(alWriteData);

		// The files are all added so write them out to the disk.
		m_AnalyzeFile.addAnalysisFiles(alWriteData);

		return true;
	}

	/**
	 * Default hook adds nothing.
	 */
	protected void addExtraAnalysisFilesBeforeWriting(DBFile.EntryList writeData) {
		// OVERRIDE AND ADD ANYTHING ADDITIONAL TO "writeData" YOU'D LIKE AS PART OF THIS ANALYSIS PACKAGE
	}

	private void generateImages(DBFile.EntryList alWriteData) {
		// A null creator means no images at all.
		ImageCreator ic = getImageCreator();
		if (ic == null) return;
		// setup must precede getSizeInPixels and paint; every later paint (raster, EPS, SVG)
		// reuses this setup.
		ic.setup(m_Exam, m_results);

		Dimension dim = ic.getSizeInPixels();

		// create the one image
		BufferedImage bi = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		ic.paint(g);
		g.dispose();

		// Add the incomplete watermark if needed.
		addIncompleteWatermark(bi, getPercentComplete() >= 1);

		// The PNG is written into this buffer and a new one is made for the JPEG. An IOException
		// in the PNG step skips the JPEG and EPS, but the SVG step below still runs because it is
		// outside the try.
		ByteArrayOutputStream bout = new ByteArrayOutputStream(512*1024);
		try {
			if (Settings.getBoolean(SettingName.AnalysisImageOutputPNG)) {
				ImageUtils.writePNG(bi, bout);
				alWriteData.add(ImageNames.PNG.getName(), bout.toByteArray());
			}

			// Convert to a non-alpha version for the JPEG output
			if (bi.getType() == BufferedImage.TYPE_INT_ARGB) {
				BufferedImage biConv = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
				biConv.createGraphics().drawImage(bi, 0, 0, null);
				bi = biConv;
			}

			// write out as a jpg
			bout = new ByteArrayOutputStream(512 * 1024);
			// JPEG is the only format not governed by a setting; 0.98 is the quality passed to the
			// encoder.
			ImageUtils.writeJpeg(bi, bout, 0.98F);
			alWriteData.add(ImageNames.JPG.getName(), bout.toByteArray());

			if (Settings.getBoolean(SettingName.AnalysisImageOutputEPS)) {
				alWriteData.add(ImageNames.EPS.getName(), createEPS(ic));
			}
		} catch (IOException ioEx) {
			Log.get().error("Error writing analysis image to " + m_Exam.getFile().getName(), ioEx);
		}

		if (Settings.getBoolean(SettingName.AnalysisImageOutputSVG)) {
			alWriteData.add(ImageNames.SVG.getName(), createSVG(ic));
		}
	}

	private byte[] createEPS(ImageCreator ic) throws IOException {
		// Paints the scene a second time into a command-recording vector context rather than
		// reusing the raster.
		VectorGraphics2D g2d = new VectorGraphics2D();
		ic.paint(g2d);
		// The page size is taken straight from the pixel dimensions, so one pixel maps to one page
		// unit.
		PageSize ps = new PageSize(ic.getSizeInPixels().width, ic.getSizeInPixels().height);
		Processor epsProcessor = new EPSProcessor();
		Document doc = epsProcessor.getDocument(g2d.getCommands(), ps);

		ByteArrayOutputStream bout = new ByteArrayOutputStream(5 * 1024 * 1024);
		doc.writeTo(bout);
		return bout.toByteArray();
	}

	/**
	 * Returns null after logging on failure, and generateImages adds that result to the entry list
	 * without checking it.
	 */
	private byte[] createSVG(ImageCreator ic) {
		// Get a DOMImplementation and create an XML document
		DOMImplementation domImpl = GenericDOMImplementation.getDOMImplementation();
		String svgNS = "http://www.w3.org/2000/svg";
		org.w3c.dom.Document document = domImpl.createDocument(svgNS, "svg", null);

		// Create an instance of the SVG Generator
		SVGGraphics2D g2d = new SVGGraphics2D(document);

		Dimension dim = ic.getSizeInPixels();
		// Clipping to the pixel size keeps drawing outside the image bounds out of the SVG,
		// matching the raster.
		g2d.setClip(0, 0, dim.width, dim.height);
		ic.paint(g2d);

		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream(1024*1024);
			// Uses the platform default charset; closing the writer flushes it, which must happen
			// before toByteArray or the tail of the SVG would be missing.
			OutputStreamWriter writer = new OutputStreamWriter(bout);
			g2d.stream(writer, true);
			writer.close();
			return bout.toByteArray();
		} catch (Exception ex) {
			Log.get().error("Error generating SVG version of analysis image", ex);
			return null;
		}

	}

	private void addIncompleteWatermark(BufferedImage bi, boolean bIsComplete) {
		// The caller passes getPercentComplete() >= 1, so a fraction of 0.8 draws the text and 1.0
		// skips it.
		if (bIsComplete)
			return;

		DrawingCanvas canvas = new DrawingCanvas();
		// A null background lets the translucent text (alpha 127 of 255) sit over the existing
		// image instead of covering it.
		canvas.setBackground(null);
		// We draw at 0.5, 0.5 then expect the draw to center things and then offset half of the font height.
		PlotText text = new PlotText(Strings.getString("exam.incomplete"), new Point2D.Double(0.5, 0.5), 0.2, 15, new Color(255, 0, 0, 127));
		canvas.add(text);
		Graphics2D g = bi.createGraphics();
		canvas.paint(bi.getWidth(), bi.getHeight(), g);
		g.dispose();
	}

	public static List<CSVMapper> getStandardCSVMappers() {
		// Columns appear in list order; subclasses supply exam-specific columns through
		// getExamCSVMappers.
		ArrayList<CSVMapper> mappers = new ArrayList<CSVMapper>();
		mappers.add(new CSVPatientDataMapper("Subject ID", Patient.Field.ID));
		mappers.add(new CSVPatientDataMapper("Surname", Patient.Field.LAST_NAME));
		mappers.add(new CSVPatientDataMapper("Given name", Patient.Field.FIRST_NAME));
		mappers.add(new CSVPatientDataMapper("D.O.B", Patient.Field.DATE_OF_BIRTH));
		mappers.add(new CSVExamDataMapper("Age", CSVExamDataMapper.INFO_FIELD.age));
		mappers.add(new CSVPatientDataMapper("Sex", Patient.Field.SEX));

		mappers.add(new CSVPatientDataMapper("Handedness", Patient.Field.HANDEDNESS));

		mappers.add(new CSVPatientDataMapper("Current Study", Patient.Field.STUDY));
		mappers.add(new CSVExamDataMapper("Exam Study", CSVExamDataMapper.INFO_FIELD.study));
		mappers.add(new CSVPatientDataMapper("Current Pathology", Patient.Field.PATHOLOGY));
		mappers.add(new CSVExamDataMapper("Exam Pathology", CSVExamDataMapper.INFO_FIELD.pathology));
		mappers.add(new CSVPatientDataMapper("Current PI", Patient.Field.PHYSICIAN));
		mappers.add(new CSVExamDataMapper("Exam PI", CSVExamDataMapper.INFO_FIELD.pi));

		mappers.add(new CSVExamDataMapper("Exam date", CSVExamDataMapper.INFO_FIELD.exam_date));
		mappers.add(new CSVExamDataMapper("Exam time", CSVExamDataMapper.INFO_FIELD.exam_time));
		mappers.add(new CSVExamDataMapper("Exam UID", CSVExamDataMapper.INFO_FIELD.uuid));

		mappers.add(new CSVExamDataMapper("Arm to be Assessed", CSVExamDataMapper.INFO_FIELD.active_arm));

		mappers.add(new CSVExamDataMapper("Model", CSVExamDataMapper.INFO_FIELD.model));
		mappers.add(new CSVExamDataMapper("Protocol", CSVExamDataMapper.INFO_FIELD.protocol));
		mappers.add(new CSVExamDataMapper("Protocol Code", CSVExamDataMapper.INFO_FIELD.protocol_code));
		mappers.add(new CSVExamDataMapper("Description", CSVExamDataMapper.INFO_FIELD.description));
		mappers.add(new CSVExamDataMapper("Robot", CSVExamDataMapper.INFO_FIELD.robot));
		mappers.add(new CSVExamDataMapper("System Serial", CSVExamDataMapper.INFO_FIELD.serial_number));
        mappers.add(new CSVExamDataMapper("Location", CSVExamDataMapper.INFO_FIELD.location));
        mappers.add(new CSVExamDataMapper("Collection version", CSVExamDataMapper.INFO_FIELD.collection_version));
		// Reports the running application's version, not the version stored alongside an older
		// analysis.
		mappers.add(new CSVConstantStringMapper("Analysis version", strAPP_VERSION));
		mappers.add(new CSVExamDataMapper("Operator", CSVExamDataMapper.INFO_FIELD.operator));

		CSVResultsDataMapper complete = new CSVResultsDataMapper("Fraction complete", "SET_FEATURES", "PERCENT_COMPLETE");
		// Exams whose results lack the parameter export 0 instead of an empty cell.
		complete.setReportNoValueAsZero(true);
		mappers.add(complete);

		return mappers;
	}

	public abstract CSVMapper[] getExamCSVMappers();

	public CSVPerTargetDataMapper[] getPerTargetCSVMappers() {
		// Returns null unless a subclass supplies per-target columns.
		return null;
	}

	public String getNotesForCSV(DBFile dbFile, Trial results) {
		return "";
	}

	public boolean isChildProtocol() {
		// Case-insensitive substring test on the protocol code.
		return m_AnalyzeFile.getBasicExamInfo().getProtocolCode().toLowerCase().contains("child");
	}

	// analysis implementation methods
	public void readExam() {
		if (m_Exam == null) {
			m_Exam = Exam.readExam(m_AnalyzeFile);

			// Now remove any trials which for whatever reason captured an unreasonably low number of frames.
			ArrayList<Trial> alTrials = new ArrayList<Trial>(Arrays.asList(m_Exam.getTrials()));
			// Threshold of 5 is passed to the helper for what counts as a short trial.
			TrialHelper.removeShortTrials(alTrials, 5);
			m_Exam.setTrials(alTrials);
		}
	}

	public void readExam(double resample) {
		if (m_Exam == null) {
			// Unlike readExam(), this overload keeps short trials, and it ignores the resample
			// value if the exam was already read.
			m_Exam = Exam.readExam(m_AnalyzeFile, resample);
		}
	}
	/**
	 * Called from analyze only after readExam and the version check, so m_Exam is available to
	 * implementations.
	 */
	protected abstract Trial analyze_impl();

	/**
	 * Changing this number makes hasAnalysis fail for every stored analysis, forcing re-analysis
	 * on the next load.
	 */
	public abstract int getCurrentAnalyisisVersion();
	public abstract String getStoredAnalysisFileName();

	/**
	 * Expected as a fraction 0-1; analyze stores it and generateImages compares it with 1 to
	 * decide on the watermark.
	 */
	protected abstract double getPercentComplete();
	protected abstract ImageCreator getImageCreator();

	public void saveIntermediate(Trial t, String name) throws IOException {
		if (!bKEEP_INTERMEDIATE) return;
		// A name like "reach" is stored as "reach.c3d"; names already ending in ".c3d" are kept as
		// is.
		if (!name.endsWith(".c3d")) name = name + ".c3d";

		c3dWriter.store(m_AnalyzeFile, t, DBFile.FileType.ANALYSIS_FILE_TYPE, name);
	}

	protected TrialHelper getTrialHelper() {
		// Builds a new helper on each call from the exam's common info, so m_Exam must already be
		// read.
		return new TrialHelper(m_Exam.getCommonInfo());
	}

	public Trial getCommonInfo() { return m_Exam.getCommonInfo(); }

	// boilerplate methods
	protected static void calculatePercentiles(ParameterGroup group, String strName, double[][] values) {
		// Each values[i] holds one target's samples; every output array is indexed by target, so 3
		// targets give 3 entries per parameter.
		double[] calcPercentiles = new double[]{50, 5, 25, 75, 95};
		double[][] percentileValues = new double[calcPercentiles.length][values.length];
		for (int i=0; i< values.length; i++) {
			double[] percentiles = Percentile.percentiles(values[i], calcPercentiles);
			for (int n=0;n<calcPercentiles.length; n++) {
				percentileValues[n][i] = percentiles[n];
			}
		}

		// Add the median, then other percentiles, then the interquartile range.
		// Create the special median data entry
		int medianIdx = ArrayOps.index(calcPercentiles, 50);
		// Median goes in first, named strName + "_median" rather than "_p50".
		group.addMeasureM(new Parameter(strName + "_median", percentileValues[medianIdx], "median " + strName + " for each target"));
		// Add all other percentile entries
		for (int n=0; n<calcPercentiles.length; n++) {
			// Produces _p5, _p25, _p75 and _p95 in array order; the cast to int turns 5.0 into
			// "5".
			if (calcPercentiles[n] != 50)
			{
				String strPercentile = Integer.toString((int)calcPercentiles[n]);
				group.addMeasureM(new Parameter(strName + "_p" + strPercentile, percentileValues[n], strPercentile + "th percentile " + strName + " for each target"));
			}
		}

		// Add linear measure of variability -- the inter-quartile range.
		int p25Idx = ArrayOps.index(calcPercentiles, 25);
		int p75Idx = ArrayOps.index(calcPercentiles, 75);
		// Element-wise p75 minus p25 per target; percentiles 12 and 8 give an IQR of 4.
		double[] IQRData = ArrayMath.operation(percentileValues[p75Idx], percentileValues[p25Idx], ArrayMath.OP.SUBTRACT);
		group.addMeasureM(new Parameter(strName + "_IQR", IQRData, "inter-quartile range of " + strName + " for each target"));
	}

	protected void addPositionsParameters(ParameterGroup group, String strName, PositionList locations, String strDescription) {
		addPositionsParameters(group, strName, locations, strDescription, false);
	}

	protected void addPositionsParameters(ParameterGroup group, String strName, PositionList locations, String strDescription, boolean bCapital) {
		// strName and strDescription are format patterns with one %s. "hand_%s" gives hand_x and
		// hand_y, or hand_X and hand_Y when bCapital is set; values rows 0 and 1 are x and y.
		double[][] values = locations.getValues();
		group.addMeasureM(new Parameter(String.format(strName, (bCapital) ? "X" : "x"), values[0], String.format(strDescription, (bCapital) ? "X" : "x")));
		group.addMeasureM(new Parameter(String.format(strName, (bCapital) ? "Y" : "y"), values[1], String.format(strDescription, (bCapital) ? "Y" : "y")));
	}

	protected void addPointParameters(ParameterGroup group, String strName, Point2D.Double location, String strDescription) {
		addPointParameters(group, strName, location, strDescription, false);
	}

	protected void addPointParameters(ParameterGroup group, String strName, Point2D.Double location, String strDescription, boolean bCapital) {
		group.addMeasureM(new Parameter(String.format(strName, (bCapital) ? "X" : "x"), location.x, String.format(strDescription, (bCapital) ? "X" : "x")));
		group.addMeasureM(new Parameter(String.format(strName, (bCapital) ? "Y" : "y"), location.y, String.format(strDescription, (bCapital) ? "Y" : "y")));
	}

	protected void addPointParameters(ParameterGroup group, String strName, Point2D.Double location, String strDescription, boolean bCapital, String unit) {
		// Unlike the other overloads, this one attaches the given unit through addMeasure instead
		// of addMeasureM.
		group.addMeasure(new Parameter(String.format(strName, (bCapital) ? "X" : "x"), location.x, String.format(strDescription, (bCapital) ? "X" : "x")), unit);
		group.addMeasure(new Parameter(String.format(strName, (bCapital) ? "Y" : "y"), location.y, String.format(strDescription, (bCapital) ? "Y" : "y")), unit);
	}

	protected abstract void createReportFeatures(ParameterGroup group);

	protected void removeUnusedKinematics(ArrayList<String> alKeepKinematics, boolean bRemoveSystemEvents) {
		removeUnusedKinematics(m_Exam, alKeepKinematics, bRemoveSystemEvents);
	}

	public static void removeUnusedKinematics(Exam exam, ArrayList<String> alKeepKinematics, boolean bRemoveSystemEvents) {
		removeUnusedKinematics(exam.getTrials(), alKeepKinematics, bRemoveSystemEvents);
	}

	public static void removeUnusedKinematics(Trial[] trials, ArrayList<String> alKeepKinematics, boolean bRemoveSystemEvents) {
		// Upper case for compare.
		ArrayList<String> alAllCaps = new ArrayList<String>();
		for (String s : alKeepKinematics) {
			alAllCaps.add(s.toUpperCase());
		}

		for (Trial t : trials) {
			for (String name : t.getKinematicsNames()) {
				if (!alAllCaps.contains(name.toUpperCase()))
				t.removeKinematics(name);
			}

			if (bRemoveSystemEvents)
				t.clearSystemEvents();
		}
	}

	public boolean isSubjectSeated() {
		Exam exam = m_Exam;
		if (exam == null) {
			// When the exam has not been read, a temporary Exam is built just for this query and
			// not stored in m_Exam.
			exam = new Exam(m_AnalyzeFile);
		}
		return exam.getCommonInfo().isSubjectSeated();
	}

	public ModelReturn getModelSet() {
		// This should only be overwritten in the case of special models
		return null;
	}
}
