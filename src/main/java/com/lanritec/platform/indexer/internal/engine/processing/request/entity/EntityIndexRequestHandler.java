/*
 * Handles one entity index request in two steps: it purges the entity's previously indexed data,
 * then enqueues new bulks for it. handle first asks the cancel strategy whether to go on, and a
 * rejected request stops there. An accepted request posts a started event and then runs purgeData.
 * If the purge succeeds, indexData hands the request and the batch queue to KeySelectionLogic. A
 * failed purge posts a completed event and rethrows, so indexing never starts for that request.
 */
package com.lanritec.platform.indexer.internal.engine.processing.request.entity;

import com.google.common.eventbus.EventBus;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.error.exception.FailedPurgeException;
import com.lanritec.platform.indexer.engine.facade.queue.QueueFacade;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.processing.CancelStrategy;
import com.lanritec.platform.indexer.infrastructure.processing.RequestHandler;
import com.lanritec.platform.indexer.internal.engine.processing.request.purge.PurgeLogic;
import com.lanritec.platform.indexer.internal.engine.processing.request.purge.PurgeLogicResponse;
import com.lanritec.platform.search.dispatcher.Indexing;
import com.lanritec.platform.search.indexer.BulkIndexer;

import java.util.Objects;

import javax.inject.Inject;

/**
 * Handler for entity index requests.
 */
public class EntityIndexRequestHandler implements RequestHandler<EntityIndexRequest> {
  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper LOG = new LogHelper(EntityIndexRequestHandler.class);

  private final QueueFacade batchQueue;
  private final KeySelectionLogic keySelectionLogic;
  private final EventBus eventBus;
  private final CancelStrategy cancelStrategy;
  private final PurgeLogic purgeLogic;

  @Inject
  public EntityIndexRequestHandler(
    @Indexing.Batch QueueFacade batchQueue,
    KeySelectionLogic keySelectionLogic,
    @Indexing EventBus eventBus,
    @Indexing.EntityDequeue CancelStrategy cancelStrategy,
    PurgeLogic purgeLogic
  ) {
    this.batchQueue = Objects.requireNonNull(batchQueue);
    this.keySelectionLogic = Objects.requireNonNull(keySelectionLogic);
    this.eventBus = eventBus;
    this.cancelStrategy = cancelStrategy;
    this.purgeLogic = purgeLogic;
  }

  @Override
  public Class<EntityIndexRequest> getRequestType() {
    return EntityIndexRequest.class;
  }

  @Override
  public void handle(EntityIndexRequest request, BulkIndexer bulkIndexer) {
    request.logArrival(LOG);
    // Rejected requests end here with only a debug log, so no event is posted and nothing is
    // purged or indexed.
    if (!cancelStrategy.accept(request)) {
      LOG.debug("[Indexer][Track: '%s'] Skipping processing entity %s with version %d. ",
              request.getTrackingId(),
              request.getIndexableEntity().getKey(),
              request.getTrackingEntityVersion()
      );
      return;
    }

    // Posted before the purge so listeners see generation start. The purge failure path posts the
    // matching completed event.
    eventBus.post(new BulkGenerationStartedEvent(request.getIndexableEntity()));

    IndexableEntity indexableEntity = request.getIndexableEntity();

    // The purge comes first so old indexed instances are removed before new bulks are enqueued. If
    // the purge throws, indexData is never reached.
    purgeData(request, indexableEntity);

    indexData(request);
  }

  private void purgeData(EntityIndexRequest request, IndexableEntity indexableEntity) {
    try {
      final PurgeLogicResponse purgeResponse = this.purgeLogic.execute(indexableEntity);
      if (PurgeLogicResponse.ExecutionState.FAILED == purgeResponse.getExecutionState()) {
        // A FAILED state becomes an unchecked FailedPurgeException. Its message names the storage
        // prefix, the entity name and the storage's error text, and it carries the request's
        // tracking id.
        throw new FailedPurgeException(
          request.getIndexableEntity().getExternalStorageType().getPrefix() + " storage reported the following error while " +
            "purging previously indexed instances of '" +
            indexableEntity.getEntityName() + "': " + purgeResponse.getErrorMessage()
        ).setTrackingId(request.getTrackingId());
      }
    } catch (RuntimeException exception) {
      // Any RuntimeException from this block posts a completed event with a count of 0, then is
      // rethrown unchanged to the caller.
      this.eventBus.post(new BulkGenerationCompletedEvent(request.getIndexableEntity(), 0));
      throw exception;
    }

  }

  private void indexData (final EntityIndexRequest request) {
    // Bulks go to the batch queue injected with the Indexing.Batch qualifier, not to the bulk
    // indexer passed to handle.
    keySelectionLogic.indexKeys(request, batchQueue);
  }

}
