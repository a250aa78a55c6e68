/*
 * Contract for recording a usage event. The setters fill in request details such as user, session,
 * URL, portal and harness. The overloads then capture an event, either with no extra properties or
 * with properties given as JSON text, a UsageEventProperties bean or a ParameterPage.
 */
package com.lanritec.belvarex.priv.usagemetrics;

import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Interface for capturing a usage metrics event.
 *
 */
public interface IUsageEvent
{
    /**
     * Every capture overload and every setter returns a boolean instead of throwing, so callers
     * must check the result.
     */
    boolean captureUsageEvent(String type, String jsonProps, PublicAPI pub);

    boolean captureUsageEvent(String eventType, UsageEventProperties props, PublicAPI pub);

    boolean captureUsageEvent(PublicAPI pub);

    boolean captureUsageEvent(String eventType, ParameterPage props, PublicAPI pub);

    boolean setEventPropertiesJSON(String json);

    boolean setApplicationStack(String value);

    boolean setPortal(String value);

    boolean setUserAgent(String value);

    boolean setUserID(String value);

    boolean setUrl(String value);

    boolean setSessionID(String value);

    boolean setRequestorType(String value);

    boolean setAccessGroup(String value);

    boolean setRequestorRemoteAddress(String value);

    boolean setHarnessName(String value);

    boolean setHarnessClass(String value);
}
