package com.lanritec.platform.indexer.internal.engine.dispatcher;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.dispatcher.ChangeType;
import com.lanritec.platform.indexer.engine.facade.queue.QueueFacade;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.internal.engine.processing.TrackingIdGenerator;
import com.lanritec.platform.indexer.internal.engine.processing.request.attachment.incremental.IncrementalAttachmentIndexRequest;
import com.lanritec.platform.indexer.internal.engine.processing.request.incremental.IncrementalIndexRequest;
import com.lanritec.platform.search.dispatcher.Indexing;

import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;

/**
 * Puts incremental index requests for entity and attachment changes on the incremental queue.
 */
public class ChangeEnqueuer {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final QueueFacade queueFacade;
    private final TrackingIdGenerator trackingIdGenerator;

    @Inject
    public ChangeEnqueuer(@Indexing.Incremental
                          QueueFacade queueFacade, TrackingIdGenerator trackingIdGenerator) {
        // Both collaborators are required; a null injection fails at construction rather than at
        // the first enqueue.
        this.queueFacade = Objects.requireNonNull(queueFacade);
        this.trackingIdGenerator = Objects.requireNonNull(trackingIdGenerator);
    }

    /**
     * Enqueues a change.
     *
     * @param entity the entity for which given change should be indexed
     * @param pzInsKey the pzInsKey of entity changed
     * @param instanceKeys collection of subclass properties and their keys that was changed
     * @param changeType type of change applied to the entity
     */
    void enqueueChange(IndexableEntity entity, String pzInsKey, Map<String, String> instanceKeys,
                       ChangeType changeType) {
        // Every request draws a fresh tracking id, so two enqueues of the same change still get
        // distinct ids.
        queueFacade.enqueue(new IncrementalIndexRequest(trackingIdGenerator.nextTrackingId(),
                entity, pzInsKey, instanceKeys, changeType));
    }

    /**
     * Enqueues a change related to attachment.
     *
     * @param entity the entity for which given attachment change should be indexed
     * @param instanceKey the key of the attachment class instance
     * @param attachmentReferenceKey the key of the attachment changed
     * @param linkReferenceKey the key of the link to an attachment, related to the attachment changed
     * @param changeType the pzDispatchChangeType of the change
     */
    void enqueueAttachmentChange(IndexableEntity entity, String instanceKey, String attachmentReferenceKey,
                                 String linkReferenceKey, ChangeType changeType) {
        // The instance key goes into the pzInsKey slot, so attachment requests are keyed by the
        // instance that owns the attachment.
        queueFacade.enqueue(new IncrementalAttachmentIndexRequest.Builder()
                .trackingId(trackingIdGenerator.nextTrackingId())
                .entity(entity)
                .pzInsKey(instanceKey)
                .attachmentReferenceKey(attachmentReferenceKey)
                .linkReferenceKey(linkReferenceKey)
                .changeType(changeType)
                .build());
    }
}
