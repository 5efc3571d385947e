package com.raldavel.unused;

import com.raldavel.analysis.graphing.DrawingCanvas;
import com.raldavel.analysis.graphing.Plot;
import com.raldavel.analysis.graphing.PlotGraphLine;
import com.raldavel.database.Database;
import com.raldavel.exam.Exam;
import com.raldavel.exam.SystemEvent;
import com.raldavel.exam.Trial;
import com.raldavel.util.math.ArrayMath;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.File;

/**
 * For each trial, turns the gaps between system event end times into frame counts, plots them at
 * three stages and prints how many gaps fell into each drop count.
 */
public class CountFrameDrops 
{

	public static void main( String[] args )
	{
		Exam exam = Exam.readExam( Database.loadFile( new File( "C:\\Users\\user1\\Documents\\BKIN Dexterit-E Data\\AAA_Tech support_129280156\\counting_frame_drops.zip" ) ) );
		
		double refreshRate = exam.getCommonInfo().getParameter( "VIDEO_SETTINGS", "REFRESH_RATE" ).getNumericValue();
		
		double refreshInterval = 1.0 / refreshRate;
		
		for( Trial t : exam.getTrials() )
		{
			SystemEvent[] sevents = t.getSystemEvents();
			int[] dropBucket = new int[10];
			double[] interval = new double[sevents.length - 1];
			for( int n = 1; n < sevents.length; n++ )
			{
				// With n events there are n-1 gaps, each between two consecutive end times.
				interval[n-1] = sevents[n].getEndEvent().getTime() - sevents[n-1].getEndEvent().getTime();	
			}
			
			// Express each interval as the number of extra frames beyond one refresh
			ArrayMath.operation( interval, -refreshInterval, ArrayMath.OP.ADD_IP );
			// If times are in seconds and the rate is 60, a 0.050 gap becomes (0.050 - 0.0167) /
			// 0.0167 = 2 extra frames, and an on-time gap becomes 0.
			ArrayMath.operation( interval, refreshInterval, ArrayMath.OP.DIVIDE_IP );
			
			DrawingCanvas canvas = new DrawingCanvas();
			Plot plot = new Plot( new Rectangle2D.Float( 0.1f, 0.1f, 0.8f, 0.8f ) );
			canvas.add( plot );
			plot.add( new PlotGraphLine( interval, 0.001, Color.BLACK ) );
			canvas.show( "Before", 1920, 1080 );
			
			// A late frame followed by an early one is folded together
			for( int n = 0; n < interval.length - 1; n++ )
			{
				// A +1.0 gap followed by -0.4 becomes 0.6 and 0. The next pair is then checked
				// using the already folded value.
				if( interval[n] > 0 && interval[n+1] < 0 )
				{
					interval[n] += interval[n+1];
					interval[n+1] = 0;
				}
			}
			
			canvas = new DrawingCanvas();
			plot = new Plot( new Rectangle2D.Float( 0.1f, 0.1f, 0.8f, 0.8f ) );
			canvas.add( plot );
			plot.add( new PlotGraphLine( interval, 0.001, Color.BLACK ) );
			// These ticks mark a quarter and a half frame on either side of on time.
			plot.addYAxisTick( 0.5, 0.01, 0.01 );
			plot.addYAxisTick( -0.5, 0.01, 0.01 );
			plot.addYAxisTick( 0.25, 0.01, 0.01 );
			plot.addYAxisTick( -0.25, 0.01, 0.01 );
			plot.addXAxisTick( 541, 0.01, 0.01 );
			canvas.show( "After", 1920, 1080 );
			
			// Early gaps count as no drop, and the rest round to the nearest whole frame, with 0.5
			// going up to 1. Bucket n counts gaps with n dropped frames, for n from 0 to 8, and
			// the last bucket also counts gaps with 9 or more.
			for( int n = 0; n < interval.length; n++ )
			{
				if( interval[n] < 0 )
					interval[n] = 0;
				else
					interval[n] = Math.round( interval[n] );
				
				dropBucket[Math.min( (int)interval[n], dropBucket.length - 1 )]++;
			}
			
			canvas = new DrawingCanvas();
			plot = new Plot( new Rectangle2D.Float( 0.1f, 0.1f, 0.8f, 0.8f ) );
			canvas.add( plot );
			plot.add( new PlotGraphLine( interval, 0.001, Color.BLACK ) );
			plot.addYAxisTick( 0.5, 0.01, 0.01 );
			plot.addYAxisTick( -0.5, 0.01, 0.01 );
			plot.addYAxisTick( 0.25, 0.01, 0.01 );
			plot.addYAxisTick( -0.25, 0.01, 0.01 );
			plot.addXAxisTick( 541, 0.01, 0.01 );
			canvas.show( "Drops", 1920, 1080 );

			for( int n = 0; n < dropBucket.length; n++ )
			{
				System.out.printf( "%d. %d\n", n, dropBucket[n] );
			}
		}
	}
}
