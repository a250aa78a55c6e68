/*
 * Wraps one driver session together with the identity it was opened for. The package gets the raw
 * session and the identity from it. commit does nothing, and close goes straight to the session.
 */
package com.lanritec.platform.datastore.connection.internal.cassandra;

import com.datastax.driver.core.Session;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.connection.Connection;
import com.lanritec.platform.datastore.connection.config.cassandra.CassandraDataSourceIdentity;

/**
 * A connection to a Cassandra data source over its driver session. Closing it closes the session,
 * which removes the connection from its manager.
 */
class CassandraConnectionImpl implements Connection {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final CassandraDataSourceIdentity identity;
    private final Session session;

    CassandraConnectionImpl(CassandraDataSourceIdentity identity, Session session) {
        this.identity = identity;
        this.session = session;
    }

    /**
     * Package-private, so only code in this package reaches the driver session itself.
     */
    Session rawSession() {
        return session;
    }

    CassandraDataSourceIdentity identity() {
        return identity;
    }

    @Override
    public void close() {
        session.close();
    }

    /**
     * Cassandra has no transactions: each statement is applied when it is executed, so there is
     * nothing left to commit.
     */
    @Override
    public void commit() {
    }
}
