package com.lanritec.platform.indexer.internal.engine.processing.request.purge;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;

/**
 * Implements logic of purging the data from external storage associated with the {@link IndexableEntity}
 *
 */
public interface PurgeLogic {
    String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Purges the data in external storage associated with the {@link IndexableEntity}
     *
     * @param indexableEntity the entity representation of the data model
     * @return executed operation response
     */
    PurgeLogicResponse execute(IndexableEntity indexableEntity);
}
