/*
 * Declares no methods, only the registered version, so callers can use it only as a type.
 */
package com.lanritec.belvarex.monitor.external.tracer.events;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Factory of the tracer's events of requestor interactions (a request of the browser or of a service), as the monitor provider hands it out.
 */
public interface InteractionEvent
{
    String VERSION = ModuleVersion.register("$Id:$");
}
