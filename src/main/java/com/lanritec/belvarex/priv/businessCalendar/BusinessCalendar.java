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

/**
 * Holds one calendar's business days, date range, a single time zone and an indexed list of
 * calendars whose slot 0 is a null placeholder.
 */
public class BusinessCalendar 
{
    private static final String VERSION = ModuleVersion.register("$Id: BusinessCalendar.java 122075 2015-01-28 02:53:27Z DeveloperOne $");
    private int[] businessDays;
    private Date startDate;
    private Date endDate;
    private ArrayList calendars = new ArrayList();
    private int lastIndex = 0;
    private boolean isCalendarLoaded;
    private String mTimeZone;

    /**
     * Constructor to create a BusinessCalendar object; index 0 of the calendar list is reserved with a null entry.
     */
    public BusinessCalendar() 
    {
        // Reserves slot 0 so real calendars start at index 1, and toString skips this null entry
        // when listing calendars.
        calendars.add(0,null);
    }

    /**
     * Gets the businessDays attribute of the BusinessCalendar object
     * @return    The businessDays value
     */
    public int[] getBusinessDays() 
    {
        return businessDays;
    }

    /**
     * Sets the businessDays attribute of the BusinessCalendar object
     * @param  businessDaysArray
     */
    public void setBusinessDays(int[] businessDaysArray) 
    {
        businessDays = businessDaysArray;
    }

    /**
     * Sets the lastIndex attribute of the BusinessCalendar object
     * @param  ind
     */
    public void setLastIndex(int ind) 
    {
        lastIndex = ind;
    }

    /**
     * Gets the lastIndex attribute of the BusinessCalendar object
     * @return    The lastIndex value
     */
    public int getLastIndex() 
    {
        return lastIndex;
    }

    /**
     * Sets the isCalendarLoaded attribute of the BusinessCalendar object
     * @param  bCalLoaded
     */
    public void setIsCalendarLoaded(boolean bCalLoaded) 
    {
        isCalendarLoaded = bCalLoaded;
        // Marking the calendar loaded requires setTimeZone to have run first. The flag is still
        // set before the exception is thrown.
        if(bCalLoaded && mTimeZone == null)
            throw new PRRuntimeException("TimeZone not set for this calendar");
    }

    /**
     * Gets the isCalendarLoaded attribute of the BusinessCalendar object
     * @return    The isCalendarLoaded value
     */
    public boolean getIsCalendarLoaded() 
    {
        return isCalendarLoaded;
    }

    /**
     * Sets the startDate attribute of the BusinessCalendar object
     * @param  strtDt
     */
    public void setStartDate(Date strtDt) 
    {
        startDate = strtDt;
    }

    /**
     * Gets the startDate attribute of the BusinessCalendar object
     * @return    The startDate value
     */
    public Date getStartDate() 
    {
        return startDate;
    }

    /**
     * Sets the endDate attribute of the BusinessCalendar object
     * @param  endDt
     */
    public void setEndDate(Date endDt) 
    {
        endDate = endDt;
    }

    /**
     * Gets the endDate attribute of the BusinessCalendar object
     * @return    The endDate value
     */
    public Date getEndDate() 
    {
        return endDate;
    }

    /**
     * Gets the calendars attribute of the BusinessCalendar object
     * @return    The calendars value
     */
    public java.util.ArrayList getCalendars() 
    {
        return calendars;
    }

    /**
     * Adds a calendar to the calendars of the BusinessCalendar object
     * @param  calc                The calendar to be added
     * @param  ind
     */
    public void addCalendar(PegaCalendar calc,int ind) 
    {
        java.util.ArrayList calVector = getCalendars();
        // ArrayList.add(index, element) shifts later entries up, so existing indexes move. An
        // index past the current size throws IndexOutOfBoundsException.
        calVector.add(ind,calc);
    }

    /**
     * Adds a calendar to the calendars of the BusinessCalendar object
     * @param  calc  The calendar to be added
     */
    public void addCalendar(PegaCalendar calc) 
    {
        java.util.ArrayList calVector = getCalendars();
        calVector.add(calc);
    }

    /**
     * Gets the calendar attribute of the BusinessCalendar object
     * @param  ind                    The index
     * @return                        The calendar value
     */
    public PegaCalendar getCalendar(int ind) 
    {
        java.util.ArrayList calVector = getCalendars();
        // Index 0 always returns the null placeholder, and an out-of-range index throws
        // IndexOutOfBoundsException.
        return (PegaCalendar)calVector.get(ind);
    }




    private static final List gValidTimeZones;
    private static final HashSet gValidTimeZoneLookup; // the same tz's as list above, but in a lookup set

    // run-once
    static 
    {
        String[] zones = TimeZone.getAvailableIDs(); // IBM
        List zonelist = new ArrayList(zones.length);
        zonelist.addAll(Arrays.asList(zones));
        // Wrapped as unmodifiable so callers of getValidTimeZones cannot change the shared list.
        gValidTimeZones = Collections.unmodifiableList(zonelist);
        gValidTimeZoneLookup = new HashSet(gValidTimeZones);
    }

    /*
     * Return the main Time Zone supported by this BusinessCalendar
     * if there's no supported time zone then the value is null 
     */
    public String getTimeZoneName()
    {
        return mTimeZone;
    }

    /*
     * Return the main Time Zone supported by this BusinessCalendar as a binary object
     */
    public TimeZone getTimeZone()
    {
        // Returns a cached TimeZone object for the stored name instead of building a new one on
        // every call.
        return PerThreadCache.getTimeZone(mTimeZone);
    }

    /** Set the time zone of this business calendar
     * 
     * @param aTimeZone - the name of the timezone as defined as in gValidTimeZoneLookup
     */
    public void setTimeZone(String aTimeZone)
    {
        // The time zone can be set once. Later calls must pass the same ID or they throw, so one
        // calendar never mixes zones.
        if(mTimeZone == null)
        {
            // A null or unknown ID fails this check and throws, because gValidTimeZoneLookup holds
            // only available IDs.
            if(gValidTimeZoneLookup.contains(aTimeZone))
                mTimeZone = aTimeZone;
            else
                throw new PRRuntimeException("Invalid TimeZone identifier: " + aTimeZone);
        }
        else
        {
            if(mTimeZone.equals(aTimeZone) == false)
                throw new PRRuntimeException("Multiple timezones not supported for one calendar");
        }
    }

    /** return the complete list of valid timezones 
     * the list cannot be changed, if addition/deletion is needed it will need to be returned as a new list
     */
    public static List getValidTimeZones()
    {
        return gValidTimeZones;
    }

    public static boolean isValidTimeZone(String aTimeZone)
    {
        // The null check comes first and keeps the HashSet lookup from ever being asked about
        // null.
        if (aTimeZone == null) return false;
        if(gValidTimeZoneLookup.contains(aTimeZone)) return true;
        return false;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        StringBuilder strBusinessCal = StringBuilderFactory.acquire(1024);
        // Needs the start date, end date, time zone and business days to be set, otherwise a
        // NullPointerException is thrown.
        strBusinessCal.append("Start date=").append(getStartDate().toString());
        strBusinessCal.append(" End Date=").append(getEndDate().toString());
        strBusinessCal.append(" Timezone=").append(getTimeZone().getID());
        strBusinessCal.append(" (").append(getTimeZone().getDisplayName()).append(")");
        strBusinessCal.append(" ----Business Days-----");
        int bDays[] = getBusinessDays();
        for (int InDex = 0; InDex < bDays.length; InDex++)
            strBusinessCal.append(" businessDays[").append(InDex).append("] =").append(bDays[InDex]);
        strBusinessCal.append(" ----Valid TimeZones------");
        for( Iterator it = getValidTimeZones().iterator(); it.hasNext(); )
        {
            Object obj = it.next();
            if( obj == null )
                continue;
            String timeZone = (String)obj;
            // indexOf searches the list on every pass, so this loop costs time quadratic in the
            // number of zones. Only the index is appended.
            strBusinessCal.append(" TimeZone[").append(getValidTimeZones().indexOf(timeZone));
            strBusinessCal.append("] =");
            strBusinessCal.append(" ");
        }
        strBusinessCal.append(" ----Calendars------");
        for( Iterator it = getCalendars().iterator(); it.hasNext(); )
        {
            Object obj = it.next();
            if( obj == null )
                continue;
            PegaCalendar calendar = (PegaCalendar) obj;
            // indexOf returns the first equal entry, so duplicate calendars all report the index
            // of the first one.
            strBusinessCal.append(" Calendar Index=").append(getCalendars().indexOf(calendar));
            strBusinessCal.append(calendar.toString());
        }
        // Hands the pooled builder back and returns its contents, so strBusinessCal must not be
        // used after this line.
        return StringBuilderFactory.exchangeForString(strBusinessCal);
    }
}
