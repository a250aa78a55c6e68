/*
 * Starts batch indexing of one entity by announcing it and queuing an index request. handle posts
 * an IndexingEnqueuedEvent on the indexing event bus. It then builds an EntityIndexRequest from a
 * fresh tracking id, the entity, a newly created entity version and the current attachments
 * setting, and enqueues it on the control queue. StartGroupBatchIndexHandler does the same steps
 * for each entity of a group.
 */
package com.lanritec.platform.indexer.internal.engine.controller.command;

import com.google.common.eventbus.EventBus;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.configuration.IndexerSettings;
import com.lanritec.platform.indexer.engine.controller.command.StartEntityBatchIndexCmd;
import com.lanritec.platform.indexer.engine.controller.command.event.IndexingEnqueuedEvent;
import com.lanritec.platform.indexer.engine.facade.queue.QueueFacade;
import com.lanritec.platform.indexer.engine.processing.EntityVersionTracker;
import com.lanritec.platform.indexer.infrastructure.controller.CommandResults;
import com.lanritec.platform.indexer.infrastructure.controller.ControllerCommandHandler;
import com.lanritec.platform.indexer.infrastructure.controller.IndexingController;
import com.lanritec.platform.indexer.internal.engine.processing.TrackingIdGenerator;
import com.lanritec.platform.indexer.internal.engine.processing.request.entity.EntityIndexRequest;
import com.lanritec.platform.search.dispatcher.Indexing;

import java.util.Objects;

import javax.inject.Inject;

public class StartEntityBatchIndexHandler implements ControllerCommandHandler<StartEntityBatchIndexCmd> {
  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final IndexerSettings indexerSettings;
  private final QueueFacade queueFacade;
  private final TrackingIdGenerator trackingIdGenerator;
  private final EntityVersionTracker entityVersionTracker;
  private final EventBus eventBus;

  @Inject
  public StartEntityBatchIndexHandler(IndexerSettings indexerSettings, @Indexing.Control QueueFacade queueFacade,
                                      TrackingIdGenerator trackingIdGenerator, EntityVersionTracker entityVersionTracker,
                                      @Indexing EventBus eventBus) {
    this.indexerSettings = indexerSettings;
    // The queue, tracking id generator and event bus are checked here, so a null one fails
    // construction with NullPointerException; the settings and version tracker are stored
    // unchecked.
    this.queueFacade = Objects.requireNonNull(queueFacade);
    this.trackingIdGenerator = Objects.requireNonNull(trackingIdGenerator);
    this.eventBus = Objects.requireNonNull(eventBus);
    this.entityVersionTracker = entityVersionTracker;
  }

  @Override
  public Class<StartEntityBatchIndexCmd> getHandledCommandType() {
    return StartEntityBatchIndexCmd.class;
  }

  @Override
  public void handle(StartEntityBatchIndexCmd command, CommandResults results, IndexingController callingController) {
    // The event is posted before the request is built, so it goes out even if building or
    // enqueuing the request then throws.
    eventBus.post(new IndexingEnqueuedEvent(command.getEntity()));
    // Arguments are evaluated left to right: the tracking id is taken first, then the version is
    // created, then the attachments flag is read at this moment rather than at construction.
    queueFacade.enqueue(new EntityIndexRequest(trackingIdGenerator.nextTrackingId(), command.getEntity(),
      entityVersionTracker.createNewVersion(command.getEntity()),
      indexerSettings.isAttachmentsEnabled()));
  }
}
