/*
 * Purges the index of one entity, first cancelling its batch indexing when that indexing is
 * reported as in progress. handle reads the entity's progress by group and entity name and, if
 * needed, runs the injected cancel handler directly, passing on the same results and calling
 * controller. It then enqueues a PurgeRequest with a fresh tracking id on the control queue. The
 * purge is enqueued whether or not a cancel took place.
 */
package com.lanritec.platform.indexer.internal.engine.controller.command;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.IndexingStatusType;
import com.lanritec.platform.indexer.engine.controller.command.CancelEntityBatchIndexCmd;
import com.lanritec.platform.indexer.engine.controller.command.PurgeEntityIndexCmd;
import com.lanritec.platform.indexer.engine.facade.queue.QueueFacade;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.infrastructure.controller.CommandResults;
import com.lanritec.platform.indexer.infrastructure.controller.ControllerCommandHandler;
import com.lanritec.platform.indexer.infrastructure.controller.IndexingController;
import com.lanritec.platform.indexer.internal.engine.processing.TrackingIdGenerator;
import com.lanritec.platform.indexer.internal.engine.processing.request.purge.PurgeRequest;
import com.lanritec.platform.indexer.internal.engine.processing.status.IndexingProgressService;
import com.lanritec.platform.search.dispatcher.Indexing;

import javax.inject.Inject;

/**
 * Handles {@link PurgeEntityIndexCmd}
 */
public class PurgeEntityIndexHandler implements ControllerCommandHandler<PurgeEntityIndexCmd> {
  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final QueueFacade controlQueue;
  private final TrackingIdGenerator trackingIdGenerator;
  private final IndexingProgressService indexingProgressService;
  /**
   * Called in-process rather than by dispatching a command through the controller, so the cancel
   * steps complete before the purge request is enqueued.
   */
  private final CancelEntityBatchIndexHandler cancelEntityBatchIndexHandler;

  @Inject
  public PurgeEntityIndexHandler(@Indexing.Control QueueFacade controlQueue, TrackingIdGenerator trackingIdGenerator, IndexingProgressService indexingProgressService, CancelEntityBatchIndexHandler cancelEntityBatchIndexHandler) {
    this.controlQueue = controlQueue;
    this.trackingIdGenerator = trackingIdGenerator;
    this.indexingProgressService = indexingProgressService;
    this.cancelEntityBatchIndexHandler = cancelEntityBatchIndexHandler;
  }

  @Override
  public Class<PurgeEntityIndexCmd> getHandledCommandType() {
    return PurgeEntityIndexCmd.class;
  }

  @Override
  public void handle(PurgeEntityIndexCmd command, CommandResults results, IndexingController callingController) {
    IndexableEntity entity = command.getEntity();
    if (isIndexingInProgress(entity)) {
      cancelIndexing(callingController, results, entity);
    }
    // Runs after any cancel, so the new version and cancel status are written before the purge is
    // queued; each call takes a new tracking id.
    controlQueue.enqueue(new PurgeRequest(trackingIdGenerator.nextTrackingId(), entity));
  }

  private boolean isIndexingInProgress(IndexableEntity entity) {
    // Only IN_PROGRESS triggers a cancel; every other status goes straight to the purge.
    return IndexingStatusType.IN_PROGRESS == indexingProgressService.getIndexingProgress(entity.getGroupName(), entity.getEntityName()).getStatus();
  }

  private void cancelIndexing(IndexingController callingController, CommandResults results, IndexableEntity entity) {
    cancelEntityBatchIndexHandler.handle(new CancelEntityBatchIndexCmd(entity), results, callingController);
  }
}
