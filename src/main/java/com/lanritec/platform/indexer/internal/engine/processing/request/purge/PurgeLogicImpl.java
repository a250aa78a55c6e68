/*
 * Purges an entity's externally stored data by choosing a DataPurger by the entity's storage type
 * and turning its outcome into a PurgeLogicResponse. A storage type with no purger yields a
 * skipped response, a purger response with errors yields a failed one, and any other outcome a
 * completed one.
 */
package com.lanritec.platform.indexer.internal.engine.processing.request.purge;

import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;
import com.lanritec.platform.search.indexer.purge.DataPurger;
import com.lanritec.platform.search.indexer.purge.PurgeResponse;

import java.util.Map;

import javax.inject.Inject;

/**
 * The logic of purging the data from external storage associated with the {@link IndexableEntity}
 *
 */
public final class PurgeLogicImpl implements PurgeLogic {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(PurgeLogicImpl.class);
    /**
     * Purgers keyed by storage type and supplied by injection; being a map, it holds at most one
     * purger per storage type.
     */
    private final Map<ExternalStorageService, DataPurger> dataPurgers;

    @Inject
    public PurgeLogicImpl(final Map<ExternalStorageService, DataPurger> dataPurgers) {
        this.dataPurgers = dataPurgers;
    }

    @Override
    public PurgeLogicResponse execute(IndexableEntity indexableEntity) {
        // A storage type with no entry is not treated as an error and ends in the skipped branch
        // below.
        final DataPurger dataPurger = this.dataPurgers.get(indexableEntity.getExternalStorageType());
        if (null == dataPurger) {
            oLog.debug("[Indexer] no purge logic registered for storage: %s",
                       indexableEntity.getExternalStorageType());
            return PurgeLogicResponse.skippedOperation();
        }
        // Each call purges exactly one entity name, passed as a one-element immutable list.
        final PurgeResponse response = dataPurger.purge(ImmutableList.of(indexableEntity.getEntityName()));
        if (response.hasErrors()) {
            oLog.error(response.getErrors());
            // The failure message joins the errors' string form with the entity name, e.g. errors
            // "E" for entity "Foo" give "E, entity name: Foo".
            return PurgeLogicResponse.failedOperation(
                response.getErrors() + ", entity name: " + indexableEntity.getEntityName());
        }
        return PurgeLogicResponse.completedOperation();
    }
}
