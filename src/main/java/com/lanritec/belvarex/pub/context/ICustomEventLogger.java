package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Map;

/**
 * This interface represents a generic event logging mechanism for custom events
 * The user creating the PublicAPI instance must set a valid customeventlogger provider before using this
 * method. Failure to do so will result in the invocation of this method having no effect
 */
public interface ICustomEventLogger
{
    /**
     * Registered when the interface is first initialized.
     */
    String VERSION = ModuleVersion.register("$Id$");

    /**
     * Per the type comment, calls have no effect until a logger provider is set on the PublicAPI
     * instance.
     */
    void logCustomEvent(PublicAPI pPublicAPI, String pEventName, String pEventCategory, String pEventSource, Map<String, String> pMessageMap);
}
