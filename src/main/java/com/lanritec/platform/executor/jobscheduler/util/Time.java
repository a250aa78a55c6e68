/*
 * Immutable, serializable instant of the job scheduler: epoch milliseconds plus the id of the time
 * zone it was taken in. Times are ordered, compared and hashed by milliseconds alone. toCalendar
 * uses the stored zone, so the calendar fields come back as they were.
 */
package com.lanritec.platform.executor.jobscheduler.util;

import com.lanritec.platform.executor.jobscheduler.scheduler.internal.Timer;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * A point in time of the job scheduler, in milliseconds, with the time zone it was taken in so
 * that it gives back the same calendar. It is serializable, so that the nodes of the cluster
 * share run times through distributed maps.
 */
public final class Time implements Serializable, Comparable<Time> {

    private static final long serialVersionUID = 1L;

    private final long millis;
    private final String timeZoneId;

    private Time(long millis, String timeZoneId) {
        this.millis = millis;
        this.timeZoneId = timeZoneId;
    }

    /**
     * @return the time the timer tells now, in the default time zone
     */
    public static Time getCurrentTime(Timer timer) {
        return getTime(timer.now());
    }

    public static Time getTime(long millis) {
        // The zone is the JVM default at the moment of the call.
        return new Time(millis, TimeZone.getDefault().getID());
    }

    /**
     * @return the calendar's time, or null for no calendar
     */
    public static Time valueOf(Calendar calendar) {
        if (calendar == null) {
            return null;
        }
        return new Time(calendar.getTimeInMillis(), calendar.getTimeZone().getID());
    }

    public long getMillis() {
        return millis;
    }

    public boolean before(Time other) {
        return millis < other.millis;
    }

    public boolean after(Time other) {
        return millis > other.millis;
    }

    /**
     * @return the time from the timer's now until this time in the unit, 0 once it has passed
     */
    public long getTimeLeft(Timer timer, TimeUnit unit) {
        // A negative remainder is clamped to 0 before converting. For example, due at 10000 ms
        // with the timer at 4000 gives 6 in SECONDS. convert truncates, so 1500 ms left gives 1
        // second.
        return unit.convert(Math.max(0, millis - timer.now()), TimeUnit.MILLISECONDS);
    }

    public Calendar toCalendar() {
        // An unknown zone id yields GMT from TimeZone.getTimeZone.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    @Override
    public int compareTo(Time other) {
        return Long.compare(millis, other.millis);
    }

    @Override
    public boolean equals(Object o) {
        // Zones are ignored, so equal instants in different zones are equal, which matches
        // compareTo and hashCode.
        return o instanceof Time && ((Time) o).millis == millis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis);
    }

    @Override
    public String toString() {
        // Date.toString prints in the JVM default zone, not in the stored one.
        return new Date(millis).toString();
    }
}
