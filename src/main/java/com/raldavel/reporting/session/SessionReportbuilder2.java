/*
 * Builds a session PDF report that sums up one patient's standard-task exam scores as a bar chart
 * and a table. The constructor sorts the given exam files into left/right pairs, single exams and
 * Trails A/B parts. It then computes every task's score, plus an inter-limb score for some paired
 * tasks, into two maps that both outputs read. fillInReport draws those scores to the image file
 * tmp2.png and places that image on the page. It then lays out a table grouped into Sensory, Motor
 * and Cognitive rows. The image must be written before it is loaded, and a missing exam shows as
 * N/A in both the chart and the table.
 */
package com.raldavel.reporting.session;

import com.raldavel.analysis.graphing.DrawingCanvas;
import com.raldavel.analysis.graphing.Plot;
import com.raldavel.analysis.graphing.PlotGraphLine;
import com.raldavel.analysis.graphing.PlotLine;
import com.raldavel.analysis.graphing.PlotRect;
import com.raldavel.analysis.graphing.PlotText;
import com.raldavel.analysis.trails.TrailAnalysis;
import com.raldavel.database.DBFile;
import com.raldavel.database.Patient;
import com.raldavel.exam.StandardTaskInfo;
import com.raldavel.normals.ModelRetriever;
import com.raldavel.normals.ReportModelSet;
import com.raldavel.reporting.ReportBuilderBase;
import com.raldavel.reporting.ReportCreatorJava;
import com.raldavel.reporting.pdf.PDFCellBounds;
import com.raldavel.reporting.pdf.PDFProperties;
import com.raldavel.reporting.pdf.PDFTable;
import com.raldavel.reporting.trails.TrailsReportBuilder;
import com.raldavel.util.Arm;
import com.raldavel.util.ConfigCache;
import com.raldavel.util.Log;
import com.cete.dynamicpdf.TextAlign;
import com.cete.dynamicpdf.pageelements.Cell2;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class SessionReportbuilder2 extends ReportBuilderBase
{
    /**
     * Paired exams for arm-specific tasks, with index 0 the left-arm file and index 1 the right;
     * either slot is null when that arm has no exam, and m_vgr, m_rvgr and m_est use the same
     * layout.
     */
    private DBFile[] m_apm;
    private DBFile[]  m_vgr;
    private DBFile[]  m_rvgr;
    private DBFile[]  m_est;
    /**
     * Exams for tasks scored once per session; each holds the first file of its task type, or
     * null.
     */
    private DBFile    m_spatialSpan;
    private DBFile    m_Bob;
    private DBFile    m_OH;
    private DBFile    m_OHA;
    /**
     * Trails A and Trails B parts of trail making, each the first matching file or null.
     */
    private DBFile    m_trailsA;
    private DBFile    m_trailsB;
    /**
     * Session settings, read only for the report title.
     */
    private ConfigCache m_session;

    /**
     * Per-task scores: arm-specific tasks hold {left, right} and all others a single entry. A
     * missing exam is stored as NaN, and the key is still present, because the constructor stores
     * all nine tasks used by the chart and table.
     */
    private HashMap<StandardTaskInfo.TASK,double[]> m_hmScores = new HashMap<>();
    /**
     * Gets entries only for reaching, reverse visual and spasticity, and only when both arms have
     * an exam; an absent key and a NaN value both show as N/A in the IL column.
     */
    private HashMap<StandardTaskInfo.TASK,Double> m_hmScoreIL = new HashMap<>(); // inter-limb scores
    /**
     * Short codes shown in the table's Code column and in the chart's axis labels; every task the
     * report uses has an entry.
     */
    private static HashMap<StandardTaskInfo.TASK,String> hmInitials = new HashMap<>();
    static
    {
        hmInitials.put(StandardTaskInfo.TASK.matching, "APM");
        hmInitials.put(StandardTaskInfo.TASK.reaching, "VGR");
        hmInitials.put(StandardTaskInfo.TASK.ball_on_bar, "BB");
        hmInitials.put(StandardTaskInfo.TASK.visual_reverse, "RVGR");
        hmInitials.put(StandardTaskInfo.TASK.object_hit, "OH");
        hmInitials.put(StandardTaskInfo.TASK.hit_avoid, "OHA");
        hmInitials.put(StandardTaskInfo.TASK.spatial_span,"SS");
        hmInitials.put(StandardTaskInfo.TASK.trail_making, "TM");
        hmInitials.put(StandardTaskInfo.TASK.spasticity, "EST");
    }

    private static List<DBFile> getKSTExams (Patient pat)
    {
        List<DBFile> files = pat.getFiles(DBFile::isExamFile);
        return files.stream().filter(dbFile -> StandardTaskInfo.getStandardTaskType(dbFile) != null).collect(Collectors.toList());
    }

    public static void main(String args[]) throws IOException
    {
        File tmpRoot = new File("tmp");
        if (!tmpRoot.exists())
            if (!tmpRoot.mkdirs())
                return;

        List<File> folders = new ArrayList<>();
        folders.add(new File("E:\\BKIN Data\\Pathologicals\\AA-Combined\\SUBJ_SITE_0001\\"));
    }

    public SessionReportbuilder2(Patient pat, DBFile[] files, ConfigCache session)
    {
        super(pat, files);

        // For each task, find the relevant pair of L/R exam files.  Allow for single exams where the coordinating file from the opposite arm does not exist
        m_apm = getRL(files, StandardTaskInfo.TASK.matching);
        m_vgr = getRL(files, StandardTaskInfo.TASK.reaching);
        m_rvgr = getRL(files, StandardTaskInfo.TASK.visual_reverse);
        m_est = getRL(files, StandardTaskInfo.TASK.spasticity);
        m_spatialSpan = getUni(files, StandardTaskInfo.TASK.spatial_span);
        m_Bob = getUni(files, StandardTaskInfo.TASK.ball_on_bar);
        m_OH = getUni(files, StandardTaskInfo.TASK.object_hit);
        m_OHA = getUni(files, StandardTaskInfo.TASK.hit_avoid);
        // Trail making files are split into A and B by StandardTaskInfo; a file that is neither is
        // left out.
        List<DBFile> trails = Arrays.stream(files).filter(dbFile -> StandardTaskInfo.getStandardTaskType(dbFile) == StandardTaskInfo.TASK.trail_making).collect(Collectors.toList());
        m_trailsA = trails.stream().filter(StandardTaskInfo::isTrailsA).findFirst().orElse(null);
        m_trailsB = trails.stream().filter(StandardTaskInfo::isTrailsB).findFirst().orElse(null);

        m_session = session;

        // Scores are computed once, here, so the chart and the table read the same values. Of the
        // four paired tasks, only matching passes false and so never gets an inter-limb score.
        storeTaskScore(StandardTaskInfo.TASK.object_hit, m_OH);
        storeTaskScore(StandardTaskInfo.TASK.hit_avoid, m_OHA);
        storeTaskScore(StandardTaskInfo.TASK.ball_on_bar, m_Bob);
        storeTaskScore(StandardTaskInfo.TASK.spatial_span, m_spatialSpan);
        storeTaskScore(StandardTaskInfo.TASK.reaching, m_vgr[0], m_vgr[1], true);
        storeTaskScore(StandardTaskInfo.TASK.matching, m_apm[0], m_apm[1], false);
        storeTaskScore(StandardTaskInfo.TASK.visual_reverse, m_rvgr[0], m_rvgr[1], true);
        storeTaskScore(StandardTaskInfo.TASK.spasticity, m_est[0], m_est[1], true);
        storeTMTaskScore();
    }

    /**
     * Builds the report for the given exams and writes it to outFile through ReportCreatorJava; an
     * IOException is printed to standard error and not rethrown.
     */
    public static void generateSessionReport(Patient pat, DBFile[] files, ConfigCache session, DBFile outFile)
    {
        try
        {
            SessionReportbuilder2 builder = new SessionReportbuilder2(pat, files, session);
            ReportCreatorJava.generateReport(builder, outFile, false);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * MANY, because one session report spans exams from both arms and from several tasks.
     */
    @Override
    protected ARM_COUNT getExamArmCount()
    {
        return ARM_COUNT.MANY;
    }

    @Override
    protected double getFractionComplete()
    {
        return Double.NaN;
    }

    /**
     * From all files of the task, picks the first right-arm and first left-arm exam and returns
     * them as {left, right}. A side with no exam stays null, and any further exams of the same arm
     * are ignored.
     */
    private static DBFile[] getRL (DBFile[] files, StandardTaskInfo.TASK task)
    {
        List<DBFile> matching = Arrays.stream(files).filter(dbFile -> StandardTaskInfo.getStandardTaskType(dbFile) == task).collect(Collectors.toList());
        Optional<DBFile> rightAPM = matching.stream().filter(dbFile -> dbFile.getBasicExamInfo().getArm() == Arm.RIGHT).findFirst();
        Optional<DBFile> leftAPM = matching.stream().filter(dbFile -> dbFile.getBasicExamInfo().getArm() == Arm.LEFT).findFirst();

        DBFile[] ret = new DBFile[2];
        rightAPM.ifPresent(dbFile -> ret[1] = dbFile);
        leftAPM.ifPresent(dbFile -> ret[0] = dbFile);
        return ret;
    }

    /**
     * First file of the task type in array order, or null when there is none.
     */
    private static DBFile getUni (DBFile[] files, StandardTaskInfo.TASK task)
    {
        Optional<DBFile> ret =  Arrays.stream(files).filter(dbFile -> StandardTaskInfo.getStandardTaskType(dbFile) == task).findFirst();
        return ret.orElse(null);
    }

    /**
     * The name comes from the Name key of the Session section of the session settings.
     */
    public String getReportTitle()
    {
        return "Session: " + m_session.get("Session", "Name").getString();
    }
    /**
     * The chart is drawn first because addImage loads the tmp2.png that createImageBars writes. If
     * writing the image fails, no image is added and only the table follows.
     */
    public void fillInReport(com.cete.dynamicpdf.Page page)
    {
        try
        {
            createImageBars();
            // Extra gap before the chart; addImage adds 10 more before placing it.
            m_currentHeight += 5;
            addImage(page);
        }
        catch (IOException ex)
        {
            Log.get().error("Error creating session chart image", ex);
        }

        PDFTable table = createResultsTable();
        // Seven columns: Domain, Code, Task type and Protocol, then the L, R and IL scores; the
        // widths total 555.
        table.addColumns(new float[]{50, 35, 175, 175,  40, 40, 40});
        table.alignTable(page, TextAlign.CENTER);

        com.cete.dynamicpdf.pageelements.Row2 row = table.addRow();
        // The first four headings span both header rows, so the second header row needs only its
        // three score cells.
        table.addCell("Domain", PROPERTY_OUTSIDE).setRowSpan(2);
        table.addCell("Code", PROPERTY_OUTSIDE).setRowSpan(2);
        table.addCell("Task type", PROPERTY_OUTSIDE).setRowSpan(2);
        table.addCell("Protocol", PROPERTY_OUTSIDE).setRowSpan(2);
        // The iterator sees only the four cells added so far, so the Task score cell added next
        // keeps a normal border.
        row.getCells().getIterator().forEachRemaining(o -> heavyBorder((Cell2) o));
        table.addCell("Task score", PROPERTY_OUTSIDE).setColumnSpan(3);
        row = table.addRow();
        table.addCell("L", PROPERTY_OUTSIDE);
        table.addCell("R", PROPERTY_OUTSIDE);
        table.addCell("IL", PROPERTY_OUTSIDE);
        row.getCells().getIterator().forEachRemaining(o -> heavyBorder((Cell2) o));
        // Because each domain cell spans its rows, the rows after a domain's first one hold six
        // cells. These are code, task type and protocol, then either L, R and IL or one score cell
        // spanning all three.
        table.addRow();

        // Add tasks
        Cell2 domainCell = table.addCell("Sensory");
        // The row spans, 2 for Sensory, 4 for Motor and 3 for Cognitive, equal the number of task
        // rows added under each domain; if a span and its rows differ, later cells shift into the
        // wrong columns.
        domainCell.setRowSpan(2);
        heavyBorder(domainCell);
        addBilateralScores(table, StandardTaskInfo.TASK.matching, m_apm);
        row = table.addRow();
        // Spasticity is the last Sensory row, so its cells get the heavy bottom border that
        // separates domains.
        addInterLimbScores(table, StandardTaskInfo.TASK.spasticity, m_est);
        row.getCells().getIterator().forEachRemaining(o -> heavyBorder((Cell2) o));
        table.addRow();

        domainCell = table.addCell("Motor");
        domainCell.setRowSpan(4);
        heavyBorder(domainCell);
        addInterLimbScores(table, StandardTaskInfo.TASK.reaching, m_vgr);
        table.addRow();
        addUnilateralScore(table, StandardTaskInfo.TASK.ball_on_bar, m_Bob);
        table.addRow();
        addUnilateralScore(table, StandardTaskInfo.TASK.object_hit, m_OH);
        row = table.addRow();
        addUnilateralScore(table, StandardTaskInfo.TASK.hit_avoid, m_OHA);
        // Hit-avoid closes the Motor group and gets the heavy border; the first Cognitive row is
        // started on the same line.
        row.getCells().getIterator().forEachRemaining(o -> heavyBorder((Cell2) o));        table.addRow();

        table.addCell("Cognitive").setRowSpan(3);
        addInterLimbScores(table, StandardTaskInfo.TASK.visual_reverse, m_rvgr);
        table.addRow();
        addTMTaskScore(table);
        table.addRow();
        addUnilateralScore(table, StandardTaskInfo.TASK.spatial_span, m_spatialSpan);

        page.getElements().add(table);
        // Leaves 15 points of space below the table.
        m_currentHeight += (float) table.getVisibleHeight() + 15;
    }

    protected void addSubjectExamInfo(com.cete.dynamicpdf.Page page, boolean bShowLine)  throws IOException
    {
        // Always passes false for bShowLine, whatever the caller asks.
        super.addSubjectExamInfo(page, false);
    }

    /**
     * Widens only the bottom edge, to 2 points; a null cell is ignored.
     */
    private void heavyBorder(Cell2 cell)
    {
        if (cell != null)
            cell.getBorder().getBottom().setWidth(2f);
    }

    /**
     * Fills code, task name, protocol, L, R and IL for a task scored per arm, taking the protocol
     * name from the left exam when present, else from the right. Scores come from the stored
     * {left, right} array, and a NaN side becomes an N/A cell via addScoreCell. Example: reaching
     * with only a left exam shows its left score, N/A for R and N/A for IL, since no inter-limb
     * score was stored.
     */
    private void addInterLimbScores(PDFTable table, StandardTaskInfo.TASK task, DBFile[] files)
    {
        StandardTaskInfo info = StandardTaskInfo.getTaskInfo(task);

        table.addCell(hmInitials.get(task));
        table.addCell(info.getName());

        if (files[0] != null)
            table.addCell(StandardTaskInfo.getTaskInfo(task).getProtocolTranslatedName(files[0]));
        else if (files[1] != null)
            table.addCell(StandardTaskInfo.getTaskInfo(task).getProtocolTranslatedName(files[1]));
        else
        {
            // No exam for the task: protocol, L, R and IL are all N/A.
            table.addCell("", PROPERTY_NA);
            table.addCell("", PROPERTY_NA);
            table.addCell("", PROPERTY_NA);
            table.addCell("", PROPERTY_NA);
            return;
        }

        double[] scores = m_hmScores.get(task);
        for(double score: scores)
            addScoreCell(table, score);

        if ((m_hmScoreIL.containsKey(task)) && (!Double.isNaN(m_hmScoreIL.get(task))))
            addScoreCell(table, m_hmScoreIL.get(task));
        else
            table.addCell("", PROPERTY_NA);
    }

    /**
     * Same layout as addInterLimbScores, except that the IL column is always N/A; it is used for
     * matching, which is stored without an inter-limb score.
     */
    private void addBilateralScores(PDFTable table, StandardTaskInfo.TASK task, DBFile[] files)
    {
        StandardTaskInfo info = StandardTaskInfo.getTaskInfo(task);

        table.addCell(hmInitials.get(task));
        table.addCell(info.getName());

        if (files[0] != null)
            table.addCell(StandardTaskInfo.getTaskInfo(task).getProtocolTranslatedName(files[0]));
        else if (files[1] != null)
            table.addCell(StandardTaskInfo.getTaskInfo(task).getProtocolTranslatedName(files[1]));
        else
        {
            // No exam for the task: protocol, L, R and IL are all N/A.
            table.addCell("", PROPERTY_NA);
            table.addCell("", PROPERTY_NA);
            table.addCell("", PROPERTY_NA);
            table.addCell("", PROPERTY_NA);
            return;
        }

        double[] scores = m_hmScores.get(task);
        for(double score: scores)
            addScoreCell(table, score);

        table.addCell("",  PROPERTY_NA);
    }

    /**
     * The single score cell spans the L, R and IL columns. With no exam, the protocol is N/A and
     * the stored score is NaN, so the spanning cell is N/A as well.
     */
    private void addUnilateralScore(PDFTable table, StandardTaskInfo.TASK task, DBFile file)
    {
        StandardTaskInfo info = StandardTaskInfo.getTaskInfo(task);

        table.addCell(hmInitials.get(task));
        table.addCell(info.getName());

        if (file == null)
        {
            table.addCell("", PROPERTY_NA);
        }
        else
            table.addCell(info.getProtocolTranslatedName(file));

        // Index 0 exists because the constructor stores each single-score task, at least as {NaN}.
        double score =  m_hmScores.get(task)[0];
        Cell2 cell2 = addScoreCell(table, score);
        cell2.setColumnSpan(3);
    }

    /**
     * Stores a one-entry array holding the first value from getTaskScoreAndPercentile. That value
     * is computed against the normal models retrieved for this file and its analysis results, and
     * a null file stores {NaN}.
     */
    private void storeTaskScore(StandardTaskInfo.TASK task, DBFile file)
    {
        if (file == null)
        {
            m_hmScores.put(task, new double[]{Double.NaN});
            return;
        }

        ReportModelSet normalSet = ModelRetriever.getModelsForReport(file, getSource(file).getAnalysisResults());
        double taskScores[] = getTaskScoreAndPercentile(normalSet, getSource(file));
        m_hmScores.put(task, new double[]{taskScores[0]});
    }

    /**
     * Stores {left, right} with NaN for a side that has no exam. When bInterLimb is set and both
     * sides exist, it also stores an inter-limb score in m_hmScoreIL.
     */
    private void storeTaskScore(StandardTaskInfo.TASK task, DBFile fileLeft, DBFile fileRight, boolean bInterLimb)
    {
        float left = Float.NaN, right = Float.NaN;
        double interLimbScore;

        ReportSourceInfo leftRSI = null, rightRSI = null;

        if (fileLeft != null)
        {
            leftRSI = getSource(fileLeft);
            ReportModelSet normalSet = ModelRetriever.getModelsForReport(fileLeft, leftRSI.getAnalysisResults());
            double taskScores[] = getTaskScoreAndPercentile(normalSet, getSource(fileLeft));
            // left and right are floats, so each score is narrowed to float precision before being
            // stored as a double.
            left = (float) taskScores[0];
        }

        if (fileRight != null)
        {
            rightRSI = getSource(fileRight);
            ReportModelSet normalSet = ModelRetriever.getModelsForReport(fileRight, rightRSI.getAnalysisResults());
            double taskScores[] = getTaskScoreAndPercentile(normalSet, getSource(fileRight));
            right = (float)  taskScores[0];
        }

        // The inter-limb models are looked up from the right exam, and the right source is passed
        // before the left; a task with only one arm gets no IL entry at all.
        if ((bInterLimb) && (fileLeft != null) && (fileRight != null))
        {
            ReportModelSet normalSetInterLimb = ModelRetriever.getInterLimbModelsForReport(fileRight, rightRSI.getAnalysisResults());
            interLimbScore = getILTaskScoreAndPercentile(normalSetInterLimb,rightRSI, leftRSI)[0];
            m_hmScoreIL.put(task, interLimbScore);
        }

        m_hmScores.put(task, new double[]{left,right});
    }

    private void storeTMTaskScore()
    {
        // With neither Trails part present, the task is stored as {NaN}, like other missing single
        // exams.
        if ((m_trailsA == null) && (m_trailsB == null))
        {
            m_hmScores.put(StandardTaskInfo.TASK.trail_making, new double[]{Double.NaN});
            return;
        }

        // Use report builder class
        TrailsReportBuilder tmReport = new TrailsReportBuilder(m_patient, new DBFile[]{m_trailsA, m_trailsB});
        // Normals must be prepared before the trail info map is read. The builder receives both
        // parts, either of which may be null, and only the first of its task scores is kept.
        tmReport.prepareReportNormals();
        HashMap<TrailAnalysis.TRAIL_TYPE, TrailsReportBuilder.TrailInfo> hmTrailInfo = tmReport.getTrailInfoMap();
        double[] scores = TrailsReportBuilder.getTaskScores(hmTrailInfo);
        m_hmScores.put(StandardTaskInfo.TASK.trail_making, new double[]{scores[0]});
    }

    /**
     * Trail making can come from Trails A, B or both; with both, the protocol cell lists the two
     * protocol names on separate lines. The score cell spans the three score columns, as for other
     * single-score tasks.
     */
    private void addTMTaskScore(PDFTable table)
    {
        StandardTaskInfo info = StandardTaskInfo.getTaskInfo(StandardTaskInfo.TASK.trail_making);

        table.addCell(hmInitials.get(StandardTaskInfo.TASK.trail_making));
        table.addCell(info.getName());

        if ((m_trailsA == null) && (m_trailsB == null))
        {
            table.addCell("", PROPERTY_NA);
            // The N/A score cell spans L, R and IL, keeping this row at six cells like the others.
            table.addCell("", PROPERTY_NA).setColumnSpan(3);
            return;
        }

        if ((m_trailsA != null) && (m_trailsB != null))
            table.addCell(info.getProtocolTranslatedName(m_trailsA) + "\n" + info.getProtocolTranslatedName(m_trailsB));
        else if (m_trailsA != null)
            table.addCell(info.getProtocolTranslatedName(m_trailsA));
        else
            table.addCell(info.getProtocolTranslatedName(m_trailsB));

        Cell2 cell2 = addScoreCell(table, m_hmScores.get(StandardTaskInfo.TASK.trail_making)[0]);
        cell2.setColumnSpan(3);
    }

    /**
     * Returns the added cell so that callers can set a column span. NaN gives an empty N/A cell;
     * any other score is printed with two decimals, for example 1.5 as "1.50", and uses the
     * outside style when ReportModelSet.isTaskScoreHigh flags it.
     */
    private Cell2 addScoreCell(PDFTable table, double score)
    {
        if (Double.isNaN(score))
            return table.addCell("",  PROPERTY_NA);

        PDFProperties cellProps = PROPERTY_NORMAL;
        if (ReportModelSet.isTaskScoreHigh(score))
            cellProps = PROPERTY_OUTSIDE;

        Cell2  ret = table.addCell(String.format("%.2f", score), cellProps);
        ret.setAlign(TextAlign.CENTER);
        return ret;
    }

    /**
     * Places tmp2.png, scaled to 60%, centred in a borderless one-column table 510 wide at x 45,
     * then moves m_currentHeight past it. The file must already exist, so this runs after
     * createImageBars.
     */
    private void addImage(com.cete.dynamicpdf.Page page)
    {
        try
        {
            m_currentHeight += 10;

            // Single-column table so the image can be centered on the page
            float tableWidth = 510.0f;
            float xOffset = 45;

            PDFTable imageTable = new PDFTable(xOffset, m_currentHeight, tableWidth, 500);
            imageTable.setBorderWidth(0);
            imageTable.addColumns(new float[]{imageTable.getWidth()});
            imageTable.addRow();

            float imagePadding = 5;

            com.cete.dynamicpdf.pageelements.Image imageA = new com.cete.dynamicpdf.pageelements.Image("tmp2.png",1, 0);
            imageA.setScaleX(0.6f);
            imageA.setScaleY(0.6f);

            imageTable.addCell(imageA, new PDFProperties().padding(new PDFCellBounds(imagePadding).asPadding())).setAlign(TextAlign.CENTER);

            page.getElements().add(imageTable);
            m_currentHeight +=  (float) imageTable.getVisibleHeight() + 15;
        }
        catch (IOException ex)
        {
            Log.get().error("Error adding BOB image to report", ex);
        }
    }

    /**
     * Draws the stored scores as a 1000 by 400 pixel bar chart and writes it to tmp2.png. The X
     * range 0 to 1 is cut into 13 equal columns: two each for matching, spasticity, reaching and
     * reverse visual, and one each for the five single-score tasks. They come in the order below,
     * which matches the table rows.
     */
    private void createImageBars() throws IOException
    {
        // add the bar graphs
        int width = 1000, height = 400;
        DrawingCanvas canvas = new DrawingCanvas();
        Plot plot = new Plot(new Rectangle2D.Double(0.1, 0.01, 0.8, 0.78));
        plot.setBorderWidth(0.001);

        // barBorder leaves a tenth of a column empty on each side of a bar.
        float barWidth = 1.0f/13.0f;
        float xBar = 0;
        // Bars are clipped at 6, and the Y range runs to 7 so that the band from 6 to 7 holds the
        // domain headings.
        float maxScore = 6;
        float barBorder = barWidth/10f;

        List<StandardTaskInfo.TASK> order = new ArrayList<>();
        order.add(StandardTaskInfo.TASK.matching);
        order.add(StandardTaskInfo.TASK.spasticity);
        order.add(StandardTaskInfo.TASK.reaching);
        order.add(StandardTaskInfo.TASK.ball_on_bar);
        order.add(StandardTaskInfo.TASK.object_hit);
        order.add(StandardTaskInfo.TASK.hit_avoid);
        order.add(StandardTaskInfo.TASK.visual_reverse);
        order.add(StandardTaskInfo.TASK.trail_making);
        order.add(StandardTaskInfo.TASK.spatial_span);

        plot.setRealYLimits(0, maxScore+1);
        plot.setRealXLimits(0, 1);

        for(StandardTaskInfo.TASK task: order)
        {
            if (m_hmScores.get(task) == null)
            {
                // save column for missing task
                xBar += barWidth;
                continue;
            }

            double[] scores = m_hmScores.get(task);

            // Add tick for task name
            if (scores.length == 1)
                plot.addXAxisTick(new PlotText(hmInitials.get(task), new Point2D.Double(xBar + barWidth/2.0, 0 - 0.07), 0.06, -45, Color.black));

            // Each score takes one column, left before right for per-arm tasks. xBar moves one
            // column in both branches, so later tasks keep their places even when a score is
            // missing.
            for (int n = 0; n < scores.length; n++)
            {
                double score = scores[n];

                // A missing score draws N/A text at the bottom of its column instead of a bar;
                // per-arm tasks still get their L or R label.
                if (Double.isNaN(score))
                {
                    plot.add(new PlotText("N/A", new Point2D.Double(xBar+barWidth/2.0, 0.03),0.06));
                    if (scores.length >= 2)
                        plot.addXAxisTick(new PlotText(String.format("%s (%s)", hmInitials.get(task), n == 0 ? "L" : "R"), new Point2D.Double((xBar + barWidth / 2.0) - 0.04, 0 - 0.11), 0.06, -45, Color.black));
                    xBar += barWidth;
                }
                else
                {
                    // Example: a score of 7.4 draws a bar of height 6 and, because it is above 6,
                    // prints "7.4" in a white box near the top.
                    boolean bAddNumber = (score>maxScore);
                    double barScore = Math.min(score, maxScore);

                    // Bars at or below 1.96 stay white; above that the grey level falls as the
                    // score rises. For example, 3 gives 1 - 3/6*0.6 = 0.7, and a clipped 6 gives
                    // 0.4.
                    float color = (barScore <=1.96f) ? 1 : (float) (1- (barScore/maxScore*0.6f));
                    Color fill = new Color(color, color, color);
                    PlotRect bar = new PlotRect(xBar+barBorder, 0, barWidth-barBorder*2.0f, barScore, fill, Color.BLACK, 0.002, false);
                    plot.add(bar);

                    if (bAddNumber)
                    {
                        // Bar is clipped at maxScore: show the actual score in a white box near the top
                        plot.add(new PlotRect(new Point2D.Double(xBar + barWidth / 2f, maxScore - 0.35), barWidth * 0.7, 0.45, Color.WHITE, null, 0.0, false));
                        // Turns the real height maxScore - 0.35 into a fraction of the Y range: (6
                        // - 0.35) / 7 ≈ 0.81.
                        double yLoc = ((maxScore - 0.35)/plot.getRealYLimits()[1]);
                        plot.add(new PlotText(String.format("%.1f",score),  new Point2D.Double(xBar + barWidth / 2f, yLoc), 0.06, 0, Color.BLACK));
                    }

                    // Add L/R labels for tasks with a score per arm
                    if (scores.length >= 2)
                    {
                        String arm = n == 0 ? "L" : "R";
                        String txt = String.format("%s (%s)", hmInitials.get(task), arm);
                        plot.addXAxisTick(new PlotText(txt, new Point2D.Double((xBar + barWidth / 2.0) - 0.04, 0 - 0.11), 0.06, -45, Color.black));
                    }

                    xBar += barWidth;
                }
            }
        }

        // Domain separator lines and the header band at the top
        plot.add(new PlotLine(new Line2D.Double(barWidth*4, 0, barWidth*4, 1), 0.001, Color.gray));
        // Lines after column 4 and column 9 separate Sensory (APM, EST), Motor (VGR, BB, OH, OHA)
        // and Cognitive (RVGR, TM, SS); these positions depend on the bar order above.
        plot.add(new PlotLine(new Line2D.Double(barWidth*9, 0, barWidth*9, 1), 0.001, Color.gray));
        // The horizontal line sits at 6/7 ≈ 0.857 of the height, the base of the heading band,
        // which matches a real score of 6.
        plot.add(new PlotLine(new Line2D.Double(0, 1.0f/(maxScore+1.0f)*maxScore, 1.0, 1.0f/(maxScore+1.0f)*maxScore), 0.001, Color.gray));

        plot.add(new PlotRect(0.0, maxScore, barWidth*4, 1, null, null, 0,false));
        plot.add(new PlotRect(barWidth*4, maxScore, barWidth*9, 1, null, null, 0,false));
        plot.add(new PlotRect(barWidth*9, maxScore, barWidth*13, 1, null, null, 0,false));
        // Each heading is centred over its domain: 2 is the middle of columns 0 to 4, 6.5 of
        // columns 4 to 9, and 11 of columns 9 to 13.
        plot.add(new PlotText("Sensory", new Point2D.Double(barWidth*2, 0.94), 0.09));
        plot.add(new PlotText("Motor", new Point2D.Double(barWidth*6.5, 0.94), 0.09));
        plot.add(new PlotText("Cognitive", new Point2D.Double(barWidth*11, 0.94), 0.09));

        plot.setBorder(Plot.SIDE.TOP, 0.0);

        // plot cutoff line
        BasicStroke stroke = new BasicStroke(0.002f,
                BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND, 1.0f, new float[]{6f,6f},1f);
        // Dashed line at a task score of 1.96, the same level at or below which bars stay white.
        plot.add(new PlotGraphLine(new double[]{0,1}, new double[]{1.96,1.96}, stroke, Color.black));

        // Labelled ticks at 2, 4 and 6 on both sides; 7 gets no tick because the loop stops at
        // maxScore.
        for(int n = 2; n <= maxScore; n+=2)
            plot.addYAxisTick(n, 0.01, 0.03, new Plot.SIDE[]{Plot.SIDE.RIGHT, Plot.SIDE.LEFT}, Integer.toString(n), 0.07);
        plot.setYTitle("Task score",0.1,0.065);

        canvas.add(plot);

        // convert to image
        BufferedImage bi = canvas.createImage(width,height);
        // Overwrites tmp2.png in the working directory on each call; addImage reads it back by the
        // same relative name.
        ImageIO.write(bi, "png", new File("tmp2.png"));

    }

    /**
     * Finds the source info in m_results for this exam by comparing files with equals; returns
     * null when none matches.
     */
    private ReportSourceInfo getSource(DBFile dbf)
    {
        return m_results.getSourceInfo().stream().filter(rsi -> rsi.getFile().equals(dbf)).findFirst().orElse(null);
    }
}
