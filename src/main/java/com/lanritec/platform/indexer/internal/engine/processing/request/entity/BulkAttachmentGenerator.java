/*
 * Finds which keys of an already generated bulk have attachments and enqueues one extra attachment
 * bulk for just those keys. getAttachmentList narrows the key collection through the attachment
 * facade, and enqueueBulkWithAttachments hands the result to the caller's BulkRequestEnqueuer,
 * which assigns the tracking id and puts a BulkAttachmentRequest on the queue.
 */
package com.lanritec.platform.indexer.internal.engine.processing.request.entity;

import com.google.common.base.Joiner;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.facade.database.AttachmentFacade;
import com.lanritec.platform.indexer.engine.facade.database.KeyCollection;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;

import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

/**
 * Generates a separate bulk for the data with attachments.
 * <p>
 * Instances of this class are immutable.
 */
public class BulkAttachmentGenerator {

    private static final String VERSION = ModuleVersion.register("$Id:$"); //NOSONAR
    private static final LogHelper oLog = new LogHelper(BulkAttachmentGenerator.class);
    /**
     * Joins keys with quote-comma-quote, so inside the quoted log text the keys a and b appear as
     * 'a', 'b'.
     */
    private static final Joiner KEY_JOINER = Joiner.on("', '");

    private final AttachmentFacade facade;

    @Inject
    public BulkAttachmentGenerator(AttachmentFacade facade) {
        this.facade = facade;
    }

    /**
     * The attachment bulk uses up a tracking-id number but does not add to the enqueuer's
     * enqueued-instance counter, so the completion count covers only index bulks.
     */
    void enqueueBulkWithAttachments(BulkRequestEnqueuer enqueuer, KeyCollection keyCollection) {
        String attachmentsTrackingId = enqueuer.enqueueSingleAttachmentBulk(keyCollection);
        // The key list is joined only when trace logging is enabled, which avoids building a long
        // string for every bulk.
        if (oLog.isTraceEnabled()) {
            oLog.debug("[Indexer][Track: '%s'] Class '%s' (entity: '%s'), new bulk generated for attachments: '%s'",
                       attachmentsTrackingId,
                       keyCollection.getClassName(),
                       keyCollection.getEntity().getEntityName(),
                       KEY_JOINER.join(keyCollection.getKeys()));
        }
    }

    Optional<KeyCollection> getAttachmentList(IndexableEntity entity, KeyCollection keyCollection) {
        List<String> keysWithAttachment = facade.filterKeysWithAttachments(entity, keyCollection.getKeys());
        // With no matching keys, the result is empty and no attachment bulk is generated for this
        // key collection.
        if (keysWithAttachment.isEmpty()) {
            return Optional.empty();
        }
        // The new collection is built from the entity argument and only the filtered keys.
        return Optional.of(new KeyCollection(entity, keysWithAttachment));
    }
}
