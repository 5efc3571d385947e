/*
 * Builds a PDF report that compares the left-arm and right-arm results of an arm-position matching
 * exam. fillInReport copies each arm's report parameter group and normal model set out of
 * m_results into two maps. It then draws an image table, an overall-score table and a parameter
 * table, each placed at m_currentHeight, which it then advances so that later elements stack
 * below. The inner ReportValues reads both maps to format each row, so the maps must be filled
 * before any row is built. An arm without results has no entry in either map.
 */
package com.raldavel.reporting.matching;

import static com.raldavel.resources.ReportStrings.getString;
import static com.raldavel.util.StringUtils.formatNumber;

import com.raldavel.analysis.Analyzer.ImageNames;
import com.raldavel.analysis.matching.ArmPositionMatchingAnalysis;
import com.raldavel.analysis.utils.ReportField;
import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.database.Patient;
import com.raldavel.exam.ParameterGroup;
import com.raldavel.normals.ModelRetriever;
import com.raldavel.normals.ReportModelSet;
import com.raldavel.normals.ReportModelSet.ReportParameterModel;
import com.raldavel.reporting.ReportBuilderBase;
import com.raldavel.reporting.pdf.PDFCellBounds;
import com.raldavel.reporting.pdf.PDFProperties;
import com.raldavel.reporting.pdf.PDFTable;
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

public class ArmPositionMatchingReportBuilder extends ReportBuilderBase {

    /**
     * Keyed by arm, and holds entries only for arms that have results. Filled in fillInReport,
     * together with m_hmReportParameters.
     */
    private HashMap<Arm, ReportModelSet> m_hmNormalSets = new HashMap<Arm, ReportModelSet>();
    private HashMap<Arm, ParameterGroup> m_hmReportParameters = new HashMap<Arm, ParameterGroup>();
    /**
     * Built once, when the class loads, from the analysis parameter map. Each entry becomes one
     * row of the parameter table, in list order.
     */
    private static List<ReportField> m_ReportField = ReportField.extractReportFields(ArmPositionMatchingAnalysis.PARAMETER_MAP);

    public ArmPositionMatchingReportBuilder(Patient pat, DBFile[] files) {
        super(pat, files);
    }

    /**
     * Manual check: loads two sample exam archives and renders three reports into temp PDFs under
     * ./tmp, one with both files, one with only the second and one with only the first. Each PDF
     * is opened in the desktop viewer, and nothing runs if the tmp folder cannot be created.
     */
    public static void main(String[] args) throws IOException {

        File tmpRoot = new File("tmp");
        if (!tmpRoot.exists() && !tmpRoot.mkdirs()) {
            return;
        }

        DBFile dbfA = Database.loadFile(new File("junittests/analysis_tests/matching/000000001_match_exam.zip"));
        DBFile dbfB = Database.loadFile(new File("junittests/analysis_tests/matching/000000005_match_exam.zip"));
        Patient pat = dbfA.getOwner();

        ArmPositionMatchingReportBuilder builder = new ArmPositionMatchingReportBuilder(pat, new DBFile[] { dbfA, dbfB });
        File f = File.createTempFile("match-", ".pdf", tmpRoot);
        builder.createReport(f);
        Desktop.getDesktop().open(f);

        builder = new ArmPositionMatchingReportBuilder(pat, new DBFile[] { null, dbfB });
        f = File.createTempFile("match1-", ".pdf", tmpRoot);
        builder.createReport(f);
        Desktop.getDesktop().open(f);

        builder = new ArmPositionMatchingReportBuilder(pat, new DBFile[] { dbfA, null });
        f = File.createTempFile("match2-", ".pdf", tmpRoot);
        builder.createReport(f);
        Desktop.getDesktop().open(f);
    }

    @Override
    protected ARM_COUNT getExamArmCount() {
        return ARM_COUNT.BILATERAL;
    }

    @Override
    public void fillInReport(Page page) {

        // Arms without results are skipped, so they stay out of both maps; hasLeft and
        // ReportValues depend on that.
        for (Arm arm : new Arm[] { Arm.LEFT, Arm.RIGHT }) {
            if (m_results.get(arm) != null) {
                m_hmReportParameters.put(arm, m_results.get(arm).getAnalysisResults().getGroup("REPORT_FEATURES"));
                m_hmNormalSets.put(arm, ModelRetriever.getModelsForReport(m_results.get(arm).getFile(),
                        m_results.get(arm).getAnalysisResults()));
                setFooterNotes(m_hmNormalSets.get(arm).getNotes());
            }
        }

        // Each of these steps advances m_currentHeight, so this order sets the vertical layout:
        // images first, then the scores, then the table.
        addImages(page);
        addOverallScore(page);

        PDFTable table = createResultsTable();
        // The six columns are parameter name, left value, right value, left range, right range and
        // unit, and their widths total 508 points.
        table.addColumns(new float[] { 190, 53, 53, 79.5f, 79.5f, 53 });
        table.alignTable(page, TextAlign.CENTER);
        table.addRow();
        // Two header rows: parameter, left, right and unit each span both rows, while typical
        // range spans two columns and gets its left and right sub-headings in the second row.
        table.addCells(new String[] {getString("parameters"), getString("left"), getString("right") }, PROPERTY_TABLE_TITLE.getClone().rowspan(2));
        table.addCell(getString("typical.range"), PROPERTY_TABLE_TITLE.getClone().colspan(2));
        table.addCell(getString("unit"), PROPERTY_TABLE_TITLE.getClone().rowspan(2));
        table.addRow();
        table.addCells(new String[] { getString("left"), getString("right") }, PROPERTY_TABLE_TITLE);

        for (ReportField field : m_ReportField) {
            addReportRow(table, field );
        }

        // Thicker left borders on column 1 and column 5 visually separate the name, the measured
        // values, the ranges and the unit.
        table.getColumns().getColumn2(1).getCellDefault().getBorder().getLeft().setWidth(1.0f);
        table.getColumns().getColumn2(5).getCellDefault().getBorder().getLeft().setWidth(1.0f);

        updateRow(table, 2, cell -> cell.getBorder().getTop().setWidth(2.0f));
        // Rows 5, 8 and 11 are three apart, so these rules split the data rows into groups of
        // three.
        updateRow(table, 5, cell -> cell.getBorder().getTop().setWidth(1.0f));
        updateRow(table, 8, cell -> cell.getBorder().getTop().setWidth(1.0f));
        updateRow(table, 11, cell -> cell.getBorder().getTop().setWidth(1.0f));

        page.getElements().add(table);
        m_currentHeight += table.getVisibleHeight() + 4.0f;
    }

    private void addImages(Page page) {
        try {
            // A 10-point gap above the image table.
            m_currentHeight += 10.0f;

            PDFTable imageTable = new PDFTable(0.0f, m_currentHeight, m_bodyWidth, 350.0f);
            // Four equal columns. Each image cell spans two, giving each arm half the body width,
            // with two captions beneath it.
            float colWidth = m_bodyWidth / 4.0f;
            imageTable.addColumns(new float[] { colWidth, colWidth, colWidth, colWidth });
            imageTable.addRow();
            imageTable.addCells(new String[] { getString("match.left.image"), getString("match.right.image") },
                    PROPERTY_IMAGE_TITLE.getClone().colspan(2));

            PDFProperties imagePropertiesA = new PDFProperties().colspan(2).padding(new PDFCellBounds(2f, 3f, 18f, 0f).asPadding())
                    .textAlign(TextAlign.CENTER);
            PDFProperties imagePropertiesB = new PDFProperties().colspan(2).padding(new PDFCellBounds(2f, 3f, 18f, 0f).asPadding())
                    .textAlign(TextAlign.CENTER);
            imageTable.addRow();
            Cell2 leftCell = imageTable.addCell("", imagePropertiesA);
            Cell2 rightCell = imageTable.addCell("", imagePropertiesB);

            // place each exam's image in the cell of the arm it was recorded with
            for (ReportSourceInfo info : m_results.getSourceInfo()) {
                DBFile file = info.getFile();
                Cell2 imgCell = file.getBasicExamInfo().getArm() == Arm.RIGHT ? rightCell : leftCell;
                ImageNames imageName = getReportImageName(file);
                // readAnalysisFile can throw IOException. The catch below then skips the rest of
                // the table, so it is never added to the page and m_currentHeight keeps only the
                // 10-point gap.
                Image image = new Image(file.readAnalysisFile(imageName.getName()), 1f, 0f);
                // Fixed size of 260 by about 133.3 points, an aspect ratio of roughly 1.95 to 1.
                image.setSize(260, 133.33333333f);
                imgCell.setElement(image);
            }

            imageTable.addRow(25.0f);
            imageTable.addCells(new String[] { getString("match.left.left.image"), getString("match.left.right.image"),
                    getString("match.right.left.image"), getString("match.right.right.image") }, PROPERTY_NORMAL);

            // A top rule on row 1 and a bottom rule on row 2, plus the vertical lines set below,
            // frame the image cells and separate the two arms.
            updateRow(imageTable, 1, cell -> cell.getBorder().getTop().setWidth(1.0f));
            updateRow(imageTable, 2, cell -> cell.getBorder().getBottom().setWidth(1.0f));
            getCell(imageTable, 0, 1).getBorder().getLeft().setWidth(1.0f);
            getCell(imageTable, 0, 1).getBorder().getRight().setWidth(1.0f);
            getCell(imageTable, 1, 1).getBorder().getRight().setWidth(1.0f);
            getCell(imageTable, 0, 2).getBorder().getLeft().setWidth(1.0f);
            getCell(imageTable, 1, 2).getBorder().getRight().setWidth(1.0f);
            getCell(imageTable, 3, 2).getBorder().getRight().setWidth(1.0f);

            page.getElements().add(imageTable);

            // Adds a 15-point gap before the score table.
            m_currentHeight += imageTable.getVisibleHeight() + 15.0f;
        } catch (IOException ex) {
            Log.get().error("Error adding Matching image to report", ex);
        }
    }

    /**
     * Index 0 holds left and index 1 holds right, matching the order of the labels passed to
     * addOverallScoreTable. For an arm without results, a null model set and a null result are
     * passed.
     */
    private void addOverallScore(Page page) {
        double taskScore[] = new double[2];
        double percentile[] = new double[2];
        double[] scores;

        scores = getTaskScoreAndPercentile(m_hmNormalSets.get(Arm.LEFT), m_results.get(Arm.LEFT));
        taskScore[0] = scores[0];
        percentile[0] = scores[1];

        scores = getTaskScoreAndPercentile(m_hmNormalSets.get(Arm.RIGHT), m_results.get(Arm.RIGHT));
        taskScore[1] = scores[0];
        percentile[1] = scores[1];

        addOverallScoreTable(page, new String[] { getString("left"), getString("right") }, taskScore, percentile);
    }

    /**
     * True only when the left arm had results. getSplit uses it to choose which arm's model to
     * read.
     */
    private boolean hasLeft() {
        return m_hmReportParameters.containsKey(Arm.LEFT);
    }

    @Override
    public String getReportTitle() {
        return getString("match.title");
    }

    private void addReportRow(PDFTable table, ReportField reportField) {
        ReportValues reportValues = new ReportValues(reportField);
        table.addRow();
        // The label is looked up under the key "match." plus the parameter name, and the
        // segmentation text from getSplit is appended to it.
        table.addCell(getString("match." + reportField.getReportGroupParameterName()) + reportValues.getSplit(), PROPERTY_PARAM_TITLE);

        String leftNormalRange = reportValues.getNormalRange(Arm.LEFT);
        String rightNormalRange = reportValues.getNormalRange(Arm.RIGHT);

        table.addCell(reportValues.getValueString(Arm.LEFT), reportValues.isInNormalRange(Arm.LEFT));
        table.addCell(reportValues.getValueString(Arm.RIGHT), reportValues.isInNormalRange(Arm.RIGHT));
        // An empty range string switches the cell to the N/A style instead of the normal-range
        // style.
        setupNormalRangeCell(table.addCell(leftNormalRange, !leftNormalRange.isEmpty() ? PROPERTY_NORMAL_RANGE : PROPERTY_NA));
        setupNormalRangeCell(table.addCell(rightNormalRange, !rightNormalRange.isEmpty() ? PROPERTY_NORMAL_RANGE : PROPERTY_NA));
        setupNormalRangeCell(table.addCell(reportField.getUnit().toString(), PROPERTY_NORMAL_RANGE));
    }

    /**
     * One instance per table row. The number format is worked out once, in the constructor, from
     * both arms, so the left and right values are printed with the same format.
     */
    class ReportValues {
        private ReportField m_reportField;
        private String m_fmt;

        public ReportValues(ReportField reportField) {
            m_reportField = reportField;
            ArrayList<ReportParameterModel> models = new ArrayList<>();
            // Adds one model per arm present in m_hmNormalSets. HashMap order is unspecified, so
            // the list order is not fixed.
            for (ReportModelSet norms : m_hmNormalSets.values()) {
                models.add(norms.getParameter(m_reportField.getNormalName()));
            }
            m_fmt = getFormatStringMS(m_hmReportParameters.values(), m_reportField.getReportGroupParameterName(), models, m_reportField.getUnit());
        }

        String getValueString(Arm arm) {
            // An empty cell for an arm that has no results.
            if (!m_hmReportParameters.containsKey(arm)) {
                return "";
            }
            double rawVal = getValue(m_hmReportParameters.get(arm), m_reportField.getReportGroupParameterName());
            // Units with custom precision format the SI value themselves. Otherwise the value is
            // converted from SI and printed with the shared format string.
            if ( m_reportField.getUnit().hasCustomPrecision() ) {
                return m_reportField.getUnit().fromSIToString(rawVal);
            }
            double val = m_reportField.getUnit().fromSI(rawVal);
            return formatNumber(m_fmt, val);
        }

        String getNormalRange(Arm arm) {
            return getNormalRangeString(getModel(arm), m_reportField.getUnit());
        }

        public ReportParameterModel getModel(Arm arm) {
            // Null when the arm has no normal set. getNormalRange and isInNormalRange pass this
            // on.
            if (!m_hmNormalSets.containsKey(arm)) {
                return null;
            }
            return m_hmNormalSets.get(arm).getParameter(m_reportField.getNormalName());
        }

        public PDFProperties isInNormalRange(Arm arm) {
            ReportParameterModel model = getModel(arm);
            ParameterGroup group =  m_hmReportParameters.get(arm);
            // N/A is returned only when both the model and the group are missing. If just one is
            // missing, the base-class check receives a null argument.
            if ( model == null && group == null ) {
                return PROPERTY_NA;
            }
            return ReportBuilderBase.isInNormalRange(model, group, m_reportField.getReportGroupParameterName());
        }

        public String getSplit() {
            // The segmentation suffix comes from the left model whenever left results exist, and
            // otherwise from the right, so a row's label reflects only one arm.
            Arm arm = hasLeft() ? Arm.LEFT : Arm.RIGHT;
            return getParameterSegmentation(getModel(arm));
        }
    }
}
