package com.raldavel.analysis.trails;

import com.raldavel.analysis.AnalysisFile;
import com.raldavel.analysis.csv.CSVResultsDataMapper;
import com.raldavel.analysis.utils.AnalysisConstants;
import com.raldavel.database.DBFile;
import com.raldavel.exam.Parameter;
import com.raldavel.exam.StandardTaskInfo;
import com.raldavel.exam.Trial;
import com.raldavel.reporting.ReportBuilderBase;
import com.raldavel.util.Log;

import java.util.Date;
import java.util.List;

/**
 * Gets the total time data for A and B exams and adds a ratio of the two times to the B exams object. The
 * matching A exam is searched for in the patient's exams; if a full export list was set, the A exam must
 * also be part of that list.
 */
public class AvBResultsMapper extends CSVResultsDataMapper implements AnalysisConstants
{
	private List<AnalysisFile> m_lstExportFiles;
	public static final String BvATitle = "Total time B / total time A (s/s)";
	final static String BvAParam = "B/A";

	public AvBResultsMapper()
	{
		super( BvATitle, "SET_FEATURES", BvAParam );
	}
	
	@Override
	public void setFullExportList( List<AnalysisFile> listAllExportFiles )
	{
		m_lstExportFiles = listAllExportFiles;
	}

	@Override
	public String getValue( AnalysisFile file, Trial common, Trial results )
	{
		TrailAnalysis.TRAIL_TYPE type = TrailAnalysis.getTrailType( file.m_dbFile );
		if( type.equals( TrailAnalysis.TRAIL_TYPE.A ) )
			return NO_VALUE;
		double fractionComplete = getFractionComplete( results );
		// Extrapolated B results (fraction below 1) get no ratio.
		if( fractionComplete < 1.0 )
			return NO_VALUE;
		
		ReportBuilderBase.ReportSourceInfo resultsA = getMatchingAExam( file, m_lstExportFiles );
		if( resultsA == null )
			return NO_VALUE;

		double bva = getBATime( resultsA.getAnalysisResults(), results );
		results.addParameter( "SET_FEATURES", 
				new Parameter( BvAParam, bva, "Ratio of time for B trail to A trail" ) );
		return Double.toString( bva );
	}

	/**
	 * Calculate the B vs the A total time if possible or returns NaN if the calculation is not possible
	 */
	public static double getBATime( Trial resultsA, Trial resultsB )
	{
		if( resultsA == null || resultsB == null )
			return Double.NaN;
		double resultB = resultsB.getParameter( "SET_FEATURES", TrailAnalysis.TrailsResult.TEST_TIME ).getFloatData()[0];
		double resultA = resultsA.getParameter( "SET_FEATURES", TrailAnalysis.TrailsResult.TEST_TIME ).getFloatData()[0];
		
		// Returns NaN when A took zero time, to avoid dividing by zero. For example, A = 40 s and
		// B = 100 s gives 2.5.
		return resultA == 0.0 ? Double.NaN : resultB / resultA;
	}
	
	/**
	 * Returns the first trail A exam of the same patient that shares the exact exam date, is in
	 * the export list, analyzes successfully and is complete. Returns null if there is no patient
	 * or no such exam.
	 */
	static ReportBuilderBase.ReportSourceInfo getMatchingAExam( AnalysisFile file, List<AnalysisFile> lstAllExportFiles )
	{ 
		if( file.m_pat == null )
			return null;
		Date examDate = file.m_dbFile.getExamDate();
		for( DBFile dbf : file.m_pat.getFiles( new DBFile.DBExamFilter() ) ) 
		{
			try
			{				
				StandardTaskInfo.TASK taskType = StandardTaskInfo.getStandardTaskType( dbf );
				if( taskType == null || taskType != StandardTaskInfo.TASK.trail_making ||
						!TrailAnalysis.getTrailType( dbf ).equals( TrailAnalysis.TRAIL_TYPE.A ) || 
						!examDate.equals( dbf.getExamDate() ))
					continue;
				if( !examInList( dbf, lstAllExportFiles ) )
					continue;
				
				ReportBuilderBase.ReportSourceInfo source = new ReportBuilderBase.ReportSourceInfo( file.m_pat, dbf );
				if( !source.getAnalyzer().analyze() )
					continue;
				// if the A exam is not usable don't expect the A v B results to be either.
				if( getFractionComplete( source.getAnalysisResults() ) < 1.0 )
					continue;
				return source;
			}catch( Exception aEx ) {
				Log.get().error( "Error finding matching A Trail: " + aEx ); // log does not halt processing.
			}
		}
		return null;
	}
	
	private static boolean examInList( DBFile dbf, List<AnalysisFile> lstAllExportFiles )
	{
		// Without an export list every exam is accepted.
		if( lstAllExportFiles == null )
			return true;
		
		for( AnalysisFile af : lstAllExportFiles )
		{
			if( af.m_dbFile.equals( dbf ) )
				return true;
		}
		return false;
	}
	
	private static double getFractionComplete( Trial result )
	{
		// A missing parameter counts as 0, so the exam is treated as incomplete.
		if( !result.containsParameter( "SET_FEATURES", "PERCENT_COMPLETE" ) )
			return 0.0;
		return result.getParameter( "SET_FEATURES", "PERCENT_COMPLETE" ).getFloatData()[0];
	}
}
