/*
 * Declares one operation that records a custom event, given by type and name, with a message and a
 * string detail map, in the context of the caller's PublicAPI.
 */
package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Map;

/**
 * Logs custom events.
 */

public interface ICustomEventLogger
{
    public static final String VERSION = ModuleVersion.register("$Id: ICustomEventLogger.java 0 2019-10-10 14:59:53Z - $");

    public void logCustomEvent(PublicAPI publicAPI, String eventType, String eventName, String message, Map<String, String> details);

}
