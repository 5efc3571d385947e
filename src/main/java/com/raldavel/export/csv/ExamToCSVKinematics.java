package com.raldavel.export.csv;

import com.raldavel.analysis.utils.TrialHelper;
import com.raldavel.database.DBFile;
import com.raldavel.database.Database;
import com.raldavel.exam.Exam;
import com.raldavel.exam.ExamEvent;
import com.raldavel.exam.SystemEvent;
import com.raldavel.exam.Trial;
import com.raldavel.util.csv.CSVOutput;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Class that exports an exam to a CSV file.
 */
public class ExamToCSVKinematics
{
	/** Source exam data */
	protected Exam m_exam;
	private File m_dest;
	CSVOutput m_csv;
	/** Significant digits for exponential form outputs. */
	public static final int SIGNIFICANT_DIGITS = 8;
	
	//**********************************************************************************************

	/** 
	 * Code for development testing
	 */
	public static void main( String[] args ) throws IOException
	{
		File tmpRoot = new File("tmp");
		if( !tmpRoot.exists() )
		{
			boolean created = tmpRoot.mkdirs();
			if( !created )
				return;
		}
		DBFile dbf = Database.loadFile(new File( "C:\\Users\\sampleuser\\Documents\\BKIN Dexterit-E Data\\9 target_matching_479996329\\479996329_2010-09-17_10-17-33.zip"));
		File tmp = File.createTempFile("session-", ".csv", tmpRoot);
		ExamToCSVKinematics exporter = new ExamToCSVKinematics( Exam.readExam( dbf ), tmp );
		exporter.export();
		Desktop.getDesktop().open( tmp );
	}
	
	/**
	 * Constructor.
	 * 
	 * @param exam Exam data to export.
	 * @param dest Destination file to save to.
	 * @throws IOException Thrown if the destination file cannot be written to.
	 */
	public ExamToCSVKinematics(Exam exam, File dest) 
	throws IOException
	{
		m_exam = exam;
		m_dest = dest;
		m_csv = CSVOutput.createCSVFile( m_dest );
		m_csv.setFloatFormat( "%." + SIGNIFICANT_DIGITS + "e" );
	}
	
	
	//**********************************************************************************************
	// Exporting the exam to CSV
	
	/**
	 * Call this method to output the entire exam to a single CSV file.  The exam data is copied
	 * to the disk.
	 * 
	 * @throws IOException
	 * 	Thrown if there is an error during the export process.
	 */
	public void export() throws IOException
	{
		try
		{
			outputTrialHeader();
			for( Trial t : m_exam.getTrials() )
				outputKinematics( t );
		}
		finally
		{
			m_csv.close();
		}
	}
	
	/**
	 * Writes the header line with the fixed columns and the kinematic channel names.
	 */
	void outputTrialHeader() throws IOException
	{
		m_csv.add( "Trial #", "TP Row", "Block Row", "Sample duration (s)", "Sample count", "Event name", "Event time (s)", "Video frame sent", "Video frame ACKed", "Frame #", "Frame time (s)");
		// Column names come only from the first trial, so every trial must carry the same
		// kinematic channels in the same order or the data columns shift under the wrong headers.
		Arrays.stream( m_exam.getTrial(0).getKinematics() ).forEach(kinematics -> m_csv.add( kinematics.getDisplayName() ));
		m_csv.endLine();
	}
	
	
	/**
	 * Writes the kinematics of one trial, one line per sample.
	 */
	void outputKinematics( Trial trial ) throws IOException
	{
		TrialHelper th = new TrialHelper( trial );
		
		m_csv.addI( th.getOrderInExam() );
		m_csv.addI( th.getTrialProtocolIdx() );
		m_csv.addI( th.getBlockIdx() );
		// The sample duration is the inverse of the frame rate, so 1000 Hz gives 1.0e-3 s.
		m_csv.addE( 1.0/trial.getFrameRate() );
		m_csv.addI( trial.getFrameCount() );
		
		int nCount = trial.getFrameCount();
		LinkedList<ExamEvent> events = new LinkedList<ExamEvent>();
		LinkedList<SystemEvent> videoACKSends = new LinkedList<SystemEvent>();
		LinkedList<SystemEvent> videoACKs = new LinkedList<SystemEvent>();
		Collections.addAll( events, trial.getExamEvents() );
		Collections.addAll( videoACKSends, trial.getSystemEvents() );
		// This is a second list over the same system events, so sends and ACKs are consumed
		// independently and removing from one list leaves the other intact.
		videoACKs.addAll( videoACKSends );
		
		List<double[]> kin = new ArrayList<double[]>();
		Arrays.stream( trial.getKinematics() ).forEach( kinematics -> kin.add( kinematics.getValues() ) );
		
		double sampleDuration = 1.0/trial.getFrameRate();
		addRow( kin, events, videoACKSends, videoACKs, 0, sampleDuration );
		for( int n = 1; n < nCount; n++ )
		{
			// The five per-trial columns are left blank on every sample row after the first, which
			// keeps the event and kinematic columns aligned with the header.
			m_csv.add( "", "", "", "", "");
			addRow( kin, events, videoACKSends, videoACKs, n, sampleDuration );
		}
		
		m_csv.endLine();
	}
	
	private void addRow(List<double[]> kin, LinkedList<ExamEvent> events, LinkedList<SystemEvent> sends, LinkedList<SystemEvent> acks, int n, double sampleDuration ) throws IOException
	{
		// Sample n starts at n times the duration, so sample 250 at 1000 Hz is 0.25 s. Event times
		// are also cast to float, so both sides of each comparison use the same precision.
		float timeInSec = (float)(n*sampleDuration);
		// At most one event is written per row. Events must be in time order, and when several
		// fall before the same sample, the later ones appear on the following rows.
		if( !events.isEmpty() && timeInSec >= (float)events.getFirst().getTime() )
		{
			m_csv.add( events.getFirst().getLabel() );
			m_csv.addE( events.getFirst().getTime() );
			events.removeFirst();
		}
		else
			m_csv.add( "", "" );
		
		// Sends are matched on the start event time and ACKs on the end event time.
		if( !sends.isEmpty() && timeInSec >= (float)sends.getFirst().getStartEvent().getTime() )
		{
			m_csv.add( sends.getFirst().getLabel() );
			sends.removeFirst();
		}
		else
			m_csv.add( "" );
		
		if( !acks.isEmpty() && timeInSec >= (float)acks.getFirst().getEndEvent().getTime() )
		{
			m_csv.add( acks.getFirst().getLabel() );
			acks.removeFirst();
		}
		else
			m_csv.add( "" );
		
		m_csv.addI( n );
		m_csv.addE( timeInSec );
		
		for( double[] dd : kin )
		{
			// Every channel must hold at least frame-count values.
			m_csv.addE( dd[n] );
		}
		m_csv.endLine();
	}

}
