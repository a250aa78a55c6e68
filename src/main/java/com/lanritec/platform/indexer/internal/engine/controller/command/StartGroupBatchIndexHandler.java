/*
 * Starts batch indexing for every entity of the group named by the command. Each entity is handled
 * on its own: an IndexingEnqueuedEvent is posted on the indexing event bus, then an
 * EntityIndexRequest is enqueued on the control queue. That request carries the entity's own
 * tracking id, a new entity version and the attachments flag. The results and calling controller
 * are not used.
 */
package com.lanritec.platform.indexer.internal.engine.controller.command;

import com.google.common.eventbus.EventBus;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.configuration.IndexerSettings;
import com.lanritec.platform.indexer.engine.controller.command.StartGroupBatchIndexCmd;
import com.lanritec.platform.indexer.engine.controller.command.event.IndexingEnqueuedEvent;
import com.lanritec.platform.indexer.engine.facade.queue.QueueFacade;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.processing.EntityVersionTracker;
import com.lanritec.platform.indexer.infrastructure.controller.CommandResults;
import com.lanritec.platform.indexer.infrastructure.controller.ControllerCommandHandler;
import com.lanritec.platform.indexer.infrastructure.controller.IndexingController;
import com.lanritec.platform.indexer.internal.engine.processing.TrackingIdGenerator;
import com.lanritec.platform.indexer.internal.engine.processing.request.entity.EntityIndexRequest;
import com.lanritec.platform.search.dispatcher.Indexing;

import java.util.Objects;

import javax.inject.Inject;

public class StartGroupBatchIndexHandler implements ControllerCommandHandler<StartGroupBatchIndexCmd> {
  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final IndexerSettings indexerSettings;
  private final QueueFacade controlQueue;
  private final TrackingIdGenerator trackingIdGenerator;
  private final EntityVersionTracker entityVersionTracker;
  private final EventBus eventBus;

  @Inject
  public StartGroupBatchIndexHandler(IndexerSettings indexerSettings, @Indexing.Control QueueFacade controlQueue, TrackingIdGenerator trackingIdGenerator,
                                     EntityVersionTracker entityVersionTracker, @Indexing EventBus eventBus) {
    this.indexerSettings = indexerSettings;
    // All collaborators except the settings are null-checked, so a null one fails construction
    // with NullPointerException.
    this.controlQueue = Objects.requireNonNull(controlQueue);
    this.trackingIdGenerator = Objects.requireNonNull(trackingIdGenerator);
    this.entityVersionTracker = Objects.requireNonNull(entityVersionTracker);
    this.eventBus = Objects.requireNonNull(eventBus);
  }

  @Override
  public Class<StartGroupBatchIndexCmd> getHandledCommandType() {
    return StartGroupBatchIndexCmd.class;
  }

  @Override
  public void handle(StartGroupBatchIndexCmd command, CommandResults results, IndexingController callingController) {
    // Entities are queued one by one in the group's iteration order. An empty group queues
    // nothing, and an exception stops the loop with earlier entities already announced and queued.
    command.getGroup().getEntities().forEach(this::enqueueEntity);
  }

  private void enqueueEntity(IndexableEntity entity){
    eventBus.post(new IndexingEnqueuedEvent(entity));
    // Tracking id and version are created per entity, left to right as the arguments are
    // evaluated, so a group of three entities takes three tracking ids and creates three versions.
    controlQueue.enqueue(new EntityIndexRequest(trackingIdGenerator.nextTrackingId(), entity,
      entityVersionTracker.createNewVersion(entity),
      indexerSettings.isAttachmentsEnabled()));
  }
}
