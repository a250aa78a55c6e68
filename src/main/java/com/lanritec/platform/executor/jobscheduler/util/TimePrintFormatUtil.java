package com.lanritec.platform.executor.jobscheduler.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * Use this in all the logging statement that prints time to make it consistent
 * across scheduler to avoid confusion
 */
public class TimePrintFormatUtil
{

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe. These shared instances should
     * not be used by concurrent threads without synchronisation.
     */
    public static final DateFormat YYYY_MM_DD_HH_MM_SS_Z = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z");

    /**
     * In this pattern "M" is the month and "s" is seconds, so the text after the dot is not
     * milliseconds. For example, 10:15:07 in March prints as "10:15:07.37".
     */
    public static final DateFormat YYYY_MM_DD_HH_MM_SS_MS_Z = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.Ms z");

    public static final DateFormat HH_MM_SS_Z = new SimpleDateFormat("HH:mm:ss z");

    public static final DateFormat HH_MM_SS_MS_Z = new SimpleDateFormat("HH:mm:ss.Ms z");

    /**
     * This is the default precision unit for the helpers below. It is a separate constant from the
     * method parameter of the same name.
     */
    public static final TimeUnit precision = TimeUnit.MINUTES;

    /**
     * Prints the calendar using the supplied date format
     */
    public static String getTime(Calendar value, DateFormat format)
    {

        return format.format(value.getTime());

    }

    /**
     * Returns the given millisecond value truncated to the given precision unit,
     * expressed in milliseconds.
     */
    public static long getTimeWithPrecisionUptoTimeUnit(long time, TimeUnit timeUnit, TimeUnit precision)
    {

        // The timeUnit parameter is not used, and the input is always treated as milliseconds.
        // Conversion toward a coarser unit truncates, so with MINUTES, 125000 ms becomes 2 minutes
        // and is returned as 120000 ms.
        return TimeUnit.MILLISECONDS.convert(precision.convert(time, TimeUnit.MILLISECONDS), precision);

    }

}
