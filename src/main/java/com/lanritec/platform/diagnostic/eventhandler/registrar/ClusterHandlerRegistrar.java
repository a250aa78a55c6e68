/*
 * Subscribes three cluster handlers to the event bus, each under the single topic name taken from
 * its event type. Events posted under that name reach a handler instance created at registration
 * time.
 */
package com.lanritec.platform.diagnostic.eventhandler.registrar;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.event.EventType;
import com.lanritec.platform.diagnostic.eventhandler.module.cluster.ClusterErrorHandler;
import com.lanritec.platform.diagnostic.eventhandler.module.cluster.ClusterHistoryHandler;
import com.lanritec.platform.diagnostic.eventhandler.module.cluster.WhitelistSerializationHandler;
import com.lanritec.platform.diagnostic.internal.DiagnosticConfiguration;
import com.lanritec.platform.diagnostic.internal.IEventBus;

public class ClusterHandlerRegistrar implements EventHandlerRegistrar {

  private static final String VERSION = ModuleVersion.register("$Id$");

  @Override
  public void registerHandlers(IEventBus eventBus, DiagnosticConfiguration config) {
    // These handlers are built without the configuration, which this registrar does not read.
    eventBus.registerHandler(new ClusterHistoryHandler(), EventType.CLUSTER_HISTORY.getName());
    eventBus.registerHandler(new ClusterErrorHandler(), EventType.CLUSTER_ERROR.getName());
    eventBus.registerHandler(new WhitelistSerializationHandler(), EventType.CLUSTER_SERIALIZATION.getName());
  }
}
