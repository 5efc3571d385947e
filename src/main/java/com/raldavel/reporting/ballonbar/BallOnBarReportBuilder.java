/*
 * Lays out a one-page PDF report from the first analysis result: fillInReport first loads the
 * normal model set and the REPORT_FEATURES parameter group, then adds the analysis image, the
 * overall score table and a results table. The results table has one row per ReportData entry.
 * Each row holds a value cell and a typical-range cell for each of the three levels, followed by a
 * unit cell. The inner ReportValues class reads both m_normalSet and m_pgReportFeatures, so those
 * fields must be set before any row is built. Each block advances m_currentHeight so the next one
 * is placed below it.
 */
package com.raldavel.reporting.ballonbar;

import com.raldavel.analysis.Analyzer;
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
import com.raldavel.util.Log;
import com.raldavel.util.StringUtils;
import com.cete.dynamicpdf.Page;
import com.cete.dynamicpdf.TextAlign;
import com.cete.dynamicpdf.pageelements.Cell2;
import com.cete.dynamicpdf.pageelements.Image;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

public class BallOnBarReportBuilder extends ReportBuilderBase {

    /**
     * Holds the computed features for the first result; the per-level keys are the parameter ID
     * followed by the level number.
     */
    private ParameterGroup m_pgReportFeatures = null;
    private ReportModelSet m_normalSet;
    /**
     * Number of levels reported per parameter; it matches the three value and range column pairs
     * in the table.
     */
    private static final int LEVELS = 3;

    /**
     * The first constructor argument is the feature-ID prefix. The second is the suffix used to
     * look up the normal model, not the displayed label, which comes from ReportStrings. The unit
     * converts and formats the value.
     */
    public enum ReportData {
        HITS("SCORE", "Targets complete (#)", Units.NUMBER),
        DROPS("DROPS", "Drops (#)", Units.NUMBER),
        HITS_PER_DROP("DROPS_PER_HITS", "Drops/Targets (#/#)", Units.NUMBER_RATIO.derive(2)),
        RT_MT("MEAN_MOVEMENT_TIME", "Time to target (s)", Units.SECONDS),
        BALL_SPEED("MEAN_BALL_SPEED", "Ball speed (m/s)", Units.CM_PER_S.derive(1)),
        HAND_SPEED_RIGHT("MEAN_HAND_SPEED_RIGHT", "Right hand speed (m/s)", Units.CM_PER_S.derive(1)),
        HAND_SPEED_LEFT("MEAN_HAND_SPEED_LEFT", "Left hand speed (m/s)", Units.CM_PER_S.derive(1)),
        HAND_SPEED_PEAKS_RIGHT("HAND_SPEED_MAXIMA_RIGHT", "Right hand speed peaks (#)", Units.NUMBER),
        HAND_SPEED_PEAKS_LEFT("HAND_SPEED_MAXIMA_LEFT", "Left hand speed peaks (#)", Units.NUMBER),
        BAR_ANGLE_MEAN("BAR_ANGLE_MEAN", "Mean bar tilt (rad)", Units.DEGREES.derive(1)),
        BAR_ANGLE_STDEV("BAR_ANGLE_STDEV", "Bar tilt stdev (rad)", Units.DEGREES.derive(1)),
        BAR_LENGTH_VARIABILITY("BAR_LENGTH_VARIABILITY", "Bar length variability (%)", Units.PERCENT),
        RT_DIFFERENCE("MEAN_REACTION_TIME_DIFF", "Reaction time: abs diff (s)", Units.MILLI_SECONDS.derive(0), true),
        NORM_ABS_HAND_SPEED_DIFF("NORM_ABS_HAND_SPEED_DIFFERENCE", "Hand speed diff (%)", Units.PERCENT),
        DIFFERENCE_HAND_SPEED_PEAKS("HAND_SPEED_PEAK_BIAS", "Hand speed peaks bias", Units.NUMBER_2DECS),
        DIFFERENCE_HAND_PATH_LENGTH("HAND_PATH_LENGTH_BIAS", "Hand path length bias", Units.CM_RATIO);
        private String m_parameterID;
        private Units m_unit;
        private String m_normalName;
        /**
         * When true, a non-finite value is still formatted instead of being shown as "n.a".
         */
        private boolean m_bAllowNaN = false;

        ReportData(final String parameterID, final String name, final Units unit, final boolean bAllowNaN) {
            m_parameterID = parameterID;
            m_unit = unit;
            m_normalName = name;
            m_bAllowNaN = bAllowNaN;
        }

        ReportData(final String parameterID, final String name, final Units unit) {
            this(parameterID, name, unit, false);
        }

        public Units getUnit() {
            return m_unit;
        }

        public String getParameterID() {
            return m_parameterID;
        }

        public String getNormalName() {
            return m_normalName;
        }

        public boolean allowNAN() {
            return m_bAllowNaN;
        }
    }

    public BallOnBarReportBuilder(final Patient pat, final DBFile[] files) {
        super(pat, files);
    }

    /**
     * Main function used for testing
     */
    public static void main(final String[] args) throws IOException {
        final File tmpRoot = new File("tmp");
        if (!tmpRoot.exists()) {
            if (!tmpRoot.mkdirs()) {
                return;
            }
        }
        final DBFile dbfA = Database.loadFile(new File("junittests\\analysis_tests\\ballonbar\\BOB_2014-03-13_11-48-51.zip"));
        final Patient pat = dbfA.getOwner();
        final BallOnBarReportBuilder report = new BallOnBarReportBuilder(pat, new DBFile[] {dbfA});
        final File tmp = File.createTempFile("bob", ".pdf", tmpRoot);
        report.createReport(tmp);
        Desktop.getDesktop().open(tmp);
    }

    @Override
    public void fillInReport(final Page page) {
        // These two fields must be set before any ReportValues is built, because its constructor
        // already reads both.
        m_normalSet = ModelRetriever.getModelsForReport(m_results.get(0).getFile(), m_results.get(0).getAnalysisResults());
        m_pgReportFeatures = m_results.get(0).getAnalysisResults().getGroup("REPORT_FEATURES");
        addImage(page);
        addOverallScoreTable(page, m_normalSet);
        PDFTable table = createResultsTable();
        // Nine columns: section label, parameter title, three value/range pairs (47 and 73 wide)
        // and the unit.
        table.addColumns(new float[] {25, 129, 47, 73, 47, 73, 47, 73, 35});
        table.alignTable(page, TextAlign.CENTER);
        table.addRow();
        table.addCell(ReportStrings.getString("parameters"), PROPERTY_TABLE_TITLE.getClone().colspan(2));
        table.addCells(new String[] {ReportStrings.getString("level.1"), ReportStrings.getString("typical.range"),
                        ReportStrings.getString("level.2"), ReportStrings.getString("typical.range"),
                        ReportStrings.getString("level.3"), ReportStrings.getString("typical.range"),
                        ReportStrings.getString("unit")},
                PROPERTY_TABLE_TITLE);

        table.addRow();
        // The section cell is added to a row opened here and spans that section's rows, so the
        // section's first addReportRow call passes true to reuse this row instead of opening
        // another.
        table.addCell(ReportStrings.getString("bob.success"), PROPERTY_TABLE_TITLE.getClone().rowspan(3));
        addReportRow(table, ReportData.HITS, true);
        addReportRow(table, ReportData.DROPS);
        addReportRow(table, ReportData.HITS_PER_DROP);

        table.addRow();
        table.addCell(ReportStrings.getString("bob.hand.and.ball"), PROPERTY_TABLE_TITLE.getClone().rowspan(6));
        addReportRow(table, ReportData.RT_MT, true);
        addReportRow(table, ReportData.BALL_SPEED);
        addReportRow(table, ReportData.HAND_SPEED_RIGHT);
        addReportRow(table, ReportData.HAND_SPEED_LEFT);
        addReportRow(table, ReportData.HAND_SPEED_PEAKS_RIGHT);
        addReportRow(table, ReportData.HAND_SPEED_PEAKS_LEFT);

        table.addRow();
        table.addCell(ReportStrings.getString("bob.bimanual"), PROPERTY_TABLE_TITLE.getClone().rowspan(3));
        addReportRow(table, ReportData.BAR_ANGLE_MEAN, true);
        addReportRow(table, ReportData.BAR_ANGLE_STDEV);
        addReportRow(table, ReportData.BAR_LENGTH_VARIABILITY);

        table.addRow();
        table.addCell(ReportStrings.getString("bob.interlimb"), PROPERTY_TABLE_TITLE.getClone().rowspan(4));
        addReportRow(table, ReportData.RT_DIFFERENCE, true);
        addReportRow(table, ReportData.NORM_ABS_HAND_SPEED_DIFF);
        addReportRow(table, ReportData.DIFFERENCE_HAND_SPEED_PEAKS);
        addReportRow(table, ReportData.DIFFERENCE_HAND_PATH_LENGTH);

        // Thicker left borders on these columns separate the level blocks and the unit column.
        table.getColumns().getColumn2(2).getCellDefault().getBorder().getLeft().setWidth(1.00f);
        table.getColumns().getColumn2(4).getCellDefault().getBorder().getLeft().setWidth(1.00f);
        table.getColumns().getColumn2(6).getCellDefault().getBorder().getLeft().setWidth(1.00f);
        table.getColumns().getColumn2(8).getCellDefault().getBorder().getLeft().setWidth(1.00f);

        // Row indices count the header as row 0: the sections start at rows 1, 4 (1+3), 10 (4+6)
        // and 13 (10+3), so these rules must be updated if a section gains or loses rows.
        updateRow(table, 1, (final Cell2 cell) -> cell.getBorder().getTop().setWidth(2.00f));
        updateRow(table, 4, (final Cell2 cell) -> cell.getBorder().getTop().setWidth(1.00f));
        updateRow(table, 10, (final Cell2 cell) -> cell.getBorder().getTop().setWidth(1.00f));
        updateRow(table, 13, (final Cell2 cell) -> cell.getBorder().getTop().setWidth(1.00f));
        page.getElements().add(table);
        m_currentHeight += table.getVisibleHeight() + 4;
        // Notes supplied by the normal model set are printed as footer notes.
        setFooterNotes(m_normalSet.getNotes());
    }

    @Override
    public String getReportTitle() {
        return ReportStrings.getString("bob.title");
    }

    private void addImage(final Page page) {
        try {
            // This 10-point gap is kept even if reading the image fails below.
            m_currentHeight += 10;
            final PDFTable imageTable = new PDFTable(0, m_currentHeight, m_bodyWidth, 375);
            imageTable.setBorderWidth(1.00f);
            imageTable.addColumns(new float[] {imageTable.getWidth()});
            imageTable.addRow();
            final float imagePadding = 5.00f;

            final Analyzer.ImageNames imageName = getReportImageName(m_results.get(0).getFile());
            final Image imageA = new Image(m_results.get(0).getFile().readAnalysisFile(imageName.getName()), 1.00f, 0);
            // The image is fitted to the table width minus four paddings (e.g. 500 wide gives
            // 480), and its height is scaled from its original size via getAspectResizedValue.
            imageA.setSize(imageTable.getWidth() - (4 * imagePadding),
                    getAspectResizedValue(imageA.getWidth(), imageTable.getWidth() - (4 * imagePadding), imageA.getHeight()));
            imageTable.addCell(imageA, new PDFProperties().padding(new PDFCellBounds(imagePadding).asPadding()));
            page.getElements().add(imageTable);
            m_currentHeight += imageTable.getVisibleHeight() + 15;
        } catch (final IOException ex) {
            Log.get().error("Error adding BOB image to report", ex);
        }
    }

    /**
     * Resolves one ReportData entry's values, format strings and normal models for every level;
     * level 0 maps to feature key suffix "1", e.g. HITS level 0 reads "SCORE1".
     */
    class ReportValues {

        private String[] m_fmt = new String[LEVELS];
        private ReportData m_data;

        public ReportValues(final ReportData reportData) {
            m_data = reportData;
            int x = 0;
            // Format strings are built once per level from the level's model and the unit; a null
            // entry later makes that level's value cell empty.
            for (x = 0; x < m_fmt.length; x++) {
                m_fmt[x] = ReportBuilderBase.getFormatString(m_pgReportFeatures, m_data.getParameterID() + (x + 1),
                        getModel(x), m_data.getUnit());
            }
        }

        /**
         * Model keys take the form "<level+1>-<normal name>", e.g. "1-Drops (#)" for DROPS at
         * level 0; the result is null-checked by addReportCell.
         */
        ReportModelSet.ReportParameterModel getModel(final int level) {
            return m_normalSet.getParameter(Integer.toString(level + 1) + "-" + m_data.getNormalName());
        }

        /**
         * Return the parameter value for the data set. The LEVEL starts at 0.
         * Therefore, LEVEL 0 is the same as parameter ID + 1
         * @param level level number starting at 0 (Align with other arrays)
         * @return parameter value.
         */
        private double getValue(final int level) {
            return ReportBuilderBase.getValue(m_pgReportFeatures, m_data.getParameterID() + (level + 1));
        }

        String getValueString(final int level) {
            // Returns "" when the level has no format or no computed feature, which leads to a
            // blank cell without a range.
            if (m_fmt[level] != null && m_pgReportFeatures.contains(m_data.getParameterID() + (level + 1))) {
                final double value = getValue(level);
                if (Double.isFinite(value) || m_data.allowNAN()) {
                    // Plain counts are rounded and shown without formatting, e.g. 3.6 becomes "4".
                    if (m_data.getUnit() == Units.NUMBER) {
                        return Integer.toString((int) Math.round(value));
                    }
                    // The value is stored in SI units and converted to the display unit before
                    // formatting.
                    return StringUtils.formatNumber(m_fmt[level], m_data.getUnit().fromSI(value));
                }

                return ReportStrings.getString("n.a");
            }
            return "";
        }

        String getNormalString(final int level) {
            return ReportBuilderBase.getNormalRangeString(getModel(level), m_data.getUnit());
        }

        public String getSplit() {
            // Segmentation text comes only from the level-1 model and is appended to the row
            // title.
            if (m_normalSet.hasParameter("1-" + m_data.getNormalName())) {
                return getParameterSegmentation(m_normalSet.getParameter("1-" + m_data.getNormalName()));
            }
            return "";
        }
    }

    private void addReportRow(final PDFTable table, final ReportData reportData) {
        addReportRow(table, reportData, false);
    }

    /**
     * Adds the parameter title, then a value and range cell for each level, then the unit, which
     * always gives the eight cells that follow the section column.
     */
    private void addReportRow(final PDFTable table, final ReportData reportData, final boolean rowAlreadyAdded) {

        if (!rowAlreadyAdded) {
            table.addRow();
        }
        final ReportValues reportValues = new ReportValues(reportData);
        // The localized title key is "bob." plus the lowercased feature ID, e.g. "bob.drops".
        String parameterTitle = ReportStrings.getString("bob." + reportData.getParameterID().toLowerCase());
        parameterTitle += reportValues.getSplit();
        table.addCell(parameterTitle, PROPERTY_PARAM_TITLE);
        int x = 0;
        for (x = 0; x < LEVELS; x++) {
            // A range is shown only when a value cell was styled against a model; otherwise an
            // empty range cell keeps the columns aligned.
            if (addReportCell(table, reportValues.getValueString(x), reportValues, x)) {
                setupNormalRangeCell(addReportCell(table, reportValues.getNormalString(x)));
            } else {
                setupNormalRangeCell(addReportCell(table, ""));
            }
        }
        setupNormalRangeCell(addReportCell(table, reportData.getUnit().toString()));
    }

    /**
     * Empty text gets the n/a style; any other text gets the normal-range style. The cell is
     * returned so the caller can adjust it further.
     */
    private Cell2 addReportCell(final PDFTable table, final String text) {
        if (text.equals("")) {
            return table.addCell("", PROPERTY_NA);
        } else {
            return table.addCell(text, PROPERTY_NORMAL_RANGE);
        }
    }

    /**
     * Returns true only when a value was written and a model exists for that level, in which case
     * the cell style comes from isInNormalRange. An empty value or missing feature gives a blank
     * n/a cell. A value without a model uses the plain style and returns false.
     */
    private boolean addReportCell(final PDFTable table, final String text, final ReportValues reportValues, final int level) {
        if (text.equals("".trim()) || !m_pgReportFeatures.contains(reportValues.m_data.getParameterID() + Integer.toString(level + 1))) {
            table.addCell("", PROPERTY_NA);
        } else {
            if (reportValues.getModel(level) == null) {
                table.addCell(text, PROPERTY_NORMAL);
                return false;
            } else {
                table.addCell(text, isInNormalRange(reportValues.getModel(level), m_pgReportFeatures,
                        reportValues.m_data.getParameterID() + Integer.toString(level + 1)));
                return true;
            }
        }
        return false;
    }
}
