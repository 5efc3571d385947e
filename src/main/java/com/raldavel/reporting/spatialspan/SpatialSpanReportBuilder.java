/*
 * Builds the PDF report page for a Spatial Span exam. fillInReport first loads the normative model
 * set and the REPORT_FEATURES result group. It then draws the exam image, an overall score table
 * and a four-column results table, raising m_currentHeight after each block so the next one sits
 * below it. The two instance fields are set at the start of fillInReport and read by addReportRow,
 * so rows can only be built after that setup. A main method renders one stored exam to a temporary
 * PDF and opens it.
 */
package com.raldavel.reporting.spatialspan;

import com.raldavel.analysis.Analyzer;
import com.raldavel.analysis.spatialspan.SpatialSpanAnalysis;
import com.raldavel.analysis.utils.ReportField;
import com.raldavel.analysis.utils.Units;
import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.database.Patient;
import com.raldavel.exam.ParameterGroup;
import com.raldavel.normals.ModelRetriever;
import com.raldavel.normals.ReportModelSet;
import com.raldavel.reporting.ReportBuilderBase;
import com.raldavel.reporting.pdf.PDFProperties;
import com.raldavel.reporting.pdf.PDFTable;
import com.raldavel.resources.ReportStrings;
import com.raldavel.util.Log;
import com.cete.dynamicpdf.Page;
import com.cete.dynamicpdf.TextAlign;
import com.cete.dynamicpdf.pageelements.Image;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Creates a report for Spatial Span examinations.
 */
public class SpatialSpanReportBuilder extends ReportBuilderBase
{
    private ReportModelSet m_NormalSet;
    private ParameterGroup m_ResultsGroup;

    /**
     * Built once when the class loads and shared by every builder; its order fixes the order of
     * rows in the results table.
     */
    private static List<ReportField> m_ReportField = ReportField.extractReportFields(SpatialSpanAnalysis.PARAMETER_MAP);
    
    /**
     * Creates a new report builder.
     * 
     * @param pat Patient
     * @param files DBFiles in the same exam as the spatialspan data.
     */
    public SpatialSpanReportBuilder(Patient pat, DBFile[] files) 
    {
        super(pat, files);
    }

     // Test method to show report without the app
    public static void main(String[] args) throws IOException    
    {        
        //Create a temporary report in the temporary directory and view it.
        File tmpRoot = new File("tmp");
        
        // Returns silently when the tmp directory is missing and cannot be made, since
        // createTempFile would throw for a missing directory.
        if (!tmpRoot.exists() && !tmpRoot.mkdirs())
        {
            return;
        }
        
        DBFile dbfA = Database.loadFile(new File("junittests\\analysis_tests\\spatialspan\\SS_2013-10-07_14-17-09.zip"));        
        Patient pat = dbfA.getOwner();

        SpatialSpanReportBuilder report = new SpatialSpanReportBuilder(pat, new DBFile[] {dbfA});

        File tmp = File.createTempFile("ss-", ".pdf", tmpRoot);
        report.createReport(tmp);
               
        Desktop.getDesktop().open(tmp);
    }
 
    @Override
    public void fillInReport(Page page)
    {
        // Both values must be set before any addReportRow call, because every row looks up its
        // model and value through them.
        m_NormalSet = ModelRetriever.getModelsForReport(m_results.get().getFile(), m_results.get().getAnalysisResults());
        m_ResultsGroup = m_results.get().getAnalysisResults().getGroup("REPORT_FEATURES");

        addImage(page);
        addOverallScoreTable(page, m_NormalSet);

        PDFTable table = createResultsTable();
        // Widths run in header order (name, score, typical range, unit) and add up to 425 points.
        table.addColumns(new float[]{200, 75, 100, 50});
        table.alignTable(page, TextAlign.CENTER);
        table.addRow();
        table.addCells(new String[] {ReportStrings.getString("parameters"),ReportStrings.getString("score"),
                ReportStrings.getString("typical.range"),ReportStrings.getString("unit")}, PROPERTY_TABLE_TITLE);

        for(ReportField data : m_ReportField)
        {
            addReportRow(table, data);
        }

        table.getColumns().getColumn2(1).getCellDefault().getBorder().getLeft().setWidth(1);
        table.getColumns().getColumn2(3).getCellDefault().getBorder().getLeft().setWidth(1);
        
        // Row 0 is the header row added above; its 2-point bottom border sets it apart from the
        // data rows.
        updateRow(table, 0, cell -> cell.getBorder().getBottom().setWidth(2));
        
        page.getElements().add(table);
        // The extra 4 points leave a small gap before the footer notes or any later content.
        m_currentHeight += table.getVisibleHeight() + 4;
        
        setFooterNotes(m_NormalSet.getNotes());
    }

    @Override
    public String getReportTitle()
    {
        return ReportStrings.getString("ss.title");
    }

    // Adds a small gap above the image, then places the scaled image
    // in a bordered, centered table
    private void addImage(Page page)
    {
        try
        {
            // The gap is added before the image is read, so it stays in place even if reading
            // fails.
            m_currentHeight += 10;

            Analyzer.ImageNames imageName = getReportImageName(m_results.get().getFile());
            Image image = new Image(m_results.get().getFile().readAnalysisFile(imageName.getName()), 1, 0);
            
            float imageDisplayWidth = 450;
            // The scale fits the image to a fixed 450-point width while keeping its aspect ratio;
            // for example, an image 900 wide and 600 high gives a scale of 0.5 and a display
            // height of 300.
            float scale = imageDisplayWidth / image.getWidth();
            float displayHeight = image.getHeight() * scale;
            
            image.setSize(imageDisplayWidth, displayHeight);
            PDFTable imageTable = new PDFTable(0, m_currentHeight, m_bodyWidth, 1000);
            imageTable.setBorderWidth(1);
            // The column is 40 points wider than the image and the row is 5 points taller, leaving
            // a margin inside the border.
            imageTable.addColumns(new float[] { imageDisplayWidth + 40});
            imageTable.alignTable(page, TextAlign.CENTER); 
            imageTable.addRow(displayHeight + 5);
            imageTable.addCell(image, new PDFProperties().textAlign(TextAlign.CENTER));
                       
            page.getElements().add(imageTable);
            m_currentHeight += imageTable.getVisibleHeight() + 20;
        }
        catch(IOException ex)
        {
            // A failed read is only logged, so the report is still produced without the image and
            // the rows below move up.
            Log.get().error("Error adding Spatial span image to report", ex);
        }
    }
    
    private void addReportRow(PDFTable table, ReportField field)
    {
        ReportModelSet.ReportParameterModel ep = m_NormalSet.getParameter(field.getNormalName());

        // NUMBER fields always print as whole numbers; every other unit takes a format string
        // built from the result group, the parameter name and the model.
        String fmt = field.getUnit() == Units.NUMBER ? "%.0f" : getFormatString(m_ResultsGroup, field.getReportGroupParameterName(), ep, field.getUnit());
        String normalRange = field.getNormalRangeString(ep);

        table.addRow();
        // The label is looked up under the "ss." prefix plus the parameter name, with any
        // segmentation text from the model added after it.
        table.addCell(ReportStrings.getString("ss." + field.getReportGroupParameterName()) + getParameterSegmentation(ep), PROPERTY_PARAM_TITLE);        
        // The score cell is styled by whether the result lies inside the model's normal range.
        table.addCell(field.getFormattedValue(fmt, m_ResultsGroup), field.isInNormalRange(ep, m_ResultsGroup) ? PROPERTY_NORMAL : PROPERTY_OUTSIDE);
        // An empty range string gets the N/A style in place of the normal-range style.
        setupNormalRangeCell(table.addCell(normalRange, normalRange.isEmpty() ? PROPERTY_NA : PROPERTY_NORMAL_RANGE));
        setupNormalRangeCell(table.addCell(field.getUnit().toString(), PROPERTY_NORMAL_RANGE));
    }
}
