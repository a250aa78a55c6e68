/*
 * Converts bulk attachment requests to and from queue clipboard pages. Encode writes the tracking
 * id, class name, entity key, publication time, tracking version and keys onto a new page. Decode
 * reads them back and resolves the entity key through the registry. It returns
 * BulkAttachmentRequest.UNRESOLVED when no registered entity matches the key.
 */
package com.lanritec.platform.indexer.internal.engine.processing.request.attachment.bulk;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.registry.EntityIndexingRegistry;
import com.lanritec.platform.indexer.infrastructure.processing.RequestCoder;

import javax.inject.Inject;

public class BulkAttachmentRequestCoder implements RequestCoder<BulkAttachmentRequest> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final EntityIndexingRegistry registry;

    @Inject
    public BulkAttachmentRequestCoder(EntityIndexingRegistry registry) {
        this.registry = registry;
    }

    @Override
    public Class<BulkAttachmentRequest> getRequestType() {
        return BulkAttachmentRequest.class;
    }

    @Override
    public String getStringKey() {
        return "bulk-attachment-req";
    }

    @Override
    public BulkAttachmentRequest decode(ClipboardPage inputPage) {
        // The version is parsed before the entity lookup, and a bad value falls back to -1 instead
        // of failing the decode.
        long arrivedTrackingEntityVersion = decodeTrackingEntityVersion(inputPage);

        // An empty lookup yields UNRESOLVED rather than null or an exception.
        return registry.findIndexableEntityByKey(inputPage.getString(".pyEntityName"))
                .map(entity -> decodePage(entity, inputPage, arrivedTrackingEntityVersion))
                .orElse(BulkAttachmentRequest.UNRESOLVED);
    }

    private BulkAttachmentRequest decodePage(IndexableEntity entity, ClipboardPage inputPage, long arrivedTrackingEntityVersion) {
        ImmutableList.Builder<String> keyBuilder = getDeQueuedKeys(inputPage);
        String className = inputPage.getString(".pyInstanceClass");

        return new BulkAttachmentRequest.Builder()
                .trackingId(inputPage.getString(".pzTrackId"))
                .entity(entity)
                .className(className)
                .keys(keyBuilder.build())
                .trackingEntityVersion(arrivedTrackingEntityVersion)
                .build();
    }

    /**
     * Copies each element of the .pzKeys list property in page order as its string form;
     * decodePage then builds the immutable list.
     */
    private ImmutableList.Builder<String> getDeQueuedKeys(ClipboardPage inputPage) {
        ImmutableList.Builder<String> keyBuilder = ImmutableList.builder();
        for (Object key : inputPage.getProperty(".pzKeys")) {
            keyBuilder.add(key.toString());
        }
        return keyBuilder;
    }

    @Override
    public ClipboardPage encode(BulkAttachmentRequest request, String queueClassName, PRThread thread) {
        ClipboardPage page = thread.createPage(queueClassName, "BatchIndex");
        page.putString(".pxWorkClass", queueClassName);
        page.putString(".pyItemStatus", "Scheduled");
        // Stored as decimal text, the same field the model updater parses to decide whether the
        // node's data model is out of date.
        page.putString(".pzAppPublicationTime", String.valueOf(request.getIndexableEntity().getPublicationTime()));
        page.putString(".pyInstanceClass", request.getClassName());
        page.putString(".pyEntityName", request.getIndexableEntity().getKey());
        page.putString(".pzTrackId", request.getTrackingId());
        // Written as decimal text so decodeTrackingEntityVersion can read it back: version 7
        // becomes "7" and decodes to 7.
        page.putString(".pyEntityVersion", String.valueOf(request.getTrackingEntityVersion()));
        ClipboardProperty keyProp = page.getProperty(".pzKeys");
        request.getKeys().forEach(keyProp::add);
        return page;
    }

    /**
     * A missing or non-numeric value, such as null or "abc", makes parseLong throw
     * NumberFormatException, and the method then returns -1.
     */
    private long decodeTrackingEntityVersion(ClipboardPage inputPage) {
        String time = inputPage.getString(".pyEntityVersion");
        try {
            return Long.parseLong(time);
        } catch (NumberFormatException e) {
            // unknown version
            return -1;
        }
    }
}
