/*
 * Places indexing requests onto a dedicated queue processor chosen by the request's external
 * storage type. The injected queue configurations are turned into a map keyed by storage. Each
 * enqueue looks up its configuration, converts the request into a clipboard page of the configured
 * item class through PlatformFacade, and hands the page to the named processor of the current
 * PRThread with a freshly built operation config. Runtime failures during that hand-off are
 * rethrown as QueueException carrying the request's tracking id.
 */
package com.lanritec.platform.indexer.internal.engine.facade.queue;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.EnqueueOperationBuilder;
import com.lanritec.belvarex.pub.context.EnqueueOperationConfig;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.QueueProcessorLockConfiguration;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.platform.indexer.engine.error.exception.QueueException;
import com.lanritec.platform.indexer.engine.facade.PlatformFacade;
import com.lanritec.platform.indexer.engine.facade.queue.QueueFacade;
import com.lanritec.platform.indexer.engine.storage.QueueConfiguration;
import com.lanritec.platform.indexer.infrastructure.processing.ProcessingRequest;
import com.lanritec.platform.indexer.internal.infrastructure.toolset.Mappers;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import javax.inject.Inject;

public class QueueFacadeImpl implements QueueFacade {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(QueueFacadeImpl.class);

  private final Map<ExternalStorageService, QueueConfiguration> queues;

  private final PlatformFacade platformFacade;

  private final Supplier<PRThread> threadSupplier;

  @Inject
  public QueueFacadeImpl(PlatformFacade platformFacade, Set<QueueConfiguration> queues) {
    this(platformFacade, queues, ThreadContainer::get);
  }

  @VisibleForTesting
  public QueueFacadeImpl(PlatformFacade platformFacade, Set<QueueConfiguration> queues,
      Supplier<PRThread> threadSupplier) {
    // Keyed by each configuration's storage, so finding the queue for a request is a single map
    // lookup.
    this.queues = Mappers.map(queues, QueueConfiguration::getStorage);
    // Null dependencies fail here at construction, not on the first enqueue.
    this.platformFacade = Objects.requireNonNull(platformFacade);
    this.threadSupplier = Objects.requireNonNull(threadSupplier);
  }

  @Override
  public void enqueue(ProcessingRequest request) {
    // Runs outside the try block, so a missing configuration surfaces as IllegalStateException,
    // not QueueException.
    QueueConfiguration configuration = findConfiguration(request);

    // The guard skips building the describe() text when debug logging is off.
    if (oLog.isDebugEnabled()) {
      oLog.debug("[Indexer][Track: '%s'] Request '%s' %s enqueued in '%s' queue", request.getTrackingId(),
          request.getClass().getSimpleName(), request.describe(), configuration.getQueueProcessorName());
    }

    try {
      enqueue(request, configuration);
    } catch (RuntimeException exception) {
      throw new QueueException("Failed to enqueue a new indexing request in the '"
          + configuration.getQueueProcessorName() + "' Queue Processor", exception).setTrackingId(request.getTrackingId());
    }
  }

  /*
  Find the required configuration based on the storage (and this way queue) to
  use.

  Should never happen during the runtime, but may be triggered by improper
  definition of DI bindings, hence IllegalStateException usage.
   */
  private QueueConfiguration findConfiguration(ProcessingRequest request) {
    QueueConfiguration configuration = queues.get(request.getExternalStorageType());
    if (null == configuration) {
      throw new IllegalStateException("Unable to enqueue request '" + request.toString()
          + "': no queue configuration for storage '" + request.getExternalStorageType()
          + "'. Check dependency injection bindings.");
    }

    return configuration;
  }

  private void enqueue(ProcessingRequest request, QueueConfiguration configuration) {
    // The thread and its dedicated processor are looked up on each call, not cached in the facade.
    threadSupplier.get().getDedicatedQueueProcessor(configuration.getQueueProcessorName()).enqueue(
        platformFacade.toClipboardPage(request, configuration.getQueueItemClassName()),
        createEnqueueOperationConfig(configuration));
  }

  private static EnqueueOperationConfig createEnqueueOperationConfig(QueueConfiguration configuration) {
    // Requests no lock, a snapshot and an immediate write. A null alert configuration throws
    // NullPointerException here, and because this runs inside enqueue's try block, it reaches the
    // caller as QueueException.
    return new EnqueueOperationBuilder().withLockConfiguration(QueueProcessorLockConfiguration.getConfigForNoLock())
        .withSnapshot()
        .withAlertConfig(Objects.requireNonNull(configuration.createAlertConfiguration(), "AlertConfig cannot be null!"))
        .writeNow().build();
  }

}
