/*
 * Caches one Cassandra connection per data source identity and closes them all on shutdown. get,
 * holding connectionsLock, reuses the cached connection unless it is missing or its raw session is
 * closed. Otherwise it decrypts the password and opens a session through CassandraBridge. It then
 * wraps that session in a statement-caching proxy, places that inside a proxy given a
 * ConnectionRemoverImpl for this manager and identity, and stores the result. shutdown starts
 * closing every cached cluster asynchronously, then waits for each close in turn.
 */
package com.lanritec.platform.datastore.connection.internal.cassandra;

import com.datastax.driver.core.CloseFuture;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.DataStoreListener;
import com.lanritec.platform.datastore.DataStoreRequest;
import com.lanritec.platform.datastore.connection.Connection;
import com.lanritec.platform.datastore.connection.ConnectionManager;
import com.lanritec.platform.datastore.connection.DataSourceInformationBean;
import com.lanritec.platform.datastore.connection.config.DataSourceConfiguration;
import com.lanritec.platform.datastore.connection.config.DataSourceIdentity;
import com.lanritec.platform.datastore.connection.config.cassandra.CassandraConfiguration;
import com.lanritec.platform.datastore.connection.config.cassandra.CassandraDataSourceIdentity;
import com.lanritec.platform.datastore.connection.config.cassandra.DriverConfig;
import com.lanritec.platform.datastore.connection.internal.cassandra.session.CachingStatementsSessionProxy;
import com.lanritec.platform.datastore.connection.internal.cassandra.session.RemovingOnCloseSessionProxy;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager of Cassandra connections for {@link CassandraConfiguration}
 */
public class CassandraConnectionManager implements ConnectionManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(CassandraConnectionManager.class);
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Keyed by identity; get replaces an entry whose session has closed, so each identity maps to
     * at most one connection.
     */
    final Map<DataSourceIdentity, CassandraConnectionImpl> sessions = new ConcurrentHashMap<>();
    private final CassandraBridge cassandraBridge;
    private final PasswordDecryptor passwordDecryptor;
    /*
     * object to be locked exclusively for accessing sessions
     */
    final Object connectionsLock = new Object();

    @Inject
    public CassandraConnectionManager(CassandraBridge cassandraBridge, PasswordDecryptor passwordDecryptor) {
        this.cassandraBridge = cassandraBridge;
        this.passwordDecryptor = passwordDecryptor;
    }

    @Override
    public Connection get(DataSourceConfiguration config, DataStoreRequest request) {
        synchronized (connectionsLock) {
            CassandraConnectionImpl connection = sessions.get(config.identity());
            // A closed session counts as absent, and the new connection overwrites the stale
            // mapping.
            if (connection == null || connection.rawSession().isClosed()) {
                // These casts require a CassandraConfiguration whose identity is a
                // CassandraDataSourceIdentity; other types raise ClassCastException.
                CassandraDataSourceIdentity id = (CassandraDataSourceIdentity) config.identity();
                String password = passwordDecryptor.decryptPasswordIfEncrypted(((CassandraConfiguration) config).getPassword()); // Could be plain text
                DriverConfig driverConfig = ((CassandraConfiguration) config).getDriverConfig();
                // Every new connection gets its own driver Cluster, which shutdown later closes.
                Session session = cassandraBridge.connect(new CassandraClusterConfigurationImpl(id, password, driverConfig));
                CachingStatementsSessionProxy cachedSession = CachingStatementsSessionProxy.create(session);
                // The caching proxy is the inner layer and the removing proxy the outer one, so
                // callers of the connection's session go through the removing proxy first.
                RemovingOnCloseSessionProxy removingSession = RemovingOnCloseSessionProxy.create(cachedSession, new ConnectionRemoverImpl(this, id, null));
                connection = new CassandraConnectionImpl(id, removingSession);
                sessions.put(id, connection);
            }
            return connection;
        }
    }

    @Override
    public void registerListener(DataStoreListener aDataStoreListener) {
        // TODO: Register listeners
    }

    @Override
    public void removeListener(DataStoreListener aDataStoreListener) {
        // TODO: Remove listeners
    }

    @Override
    public List<DataSourceInformationBean> getConnectionInfo() {
        // TODO: Diagnostics information about opened Cassandra connection
        return null;
    }

    @Override
    public void shutdown() {
        // All closes are started before any wait, so the clusters shut down concurrently.
        List<CloseFuture> closeFutures = sessions.values().stream()
                .map(CassandraConnectionImpl::rawSession)
                .map(Session::getCluster)
                .map(Cluster::closeAsync)
                .collect(Collectors.toList());
        try {
            for (CloseFuture future : closeFutures) {
                // An interrupt stops waiting on the remaining futures and restores the thread's
                // interrupt flag.
                awaitClusterClose(future);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOGGER.debug("Connection close has been interrupted", e);
        }
    }

    /**
     * Execution failures are logged at debug level and swallowed, so one failed close does not
     * stop waiting on the rest.
     */
    private void awaitClusterClose(CloseFuture future) throws InterruptedException {
        try {
            future.get();
        } catch (ExecutionException e) {
            LOGGER.debug("Connection close has encountered an exception", e);
        }
    }
}
