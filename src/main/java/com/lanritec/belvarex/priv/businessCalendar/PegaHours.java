package com.lanritec.belvarex.priv.businessCalendar;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * One day's working window. Times are kept as HHmmss strings, together with their parsed parts and
 * the derived durations. Every field is final, so an instance never changes after construction.
 */
public class PegaHours
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: PegaHours.java 0 2019-10-10 14:59:41Z - $");

    private final String startTime; // format<HHmmss>
    private final String endTime;  // format<HHmmss>
    private final boolean isWorking;  // true if working, false otherwise
    private final double workingHours; // hours on a day
    // The hour, minute and second parts of the start and end times, and the
    // working hours, minutes and seconds, are parsed once and cached in their
    // primitive form so they need not be computed again later.
    private final int mCachedStartHour;
    private final int mCachedStartMinute;
    private final int mCachedStartSecond;
    private final int mCachedEndHour;
    private final int mCachedEndMinute;
    private final int mCachedEndSecond;
    private final int mCachedWorkingHours;
    private final int mCachedWorkingMinutes;
    private final int mCachedWorkingSeconds;

    @Override
    public String toString()
    {
        return "\nPega Hours Values are :" +
                "\nStart Time : " + startTime +
                "\nEnd Time : " + endTime +
                "\nIs Working :" + isWorking +
                "\nWorking Hours :" + workingHours +
                "\nCached Start Hour :" + mCachedStartHour +
                "\nCached Start Minute :" + mCachedStartMinute +
                "\nCached Start Second :" + mCachedStartSecond +
                "\nCached End Hour :" + mCachedEndHour +
                "\nCached End Minute :" + mCachedEndMinute +
                "\nCached Working Hours :" + mCachedWorkingHours +
                "\nCached Working Minutes :" + mCachedWorkingMinutes +
                "\nCached Working Seconds :" + mCachedWorkingSeconds;
    }

    /**
     * A null start or end time fails in adjustTimes. Non-digit characters make Integer.parseInt
     * throw NumberFormatException.
     */
    PegaHours(String aStartTime, String aEndTime, boolean aIsWorking)
    {
        // Obtain startTime, endTime and workingHours.
        isWorking = aIsWorking;
        // The time strings are normalized to exactly 6 characters before
        // taking substrings: shorter values are padded with zeros on the right,
        // so 0900 becomes 090000 (09:00:00); longer values are cut to the first 6.
        String useValue = adjustTimes(aStartTime);
        // Safe to take three two-character fields because adjustTimes always returns exactly 6
        // characters.
        String field1 = useValue.substring(0, 2);
        String field2 = useValue.substring(2, 4);
        String field3 = useValue.substring(4, 6);

        startTime = useValue;

        mCachedStartHour = Integer.parseInt(field1);
        mCachedStartMinute = Integer.parseInt(field2);
        mCachedStartSecond = Integer.parseInt(field3);

        useValue = adjustTimes(aEndTime);
        field1 = useValue.substring(0, 2);
        field2 = useValue.substring(2, 4);
        field3 = useValue.substring(4, 6);

        endTime = useValue;

        mCachedEndHour = Integer.parseInt(field1);
        mCachedEndMinute = Integer.parseInt(field2);
        mCachedEndSecond = Integer.parseInt(field3);

        // Only the hour difference is made absolute. Minutes and seconds keep their sign. For
        // example, 093000 to 174500 gives an hour difference of 8 and a minute difference of 15.
        int hourDifference = Math.abs(mCachedEndHour-mCachedStartHour);
        int minDifference = mCachedEndMinute-mCachedStartMinute;
        int secDifference = mCachedEndSecond-mCachedStartSecond;

        mCachedWorkingHours = hourDifference;
        // Continuing that example: 8*60+15 = 495 minutes, and 495*60+0 = 29700 seconds.
        mCachedWorkingMinutes = (hourDifference*60)+minDifference;
        mCachedWorkingSeconds = ((hourDifference*60)+minDifference)*60+secDifference;

        // Seconds are not included here. For example, 8 + 15/60.0 = 8.25.
        workingHours = hourDifference + (minDifference/60.0);
    }

    /**
     * Normalizes a time to 6 characters. For example, "09" becomes "090000", "0930" becomes
     * "093000", and "0930001" is cut to "093000".
     */
    private String adjustTimes(String value)
    {
        String useValue = value;
        if (useValue.length()>6)
        {
            useValue = useValue.substring(0,6);
        }
        else if (useValue.length()<6)
        {
            // Pads on the right, so "930" becomes "930000" (93:00:00), not 09:30. Callers must
            // supply a leading zero.
            useValue += "000000".substring(0,6-useValue.length());
        }
        return useValue;
    }

    // Get the end time of the working hours.
    // @return the end time of working for this day.
    String getEndTime()
    {
        return endTime;
    }

    // Get the start time of the working hours.
    // @return the start time of working for this day.
    String getStartTime()
    {
        return startTime;
    }

    // Call getIsWorking to indicate whether or not the specific day is a working day.
    // @return whether or not the selected day is a working day.
    boolean getIsWorking()
    {
        return isWorking;
    }

    // Get the number of hours the business works on this day.
    // @return the number of hours the business works on this day.
    double getWorkingHours()
    {
        return workingHours;
    }

    int getCachedStartHour()
    {
        // Return the hour corresponding to the start time
        return this.mCachedStartHour;
    }

    int getCachedStartMinute()
    {
        // Return the minute corresponding to the start time
        return this.mCachedStartMinute;
    }

    int getCachedStartSecond()
    {
        // Return the second corresponding to the start time
        return this.mCachedStartSecond;
    }

    int getCachedEndHour()
    {
        // Return the hour corresponding to the end time
        return this.mCachedEndHour;
    }

    int getCachedEndMinute()
    {
        // Return the minute corresponding to the end time
        return this.mCachedEndMinute;
    }

    int getCachedEndSecond()
    {
        // Return the second corresponding to the end time
        return this.mCachedEndSecond;
    }

    // Obtain the working hours between the start time and end time.
    // @return int -  hours
    int getCachedWorkingHours()
    {
        return this.mCachedWorkingHours;
    }

    // Obtain the working minutes between the start time and end time.
    // @return int -  minutes
    int getCachedWorkingMinutes()
    {
        return this.mCachedWorkingMinutes;
    }

    // Obtain the working seconds between the start time and end time.
    // @return int -  seconds
    int getCachedWorkingSeconds()
    {
        return this.mCachedWorkingSeconds;
    }

}
