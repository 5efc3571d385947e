/*
 * Formats one target's position as "(x; y)" by running two per-target mappers over X and Y
 * parameters of the same group, each to four decimals.
 */
package com.raldavel.analysis.csv;

import com.raldavel.analysis.AnalysisFile;
import com.raldavel.exam.Trial;

public class CSVTargetLocationMapper extends CSVPerTargetDataMapper
{
	private CSVPerTargetDataMapper m_X, m_Y;

	public CSVTargetLocationMapper(String strGroup, String strX, String strY)
	{
		super("Target location", strGroup, strX);

		m_X = new CSVPerTargetDataMapper("", strGroup, strX);
		m_Y = new CSVPerTargetDataMapper("", strGroup, strY);

		m_X.setDoubleFormat("%.4f");
		m_Y.setDoubleFormat("%.4f");
	}

	@Override
	public String getValue(AnalysisFile f, Trial trialCommon, Trial results)
	{
		// Each inner mapper keeps its own index, so the current target is copied in before every
		// read.
		m_X.setTargetIndex(m_nCurrentTargetIndex);
		m_Y.setTargetIndex(m_nCurrentTargetIndex);

		String strX = m_X.getValue(f, trialCommon, results);
		String strY = m_Y.getValue(f, trialCommon, results);

		return String.format("(%s; %s)", strX, strY);
	}
}
