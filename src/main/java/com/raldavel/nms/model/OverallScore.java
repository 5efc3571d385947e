package com.raldavel.nms.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.math3.special.Erf;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Scoring pipeline: each included parameter becomes a z-score, subclasses combine these in
 * matrixToScore, the result is pre-transformed by degrees of freedom, then mapped through the
 * distribution.
 */
public abstract class OverallScore
{
    private List<ParameterModel> m_includedModels = new ArrayList<>();
    private ParameterModel.Distribution m_distribution;

    OverallScore(Element element, List<ParameterModel> allModels)
    {
        NodeList paramNames = element.getElementsByTagName("included.parameter");

        // Create the models for this task.
        HashMap<String, ParameterModel> hmModels = new HashMap<>();
        for (ParameterModel pm : allModels)
            hmModels.put(pm.getName(), pm);
        for (int n = 0; n < paramNames.getLength(); ++n)
        {
            Element e = (Element) paramNames.item(n);
            // Each included.parameter name must match a model name exactly. An unmatched name
            // stores null, which fails later when getName is called on it.
            m_includedModels.add(hmModels.get(e.getAttribute("name")));
        }

        // Create the distribution object.
        Element distElement = (Element) element.getElementsByTagName("distribution").item(0);
        String type = distElement.getAttribute("type");
        // Only "gaussian" and "zeta2z" are handled. Any other type leaves m_distribution null.
        switch (type)
        {
            case "gaussian":
                m_distribution = new ParameterModel.Gaussian((Element) element.getElementsByTagName("distribution").item(0));
                break;
            case "zeta2z":
                m_distribution = new ParameterModel.ZetaToZDistribution();
                break;
        }
    }

    public List<String> getParamNames()
    {
        ArrayList<String> names = new ArrayList<>();
        m_includedModels.forEach(model -> names.add(model.getName()));
        return names;
    }

    /**
     * Get the actual z score given all the other params. The list of raw scores is not necessarily in a specific order;
     * scores are looked up by parameter name.
     *
     * @param info   The exam info.
     * @param scores The raw scores, one for each included parameter.
     * @return The overall z score.
     */
    public double getZScore(ExamInfo info, List<RawScore> scores)
    {
        // Entries follow m_includedModels order, the same order as weightsArr, so idx indexes
        // both.
        double[] zScoreMat = new double[m_includedModels.size()];

        // Constant matrices
        double[] weightsArr = getWeightingFactors(scores);
        int idx = 0;

        // Get each z-score.
        HashMap<String, RawScore> scoresMap = new HashMap<>();
        scores.forEach(score1 -> scoresMap.put(score1.m_paramName, score1));
        for (ParameterModel pm : m_includedModels)
        {
            // Get the raw score
            RawScore score = scoresMap.get(pm.getName());
            // channge to zscore

            zScoreMat[idx] = pm.toOverallScore(info, score.m_rawScore);
            // A weight of 0 disables this parameter.
            if (weightsArr[idx] == 0)
                zScoreMat[idx] = 0.0;
            ++idx;
        }

        // score
        double rawTransfom = matrixToScore(info, zScoreMat, scores);
        // wh transformation?
        double whTransformed = preTransformScores(rawTransfom);
        // use the distribution to give us a final score.
        return m_distribution.getZScore(info, whTransformed);
    }

    /**
     * Get the z score for interlimb metrics. This involves using 2 scores - marked as dom and non-dom.
     * For each included parameter the interlimb raw score is computed from both sides and then scored as usual.
     *
     * @param info         The exam info.
     * @param scoresDom    The <b>dominant</b> raw scores.
     * @param scoresNonDom The <b>non-dominant</b> scores.
     * @return The overall score.
     */
    public double getZScoreInterlimb(ExamInfo info, List<RawScore> scoresDom, List<RawScore> scoresNonDom)
    {
        // build up for our dom/non-dom lists by parameter name lookup.
        HashMap<String, RawScore> scoresMapDom = new HashMap<>();
        scoresDom.forEach(score1 -> scoresMapDom.put(score1.m_paramName, score1));
        HashMap<String, RawScore> scoresMapNDom = new HashMap<>();
        scoresNonDom.forEach(score1 -> scoresMapNDom.put(score1.m_paramName, score1));
        List<RawScore> scoresIL = new ArrayList<>();
        for (ParameterModel pm : m_includedModels)
        {
            RawScore dom = scoresMapDom.get(pm.getName());
            RawScore ndom = scoresMapNDom.get(pm.getName());

            // Compute the interlimb comparison metric.
            double score = pm.toILRawScore(info, dom.m_rawScore, ndom.m_rawScore);
            // Take the min of the weighting factors for the 2 sides.
            double weighting = Math.min(dom.m_weightingFactor, ndom.m_weightingFactor);
            // Taking the smaller weight means a zero on either side disables the parameter in
            // getZScore.
            scoresIL.add(new RawScore(pm.getName(), score, weighting));
        }
        return getZScore(info, scoresIL);
    }

    /**
     * Get the BKIN score. Basically Z score * -1 with some fixups for > 8 sigma.
     *
     * @param info   The input information.
     * @param scores The raw scores.
     * @return A score
     */
    public double getBKINScore(ExamInfo info, List<RawScore> scores)
    {
        double zscore = getZScore(info, scores);
        // Direction -1 applies the large-score mapping without flipping the sign.
        return directionalizeScore(zscore, -1);
    }

    /**
     * Get the BKIN score for interlimb metrics. Basically Z score * -1 with some fixups for > 8 sigma.
     *
     * @param info         The input information.
     * @param scoresDom    The dominant side scores.
     * @param scoresNonDom The non-dominant side scores.
     * @return The BKIN score.
     */
    public double getBKINScoreInterlimb(ExamInfo info, List<RawScore> scoresDom, List<RawScore> scoresNonDom)
    {
        double zscore = getZScoreInterlimb(info, scoresDom, scoresNonDom);
        return directionalizeScore(zscore, -1);
    }

    abstract double matrixToScore(ExamInfo info, double[] zScoreMat, List<RawScore> scores);

    public abstract String getName();

    /**
     * Get the weighting factors of the included parameters, in the order of the included models.
     *
     * @param scores All the scores.
     * @return The weighting factor for each included parameter.
     */
    private double[] getWeightingFactors(List<RawScore> scores)
    {
        double[] weights = new double[m_includedModels.size()];

        // This is a map so lookup by name is faster + avoid problems when lists are out of order.
        HashMap<String, Double> hmWeights = new HashMap<>();
        scores.forEach(rs -> hmWeights.put(rs.m_paramName, rs.m_weightingFactor));

        // Now build the weights matrix.
        int n = 0;
        for (ParameterModel p : m_includedModels)
            weights[n++] = hmWeights.get(p.getName());

        return weights;
    }

    double getMeanWeightFactor(List<RawScore> scores)
    {
        double sum = 0.0;
        double[] weights = getWeightingFactors(scores);
        for (double d : weights)
            sum += d;
        // With no included parameters this is 0/0, which gives NaN.
        return sum / (double) weights.length;
    }

    /**
     * A square diagonal matrix of the weighting factors.
     *
     * @param scores All the scores.
     * @return The diagonal weight factor matrix.
     */
    double[][] getWeightingFactorsMatrix(List<RawScore> scores)
    {
        double[] arr = getWeightingFactors(scores);
        double[][] mat = new double[arr.length][arr.length];
        for (int i = 0; i < arr.length; ++i)
            mat[i][i] = arr[i];
        return mat;
    }

    /**
     * Raw scores for a parameter.
     */
    public static class RawScore
    {
        /** The name of the parameter this score belongs to. */
        String m_paramName;
        /** The actual value of this score. */
        double m_rawScore;
        /** The weighting factor (w). */
        double m_weightingFactor;


        public RawScore(String name, double rawScore, double weightingFactor)
        {
            m_paramName = name;
            m_rawScore = rawScore;
            m_weightingFactor = weightingFactor;
        }

        @Override
        public String toString()
        {
            return String.format("%s = %f", m_paramName, m_rawScore);
        }

        public double getValue()
        {
            return m_rawScore;
        }
    }

    /**
     * Above this many degrees of freedom only the Wilson-Hilferty transform is used.
     */
    private static final int WH_THRESHOLD = 2;

    /**
     * Pre transform the scores. In the case where DOF > 2, we perform the Wilson-Hilferty transform which is basically a cube-root trick.
     * If DOF <= 2 more tricks are needed.
     *
     * @param zscore The zscore.
     * @return A possible new zscore.
     */
    private double preTransformScores(double zscore)
    {
        int DOF = getDegreesOfFreedom();

        // If the DOF is bigger than 2, do the WH transform ONLY
        // If less than or equal to 2, do both
        if (DOF > WH_THRESHOLD)
            return WilsonHilfertyTransformation(zscore);
        else
        {
            double WHTransformed = WilsonHilfertyTransformation(zscore);
            double ret = 0;
            double sqrtPI = Math.sqrt(Math.PI);
            // For one parameter the result is the square root of the input, and the WH value is
            // not used. With no included parameters the result is 0.
            if (DOF == 1)
                ret = Math.sqrt(zscore);
            else if (DOF == WH_THRESHOLD)
                ret = (Math.exp(-sqrtPI * (WHTransformed + Math.PI)) + 1.0) * WHTransformed;
            return ret;
        }
    }

    /**
     * Gets the DoF for this score.
     *
     * @return The DoF. Basically the total number of parameters included in the task/M-score.
     */
    int getDegreesOfFreedom()
    {
        return m_includedModels.size();
    }


    /**
     * Handles when then score is really large (i.e. > 8). Up to 8 the score goes through the erf mapping; between 8 and 10
     * it is linked linearly to the value at 8.
     *
     * @param score     The score to directionalize
     * @param direction 1 means multiply by -1 first, 0 means return the score unchanged, anything else keeps the sign.
     * @return The zscore directrionalized.
     */
    static double directionalizeScore(double score, int direction)
    {
        if (direction == 0)
            return score;
        else if (direction == 1)
            score *= -1.0;
        // Scores up to 8 map onto non-negative values: 0 becomes about 0.674, and large negatives
        // approach 0.
        if (score <= 8.0)
        {
            score = Math.sqrt(2.0) * Erf.erfInv(0.5 + 0.5 * Erf.erf(score / Math.sqrt(2.0)));
        } else if (score < 10)
        {
            // Recursing with -1 maps 8 without a sign flip. The line runs from at8 at 8 to exactly
            // 10 at 10, meeting the unchanged values at 10 and above.
            double at8 = directionalizeScore(8.0, -1);
            double m = (10.0 - at8) / 2.0;
            double b = at8 - m * 8.0;
            score = m * score + b;
        }
        return score;
    }


    /**
     * Give a total DOF (total params included) and an inverse chi squared value (aka our z score)
     * transform it using the WH cube root trick.
     *
     * @param inVal The regular zscore.
     * @return The WH transformed score.
     */
    private double WilsonHilfertyTransformation(double inVal)
    {
        double DOF = getDegreesOfFreedom();
        // Example with DOF 4 and input 4: sigmaSq = 2/36 ≈ 0.0556, sigma ≈ 0.236, and the cube
        // root of 1 is 1, so the result is (1 - 0.944)/0.236 ≈ 0.236. A negative input gives NaN,
        // because Math.pow of a negative base with a fractional exponent is NaN.
        double sigmaSq = 2.0 / (9.0 * DOF);
        double sigma = Math.sqrt(sigmaSq);
        double power = 1.0 / 3.0;

        return ((Math.pow((inVal / DOF), power)) - (1.0 - sigmaSq)) / sigma;
    }
}
