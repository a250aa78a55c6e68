/*
 * Keeps one node-wide cache of business calendars behind an eager singleton. Entries can be
 * invalidated by instance key, or all at once with a null key.
 */
package com.lanritec.belvarex.priv.businessCalendar;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Node-wide holder of loaded business calendars, keyed by the pzInsKey of their
 * Data-Admin-Calendar instance. A saved or pulsed calendar instance is dropped from the cache so
 * that the next use loads it afresh.
 */
public class CalendarUtility
{
    /**
     * Created when the class is loaded, so getInstance() needs no lock.
     */
    private static final CalendarUtility INSTANCE = new CalendarUtility();

    /**
     * ConcurrentHashMap lets several threads invalidate entries without outside locking.
     */
    private final Map<String, BusinessCalendar> mCalendarCache = new ConcurrentHashMap<String, BusinessCalendar>();

    private CalendarUtility()
    {
    }

    public static CalendarUtility getInstance()
    {
        return INSTANCE;
    }

    /**
     * Drops the cached calendar of the given Data-Admin-Calendar instance key.
     * @param aInsKey pzInsKey of the changed calendar instance
     */
    public void invalidateCalendarCache(String aInsKey)
    {
        // ConcurrentHashMap rejects null keys, so a null key is taken to mean "drop every cached
        // calendar".
        if (aInsKey == null) {
            mCalendarCache.clear();
            return;
        }
        // Removing a key that is not cached does nothing.
        mCalendarCache.remove(aInsKey);
    }
}
