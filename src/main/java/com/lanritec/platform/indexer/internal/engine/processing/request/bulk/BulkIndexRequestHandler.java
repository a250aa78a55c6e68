/*
 * Processes one queued bulk of keys for an entity class: it loads the matching instances from the
 * database, feeds them to the given bulk indexer, sends the bulk, and reports the counts on the
 * indexing event bus as BulkIndexedEvent. Control runs from handle through fetchAndSendInstances
 * and send, and the final response, if any, becomes an event and is then checked for failures.
 * When the payload is too large, the request is split and the pieces go back on the batch queue
 * instead of being reported. Any runtime failure first posts an event that counts every key as
 * failed, and is then rethrown.
 */
package com.lanritec.platform.indexer.internal.engine.processing.request.bulk;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.biindexing.ErrorCategory;
import com.lanritec.platform.indexer.engine.error.exception.IndexerException;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseFacade;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseIterator;
import com.lanritec.platform.indexer.engine.facade.queue.QueueFacade;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.processing.CancelStrategy;
import com.lanritec.platform.indexer.infrastructure.processing.RequestHandler;
import com.lanritec.platform.indexer.internal.engine.error.exception.IndexingFailedException;
import com.lanritec.platform.search.dispatcher.Indexing;
import com.lanritec.platform.search.indexer.BulkIndexer;
import com.lanritec.platform.search.indexer.IndexContent;
import com.lanritec.platform.search.indexer.IndexResponse;
import com.lanritec.platform.search.indexer.LargePayloadException;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;

/**
 * Handles {@link BulkIndexRequest}.
 * <p>
 * Instances of this class are thread-safe.
 */
public class BulkIndexRequestHandler implements RequestHandler<BulkIndexRequest> {

    private static final String VERSION = ModuleVersion.register("$Id:$"); //NOSONAR
    private static final LogHelper oLog = new LogHelper(BulkIndexRequestHandler.class);
    /**
     * Arguments in order: tracking id, class name, number of keys in the oversized request, and
     * number of smaller requests it was split into.
     */
    private static final String DIVISION_LOG_MESSAGE =
            "[Indexer][Track: '%s'] Bulk request of '%s' with %d instances is too large to send through the network, " +
            "dividing it into %d smaller bulks, and re-queuing.";
    /**
     * Succeeded count used when a whole request fails before any response exists.
     */
    private static final int NOTHING_SUCCEEDED = 0;

    private final DatabaseFacade databaseFacade;
    private final EventBus eventBus;
    private final CancelStrategy cancelStrategy;
    private final QueueFacade queueFacade;

    /**
     * The queue injected here is the batch queue, and divided requests are enqueued on it to be
     * handled again later.
     */
    @Inject
    public BulkIndexRequestHandler(DatabaseFacade databaseFacade, @Indexing.Batch QueueFacade queueFacade,
                                   @Indexing EventBus eventBus, @Indexing.BatchDequeue CancelStrategy cancelStrategy) {
        this.databaseFacade = Objects.requireNonNull(databaseFacade);
        this.queueFacade = Objects.requireNonNull(queueFacade);
        this.eventBus = Objects.requireNonNull(eventBus);
        this.cancelStrategy = cancelStrategy;
    }

    @Override
    public Class<BulkIndexRequest> getRequestType() {
        return BulkIndexRequest.class;
    }

    @Override
    public void handle(BulkIndexRequest request, BulkIndexer bulkIndexer) {
        request.logArrival(oLog);

        // Requests the cancel strategy rejects are dropped: nothing is fetched from the database
        // and no event is posted for them.
        if (!cancelStrategy.accept(request)) {
            oLog.debug("[Indexer][Track: '%s'] Skipping processing entity %s with version %d. ",
                       request.getTrackingId(), request.getIndexableEntity().getKey(), request.getTrackingEntityVersion());
            return;
        }

        Optional<IndexResponse> response;
        try {
            response = fetchAndSendInstances(request, bulkIndexer);
        }
        catch (RuntimeException exception) {
            sendEventForFailedRequest(request);
            throw exception; //NOSONAR
        }

        // An empty Optional means the payload was split and re-queued, so this request gets no
        // event and no failure check; the smaller requests report for themselves.
        response.ifPresent(r -> processResponseAndCheckFailures(r, request));
    }

    private static BulkIndexedEvent createEvent(IndexableEntity entity, IndexResponse response) {
        ImmutableSet<ErrorCategory> errorCategories;
        // Any failed item, or any property that could not be parsed, marks the event with the
        // STORAGE category, which makes isSuccessful false even when the failed count is zero.
        if (response.hasAnyFailures() || !response.getParseExceptionProperties().isEmpty()) {
            errorCategories = ImmutableSet.of(ErrorCategory.STORAGE);
        }
        else {
            errorCategories = ImmutableSet.of();
        }
        return new BulkIndexedEvent(entity, response.getSucceededCount(), response.getFailedCount(), errorCategories);
    }

    private Optional<IndexResponse> fetchAndSendInstances(BulkIndexRequest request, BulkIndexer bulkIndexer) {
        // try-with-resources closes the database iterator on every path, including when sending or
        // dividing throws.
        try (DatabaseIterator<IndexContent> contentIterator = databaseFacade.fetchInstances(request.getIndexableEntity(),
                                                                                            request.getClassName(),
                                                                                            request.getKeys())) {

            while (contentIterator.hasNext()) {
                IndexContent content = contentIterator.next();
                // Each instance takes the request's upsert flag before it is added, so a bulk
                // built by enqueueSingleUpsertBulk is written entirely as upserts.
                content.setUpsert(request.isUpsert());
                IndexResponse response = bulkIndexer.addToBulkRequest(content);
                // Adding content can itself return a non-empty response, and each such
                // intermediate response gets its own event, apart from the final one sent after
                // the loop.
                if (!response.isEmptyResponse()) {
                    sendEvent(request, response);
                }
            }

            return send(request, bulkIndexer);
        }
        catch (Exception ex) {
            // Unchecked exceptions, including a LargePayloadException that could not be divided,
            // pass through unchanged; only checked ones, such as those from closing the iterator,
            // are wrapped in IndexerException.
            Throwables.propagateIfInstanceOf(ex, RuntimeException.class);
            throw new IndexerException("Failed fetching instances from the database during the bulk request handling.", ex);
        }
    }

    private Optional<IndexResponse> send(BulkIndexRequest request, BulkIndexer bulkIndexer) {
        try {
            return Optional.of(bulkIndexer.processBulkRequest());
        }
        catch (LargePayloadException exception) {
            handleLargePayload(exception, request);
            return Optional.empty();
        }
    }

    private void processResponseAndCheckFailures(IndexResponse response, BulkIndexRequest request) {
        sendEvent(request, response);
        // The event is posted before the throw, so the counts are reported even though the request
        // then fails with its tracking id.
        if (response.hasAnyFailures()) {
            throw new IndexingFailedException(response, request.getTrackingId());
        }
    }

    private void sendEventForFailedRequest(BulkIndexRequest request) {
        // Every key is counted as failed, with no error category; for example, a request of 50
        // keys yields an event with 0 succeeded and 50 failed.
        int allFailed = request.getKeys().size();
        BulkIndexedEvent event = new BulkIndexedEvent(request.getIndexableEntity(),
                                                      NOTHING_SUCCEEDED,
                                                      allFailed,
                                                      ImmutableSet.of());
        eventBus.post(event);
    }

    private void sendEvent(BulkIndexRequest request, IndexResponse response) {
        BulkIndexedEvent event = createEvent(request.getIndexableEntity(), response);
        eventBus.post(event);
    }

    private void handleLargePayload(LargePayloadException exception, BulkIndexRequest request) {
        // For example, a request of 1000 keys that can still be divided is replaced by the
        // returned smaller requests, each enqueued separately, and the original ends here without
        // an event.
        if (request.canDivideIntoSmallerBulks()) {
            Collection<BulkIndexRequest> dividedBulks = request.divideIntoSmallerBulks();
            oLog.warnForced(DIVISION_LOG_MESSAGE, request.getTrackingId(), request.getClassName(),
                             request.getKeys().size(), dividedBulks.size());
            for (BulkIndexRequest divided : dividedBulks) {
                queueFacade.enqueue(divided);
            }
        }
        else { // cannot be divided further, error
            // The rethrow travels up through fetchAndSendInstances to handle, which posts the
            // all-failed event.
            throw exception;
        }
    }
}
