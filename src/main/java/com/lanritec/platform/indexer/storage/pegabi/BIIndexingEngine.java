/*
 * Exposes inner parts of the indexing engine: its controller and registries, and, for tests, its
 * event bus and database facade.
 */
package com.lanritec.platform.indexer.storage.pegabi;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.eventbus.EventBus;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseFacade;
import com.lanritec.platform.indexer.engine.model.registry.EntityIndexingRegistry;
import com.lanritec.platform.indexer.engine.model.registry.GroupIndexingRegistry;
import com.lanritec.platform.indexer.infrastructure.controller.IndexingController;

/**
 * Internal interface for providing access to internal components of the indexing engine.
 */
public interface BIIndexingEngine {

    String VERSION = "$Id:$";

    IndexingController getIndexingController();

    EntityIndexingRegistry getEntityIndexingRegistry();

    GroupIndexingRegistry getGroupIndexingRegistry();

    /**
     * The annotation only marks that this is exposed for tests; it does not stop other callers at
     * run time.
     */
    @VisibleForTesting
    EventBus getIndexingEventBus();

    @VisibleForTesting
    DatabaseFacade getDatabaseFacade();

}
