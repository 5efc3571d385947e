package com.raldavel.nms.model;

import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implementation class for finding overall score by using the M matrix
 */
public class MScore extends OverallScore
{
	private double[][] m_MMatrix;
	public static final String NAME = "M-Score";
	
	/**
	 * Field Constructor using an xml node.
	 * @param element The node containing information about the standard.
	 * @param allModels The parameter models
	 */
	MScore(Element element, List<ParameterModel> allModels)
	{
		super(element, allModels);
		
		int DOF = getDegreesOfFreedom();
		
		m_MMatrix = new double[DOF][];
		
		NodeList matNode = element.getElementsByTagName("matrix");
		
		// Reads the first DOF "matrix" elements, searched in document order, each needing at least
		// DOF comma separated numbers; extra numbers are ignored, and too few make nextToken
		// throw.
		for(int n=0; n<DOF; n++)
		{
			StringTokenizer st = new StringTokenizer(matNode.item(n).getTextContent(),",");
			m_MMatrix[n] = new double[DOF];
			
			for(int m = 0; m<DOF; m++)
			{
				m_MMatrix[n][m] = Double.parseDouble(st.nextToken());
			}
		}
	}	

	/**
	 * Calculates the overall score for a vector of scores using the weights and the M matrix
	 * 
	 * @param mat the score vector for score summation
	 * @return the overall score
	 */
	@Override
	double matrixToScore(ExamInfo exam, double[] mat, List<RawScore> scores)
	{
		Array2DRowRealMatrix scoreMatrix = new Array2DRowRealMatrix(mat);
		Array2DRowRealMatrix weightsMatrix = new Array2DRowRealMatrix(getWeightingFactorsMatrix(scores));
		Array2DRowRealMatrix mMatrix = new Array2DRowRealMatrix(m_MMatrix);
		// Computes the quadratic form sᵀ·W·M·s, giving a 1x1 result, so W and M must be DOF by
		// DOF. For example, s = (1, 2) with W and M both identity gives 5 before dividing by the
		// mean weight.
		RealMatrix ans = scoreMatrix.transpose().multiply(weightsMatrix).multiply(mMatrix).multiply(scoreMatrix);
		return ans.getEntry(0,0) / getMeanWeightFactor(scores);
	}
	
	/** 
	 * Naming method. 
	 */
	@Override
	public String getName()
	{
		return NAME;
	}
}
