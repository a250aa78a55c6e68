package com.lanritec.belvarex.priv.util;

import java.util.GregorianCalendar;

/**
 * A subclass of GregorianCalendar that exposes getTimeInMillis() method to allow readable formatting
 * while avoiding a second call to System.currentTimeMillis().
 * And that exposes rollToNextDay method to easily calculate the next day change
 * 
 *
 */
class DailyFileAppenderCalendar extends GregorianCalendar
{
	static final long serialVersionUID = 1605070119251920000L;

	/**
	 *  Get the current Time in milli seconds.
	 *  @return GregorianCalendar.getTimeInMillis()
	 */
	public long getTimeInMillis()
	{
		return(super.getTimeInMillis());
	}

	/**
	 * Set the calendar to rollover to the next day
	 */
	public void rollToNextDay()
	{
		// Advance one day and clear hour, minute, second and millisecond,
		// giving the start of the next day.
		add( DAY_OF_MONTH, 1);
		set( HOUR_OF_DAY, 0);
		set( MINUTE, 0);
		set( SECOND, 0);
		set( MILLISECOND, 0);
	}
}
