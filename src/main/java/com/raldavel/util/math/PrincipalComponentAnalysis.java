package com.raldavel.util.math;

import java.awt.geom.Point2D;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * Class performs Principal Component Analysis on a set of positions and provides the Major and Minor axes
 * for them. These are merely mathematical expressions and aren't related to any pre-existing understanding
 * of what this means.
 *
 *
 */
public class PrincipalComponentAnalysis
{

	// ==============================
	// Members
	// ==============================
	public double m_pcaMajor;  // a unit-less quantity that describes the major axis of this ellipse.
	public double m_pcaMinor;  // a unit-less quantity that describes the minor axis of this ellipse.
	public double m_pcaAxis;   // an angle in [-PI,PI] describing the angle of the major axis (in standard x/y coordinates)
	public double m_pcaArea;   // an area describes the area of this dataset's principal component analysis fit.

	// ==============================
	// Constructor/Factories
	// ==============================
	public PrincipalComponentAnalysis(PositionList positions)
	{
		// pre process the data
		Point2D.Double meanPos = positions.getMean();
		// Centers the caller's list in place, so the PositionList passed in is left with its mean
		// removed.
		positions.subtract(meanPos);

		// decompose the values in the matrix
		SVDResult svd = singleValueDecomposition(positions);

		// get the values out of U,S and create the PCA scores
		double[] values = svd.s.getColumn(0);

		// calculate the scores
		PositionList pcaScores = new PositionList(svd.u.getColumn(0), svd.u.getColumn(1));
		// Scaling U's columns by the singular values gives each centered point's coordinates along
		// the principal axes.
		pcaScores.multiply(new Point2D.Double(values[0], values[1]));
		double[][] pcaScoreValues = pcaScores.getValues();
		RealMatrix pcaCoeff = svd.vh;

		// prepare the output
		m_pcaMajor = ArrayOps.stdSample(pcaScoreValues[0]).m_fStdev;
		m_pcaMinor = ArrayOps.stdSample(pcaScoreValues[1]).m_fStdev;
		m_pcaAxis = Math.atan2(-pcaCoeff.getEntry(0, 1), -pcaCoeff.getEntry(0, 0));
		m_pcaArea = Math.PI * m_pcaMajor * m_pcaMinor;
	}

	// ==============================
	// Private Methods
	// ==============================
	private SVDResult singleValueDecomposition(PositionList positions)
	{
		// getValues gives a 2 x N array, and transposing makes one row per point. At least two
		// points are needed so that S has a second diagonal entry.
		RealMatrix matrix = new Array2DRowRealMatrix(positions.getValues());
		matrix = matrix.transpose();

		// Do the SVD decomposition
		SingularValueDecomposition svd = new SingularValueDecomposition(matrix);

		//the algorithm ensures that they are in order, so take the first two values
		double[] arr = new double[2];
		arr[0] = svd.getS().getEntry(0, 0);
		arr[1] = svd.getS().getEntry(1, 1);
		// The double[] constructor gives a 2 x 1 column matrix, which is why both values are read
		// with getColumn(0).
		RealMatrix s = new Array2DRowRealMatrix(arr);
		// getVT returns V transposed, so its rows are the principal directions.
		return new SVDResult(svd.getU(), s, svd.getVT());
	}

	// ==============================
	// Nested Classes
	// ==============================
	class SVDResult
	{
		RealMatrix u;
		RealMatrix s;
		RealMatrix vh;

		SVDResult(RealMatrix u, RealMatrix s, RealMatrix vh)
		{
			this.u = u;
			this.s = s;
			this.vh = vh;
		}
	}
}
