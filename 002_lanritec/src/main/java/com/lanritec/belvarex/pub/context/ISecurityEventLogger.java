/*
 * Extends the custom event logger with entry points for authentication, data access and security
 * administration events, plus a default one that takes an explicit category. It also declares
 * loading log settings from a clipboard page, a check of whether one event is loggable, and cache
 * setup by name.
 */
package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Map;

public interface ISecurityEventLogger
        extends ICustomEventLogger
{
    public void logAuthenticationEvent(PublicAPI publicAPI, String eventType, String eventName, String message, Map<String, String> details);

    public void logDataAccessEvent(PublicAPI publicAPI, String eventType, String eventName, String message, Map<String, String> details);

    public void logSecurityAdministrationEvent(PublicAPI publicAPI, String eventType, String eventName, String message, Map<String, String> details);

    public void logDefaultEvent(PublicAPI publicAPI, String category, String eventType, String eventName, String message, Map<String, String> details);

    public void loadSecEventLogSettings(PRThread thread, ClipboardPage settingsPage);

    /**
     * defaultValue is a Boolean object rather than a primitive, so a caller may pass null as well
     * as true or false.
     */
    public boolean isEventLoggable(PublicAPI publicAPI, String eventName, Boolean defaultValue);

    public void initializeCache(PRThread thread, String cacheName);

}
