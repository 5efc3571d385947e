package com.raldavel.util.math;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class Percentile {

	//==============================
	// Members
	//==============================
	private HashMap<Double, ArrayList<Double>>  m_Percentiles;
	private ArrayList<Double>                   m_alMean;
	private ArrayList<Double>                   m_alStdDev;
	private StdType                             m_stdType;
	public  static final double[]   DEFAULT_PERCENTILES = new double[] {5, 10, 25, 50, 75, 90, 95};

	public enum StdType
	{
		SAMPLE,
		POPULATION
	}
	//==============================
	// Constructor/Factories
	//==============================
	public Percentile(StdType type)
	{
		m_Percentiles = new HashMap<>();
		m_alMean = new ArrayList<>();
		m_alStdDev = new ArrayList<>();
		m_stdType = type;
	}

	//==============================
	// Instance Methods
	//==============================
	public void addPercentiles(double[] data)
	{
		addPercentiles(data, DEFAULT_PERCENTILES);
	}

	public void addPercentiles(double[] data, double[] percentiles)
	{
		double[] percs = percentiles(data, percentiles);
		for(int n=0; n<percs.length; n++)
		{
			// Keys are Double, so later lookups need the same double value that was added here.
			if(!m_Percentiles.containsKey(percentiles[n]))
				m_Percentiles.put(percentiles[n], new ArrayList<>());

			m_Percentiles.get(percentiles[n]).add(percs[n]);
		}
		ArrayOps.StandardDeviation standardDeviation = m_stdType.equals(StdType.POPULATION) ? ArrayOps.stdPop(data) : ArrayOps.stdSample(data);
		m_alMean.add(standardDeviation.m_fMean);
		m_alStdDev.add(standardDeviation.m_fStdev);
	}

	public double getPercentile(double percentile)
	{
		// Returns the first dataset's value. A percentile that was never added makes the map
		// return null, and this throws NullPointerException.
		return m_Percentiles.get(percentile).get(0);
	}

	public double getMean()
	{
		return m_alMean.get(0);
	}

	public double getStddev()
	{
		return m_alStdDev.get(0);
	}

	public double[] getPercentiles(double percentile)
	{
		return ArrayOps.toArrayD(m_Percentiles.get(percentile));
	}

	public double[] getMeans()
	{
		return ArrayOps.toArrayD(m_alMean);
	}

	public double[] getStddevs()
	{
		return ArrayOps.toArrayD(m_alStdDev);
	}

	public static double[] percentiles(double[] vals, double[] percentiles)
	{
		double[] ret = new double[percentiles.length];
		// The values are sorted once here, so each percentile call can skip sorting.
		double[] cleanCopy = ArrayOps.copyWithoutNaN(vals);
		Arrays.sort(cleanCopy);
		for(int n=0; n<ret.length; n++)
			ret[n] = percentile(cleanCopy, percentiles[n], true);

		return ret;
	}

	private static double percentile(double[] vals, double p, boolean bIsSorted)
	{
		// An out-of-range p or an empty array yields NaN rather than an exception.
		if (p > 100 || p < 0 || vals.length == 0) {
			return Double.NaN;
		}

		if(!bIsSorted) //If not sorted sort it
			Arrays.sort(vals);

		int valCount = vals.length;
		// Sorted value i sits at position 100*(i+0.5)/N, and nIdx is the first 1-based point at or
		// above p. For N = 4 and p = 50: nIdx = 3, prevX = 37.5 and xValue = 62.5, so the result
		// is halfway between vals[1] and vals[2].
		double idx = Math.ceil((p * valCount/100) + 0.5);
		int nIdx = (int)Math.round(idx);
		double prevX = nIdx < 2 ? 0 : 100.0 * ((nIdx - 2 + 0.5)/valCount);
		double xValue = 100.0 * ((nIdx - 1 + 0.5)/valCount);

		if (xValue == p) {
			return vals[nIdx -1];
		} else if (xValue > p) {

			/*
			So because our percentile does not exactly hit one of the points in vals we have to interpolate(linearly)
			between points 1 2. We base this on m = (y2-y1) / (x2-x1) where:
			x2 = position of the point after percentile(nIdx-1 index)(If there is no points end it uses the last point vals[valCount-1])
			x1 = position of the point before percentile (2 points below, nIdx - 2)(if n is <2 the first point vals[0] is used)
			y1 = nearest smallest point from percentile(nIdx - 2)
			y2 = nearest highest point from percentile point (nIdx - 1)
			Then slope m is used to line up percentile, percentile point, value of point
			y - y0 = m(x - x0) ->> y = m(x-x0) + y0
			where:
			x0 = x1
			x = percentile value
			y0 = y1
			*/
			double y1 = nIdx >= valCount ? vals[valCount - 1] : vals[nIdx - 1];
			// Below the first position both ends are vals[0], and past the last one y1 is the
			// largest value. Results therefore stay within the data: p = 0 gives vals[0] and p =
			// 100 gives the maximum.
			double y0 = nIdx < 2 ? vals[0] : vals[nIdx - 2];
			double run = xValue - prevX;
			double rise = y1 - y0;
			double slope = rise / run;
			return slope*(p-prevX) + y0;
		}

		return Double.NaN;
	}

	/***********************************
	 Estimation of the standard normally distributed cumulative distribution function
	 Input: x - input value, z-score, value on x axis of normal distribution graph
	 Output: Some double value from 0 to 1.  Represents percentile.
	 ***********************************/
	public static double getCDFNormal(double x)
	{
		// Negative inputs are folded to x >= 0, and the result is mirrored as 1 - w at the end.
		int n_Neg = x < 0 ? 1 : 0;
		if(n_Neg == 1)
			x *= -1;

		// At x = 0, k is 1 and the polynomial sums to about 1.2533, which gives w of about 0.5.
		double k = 1.0 / (1.0 + 0.2316419 * x);
		double w = ((((1.330274429 * k - 1.821255978)*k + 1.781477937)*k
			- .356563782)*k + .31938153) * k;

		w = 1.0 - 0.398942280401*Math.exp(-x*x*0.5)*w;

		// Picks w for non-negative input and 1 - w for negative input.
		return (1.0-n_Neg)*w + n_Neg*(1-w);
	}

	/******************************************
	 Percentiles interpolated over the sorted values padded with both endpoints
	 ******************************************/
	public static double[] percentiles_old( double[] vals, double[] percentiles )
	{
		double[]  ret = new double[percentiles.length];
		double[]  cleanCopy  = ArrayOps.copyWithoutNaN(vals);

		Arrays.sort(cleanCopy);
		for( int n=0; n<ret.length; n++ )
			ret[n] = percentile_old(cleanCopy, percentiles[n], true);

		return ret;
	}

	private static double percentile_old( double[]vals, double p, boolean bIsSorted )
	{
		double   ret     = 0;
		int      numVals = vals.length;
		// The sorted values are padded with copies of the smallest and largest at positions 0 and
		// 100, so every p in [0, 100] falls between two points. At least one value is needed,
		// since vals[numVals-1] is read.
		double[] yValues = new double[numVals+2];
		double[] q       = new double[numVals];
		double[] xValues = new double[numVals+2];

		// p above 100 returns -1 here, not NaN as in percentile.
		if( p>100 )
			return -1;

		if( !bIsSorted )
			Arrays.sort(vals);

		System.arraycopy(vals, 0, yValues, 1, numVals);
		yValues[numVals + 1] = vals[numVals -1];
		yValues[0] = vals[0];

		// These are the same positions as in percentile, 100*(x+0.5)/N.
		for(int x=0; x<numVals; x++ )
			q[x] = 100.0 * ((x + 0.5)/numVals);

		System.arraycopy(q, 0, xValues, 1, numVals);
		xValues[numVals + 1] = 100;
		xValues[0] = 0;

		for(int x=1; x<xValues.length; x++)
		{
			if( xValues[x] == p )
				return yValues[x];
			else if( xValues[x] > p )
			{
				double run   = xValues[x] - xValues[x-1];
				double rise  = yValues[x] - yValues[x-1];
				double slope = rise/run;
				return slope*(p-xValues[x-1]) + yValues[x-1];
			}
		}

		return ret;
	}


}
