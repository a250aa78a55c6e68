/*
 * Converts purge requests to and from queue clipboard pages under the key "purge-req". Encoding
 * copies the entity's key, database class name and publication time plus the tracking id onto a
 * new page. Decoding reads back only the entity name and tracking id and looks the entity up in
 * the registry, so a round trip depends on the registry still knowing that key.
 */
package com.lanritec.platform.indexer.internal.engine.processing.request.purge;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.indexer.engine.model.registry.EntityIndexingRegistry;
import com.lanritec.platform.indexer.infrastructure.processing.RequestCoder;

import javax.inject.Inject;

/**
 * It is responsible for the encoding of the purge request as well as its decoding into {@link PurgeRequest}
 *
 */
public class PurgeRequestCoder implements RequestCoder<PurgeRequest> {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final EntityIndexingRegistry registry;

    @Inject
    public PurgeRequestCoder(EntityIndexingRegistry registry) {
        this.registry = registry;
    }

    @Override
    public Class<PurgeRequest> getRequestType() {
        return PurgeRequest.class;
    }

    @Override
    public String getStringKey() {
        return "purge-req";
    }

    @Override
    public PurgeRequest decode(ClipboardPage inputPage) {
        // An entity name the registry does not know yields PurgeRequest.unresolved(), with no
        // tracking id, rather than an exception.
        return registry
            .findIndexableEntityByKey(inputPage.getString(".pyEntityName"))
            .map(entity -> new PurgeRequest(
                inputPage.getString(".pzTrackId"),
                entity))
            .orElse(PurgeRequest.unresolved());
    }

    @Override
    public ClipboardPage encode(PurgeRequest request, String queueClassName, PRThread thread) {
        // Expects a resolved request, since the entity is read for its class name, key and
        // publication time.
        final ClipboardPage page = thread.createPage(queueClassName, "entityDeletePage");
        page.putString(".pxWorkClass", queueClassName);
        page.putString(".pyItemStatus", "Scheduled");
        page.putString(".pyInstanceClass",
                       request.getIndexableEntity().getDbClassName());
        page.putString(".pyEntityName",
                       request.getIndexableEntity().getKey());
        page.putString(".pzTrackId", request.getTrackingId());
        // Always writes "-1", the version PurgeRequest reports.
        page.putString(".pyEntityVersion", String.valueOf(request.getTrackingEntityVersion()));
        page.putString(".pzAppPublicationTime",
                       String.valueOf(request.getIndexableEntity().getPublicationTime()));
        return page;
    }
}
