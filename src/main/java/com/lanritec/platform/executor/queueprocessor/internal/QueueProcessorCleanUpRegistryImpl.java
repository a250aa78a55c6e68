/*
 * Connects the service registry to the tracer distributed map through a topology-change listener.
 * Guice injects the registry and the map provider selected by @TracerDistributedMap. addListener
 * wraps that provider in a ServiceBasedCleanupQueueProcessorTracerMapListener and registers it for
 * the service named "pega", passing the caller's executor along to the registry.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.DistributedMapProvider;
import com.lanritec.platform.executor.TracerDistributedMap;
import com.lanritec.platform.executor.queueprocessor.IQueueProcessorTraceInfo;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorCleanUpRegistry;
import com.lanritec.platform.executor.queueprocessor.util.ServiceBasedCleanupQueueProcessorTracerMapListener;
import com.lanritec.platform.serviceregistry.ServiceRegistry;

import java.util.concurrent.ExecutorService;

public class QueueProcessorCleanUpRegistryImpl implements QueueProcessorCleanUpRegistry {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final String PEGA = "pega";
  private final ServiceRegistry serviceRegistry;
  private final DistributedMapProvider<IQueueProcessorTraceInfo>
      tracerDistributedMapProvider;

  @Inject
  public QueueProcessorCleanUpRegistryImpl(ServiceRegistry serviceRegistry,
      @TracerDistributedMap DistributedMapProvider tracerDistributedMapProvider) {
    this.serviceRegistry = serviceRegistry;
    // The injected provider is raw-typed; storing it in the typed field treats it as a provider of
    // IQueueProcessorTraceInfo without any runtime check.
    this.tracerDistributedMapProvider = tracerDistributedMapProvider;
  }

  /**
   * A new listener instance is created on every call, so calling this twice hands the registry two
   * separate listeners.
   */
  @Override
  public void addListener(ExecutorService executorService) {
    serviceRegistry.addTopologyChangedListener(PEGA, new ServiceBasedCleanupQueueProcessorTracerMapListener(
        tracerDistributedMapProvider), executorService);
  }

}
