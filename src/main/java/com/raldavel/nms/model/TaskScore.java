package com.raldavel.nms.model;

import java.util.List;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.w3c.dom.Element;

public class TaskScore extends OverallScore
{
	public static final String NAME = "Task Score";
	

	/**
	 * Instantiates a new task score.
	 *
	 * @param element the element
	 * @param params the params
	 */
	TaskScore(Element element, List<ParameterModel> params)
	{
		// Call parent class constructor
		super(element, params);
	}

	public String getName()
	{
		return NAME;
	}
	
	
	/**
	 * Convert the raw score matrix into the overall score number.  This just does the generic (x' * M * x) / y.
	 *
	 * @param exam the exam settings
	 * @param mat the array of raw scores
	 * @param scores the raw scores used for the weighting factors
	 * @return the overall score
	 */
	double matrixToScore(ExamInfo exam, double[] mat, List<RawScore> scores)
	{ 
		// The one-dimensional array becomes an n×1 column, so the weighting matrix must be n×n and
		// the product is 1×1.
		Array2DRowRealMatrix scoreMatrix = new Array2DRowRealMatrix(mat);

		RealMatrix weights = new Array2DRowRealMatrix(getWeightingFactorsMatrix(scores));
		// Calculate the overall score as (x' * W * x) / mean weight
		RealMatrix ans = (scoreMatrix.transpose().multiply(weights)).multiply(scoreMatrix);
			
		// Example: x = [1, 2] with identity weights gives 5, and a mean weight of 1 leaves 5. A
		// mean weight of 0 gives an infinite or NaN score.
		return ans.getEntry(0, 0) / getMeanWeightFactor(scores);
	}

}
