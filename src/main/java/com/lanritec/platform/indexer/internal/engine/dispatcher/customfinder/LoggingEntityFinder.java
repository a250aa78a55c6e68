/*
 * Serves as a CustomEntityFinder that always returns an empty Optional, so EntityDispatchStrategy
 * enqueues nothing for the storage it is bound to and only a debug message records the skipped
 * change.
 */
package com.lanritec.platform.indexer.internal.engine.dispatcher.customfinder;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.search.external.dispatcher.DispatchedChange;
import com.lanritec.platform.indexer.engine.dispatcher.CustomEntityFinder;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.Optional;

/**
 * Logs all rejected entity changes and never locates an entity.
 */
public class LoggingEntityFinder implements CustomEntityFinder {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper LOG = new LogHelper(LoggingEntityFinder.class);

    @Override
    public Optional<IndexableEntity> locate(DispatchedChange change, ExternalStorageService storage) {
        // The level check avoids formatting the message when debug logging is off. The message
        // names the changed class and the storage prefix.
        if (LOG.isDebugEnabled()) {
            LOG.debug("[Indexer] Change for '%s' rejected: no such entity in the data model or %s not configured.",
                    change.getClassName(), storage.getPrefix());
        }
        return Optional.empty();
    }

}
