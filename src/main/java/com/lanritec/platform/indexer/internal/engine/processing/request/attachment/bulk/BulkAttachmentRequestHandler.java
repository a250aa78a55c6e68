/*
 * Handles a dequeued bulk attachment request. After a second cancel check, it re-reads the listed
 * instances from the database and packages each one with its attachments through the size
 * converter. The resulting documents are streamed into the bulk indexer in batches limited by
 * size. BulkIndexerBySize flushes the open batch whenever adding the next document would push the
 * running total past the converter's maximum, and it collects every batch response. After the last
 * instance, all failing responses are reported together in one IndexingFailedException. Checked
 * errors are wrapped in indexer exceptions.
 */
package com.lanritec.platform.indexer.internal.engine.processing.request.attachment.bulk;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.indexer.engine.error.exception.DatabaseIndexingException;
import com.lanritec.platform.indexer.engine.error.exception.IndexerException;
import com.lanritec.platform.indexer.engine.facade.database.AttachmentFacade;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseFacade;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseIterator;
import com.lanritec.platform.indexer.engine.processing.CancelStrategy;
import com.lanritec.platform.indexer.infrastructure.processing.RequestHandler;
import com.lanritec.platform.indexer.internal.engine.error.exception.IndexingFailedException;
import com.lanritec.platform.indexer.internal.engine.serializer.IndexContentBySize;
import com.lanritec.platform.indexer.internal.engine.serializer.IndexContentToIndexContentBySizeConverter;
import com.lanritec.platform.search.dispatcher.Indexing;
import com.lanritec.platform.search.indexer.BulkIndexer;
import com.lanritec.platform.search.indexer.IndexContent;
import com.lanritec.platform.search.indexer.IndexResponse;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class BulkAttachmentRequestHandler implements RequestHandler<BulkAttachmentRequest> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(BulkAttachmentRequestHandler.class);

    private final DatabaseFacade databaseFacade;
    private final AttachmentFacade attachmentFacade;
    private final CancelStrategy cancelStrategy;
    private final IndexContentToIndexContentBySizeConverter indexContentToIndexContentBySizeConverter;


    /**
     * Primary constructor.
     *
     * @param databaseFacade                           a {@link DatabaseFacade} instance
     * @param attachmentFacade                         a {@link AttachmentFacade} instance
     * @param cancelStrategy                           the cancel strategy
     * @param indexContentToIndexContentBySizeConverter a {@link IndexContentToIndexContentBySizeConverter} instance
     */
    @Inject
    public BulkAttachmentRequestHandler(DatabaseFacade databaseFacade, AttachmentFacade attachmentFacade,
                                        @Indexing.BatchDequeue CancelStrategy cancelStrategy,
                                        IndexContentToIndexContentBySizeConverter indexContentToIndexContentBySizeConverter) {
        this.databaseFacade = Objects.requireNonNull(databaseFacade);
        this.attachmentFacade = attachmentFacade;
        this.cancelStrategy = cancelStrategy;
        this.indexContentToIndexContentBySizeConverter = indexContentToIndexContentBySizeConverter;
    }

    @Override
    public Class<BulkAttachmentRequest> getRequestType() {
        return BulkAttachmentRequest.class;
    }

    @Override
    public void handle(BulkAttachmentRequest request, BulkIndexer bulkIndexer) throws DatabaseException {
        request.logArrival(oLog);
        // perform 2nd check
        if (!cancelStrategy.accept(request)) {
            oLog.debug("[Indexer][Track: '%s'] Skipping processing entity %s with version %d. ", request.getTrackingId(), request.getIndexableEntity().getKey(), request.getTrackingEntityVersion());
            return;
        }
        // re-perform the query to the database and update the index
        fetchAndSendData(request, bulkIndexer);
    }

    /**
     * fetch all data from the database and send to the search engine
     *
     * @param request     the bulk attachment request
     * @param bulkIndexer the BulkIndexer that will do the work
     */
    private void fetchAndSendData(BulkAttachmentRequest request, BulkIndexer bulkIndexer) {
        // A fresh wrapper is made per request, so the running byte total and the collected
        // responses start empty each time.
        BulkIndexerBySize bulkIndexerBySize = new BulkIndexerBySize(bulkIndexer, indexContentToIndexContentBySizeConverter.getMaximalAllowedSize());
        // Try-with-resources closes the iterator after processing, including when processData
        // throws.
        try (DatabaseIterator<IndexContent> parentInstances = databaseFacade.fetchInstancesKeys(request.getIndexableEntity(), request.getClassName(), request.getKeys())) {
            processData(request, bulkIndexerBySize, parentInstances);
        } catch (DatabaseException ex) {
            // An exception that is also a RuntimeException is rethrown as is; otherwise it is
            // wrapped in DatabaseIndexingException.
            Throwables.propagateIfInstanceOf(ex, RuntimeException.class);
            throw new DatabaseIndexingException("Failed fetching instances from the database during the bulk request handling.", ex);
        } catch (Exception ex) {
            // Runtime failures raised while processing pass through unchanged; any other checked
            // exception becomes an IndexerException.
            Throwables.propagateIfInstanceOf(ex, RuntimeException.class);
            throw new IndexerException("Failed fetching instances from the database during the bulk request handling.", ex);
        }
    }

    private void processData(BulkAttachmentRequest request, BulkIndexerBySize bulkIndexer, DatabaseIterator<IndexContent> parentInstances) {
        while (parentInstances.hasNext()) {
            IndexContent next = parentInstances.next();
            // Attachments are fetched per instance by its doc id, one call per row, and packaged
            // with the parent content along with a byte size.
            IndexContentBySize content = indexContentToIndexContentBySizeConverter.packageAttachments(request.getIndexableEntity(), next, attachmentFacade.fetchAttachments(request.getIndexableEntity(), next.getDocId()));
            bulkIndexer.addToBulkRequest(content);
        }
        // The final flush runs only after the iterator is drained, so the last partial batch is
        // sent too, even when no instance was read.
        sendAndProcessResponse(request, bulkIndexer);
    }

    private void sendAndProcessResponse(BulkAttachmentRequest request, BulkIndexerBySize bulkIndexer) {
        ImmutableList<IndexResponse> responses = bulkIndexer.processBulkRequest();
        // Every batch response is checked, not only the last, and all failing ones go into a
        // single exception with the request's tracking id.
        List<IndexResponse> failures = responses.stream().filter(IndexResponse::hasAnyFailures).collect(Collectors.toList());
        if (!failures.isEmpty()) {
            throw new IndexingFailedException(failures, request.getTrackingId());
        }
    }

    private static class BulkIndexerBySize {
        private final BulkIndexer bulkIndexer;
        private final long sizeLimit;
        /**
         * Bytes added to the batch currently open in the underlying indexer.
         */
        private long cumulatedBulkSize = 0;
        ImmutableList.Builder<IndexResponse> responses = new ImmutableList.Builder<>();

        BulkIndexerBySize(BulkIndexer bulkIndexer, long sizeLimit) {
            this.bulkIndexer = bulkIndexer;
            this.sizeLimit = sizeLimit;
        }

        void addToBulkRequest(IndexContentBySize indexContentBySize) {
            // Zero-size content is skipped and never reaches the indexer or the running total.
            if (0 == indexContentBySize.getSizeInBytes()) {
                return;
            }
            indexContentBySize.getIndexContent().setUpsert(true);
            cumulatedBulkSize += indexContentBySize.getSizeInBytes();
            // With a limit of 100, sizes 60 then 50 give 110 > 100, so the 60-byte batch is
            // flushed first and the total restarts at 50 for the new batch. A document larger than
            // the limit triggers a flush (of an empty batch if it is first) and then sits alone in
            // its own batch.
            if (cumulatedBulkSize > sizeLimit) {
                IndexResponse response = bulkIndexer.processBulkRequest();
                responses.add(response);
                cumulatedBulkSize = indexContentBySize.getSizeInBytes();
            }
            bulkIndexer.addToBulkRequest(indexContentBySize.getIndexContent());
        }

        /**
         * Sends the still-open batch and appends its response after those of earlier flushes, so
         * responses come back in batch order.
         */
        ImmutableList<IndexResponse> processBulkRequest() {
            IndexResponse response = bulkIndexer.processBulkRequest();
            return responses.add(response).build();
        }
    }

}
