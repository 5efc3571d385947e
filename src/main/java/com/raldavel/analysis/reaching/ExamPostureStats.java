/*
 * Aggregates per-trial posture results into exam-level percentiles of each trial's 50th-percentile
 * value, once over all valid trials and once over valid outward trials, meaning those without the
 * IS_BACK_REACH parameter. A trial is valid only when its error is NO_ERROR, while the totals
 * count every trial.
 */
package com.raldavel.analysis.reaching;

import com.raldavel.util.math.ArrayOps;
import com.raldavel.util.math.Percentile;

import java.util.ArrayList;
import java.util.List;

public class ExamPostureStats
{
	private Percentile m_PercentilesAll;
	private Percentile m_PercentilesOut = null;
	private int m_nValidPostureTrials = 0;
	private int m_nTotalPostureTrials = 0;
	private int m_nValidPostureTrialsOut = 0;
	private int m_nTotalPostureTrialsOut = 0;

	public Percentile getForAllTrials()
	{
		return m_PercentilesAll;
	}

	public Percentile getForOutTrials()
	{
		return m_PercentilesOut;
	}

	public int getValidTrialCount()
	{
		return m_nValidPostureTrials;
	}

	public int getTotalTrialCount()
	{
		return m_nTotalPostureTrials;
	}

	public int getValidTrialCountOut()
	{
		return m_nValidPostureTrialsOut;
	}

	public int getTotalTrialCountOut()
	{
		return m_nTotalPostureTrialsOut;
	}

	public ExamPostureStats(List<TrialPostureStats> trialPostureStats)
	{
		ArrayList<Double> p50 = new ArrayList<>();
		ArrayList<Double> p50Out = new ArrayList<>();
		ArrayList<Double> p50Back = new ArrayList<>();

		for (TrialPostureStats stats : trialPostureStats)
		{
			// E.g. 5 trials, 2 back-reach with one errored and 3 valid outward ones, give total 5,
			// total out 3, valid 4, valid out 3.
			m_nTotalPostureTrials++;
			boolean isReachBack = stats.getTrial().containsParameter("TRIAL", "IS_BACK_REACH");

			if (!isReachBack) m_nTotalPostureTrialsOut++;

			if (stats.getError() != ReachingErrors.NO_ERROR) continue;

			m_nValidPostureTrials++;
			double p50Val = stats.getPercentiles().getPercentile(50d);
			p50.add(p50Val);

			if (stats.getTrial().containsParameter("TRIAL", "IS_BACK_REACH"))
			{
				p50Back.add(p50Val);
			}
			else
			{
				p50Out.add(p50Val);
				m_nValidPostureTrialsOut++;
			}
		}

		m_PercentilesAll = new Percentile(Percentile.StdType.SAMPLE);

		// Seeding NaN keeps the all-trials percentile defined when no trial is valid.
		if (p50.size() == 0)
			p50.add(Double.NaN); // placehold nan if no value

		m_PercentilesAll.addPercentiles(ArrayOps.toArrayD(p50));

		// Without any valid outward trial m_PercentilesOut stays null, so getForOutTrials returns
		// null.
		if (!p50Out.isEmpty())
		{
			if (p50Out.size() == 0)
				p50Out.add(Double.NaN); // placehold nan if no value

			if (p50Back.size() == 0)
				p50Back.add(Double.NaN); // placehold nan if no value

			m_PercentilesOut = new Percentile(Percentile.StdType.SAMPLE);
			m_PercentilesOut.addPercentiles(ArrayOps.toArrayD(p50Out));
		}
	}
}
