package com.raldavel.analysis.objecthit;

import com.raldavel.util.collections.BKINArrayList;

import java.util.List;

/**
 * Fixed-width time bins with a count per bin.
 */
class TimeBinArray
{
	List<TimeBin> m_bins = new BKINArrayList<>();
	double[] m_arrHistogram;
	double m_binSize;

	TimeBinArray(double initFrame, double endFrame, int nBinCount)
	{
		double duration = endFrame - initFrame;
		// e.g. a duration of 300 split into 900 bins gives a width of 1/3.
		m_binSize = duration / nBinCount;

		for (int n = 0; n < nBinCount; n++)
			m_bins.add(new TimeBin(initFrame + n * m_binSize, initFrame + (n + 1) * m_binSize));

		m_arrHistogram = new double[nBinCount];
	}

	/**
	 * Linear scan: a value outside every bin is dropped, and only the first matching bin is
	 * incremented.
	 */
	void addValue(double value)
	{
		for (int n = 0; n < m_bins.size(); n++)
		{
			if (m_bins.get(n).isInside(value))
			{
				m_arrHistogram[n]++;
				break;
			}
		}
	}

	double[] getBinCenters()
	{
		double[] ret = new double[m_bins.size()];

		for (int n = 0; n < ret.length; n++)
			ret[n] = m_bins.get(n).center();

		return ret;
	}

	class TimeBin
	{
		double m_fStartTime;
		double m_fEndTime;

		TimeBin(double start, double end)
		{
			m_fStartTime = start;
			m_fEndTime = end;
		}

		boolean isInside(double value)
		{
			// Bins are (start, end]: a value on a shared edge goes to the lower bin, and exactly the
			// first bin's start lies in no bin.
			return (m_fStartTime < value && value <= m_fEndTime);
		}

		double center()
		{
			return m_fStartTime + (m_fEndTime - m_fStartTime) / 2d;
		}
	}
}
