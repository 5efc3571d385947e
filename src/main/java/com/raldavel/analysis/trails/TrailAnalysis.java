/*
 * Analyses a trail-making exam, whose type (A or B) is read from the protocol code or the protocol
 * name. analyze_impl drops trials with no frames and rejects runs with too few targets or too many
 * trials. It then sums trial durations into total, first-half, second-half and after-start times,
 * measures dwell from ON_TARGET/OFF_TARGET event pairs, and counts incorrect hits. It subtracts
 * the time before the first target touch and the idle time after the last event. Runs with fewer
 * than 25 successful targets are scaled up by their completion fraction. The results go into
 * SET_FEATURES, and the CSV mappers cover each TrailsResult plus an AvBResultsMapper appended
 * last.
 */
package com.raldavel.analysis.trails;

import com.raldavel.analysis.AnalysisException;
import com.raldavel.analysis.Analyzer;
import com.raldavel.analysis.ImageCreator;
import com.raldavel.analysis.csv.CSVMapper;
import com.raldavel.analysis.utils.EventHelper;
import com.raldavel.analysis.utils.ParameterMapper;
import com.raldavel.analysis.utils.Units;
import com.raldavel.database.DBFile;
import com.raldavel.exam.ExamEvent;
import com.raldavel.exam.Parameter;
import com.raldavel.exam.ParameterGroup;
import com.raldavel.exam.Trial;
import com.raldavel.resources.Strings;
import com.raldavel.util.collections.BKINArrayList;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Trail making tests.
 * Paths: A => Numeric ordering
 *        B => Alphanumeric ordering
 * 
 *        Results:
 *        Time - Total time, on-target (dwell) time, ratio of the 2nd half time to the 1st half time
 * 
 *        Errors - Number of incorrect target hits
 *
 */
public class TrailAnalysis extends Analyzer
{
	public static final int ANALYSIS_VERSION = 13;
	public static final String strANALYSIS_FILE = "analysis.c3d";
	private double m_fTotalTestDurationS = 0;
	private double m_fOnTargetTimeS = 0;
	private double m_fFirstHalfTimeS = 0;
	private double m_fSecondHalfTimeS = 0;
	private double m_fTimeAfterStartS = 0;
	private int m_nErrorCount = 0;
	/**
	 * Range 0 to 1, set by analyze_impl from successful targets / 25 and returned by
	 * getPercentComplete.
	 */
	private double m_fFractionComplete = 0.0;	// This is the fraction of the run complete for A and B. Used to extrapolate the results so that the finish time can be
												// approximated for partial exams.

	public static enum TrailsResult implements Parameter.ParameterName
	{
		TEST_TIME ( "Total time (s)", Units.SECONDS, Units.SECONDS.derive( 1 ) ), 
		TIME_RATIO ( "2nd half / 1st half time (s/s)", Units.SECONDS_RATIO ),
		DWELL_TIME ( "Dwell time (s)", Units.SECONDS, Units.SECONDS.derive( 1 ) ),
		ERROR_COUNT( "Errors (#)", Units.NUMBER );
		
		String m_strCSVTitle;
		Units m_savedUnit;
		Units m_reportdUnit;
		
		/**
		 * With a single unit, the saved and reported units are the same.
		 */
		TrailsResult( String strCSVTitle, Units unit )
		{
			this( strCSVTitle, unit, unit );
		}
		
		TrailsResult( String strCSVTitle, Units saveUnit, Units displayUnit )
		{
			m_strCSVTitle = strCSVTitle;
			m_savedUnit = saveUnit;
			m_reportdUnit = displayUnit;
		}
		
		public ParameterMapper toMapper()
		{
			// The enum constant name serves as both the second and third mapper argument, and the
			// stored parameter uses that same name.
			return new ParameterMapper( m_strCSVTitle, this.toString(), this.toString(), "", m_savedUnit, m_reportdUnit );
		}
	}	

	public enum TRAIL_TYPE
	{
		A,
		B
	}
	
	public TrailAnalysis( DBFile dbf )
	{
		super( dbf );
	}

	public static final ParameterMapper[] PARAMETER_MAP;
	
	static
	{
		// PARAMETER_MAP follows the enum declaration order, so the report and CSV columns follow
		// it too.
		TrailsResult[] params = TrailsResult.values();
		PARAMETER_MAP = new ParameterMapper[params.length];
		for( int n = 0; n < params.length; n++ )
			PARAMETER_MAP[n] = params[n].toMapper();
	}
	
	@Override 
	public CSVMapper[] getExamCSVMappers()
	{
		CSVMapper[] mappers = ParameterMapper.getCSVMappers( PARAMETER_MAP );
		CSVMapper[] ret = new CSVMapper[mappers.length+1];
		System.arraycopy( mappers, 0, ret, 0, mappers.length );
		// The A/B ratio mapper always occupies the final slot, after every parameter mapper.
		ret[ret.length-1] = new AvBResultsMapper();
		return ret;
	}
	
	public static TRAIL_TYPE getTrailType( DBFile exam )
	{
		String protocolCode = exam.getBasicExamInfo().getProtocolCode();
		boolean bTrailA = protocolCode.startsWith( "TMN" ) || protocolCode.startsWith( "TRAIL_A" );
		boolean bTrailB = protocolCode.startsWith( "TMA" ) || protocolCode.startsWith( "TRAIL_B" );
		// The code is ambiguous when it matches both prefixes or neither, and then the lower-cased
		// protocol name decides instead.
		if( bTrailA == bTrailB )
		{
			String protocol = exam.getBasicExamInfo().getProtocol().toLowerCase();
			bTrailB = protocol.startsWith( "numeric_alpha" ) || protocol.startsWith( "alpha_numeric" );
			// "numeric_alpha…" also starts with "numeric_", so !bTrailB keeps B names from
			// counting as A.
			bTrailA = protocol.startsWith( "numeric_" ) && !bTrailB;
		}
		if( bTrailA == bTrailB )
		{
			// The type is still undetermined when both flags are false, or both true.
			throw new IllegalArgumentException( "Invalid protocol codes found, cannot determine exam type! " + protocolCode );
		}

		return bTrailA ? TRAIL_TYPE.A : TRAIL_TYPE.B ;
	}

	@Override
	public String getNotesForCSV( DBFile dbFile, com.raldavel.exam.Trial results )
	{
		// Display notes if the result was extrapolated.
		if( dbFile == null || results == null || !results.containsParameter( "SET_FEATURES", "PERCENT_COMPLETE" ) )
			return "";
		double ratioComplete = results.getParameter( "SET_FEATURES", "PERCENT_COMPLETE" ).getFloatData()[0];
		// Below 1.0 the times were extrapolated, so the CSV row is flagged.
		if( ratioComplete < 1.0 )
			return Strings.getString( "csv.notes.extrapolated.result" ) + ".";
		return "";
	}	
	
	@Override
	public int getCurrentAnalyisisVersion()
	{
		return ANALYSIS_VERSION;
	}

	@Override
	public String getStoredAnalysisFileName()
	{
		return strANALYSIS_FILE;
	}

	@Override
	protected Trial analyze_impl()
	{
		BKINArrayList<Trial> alTrials = new BKINArrayList<Trial>( Arrays.asList( m_Exam.getTrials() ) );
		
		// Iterating backwards means a removal never shifts an index that has yet to be visited.
		for( int n = alTrials.size()-1; n >= 0; --n )
		{
			if( alTrials.get( n ).getFrameCount() == 0 )
				alTrials.remove( n );
			else
				EventHelper.removeGazeEvents( alTrials.get( n ) );
		}

		if( getSuccessfulTargetCount( alTrials ) < 2 )
			throw new AnalysisException( "not.enough.data" );

		// More than 24 remaining trials is treated as a sign that warm-up trials are still
		// present.
		if( alTrials.size() > 24 )
			throw new AnalysisException( "Too many trials, warm-ups were not removed." );
		
		removeUnusedKinematics( new ArrayList<String>(), true );
		
		boolean bFirstTarget = true;
		int nFirstTarget = 1;
		int idxTime = 0;
		for( Trial trial : alTrials )
		{
			double duration = trial.getDurationS();
			m_fTotalTestDurationS += duration;
			// The first 13 trials (idxTime 0–12) count as the first half and the rest as the
			// second. From the fourth trial on (idxTime ≥ 3) they also add to m_fTimeAfterStartS.
			if( idxTime < 13 )			
				m_fFirstHalfTimeS += duration;
			else
				m_fSecondHalfTimeS += duration;
			if( idxTime >= 3 )
				m_fTimeAfterStartS += duration;

			List<ExamEvent> events = new ArrayList<ExamEvent>( Arrays.asList( trial.getExamEvents() ) );
			// -1 while the hand is on no target, so an OFF_TARGET without an ON_TARGET before it adds
			// no dwell time.
			double fStartTimeS = -1;
			int nEventIdx = 0;
			for( ExamEvent event : events )
			{
				if( event.hasLabel( "ON_TARGET" ) )
				{
					fStartTimeS = event.getTime();
					// Only the first ON_TARGET of the whole run reaches here. Its time is
					// subtracted from the total and the first half, so the time before the first
					// touch is excluded even when it happens in a later trial.
					if( bFirstTarget )
					{
						bFirstTarget = false;
						nFirstTarget = getTargetNumFromTime( trial, fStartTimeS );
						m_fTotalTestDurationS -= fStartTimeS;
						m_fFirstHalfTimeS -= fStartTimeS;
					}
				}
				else if( fStartTimeS != -1 && event.hasLabel( "OFF_TARGET" ) )
				{
					// Example: ON_TARGET at 1.2 s and OFF_TARGET at 1.9 s add 0.7 s of dwell.
					m_fOnTargetTimeS += event.getTime() - fStartTimeS;
					fStartTimeS = -1;
				}
				else if( event.hasLabel( "INCORRECT_TARGET" ) && nEventIdx + 1 < events.size()
						&& events.get( nEventIdx + 1 ).getTime() - event.getTime() > .01 ) // Ignore hits followed by another event within 10 ms
					m_nErrorCount++;
				++nEventIdx;
			}

			++idxTime;
		}

		// Idle time after the last event is trimmed from the last trial in alTrials. Example: a
		// 3.0 s trial whose last event is at 2.4 s removes 0.6 s from the total, the second half
		// and the after-start time.
		double fLastEventTime = alTrials.get( -1 ).getExamEvents()[alTrials.get( -1 ).getExamEventCount() - 1].getTime();
		double fLastTrialTime = alTrials.get( -1 ).getDurationS();
		double fTimeTrim = fLastTrialTime - fLastEventTime;
		m_fTotalTestDurationS -= fTimeTrim;
		m_fSecondHalfTimeS -= fTimeTrim;
		m_fTimeAfterStartS -= fTimeTrim;

		double successfulTargets = getSuccessfulTargetCount( alTrials );
		// Example: 20 successful targets give 0.8, and 30 or more are capped at 1.0.
		m_fFractionComplete = Math.min( successfulTargets / 25., 1.0 );
		
		if( m_fFractionComplete < 1.0 ) // Extrapolate partial runs to estimate final results. 
		{
			// Continuing the example: 40 s becomes 50 s, the mean per target is 50 / 20 = 2.5 s,
			// and the second half is set to 30 s.
			m_fTotalTestDurationS /= m_fFractionComplete;
			m_fOnTargetTimeS /= m_fFractionComplete;
			
			double meanTargetTime = m_fTotalTestDurationS / successfulTargets;
			// With 13 or more targets the measured first-half time is kept, and only the second
			// half is estimated.
			if( successfulTargets < 13 )
				m_fFirstHalfTimeS = meanTargetTime * 12;
			m_fSecondHalfTimeS = meanTargetTime * 12;

		}
		double ratio = Double.NaN;
		// The ratio stays NaN when the first-half time is zero.
		if( m_fFirstHalfTimeS != 0.0 )
			ratio = m_fSecondHalfTimeS / m_fFirstHalfTimeS;
		Trial results = new Trial();
		results.addParameter( "SET_FEATURES",
				new Parameter( TrailsResult.TEST_TIME, m_fTotalTestDurationS, "Total duration of the test" ) );
		results.addParameter( "SET_FEATURES",
				new Parameter( TrailsResult.DWELL_TIME, m_fOnTargetTimeS, "Time spent on targets." ) );
		results.addParameter( "SET_FEATURES",
				new Parameter( TrailsResult.ERROR_COUNT, m_nErrorCount, "Number of incorrect label hits." ) );
		results.addParameter( "SET_FEATURES",
				new Parameter( "TEST_TIME_AFTER_START", m_fTimeAfterStartS, "The time taken from target 3 on." ) );
		results.addParameter( "SET_FEATURES",
				new Parameter( "FIRST_TARGET", (short)nFirstTarget, "" ) );
		results.addParameter( "SET_FEATURES",
				new Parameter( TrailsResult.TIME_RATIO, ratio, "Time for 2nd half / time for 1st half." ) );

		return results;
	}

	private int getSuccessfulTargetCount( BKINArrayList<Trial> alTrials )
	{
		if( alTrials.isEmpty() )
			return 0;
		int nTargetCount;
		// With several trials the first counts as 2 targets, and each later trial touching more
		// than one numeric label adds 1. Example: three such trials give 2 + 1 + 1 = 4.
		if( alTrials.size() > 1 )
			nTargetCount = 2;
		else
			nTargetCount = getTargetCount( alTrials.get( 0 ) );
		for( int n = 1; n < alTrials.size(); n++ )
		{
			if( getTargetCount( alTrials.get( n ) ) > 1 )
				nTargetCount++;
		}
		HashSet<Integer> targetsTouched = new HashSet<>();
		alTrials.forEach( trial -> {
			for( ExamEvent event : trial.getExamEvents() ) {
				try {
					targetsTouched.add( Integer.parseInt( event.getLabel() ) );
				}
				catch( NumberFormatException ex ) {
					// Nothing to do here.
				}
			}
		} );
		// When no event label parses as a number, the count falls back to the number of trials +
		// 1.
		if( targetsTouched.isEmpty() && !alTrials.isEmpty() )
			return alTrials.size() + 1;
		return nTargetCount;
	}
	
	private int getTargetCount( Trial trial )
	{
		HashSet<Integer> targetsTouched = new HashSet<Integer>();
		for( ExamEvent event: trial.getExamEvents() )
		{
			try {
				// Only numeric labels count as targets. Other labels are skipped, and a repeated
				// number counts once.
				targetsTouched.add( Integer.parseInt( event.getLabel() ) );
			}
			catch( NumberFormatException ex ) {
				// Nothing to do here.
			}
		}
		return targetsTouched.size();
	}
	
	@Override 
	protected double getPercentComplete()
	{
		return m_fFractionComplete;
	}

	@Override
	protected ImageCreator getImageCreator()
	{
		return new TrailImageCreator();
	}

	@Override
	protected void createReportFeatures( ParameterGroup reportGroup )
	{
		for( ParameterMapper param : PARAMETER_MAP )
			param.moveToReportGroup( m_results, reportGroup );
	}
	
	private int getTargetNumFromTime( Trial trial, double fTime )
	{
		if( !trial.containsParameter( "TARGET_TABLE", "X_GLOBAL" ) )
			return Integer.parseInt( trial.getExamEvent( 0 ).getLabel() );
		double[] targetsX = trial.getParameter( "TARGET_TABLE", "X_GLOBAL" ).getFloatData();
		double[] targetsY = trial.getParameter( "TARGET_TABLE", "Y_GLOBAL" ).getFloatData();
		double rate = trial.getFrameRate();
		// Only the first 25 targets are compared.
		targetsX = Arrays.copyOfRange( targetsX, 0, 25 );
		targetsY = Arrays.copyOfRange( targetsY, 0, 25 );
		// The sample index is time × frame rate, truncated. Example: 0.5 s at 1000 Hz reads frame
		// 500.
		Point2D p = trial.getPosition( m_Exam.getActiveArm(), (int)( fTime * rate ) );
		double handX = p.getX();
		double handY = p.getY();
		
		double minDist = 100000;
		int minIdx = -1;
		for( int n = 0; n < targetsX.length; n++ )
		{
			double dx = handX - targetsX[n];
			double dy = handY - targetsY[n];
			double dist = Math.sqrt( dx * dx + dy * dy );
			if( dist < minDist )
			{	
				minDist = dist;
				minIdx = n;
			}
		}
		// Returns the zero-based index of the target nearest the hand, or -1 if no distance is
		// below 100000.
		return minIdx;
	}
}
