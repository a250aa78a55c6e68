/*
 * Gathers the JDBC, Cassandra and search stores, each injected by name, into one read-only set,
 * leaving out any that arrive as null.
 */
package com.lanritec.platform.datastore.connection.internal.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.connection.config.PhysicalDataStore;
import com.lanritec.platform.datastore.connection.config.PhysicalDataStores;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

public final class PhysicalDataStoresImpl implements PhysicalDataStores {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final Set<PhysicalDataStore> stores = new HashSet<>();

    @Inject
    public PhysicalDataStoresImpl(@Named("JdbcStore") PhysicalDataStore aJdbcStore,
                                  @Named("CassandraStore") PhysicalDataStore aCassandraStore,
                                  @Named("SearchStore") PhysicalDataStore aSearchStore){
        addIfNotNull(aJdbcStore);
        addIfNotNull(aCassandraStore);
        addIfNotNull(aSearchStore);
    }

    /**
     * A null argument leaves no null entry in the set. A store equal to one already added is kept
     * only once, because the backing set is a HashSet.
     */
    private void addIfNotNull(final PhysicalDataStore aDataStore) {
        if(aDataStore != null){
            stores.add(aDataStore);
        }
    }

    @Override
    public Set<PhysicalDataStore> stores() {
        // Callers get a read-only view of the live set, not a copy, so nothing can be added or
        // removed through it.
        return Collections.unmodifiableSet(stores);
    }
}
