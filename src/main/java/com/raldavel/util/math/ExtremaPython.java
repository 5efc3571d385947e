package com.raldavel.util.math;

import java.util.ArrayList;

/**
 * Function Extrema detects local maxima/minima in an exact function. It uses first differences to
 * find where the function's local slope goes to zero.
 *
 * If a flat spot exists, it will return the value of the middle flat point.
 *
 * Optionally, endpoints can be included in the max, min arrays.
 * No attempt to interpolate is made.
 *
 *
 */
public class ExtremaPython {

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
	public ExtremaPython(double[] arr) { this(arr, false); }
	/**
	 * With bHandleEndPoints, the first and last points are also reported, as a min or a max
	 * depending on the slope next to each.
	 */
	public ExtremaPython(double[] arr, boolean bHandleEndPoints)
	{
		// At least two points are needed.
		double[] diffs = new double[arr.length-1];
		for(int n=1; n<arr.length; n++)
			diffs[n-1] = arr[n] - arr[n-1];

		ArrayList<Integer> alMins = new ArrayList<>();
		ArrayList<Integer> alMaxs = new ArrayList<>();

		// Point n lies between slopes diffs[n-1] and diffs[n]; a sign change between them marks an extremum.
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
				// Returns the zero run around n as [low, high): with low 3 and high 6, the
				// reported point is 3 + floor(3/2) = 4.
				int[] boundIdxs = getFlatBoundValues(diffs, n);
				int lowIdx = boundIdxs[0];
				// This is not clamped. A run that reaches the end gives highIdx == diffs.length,
				// which fails the range test below, so that run is not reported and n = highIdx
				// ends the loop.
				int highIdx = boundIdxs[1];

				// return the approximate midpoint when we find flat spots that are min/max
				if(lowIdx > 0 && highIdx < diffs.length && sign(diffs[lowIdx-1]) != sign(diffs[highIdx]))
				{
					// round down abs((boundIdxs[1]-boundIdxs[0])/2) so for 11 points, we return the 5th,
					// for 10 points we return the 5th
					int midIndex = lowIdx + (int)Math.floor((highIdx-lowIdx)/2.0);

					// in the case of a flat spot min/max, return the approximate midpoint. can't interpolate here.
					if(diffs[lowIdx-1] > 0 && diffs[highIdx] < 0)
						alMaxs.add(midIndex);
					else
						alMins.add(midIndex);
				}

				// jump out of the zero loop
				n = highIdx;
			}
		}

		// ================================
		// Endpoint handling.
		// If we should keep them, they are included in the min, max lists only if they were detected extrema.
		//
		if(bHandleEndPoints)
		{
			// first value
			if(diffs[0] > 0)
				alMins.add(0, 0);
			else if(diffs[0] < 0)
				alMaxs.add(0, 0);

			// last value
			double end = diffs[diffs.length-1];
			// A rising last slope makes the last point a max. It is stored as arr.length, one past
			// the last index. The value loops map it back to the last element, but the index
			// getters return it unchanged.
			if(end > 0)
				alMaxs.add(arr.length);
			else if(end < 0)
				alMins.add(arr.length);
		}

		m_nMinIndexes = ArrayOps.toArrayI(alMins);
		m_nMaxIndexes = ArrayOps.toArrayI(alMaxs);
		m_fMinValues = new double[m_nMinIndexes.length];
		for(int n=0; n<m_fMinValues.length; n++)
		{
			// Index arr.length marks the last point and would otherwise be out of bounds.
			if(m_nMinIndexes[n] == arr.length)
				m_fMinValues[n] = arr[m_nMinIndexes[n]-1];
			else
				m_fMinValues[n] = arr[m_nMinIndexes[n]];
		}
		m_fMaxValues = new double[m_nMaxIndexes.length];
		for(int n=0; n<m_fMaxValues.length; n++)
		{
			if(m_nMaxIndexes[n] == arr.length)
				m_fMaxValues[n] = arr[m_nMaxIndexes[n]-1];
			else
				m_fMaxValues[n] = arr[m_nMaxIndexes[n]];
		}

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
