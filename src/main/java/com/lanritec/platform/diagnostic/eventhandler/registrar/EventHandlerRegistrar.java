/*
 * Contract for a unit that subscribes its handlers to an event bus, receiving the diagnostic
 * configuration so handlers can be given settings.
 */
package com.lanritec.platform.diagnostic.eventhandler.registrar;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.internal.DiagnosticConfiguration;
import com.lanritec.platform.diagnostic.internal.IEventBus;

public interface EventHandlerRegistrar {

    String VERSION = ModuleVersion.register ("$Id$");
    void registerHandlers(IEventBus eventBus, DiagnosticConfiguration diagnosticConfiguration);
}
