/*
 * Packs an entity's attachments into a new IndexContent within a byte budget taken from
 * IndexerSettings. Attachments are read from the iterator in order and accepted while the running
 * total stays below the limit. The first one that does not fit ends the scan, and under the REJECT
 * overflow policy the ones already accepted are discarded too. The resulting JSON holds the
 * accepted attachments under "_attachments" plus the entity's key properties copied from the
 * parent content.
 */
package com.lanritec.platform.indexer.internal.engine.serializer;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.configuration.AttachmentsOverflowPolicy;
import com.lanritec.platform.indexer.engine.configuration.IndexerSettings;
import com.lanritec.platform.indexer.engine.facade.database.Attachment;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.search.indexer.IndexContent;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.json.simple.JSONObject;

/**
 * Loads Attachments of size up to 'maximalSize'.
 */
public class IndexContentToIndexContentBySizeConverter {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final IndexerSettings indexerSettings;

    @Inject
    public IndexContentToIndexContentBySizeConverter(final IndexerSettings indexerSettings) {
        this.indexerSettings = indexerSettings;
    }

    // value in MB is converted to Bytes (* 1024 * 1024)
    public long getMaximalAllowedSize() {
        // Example: a setting of 5 gives 5 * 1024 * 1024 = 5242880 bytes. The setting is read on
        // every packageAttachments call, so a change applies from the next call on.
        return indexerSettings.getMaximalSizeOfCaseInstanceInMB() * 1024 * 1024;
    }

    public IndexContentBySize packageAttachments(final IndexableEntity indexableEntity,
                                                 final IndexContent parent,
                                                 final Iterator<Attachment> attachments) {
        long maxSize = getMaximalAllowedSize();
        AttachmentsWithCumulatedSize appendedAttachments = mapToList(attachments, maxSize);
        JSONObject content = mapToContent(indexableEntity, parent, appendedAttachments.attachments);

        // The new content reuses the parent's index name and document id; the reported size is 0
        // when no attachments were kept.
        return new IndexContentBySize(
                new IndexContent(content, parent.getIndexName(), parent.getDocId(), false, false),
                appendedAttachments.getCumulatedSize());
    }

    private AttachmentsWithCumulatedSize mapToList(final Iterator<Attachment> attachments,
                                                   final long maxSize) {
        AttachmentsWithCumulatedSize appendedAttachments = new AttachmentsWithCumulatedSize(maxSize);
        // Example with a 10 MB limit and attachments of 4, 5 and 2 MB: 4 and 5 are kept (9 MB),
        // but 2 would make 11 and stops the scan; REJECT then leaves an empty list and size 0.
        // Attachments after the first misfit are never read, even if they are small.
        while (attachments.hasNext()) {
            Attachment current = attachments.next();
            if (appendedAttachments.canAdd(current)) {
                appendedAttachments.addAttachment(current);
            } else {
                if (AttachmentsOverflowPolicy.REJECT == indexerSettings.getAttachmentsOverflowPolicy()) {
                    appendedAttachments.clear();
                }
                break;
            }

        }
        return appendedAttachments;
    }

    private JSONObject mapToContent(final IndexableEntity indexableEntity,
                                    final IndexContent parent,
                                    final List<JSONObject> appendedAttachments) {

        JSONObject content = new JSONObject();
        content.put("_attachments", appendedAttachments);

        // A key property absent from the parent content is written with a null value.
        indexableEntity.getKeyProperties().forEach(it -> content.put(it, parent.getContent().get(it)));

        return content;
    }

    private class AttachmentsWithCumulatedSize {
        private final long maximalSize;

        long cumulatedSize;
        List<JSONObject> attachments = new LinkedList<>();
        Set<String> attachmentKeys = new HashSet<>();

        AttachmentsWithCumulatedSize(final long maximalSize) {
            this.maximalSize = maximalSize;
        }

        void addAttachment(final Attachment attachment) {
            attachments.add(attachment.toJson());
            attachmentKeys.add(attachment.getKey());
            cumulatedSize += attachment.getSize();
        }

        boolean canAdd(final Attachment attachment) {
            // The comparison is strict, so an attachment that would bring the total exactly to the
            // limit is refused.
            return attachment.getSize() + cumulatedSize < maximalSize;
        }

        long getCumulatedSize() {
            return cumulatedSize;
        }

        void clear() {
            attachmentKeys.clear();
            attachments.clear();
            cumulatedSize = 0;
        }
    }
}
