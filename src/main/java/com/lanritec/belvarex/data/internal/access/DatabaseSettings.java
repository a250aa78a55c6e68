/*
 * Holds the two environment settings that choose the connection broker for the Couchbase stores
 * and for the Cassandra stores. The values are injected through @Env-annotated constructor
 * parameters and are kept in public final fields for callers to read.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.internal.store.ConnectionBrokerType;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.environment.configuration.Env;

/**
 * The database settings that choose the connection broker of the NoSQL stores: the classic broker
 * (ClassicConnectionBroker, with its own Couchbase and Cassandra managers) or the component broker.
 * Relational databases always go to the component broker (ConnectionBrokerRouter).
 */
public final class DatabaseSettings {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    public final ConnectionBrokerType connectionBrokerCouchbase;
    public final ConnectionBrokerType connectionBrokerCassandra;

    public DatabaseSettings(@Env(name = "database/connectionBroker/couchbase", defaultValue = "Classic", description = "Connection broker of the Couchbase stores (Classic or Component)") ConnectionBrokerType connectionBrokerCouchbase,
            @Env(name = "database/connectionBroker/cassandra", defaultValue = "Classic", description = "Connection broker of the Cassandra stores (Classic or Component)") ConnectionBrokerType connectionBrokerCassandra) {
        this.connectionBrokerCouchbase = connectionBrokerCouchbase;
        this.connectionBrokerCassandra = connectionBrokerCassandra;
    }
}
