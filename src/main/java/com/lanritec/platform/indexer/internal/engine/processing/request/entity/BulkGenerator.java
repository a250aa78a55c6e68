package com.lanritec.platform.indexer.internal.engine.processing.request.entity;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.configuration.IndexerSettings;
import com.lanritec.platform.indexer.engine.error.exception.IndexerException;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseFacade;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseIterator;
import com.lanritec.platform.indexer.engine.facade.database.KeyCollection;
import com.lanritec.platform.indexer.engine.facade.queue.QueueFacade;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.internal.engine.error.ExceptionAggregator;
import com.lanritec.platform.search.dispatcher.Indexing;

import java.util.function.Function;

import javax.inject.Inject;

/**
 * Generates and enqueues bulk indexing requests from an entity. It operates on entities (rather than bulks, for
 * example), that is, it produces records of type {@link KeyCollection} from the database until there is nothing more
 * to produce. The number of keys (primary key values) that it packs into each bulk may be configured.
 * <p>
 * An optional step performed after a bulk has been enqueued is to check if there are attachments for any of the keys in
 * its bulk - if so, a separate bulk is enqueued for the keys with attachments.
 * <p>
 * Note that this class (unlike {@link BulkRequestEnqueuer}, for example) is stateless, and therefore thread-safe.
 */
public class BulkGenerator {

    private static final String VERSION = ModuleVersion.register("$Id:$"); //NOSONAR
    private static final LogHelper oLog = new LogHelper(BulkGenerator.class);
    private static final Joiner KEY_JOINER = Joiner.on("', '");

    private final EventBus eventBus;
    private final DatabaseFacade facade;
    private final IndexerSettings settings;
    private final BulkAttachmentGenerator bulkAttachmentGenerator;

    @Inject
    public BulkGenerator(@Indexing EventBus eventBus,
                         DatabaseFacade databaseFacade,
                         IndexerSettings settings,
                         BulkAttachmentGenerator bulkAttachmentGenerator) {
        this.eventBus = eventBus;
        this.facade = databaseFacade;
        this.settings = settings;
        this.bulkAttachmentGenerator = bulkAttachmentGenerator;
    }

    /**
     * Each entity request needs its own enqueuer, because the enqueuer holds per-request counters
     * and is not thread-safe.
     */
    BulkRequestEnqueuer createEnqueuer(EntityIndexRequest request, QueueFacade batchQueue) {
        return new BulkRequestEnqueuer(batchQueue, request, settings.getMaxBulkDivisionSteps());
    }

    /**
     * Enqueues bulks of {@link KeyCollection} by iteratively fetching bulks from the database. If anything fails, the
     * error is added to the given aggregator but is not rethrown.
     */
    void produceBulks(EntityIndexRequest request, BulkRequestEnqueuer enqueuer,
                      ExceptionAggregator<IndexerException> aggregator) {
        produceBulks(request, request.getIndexableEntity().getDbClassName(), enqueuer, aggregator);
    }

    void produceBulks(EntityIndexRequest request, String descendantClass, BulkRequestEnqueuer enqueuer,
                      ExceptionAggregator<IndexerException> aggregator) {
        int maxBulkSize = settings.getMaxBulkSize();
        // A size of 0 would make the key fetch produce no usable bulks, so the setting is rejected
        // before any database access.
        Preconditions.checkState(maxBulkSize > 0, "IndexerSettings: max bulk size is 0, check the validation routines in the implementation");

        try (DatabaseIterator<KeyCollection> bulkIterator = facade.fetchKeysInBulk(request.getIndexableEntity(),
                                                                                  descendantClass,
                                                                                  maxBulkSize)) {
            enqueueAllBulksUsing(request, bulkIterator, enqueuer);
        }
        catch (Exception ex) {
            aggregator.add(ex);
        }
        finally {
            if (oLog.isDebugEnabled()) {
                oLog.debug("[Indexer][Track: '%s'] Enqueued %d instances of class '%s' (entity: '%s')",
                           request.getTrackingId(),
                           enqueuer.getEnqueuedCounter(),
                           descendantClass,
                           request.getIndexableEntity().getEntityName());
            }
            eventBus.post(new BulkGenerationCompletedEvent(request.getIndexableEntity(), enqueuer.getEnqueuedCounter()));
        }
    }

    private void enqueueAllBulksUsing(EntityIndexRequest request, DatabaseIterator<KeyCollection> iterator, BulkRequestEnqueuer enqueuer) {
        while (iterator.hasNext()) {
            KeyCollection keyCollection = iterator.next();
            // When attachments are indexed, data bulks are enqueued as upserts, and each is
            // followed by a separate bulk holding only its keys that have attachments.
            if (shouldIndexAttachments(request)) {
                enqueueBulk(enqueuer::enqueueSingleUpsertBulk, keyCollection);
                bulkAttachmentGenerator
                        .getAttachmentList(request.getIndexableEntity(), keyCollection)
                        .ifPresent(it -> bulkAttachmentGenerator.enqueueBulkWithAttachments(enqueuer, it));
            }
            else {
                enqueueBulk(enqueuer::enqueueSingleBulk, keyCollection);
            }
        }
    }

    private boolean shouldIndexAttachments(EntityIndexRequest request) {
        // Attachments are indexed only when the entity's flat structure has an "_attachments"
        // property and the request asks for it.
        return hasAttachmentProperty(request.getIndexableEntity()) && request.isIndexAttachments();
    }

    private boolean hasAttachmentProperty(IndexableEntity entity) {
        return entity.getFlatStructure().getProperty("_attachments").isPresent();
    }

    private void enqueueBulk(Function<KeyCollection, String> enqueuer, KeyCollection keyCollection) {
        String trackingId = enqueuer.apply(keyCollection);
        if (oLog.isTraceEnabled()) {
            oLog.debug("[Indexer][Track: '%s'] Class '%s' (entity: '%s'), new bulk generated: '%s'",
                       trackingId,
                       keyCollection.getClassName(),
                       keyCollection.getEntity().getEntityName(),
                       KEY_JOINER.join(keyCollection.getKeys()));
        }
    }
}
