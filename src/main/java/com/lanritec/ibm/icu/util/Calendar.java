/*
 * Wraps a java.util.GregorianCalendar and forwards field access, arithmetic, time and zone calls
 * to it. The field constants are the JDK's own values, so they pass straight through to get, set
 * and add. The getInstance factories all build this package's GregorianCalendar subclass, which
 * supplies getType. Equality combines isEquivalentTo with the held time, and clone copies the
 * delegate so that the copies change independently.
 */
package com.lanritec.ibm.icu.util;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

/**
 * Class wrapper of the ICU calendar API over a {@link java.util.GregorianCalendar} delegate,
 * the only calendar system this wrapper offers. Methods call through to the delegate.
 */
public abstract class Calendar
    implements Serializable, Cloneable
{

    private static final long serialVersionUID = 1L;

    public static final int ERA = java.util.Calendar.ERA;
    public static final int YEAR = java.util.Calendar.YEAR;
    public static final int MONTH = java.util.Calendar.MONTH;
    public static final int WEEK_OF_YEAR = java.util.Calendar.WEEK_OF_YEAR;
    public static final int DATE = java.util.Calendar.DATE;
    public static final int DAY_OF_MONTH = java.util.Calendar.DAY_OF_MONTH;
    public static final int DAY_OF_YEAR = java.util.Calendar.DAY_OF_YEAR;
    public static final int DAY_OF_WEEK = java.util.Calendar.DAY_OF_WEEK;
    public static final int AM_PM = java.util.Calendar.AM_PM;
    public static final int HOUR = java.util.Calendar.HOUR;
    public static final int HOUR_OF_DAY = java.util.Calendar.HOUR_OF_DAY;
    public static final int MINUTE = java.util.Calendar.MINUTE;
    public static final int SECOND = java.util.Calendar.SECOND;
    public static final int MILLISECOND = java.util.Calendar.MILLISECOND;
    public static final int ZONE_OFFSET = java.util.Calendar.ZONE_OFFSET;
    public static final int DST_OFFSET = java.util.Calendar.DST_OFFSET;

    /**
     * The delegate object.
     */
    protected java.util.GregorianCalendar mJDKImpl;

    /**
     * A JDK calendar of another system is carried over to a Gregorian one with the same zone,
     * locale rules and time.
     */
    protected Calendar(java.util.Calendar aCalendar) {
        // A GregorianCalendar is wrapped without copying, so changes made through the caller's
        // reference show here, and the reverse.
        if (aCalendar instanceof java.util.GregorianCalendar) {
            mJDKImpl = (java.util.GregorianCalendar) aCalendar;
        }
        else {
            // Built with the default locale, then given the source's week rules and instant;
            // leniency is not copied and stays at the default.
            mJDKImpl = new java.util.GregorianCalendar(aCalendar.getTimeZone());
            mJDKImpl.setFirstDayOfWeek(aCalendar.getFirstDayOfWeek());
            mJDKImpl.setMinimalDaysInFirstWeek(aCalendar.getMinimalDaysInFirstWeek());
            mJDKImpl.setTimeInMillis(aCalendar.getTimeInMillis());
        }
    }

    /**
     * Returns the live delegate rather than a copy, so changes made through it affect this
     * calendar.
     */
    public java.util.Calendar getJDKImpl() {
        return mJDKImpl;
    }

    /**
     * A calendar for the current time in the default zone and locale.
     */
    public static Calendar getInstance() {
        return new GregorianCalendar();
    }

    public static Calendar getInstance(TimeZone zone) {
        return new GregorianCalendar(zone);
    }

    public static Calendar getInstance(Locale aLocale) {
        return new GregorianCalendar(aLocale);
    }

    public static Calendar getInstance(TimeZone zone, Locale aLocale) {
        return new GregorianCalendar(zone, aLocale);
    }

    public abstract String getType();

    /**
     * Field numbers follow java.util.Calendar, so MONTH counts from 0 for January.
     */
    public int get(int field) {
        return mJDKImpl.get(field);
    }

    public void set(int field, int value) {
        mJDKImpl.set(field, value);
    }

    /**
     * Hour, minute, second and millisecond keep their previous values.
     */
    public void set(int year, int month, int date) {
        mJDKImpl.set(year, month, date);
    }

    public void set(int year, int month, int date, int hour, int minute, int second) {
        mJDKImpl.set(year, month, date, hour, minute, second);
    }

    /**
     * Carries into larger fields; e.g. adding 1 to MONTH in December moves to January of the next
     * year.
     */
    public void add(int field, int amount) {
        mJDKImpl.add(field, amount);
    }

    /**
     * Clears the fields; the time zone stays as it is.
     */
    public void clear() {
        mJDKImpl.clear();
    }

    public Date getTime() {
        return mJDKImpl.getTime();
    }

    public void setTime(Date date) {
        mJDKImpl.setTime(date);
    }

    public long getTimeInMillis() {
        return mJDKImpl.getTimeInMillis();
    }

    public void setTimeInMillis(long millis) {
        mJDKImpl.setTimeInMillis(millis);
    }

    public TimeZone getTimeZone() {
        // Each call returns a new wrapper around the delegate's zone.
        return new TimeZone(mJDKImpl.getTimeZone());
    }

    public void setTimeZone(TimeZone value) {
        // A null value throws NullPointerException when its delegate is read.
        mJDKImpl.setTimeZone(value.getJDKImpl());
    }

    /**
     * True when both calendars follow the same rules (type, zone, leniency, week settings),
     * whatever time they hold.
     */
    public boolean isEquivalentTo(Calendar other) {
        return other != null
            && getClass() == other.getClass()
            && mJDKImpl.isLenient() == other.mJDKImpl.isLenient()
            && mJDKImpl.getFirstDayOfWeek() == other.mJDKImpl.getFirstDayOfWeek()
            && mJDKImpl.getMinimalDaysInFirstWeek() == other.mJDKImpl.getMinimalDaysInFirstWeek()
            && mJDKImpl.getTimeZone().equals(other.mJDKImpl.getTimeZone());
    }

    /**
     * Equal calendars are equivalent and hold the same time.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // An instance of another Calendar subclass passes this test but then fails isEquivalentTo,
        // which requires the same class.
        if (!(obj instanceof Calendar)) return false;
        Calendar that = (Calendar) obj;
        return isEquivalentTo(that) && getTimeInMillis() == that.getTimeInMillis();
    }

    @Override
    public int hashCode() {
        return mJDKImpl.hashCode();
    }

    @Override
    public Object clone() {
        try {
            Calendar other = (Calendar) super.clone();
            // Replaces the delegate reference that super.clone shared with a copy of the delegate.
            other.mJDKImpl = (java.util.GregorianCalendar) mJDKImpl.clone();
            return other;
        } catch (CloneNotSupportedException e) {
            // Unreachable, since Calendar implements Cloneable.
            throw new InternalError();
        }
    }

    @Override
    public String toString() {
        return getClass().getName() + "[" + mJDKImpl.toString() + "]";
    }
}
