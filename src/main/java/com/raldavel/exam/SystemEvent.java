/*
 * Pairs a label with a start event and an end event. Until the setters run, both events are
 * defaults marked as not happened, with an empty label, index 0 and time -1. Event is an inner,
 * non-static class, so each instance belongs to an enclosing SystemEvent.
 */
package com.raldavel.exam;

import java.util.Objects;

public class SystemEvent
{
	private String m_strLabel = "";
	private Event m_startEvent = new Event();
	private Event m_endEvent = new Event();

	public SystemEvent( String strLabel )
	{
		m_strLabel = strLabel;
	}
	
	/**
	 * Replaces the event rather than changing it, so Event objects returned earlier stay
	 * unchanged.
	 */
	public void setStartInfo( boolean bStartEvent, String strLabel, int index, double time )
	{
        m_startEvent = new Event( bStartEvent, strLabel, index, time );
	}

    public void setEndInfo( boolean bEndEvent, String strLabel, int index, double time )
	{
        m_endEvent = new Event( bEndEvent, strLabel, index, time );
	}
	
	public String getLabel()
	{
		return m_strLabel;
	}
	
	public Event getStartEvent()
	{
		return m_startEvent;
	}
	
	public Event getEndEvent()
	{
		return m_endEvent;
	}

	/**
	 * Equality is determined using the label and start/end events.
	 */
	@Override
	public boolean equals( Object o )
	{
		// instanceof is false for null, so equals(null) returns false.
		if( !(o instanceof SystemEvent) )
			return false;
		SystemEvent se = (SystemEvent)o;
		return m_strLabel.equals( se.m_strLabel ) && m_startEvent.equals( se.m_startEvent ) && m_endEvent.equals( se.m_endEvent );
	}

	@Override
	public int hashCode()
	{
		return Objects.hash( m_strLabel, m_startEvent, m_endEvent );
	}
	
	/** 
	 * A utility class to hold system event information.
	 */
	public class Event
	{
        private boolean m_bHappened = false;
        private String m_strLabel = "";
        private int m_nIndex = 0;
        private double m_fTime = -1;

        Event()
        {
        }

        Event( boolean bHappened, String strLabel, int index, double time )
        {
            m_bHappened = bHappened;
            m_strLabel = strLabel;
            m_nIndex = index;
            m_fTime = time;
        }

		public String getLabel()
		{
			return m_strLabel;
		}
		
		public boolean happened()
		{
			return m_bHappened;
		}
		
		public int getIndex()
		{
			return m_nIndex;
		}
		
		public double getTime()
		{
			return m_fTime;
		}

		/**
		 * Equality is determined using the boolean, index, time, and label.
		 */
		@Override
		public boolean equals( Object o )
		{
			if( !(o instanceof Event) )
				return false;
			Event e = (Event)o;
			// Times are compared with ==, so an event whose time is NaN never equals another
			// event. The hash omits time, which still holds equal hashes for equal events.
			return m_bHappened == e.m_bHappened && m_nIndex == e.m_nIndex && m_fTime == e.m_fTime &&
				m_strLabel.equals( e.m_strLabel );
		}

		@Override
		public int hashCode()
		{
			// Time is left out because 0.0 and -0.0 compare equal with ==.
			return Objects.hash( m_bHappened, m_strLabel, m_nIndex );
		}
	}
}
