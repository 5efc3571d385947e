package com.raldavel.nms.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.math3.special.Erf;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Class that represents the data of an individual parameter
 */
public class ParameterModel
{
	private ModelSet m_parentSet;

	// Parameter name
	private String m_strName;
	
	// The direction of success
	private int m_nSuccessDirection;
	
	// Should we invert the raw score for left handed people.
	private boolean m_bInvertLeftHanded;
	
	// The distribution for this parameter
	private Distribution m_distribution;

	// The active arm, for tasks that we only have data for 1 arm
	private String m_strActiveArm = null;

	// True to use Z score for inter-limb assymmetry, false to use raw score 
	private boolean m_bILUseZScore = true;
	
	static ParameterModel createNAModel(String name)
	{
		// Models made here have no parent set, so getParent returns null.
		return new ParameterModel(name);
	}
	
	private ParameterModel(String name)
	{
		m_strName = name;
		m_distribution = new NADistribution();
	}
	
	ParameterModel(ModelSet parent, Element element)
	{
		m_parentSet = parent;
		HashMap<String,String> attribs = ModelSet.getAllAttributes(element);
		
		// Save the safe attributes
		m_strName = attribs.get("name");
		// A missing success_direction makes parseInt throw, while a missing invert_left_handed
		// parses as false.
		m_nSuccessDirection = Integer.parseInt(attribs.get("success_direction"));
		m_bInvertLeftHanded = Boolean.parseBoolean(attribs.get("invert_left_handed"));
		
		// Create the distribution class
		Element distElement = (Element)element.getElementsByTagName("distribution").item(0);
		String distType = distElement.getAttribute("type");
		switch (distType)
		{
		case "gaussian":
			m_distribution = new Gaussian(distElement);
			break;
		case "non-gaussian":
			m_distribution = new NonGaussian(distElement);
			break;
		case "discrete":
			// Discrete parameters load the same way as non-gaussian ones, as a P5/P95 pair per
			// robot.
			m_distribution = new NonGaussian(distElement);
			break;
		case "zeta":
			m_distribution = new ZetaDistribution(distElement);
			break;
			
		case "age split":
			m_distribution = new AgeSplit(distElement);
			break;
			
			
		default:
			throw new IllegalArgumentException("Unknown distribution type: " + distType);	
		}
		
		// Check for forced active arm on the parameter itself
		if (element.hasAttribute("active_arm"))
		{
			m_strActiveArm  = element.getAttribute("active_arm");
			// Runs after the distribution is built, because the distribution forwards the arm to
			// the regressions it created.
			m_distribution.forceActiveArm(m_strActiveArm);
		}
		
		// Optionally override whether z-score is used for inter-limb (default is true)
		if (element.hasAttribute("il_use_zscore"))
			m_bILUseZScore = Boolean.parseBoolean(attribs.get("il_use_zscore"));
	}

	/**
	 * Parent class interface - used to enumerate CSV stats
	 */
	List<String> getCSVEntries()
	{
		ArrayList<String> entries = new ArrayList<String>();
		entries.add(m_parentSet.getName());		
		entries.add(m_strName);
		entries.addAll(m_distribution.getCSVEntries());
		return entries;
	}
	static List<String> getCSVTitles()
	{
		ArrayList<String> titles = new ArrayList<String>();
		titles.add("Task Type");	
		titles.add("Parameter");
		// Titles follow the Gaussian layout; other distributions produce fewer entries, so their
		// rows are shorter.
		titles.addAll(Gaussian.getCSVTitles());
		return titles;
		
	}
	
	
	public String getName()
	{
		return m_strName;
	}
	
	public String toString()
	{
		return m_strName;
	}
	public boolean hasZScore()
	{
		return m_distribution.canZScore();	
	}
	
	public double toZScore(ExamInfo info, double rawScore)
	{
		if (!hasZScore())
			return Double.NaN;
				
		info.verifySettings();
		
		// For invert left handed, invert the raw score if we're testing left handed
		if (m_bInvertLeftHanded && !info.isRightHanded())
			rawScore *= -1;
		
		return m_distribution.getZScore(info, rawScore);
	}
	
	public String toZScoreString(ExamInfo info, double rawScore)
	{
		if (!hasZScore())
			return "n/a";
		
		return Double.toString( toZScore(info, rawScore) );
	}
	
	public double[] getP5P95(ExamInfo info)
	{
		return m_distribution.getP5P95(info);
	}
	
	/**
	 * Function to convert from z-score to a raw score
	 * @param info - exam settings
	 * @param zScore - input data
	 * @return raw score
	 */
	public double getRawScore(ExamInfo info, double zScore)
	{
		double rawScore = m_distribution.getRawScore(info, zScore);
		if (m_bInvertLeftHanded && !info.isRightHanded())
			rawScore *= -1;
		return rawScore;
	}
	
	// Helper function for finding if this parameter is gaussian
	public boolean isGaussian()
	{
		return m_distribution instanceof Gaussian;
	}
	
	// Helper function for finding if this parameter has a zeta distribution
	public boolean isZeta()
	{
		return m_distribution instanceof ZetaDistribution;
	}	
	
	/**
	 * parent access
	 * @return the model set this parameter belongs to
	 */
	public ModelSet getParent() { return m_parentSet; }
	
	public double toZScoreInterLimb(ExamInfo info, double domRawScore, double nDomRawScore) 
	{
		// Adjust the numbers for inter-limb
		double ILRawScore = toILRawScore(info, domRawScore, nDomRawScore);
		
		// Call the main Z-score function...
		return toZScore(info, ILRawScore);
	}
	
	public double toILRawScore(ExamInfo info, double domRawScore,
			double nDomRawScore) 
	{
		// Inter-limb raw score is the difference between the two sides
		return domRawScore - nDomRawScore;
	}
	
	public double[] getP5P95InterLimb(ExamInfo info, double domRawScore, double nDomRawScore)
	{
		return getP5P95(info);
	}
	
	public boolean ageScaled()
	{
		return m_distribution.ageScaled();
	}
	public boolean sexScaled()
	{
		return m_distribution.sexScaled();
	}
	public boolean handScaled()
	{
		return m_distribution.handScaled();
	}
	
	public boolean isLeftHandInverted() { return m_bInvertLeftHanded; }
	
	public int getSuccessDir() { return m_nSuccessDirection; }
	
	double toOverallScore(ExamInfo info, double rawScore)
	{
		double ZScore = toZScore(info, rawScore);
		// A success direction of 0 leaves the z-score unchanged.
		if (m_nSuccessDirection != 0)
			ZScore = OverallScore.directionalizeScore(ZScore, m_nSuccessDirection);
		return ZScore;
	}
	
	double toOverallScoreInterLimb(ExamInfo info, double domRawScore, double nDomRawScore)
	{
		double ZScore = toZScoreInterLimb(info, domRawScore, nDomRawScore);
		if (m_nSuccessDirection != 0)
			ZScore = OverallScore.directionalizeScore(ZScore, m_nSuccessDirection);
		return ZScore;
	}
	
	static abstract class Distribution
	{
		// Dictionary to track the P5 and P95 for each robot.  For quick lookups if needed
		HashMap<ExamInfo.ExamRobot, double[]> m_hmp5p95 = new HashMap<ExamInfo.ExamRobot, double[]>();
		
		boolean canZScore()
		{
			return false;
		}
	
		double getZScore(ExamInfo info, double rawScore)
		{
			return Double.NaN;
		}
		
		double[] getP5P95(ExamInfo info)
		{
			if (m_hmp5p95.containsKey(info.m_robot))
				return m_hmp5p95.get(info.m_robot);
			return new double[] {Double.NaN, Double.NaN};
		}
		
		void forceActiveArm(String arm)
		{
			// Do nothing by default
		}
		
		double getRawScore(ExamInfo info, double ZScore)
		{
			throw new IllegalAccessError("Not implemented");			
		}
				
		boolean ageScaled()
		{
			return false;
		}
		boolean sexScaled() 
		{
			return false;
		}
		boolean handScaled() 
		{
			return false;
		}
		
		// default implementation
		List<String> getCSVEntries()
		{
			ArrayList<String> entries = new ArrayList<String>();
			// 34 is the length of "com.raldavel.nms.model.ParameterModel$", so the entry is the nested
			// class's simple name. Renaming the package or the outer class shifts this cut.
			entries.add(this.getClass().getName().substring(34));// strip the package and enclosing class prefix
			return entries;
		}
		
		static List<String> getCSVTitles()
		{
			ArrayList<String> titles = new ArrayList<String>();
			titles.add("Distribution type");
			return titles;
		}

	}
	
	/**
	 * Class to handle case where we have no model
	 */
	static class NADistribution extends Distribution
	{
		NADistribution()
		{
		
		}
		
		double getZScore(ExamInfo info, double rawScore)
		{
			return Double.NaN;
		}
		
		double[] getP5P95(ExamInfo info)
		{
			return new double[] {Double.NaN, Double.NaN};
		}

	}
	
	static class ZetaToZDistribution extends Distribution
	{
		boolean canZScore()
		{
			return true;
		}
		
		double getZScore(ExamInfo info, double rawScore)
		{
			return zetaToZ(rawScore, 1);
		}
		
		double getRawScore(ExamInfo info, double ZScore)
		{
			throw new IllegalAccessError("Not implemented");			
		}
	}
	
	/**
	 * ZetaDistribution class, for parameters where we use a Zd value
	 */
	static class ZetaDistribution extends Distribution
	{
		// Zeta divisor
		private double m_ZD;
		
		ZetaDistribution(Element element)
		{
			m_ZD = getAttrib(element, "zd");
			
			// Add the P5 and P95 to all robots
			double[] P5P95 = new double[] { getAttrib(element, "p5"), getAttrib(element, "p95"),};
			for (ExamInfo.ExamRobot robot : ExamInfo.ExamRobot.values())
			{
				// Every robot receives the same array instance.
				m_hmp5p95.put(robot, P5P95);
			}
		}
		
		boolean canZScore()
		{
			return true;
		}
		
		double getZScore(ExamInfo info, double rawScore)
		{
			double tot = info.getTotalTrials();
			// Normalize by trial count, then take the square root of the magnitude
			double z = rawScore / tot;
			z = Math.abs(z);
			double normalZ = Math.sqrt(z);
			// Example: raw score 50 over 200 trials gives 0.25, square root 0.5, then divided by
			// the zeta divisor. The sign of the raw score is dropped, and zero trials gives an
			// infinite or NaN result.
			return normalZ / m_ZD;
		}
	}
	
	/**
	 * NonGaussian class, where we dont have a distribution, but we have P5/P95 and adding a zscore to previous data would break
	 */
	static class NonGaussian extends Distribution
	{
		NonGaussian(Element element)
		{
			// Load sub_distribution items
			// Format is attribute based for each type.
			NodeList distList = element.getElementsByTagName("sub_distribution");
			for (int n = 0; n < distList.getLength(); n++)
			{
				// Get all attributes on the node
				HashMap<String,String> values = ModelSet.getAllAttributes((Element)distList.item(n)); 
				
				// Look up the robot
				ExamInfo.ExamRobot robot = ExamInfo.ExamRobot.valueOf(values.get("robot").toLowerCase());
			
				// Save the P5/P95 for this robot into the dictionary
				double p5 = Double.parseDouble(values.get("p5"));
				double p95 = Double.parseDouble(values.get("p95"));
				m_hmp5p95.put(robot, new double[] {p5, p95});
			}
			
		}	
	}

	/**
	 * AgeSplit class, for handling a situation where we have different nonGaussian distributions for different age ranges
	 */
	static class AgeSplit extends Distribution
	{
		double[][] m_ageRanges;
		Distribution[] m_subDistributions;
		
		AgeSplit(Element element)
		{
			NodeList ageNodes = element.getElementsByTagName("age_range");
			NodeList distNodes = element.getElementsByTagName("distribution"); 
			
			m_ageRanges = new double[ageNodes.getLength()][];
			m_subDistributions = new Distribution[ageNodes.getLength()];
			for (int n = 0; n < m_ageRanges.length; n++)
			{
				Element ageElement = (Element)ageNodes.item(n);
				m_ageRanges[n] = new double[] {getAttrib(ageElement, "min"), getAttrib(ageElement, "max") };
				// distNodes holds every descendant "distribution" element in document order, and
				// the n-th one is paired with the n-th age_range.
				m_subDistributions[n] = new NonGaussian((Element)distNodes.item(n));	
			}
		}
		
		double[] getP5P95(ExamInfo info)
		{
			return getSubDistribution(info).getP5P95(info);
		}
		
		private Distribution getSubDistribution(ExamInfo info)
		{
			for (int n =0; n < m_ageRanges.length; n++)
			{
				// Ranges are tested in order against their max only, so they must be listed
				// ascending. An age at or above the last max falls back to the last
				// sub-distribution.
				if (info.getAge() < m_ageRanges[n][1])
					return m_subDistributions[n];
			}
			return m_subDistributions[m_subDistributions.length - 1];
		}		
	}
	
	/**
	 * Calculator object for computing the z-score from a MAD-based variance.
	 * The regression gives the offset, which is scaled and used as the divisor.
	 */
	static class MADCalculator
	{
		// The MAD scaling factor
		private double m_scalingFactor;
		
		// The regression used for the divisor
		private Regression m_regression = null;

		MADCalculator(Element element)
		{
			// The MAD scaling factor
			m_scalingFactor = getAttrib(element, "scalingFactor");

			// The regression
			NodeList regList = element.getElementsByTagName("MAD.regression");
			if (regList.getLength() > 0)
				m_regression = new Regression((Element)regList.item(0));
		}
		
		void forceActiveArm(String arm)
		{
			m_regression.forceActiveArm(arm);
		}
		
		double getZScore(double value, ExamInfo info)
		{
			// Example: scaling factor 1.5 and offset 2 turn a value of 3 into z 1. This needs a
			// MAD.regression child, since m_regression is used without a null check.
			return value / (m_scalingFactor * m_regression.getOffset(info));	
		}
		
		double getRawScore(double value, ExamInfo info)
		{
			return value * (m_scalingFactor * m_regression.getOffset(info));										
		}
		
		List<String> getCSVEntries()
		{
			ArrayList<String> entries = new ArrayList<String>();
			entries.add(Double.toString(m_scalingFactor));
			entries.addAll(m_regression.getCSVEntries());
			return entries;
		}
		

		static List<String> getCSVTitles()
		{
			ArrayList<String> titles = new ArrayList<String>();
			titles.add("MAD Scaling");
			titles.addAll(Regression.getCSVTitles());
			return titles;
		}

	}
	
	
	static class Gaussian extends Distribution
	{
		double m_Mean, m_StDev;
		BoxCox m_boxcox;
		
		MADCalculator m_MADRegression = null;
				
		Regression m_regression = null;
		
		Gaussian(Element element)
		{
			m_Mean = getAttrib(element, "mean");
			m_StDev = getAttrib(element, "std");
			
			// Optional MAD regression used in place of the standard deviation
			NodeList varRegList = element.getElementsByTagName("MAD");
			if (varRegList.getLength() > 0)
			{
				m_MADRegression = new MADCalculator((Element)varRegList.item(0));
			}
			
			if (element.getElementsByTagName("boxcox").item(0) != null) {
				m_boxcox = new BoxCox((Element) element.getElementsByTagName("boxcox").item(0));
			}
			
			// Check for regression
			NodeList regList = element.getElementsByTagName("regression");
			if (regList.getLength() > 0)
			{
				// Assign the main regression
				m_regression = new Regression((Element)regList.item(0));
				
				// See if we have P values to assign as well...
				regList = element.getElementsByTagName("regression.pvals");
				if (regList.getLength() > 0)
					m_regression.setPValues((Element)regList.item(0));
			}

		}
		
		 List<String> getCSVEntries() {
				List<String> entries = super.getCSVEntries();
				// A missing element leaves its columns empty, so later entries stay under their titles.
				entries.addAll(m_boxcox != null ? m_boxcox.getCSVEntries() : Collections.nCopies(BoxCox.getCSVTitles().size(), ""));
				entries.addAll(m_regression != null ? m_regression.getCSVEntries() : Collections.nCopies(Regression.getCSVTitles().size(), ""));
				if (m_MADRegression != null)
					entries.addAll(m_MADRegression.getCSVEntries());
				return entries;
		 }
		 
		static List<String> getCSVTitles()
		{
			List<String> titles = Distribution.getCSVTitles();
			titles.addAll(BoxCox.getCSVTitles());
			titles.addAll(Regression.getCSVTitles());
			titles.addAll(MADCalculator.getCSVTitles());
			return titles;
		}
		 
		boolean canZScore()
		{
			return true;
		}

		void forceActiveArm(String arm)
		{
			if (m_regression != null)
				m_regression.forceActiveArm(arm);
			if (m_MADRegression != null)
				m_MADRegression.forceActiveArm(arm);
		}
		
		double getZScore(ExamInfo info, double rawScore)
		{
			try {
				// Steps run Box-Cox, then regression, then either MAD scaling or mean and standard
				// deviation. getRawScore undoes them in reverse order, so both methods must change
				// together.
				double bcScore = m_boxcox == null ? rawScore : m_boxcox.transform(rawScore);
				double regressed = regress(info, bcScore);
				
				// Check if we're doing this the standard way or using the MAD regression
				if (m_MADRegression != null)
				{				
					// Use regression only...
					return m_MADRegression.getZScore(regressed, info);
				}
				else
				{
					// Normal way - regression, then z-score.
					return (regressed - m_Mean) / m_StDev;
				}
			} 
			catch (IllegalArgumentException ex) {
				// Any IllegalArgumentException from the transform, the regression or number
				// parsing becomes a clamp: -30 if its message contains "min", otherwise 30.
				if (ex.getMessage().contains("min")) {
					return -30;
				} 
				else {
					return 30;
				}
			}
		}
		
		public double getRawScore(ExamInfo info, double zScore) {
			double regressed;

			// Check if we need to convert raw regression to z-score
			if (m_MADRegression != null)
			{
				regressed = m_MADRegression.getRawScore(zScore, info);
			}
			else
			{
				regressed = (zScore * m_StDev) + m_Mean;
			}

			
			double bcScore = rev_regress(info, regressed);
			return m_boxcox == null ? bcScore : m_boxcox.rev_transform(bcScore);
		}
		
		@Override
		double[] getP5P95(ExamInfo info) {
			// ±1.6449 are the standard normal 5th and 95th percentiles, so these bounds come from
			// the model itself rather than from stored per-robot values.
			double p5Real = getRawScore(info, -1.6449);
			double p95Real = getRawScore(info, 1.6449);
			
			return new double[] {p5Real, p95Real};
		}
		
		private double regress(ExamInfo info, double v) {
			return m_regression == null ? v : m_regression.regress(info, v);
		}
		private double rev_regress(ExamInfo info, double v) {
			return m_regression == null ? v : m_regression.rev_regress(info, v);
		}

		boolean ageScaled() 
		{
			return m_regression != null && m_regression.isRegressionSignificant(CoeffientName.AGE);
		}
		boolean sexScaled() 
		{
			return m_regression != null && m_regression.isRegressionSignificant(CoeffientName.MALE);
		}
		
		boolean handScaled() 
		{			
			return m_regression != null && m_regression.isRegressionSignificant(CoeffientName.DOMINANT);
		}

	}
	
	//function that maps zeta value to a zscore value
	//a negative side gives a negative result

	static double zetaToZ(double zeta, int side) {
		// Negative zeta becomes NaN. NaN fails every comparison below, so it reaches the last
		// branch and comes back as NaN.
		if (zeta < 0) {
			zeta = Double.NaN;
		}
		double sign = side >= 0 ? 1.0 : -1.0;
		if (zeta <= 8) {
			// For zeta up to 8, the result is the z whose one-sided upper tail is twice the tail
			// of zeta. As zeta approaches 0, the erfcInv argument approaches 2 and the result
			// falls without bound.
			double temp1 = Math.sqrt(2) * Erf.erfcInv(2 * Erf.erfc(zeta / Math.sqrt(2)));
			return sign * temp1;
		} else if (zeta > 10) {
			return sign * zeta;
		} else {
			// Between 8 and 10 the line runs from zetaToZ(8) at zeta 8 to exactly 10 at zeta 10,
			// so it joins the identity branch above 10 without a jump.
			double at8 = zetaToZ(8, 1);
			double m = (10 - at8) / 2.0;
			double b = at8 - m * 8;
			zeta = m * zeta + b;
			return sign * zeta;
		}
	}
	
	private static class BoxCox {
		double m_alpha;
		double m_M;
		double m_yp50;
		double m_geomean;
		BoxCox(Element e)
		{
			m_alpha = getAttrib(e, "alpha");
			m_M = getAttrib(e, "M");
			m_yp50 = getAttrib(e, "yp50");
			m_geomean = getAttrib(e, "geomean");
		}
		double transform(double x) {
			double s = calcS();
			double c = calcC();
			
			// s is 1 for negative alpha and -1 otherwise, and the exponent exp(-|alpha|) lies in
			// (0, 1]. With alpha 0, c is 1/M and the whole transform reduces to x - yp50.
			double v = (1 + s*m_M*(x-m_yp50));
			// Clamping keeps pow from getting a negative base. Clamped inputs do not round-trip:
			// rev_transform returns the x at which v is 0.
			if (v < 0 && v <0) {
				v = 0;
			}
			
			return c*s*( Math.pow(v, Math.exp(-Math.abs(m_alpha)))- 1)* Math.exp(Math.abs(m_alpha));
		}
		
		

		double rev_transform(double y) {
			double s = calcS();
			y = y/calcC();
			// Inverse of transform: divide out c, s and exp(|alpha|), add 1, then raise to
			// exp(|alpha|) to undo the exp(-|alpha|) power.
			double v = Math.pow(y/(s*Math.exp(Math.abs(m_alpha)))+1, Math.exp(Math.abs(m_alpha)));
			
			return ( (v-1) /(s*m_M)) + m_yp50;
		}
		
		private double calcS() {
			return m_alpha < 0 ? 1:-1;
		}
		
		private double calcC() {
			return 1/(m_M * Math.pow(m_geomean, Math.exp(-Math.abs(m_alpha))-1));
		}
		
		
	 
	

		List<String> getCSVEntries()
		{
			ArrayList<String> entries = new ArrayList<String>();
			entries.add(Double.toString(m_alpha));
			entries.add(Double.toString(m_M));
			entries.add(Double.toString(m_yp50));
			entries.add(Double.toString(m_geomean));
			return entries;
		}
		

		static List<String> getCSVTitles()
		{
			ArrayList<String> titles = new ArrayList<String>();
			titles.add("BC-Alpha");
			titles.add("BC-M");
			titles.add("BC-yp50");
			titles.add("BC-geomean");
			return titles;
		}

	}

	
	
	enum CoeffientName { INTERCEPT, MALE, AGE, DOMINANT, TM_1, TM_2, TM_3, EST_NON_KST, EST_MALE_60DEG_SHO, EXO_UTS, EXO_CLASSIC, EP_SIT, EP_STAND };
	/**
	 * Class that handles regression calculations
	 */
	static class Regression
	{
		
		HashMap<CoeffientName, Double> m_hmCoefficients = new HashMap<CoeffientName, Double>();
		HashMap<CoeffientName, Double> m_hmPValues = new HashMap<CoeffientName, Double>();
		

		
		String m_strActiveArm = null;
		boolean m_bActiveRight;
		
		Regression(Element element)
		{
			// Get all attributes on the main regression node
			HashMap<String,String> coeffs = ModelSet.getAllAttributes(element);
			
			// valueOf throws on an attribute that is not a CoeffientName; that attribute is
			// skipped and the remaining coefficients are still loaded.
			for (String name : coeffs.keySet())
			{
				try
				{
					m_hmCoefficients.put(CoeffientName.valueOf(name), Double.parseDouble(coeffs.get(name)));
				}
				catch (IllegalArgumentException ex)
				{
					// Not a valid coefficient in our table...
					ex.printStackTrace();
				}
			}
	
		}
		 List<String> getCSVEntries() 
		 {
			 ArrayList<String> entries = new ArrayList<String>();
			 // One entry per CoeffientName in declaration order, with "0" for absent terms, so
			 // entries line up with getCSVTitles.
			 for (CoeffientName coeff : CoeffientName.values())
			 {
				if (m_hmCoefficients.containsKey(coeff))
				{
					entries.add(Double.toString(m_hmCoefficients.get(coeff)));
				}
				else
				{
					entries.add("0");
				}
			 }
			return entries;
		 }
		 static Collection<? extends String> getCSVTitles()
		 {
			 ArrayList<String> titles = new ArrayList<String>();
			 for (CoeffientName coeff : CoeffientName.values())
			 {
				 titles.add(coeff.toString());
			 }
			 return titles;
		 }

		
		void setPValues(Element element)
		{
			// Get all attributes on the pvalues node
			HashMap<String,String> coeffs = ModelSet.getAllAttributes(element);
			// Unlike the constructor, an unknown p-value name here throws to the caller.
			for (String name : coeffs.keySet())
				m_hmPValues.put(CoeffientName.valueOf(name), Double.parseDouble(coeffs.get(name)));
		}
		
		double regress(ExamInfo info, double value)
		{
			return value - getOffset(info);
		}
		
		double rev_regress(ExamInfo info, double residual)
		{
			return residual + getOffset(info);
		}
		
		void forceActiveArm(String arm)
		{
			m_strActiveArm = arm;
			// Any arm name starting with "r", in any case, counts as right. The arm must not be
			// null.
			m_bActiveRight = m_strActiveArm.toLowerCase().startsWith("r");			
		}

		double getOffset(ExamInfo info)
		{
			// Offset is easy.  It's the sum of the each coefficient times it's state.
			// The trick = coefficients may or may not be present.  
			// m_hmCoefficients.keySet() = the set of coefficients for this regression.
			double offset = 0;
			// Example: INTERCEPT 2 and AGE 0.05 at age 60 give 2 + 0.05 × 60 = 5, which regress
			// subtracts and rev_regress adds back.
			for (CoeffientName name : CoeffientName.values())
			{
				// if we have this coefficient, add it to the regression.
				if (m_hmCoefficients.containsKey(name))
				{
					double multiplier = 0;
					switch (name)
					{
						case INTERCEPT:
							multiplier = 1;
							break;
						case MALE:
							multiplier = info.getMaleCoefficient();
							break;
						case AGE:
							multiplier = info.getAge();
							break;
						case EXO_CLASSIC:
							// Check for UTS models
							if (info.m_bIsExoUTS && ModelSet.treatUTSAsClassic() && ! m_hmCoefficients.containsKey(CoeffientName.EXO_UTS) )
							{
								multiplier = info.getExoUTSCoefficient(); 
							}
							else
							{
								multiplier = info.getExoClassicCoefficient();
							}
							break;
						case EXO_UTS:
							multiplier = info.getExoUTSCoefficient();
							break;	
						case EP_SIT:
							multiplier = info.getEPCoefficient();
							break;
						case EP_STAND:
							multiplier = info.getStandingCoefficient();
							break;							
						case DOMINANT:
							// If we have a forced active side, use that.
							if (m_strActiveArm != null)
							{
								// With a forced arm, the term is 1 only when the subject's
								// handedness matches the side of that arm.
								multiplier = (info.isRightHanded() == m_bActiveRight) ? 1 : 0; 
							}
							else
							{
								multiplier = info.getIsDomArmCoefficient();
							}
							break;
						case TM_1:
							multiplier = ((info.m_strProtocol.equalsIgnoreCase("trail_a_0")) || (info.m_strProtocol.equalsIgnoreCase("trail_b_0"))) ? 1 : 0;
							break;
						case TM_2:
							multiplier = ((info.m_strProtocol.equalsIgnoreCase("trail_a_1")) || (info.m_strProtocol.equalsIgnoreCase("trail_b_1"))) ? 1 : 0;
							break;
						case TM_3:
							multiplier = ((info.m_strProtocol.equalsIgnoreCase("trail_a_2")) || (info.m_strProtocol.equalsIgnoreCase("trail_b_2"))) ? 1 : 0;
							break;
						case EST_NON_KST:
							multiplier = (info.m_strProtocol.toLowerCase().contains("true mass")) ? 0 : 1;
							break;
						case EST_MALE_60DEG_SHO:
							multiplier = (info.m_bIsExoClassic && info.getMaleCoefficient() == 1) ? 1.0 : 0.0;							
							break;

						default:
							// Reached only if a constant is added to CoeffientName without a case
							// here.
							throw new IllegalArgumentException("Coefficient not implemented: "+ name);
					}
								
					// Take the multilplier x coefficient.
					offset += multiplier * m_hmCoefficients.get(name);
				}
			}
			return offset;
		}
		
		private boolean isRegressionSignificant(CoeffientName name) {
			// A coefficient counts as significant only with a stored p-value below 0.01. A missing
			// p-value counts as not significant.
			return (m_hmPValues.containsKey(name)) && (m_hmPValues.get(name) < 0.01);
		}

	}
	
	static double getAttrib(Element e, String name)
	{
		// A missing attribute yields NaN, which carries through later arithmetic; a malformed
		// value throws NumberFormatException.
		if (!e.hasAttribute(name))
			return Double.NaN;
		return Double.parseDouble(e.getAttribute(name));
	}


	
}
