/*
 * Builds a PDF report that follows one patient's standard-task scores across a list of study
 * sessions. fillInReport first draws a line graph with a matching legend, then a table with one
 * row per session and one column per plotted task. addPlotLine links the two parts: for each task
 * and arm it finds the patient's matching exams and loads each session's task score. It stores
 * those scores in m_hmScores and m_KSTPlotted, which the table later reads. Each session config
 * must give a Session section with Name, Index, Exams and Run, and the first must also give
 * StudyName.
 */
package com.raldavel.reporting.longitudinal;

import com.raldavel.analysis.AnalysisFile;
import com.raldavel.analysis.Analyzer;
import com.raldavel.analysis.LongitudinalGraph2;
import com.raldavel.analysis.graphing.DrawingCanvas;
import com.raldavel.analysis.graphing.Plot;
import com.raldavel.analysis.graphing.PlotCircle;
import com.raldavel.analysis.graphing.PlotGraphLine;
import com.raldavel.analysis.graphing.PlotText;
import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.database.Patient;
import com.raldavel.database.impl.DiskDatabase;
import com.raldavel.exam.StandardTaskInfo;
import com.raldavel.exam.Trial;
import com.raldavel.normals.ModelRetriever;
import com.raldavel.normals.ReportModelSet;
import com.raldavel.reporting.ReportBuilderBase;
import com.raldavel.reporting.ReportCreatorJava;
import com.raldavel.reporting.pdf.PDFCellBounds;
import com.raldavel.reporting.pdf.PDFProperties;
import com.raldavel.reporting.pdf.PDFTable;
import com.raldavel.resources.ReportStrings;
import com.raldavel.util.Arm;
import com.raldavel.util.ConfigCache;
import com.raldavel.util.Log;
import com.cete.dynamicpdf.Page;
import com.cete.dynamicpdf.RgbColor;
import com.cete.dynamicpdf.TextAlign;
import com.cete.dynamicpdf.VAlign;
import com.cete.dynamicpdf.pageelements.Cell2;
import com.cete.dynamicpdf.pageelements.Image;
import com.cete.dynamicpdf.pageelements.Row2;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javafx.util.Pair;

import javax.imageio.ImageIO;

/**
 * Report builder whose data comes from session configs, not from a list of exam files; the graph,
 * legend and table are drawn from the same per-task score arrays.
 */
public class LongitudinalReportBuilder2 extends ReportBuilderBase {

    /**
     * Session configs in the order given; this order sets the table rows, and the first and last
     * entries supply the start and end dates in the header.
     */
    private ConfigCache[] m_SessionFiles;

    private LongitudinalGraph2 m_Graph;
    /**
     * Legend drawn in its own 0..1 coordinate space, one entry per plotted task, stacked downward
     * from m_legendY.
     */
    private Plot m_Legend;

    String[] m_KSTOrder = new String[]{
            "APM (L)", "APM (R)", "EST (L)", "EST (R)",
            "VGR (L)", "VGR (R)", "BB", "OH", "OHA", "RVGR (L)", "RVGR (R)",
            "TM A", "TM B", "SS"
    };

    /**
     * Y position of the next legend entry; each addLegend call lowers it by 0.06, so the nine
     * possible lines sit at 0.9, 0.84, ... down to 0.42.
     */
    private double m_legendY = 0.9;
    /**
     * Maps each plotted task acronym to one score per session, indexed by the session's Index
     * minus one; NaN marks a session with no matching exam.
     */
    private HashMap<String, double[]> m_hmScores = new HashMap<>();
    /**
     * Acronyms in the order their lines were added, which is also the table's column order.
     */
    private List<String> m_KSTPlotted = new ArrayList<>();

   
    /**
     * Line colour for each acronym; in the shown code every Shape is null, so addLegend always
     * gets only a colour.
     */
    private static HashMap<String, Pair<Color, Shape>> hm_AcronymToCharacteristics = new HashMap<>();

    static {
        hm_AcronymToCharacteristics.put("APM (L)", new Pair<Color, Shape>(new Color(255, 127, 0), null));
        hm_AcronymToCharacteristics.put("APM (R)", new Pair<Color, Shape>(new Color(255, 255, 0), null));
        hm_AcronymToCharacteristics.put("EST (L)", new Pair<Color, Shape>(new Color(173, 216, 230), null));
        hm_AcronymToCharacteristics.put("EST (R)", new Pair<Color, Shape>(new Color(255, 0, 255), null));
        hm_AcronymToCharacteristics.put("VGR (L)", new Pair<Color, Shape>(new Color(0, 0, 255), null));
        hm_AcronymToCharacteristics.put("VGR (R)", new Pair<Color, Shape>(new Color(255, 0, 0), null));
        hm_AcronymToCharacteristics.put("BB", new Pair<Color, Shape>(new Color(255, 69, 116), null));
        hm_AcronymToCharacteristics.put("OH", new Pair<Color, Shape>(new Color(255, 0, 128), null));
        hm_AcronymToCharacteristics.put("OHA", new Pair<Color, Shape>(new Color(160, 82, 45), null));
        hm_AcronymToCharacteristics.put("RVGR (L)", new Pair<Color, Shape>(new Color(0, 255, 0), null));
        hm_AcronymToCharacteristics.put("RVGR (R)", new Pair<Color, Shape>(new Color(110, 142, 132), null));
        hm_AcronymToCharacteristics.put("TM", new Pair<Color, Shape>(new Color(0, 255, 255), null));
        hm_AcronymToCharacteristics.put( "SS", new Pair<Color, Shape>(new Color(128, 0, 128), null));
    }

    /**
     * Maps a task and arm to its column acronym; two-arm tasks have separate L and R keys, while
     * single tasks use Arm.NONE.
     */
    private static HashMap<Pair<StandardTaskInfo.TASK, Arm>, String> hm_KSTToAcronym;

    static {
        hm_KSTToAcronym = new HashMap<>();
        hm_KSTToAcronym.put(new Pair(StandardTaskInfo.TASK.matching, Arm.LEFT), "APM (L)");
        hm_KSTToAcronym.put(new Pair(StandardTaskInfo.TASK.matching, Arm.RIGHT), "APM (R)");

        hm_KSTToAcronym.put(new Pair(StandardTaskInfo.TASK.spasticity, Arm.LEFT), "EST (L)");
        hm_KSTToAcronym.put(new Pair(StandardTaskInfo.TASK.spasticity, Arm.RIGHT), "EST (R)");

        hm_KSTToAcronym.put(new Pair(StandardTaskInfo.TASK.reaching, Arm.LEFT), "VGR (L)");
        hm_KSTToAcronym.put(new Pair(StandardTaskInfo.TASK.reaching, Arm.RIGHT), "VGR (R)");

        hm_KSTToAcronym.put(new Pair(StandardTaskInfo.TASK.ball_on_bar, Arm.NONE), "BB");
        hm_KSTToAcronym.put(new Pair(StandardTaskInfo.TASK.object_hit, Arm.NONE), "OH");
        hm_KSTToAcronym.put(new Pair(StandardTaskInfo.TASK.hit_avoid, Arm.NONE), "OHA");

        hm_KSTToAcronym.put(new Pair(StandardTaskInfo.TASK.visual_reverse, Arm.LEFT), "RVGR (L)");
        hm_KSTToAcronym.put(new Pair(StandardTaskInfo.TASK.visual_reverse, Arm.RIGHT), "RVGR (R)");

        hm_KSTToAcronym.put(new Pair(StandardTaskInfo.TASK.trail_making, Arm.NONE), "TM");
        hm_KSTToAcronym.put(new Pair(StandardTaskInfo.TASK.spatial_span, Arm.NONE), "SS");
    }

    /**
     * The base class gets an empty file array because this report gets its exams from the patient
     * and the session configs.
     */
    public LongitudinalReportBuilder2(Patient pat, ConfigCache[] files) {
        super(pat, new DBFile[] {});
        m_SessionFiles = files;
    }

    /**
     * buildGraph must run first: its addPlots call fills m_hmScores and m_KSTPlotted, which
     * buildDataTable reads for its columns and values. An IOException is rethrown unchecked, so the
     * report fails instead of coming out incomplete.
     */
    @Override
    public void fillInReport(Page page) {
        try {
            m_currentHeight += 15;
            buildGraph(page);
            m_currentHeight += 35;
            buildDataTable(page);

            m_currentHeight += 10;
        }
        catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private void buildGraph(Page page) throws IOException {

        PDFTable imageTable = new PDFTable(16, m_currentHeight, 550f, 700f);
        imageTable.setBorderWidth(0f);

        // A 0.75 share of 550 is 412.5, which matches the width given to the graph image below, so
        // the graph fills its column and the legend gets the other 137.5.
        float fTableWidth = imageTable.getWidth();
        imageTable.addColumns(new float[] {fTableWidth * 0.75f, fTableWidth * 0.25f});
        imageTable.alignColumns(new int[] {0,1}, TextAlign.CENTER, VAlign.CENTER);

        imageTable.addRow();

        // Now add the image to the table
        m_Graph = new LongitudinalGraph2(m_patient, m_SessionFiles, "", new Rectangle2D.Double(0.1, 0.05, 0.85, 0.80));
        m_Legend = new Plot(new Rectangle2D.Double(0.05, 0.05, 0.95, 0.95));

        m_Legend.setBorderWidth(0f);
        m_Legend.setRealXLimits(0f,1f);
        m_Legend.setRealYLimits(0f,1f);

        // This must run before either canvas is rendered: it adds the lines to m_Graph and the
        // entries to m_Legend.
        addPlots(m_Graph);

        DrawingCanvas canvas = new DrawingCanvas();
        canvas.add(m_Graph);

        // The initial capacity is 5 * 1024 * 1024 = 5,242,880 bytes; the stream still grows if the
        // PNG is larger.
        ByteArrayOutputStream bout = new ByteArrayOutputStream(5 * 1024 * 1024);
        ImageIO.write(canvas.createImage(1100, 800), "png", bout);

        Image graphImage = new Image(bout.toByteArray(), 1, 0);

        graphImage.setHeight(300f);
        // 1100/800*300 = 412.5, which keeps the render's aspect ratio at a display height of 300.
        graphImage.setWidth(1100f/800*300f);

        // Add the legend to the page
        DrawingCanvas legendCanvas = new DrawingCanvas();
        legendCanvas.add(m_Legend);

        ByteArrayOutputStream bout2 = new ByteArrayOutputStream(5 * 1024 * 1024);
        ImageIO.write(legendCanvas.createImage(250, 550), "png", bout2);

        Image legendImage = new Image(bout2.toByteArray(), 1, 0);
        legendImage.setHeight(250f);
        // 5/11*250 ≈ 113.6, the same 250:550 ratio as the legend render, so the legend is not
        // stretched.
        legendImage.setWidth(5.0f/11*250f);

        imageTable.addRow(300f);
        imageTable.addCell(graphImage, new PDFProperties().padding(new PDFCellBounds(0).asPadding()));
        imageTable.addCell(legendImage, new PDFProperties().padding(new PDFCellBounds(0).asPadding()));

        page.getElements().add(imageTable);
        m_currentHeight += imageTable.getVisibleHeight();
    }

    /**
     * Makes a header cell's bottom border 2 wide so the label row stands apart from the data rows;
     * a null cell is skipped.
     */
    private void heavyBorder(Cell2 cell) {
        if (cell != null) {
            cell.getBorder().getBottom().setWidth(2);
        }
    }

    /**
     * Writes one row per session and one column per task that got a line, reading the scores that
     * addPlotLine stored.
     */
    private void buildDataTable(Page page) {
        PDFTable headerTable = new PDFTable(16,m_currentHeight, 550f, 700f);
        headerTable.setAngle(-45);

        int nColumns = m_hmScores.size();
        // The 100-wide label column plus 450 for data gives 550 in total; with three plotted tasks
        // each data column is 150 wide.
        float fDataCellWidth = 450f / (nColumns);

        float[] afColumnHeaderWidths = new float[nColumns + 1];
        afColumnHeaderWidths[0] = 100f;
        for (int i = 1; i <= nColumns; i++) afColumnHeaderWidths[i] = fDataCellWidth;

        PDFTable table = createResultsTable();
        table.getCellDefault().setPadding(new PDFCellBounds(PDFCellBounds.Bounds.TOP, 3, PDFCellBounds.Bounds.LEFT_RIGHT, 2).asPadding());
        table.setAllBorderWidth(0.1f);

        table.addColumns(afColumnHeaderWidths);
        table.alignColumns(new int[]{0, 1}, TextAlign.CENTER, VAlign.CENTER);
        Row2 headerRow = table.addRow();
        String[] strColumnLabels = m_KSTPlotted.toArray(new String[m_KSTPlotted.size()]);
        table.addCell("");
        table.addCells(strColumnLabels, PROPERTY_TABLE_TITLE);
        // Applies the heavy bottom border to every cell in the label row, including the empty
        // corner cell.
        headerRow.getCells().getIterator().forEachRemaining(o -> heavyBorder((Cell2) o));
        for (ConfigCache session : m_SessionFiles) {
            table.addRow();
            String strSessionName = session.get("Session", "Name").getString();
            // This is the same 1-based index used when the scores were stored. A session missing a
            // task shows N/A for it.
            int nSessionIndex = session.get("Session", "Index").getInt();
            table.addCell(strSessionName, PROPERTY_PARAM_TITLE);
            for (int n = 0; n < nColumns; n++) {
                // Scores above 1.96 are shown as outside the normal range
                double[] fScore = m_hmScores.get(strColumnLabels[n]);
                // A NaN slot means the session had no exam for this task, so the cell is left
                // blank with the N/A style.
                if (Double.isNaN(fScore[nSessionIndex - 1])) {
                    table.addCell("", PROPERTY_NA);
                    continue;
                }
                String strValue = String.format("%.2f", fScore[nSessionIndex- 1]);
                // The test is strict: 2.10 is shown as "2.10" in the outside style, while exactly
                // 1.96 keeps the normal-range style.
                PDFProperties pdfProps = (fScore[nSessionIndex - 1] > 1.96) ? PROPERTY_OUTSIDE : PROPERTY_NORMAL_RANGE;
                
                table.addCell(strValue, pdfProps);
            }
        }
        table.alignTable(page, TextAlign.CENTER);
        page.getElements().add(table);
        m_currentHeight += table.getVisibleHeight() + 4;
    }

    /**
     * Tries nine task and arm pairs in a fixed order; only pairs with at least one exam in a
     * session get a line, a legend entry and a table column, and that order is kept.
     */
    private void addPlots(Plot graph) throws IOException {
        addPlotLine(StandardTaskInfo.TASK.matching, Arm.LEFT);
        addPlotLine(StandardTaskInfo.TASK.matching, Arm.RIGHT);
        addPlotLine(StandardTaskInfo.TASK.spasticity, Arm.LEFT);
        addPlotLine(StandardTaskInfo.TASK.spasticity, Arm.RIGHT);
        addPlotLine(StandardTaskInfo.TASK.reaching, Arm.LEFT);
        addPlotLine(StandardTaskInfo.TASK.reaching, Arm.RIGHT);
        addPlotLine(StandardTaskInfo.TASK.visual_reverse, Arm.LEFT);
        addPlotLine(StandardTaskInfo.TASK.visual_reverse, Arm.RIGHT);
        addPlotLine(StandardTaskInfo.TASK.trail_making, Arm.NONE);
    }

    /**
     * Gathers one score per session for a single task and arm, then adds the resulting line to the
     * graph and legend, and records the scores for the table.
     */
    private void addPlotLine(StandardTaskInfo.TASK task, Arm arm) throws IOException {
        String[] strSessions = new String[m_SessionFiles.length];
        double[] fScores = new double[m_SessionFiles.length];
        // Slots start as NaN so that sessions without a matching exam show as gaps in the graph
        // and blanks in the table.
        Arrays.fill(fScores, Double.NaN);
        HashMap<String, DBFile> hmNameToDBFile = new HashMap<>();
        boolean bFoundExams = false;
        // Indexes the patient's exam files by name, keeping only those of this task; if two files
        // share a name, the later one replaces the earlier.
        for (DBFile dbf : m_patient.getFiles(DBFile::isExamFile))
        {
            if (StandardTaskInfo.getStandardTaskType(dbf) == task) {
                // And also the correct arm!
                if (arm == Arm.NONE || arm == dbf.getBasicExamInfo().getArm()) {
                    hmNameToDBFile.put(dbf.getName(), dbf);
                }
            }
        }
        // Only the first matching exam of each session is used
        for (ConfigCache session : m_SessionFiles) {
            String[] lstExamNames = session.get("Session", "Exams").getStringList();
            // The session's exam names are checked in the listed order, so the first name found in
            // the index decides the score.
            for (String strExamName : lstExamNames) {
                DBFile dbf = hmNameToDBFile.get(strExamName);
                if (dbf == null)
                    continue;
                AnalysisFile af = new AnalysisFile(m_patient, dbf);
                Analyzer analyzer = Analyzer.getAnalyzer(af);
                Trial results = analyzer.loadAnalysis();
                ReportModelSet models = ModelRetriever.getModelsForReport(dbf, results);
                // Only the first element of the task score array is used for the plot and the
                // table.
                double taskScore = models.getTaskScore(results, analyzer.getExamCSVMappers())[0];

                // The session Index is 1-based and must lie in 1..m_SessionFiles.length. A session
                // with no matching exam leaves its slot as null in strSessions and NaN in fScores.
                int nIndex = session.get("Session", "Index").getInt();
                strSessions[nIndex - 1] = session.get("Session", "Name").getString();
                fScores[nIndex - 1] = taskScore;
                bFoundExams = true;
                break;
            }
        }

        // Nothing is recorded unless some session produced a score, so a task with no exams adds
        // no column or legend entry.
        if (bFoundExams) {
            // The lookup works because javafx Pair compares both key and value, so a newly built
            // Pair matches the stored key.
            String strAcronym = hm_KSTToAcronym.get(new Pair(task, arm));
            Pair<Color, Shape> plotCharactistics = hm_AcronymToCharacteristics.get(strAcronym);
            m_hmScores.put(strAcronym, fScores);
            m_Graph.addPlotLine(strSessions, fScores, plotCharactistics.getKey());
            addLegend(strAcronym, plotCharactistics.getKey(), null);
            m_KSTPlotted.add(strAcronym);
        }
    }

    /**
     * Draws one legend entry: a short coloured line from x 0.1 to 0.5 with a filled circle at its
     * middle, then the label at x 0.75. The symbol argument is not used in the shown code.
     */
    private void addLegend(String label, Color col, Shape symbol) {
        double[] x = new double[]{0.1,0.5};
        double[] y = new double[]{m_legendY, m_legendY};
        PlotGraphLine line = new PlotGraphLine(x, y, 0.025f, col);
        m_Legend.add(line);
        m_Legend.add(new PlotCircle(new Point2D.Double(0.3, y[0]), 0.03, col, col, 0,true));
        PlotText lineText = new PlotText(label, new Point2D.Double(0.75, m_legendY), 0.04, 0, Color.BLACK);
        m_Legend.add(lineText);
        m_legendY -= 0.06;
    }

    /**
     * Uses the first session's StudyName, so at least one session is required.
     */
    @Override
    public String getReportTitle()
    {
        return m_SessionFiles[0].get("Session", "StudyName").getString();
    }

    /**
     * Writes the subject block: a four-column label and value table, with a smaller four-row table
     * placed just to its right.
     */
    @Override
    protected void addSubjectExamInfo(Page page, boolean bShowLines) throws IOException
    {
        float fBodyWidth = page.getDimensions().getBody().getWidth();

        float fBorderWidth = 0f;
        RgbColor colBorderColor = new RgbColor(200, 200, 200);

        PDFProperties fontBold = PROPERTY_BOLD.fontSize(11.5f);
        PDFProperties smallBold = PROPERTY_BOLD.getClone().fontSize(7.5f);

        PDFTable headerTable = new PDFTable(.16f, m_currentHeight, fBodyWidth, 300);

        headerTable.getCellDefault().setFontSize(11.5f);
        headerTable.getCellDefault().getBorder().setWidth(fBorderWidth);
        headerTable.getCellDefault().getBorder().setColor(colBorderColor);
        headerTable.addColumns(new float[] {50f, 180f, 65f, 190f});
        headerTable.addRow();
        Cell2 title = headerTable.addCell(ReportStrings.getString("subject"), fontBold);
        // The name, and the date of birth below, are left blank when the report is anonymized.
        Cell2 value = headerTable.addCell(isAnonymized() ? "" : m_patient.getValue(Patient.Field.FULL_NAME));
        title.getBorder().getTop().setWidth(0);
        value.getBorder().getTop().setWidth(0);

        title = headerTable.addCell(ReportStrings.getString("study"), fontBold);
        value = headerTable.addCell(getReportTitle());
        title.getBorder().getTop().setWidth(0);
        value.getBorder().getTop().setWidth(0);

        headerTable.addRow();
        title = headerTable.addCell(ReportStrings.getString("id"), fontBold);
        value = headerTable.addCell(m_patient.getValue(Patient.Field.ID));
        title.getBorder().getTop().setWidth(0);
        value.getBorder().getTop().setWidth(0);

        title = headerTable.addCell("Start Date", fontBold);
        // The start date is the first session's Run value and the end date is the last session's,
        // so the dates only bound the study when the sessions are in time order.
        String strStartDate = m_SessionFiles[0].get("Session", "Run").getString();
        value = headerTable.addCell(strStartDate);
        title.getBorder().getTop().setWidth(0);
        value.getBorder().getTop().setWidth(0);

        headerTable.addRow();
        title = headerTable.addCell(ReportStrings.getString("dob"), fontBold);
        value = headerTable.addCell(isAnonymized() ? "" : formatDate(m_patient.getDateOfBirth()));
        title.getBorder().getTop().setWidth(0);
        value.getBorder().getTop().setWidth(0);

        title = headerTable.addCell("End Date", fontBold);

        String strEndDate = m_SessionFiles[m_SessionFiles.length - 1].get("Session", "Run").getString();
        value = headerTable.addCell(strEndDate);
        title.getBorder().getTop().setWidth(0);
        value.getBorder().getTop().setWidth(0);

        headerTable.addRow();
        title = headerTable.addCell("", fontBold);
        value = headerTable.addCell("");
        title.getBorder().getTop().setWidth(0);
        value.getBorder().getTop().setWidth(0);

        title = headerTable.addCell(ReportStrings.getString("pi"), fontBold);
        value = headerTable.addCell("");
        title.getBorder().getTop().setWidth(0);
        value.getBorder().getTop().setWidth(0);

        page.getElements().add(headerTable);

        // Placed at the header table's required width plus 4, so it starts just right of that
        // table at the same height.
        PDFTable table2 = new PDFTable(headerTable.getRequiredWidth() + 4, m_currentHeight, 100f, 310f);
        table2.getCellDefault().setFontSize(6.5f);
        table2.getCellDefault().getBorder().setWidth(fBorderWidth);
        table2.getCellDefault().getBorder().setColor(colBorderColor);
        table2.getCellDefault().setPadding(new PDFCellBounds(PDFCellBounds.Bounds.BOTTOM, 2.3f).asPadding());
        table2.addColumns(new float[] {35f,50f});

        table2.addRow();
        table2.addCell(ReportStrings.getString("protocol"), smallBold);
        table2.addCell("");

        table2.addRow();
        table2.addCell(ReportStrings.getString("capture"), smallBold);
        table2.addCell("");

        table2.addRow();
        table2.addCell(ReportStrings.getString("analysis"), smallBold);
        table2.addCell("");

        page.getElements().add(table2);

        table2.addRow();
        table2.addCell(ReportStrings.getString("hardware"), smallBold);
        table2.addCell("");

        // Only the header table's height moves the page cursor; the side table is placed at the
        // same starting height.
        m_currentHeight += headerTable.getVisibleHeight();

    }

    /**
     * Builds the report for the given sessions and writes it to outFile; an IOException is
     * printed, not rethrown, so the caller gets no failure signal from it.
     */
    public static void generateLongitudinal(Patient pat, ConfigCache[] files, DBFile outFile) {
        LongitudinalReportBuilder2 builder = new LongitudinalReportBuilder2(pat, files);
        try {
            ReportCreatorJava.generateReport(builder, outFile, false);

        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true once standard-task exams are found with at least two distinct exam Date values.
     * Date values compare by exact time, so two exams on one day at different times also count. A
     * file that throws while being read is logged and skipped.
     */
    public static boolean canGenerateLongitudinal(Patient pat) {
        if (pat == null)
            return false;
        // We need standard task exams from at least 2 different dates
        HashSet<Date> examDates = new HashSet<>();

        for (DBFile dbf : pat.getFiles()) {
            try {
                if (dbf.isExamFile() && dbf.getBasicExamInfo().isStandardTask())
                    examDates.add(dbf.getExamDate());

                // Stops scanning as soon as two dates are found, since more files cannot change
                // the result.
                if (examDates.size() >= 2) {
                    break;
                }
            }
            catch (Exception ex) {
                Log.get().warn("Problem reading exam file.", ex);
            }
        }

        return examDates.size() >= 2;
    }

    // TEST
    public static void main(String[] args) throws IOException {
        // Manual test entry point; it returns without generating anything if the temporary
        // directory is missing and cannot be created.
        File tmpRoot = new File("tmp");
        if (!tmpRoot.exists() && !tmpRoot.mkdirs())
            return;

        Patient pat = Database.loadPatient(new File("C:\\Users\\sampleuser\\Documents\\longitudinal data\\SUBJECT_0001"));
        // Every session the patient has is passed in the order getSessions returns it, and that
        // order becomes the table row order.
        List<ConfigCache> alSessions = pat.getSessions();
        ConfigCache[] sessions = alSessions.toArray(new ConfigCache[alSessions.size()]);
        File file = new File("C:\\Users\\sampleuser\\Documents\\longitudinal data\\test\\");
        DBFile dbf = DiskDatabase.convertToDBFileImpl(file);

        generateLongitudinal(pat, sessions, dbf);
    }
}
