/*
 * Holds an hour and minute of the day together with a time zone, checked on construction so the
 * hour lies in 0–23 and the minute in 0–59, otherwise a SchedulerException is thrown. The zone is
 * resolved once from its ID in the constructor, and all three values are final afterwards.
 * Equality and hashing both use all three values, so two instances with the same hour and minute
 * but different zones are not equal.
 */
package com.lanritec.platform.executor.jobscheduler.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.jobscheduler.scheduler.SchedulerException;

import java.util.Objects;
import java.util.TimeZone;

/**
 * Represents a time of the day in the specified time zone
 */
public class TimeOfDay
{

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final TimeZone timeZone;

    private final int minuteOfHour;

    private final int hourOfDay;

    /**
     * Each value is validated before it is assigned, so a bad hour fails before the minute is
     * checked; for example (24, 0, id) throws for the hour, while (23, 60, id) throws for the
     * minute.
     */
    public TimeOfDay(final int aHourOfDay, final int aMinuteOfHour, final String aTimeZoneId)
    {
        validateHourOfDay(aHourOfDay);
        this.hourOfDay = aHourOfDay;

        validateMinuteOfHour(aMinuteOfHour);
        this.minuteOfHour = aMinuteOfHour;

        // TimeZone.getTimeZone falls back to GMT for an ID it cannot understand, so an unknown ID
        // does not fail here but yields GMT.
        this.timeZone = TimeZone.getTimeZone(aTimeZoneId);
    }

    private void validateHourOfDay(final int aHourOfDay)
    {
        if ((aHourOfDay < 0) || (aHourOfDay > 23))
        {
            throw new SchedulerException("Invalid value for hour of day " + aHourOfDay);
        }
    }

    private void validateMinuteOfHour(final int aMinuteOfHour)
    {
        if ((aMinuteOfHour < 0) || (aMinuteOfHour > 59))
        {
            throw new SchedulerException("Invalid value for minute of day " + aMinuteOfHour);
        }
    }

    public int getHourOfDay()
    {
        return this.hourOfDay;
    }

    public int getMinuteOfHour()
    {
        return this.minuteOfHour;
    }

    public TimeZone getTimeZone()
    {
        return this.timeZone;
    }

    @Override
    public boolean equals(final Object aTimeOfDay)
    {
        if (!(aTimeOfDay instanceof TimeOfDay))
        {
            return false;
        }

        TimeOfDay timeOfDay = (TimeOfDay) aTimeOfDay;

        // The instanceof check above rejects null as well as other types, and the zone comparison
        // relies on TimeZone.equals.
        return getHourOfDay() == timeOfDay.getHourOfDay() && getMinuteOfHour() == timeOfDay.getMinuteOfHour() && getTimeZone().equals(timeOfDay.getTimeZone());
    }

    @Override
    public int hashCode()
    {
        // Hashes the same three values that equals compares, so equal instances get equal hash
        // codes.
        return Objects.hash(this.hourOfDay, this.minuteOfHour, this.timeZone);
    }

    @Override
    public String toString()
    {
        // Prints the zone's long display name in the default locale rather than its ID.
        return "Hour: " + this.hourOfDay + " Minute: " + this.minuteOfHour + " TimeZone: " + this.timeZone.getDisplayName();
    }

}
