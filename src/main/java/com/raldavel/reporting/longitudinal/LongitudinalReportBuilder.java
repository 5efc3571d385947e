/*
 * Builds the body of a longitudinal PDF report: a two-column table holding one row per task type,
 * with the task name and a PNG image of graphs drawn over that task's exam files. fillInReport
 * adds a header row and then calls addExam for six task types. For each type, ExamGroup gathers
 * the patient's matching exam files, and buildGraph creates a LongitudinalGraph that every Marker
 * may annotate once per file. The canvas is rasterized and placed into the row's second cell.
 * Static helpers test whether a patient has standard-task exams on at least two distinct dates and
 * write the report to a new patient file.
 */
package com.raldavel.reporting.longitudinal;

import com.raldavel.analysis.LongitudinalGraph;
import com.raldavel.analysis.graphing.DrawingCanvas;
import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.database.Patient;
import com.raldavel.exam.StandardTaskInfo;
import com.raldavel.reporting.ReportBuilderBase;
import com.raldavel.reporting.ReportCreatorJava;
import com.raldavel.reporting.pdf.PDFCellBounds;
import com.raldavel.reporting.pdf.PDFTable;
import com.raldavel.resources.ReportStrings;
import com.raldavel.util.Arm;
import com.raldavel.util.Log;
import com.cete.dynamicpdf.Page;
import com.cete.dynamicpdf.TextAlign;
import com.cete.dynamicpdf.VAlign;
import com.cete.dynamicpdf.pageelements.Image;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

public class LongitudinalReportBuilder extends ReportBuilderBase
{

    /**
     * Callback run once for each exam file on each graph, so an implementation can add markers to
     * that graph for the given file.
     */
    public interface Marker
    {
        void createMarker(Patient pat, DBFile file, LongitudinalGraph graph);
    }

    /**
     * Holds the marker callbacks. The list constructor stores the caller's list as given,
     * including null, which buildGraph tolerates.
     */
    private List<Marker> m_markGenerators = null;

    public LongitudinalReportBuilder(Patient pat, Marker markGenerator)
    {
        // Passes an empty file array to the base class, because the files are gathered per task
        // from the patient inside ExamGroup.
        super(pat, new DBFile[0]);
        m_markGenerators = new ArrayList<>();
        // A null marker leaves the list empty, so no markers are drawn.
        if(markGenerator!=null){
            m_markGenerators.add(markGenerator);
        }
    }

    public LongitudinalReportBuilder(Patient pat, List<Marker> markGenerators)
    {
        super(pat, new DBFile[0]);
        m_markGenerators = markGenerators;
    }

    @Override
    public void fillInReport(Page page)
    {
        // Leaves a 15-unit gap above the table.
        m_currentHeight += 15;

        PDFTable table = createResultsTable();
        table.getCellDefault().setPadding
                (
                        new PDFCellBounds(PDFCellBounds.Bounds.TOP, 3, PDFCellBounds.Bounds.LEFT_RIGHT, 2)
                                .asPadding()
                );
        table.setAllBorderWidth(0.1f);

        // Column widths are 150 for the task name and 400 for the graph image.
        table.addColumns(new float[]{150, 400});
        table.alignColumns(new int[]{0,1}, TextAlign.CENTER, VAlign.CENTER);
        table.addRow();
        table.addCells(new String[]{"Exam type", "Longitudinal results"}, PROPERTY_TABLE_TITLE);

        try
        {
            // Reaching and matching get one row each, with right-arm and left-arm graphs side by
            // side; the other four tasks ignore the arm.
            addExam(table,new ExamGroup(StandardTaskInfo.TASK.reaching, Arm.RIGHT), new ExamGroup(StandardTaskInfo.TASK.reaching, Arm.LEFT));
            addExam(table,new ExamGroup(StandardTaskInfo.TASK.matching, Arm.RIGHT), new ExamGroup(StandardTaskInfo.TASK.matching, Arm.LEFT));
            addExam(table,new ExamGroup(StandardTaskInfo.TASK.object_hit, Arm.NONE));
            addExam(table,new ExamGroup(StandardTaskInfo.TASK.hit_avoid, Arm.NONE));
            addExam(table,new ExamGroup(StandardTaskInfo.TASK.trail_making, Arm.NONE));
            addExam(table,new ExamGroup(StandardTaskInfo.TASK.spatial_span, Arm.NONE));
        }
        catch (IOException ex)
        {
            // fillInReport declares no checked exceptions, so an image-writing failure is rethrown
            // unchecked.
            throw new UncheckedIOException(ex);
        }

        table.alignTable(page, TextAlign.CENTER);
        page.getElements().add(table);

        // Advances the running height past the table plus a 4-unit margin so that later content
        // starts below it.
        m_currentHeight += table.getVisibleHeight() + 4;
    }

    @Override
    public String getReportTitle()
    {
        return ReportStrings.getString("longitudinal.title");
    }

    /**
     * Always adds a row labelled with the right group's task, even when both groups are empty,
     * which yields a blank image. The right graph spans x 0.1 to 0.49 and the left spans 0.57 to
     * 0.96 of the canvas.
     */
    private void addExam(PDFTable table, ExamGroup right, ExamGroup left) throws IOException
    {
        table.addRow();
        table.addCell(StandardTaskInfo.getTaskInfo(right.m_type).getName());

        DrawingCanvas canvas = new DrawingCanvas();
        if(right.m_files.size()>0)
        {
            canvas.add(buildGraph("Right", right.m_files, new Rectangle2D.Double(.1, .1, .39, .7)));
        }
        if(left.m_files.size()>0)
        {
            canvas.add(buildGraph("Left", left.m_files, new Rectangle2D.Double(.57, .1, .39, .7)));
        }

        //Graph ------------------------------------------------------------------------------------------------------------------------------------
        ByteArrayOutputStream bout = new ByteArrayOutputStream(5 * 1024 * 1024);
        ImageIO.write(canvas.createImage(3000,600), "png", bout);

        Image image = new Image(bout.toByteArray(), 1, 0);
        image.setHeight(75);//Image is 3000x600
        // Keeps the 5:1 aspect ratio: a 75-point height gives a width of 75 / 600 × 3000 = 375
        // points.
        image.setWidth(75 / 600f * 3000f);
        table.addCell(image);
    }

    /**
     * Unlike the two-sided overload, this one adds no row at all when the group has no files.
     */
    private void addExam(PDFTable table, ExamGroup group) throws IOException
    {
        if(group.m_files.isEmpty())
        {
            return;
        }
        table.addRow();
        table.addCell(StandardTaskInfo.getTaskInfo(group.m_type).getName());

        DrawingCanvas canvas = new DrawingCanvas();
        // The single graph spans x 0.1 to 0.9 and y 0.1 to 0.8 of the canvas.
        canvas.add(buildGraph("", group.m_files, new Rectangle2D.Double(.1, .1, .8, .7)));

        //Graph ------------------------------------------------------------------------------------------------------------------------------------
        ByteArrayOutputStream bout = new ByteArrayOutputStream(5 * 1024 * 1024);
        ImageIO.write(canvas.createImage(2000,600), "png", bout);

        Image image = new Image(bout.toByteArray(), 1, 0);
        image.setHeight(75);//Image is 2000x600
        // 75 / 600 × 2000 = 250 points wide, matching the 2000×600 image.
        image.setWidth(75 / 600f * 2000f);
        table.addCell(image);
    }

    /**
     * Create a new longitudinal graph.
     * @param title the title of the graph
     * @param files the DBFiles to include on the graph
     * @param bounds the bounds of the graph (0-1) with (0,0) in the top-left
     * @return the created graph
     * @throws IOException
     */
    private LongitudinalGraph buildGraph(String title, List<DBFile> files, Rectangle2D bounds) throws IOException
    {
        LongitudinalGraph graph = new LongitudinalGraph(m_patient, files, title, bounds);
        // Files form the outer loop and markers the inner one; three files and two markers give
        // six calls, grouped by file.
        if(m_markGenerators != null && !m_markGenerators.isEmpty() )
        {
            for(DBFile dbf : files)
            {
                for(Marker marker : m_markGenerators)
                {
                    marker.createMarker(m_patient, dbf, graph);
                }
            }
        }

        return graph;
    }

    /**
     * Class to hold all relevent exam information
     */
    class ExamGroup
    {
        StandardTaskInfo.TASK m_type;
        ArrayList<DBFile> m_files = new ArrayList<>();

        ExamGroup(StandardTaskInfo.TASK type, Arm arm)
        {
            this.m_type = type;

            for(DBFile dbf : m_patient.getFiles(DBFile::isExamFile))
            {
                if( StandardTaskInfo.getStandardTaskType(dbf) == m_type )
                {
                    // Arm.NONE accepts files for any arm; otherwise the file's arm must match
                    // exactly.
                    if( arm == Arm.NONE || arm == dbf.getBasicExamInfo().getArm() )
                    {
                        m_files.add(dbf);
                    }
                }
            }
        }
    }

    /**
     * Loads a patient from a fixed folder, marks each exam whose pathology is concussion with a
     * thin red stroke, writes the PDF to a temp file under ./tmp and opens it in the desktop
     * viewer.
     */
    public static void main(String[] args) throws IOException
    {
        File tmpRoot = new File("tmp");
        if(! tmpRoot.exists() )
        {
            if(! tmpRoot.mkdirs() )
            {
                // Exits silently if the tmp directory cannot be created.
                return;
            }
        }


        Patient pat = Database.loadPatient(new File("D:\\BKIN Data\\test_longitudinal\\AAG_AAG_2011080001"));
        LongitudinalReportBuilder report = new LongitudinalReportBuilder(pat,
                (patient, file, graph) -> {
                if(file.getBasicExamInfo().getPathology().equalsIgnoreCase("concussion"))
                    {
                        graph.addMarker(file, Color.RED, new BasicStroke(0.0025f));
                    }
                });

        File tmp = File.createTempFile("long-",".pdf", tmpRoot);
        report.createReport( tmp );
        Desktop.getDesktop().open( tmp );
    }

    /**
     * Generate a longitudinal PDF report.
     * @param pat the patient to generate the report for
     */
    public static void generateLongitudinal(Patient pat){
        // The cast selects the single-marker constructor, because a bare null would match both
        // overloads.
        LongitudinalReportBuilder builder = new LongitudinalReportBuilder(pat, (Marker)null);
        try
        {
            // The report is stored as a new file of the patient, stamped with the current time.
            DBFile outFile = pat.createNewFile(new Date());
            ReportCreatorJava.generateReport( builder, outFile, false );
        }
        catch (IOException ex)
        {
            // Failures are only printed; the caller gets no signal that generation failed.
            ex.printStackTrace();
        }
    }

    /**
     * Check if the supplied Patient has enough valid exams to create a longitudinal report.<br/>
     * 2 of the supported exams to satisfy this
     * @param pat
     * @return true if the number of standard task exams on different dates is at least 2.
     */
    public static boolean canGenerateLongitudinal(Patient pat){
        if(pat == null){
            return false;
        }
        // Date.equals compares exact milliseconds, so two exams on the same day at different times
        // count as two dates, while identical timestamps count once.
        HashSet<Date> examDates = new HashSet<>();
        for (DBFile dbf : pat.getFiles()) {
            try{
                if (dbf.isExamFile() && dbf.getBasicExamInfo().isStandardTask()) {
                    examDates.add(dbf.getExamDate());
                }

                // Returns as soon as a second distinct date is seen, without reading the remaining
                // files.
                if((examDates.size()) >= 2){
                    return true;
                }
            }catch (Exception ex){
                // A file that throws while being read is logged and skipped, and counting
                // continues with the next file.
                Log.get().warn("Problem reading exam file.", ex);
            }
        }

        return (examDates.size()) >= 2;
    }
}
