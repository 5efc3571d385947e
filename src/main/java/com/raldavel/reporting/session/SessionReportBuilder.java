/*
 * Builds a two-column PDF session report from a patient's standard-exam files, and separately
 * draws a demo triangle chart with grey-shaded score boxes. The constructor sorts the given files
 * by task into fields: left/right pairs for two-arm tasks (slot 0 left, slot 1 right) and single
 * files for the others. Each add method reads analysis images through the m_results source info
 * and scales them to a width derived from m_bodyWidth. It lays them out in a nested PDFTable and
 * appends that table to the outer table's current row, so a row must already exist. On an
 * IOException most of these methods log the error and append nothing. The main, createImage and
 * createImage2 methods use only hard-coded scores, write a PNG to the working directory and open
 * it in the desktop viewer.
 */
package com.raldavel.reporting.session;

import com.raldavel.analysis.Analyzer;
import com.raldavel.analysis.graphing.DrawingCanvas;
import com.raldavel.analysis.graphing.PlotPolygon;
import com.raldavel.analysis.graphing.PlotRect;
import com.raldavel.analysis.graphing.PlotText;
import com.raldavel.analysis.graphing.PlotTriangle;
import com.raldavel.analysis.trails.TrailAnalysis;
import com.raldavel.database.DBFile;
import com.raldavel.database.Patient;
import com.raldavel.exam.StandardTaskInfo;
import com.raldavel.reporting.ReportBuilderBase;
import com.raldavel.reporting.pdf.PDFCellBounds;
import com.raldavel.reporting.pdf.PDFProperties;
import com.raldavel.reporting.pdf.PDFTable;
import com.raldavel.resources.ReportStrings;
import com.raldavel.util.Arm;
import com.raldavel.util.Log;
import com.cete.dynamicpdf.Page;
import com.cete.dynamicpdf.RgbColor;
import com.cete.dynamicpdf.TextAlign;
import com.cete.dynamicpdf.VAlign;
import com.cete.dynamicpdf.pageelements.Cell2;
import com.cete.dynamicpdf.pageelements.Image;
import com.cete.dynamicpdf.pageelements.Row2;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.GradientPaint;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * Generates a report for a standard exam.
 */
public class SessionReportBuilder extends ReportBuilderBase {

    /**
     * Size 8 centered bold properties, used for the heading rows of the image tables.
     */
    PDFProperties BOLD_SMALL = PROPERTY_BOLD.getClone().fontSize(8).textAlign(TextAlign.CENTER);
    /**
     * Size 4.5 centered bold properties, used for the per-hand sub-labels and the object-hit
     * legend cells.
     */
    PDFProperties BOLD_TINY = PROPERTY_BOLD.getClone().fontSize(4.5f).textAlign(TextAlign.CENTER);
    /**
     * Two-slot arrays filled by getRL: index 0 holds the left-arm file, index 1 the right-arm
     * file, and either slot is null when no such file was given.
     */
    DBFile[] m_apm;
    DBFile[] m_vgr;
    DBFile[] m_rvgr;
    DBFile[] m_est;
    /**
     * Single files from getUni, each null when the session has no file of that task.
     */
    DBFile m_spatialSpan;
    DBFile m_Bob;
    DBFile m_OH;
    DBFile m_OHA;
    /**
     * Trail-making files split by isTrailsA and isTrailsB, each null when that variant is absent.
     */
    DBFile m_trailsA;
    DBFile m_trailsB;

    /**
     * Renders only the shaded variant of the demo chart.
     */
    public static void main(String[] args) throws IOException {
        createImage2();
    }

    /**
     * Draws the triangle with corner titles, task labels and fixed demo scores, writes it to
     * tmp.png and opens it; Desktop.getDesktop() throws UnsupportedOperationException where
     * desktop support is unavailable.
     */
    static void createImage() throws IOException {
        DrawingCanvas canvas = new DrawingCanvas();
        canvas.add(new PlotTriangle(new Point2D.Float(0.5f, 0.5f), 0.8, 0.8, Math.PI, null, Color.BLACK, 0.002, false));

        // Corner titles sit outside the triangle, and each task label below has its score box or
        // box pair placed 0.05 lower.
        canvas.add(new PlotText("Cognitive", new Point2D.Double(0.5, 0.07), 0.07));
        canvas.add(new PlotText("Sensory", new Point2D.Double(0.12, 0.95), 0.07));
        canvas.add(new PlotText("Motor", new Point2D.Double(0.9, 0.95), 0.07));

        canvas.add(new PlotText("APM", new Point2D.Double(0.2, 0.8), 0.04));
        // addScores draws two side-by-side boxes for the two-arm tasks, while addScore draws one
        // box for the single tasks.
        addScores(canvas, 1.35f, 3f, 0.2, 0.85);

        canvas.add(new PlotText("VGR", new Point2D.Double(0.8, 0.8), 0.04));
        addScores(canvas, 0.35f, 0.4f, 0.8, 0.85);

        canvas.add(new PlotText("BOB", new Point2D.Double(0.45, 0.8), 0.04));
        addScore(canvas, 2.5f, 0.45, 0.85);

        canvas.add(new PlotText("RVGR", new Point2D.Double(0.5, 0.6), 0.04));
        addScores(canvas, 1.35f, 2.4f, 0.5, 0.65);

        canvas.add(new PlotText("OH", new Point2D.Double(0.7, 0.6), 0.04));
        addScore(canvas, 1.5f, 0.7, 0.65);
        canvas.add(new PlotText("OHA", new Point2D.Double(0.6, 0.4), 0.04));
        addScore(canvas, 2.5f, 0.6, 0.45);

        canvas.add(new PlotText("SS", new Point2D.Double(0.4, 0.4), 0.04));
        addScore(canvas, 3.5f, 0.4, 0.45);

        canvas.add(new PlotText("TM", new Point2D.Double(0.5, 0.2), 0.04));
        addScore(canvas, 3.5f, 0.5, 0.25);

        // Rendered at 1200 by 1000 pixels.
        BufferedImage bi = canvas.createImage(1200, 1000);
        ImageIO.write(bi, "png", new File("tmp.png"));
        Desktop.getDesktop().open(new File("tmp.png"));
    }

    /**
     * Draws the same chart as createImage, but first fills three quadrilaterals. They meet at
     * (0.5, 0.6) and each reach toward one corner title, shaded from white at the shared point to
     * a darker grey at the corner. Output goes to tmp2.png.
     */
    static void createImage2() throws IOException {
        DrawingCanvas canvas = new DrawingCanvas();
        canvas.add(new PlotTriangle(new Point2D.Float(0.5f, 0.5f), 0.8, 0.8, Math.PI, null, Color.BLACK, 0.002, false));

        canvas.add(new PlotText("Cognitive", new Point2D.Double(0.5, 0.07), 0.07));
        canvas.add(new PlotText("Sensory", new Point2D.Double(0.12, 0.95), 0.07));
        canvas.add(new PlotText("Motor", new Point2D.Double(0.9, 0.95), 0.07));

        // Region toward the Motor title, fading to 0.8 grey, the lightest of the three.
        GeneralPath gp = new GeneralPath();
        gp.moveTo(0.5, 0.6);
        gp.lineTo(0.7, 0.5);
        gp.lineTo(0.9, 0.9);
        gp.lineTo(0.5, 0.9);
        gp.closePath();

        PlotPolygon poly = new PlotPolygon(gp, null, null, 0.01);
        poly.setPainter(new GradientPaint(new Point2D.Double(0.5, 0.6), new Color(1.0f, 1.0f, 1.0f),
                new Point2D.Double(0.9, 0.9), new Color(0.8f, 0.8f, 0.8f)));
        canvas.add(poly);

        // Region toward the Sensory title, fading to 0.5 grey.
        gp = new GeneralPath();
        gp.moveTo(0.5, 0.6);
        gp.lineTo(0.3, 0.5);
        gp.lineTo(0.1, 0.9);
        gp.lineTo(0.5, 0.9);
        gp.closePath();

        poly = new PlotPolygon(gp, null, null, 0.01);
        poly.setPainter(new GradientPaint(new Point2D.Double(0.5, 0.6), new Color(1.0f, 1.0f, 1.0f),
                new Point2D.Double(0.1, 0.9), new Color(0.5f, 0.5f, 0.5f)));
        canvas.add(poly);

        // Region toward the Cognitive title, fading to 0.2 grey, the darkest of the three.
        gp = new GeneralPath();
        gp.moveTo(0.5, 0.6);
        gp.lineTo(0.3, 0.5);
        gp.lineTo(0.5, 0.1);
        gp.lineTo(0.7, 0.5);
        gp.closePath();

        poly = new PlotPolygon(gp, null, null, 0.01);
        poly.setPainter(new GradientPaint(new Point2D.Double(0.5, 0.6), new Color(1.0f, 1.0f, 1.0f),
                new Point2D.Double(0.5, 0.1), new Color(0.2f, 0.2f, 0.2f)));
        canvas.add(poly);

        canvas.add(new PlotText("APM", new Point2D.Double(0.2, 0.8), 0.04));
        addScores(canvas, 1.35f, 3f, 0.2, 0.85);

        canvas.add(new PlotText("VGR", new Point2D.Double(0.8, 0.8), 0.04));
        addScores(canvas, 0.35f, 0.4f, 0.8, 0.85);

        canvas.add(new PlotText("BOB", new Point2D.Double(0.45, 0.8), 0.04));
        addScore(canvas, 2.5f, 0.45, 0.85);

        canvas.add(new PlotText("RVGR", new Point2D.Double(0.5, 0.6), 0.04));
        addScores(canvas, 1.35f, 2.4f, 0.5, 0.65);

        canvas.add(new PlotText("OH", new Point2D.Double(0.7, 0.6), 0.04));
        addScore(canvas, 1.5f, 0.7, 0.65);
        canvas.add(new PlotText("OHA", new Point2D.Double(0.6, 0.4), 0.04));
        addScore(canvas, 2.5f, 0.6, 0.45);

        canvas.add(new PlotText("SS", new Point2D.Double(0.4, 0.4), 0.04));
        addScore(canvas, 3.5f, 0.4, 0.45);

        canvas.add(new PlotText("TM", new Point2D.Double(0.5, 0.2), 0.04));
        addScore(canvas, 3.5f, 0.5, 0.25);

        BufferedImage bi = canvas.createImage(1200, 1000);
        ImageIO.write(bi, "png", new File("tmp2.png"));
        Desktop.getDesktop().open(new File("tmp2.png"));
    }

    /**
     * Draws one box whose grey level falls linearly with the score, clamped at 0.4 above 1.96, and
     * writes the score on it.
     */
    static void addScore(DrawingCanvas canvas, float score, double x, double y) {
        // For example, 0.98 gives 1 - 0.6 * 0.5 = 0.7 and 1.96 gives exactly 0.4, while 3.5 takes
        // the clamp at 0.4. A negative score gives a component above 1, which java.awt.Color
        // rejects with IllegalArgumentException.
        float ff = score > 1.96 ? 0.4f : 1 - 0.6f * (score / 1.96f);
        Color fill = new Color(ff, ff, ff);
        canvas.add(new PlotRect(new Point2D.Double(x, y), 0.06, 0.05, fill, Color.BLACK, 0.001, false));
        // One decimal place, so 2.5 prints as 2.5.
        canvas.add(new PlotText(String.format("%.1f", score), new Point2D.Double(x, y), 0.04));
    }

    /**
     * Puts the boxes 0.03 either side of x, so their anchors are 0.06 apart, the same as the box
     * width addScore uses. score1 goes on the left and score2 on the right.
     */
    static void addScores(DrawingCanvas canvas, float score1, float score2, double x, double y) {
        addScore(canvas, score1, x - 0.03, y);
        addScore(canvas, score2, x + 0.03, y);
    }

    /**
     * Sorts the session files by task: arm-specific tasks get left/right pairs and the other tasks
     * get their first matching file.
     */
    public SessionReportBuilder(Patient pat, DBFile[] files) {
        super(pat, files);
        m_apm = getRL(files, StandardTaskInfo.TASK.matching);
        m_vgr = getRL(files, StandardTaskInfo.TASK.reaching);
        m_rvgr = getRL(files, StandardTaskInfo.TASK.visual_reverse);
        m_est = getRL(files, StandardTaskInfo.TASK.spasticity);
        m_spatialSpan = getUni(files, StandardTaskInfo.TASK.spatial_span);
        m_Bob = getUni(files, StandardTaskInfo.TASK.ball_on_bar);
        m_OH = getUni(files, StandardTaskInfo.TASK.object_hit);
        m_OHA = getUni(files, StandardTaskInfo.TASK.hit_avoid);

        // Trail-making files are gathered first because the A and B variants share one task type
        // and are told apart only by isTrailsA and isTrailsB.
        List<DBFile> trails = Arrays.stream(files).filter(
                dbFile -> StandardTaskInfo.isTaskType(dbFile, StandardTaskInfo.TASK.trail_making)).
                collect(Collectors.toList());
        // When several files match a variant, the earliest in the array wins.
        m_trailsA = trails.stream().filter(StandardTaskInfo::isTrailsA).findFirst().orElse(null);
        m_trailsB = trails.stream().filter(StandardTaskInfo::isTrailsB).findFirst().orElse(null);
    }

    /**
     * Returns a new two-slot array. Slot 0 gets the first left-arm file of the task and slot 1 the
     * first right-arm file, with null where none exists. Files whose arm is neither value are
     * ignored.
     */
    DBFile[] getRL(DBFile[] files, StandardTaskInfo.TASK task) {
        List<DBFile> matching = Arrays.stream(files).filter(
                dbFile -> StandardTaskInfo.isTaskType(dbFile, task)).
                collect(Collectors.toList());
        Optional<DBFile> rightAPM = matching.stream().filter(dbFile -> dbFile.getBasicExamInfo().getArm() == Arm.RIGHT).
                findFirst();
        Optional<DBFile> leftAPM = matching.stream().filter(dbFile -> dbFile.getBasicExamInfo().getArm() == Arm.LEFT).
                findFirst();
        DBFile[] ret = new DBFile[2];
        rightAPM.ifPresent(dbFile -> ret[1] = dbFile);
        leftAPM.ifPresent(dbFile -> ret[0] = dbFile);
        return ret;
    }

    /**
     * First file of the task in array order, or null when none matches.
     */
    DBFile getUni(DBFile[] files, StandardTaskInfo.TASK task) {
        Optional<DBFile> ret = Arrays.stream(files).filter(
                dbFile -> StandardTaskInfo.isTaskType(dbFile, task)).
                findFirst();
        return ret.orElse(null);
    }

    @Override
    public void fillInReport(Page page) {

        // Adds 5 units of space above the results table.
        m_currentHeight += 5;

        // Results
        PDFTable table = createResultsTable();
        // Two equal columns; half the body width is also the base for the nested image table
        // widths below.
        table.addColumns(new float[] { m_bodyWidth / 2, m_bodyWidth / 2 });
        table.alignTable(page, TextAlign.CENTER);

        table.addRow();
    }

    /**
     * Builds the matching-task block: headings per arm, a row of the two arm images each spanning
     * two columns, and a row of four tiny sub-labels. It then appends the block to the outer
     * table's current row.
     */
    void addAPM(PDFTable table) {
        try {
            // With m_bodyWidth 500, tableWidth is 237.5 and imageWidth 92.625. The lead column
            // (0.2 of the width) and the four data columns (47.5 each) then fill the 237.5
            // exactly.
            float tableWidth = (m_bodyWidth / 2) * 0.95f;
            float imageWidth = tableWidth * 0.78f / 2;

            // Images are already scaled to imageWidth and keyed by arm; an arm with no file is
            // absent from the map.
            HashMap<Arm, Image> hmArms = getArmImages(StandardTaskInfo.TASK.matching, imageWidth);
            PDFTable imageTable = new PDFTable(0, 0, tableWidth, 100);
            float colWidth = tableWidth / 5;
            imageTable.addColumns(new float[] { tableWidth * 0.2f, colWidth,
                                                colWidth, colWidth, colWidth });
            imageTable.addRow();
            imageTable.addCells(new String[] { "", ReportStrings.getString("match.left.image"),
                                               ReportStrings.getString("match.right.image") }, BOLD_SMALL.getClone()
                                                                                                         .textAlign(TextAlign.CENTER));
            // Heading cells 1 and 2 each cover two columns, so each heading sits over one arm's
            // pair of sub-label columns.
            imageTable.getCurrentRow().getCells().getCell2(1).setColumnSpan(2);
            imageTable.getCurrentRow().getCells().getCell2(2).setColumnSpan(2);

            // Both image cells get the same padding bounds and a colspan of 2.
            PDFProperties imagePropertiesA = new PDFProperties().colspan(2).padding(
                    new PDFCellBounds(2, 3, 18, 0).asPadding()).textAlign(TextAlign.CENTER);
            PDFProperties imagePropertiesB = new PDFProperties().colspan(2).padding(
                    new PDFCellBounds(2, 3, 18, 0).asPadding()).textAlign(TextAlign.CENTER);
            imageTable.addRow();
            Cell2 leftCell = imageTable.addCell("", imagePropertiesA);
            Cell2 rightCell = imageTable.addCell("", imagePropertiesB);
            // A cell keeps its empty string when that arm's image is missing.
            if (hmArms.containsKey(Arm.RIGHT)) {
                rightCell.setElement(hmArms.get(Arm.RIGHT));
            }
            if (hmArms.containsKey(Arm.LEFT)) {
                leftCell.setElement(hmArms.get(Arm.LEFT));
            }

            imageTable.addRow();
            // Sub-labels run left-left, left-right, right-left, right-right, matching the two
            // headings above them.
            imageTable.addCells(new String[] { "", ReportStrings.getString("match.left.left.image"),
                                               ReportStrings.getString("match.left.right.image"),
                                               ReportStrings.getString("match.right.left.image"),
                                               ReportStrings.getString("match.right.right.image") },

                                BOLD_TINY.getClone().textAlign(TextAlign.CENTER));
            // The starting height of 100 is replaced by the height the content needs plus a 5-unit
            // margin.
            imageTable.setHeight(imageTable.getRequiredHeight() + 5);
            table.getCurrentRow().getCells().add(imageTable).setAlign(TextAlign.CENTER);

        } catch (IOException ex) {
            // The error is logged and no block is appended to the outer row.
            Log.get().error("Error adding Matching image to report", ex);
        }
    }

    /**
     * Builds a block for any two-arm task type: headings over two arm columns and one row with
     * both arm images. scale is the share of half the body width the block may use.
     */
    public void addVGR(PDFTable table, StandardTaskInfo.TASK type, float scale) {
        try {
            float tableWidth = (m_bodyWidth / 2) * scale;
            // Columns take 0.3, 0.35 and 0.35 of tableWidth, filling it exactly. For example,
            // scale 0.95 and body width 500 give a 237.5-wide table with 83.125-wide images.
            float imageWidth = tableWidth * 0.7f / 2;

            HashMap<Arm, Image> hmArms = getArmImages(type, imageWidth);
            PDFTable imageTable = new PDFTable(0, 0, tableWidth, 100);
            imageTable.addColumns(new float[] { tableWidth * 0.3f, imageWidth, imageWidth });
            imageTable.addRow();
            imageTable.addCells(new String[] { "", ReportStrings.getString("match.left.image"),
                                               ReportStrings.getString("match.right.image") }, BOLD_SMALL);
            imageTable.addRow();
            // One properties object serves both image cells.
            PDFProperties imageProperties = new PDFProperties().padding(
                    new PDFCellBounds(2, 3, 18, 0).asPadding()).textAlign(TextAlign.CENTER);
            Cell2 leftCell = imageTable.addCell("", imageProperties);
            Cell2 rightCell = imageTable.addCell("", imageProperties);
            // A missing arm leaves its cell as an empty string.
            if (hmArms.containsKey(Arm.RIGHT)) {
                rightCell.setElement(hmArms.get(Arm.RIGHT));
            }
            if (hmArms.containsKey(Arm.LEFT)) {
                leftCell.setElement(hmArms.get(Arm.LEFT));
            }
            imageTable.setHeight(imageTable.getRequiredHeight() + 5);
            table.getCurrentRow().getCells().add(imageTable).setAlign(TextAlign.CENTER);

        } catch (IOException ex) {
            Log.get().error("Error adding Reaching image to report", ex);
        }
    }

    /**
     * Builds a single-image block for a one-arm task, with a three-cell colour legend underneath.
     */
    void addOH(PDFTable table, StandardTaskInfo.TASK type) {
        try {
            float tableWidth = (m_bodyWidth / 2) * 0.95f;
            // The 0.2 lead column and the 0.78 image column together use 0.98 of tableWidth.
            float imageWidth = tableWidth * 0.78f;

            PDFTable imageTable = new PDFTable(0, 0, tableWidth, 100);
            imageTable.addColumns(new float[] { tableWidth * 0.2f, imageWidth });
            imageTable.addRow();
            // getImage returns null when the session has no source of this type.
            Image imageA = getImage(type, imageWidth);
            imageTable.addCell(imageA).setAlign(TextAlign.CENTER);
            // The legend is its own small table with three 55-unit columns. Its starting size of
            // 190 by 14 is replaced by the required size once its cells exist.
            PDFTable legendTable = new PDFTable(0, 0, 190, 14);
            legendTable.getCellDefault().setFontSize(10);
            legendTable.getCellDefault().setAlign(TextAlign.CENTER);
            legendTable.getCellDefault().setVAlign(VAlign.CENTER);
            legendTable.addColumns(new float[] { 55, 55, 55 });
            legendTable.addRow();
            // Left hits are shown as white text on a blue fill.
            Cell2 c = legendTable.addCell(ReportStrings.getString("oh.left.hit"), BOLD_TINY);
            c.setBackgroundColor(new RgbColor(64, 64, 255));
            c.setTextColor(new RgbColor(255, 255, 255));
            c.getBorder().setWidth(0.5f);

            // Misses are shown as black text on white.
            c = legendTable.addCell(ReportStrings.getString("oh.miss"), BOLD_TINY);
            c.setBackgroundColor(new RgbColor(255, 255, 255));
            c.setTextColor(new RgbColor(0, 0, 0));
            c.getBorder().setWidth(0.5f);

            // Right hits are shown as white text on a red fill.
            c = legendTable.addCell(ReportStrings.getString("oh.right.hit"), BOLD_TINY);
            c.setBackgroundColor(new RgbColor(255, 64, 64));
            c.setTextColor(new RgbColor(255, 255, 255));
            c.getBorder().setWidth(0.5f);
            legendTable.setHeight(legendTable.getRequiredHeight());
            legendTable.setWidth(legendTable.getRequiredWidth());
            // Second row: an empty first cell, then the legend added through the returned row,
            // with the legend cell set to span two columns.
            Row2 tblRow = imageTable.addRow();
            imageTable.addCell("");
            Cell2 legendCell = tblRow.getCells().add(legendTable);
            legendCell.setAlign(TextAlign.CENTER);
            legendCell.setColumnSpan(2);
            imageTable.setHeight(imageTable.getRequiredHeight() + 5);

            table.getCurrentRow().getCells().add(imageTable).setAlign(TextAlign.CENTER);

        } catch (IOException ex) {
            Log.get().error("Error adding Object Hit image to report", ex);
        }
    }

    /**
     * Builds a single-image block: a 0.2 lead column and the image at 0.75 of tableWidth. The
     * starting height of 1000 is shrunk to the content plus 5, and the width to what the columns
     * need.
     */
    private void addSpatialSpan(PDFTable table) {
        try {
            float tableWidth = (m_bodyWidth / 2) * 0.95f;
            float imageWidth = tableWidth * 0.75f;

            Image image = getImage(StandardTaskInfo.TASK.spatial_span, imageWidth);
            PDFTable imageTable = new PDFTable(0, 0, tableWidth, 1000);
            imageTable.addColumns(new float[] { tableWidth * 0.2f, imageWidth });
            imageTable.addRow();
            imageTable.addCell(image, new PDFProperties().textAlign(TextAlign.CENTER));
            imageTable.setHeight(imageTable.getRequiredHeight() + 5);
            imageTable.setWidth(imageTable.getRequiredWidth());
            table.getCurrentRow().getCells().add(imageTable).setAlign(TextAlign.CENTER);

        } catch (IOException ex) {
            Log.get().error("Error adding Spatial span image to report", ex);
        }
    }

    /**
     * Builds the trail-making block: headings for trail A and trail B with their images beneath.
     * The images are read from the m_results source info, not from m_trailsA and m_trailsB.
     */
    private void addTrails(PDFTable table) {
        float tableWidth = (m_bodyWidth / 2) * 0.95f;
        float imageWidth = tableWidth * 0.35f;
        PDFTable imageTable = new PDFTable(0, 0, tableWidth, 100);
        // The nested table has no border.
        imageTable.setBorderWidth(0);
        // A 0.25 lead column plus two image columns of 0.35 each fill the width.
        imageTable.addColumns(new float[] { tableWidth * 0.25f, imageWidth, imageWidth });
        imageTable.addRow();
        imageTable.addCells(new String[] { "", ReportStrings.getString("trails.trail.a"),
                                           ReportStrings.getString("trails.trail.b") }, BOLD_SMALL);

        // Slot 0 takes trail A and slot 1 any other trail type; a later source for the same slot
        // replaces an earlier one.
        ReportSourceInfo[] infos = new ReportSourceInfo[2];
        for (ReportSourceInfo info : m_results.getSourceInfo()) {
            if (StandardTaskInfo.getStandardTaskType(info.getFile()) == StandardTaskInfo.TASK.trail_making) {
                TrailAnalysis.TRAIL_TYPE type = TrailAnalysis.getTrailType(info.getFile());
                int idx;
                if (type == TrailAnalysis.TRAIL_TYPE.A) {
                    idx = 0;
                } else {
                    idx = 1;
                }
                infos[idx] = info;
            }
        }

        imageTable.addRow();
        Cell2 leftCell = imageTable.addCell("");
        Cell2 rightCell = imageTable.addCell("");

        try {
            Image[] images = new Image[2];
            int idx = 0;
            // idx advances past empty slots too, so each image stays in its slot and lands under
            // the matching heading.
            for (ReportSourceInfo info : infos) {
                if (info == null) {
                    // missing trail: leave its slot empty
                    idx++;
                    continue;
                }
                Analyzer.ImageNames imageName = getReportImageName(info.getFile());
                Image image = new Image(info.getFile().readAnalysisFile(imageName.getName()), 1.0f, 0.0f);
                // Scales to imageWidth while keeping the aspect ratio; for example, a 400 by 300
                // image with width 100 becomes 100 by 75.
                float scale = imageWidth / image.getWidth();
                image.setSize(scale * image.getWidth(), scale * image.getHeight());
                images[idx++] = image;
            }
            // Images are placed only after every load succeeds, so a failed read leaves both cells
            // empty.
            if (images[0] != null) {
                leftCell.setElement(images[0]);
            }
            if (images[1] != null) {
                rightCell.setElement(images[1]);
            }

        } catch (IOException ex) {
            Log.get().error("Error adding images to trails report.", ex);
        }
        // Outside the try, so the table and its headings are still appended after a read failure.
        imageTable.setHeight(imageTable.getRequiredHeight() + 5);
        table.getCurrentRow().getCells().add(imageTable).setAlign(TextAlign.CENTER);
    }

    /**
     * Builds the ball-on-bar block across the full body width, with columns covering 0.2 and 0.75
     * of it.
     */
    private void addBOB(PDFTable table) {
        try {
            float tableWidth = m_bodyWidth * 0.75f;

            PDFTable imageTable = new PDFTable(0, 0, m_bodyWidth, 100);
            imageTable.addColumns(new float[] { m_bodyWidth * 0.2f, tableWidth });
            imageTable.addRow();
            Image image = getImage(StandardTaskInfo.TASK.ball_on_bar, tableWidth);
            // With no ball-on-bar source the row gets no image cell.
            if (image != null) {
                imageTable.addCell(image).setAlign(TextAlign.CENTER);
            }
            imageTable.setHeight(imageTable.getRequiredHeight() + 5);
            table.getCurrentRow().getCells().add(imageTable);
            // Cell 0 of the outer current row is made to span both outer columns, so the block is
            // expected to be that row's first cell.
            table.getCurrentRow().getCells().getCell2(0).setColumnSpan(2);
            table.getCurrentRow().getCells().getCell2(0).setAlign(TextAlign.CENTER);

        } catch (IOException ex) {
            Log.get().error("Error adding BOB image to report", ex);
        }
    }

    /**
     * Fixed English title, not read from ReportStrings.
     */
    @Override
    public String getReportTitle() {
        return "Session report";
    }

    /**
     * Loads the report image of every source of the given type, scales it to imageWidth with its
     * aspect ratio kept, and keys it by the file's arm. A later source with the same arm replaces
     * an earlier one.
     */
    private HashMap<Arm, Image> getArmImages(StandardTaskInfo.TASK type, float imageWidth) throws IOException {
        HashMap<Arm, Image> hmArms = new HashMap<>();
        for (ReportSourceInfo info : m_results.getSourceInfo()) {
            if (StandardTaskInfo.getStandardTaskType(info.getFile()) == type) {
                Analyzer.ImageNames imageName = getReportImageName(info.getFile());
                Image image = new Image(info.getFile().readAnalysisFile(imageName.getName()), 1.0f, 0.0f);
                float scale = imageWidth / image.getWidth();
                image.setSize(scale * image.getWidth(), scale * image.getHeight());
                hmArms.put(info.getFile().getBasicExamInfo().getArm(), image);
            }
        }
        return hmArms;
    }

    /**
     * Builds a left/right pair of sources for a type: the right arm goes to slot 1 and any other
     * arm to slot 0. The last match wins, and unmatched slots stay null.
     */
    private ReportSourceInfo[] getSources(StandardTaskInfo.TASK type) throws IOException {
        ReportSourceInfo[] ret = new ReportSourceInfo[2];
        for (ReportSourceInfo info : m_results.getSourceInfo()) {
            if (StandardTaskInfo.getStandardTaskType(info.getFile()) == type) {
                int idx = (info.getFile().getBasicExamInfo().getArm() == Arm.RIGHT ? 1 : 0);
                ret[idx] = info;
            }
        }
        return ret;
    }

    /**
     * First source whose file equals dbf, or null when none does.
     */
    private ReportSourceInfo getSource(DBFile dbf) {
        return m_results.getSourceInfo().stream().filter(rsi -> rsi.getFile().equals(dbf)).findFirst().orElse(null);
    }

    /**
     * Returns the image of the first source of the type, scaled so its width equals tableWidth
     * with the height in proportion, or null when the type has no source.
     */
    private Image getImage(StandardTaskInfo.TASK type, float tableWidth) throws IOException {
        ReportSourceInfo info = getSource(type);
        if (info != null) {
            Analyzer.ImageNames imageName = getReportImageName(info.getFile());
            Image image = new Image(info.getFile().readAnalysisFile(imageName.getName()), 1.0f, 0.0f);
            float scale = tableWidth / image.getWidth();
            image.setSize(scale * image.getWidth(), scale * image.getHeight());
            return image;
        }
        return null;
    }

    /**
     * Scans the sources in m_results order and returns the first of the type, or null.
     */
    private ReportSourceInfo getSource(StandardTaskInfo.TASK type) {
        for (ReportSourceInfo info : m_results.getSourceInfo()) {
            if (StandardTaskInfo.getStandardTaskType(info.getFile()) == type) {
                return info;
            }
        }
        return null;
    }

}
