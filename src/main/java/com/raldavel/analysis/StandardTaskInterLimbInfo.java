/*
 * Builds interlimb variants of the reaching, visualreverse and spasticity task types, each
 * accepting only a dominant-arm exam that has a same-day partner exam. accept finds the partner
 * through PairedFileAnalyzer.searchForClosestPartner and remembers it in a map. getFile then
 * removes that entry and wraps both exams in a PairedAnalysisFile, whose analyzer depends on the
 * task type. ILCSVMapper exports dominant-minus-non-dominant differences of parameters stored
 * under "dom." and "ndom." prefixes.
 */
package com.raldavel.analysis;

import com.raldavel.analysis.csv.CSVNumeric;
import com.raldavel.analysis.reaching.InterLimbVisuallyGuidedReachingAnalysis;
import com.raldavel.analysis.spasticity.InterlimbElbowStretchTestAnalysis;
import com.raldavel.analysis.visualreverse.InterLimbVisualReverseAnalysis;
import com.raldavel.database.DBFile;
import com.raldavel.database.Patient;
import com.raldavel.exam.Parameter;
import com.raldavel.exam.StandardTaskInfo;
import com.raldavel.exam.Trial;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Standard task information for interlimb analysis
 */
public class StandardTaskInterLimbInfo extends StandardTaskInfo implements AnalyzeFile.AnalysisFileBuilder
{
	/**
	 * Holds partners found in accept until getFile consumes them. Entries for files that never
	 * reach getFile stay in the map.
	 */
	private HashMap<DBFile, DBFile> m_hmDomToNDomMap = new HashMap<DBFile, DBFile>();
	
	private StandardTaskInterLimbInfo(StandardTaskInfo parent) {
		copy(parent);
		// The copied name gets a prefix, so these entries can be told apart from the single-arm
		// task they wrap.
		m_strName = "Interlimb - "+m_strName;
	}
	
	public static StandardTaskInfo[] getTaskInfo()
	{
		StandardTaskInfo[] arrInfo = StandardTaskInfo.getTaskInfo();
		ArrayList<StandardTaskInterLimbInfo> alInterlimb = new ArrayList<StandardTaskInterLimbInfo>();
		
		List<String> lstInterlimbTypes = 
				Arrays.asList(new String[]{"reaching", "visualreverse", "spasticity"});
		
		for(StandardTaskInfo info: arrInfo)
		{
			if (lstInterlimbTypes.contains(info.getType()))
				alInterlimb.add(new StandardTaskInterLimbInfo(info));
		}
		
		return alInterlimb.toArray(new StandardTaskInterLimbInfo[alInterlimb.size()]);
	}

	@Override
	public boolean accept(Patient pat, DBFile file)
	{
		if (super.accept(pat, file))
		{
			// An exam counts as dominant when its arm equals the patient's handedness.
			// Non-dominant exams are rejected, so each pair is analysed once, from the dominant
			// side.
			boolean bIsDomExam = pat.getHandedness() == file.getBasicExamInfo().getArm();
			DBFile pair = PairedFileAnalyzer.searchForClosestPartner(file);
			if (bIsDomExam && pair != null)
				m_hmDomToNDomMap.put(file, pair);

			return bIsDomExam && pair != null;
		}

		return false;
	}

	@Override
	public AnalysisFile getFile(Patient pat, DBFile file)
	{
		// getFile must follow a successful accept for the same file. The entry is removed, so a
		// second call builds the file with a null non-dominant partner.
		DBFile NDomPair = m_hmDomToNDomMap.remove(file);

		return new PairedAnalysisFile(pat, file, NDomPair);
	}
	
	public class PairedAnalysisFile extends AnalysisFile
	{
		public DBFile m_ndomFile;

		public PairedAnalysisFile(Patient pat, DBFile domFile, DBFile ndomFile)
		{
			super(pat, domFile);

			m_ndomFile = ndomFile;
		}

		@Override
		public Analyzer getAnalyzer()
		{
			TASK task = StandardTaskInfo.getStandardTaskType(m_dbFile);
			switch (task)
			{
			case reaching:
				return new InterLimbVisuallyGuidedReachingAnalysis(m_dbFile, m_ndomFile);
			case visual_reverse:
				return new InterLimbVisualReverseAnalysis(m_dbFile, m_ndomFile);
			case spasticity:
				return new InterlimbElbowStretchTestAnalysis(m_dbFile, m_ndomFile);
				
			default:
			}
			// Task types other than the three listed get no analyzer.
			return null;
		}
	}

	public static class ILCSVMapper extends CSVNumeric
	{
		String m_strBaseParamName;
		/**
		 * Starts as true. It flips to false the first time a SHORT parameter is seen and is never
		 * reset, so every later value from this mapper instance is printed as an integer.
		 */
		boolean m_bDoubleType = true;

		public ILCSVMapper(String title, String baseName)
		{
			super(title);

			m_strBaseParamName = baseName;
		}

		@Override
		public String getValue(AnalysisFile file, Trial trialCommonParams, Trial trialResults)

		{
			double retValue = getValueF(trialResults);

			if (Double.isNaN(retValue))
				return NO_VALUE;
			
			// Example: FLOAT values 1.5 and 0.25 give "1.25". SHORT values 5 and 3 give 2.0,
			// printed as "2".
			return m_bDoubleType ? Double.toString(retValue) : Integer.toString((int)Math.round(retValue));
		}

		@Override
		public double getValueF(Trial trialResults)
		{
			Parameter dom = trialResults.getParameter("SET_FEATURES", "dom." + m_strBaseParamName);
			Parameter ndom = trialResults.getParameter("SET_FEATURES", "ndom." + m_strBaseParamName);
			if (dom == null || ndom == null)
				return Double.NaN;

			// The branch is chosen from the dominant parameter's type only, and the non-dominant
			// one is read with the same accessor. Any type other than FLOAT or SHORT yields NaN,
			// which getValue turns into NO_VALUE.
			if (dom.getDataType() == Parameter.DataType.FLOAT)
			{
				return dom.getNumericValue() - ndom.getNumericValue();
			} else if (dom.getDataType() == Parameter.DataType.SHORT)
			{
				m_bDoubleType = false;
				return dom.getIntData()[0] - ndom.getIntData()[0];
			} else
			{
				return Double.NaN;
			}
		}
		public double getDomValueF(Trial trialResults)
		{
			Parameter dom = trialResults.getParameter("SET_FEATURES", "dom." + m_strBaseParamName);
			if (dom == null)
				return Double.NaN;

			// For SHORT, the first int element is used. Every other type goes through
			// getNumericValue.
			if (dom.getDataType() == Parameter.DataType.SHORT)
			{
				return dom.getIntData()[0];
			}
			else {
				return dom.getNumericValue();
			}
		}
		public double getNDomValueF(Trial trialResults)
		{
			Parameter ndom = trialResults.getParameter("SET_FEATURES", "ndom." + m_strBaseParamName);
			if (ndom == null)
				return Double.NaN;

			if (ndom.getDataType() == Parameter.DataType.SHORT)
			{
				return ndom.getIntData()[0];
			}
			else {
				return ndom.getNumericValue();
			}
		}
	}

}
