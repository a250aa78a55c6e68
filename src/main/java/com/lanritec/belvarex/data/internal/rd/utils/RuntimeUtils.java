/*
 * Read the current thread's locale and time-zone names. When the thread call throws any exception,
 * each falls back to a pxRequestor page property, pxReqLocale or pyUseTimeZone. An exception
 * raised in that fallback propagates to the caller.
 */
package com.lanritec.belvarex.data.internal.rd.utils;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;

/**
 * Utils class with static helper functions for the locale and time zone of the current thread
 */
public class RuntimeUtils {
    static final LogHelper oLog = new LogHelper(RuntimeUtils.class);
    private static final String VERSION = ModuleVersion.register("$Id: RuntimeUtils.java 88335 2014-05-02 06:08:57Z DevUser $");


    public static String getCurrentLocale(PRThread thread) {
        String localeToUse = "";
        try {
            localeToUse = thread.getLocaleName(0);
        } catch (Exception ex) {
            localeToUse = thread.getPublicAPI().findPage("pxRequestor").getString("pxReqLocale");
        }
        return localeToUse;
    }

    public static String getCurrentTimeZone(PRThread thread) {
        String zoneToUse = "";
        try {
            zoneToUse = thread.getTimeZoneName();
        } catch (Exception ex) {
            zoneToUse = thread.getPublicAPI().findPage("pxRequestor").getString("pyUseTimeZone");
        }
        return zoneToUse;
    }

}
