/*
 * Extends the object-hit analysis with three more results: total objects hit, the distractor share
 * of those hits, and an object processing rate. generateParameters lets the base class build the
 * trial results, then appends these values to SET_FEATURES. For protocols matched by
 * isBadStartRateProtocol, it also shifts three stored features by fixed offsets. The static mapper
 * table and createReportFeatures expose the extra results next to the base ones for CSV export and
 * reporting.
 */
package com.raldavel.analysis.objecthit;

import com.raldavel.analysis.csv.CSVMapper;
import com.raldavel.analysis.utils.ParameterMapper;
import com.raldavel.analysis.utils.ReportField;
import com.raldavel.analysis.utils.Units;
import com.raldavel.database.DBFile;
import com.raldavel.exam.CommonInfo;
import com.raldavel.exam.Parameter;
import com.raldavel.exam.ParameterGroup;
import com.raldavel.exam.Trial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ObjectHitAndAvoidAnalysis extends ObjectHitAnalysis
{
	/**
	 * Each constant carries a CSV title, a group key, a saved unit and a reported unit, from which
	 * toMapper and getField build the export and report descriptors.
	 */
	public enum ObjectHitAvoidResult implements Parameter.ParameterName
	{		
		OBJECTS_HIT ("Objects hit total (#)", "oh.task.level", Units.NUMBER, Units.PERCENT.derive(0)),
		DISTRACTOR_PROPORTION ("Distractor proportion (%)", "oh.task.level", Units.PERCENT.derive(0), Units.PERCENT.derive(0)),
		OBJECT_PROCESSING_RATE ("Object processing rate (#/s)", "oh.task.level", Units.NUMBER_PER_SECOND, Units.NUMBER_PER_SECOND);
		
		String m_strCSVTitle;
		String m_strGroup;
		Units m_savedUnit;
		Units m_reportdUnit;
		
		ObjectHitAvoidResult (String strCSVTitle, String strGroup, Units saveUnit, Units displayUnit)
		{
			m_strCSVTitle = strCSVTitle;
			m_strGroup = strGroup;
			m_savedUnit = saveUnit;
			m_reportdUnit = displayUnit;
		}
		
		ParameterMapper toMapper ()
		{
			return new ParameterMapper (m_strCSVTitle, toString(), toString(), "", m_savedUnit, m_reportdUnit);
		}
		
		public String getGroup() 		{ return m_strGroup; }
		public ReportField getField () 	{ return new ReportField (toString(), m_strCSVTitle, m_reportdUnit); }
		
	}
	
	private static final ParameterMapper[] PARAMETER_MAP_OHA;
	
	static
	{
		// Built once at class load, in this order: the base ObjectHitResult mappers flagged inCSV,
		// then all three hit-and-avoid mappers.
		List<ParameterMapper> mappers = new ArrayList<ParameterMapper> ();
		for (ObjectHitResult result : ObjectHitResult.values ())
			if (result.inCSV ())
				mappers.add (result.toMapper ());
		
		for (ObjectHitAvoidResult result : ObjectHitAvoidResult.values ())
		{
			mappers.add (result.toMapper ());
			
		}
		
		PARAMETER_MAP_OHA = mappers.toArray (new ParameterMapper[0]);
	}
	
	public ObjectHitAndAvoidAnalysis (DBFile dbf)
	{
		super (dbf);
	}

	public CSVMapper[] getExamCSVMappers () 
	{
		return ParameterMapper.getCSVMappers (PARAMETER_MAP_OHA);
	}
	
	Trial generateParameters (HitInfo hitInfo, Trial trial)
	{
		Trial trialResults = super.generateParameters (hitInfo, trial);
		
		// Reads m_Exam and lstBallInOrder from the base class and writes into trialResults; it
		// runs before the offset step, which reads OBJECT_PROCESSING_RATE back.
		ProcessingRateCalculator calc = new ProcessingRateCalculator (m_Exam, lstBallInOrder);
		calc.addObjectProcessingRate (trialResults);
		
		//add info for the hit-and-avoid parameters (NaN only when no object at all was hit):
		double distractorProportion = hitInfo.totalTargetHits + hitInfo.totalDistractorHits == 0 ? Double.NaN 
					: (hitInfo.totalDistractorHits / (hitInfo.totalTargetHits + hitInfo.totalDistractorHits));
		
		trialResults.addParameter ("SET_FEATURES", new Parameter (ObjectHitAvoidResult.OBJECTS_HIT, 
					(hitInfo.totalTargetHits + hitInfo.totalDistractorHits),
					"Total number of targets and distractors hit"));
		//  X 100 creates a percent:
		trialResults.addParameter ("SET_FEATURES", new Parameter (ObjectHitAvoidResult.DISTRACTOR_PROPORTION, 
					(distractorProportion * 100), "(Distractors hit / objects hit) * 100%"));
		
		//  apply fixed offsets to some features for the bad start rate protocols:
		if (isBadStartRateProtocol  (m_Exam.getCommonInfo ()))
		{
			// The offsets are +5 to HITS_TOTAL, +2 to MEDIAN_ERROR and -0.1 to
			// OBJECT_PROCESSING_RATE; each must already exist in SET_FEATURES, since the loop
			// dereferences the fetched parameter.
			HashMap<Parameter.ParameterName,Double> hmValueUpdates = new HashMap<Parameter.ParameterName,Double> ();
			hmValueUpdates.put (ObjectHitAnalysis.ObjectHitResult.HITS_TOTAL, 5d);
			hmValueUpdates.put (ObjectHitAnalysis.ObjectHitResult.MEDIAN_ERROR, 2d);
			hmValueUpdates.put (ObjectHitAvoidResult.OBJECT_PROCESSING_RATE, -0.1d);
			
			for (Parameter.ParameterName key : hmValueUpdates.keySet ())
			{
				Parameter oldValue = trialResults.getParameter ("SET_FEATURES", key);
				// Only element 0 is carried over, plus the offset, with the old description; a
				// processing rate of 1.8 becomes 1.7.
				Parameter corrected = new Parameter (key, oldValue.getFloatData ()[0] + hmValueUpdates.get (key), oldValue.getDescription ());
				trialResults.addParameter ("SET_FEATURES", corrected);
			}
		}
		
		
		return trialResults;
	}
	
	protected void createReportFeatures (ParameterGroup reportGroup)
	{
		super.createReportFeatures (reportGroup);
		
		// custom oha features
		for (ObjectHitAvoidResult result : ObjectHitAvoidResult.values ())
			result.toMapper ().moveToReportGroup (m_results, reportGroup);
	}
	
	/**
	 * The && short-circuits, so INIT_DROP_RATE is read only for codes containing "2cm"; a rate of
	 * 1.7 qualifies, while exactly 1.63 does not.
	 */
	protected static boolean isBadStartRateProtocol (CommonInfo info)
	{
		// 2cm protocols whose initial drop rate is above 1.63
		return info.getProtocolCode ().contains ("2cm")
				&& info.getParameter ("TP_TABLE", "INIT_DROP_RATE").getFloatData ()[0] > 1.63;
	}
}
