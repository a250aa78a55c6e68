package com.lanritec.platform.indexer.engine.dispatcher;

import com.lanritec.belvarex.search.external.dispatcher.DispatchedChange;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.Optional;

/**
 * Extension point for attempting to locate an {@link IndexableEntity} given some {@link DispatchedChange}
 */
public interface CustomEntityFinder {

    /**
     * Attempt to locate an {@link IndexableEntity} using the given {@link DispatchedChange}
     *
     * @param dispatchedChange Represents some kind of update
     * @param externalStorageService External storage service available for the lookup
     * @return An {@link IndexableEntity} if found, otherwise {@code Optional.empty()}
     */
    Optional<IndexableEntity> locate(final DispatchedChange dispatchedChange, final ExternalStorageService externalStorageService);
}
