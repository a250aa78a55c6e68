/*
 * Queues attachment index requests when a dispatched clipboard change has the class
 * "Link-Attachment" and the attachment indexing capability is activated. The link page names the
 * class of the instance the link starts from. Registry entities for that class are kept only if
 * their flat structure has an "_attachments" property. Each kept entity gets one attachment change
 * on the ChangeEnqueuer. The change carries the linked-from key, the linked-to key, the link's own
 * key and the mapped change type.
 */
package com.lanritec.platform.indexer.internal.engine.dispatcher;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityChecker;
import com.lanritec.belvarex.priv.search.nextgen.SearchCapability;
import com.lanritec.belvarex.search.external.dispatcher.ChangeDispatcher;
import com.lanritec.belvarex.search.external.dispatcher.DispatchedChange;
import com.lanritec.platform.indexer.engine.dispatcher.ChangeType;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.registry.EntityIndexingRegistry;

import java.util.Collection;
import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 * AttachmentDispatchStrategy determines if given clipboard change is an indication of changed attachment
 * and stores such event in the change queue.
 */
public class AttachmentDispatchStrategy implements ChangeDispatcher {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final ChangeEnqueuer enqueuer;
    private final EntityIndexingRegistry registry;
    private final CapabilityChecker capabilityChecker;

    @Inject
    public AttachmentDispatchStrategy(ChangeEnqueuer enqueuer, EntityIndexingRegistry registry,
                                      CapabilityChecker capabilityChecker) {
        this.enqueuer = enqueuer;
        this.registry = registry;
        this.capabilityChecker = capabilityChecker;
    }

    @Override
    public void dispatchChange(DispatchedChange change) {
        // The class test runs first, so the capability checker is consulted only for link
        // attachment changes.
        if (isLinkAttachment(change.getClassName()) && shouldIndexAttachment()) {
            // An empty result, when no registered entity for the linked class has attachments,
            // means nothing is enqueued.
            Collection<IndexableEntity> found = findEntitiesToIndex(change);
            found.forEach(entity -> indexEntityChange(entity, change));
        }
    }

    private boolean isLinkAttachment(String changedClass) {
        return "Link-Attachment".equals(changedClass);
    }

    private boolean shouldIndexAttachment() {
        return capabilityChecker.isActivated(SearchCapability.SRS_INDEX_ATTACHMENTS);
    }

    private Collection<IndexableEntity> findEntitiesToIndex(DispatchedChange change) {
        // Entities are looked up by the class the link points from, not by the change's own class,
        // which is always "Link-Attachment" here.
        String instanceClassName = getInstanceClassName(change);
        // Example: three entities registered for the linked class, only one defining
        // "_attachments", leads to exactly one enqueued request.
        return registry.findByClassName(instanceClassName)
                .stream()
                .filter(this::hasAttachmentProperty)
                .collect(Collectors.toList());
    }

    private void indexEntityChange(IndexableEntity entity, DispatchedChange change) {

        // The instance key, from pxLinkedRefFrom, is passed to the enqueuer as the request's
        // pzInsKey.
        String instanceKey = getInstanceKey(change);
        String attachmentKey = getAttachmentKey(change);
        String linkKey = getLinkKeyToAttachment(change);

        // Each call builds a separate request with a fresh tracking id, so several matching
        // entities yield several independent queue entries.
        enqueuer.enqueueAttachmentChange(entity, instanceKey, attachmentKey, linkKey,
                ChangeType.fromDispatchedChangeType(change.getChangeType()));
    }

    private boolean hasAttachmentProperty(IndexableEntity entity) {
        return entity.getFlatStructure().getProperty("_attachments")
                .isPresent();
    }

    private String getInstanceClassName(DispatchedChange change) {
        return change.getClipboardPage().getString("pxLinkedClassFrom");
    }

    private String getInstanceKey(DispatchedChange change) {
        return change.getClipboardPage().getString("pxLinkedRefFrom");
    }

    private String getAttachmentKey(DispatchedChange change) {
        return change.getClipboardPage().getString("pxLinkedRefTo");
    }


    private String getLinkKeyToAttachment(DispatchedChange change) {
        return change.getClipboardPage().getString("pzInsKey");
    }
}
