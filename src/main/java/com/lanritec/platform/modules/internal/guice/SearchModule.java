/*
 * Installs the search internal module and adds provider methods that hand out search components.
 * Each provider method opens a connection to the named search data source through the
 * ConnectionBroker, takes one component from it, and closes the connection before returning.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.DataSourcePurpose;
import com.lanritec.platform.datastore.connection.internal.search.SearchConnectionImpl;
import com.lanritec.platform.datastore.connection.search.SearchDataStoreConnection;
import com.lanritec.platform.logicaldatastore.connection.ConnectionBroker;
import com.lanritec.platform.search.SearchProvider;
import com.lanritec.platform.search.indexer.BulkIndexProvider;
import com.lanritec.platform.search.indexer.IndexExecutor;
import com.lanritec.platform.search.indexmanager.IndexAdmin;
import com.lanritec.platform.search.internal.SearchInternalModule;
import com.lanritec.platform.search.searcher.Searcher;
import com.lanritec.platform.search.searchmanager.SearchManager;

/**
 * Deprecated, new components should depend on SearchInternalModule instead.
 */
@Deprecated
public class SearchModule extends AbstractModule {

    /** The Constant VERSION. */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    protected void configure() {
        // provideInstance() supplies the module object. Nothing it binds may overlap the types
        // provided below, because Guice rejects duplicate bindings.
        install(SearchInternalModule.provideInstance());
    }

    @Provides
    public SearchProvider provideSearchProvider(ConnectionBroker broker) {
        // Unlike the other methods, this one casts to the concrete SearchConnectionImpl. Any other
        // connection class makes the cast throw ClassCastException.
        try (SearchConnectionImpl conn = (SearchConnectionImpl) broker.getConnection("PegaSEARCH", DataSourcePurpose.STANDARD)) {
            // Try-with-resources closes the connection only after the return value has been
            // computed, so the component is obtained while the connection is still open.
            return conn.searchProvider();
        }
    }

    @Provides
    public IndexAdmin provideIndexAdmin(ConnectionBroker broker) {
        // This follows the same open, extract and close sequence, casting to the
        // SearchDataStoreConnection interface. Each injection repeats it, as do the methods below.
        try (SearchDataStoreConnection conn = (SearchDataStoreConnection) broker.getConnection("PegaSEARCH", DataSourcePurpose.STANDARD)) {
            return conn.indexAdmin();
        }
    }

    @Provides
    public Searcher provideSearcher(ConnectionBroker broker) {
        try (SearchDataStoreConnection conn = (SearchDataStoreConnection) broker.getConnection("PegaSEARCH", DataSourcePurpose.STANDARD)) {
            return conn.searcher();
        }
    }

    @Provides
    public IndexExecutor provideIndexExecutor(ConnectionBroker broker) {
        try (SearchDataStoreConnection conn = (SearchDataStoreConnection) broker.getConnection("PegaSEARCH", DataSourcePurpose.STANDARD)) {
            return conn.indexExecutor();
        }
    }

    @Provides
    public BulkIndexProvider provideBulkIndexProvider(ConnectionBroker broker) {
        try (SearchDataStoreConnection conn = (SearchDataStoreConnection) broker.getConnection("PegaSEARCH", DataSourcePurpose.STANDARD)) {
            return conn.bulkIndexProvider();
        }
    }

    @Provides
    public SearchManager provideSearchManager(ConnectionBroker broker) {
        try (SearchDataStoreConnection conn = (SearchDataStoreConnection) broker.getConnection("PegaSEARCH", DataSourcePurpose.STANDARD)) {
            return conn.searchManager();
        }
    }
}
