package com.raldavel.util;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

public class DateUtils
{
	public static final String	ISO_FORMAT		= "yyyy-MM-dd";
	public static final String	CDASH_FORMAT	= "dd-MMM-yyyy";
	public static final String	DEFAULT_FORMAT	= "dd/MM/yyyy";

	public static void main(String[] args)
	{
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, 1974);
		// Calendar months count from 0, so 8 is the ninth month.
		c.set(Calendar.MONTH, 8);
		c.set(Calendar.DAY_OF_MONTH, 29);
		Date d = c.getTime();
		int ord = dateToOrdinal(d);
		System.out.println("Date: " + d);
		System.out.println("ordinal: " + ord);
		System.out.println("Back again: " + ordinalToDate(ord));
	}

	/**
	 * Converts {@link Date} to Python Style Ordinal
	 * 
	 * @param date the date
	 * @return ordinal integer
	 */
	public static int dateToOrdinal(final Date date)
	{
		final LocalDate startTime = LocalDate.of(1, 1, 1);
		final LocalDate endTime = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		// Day 1 is 1 January of year 1, on the proleptic Gregorian calendar. The time of day is
		// dropped, and the day is taken in the system default zone.
		return (int) ChronoUnit.DAYS.between(startTime, endTime) + 1;
	}

	/**
	 * Converts Python Style Ordinal to {@link Date}
	 * 
	 * @param ordinal the ordinal
	 * @return the date
	 */
	public static Date ordinalToDate(final int ordinal)
	{
		final LocalDate startTime = LocalDate.of(1, 1, 1);
		// This is the inverse of dateToOrdinal. The result is midnight in the system default zone.
		final LocalDate endTime = ChronoUnit.DAYS.addTo(startTime, ordinal - 1);
		return Date.from(endTime.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

  
  
	public static SimpleDateFormat getStandardDateFormat()
	{
		// Uses the BKINDateFormat setting, or DEFAULT when it is unset.
		BKINDate.FORMAT currentFormat = Settings.getEnum( SettingName.BKINDateFormat, BKINDate.FORMAT.DEFAULT );
		
		return( currentFormat.getFormat() );
	}
	
	
	/**
	 * Gets the date format for the given name: ISO, CDASH or DEFAULT.
	 * Any other name gives the standard date format.
	 * @param format
	 * @return
	 */
	public static SimpleDateFormat getDateFormatFromPython( String format )
	{
		// The name is matched case-insensitively, so "iso" also gives the ISO pattern.
		switch( format.toUpperCase() )
		{
			case "ISO":
				return new SimpleDateFormat( ISO_FORMAT );
				
			case "CDASH":
				return new SimpleDateFormat( CDASH_FORMAT );
				
			case "DEFAULT":
				return new SimpleDateFormat( DEFAULT_FORMAT );
			
		}
		
		return( DateUtils.getStandardDateFormat() );
	}

}
