package com.lanritec.belvarex.priv.businessCalendar;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Calendar;

/**
 * Holds one PegaHours per weekday. The array has 8 slots so the java.util.Calendar constants
 * SUNDAY (1) through SATURDAY (7) index it directly. Slot 0 is never used by toString.
 */
public class PegaCalendar
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: PegaCalendar.java 0 2019-10-10 14:59:41Z - $");

    // Indexed by weekday, Sunday = 1 through Saturday = 7.
    private final PegaHours[] timeSchedule = new PegaHours[8];

    /*
     *   
     * @param int   - WeekDay ( Sunday )
     * @param String - startTime ( 0930 )
     * @param String - endTime ( 1830 )
     * @param boolean  true( isWorking)
     */

    public void addWorkingHours(int WeekDay, String startTime, String endTime, boolean isWorking)
    {
        // A later call for the same weekday replaces the earlier hours. A weekday outside 0 to 7
        // throws ArrayIndexOutOfBoundsException.
        timeSchedule[WeekDay] = new PegaHours(startTime, endTime, isWorking);

    }

    /*
     *  Get startTime for a weekday
     *  @param int - WeekDay
     *  @return String - startTime ( 0930 )
     */
    public String getStartTime(int WeekDay)
    {
        // A weekday with no hours added yields a null slot, so this and the other per-day getters
        // throw NullPointerException for it.
        return timeSchedule[WeekDay].getStartTime();
    }

    /*
     *  Get endTime for a weekday
     *  @param int - WeekDay
     *  @return String - endTime ( 1430 )
     */
    public String getEndTime(int WeekDay)
    {
        return timeSchedule[WeekDay].getEndTime();
    }

    /*
     *  Get isWorking for a weekday
     *  @param int - WeekDay
     *  @return boolean  true/false
     */
    public boolean getIsWorking(int WeekDay)
    {
        return timeSchedule[WeekDay].getIsWorking();
    }

    /*
     *  Get hours for a weekday
     *  @param int - WeekDay
     *  @return double - hours ( 5.0 )
     */
    public double getHours(int WeekDay)
    {
        // Fractional hours. For example, 0930 to 1745 gives 8.25.
        return timeSchedule[WeekDay].getWorkingHours();
    }

    // Obtain the working hours between the start time and end time.
    // @param int - WeekDay
    // @return int -  hours
    public int getWorkingHours(int WeekDay)
    {
        // Whole-hour part only. For example, 0930 to 1745 gives 8.
        return timeSchedule[WeekDay].getCachedWorkingHours();
    }

    // Obtain the working minutes between the start time and end time.
    // @param int - WeekDay
    // @return int -  minutes
    public int getWorkingMinutes(int WeekDay)
    {
        return timeSchedule[WeekDay].getCachedWorkingMinutes();
    }

    // Obtain the working seconds between the start time and end time.
    // @param int - WeekDay
    // @return int -  seconds
    public int getWorkingSeconds(int WeekDay)
    {
        return timeSchedule[WeekDay].getCachedWorkingSeconds();
    }

    /**
     * Returns null for a weekday that was never added.
     */
    PegaHours getPegaHours(int WeekDay)
    {
        return this.timeSchedule[WeekDay];
    }

    @Override
    public String toString()
    {
        // Every weekday from Sunday to Saturday must have hours added, or this throws.
        String strCalendar = "Working hours for SUNDAY=" + getHours(Calendar.SUNDAY) +
                " Starttime=" + getStartTime(Calendar.SUNDAY) +
                " Endtime=" + getEndTime(Calendar.SUNDAY) +
                " Working hours for MONDAY=" + getHours(Calendar.MONDAY)
                + " Starttime=" + getStartTime(Calendar.MONDAY) +
                " Endtime=" + getEndTime(Calendar.MONDAY) +
                " Working hours for TUESDAY=" + getHours(Calendar.TUESDAY)
                + " Starttime=" + getStartTime(Calendar.TUESDAY) +
                " Endtime=" + getEndTime(Calendar.TUESDAY) +
                " Working hours for WEDNESDAY=" + getHours(Calendar.WEDNESDAY)
                + " Starttime=" + getStartTime(Calendar.WEDNESDAY) +
                " Endtime=" + getEndTime(Calendar.WEDNESDAY) +
                " Working hours for THURSDAY=" + getHours(Calendar.THURSDAY)
                + " Starttime=" + getStartTime(Calendar.THURSDAY) +
                " Endtime=" + getEndTime(Calendar.THURSDAY) +
                " Working hours for FRIDAY=" + getHours(Calendar.FRIDAY)
                + " Starttime=" + getStartTime(Calendar.FRIDAY) +
                " Endtime=" + getEndTime(Calendar.FRIDAY) +
                " Working hours for SATURDAY=" + getHours(Calendar.SATURDAY)
                + " Starttime=" + getStartTime(Calendar.SATURDAY) +
                " Endtime=" + getEndTime(Calendar.SATURDAY);

        return strCalendar;
    }
}
