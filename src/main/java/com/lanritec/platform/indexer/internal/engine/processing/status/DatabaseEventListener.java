package com.lanritec.platform.indexer.internal.engine.processing.status;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.Subscribe;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.IndexingProgress;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.indexer.engine.controller.command.event.IndexingEnqueuedEvent;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseIndexingProgressFacade;
import com.lanritec.platform.indexer.engine.facade.database.IndexingProgressUpdateType;
import com.lanritec.platform.indexer.engine.model.EntityAwareEvent;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.registry.DataModelEvent;
import com.lanritec.platform.indexer.engine.model.registry.RemovedDataModelEvent;
import com.lanritec.platform.indexer.engine.model.registry.UpdatedDataModelEvent;
import com.lanritec.platform.indexer.internal.engine.processing.request.bulk.BulkIndexedEvent;
import com.lanritec.platform.indexer.internal.engine.processing.request.entity.BulkGenerationCompletedEvent;
import com.lanritec.platform.indexer.internal.engine.processing.request.entity.BulkGenerationStartedEvent;
import com.lanritec.platform.indexer.internal.engine.processing.request.incremental.IncrementalIndexingFailedEvent;
import com.lanritec.platform.search.dispatcher.Indexing;

import java.time.Clock;
import java.util.Objects;

import javax.inject.Inject;

/**
 * Responsible for updating the database representation of the indexing progress.
 *
 */
public class DatabaseEventListener {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final DatabaseIndexingProgressFacade facade;
    private final Clock systemClock;

    @Inject
    public DatabaseEventListener(final DatabaseIndexingProgressFacade facade, @Indexing Clock clock) {
        this.facade = facade;
        this.systemClock = clock;
    }

    /**
     * When process manager enqueue given index request, {@link IndexingEnqueuedEvent} is published on the bus. The handler
     * is responsible for setting up an initial indexing progress configuration.
     *
     * @param event the event, carrying information about indexing request
     * @throws DatabaseException when database operation fails
     */
    @Subscribe
    public void onIndexingEnqueued(final IndexingEnqueuedEvent event) throws DatabaseException {
        // A new progress record is saved as pending with the enqueue time as its start time, and
        // IndexingProgressService reports this state as PENDING.
        final IndexingProgress indexingProgress = newProgressFrom(event)
            .pending(true)
            .startTime(systemClock.millis())
            .asNew()
            .build();
        facade.saveIndexingProgress(indexingProgress);
    }

    /**
     * When the bulk generation starts, {@link BulkGenerationStartedEvent} is published on the bus. This handler is
     * responsible for setting the processing start time. This information is used to derive other measurements such as
     * remaining time etc.
     *
     * @param event the event, carrying information about indexing request
     * @throws DatabaseException when database operation fails
     */
    @Subscribe
    public void onBulkGenerationStarted(final BulkGenerationStartedEvent event) throws DatabaseException {
        // Only PROCESSING_START_TIME is written, so the other stored fields are left unchanged by
        // this partial progress object.
        final IndexingProgress indexingProgress = newProgressFrom(event)
            .processingStartTime(systemClock.millis())
            .build();

        // A failed check throws before the database is touched, so invalid events never change
        // stored progress.
        validate(indexingProgress);

        facade.updateIndexingProgress(indexingProgress, ImmutableSet.of(IndexingProgressUpdateType.PROCESSING_START_TIME));
    }

    /**
     * When the bulk generation completes, {@link BulkGenerationCompletedEvent} is published on the bus. This handler is
     * responsible for updating of the number of entries enqueued. This information is used to derive other measurements such
     * as remaining time etc.
     *
     * @param event the event, carrying information about indexing result
     * @throws DatabaseException when database operation fails
     */
    @Subscribe
    public void onBulkGenerationCompleted(final BulkGenerationCompletedEvent event) throws DatabaseException {
        // Only the ENQUEUED field is written; a negative count is rejected by validate.
        final IndexingProgress indexingProgress = newProgressFrom(event)
            .enqueued(event.getEnqueued())
            .build();

        validate(indexingProgress);

        facade.updateIndexingProgress(indexingProgress, ImmutableSet.of(IndexingProgressUpdateType.ENQUEUED));
    }

    /**
     * When the index completes bulk request, {@link BulkIndexedEvent} is published on the bus. This handler is
     * responsible for updating progress counters informing about amount of processed data entries.
     *
     * @param event the event, carrying information about indexing result
     * @throws DatabaseException when database operation fails
     */
    @Subscribe
    public void onBulkIndexedEvent(final BulkIndexedEvent event) throws DatabaseException {
        // The current time is recorded next to the counters so the remaining-time estimate can
        // derive an indexing speed from the processing start time.
        final IndexingProgress indexingProgress = newProgressFrom(event)
            .succeeded(event.getSucceeded())
            .failed(event.getFailed())
            .addErrors(event.getErrors())
            .currentTime(systemClock.millis())
            .build();

        validate(indexingProgress);

        // Counters, errors and update time are written together so a speed computed from them
        // stays consistent.
        facade.updateIndexingProgress(indexingProgress,
            ImmutableSet.of(
                IndexingProgressUpdateType.COUNTERS,
                IndexingProgressUpdateType.ERROR_MSG,
                IndexingProgressUpdateType.UPDATE_TIME
            )
        );
    }

    /**
     * If the change event, which triggers the index processing, fails for any reason then
     * {@link IncrementalIndexingFailedEvent} is published on the bus. The handler updates errors
     * present in {@link IndexingProgress}
     *
     * @param event the event, carrying information about the failure and carrying all the errors happened during
     *              indexing process.
     * @throws DatabaseException when database operation fails
     */
    @Subscribe
    public void onIncrementalChangeFailure(final IncrementalIndexingFailedEvent event) throws DatabaseException {
        final IndexingProgress indexingProgress = newProgressFrom(event)
            .addErrors(event.getErrors())
            .build();

        validate(indexingProgress);
        // Only the error messages are written, so the counters and times from earlier events
        // remain as they were.
        facade.updateIndexingProgress(indexingProgress, ImmutableSet.of(IndexingProgressUpdateType.ERROR_MSG));
    }

    @Subscribe
    public void onUpdatedDataModel(UpdatedDataModelEvent event) {
        // Both data model events share one cleanup, and only the entities listed as removed are
        // affected.
        cleanIndexingProgressOnLocalDataModelChanges(event, event.getRemovedEntities());
    }

    @Subscribe
    public void onRemovedDataModel(RemovedDataModelEvent event) {
        cleanIndexingProgressOnLocalDataModelChanges(event, event.getRemovedEntities());
    }

    /**
     * Requires group and entity names and non-negative counters, throwing NullPointerException or
     * IllegalArgumentException otherwise.
     */
    private void validate(final IndexingProgress indexingProgress) {
        Objects.requireNonNull(indexingProgress.getGroupName());
        Objects.requireNonNull(indexingProgress.getEntityName());
        Preconditions.checkArgument(
            indexingProgress.getFailed() >= 0,
            "IndexingProgress.failed must be greater or equal 0");
        Preconditions.checkArgument(
            indexingProgress.getSucceeded() >= 0,
            "IndexingProgress.succeeded must be greater or equal 0");
        Preconditions.checkArgument(
            indexingProgress.getEnqueued() >= 0,
            "IndexingProgress.enqueued must greater or equal 0");
    }

    private void cleanIndexingProgressOnLocalDataModelChanges(DataModelEvent event, Iterable<IndexableEntity> removedEntities) {
        // Progress is deleted only for changes made locally, so events that did not originate here
        // leave the stored progress intact.
        if (event.isTriggeredByLocalUpdate()) {
            removedEntities
                .forEach(entity -> facade.deleteIndexingProgress(entity.getGroupName(), entity.getEntityName()));
        }
    }

    private IndexingProgress.Builder newProgressFrom(EntityAwareEvent event) {
        // Every progress object is keyed by the event entity's group and entity name, and these
        // two values identify the database record.
        return IndexingProgress.builder(event.getEntity().getGroupName(), event.getEntity().getEntityName());
    }

}
