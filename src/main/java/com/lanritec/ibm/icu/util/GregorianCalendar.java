package com.lanritec.ibm.icu.util;

import java.util.Date;
import java.util.Locale;

/**
 * A date/time object whose value represents a combination of the IntlCalendar
 * object, the calendar based interface which appears in pre-Calendar api java,
 * and the base extensions in the ICU library, which require and int and locale
 * for creation.
 * 
 * This adaptor class wraps a java.util gregorian calendar behind the ICU
 * calendar interface.
 */
public class GregorianCalendar extends Calendar
{
	/**
	 * Constant for the version checking.
	 */
	private static final String VERSION =
		"$Id: GregorianCalendar.java 2 2009-06-15 21:25:41Z jdoe $";

	private static final long serialVersionUID = 9199388694351062137L;

	/**
	 * Value of the AD/BC field indicating the period before the common era.
	 */
	public static final int BC = 0;

	/**
	 * Value of the AD/BC field indicating the common era.
	 */
	public static final int AD = 1;


	/**
	 * Constructs a Gregorian calendar for default Locale and time zone
	 */
	public GregorianCalendar()
	{
		this(TimeZone.getDefault(), Locale.getDefault());
	}

	/**
	 * Constructs a Gregorian calendar with the specified time zone and default locale
	 */
	public GregorianCalendar(TimeZone zone)
	{
		this(zone, Locale.getDefault());
	}

	/**
	 * Constructs a Gregorian calendar with the specified locale and default time zone
	 */
	public GregorianCalendar(Locale aLocale)
	{
		this(TimeZone.getDefault(), aLocale);
	}

	/**
	 * Constructs a Gregorian calendar with the specified time zone and locale
	 */
	public GregorianCalendar(TimeZone zone, Locale aLocale)
	{
		// The wrapped calendar uses the JDK form of the time zone.
		super(new java.util.GregorianCalendar(zone.getJDKImpl(), aLocale));
    // Only these zone and locale constructors set the time to now; the field constructors keep the
    // date they were given.
    setTimeInMillis(System.currentTimeMillis());
	}

	/**
	 * Constructs a Gregorian calendar with the date initialised to the given values
	 */
	public GregorianCalendar(int year, int month, int date)
	{
		// Month is zero-based as in java.util.GregorianCalendar (0 is January); default zone and
		// locale apply.
		super(new java.util.GregorianCalendar(year, month, date));
	}
	
	/**
	 * Constructs a Gregorian calendar with the date initialised to the given values
	 */
	public GregorianCalendar(int year, int month, int date, int hour, int minute)
	{
		super(new java.util.GregorianCalendar(year, month, date, hour, minute));
	}

	/**
	 * Constructs a Gregorian calendar with the date initialised to the given values
	 */
	public GregorianCalendar(int year, int month, int date, 
		int hour, int minute, int second)
	{
		super(new java.util.GregorianCalendar(year, month, date, hour, minute, second));
	}

	
	/**
	 * Cutover changes go straight to the wrapped JDK calendar.
	 */
	public void setGregorianChange(Date date)
	{
		this.mJDKImpl.setGregorianChange(date); 
	}

	/**
	 * Returns the Gregorian cutover date for this GregorianCalendar.
	 * @see #setGregorianChange
	 */
	public final Date getGregorianChange()
	{
		return mJDKImpl.getGregorianChange();
	}

	/**
	 * Determines if the given year is a leap year.
	 * @return true if the given year is a leap year; false otherwise.
	 */
	public boolean isLeapYear(int year)
	{
		return mJDKImpl.isLeapYear(year);
	}

	public boolean isEquivalentTo(Calendar other)
	{
		// The cast runs only when super.isEquivalentTo returns true; cutover dates must match to
		// the millisecond.
		return super.isEquivalentTo(other) 
			&& mJDKImpl.getGregorianChange().getTime() == ((GregorianCalendar)other).getGregorianChange().getTime();
	}

	public boolean equals(Object obj)
	{
		// The instanceof test comes before the cast, so any other object yields false rather than
		// an exception.
		return super.equals(obj) 
			&& obj instanceof GregorianCalendar
			&& mJDKImpl.getGregorianChange().getTime() == ((GregorianCalendar)obj).getGregorianChange().getTime();
	}

	
	public int hashCode() 
	{
		return mJDKImpl.hashCode();	
	}

	
	public String getType()
	{
		return "gregorian";
	}

  /**
   * Instantiate this ICU specific implementation from a JDK specific one (the java.util version)
   * @param cal the JDK calendar to wrap
   */
  public GregorianCalendar(java.util.Calendar cal) {
    // The given calendar is wrapped as is, keeping its time, zone and locale.
    super(cal);
  }
}
