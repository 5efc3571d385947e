/*
 * Measures the time in ms between successive frameComplete calls. It prints each new maximum once
 * early frames have passed, prints any frame over 25 ms, and keeps the last 10 durations for
 * averaging.
 */
package com.raldavel.display.dex;

import java.util.LinkedList;

public class FrameRateMonitor
{
    private long lastTime = System.nanoTime();
    private double maxDur = 0;
    private int frameCount = 0;
    private double m_lastDuration;
    private LinkedList<Double> m_FrameTimes = new LinkedList<Double>();
    
    void frameComplete()
    {
        long curTime = System.nanoTime();
        m_lastDuration = (curTime-lastTime)/1E6;
        // The maximum is only tracked from the 12th call on: calls 1 to 11 see frameCount 0..10
        // before the increment.
        if( frameCount++ > 10 && m_lastDuration > maxDur )
        {
            maxDur = m_lastDuration;
            System.out.printf( "**Duration=%.2f\n", maxDur );
        }
        if( m_lastDuration > 25.0 )
        {
            System.out.printf( "\nDuration=%.2f", m_lastDuration );
        }
        // Reset after printing, so the time spent printing is not counted in the next interval.
        lastTime = System.nanoTime();
        
        m_FrameTimes.addLast( m_lastDuration );
        if( m_FrameTimes.size() > 10 )
        {
            m_FrameTimes.removeFirst();
        }
    }

    private double counter;

    /**
     * Despite its name, returns the mean of up to the last 10 durations; with none recorded it is
     * 0/0, which is NaN. The field accumulates the sum because a lambda cannot change a local
     * variable.
     */
    double getLastDuration()
    {
        counter = 0;
        m_FrameTimes.forEach( ( aDouble ) -> counter += aDouble );
        return counter / m_FrameTimes.size();
    }
}
