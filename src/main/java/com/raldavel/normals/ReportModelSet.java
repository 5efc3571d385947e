/*
 * Wraps a ModelReturn for report code. It answers whether a parameter model exists and computes
 * the overall task and M scores as a pair: the task-mode value first, then the percentile, each
 * from its own CSVOverallScoreMapper. It also gives per-parameter 5th and 95th percentile bounds
 * through the inner ReportParameterModel. Every score method returns two NaNs when the set is
 * missing or flagged NA, so report code can print blanks instead of failing. The inner class reads
 * the outer m_models for the exam and the NA flag, so each instance stays bound to the set that
 * created it.
 */
package com.raldavel.normals;

import com.raldavel.analysis.csv.CSVMapper;
import com.raldavel.exam.Trial;
import com.raldavel.nms.model.ParameterModel;
import com.raldavel.resources.Fonts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class ReportModelSet
{
    private ModelReturn m_models;

    /**
     * The comparison is inclusive, so a score of exactly 1.96 counts as high while 1.95 does not.
     */
    private static final double TASK_SCORE_95_PERCENT=1.96;
    static public boolean isTaskScoreHigh(final double score)
    {
        return score>=TASK_SCORE_95_PERCENT;

    }
    static public String getTaskScore95thDescription()
    {
        // %.2f prints the threshold as 1.96 and %% gives a literal percent sign, so the text reads
        // "< 1.96 (<95%)".
        return String.format("< %.2f (<95%%)",TASK_SCORE_95_PERCENT);
    }


    ReportModelSet(final ModelReturn models)
    {
        m_models = models;
    }

    public String getNotes()
    { return !m_models.hasModel() ? "" : m_models.getModelSet().getReportNotes(); }

    /**
     * Needs a model set to be present (test with hasParameter). If getModel yields null for the
     * name, the wrapper answers NaN bounds, empty classification text and NA.
     */
    public ReportParameterModel getParameter(final String name)
    {return new ReportParameterModel(m_models.getModelSet().getModel(name));}

    public boolean hasParameter(final String name)
    {return m_models!=null && m_models.hasModel() && m_models.getModelSet().getModel(name) != null;}

    /**
     * Both mappers share the same model set, overall score and raw-data mappers and differ only in
     * mode. Index 0 holds the task-mode value and index 1 the percentile.
     */
    public double[] getTaskScore(final Trial results, CSVMapper[] rawDataMappers)
    {
        if(m_models.isNASet()) return new double[]{Double.NaN,Double.NaN};

        CSVOverallScoreMapper bkin = new CSVOverallScoreMapper(m_models,       m_models.getTaskScore(), NormalMode.TASK,rawDataMappers);
        CSVOverallScoreMapper perc = new CSVOverallScoreMapper(m_models,       m_models.getTaskScore(), NormalMode.PERCENTILE,rawDataMappers);

        return new double[]{bkin.getValueF(results), perc.getValueF(results)};
    }

    public double[] getMScore(final Trial results, CSVMapper[] rawDataMappers)
    {
        if(m_models.isNASet()) return new double[]{Double.NaN,Double.NaN};

        CSVOverallScoreMapper bkin = new CSVOverallScoreMapper(m_models,       m_models.getMScore(), NormalMode.TASK,rawDataMappers);
        CSVOverallScoreMapper perc = new CSVOverallScoreMapper(m_models,       m_models.getMScore(), NormalMode.PERCENTILE,rawDataMappers);

        return new double[]{bkin.getValueF(results), perc.getValueF(results)};
    }

    /**
     * Null-safe, unlike the score methods, which dereference m_models without a check.
     */
    public boolean isValid()
    {return m_models!=null && !m_models.isNASet();}

    /**
     * Same pair as getTaskScore, but each value is computed from the dominant and non-dominant
     * trials together.
     */
    public double[] getTaskScoreInterLimb(final Trial resultsDom, final Trial resultsNDom, CSVMapper[] rawDataMappers)
    {
        if(m_models.isNASet()) return new double[]{Double.NaN,Double.NaN};

        CSVOverallScoreMapper bkin = new CSVOverallScoreMapper(m_models,       m_models.getTaskScore(), NormalMode.TASK,rawDataMappers);
        CSVOverallScoreMapper perc = new CSVOverallScoreMapper(m_models,       m_models.getTaskScore(), NormalMode.PERCENTILE,rawDataMappers);

        return new double[]{bkin.getValueFInterLimb(resultsDom,resultsNDom),
                perc.getValueFInterLimb(resultsDom,resultsNDom)};
    }

    /**
     * Copies the names into a new mutable list, so adding to or removing from the result leaves
     * the set's own array untouched.
     */
    public List<String> getParameterNames()
    {
        ArrayList<String> ret = new ArrayList<>();
        Collections.addAll(ret, m_models.getModelNames());
        return ret;
    }


    public class ReportParameterModel
    {
        ParameterModel m_model;
        ReportParameterModel(final ParameterModel model)
        {
            m_model=model;
        }

        /**
         * NA when this parameter has no model or when the whole enclosing set is NA.
         */
        public boolean isNASet()
        {return m_model==null || m_models.isNASet();}

        /**
         * getP5P95 returns the two bounds for this exam, 5th at index 0 and 95th at index 1. Each
         * getter calls it again rather than caching the result.
         */
        public double get5th()
        {return m_model==null ? Double.NaN : m_model.getP5P95(m_models.getExam())[0];}

        public double get95th()
        {return m_model==null ? Double.NaN : m_model.getP5P95(m_models.getExam())[1];}

        public double get5thInterlimb(final double domRaw, final double ndomRaw)
        {return m_model==null ? Double.NaN : m_model.getP5P95InterLimb(m_models.getExam(),domRaw, ndomRaw)[0];}

        public double get95thInterlimb(final double domRaw, final double ndomRaw)
        {return m_model==null ? Double.NaN : m_model.getP5P95InterLimb(m_models.getExam(),domRaw, ndomRaw)[1];}

        /**
         * Sorting the bounds with min and max makes the test work whichever bound is larger: 5th=8
         * and 95th=2 give the range 2..8, so 5 is inside. A NaN bound means there is no range, so
         * any value counts as normal.
         */
        public boolean isInNormalRange(double val)
        {
            final double minValue = Math.min(get5th(),get95th());
            final double maxValue = Math.max(get5th(),get95th());

            return Double.isNaN(minValue) || Double.isNaN(maxValue) || (val>=minValue && val<=maxValue);
        }
        /**
         * Builds superscript markers one, two and three for age, sex and hand scaling, in that
         * order, separated by single spaces. For example, age and hand scaling give
         * SUPERSCRIPT_ONE, a space, then SUPERSCRIPT_THREE. With no scaling the result is empty.
         */
        public String getReportSegmentationClassification()
        {
            if(m_model==null) return "";

            final ArrayList<String> alParts = new ArrayList<>();
            if(m_model.ageScaled())
                alParts.add(Fonts.Symbols.SUPERSCRIPT_ONE.toString());
            if(m_model.sexScaled())
                alParts.add(Fonts.Symbols.SUPERSCRIPT_TWO.toString());
            if(m_model.handScaled())
                alParts.add(Fonts.Symbols.SUPERSCRIPT_THREE.toString());

            final StringBuilder sb=new StringBuilder();
            for(final String s : alParts)
            {
                if(sb.length()>0)
                    sb.append(" ");
                sb.append(s);
            }
            return sb.toString();
        }
    }
}
