/*
 * Evaluates a normal probability density at each x, results in matching order.
 */
package com.raldavel.util.math;

import org.apache.commons.math3.distribution.NormalDistribution;

public class PDF {

	public static double[] normPDF(double mean, double stdev, double[] x)
	{
		// No random generator is given; only density is used.
		NormalDistribution normal = new NormalDistribution(null, mean, stdev);
		double[] ret = new double[x.length];
		for(int n=0; n<x.length; n++)
			ret[n] = normal.density(x[n]);

		return ret;
	}

}
