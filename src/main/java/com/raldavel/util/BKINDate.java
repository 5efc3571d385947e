/*
 * A Date subclass whose text form follows the date format chosen in Settings; FORMAT pairs each
 * setting value with its SimpleDateFormat pattern.
 */
package com.raldavel.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BKINDate extends Date
{
	public enum FORMAT
	{
		ISO( "ISO", "yyyy-MM-dd" ),
		CDASH( "CDASH", "dd-MMM-yyyy" ),
		DEFAULT( "DEFAULT", "dd/MM/yyyy" );
		
		private String m_configString;
		private String m_format;

		FORMAT( String configString, String format )
		{
			m_configString = configString;
			m_format = format;
		}
		
		public String getConfigString()
		{
			return(m_configString);
		}
		
		public SimpleDateFormat getFormat()
		{
			// Builds a new formatter on each call, so callers never share one SimpleDateFormat
			// instance.
			return(new SimpleDateFormat( m_format ) );
		}
		
		public String getFormatString()
		{
			return(m_format);
		}
		
		public String format( Date date )
		{
			return(getFormat().format( date ) );
		}
		
		/**
		 * Returns the setting name, such as "CDASH", not the pattern.
		 */
		public String toString()
		{
			return(m_configString);
		}
	}
	
	public String toString()
	{
		return(getDisplayString());
	}
	
	public BKINDate( Date date )
	{
		super( date.getTime() );
	}
	
	public BKINDate()
	{
		super();
	}
	
	public String getDisplayString()
	{
		return(getDisplayString( this ));
	}
	
	public static String getDisplayString( Date dt )
	{
		// DEFAULT, dd/MM/yyyy, is the default passed to Settings.
		FORMAT currentFormat = Settings.getEnum( SettingName.BKINDateFormat, FORMAT.DEFAULT );
		
		return( currentFormat.format( dt ) );
	}

	public static String getDisplayString( Date dt, FORMAT format )
	{
		return( format.format( dt ) );
	}
}
