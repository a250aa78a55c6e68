/*
 * Binds a connection manager, one data source identity and an optional follow-up action into the
 * ConnectionRemover that RemovingOnCloseSessionProxy calls when its session closes.
 */
package com.lanritec.platform.datastore.connection.internal.cassandra;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.connection.config.DataSourceIdentity;
import com.lanritec.platform.datastore.connection.internal.cassandra.session.ConnectionRemover;

/**
 * Removes the connection of one data source from its manager, so that the next request opens a
 * new session; then runs the given action, if any.
 */
class ConnectionRemoverImpl implements ConnectionRemover {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final CassandraConnectionManager manager;
    private final DataSourceIdentity identity;
    private final Runnable afterRemove;

    ConnectionRemoverImpl(CassandraConnectionManager manager, DataSourceIdentity identity, Runnable afterRemove) {
        this.manager = manager;
        this.identity = identity;
        this.afterRemove = afterRemove;
    }

    @Override
    public void remove() {
        // Removal runs under the manager's connectionsLock, so it is serialised with any other
        // code that synchronises on that lock.
        synchronized (manager.connectionsLock) {
            manager.sessions.remove(identity);
        }
        // The action may be null and runs after the lock is released. If the action fails, the
        // closer sees the exception, but the removal has already happened.
        if (afterRemove != null) {
            afterRemove.run();
        }
    }
}
