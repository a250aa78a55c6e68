/*
 * Holds one business calendar: a date range, an array of business days, a list of PegaCalendar
 * weekday schedules and one time-zone name checked against the ids ICU reports. The constructor
 * fills slot 0 of the calendar list with null, so appended calendars start at index 1, and
 * toString skips that null. setTimeZone must succeed before setIsCalendarLoaded(true), or that
 * call throws. getTimeZone turns the stored name into a TimeZone through PerThreadCache on each
 * call.
 */
package com.lanritec.belvarex.priv.businessCalendar;

import com.lanritec.ibm.icu.util.TimeZone;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.PerThreadCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/* Business Calendar class 
 *
 **/

public class BusinessCalendar
{

    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: BusinessCalendar.java 0 2019-10-10 14:59:41Z - $");
    private int[] businessDays; // array that stores business days.
    private Date startDate;
    private Date endDate;
    // Index 0 is reserved, calendars are added from index 1 onwards.
    private ArrayList calendars = new ArrayList();
    /**
     * Only stored and returned here; nothing in this class updates it when calendars are added.
     */
    private int lastIndex = 0;
    private boolean isCalendarLoaded;
    private String mTimeZone;

    public BusinessCalendar()
    {
        // After construction the list has size 1, so the first addCalendar(calc) lands at index 1.
        calendars.add(0, null);
    }

    public int[] getBusinessDays()
    {
        return businessDays;
    }

    public void setBusinessDays(int[] businessDays)
    {
        this.businessDays = businessDays;
    }

    public void setLastIndex(int lastIndex)
    {
        this.lastIndex = lastIndex;
    }

    public int getLastIndex()
    {
        return this.lastIndex;
    }

    public void setIsCalendarLoaded(boolean isCalendarLoaded)
    {
        this.isCalendarLoaded = isCalendarLoaded;
        // Once the calendar is marked as loaded, the timezone must have been set.
        if (isCalendarLoaded && (mTimeZone == null))
        {
            throw new PRRuntimeException("TimeZone not set for this calendar");
        }
    }

    public boolean getIsCalendarLoaded()
    {
        return isCalendarLoaded;
    }

    public void setStartDate(Date startDate)
    {
        this.startDate = startDate;
    }

    public Date getStartDate()
    {
        return startDate;
    }

    public void setEndDate(Date endDate)
    {
        this.endDate = endDate;
    }

    public Date getEndDate()
    {
        return this.endDate;
    }

    /**
     * Returns the live list, so changes made by callers change this calendar's contents.
     */
    public ArrayList getCalendars()
    {
        return calendars;
    }

    public void addCalendar(PegaCalendar calc,int index)
    {
        ArrayList calendarList = this.getCalendars();

        // ArrayList.add(index, ...) shifts later entries up and throws IndexOutOfBoundsException
        // when index exceeds the current size; with only the placeholder present, 1 is the highest
        // index allowed.
        calendarList.add(index,calc);

    }
    public void addCalendar(PegaCalendar calc)
    {
        ArrayList calendarList = this.getCalendars();

        calendarList.add(calc);

    }

    public PegaCalendar getCalendar(int index)
    {
        ArrayList calendarList = this.getCalendars();

        // Index 0 yields the null placeholder; an index at or past the size throws
        // IndexOutOfBoundsException.
        return (PegaCalendar) calendarList.get(index);
    }

    public String getTimeZoneName()
    {
        return mTimeZone;
    }

    public TimeZone getTimeZone()
    {
        return PerThreadCache.getTimeZone(mTimeZone);
    }

    // The timezone can be set only once per business calendar; all calendars
    // it holds share the same timezone. Any attempt to set a different
    // timezone name afterwards throws an exception.
    // A value that is not one of the ids returned by TimeZone.getAvailableIDs()
    // is rejected with an exception as well.
    public void setTimeZone(String aTimeZone)
    {
        // Calling again with the same name is a no-op, so repeated loads of the same calendar do
        // not fail.
        if (mTimeZone == null)
        {
            if (!gValidTimeZoneLookup.contains(aTimeZone))
            {
                throw new PRRuntimeException("Invalid TimeZone identifier: " + aTimeZone);
            }
            mTimeZone = aTimeZone;
        }
        else if (!mTimeZone.equals(aTimeZone))
        {
            throw new PRRuntimeException("Multiple timezones not supported for one calendar");
        }
    }

    // Lookup table of valid timezones obtained from ICU
    private static final List gValidTimeZones;
    private static final HashSet gValidTimeZoneLookup;
    static
    {
        // Runs once when the class loads; every instance shares the resulting list and set.
        String[] zones = TimeZone.getAvailableIDs();
        List zonelist = new ArrayList(zones.length);
        zonelist.addAll(Arrays.asList(zones));
        gValidTimeZones = Collections.unmodifiableList(zonelist);
        // The set gives constant-time membership checks for setTimeZone and isValidTimeZone, while
        // the unmodifiable list keeps ICU's order for getValidTimeZones.
        gValidTimeZoneLookup = new HashSet(gValidTimeZones);
    }

    public static List getValidTimeZones()
    {
        return gValidTimeZones;
    }

    public static boolean isValidTimeZone(String aTimeZone)
    {
        if (aTimeZone==null)
        {
            return false;
        }
        if (gValidTimeZoneLookup.contains(aTimeZone))
        {
            return true;
        }
        return false;
    }

    @Override
    public String toString()
    {
        // The buffer comes from StringBuilderFactory and goes back through exchangeForString at
        // the end. The start and end dates, the business days and the time zone must all be set,
        // because each is dereferenced without a null check.
        StringBuilder strBusinessCal = StringBuilderFactory.acquire(1024);

        strBusinessCal.append("Start date=").append(getStartDate().toString()).append(" End Date=").
        append(getEndDate().toString()).append(" Timezone=").append(getTimeZone().getID()).
                append(" (").append(getTimeZone().getDisplayName()).append(")").
                append(" ----Business Days-----");

        int[] businessDays = getBusinessDays();
        for (int i = 0; i < businessDays.length; i++)
        {
            strBusinessCal.append(" businessDays[").append(i).append("] =").append(businessDays[i]);
        }

        strBusinessCal.append(" ----Valid TimeZones------");
        for (Iterator i=getValidTimeZones().iterator();i.hasNext();)
        {
            Object obj = i.next();
            if (obj!=null)
            {
                String timeZone = (String)obj;
                // indexOf searches the list from the start for every entry, so listing all zones
                // costs quadratic time.
                strBusinessCal.append(" TimeZone[").append(getValidTimeZones().indexOf(timeZone));
                strBusinessCal.append("] =");
                strBusinessCal.append(" ").append(timeZone);
            }
        }

        strBusinessCal.append(" ----Calendars------");
        for (Iterator i=getCalendars().iterator();i.hasNext();)
        {
            Object obj = i.next();
            if (obj!=null)
            {
                PegaCalendar calendar = (PegaCalendar)obj;
                // indexOf reports the first equal entry, so a calendar added at two indexes prints
                // the lower index both times.
                strBusinessCal.append(" Calendar Index=").append(getCalendars().indexOf(calendar));
                strBusinessCal.append(calendar.toString());
            }
        }

        return StringBuilderFactory.exchangeForString(strBusinessCal);
    }
}
