/*
 * Loads one calendar instance from the database and returns its page-list properties as ordinary
 * lists keyed by property name. A failure to open the instance, or its absence, is logged and
 * gives an empty map, so callers cannot tell a missing calendar from one with no lists.
 */
package com.lanritec.belvarex.session.internal.businesscalendar;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a business calendar (its Data-Admin-Calendar instance) into the lists it is made of:
 * each page list of the instance (work schedules, holidays and the like) under its property name.
 */
public final class BusinessCalendarUtility
{
    private static final LogHelper oLog = new LogHelper(BusinessCalendarUtility.class);

    private BusinessCalendarUtility()
    {
    }

    /**
     * @return the calendar's page lists by property name; empty when there is no such calendar
     */
    public static Map<String, List<ClipboardPage>> loadCalendarCache(String aCalendarName)
    {
        // Insertion-ordered, so lists come back in the order that the instance's keySet yields
        // them.
        Map<String, List<ClipboardPage>> lists = new LinkedHashMap<String, List<ClipboardPage>>();
        PRThread thread = ThreadContainer.get();
        ClipboardPage calendar;
        try
        {
            // Opened by instance key: the class name, a space, then the calendar name.
            calendar = thread.getDatabase().open("DATA-ADMIN-CALENDAR " + aCalendarName, false);
        }
        catch (DatabaseException e)
        {
            oLog.error("Unable to open business calendar " + aCalendarName, e);
            return lists;
        }
        if (calendar == null)
        {
            oLog.error("Business calendar " + aCalendarName + " not found");
            return lists;
        }
        for (Object name : calendar.keySet())
        {
            ClipboardProperty property = calendar.getProperty((String) name);
            // Only properties of mode 'L' are copied; all others are skipped.
            if (property.getMode() != 'L')
                continue;
            List<ClipboardPage> pages = new ArrayList<ClipboardPage>(property.size());
            // Page lists are indexed from 1, so the loop runs from 1 to size inclusive. Example:
            // three pages are read at 1, 2 and 3 and stored at list positions 0 to 2.
            for (int i = 1; i <= property.size(); i++)
            {
                pages.add(property.getPageValue(i));
            }
            // A mode 'L' property with no pages still appears, as an empty list.
            lists.put((String) name, pages);
        }
        return lists;
    }
}
