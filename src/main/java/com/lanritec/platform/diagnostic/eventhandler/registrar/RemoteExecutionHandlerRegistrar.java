/*
 * Subscribes one remote-execution handler to the bus under the cluster remote-execution topic
 * name.
 */
package com.lanritec.platform.diagnostic.eventhandler.registrar;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.event.EventType;
import com.lanritec.platform.diagnostic.eventhandler.module.remoteexecution.RemoteExecutionHandler;
import com.lanritec.platform.diagnostic.internal.DiagnosticConfiguration;
import com.lanritec.platform.diagnostic.internal.IEventBus;

public class RemoteExecutionHandlerRegistrar implements EventHandlerRegistrar {

  private static final String VERSION = ModuleVersion.register("$Id$");

  @Override
  public void registerHandlers(IEventBus eventBus, DiagnosticConfiguration config) {
    // Unlike the cluster handlers, this handler is given the configuration, which exposes the
    // event retention duration.
    eventBus
        .registerHandler(new RemoteExecutionHandler(config), EventType.CLUSTER_REMOTE_EXECUTION.getName());
  }
}
