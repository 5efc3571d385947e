package com.raldavel.util.math;

import java.util.ArrayList;

/**
 * Function Extrema detects local maxima/minima in an exact function. It uses first differences to
 * find where the function's local slope goes to zero.
 *
 * If a flat spot exist, it will return the value of the middle flat point.
 *
 * Endpoints are ignored, and no attempt to interpolate is made.
 *
 */
public class Extrema {

	//==============================
	// Members
	//==============================
	private int[]        m_nMinIndexes;
	private double[]     m_fMinValues;
	private int[]        m_nMaxIndexes;
	private double[]     m_fMaxValues;

	//==============================
	// Constructor/Factories
	//==============================
	public Extrema(double[] arr)
	{
		// diffs[k] is the slope from arr[k] to arr[k+1], so there is one fewer slope than points.
		// An empty arr fails here with a negative array size.
		double[] diffs = new double[arr.length-1];
		for(int n=1; n<arr.length; n++)
			diffs[n-1] = arr[n] - arr[n-1];

		ArrayList<Integer> alMins = new ArrayList<>();
		ArrayList<Integer> alMaxs = new ArrayList<>();

		// Point n lies between slopes n-1 and n. Starting at 1 and stopping before diffs.length
		// keeps both lookups in range, so the first and last points are never reported.
		for(int n=1; n<diffs.length; n++)
		{
			// local max where slopes change from + to -
			if(diffs[n-1] > 0 && diffs[n] < 0)
				alMaxs.add(n);

			// local min where slopes change from - to +
			else if(diffs[n-1] < 0 && diffs[n] > 0)
				alMins.add(n);

			// find the start and end of a sequence of zeros, and if there is a sign change on either side
			// the entire sequence is a single max/min
			else if(diffs[n] == 0)
			{
				// Returns the zero run around n as [low, high): zeros at 3..5 give {3, 6}, and the
				// reported point is 3 + floor(3/2) = 4.
				int[] boundIdxs = getFlatBoundValues(diffs, n);
				// Clamping keeps diffs[lowIdx-1] and diffs[highIdx] inside the array when the run
				// touches either end.
				int lowIdx = Math.max(boundIdxs[0], 1);
				int highIdx = Math.min(diffs.length-1, boundIdxs[1]);  // force this to stay within our bounds

				// return the aproximate midpoint when we find flat spots that are min/max
				if(sign(diffs[lowIdx-1]) != sign(diffs[highIdx]))
				{
					// round down abs((boundIdxs[1]-boundIdxs[0])/2) so for 11 points, we return the 5th,
					// for 10 points we return the 5th
					int midIndex = lowIdx + (int)Math.floor((highIdx-lowIdx)/2.0);

					// in the case of a hold spot min/max, return the approximate midpoint. can't interpolate here.
					if(diffs[lowIdx-1] > 0 && diffs[highIdx] < 0)
						alMaxs.add(midIndex);
					else if(diffs[lowIdx-1] < 0 && diffs[highIdx] > 0)
						alMins.add(midIndex);
				}

				// jump out of the zero loop
				n = highIdx;
			}
		}

		// n only moves forward, so each list is built in ascending index order.
		m_nMinIndexes = ArrayOps.toArrayI(alMins);
		m_nMaxIndexes = ArrayOps.toArrayI(alMaxs);
		// Values are read from arr at the same positions, so m_fMinValues[i] belongs to
		// m_nMinIndexes[i].
		m_fMinValues = new double[m_nMinIndexes.length];
		for(int n=0; n<m_fMinValues.length; n++)
			m_fMinValues[n] = arr[m_nMinIndexes[n]];
		m_fMaxValues = new double[m_nMaxIndexes.length];
		for(int n=0; n<m_fMaxValues.length; n++)
			m_fMaxValues[n] = arr[m_nMaxIndexes[n]];
	}

	//==============================
	// Instance Methods
	//==============================
	public int[] getMaxIndexes() { return m_nMaxIndexes; }
	public int getMaxCount() { return m_nMaxIndexes.length; }
	public int getMinCount() { return m_nMinIndexes.length; }
	public double[] getMaxValues() { return m_fMaxValues; }
	public int[] getMinIndexes() { return m_nMinIndexes; }
	public double[] getMinValues() { return m_fMinValues; }

	//==============================
	// Private Methods
	//==============================
	/**
	 * Search both directions from the given index, moving over all zero values, until we find a non-zero index.
	 * Note that this is a low/high return value because this function always searches left first, then right.
	 *
	 * For instance, given the input sequence:
	 * [...-4, -3, -2, 0, 0, 0, 2, 3, 4...]
	 * 0         1   2  3  4  5  6  7  8
	 * the given index is 4, and this
	 * search will return back 3, 6.
	 *
	 * @param diffs {@double[]}. The array to examine
	 * @param idx {@int}. The index to search around.
	 * @return {@int[]}. A range that bounds the given index that contains only zeros. The range is [low,high).
	 */
	private int[] getFlatBoundValues(double[] diffs, int idx)
	{
		int startIdx = idx;
		int endIdx = idx;

		// move left until we leave the bounds of the array or we find a non-zero value
		while(startIdx >= 0 && diffs[startIdx] == 0)
			startIdx--;

		// move right until we leave the bounds of the array or we find a non-zero value
		while(endIdx < diffs.length && diffs[endIdx] == 0)
			endIdx++;

		return new int[] {startIdx+1, endIdx};
	}

	/**
	 * Zero and NaN both count as positive here, so a zero slope never differs in sign from a
	 * rising one.
	 */
	private int sign(double v) { return (v < 0 ? -1 : 1); }
}
