/*
 * Declares no methods, only the registered version, so callers can use it only as a type.
 */
package com.lanritec.belvarex.monitor.external.tracer.events;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Factory of the tracer's events of interactions of one thread of a requestor, as the monitor provider hands it out.
 */
public interface ThreadInteractionEvent
{
    String VERSION = ModuleVersion.register("$Id:$");
}
