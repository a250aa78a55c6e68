/*
 * Declares no methods, only the registered version, so callers can use it only as a type.
 */
package com.lanritec.belvarex.monitor.external.tracer.events;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Factory of the tracer's events of push notifications sent to the browser, as the monitor provider hands it out.
 */
public interface PushNotificationEvent
{
    String VERSION = ModuleVersion.register("$Id:$");
}
