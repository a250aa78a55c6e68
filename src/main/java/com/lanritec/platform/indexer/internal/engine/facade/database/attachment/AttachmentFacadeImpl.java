/*
 * Exposes attachment lookups to the indexer by delegating to a fresh AttachmentLowLevelDatabaseOps
 * obtained from its provider on every call. It turns the checked DatabaseException into a
 * DatabaseIndexingException that carries the entity's database class name.
 * filterKeysWithAttachments narrows a batch of instance keys to those with attachments.
 * fetchAttachments lists an instance's attachments up front, then reads and translates each one
 * lazily as the returned iterator advances.
 */
package com.lanritec.platform.indexer.internal.engine.facade.database.attachment;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.indexer.engine.configuration.IndexerSettings;
import com.lanritec.platform.indexer.engine.error.exception.DatabaseIndexingException;
import com.lanritec.platform.indexer.engine.facade.database.Attachment;
import com.lanritec.platform.indexer.engine.facade.database.AttachmentFacade;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.internal.engine.serializer.AttachmentKeyByType;
import com.lanritec.platform.indexer.internal.engine.serializer.AttachmentTranslator;

import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Facade implementation
 */
public class AttachmentFacadeImpl implements AttachmentFacade {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final IndexerSettings indexerSettings;
    /**
     * Asked once per public call, so each operation works on its own ops object, bound to the
     * thread that makes the call.
     */
    private final Provider<AttachmentLowLevelDatabaseOps> attachmentLowLevelDatabaseOpsProvider;
    private final Provider<AttachmentTranslator> attachmentTranslatorProvider;

    @Inject
    public AttachmentFacadeImpl(
            IndexerSettings indexerSettings,
            Provider<AttachmentLowLevelDatabaseOps> attachmentLowLevelDatabaseOpsProvider,
            Provider<AttachmentTranslator> attachmentTranslatorProvider
    ) {
        this.indexerSettings = indexerSettings;
        this.attachmentLowLevelDatabaseOpsProvider = attachmentLowLevelDatabaseOpsProvider;
        this.attachmentTranslatorProvider = attachmentTranslatorProvider;
    }

    @Override
    public List<String> filterKeysWithAttachments(IndexableEntity entity, final List<String> pzInsKeys) {
        try {
            final AttachmentLowLevelDatabaseOps lowLevelDatabaseOps = attachmentLowLevelDatabaseOpsProvider.get();
            // Returns only those keys that have at least one attachment link; an empty input comes
            // back empty without running a query.
            return lowLevelDatabaseOps.filterKeysWithAttachments(pzInsKeys);
        } catch (DatabaseException e) {
            throw new DatabaseIndexingException("Failed to query attachments for class " + entity.getDbClassName() + "and keys " + pzInsKeys, e);
        }
    }

    @Override
    public Iterator<Attachment> fetchAttachments(IndexableEntity entity, final String pzInsKey) {
        final AttachmentLowLevelDatabaseOps lowLevelDatabaseOps = attachmentLowLevelDatabaseOpsProvider.get();
        final List<AttachmentKeyByType> attachments;
        try {
            // The configured limit, in megabytes, drops oversized non-repository attachments here,
            // before any content is read.
            attachments = lowLevelDatabaseOps.getAttachments(pzInsKey, indexerSettings.getMaximalSizeOfAttachmentInMB());
        } catch (DatabaseException e) {
            throw new DatabaseIndexingException("Failed to fetch attachment for class " + entity.getDbClassName() + "and key " + pzInsKey, e);
        }
        return mapToIterator(entity, pzInsKey, attachments, lowLevelDatabaseOps);
    }

    /**
     * Maps lazily, because stream().iterator() reads and converts an attachment only when next is
     * called. Database errors are therefore thrown from next as DatabaseIndexingException, and the
     * same ops object serves every read. One translator is fetched up front and shared by all
     * elements.
     */
    private Iterator<Attachment> mapToIterator(final IndexableEntity entity, final String key, final List<AttachmentKeyByType> attachments, final AttachmentLowLevelDatabaseOps lowLevelDatabaseOps) {
        final AttachmentTranslator attachmentTranslator = attachmentTranslatorProvider.get();
        return attachments.stream()
                .map(it -> {
                    try {
                        ClipboardPage attachmentPage = lowLevelDatabaseOps.readAttachment(it.getKey());
                        return attachmentTranslator.convert(it, attachmentPage);
                    } catch (DatabaseException e) {
                        throw new DatabaseIndexingException("Failed to read attachment for class " + entity.getDbClassName() + "and key " + key, e);
                    }
                }).iterator();
    }
}
