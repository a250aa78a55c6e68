package com.lanritec.platform.indexer.internal.engine.processing.request;

import com.google.common.base.Strings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.management.DataModelReloader;
import com.lanritec.platform.indexer.engine.model.registry.EntityIndexingRegistry;
import com.lanritec.platform.indexer.infrastructure.processing.RawRequestHandler;

import java.util.Optional;

import javax.inject.Inject;

/**
 * A safe handler that ensures always fresh data model
 * If data model is expired, it triggers an update and rebuilds the data model to the latest
 *
 * @see RawRequestHandler
 */
public class SafeModelUpdaterHandler implements RawRequestHandler {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper LOG = new LogHelper(SafeModelUpdaterHandler.class);
    private static final String ENTITY_NOT_EXIST_MESSAGE = "[Indexer][SafeUpdate] The requested entity does not exist.";
    private static final String ENTITY_IS_EXPIRED_MESSAGE = "[Indexer][SafeUpdate] The expired data model detected while handling a request for entity %s." +
            " Publication time on node: %d; in request: %d.";
    private final EntityIndexingRegistry registry;
    private final DataModelReloader dataModelReloader;

    @Inject
    public SafeModelUpdaterHandler(EntityIndexingRegistry registry, DataModelReloader dataModelReloader) {
        this.registry = registry;
        this.dataModelReloader = dataModelReloader;
    }

    @Override
    public void handle(ClipboardPage requestPage) {
        if (!isRelevant(requestPage)) {
            return;
        }
        if (isUpdateNeeded(requestPage)) {
            // The unlocked check keeps the common no-update path free of locking; the lock
            // serialises reloads across concurrent requests on this handler instance.
            synchronized (this) {
                // double check the condition to prevent unnecessary update after acquiring lock
                if (isUpdateNeeded(requestPage)) {
                    showLogs(requestPage);
                    dataModelReloader.reload(findGroupName(requestPage));
                }
            }
        }
    }

    private String findGroupName(ClipboardPage requestPage) {
        String entityKey = requestPage.getString(".pyEntityName");
        return IndexableEntity.extractGroupName(entityKey);
    }

    private Optional<IndexableEntity> findIndexableEntity(ClipboardPage requestPage) {
        return registry.findIndexableEntityByKey(requestPage.getString(".pyEntityName"));
    }

    private boolean isUpdateNeeded(ClipboardPage requestPage) {
        Optional<IndexableEntity> entity = findIndexableEntity(requestPage);
        // A missing entity always counts as needing an update, even when the request's publication
        // time is unparsable.
        return !entity.isPresent() || isEntityExpired(entity.get(), getPublicationTime(requestPage));
    }

    private long getPublicationTime(ClipboardPage requestPage) {
        String time = requestPage.getString(".pzAppPublicationTime");
        try {
            // A null value also ends up in the NumberFormatException branch, since Long.valueOf
            // rejects null that way.
            return Long.valueOf(time);
        } catch (NumberFormatException e) {
            // return 0 to prevent updating
            return 0;
        }
    }

    /**
     * Verify if the provided entity is expired, based on the publication time
     *
     * @param entity               entity for verification
     * @param modelPublicationTime publication time of the entity. The value is taken from the request
     * @return true if entity expired, otherwise false
     */
    private boolean isEntityExpired(IndexableEntity entity, long modelPublicationTime) {
        // Only a strictly newer request time counts; equal times leave the model as it is. For
        // example, node 1000 and request 1001 reload, while 1000 and 1000 do not.
        return entity.getPublicationTime() < modelPublicationTime;
    }

    private void showLogs(ClipboardPage requestPage) {
        if (LOG.isDebugEnabled()) {
            // The registry is queried again here instead of reusing the earlier lookup, so this
            // only runs when debug logging is enabled.
            Optional<IndexableEntity> entity = findIndexableEntity(requestPage);
            if (entity.isPresent()) {
                LOG.debug(ENTITY_IS_EXPIRED_MESSAGE,
                        entity.get().getDbClassName(),
                        entity.get().getPublicationTime(),
                        getPublicationTime(requestPage));
            } else {
                LOG.debug(ENTITY_NOT_EXIST_MESSAGE);
            }
        }
    }

    private boolean isRelevant(ClipboardPage requestPage) {
        return !Strings.isNullOrEmpty(requestPage.getString(".pyEntityName"));
    }
}
