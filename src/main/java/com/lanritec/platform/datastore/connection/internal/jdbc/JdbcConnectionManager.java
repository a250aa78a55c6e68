/*
 * Keeps one DataSource per DataSourceIdentity in a concurrent map and creates it on the first get
 * for that identity: a Hikari pool for URL configurations, otherwise a JNDI lookup. Each get
 * borrows a JDBC connection and wraps it in a JdbcConnectionImpl with an id from a counter shared
 * by all managers. It then tells the listeners through a GetConnectionEvent, and the wrapper later
 * reports its close back through sendEventToListeners. getConnectionInfo reports on every stored
 * data source, and shutdown closes the Hikari pools.
 */
package com.lanritec.platform.datastore.connection.internal.jdbc;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.DataStoreListener;
import com.lanritec.platform.datastore.DataStoreRequest;
import com.lanritec.platform.datastore.Event;
import com.lanritec.platform.datastore.GetConnectionEvent;
import com.lanritec.platform.datastore.connection.Connection;
import com.lanritec.platform.datastore.connection.ConnectionManager;
import com.lanritec.platform.datastore.connection.DataSourceInformationBean;
import com.lanritec.platform.datastore.connection.DataSourceInformationProvider;
import com.lanritec.platform.datastore.connection.config.DataSourceConfiguration;
import com.lanritec.platform.datastore.connection.config.DataSourceIdentity;
import com.lanritec.platform.datastore.connection.config.jdbc.JndiDataSourceIdentity;
import com.lanritec.platform.datastore.connection.internal.HikariDataSourceInformationProvider;
import com.lanritec.platform.datastore.connection.internal.JndiDataSourceInformationProvider;
import com.lanritec.platform.datastore.connection.internal.config.jdbc.UrlConfigurationImpl;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;
import javax.sql.DataSource;

/**
 * JDBC specific implementation of a ConnectionManager. This class creates instances of
 * {@link DataSource} for which it obtains connections. {@link DataSource} instances are stored in a
 * map and must be retrieved by a how a caller identifies it. The latter is a {@link
 * DataSourceIdentity} object that can answer questions about the database vendor for the
 * dataSource.
 */
public class JdbcConnectionManager implements ConnectionManager {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /** map from identity to a dataSource information provider and data source */
    private final ConcurrentHashMap<DataSourceIdentity, DataSourceProvider> dataSources =
            new ConcurrentHashMap<>();

    /** list of data store listeners which will receive notifications */
    private final List<DataStoreListener> dataStoreListeners = new CopyOnWriteArrayList<>();

    /** Counter to assign unique ids to each connection */
    private static volatile long mNextConnectionID = -1;

    /**
     * Used in two places: handed to URL configurations before their Hikari settings are read, and
     * asked to find the data source named by a JNDI identity.
     */
    private PRDataProviderForModules dataProviderForModules = null;

    private static final String POOL_LOOKUP_EXCEPTION_MSG = "Connection Pool Lookup exception";

    private static final String BAD_CONFIGURATION = "DataStore-Configuration-Bad";

    private static final String CONFIGURATION_EXCEPTION = "Configuration-Exception";

    @Inject
    public JdbcConnectionManager(PRDataProviderForModules dataProviderForModules) {
        this.dataProviderForModules = dataProviderForModules;
    }

    /**
     * Pairs a data source with the information provider that reports on it; initializeDataSource
     * sets both once. As an inner class, each instance also holds a reference to its manager.
     */
    @VisibleForTesting
    final class DataSourceProvider {

        private DataSourceInformationProvider dsInfoProvider;
        private DataSource dataSource;

        DataSourceProvider(
                final DataSourceInformationProvider aDsInfoProvider,
                final DataSource aDataSource) {
            this.dsInfoProvider = aDsInfoProvider;
            this.dataSource = aDataSource;
        }

        DataSource dataSource() {
            return this.dataSource;
        }

        DataSourceInformationProvider dataSourceInformationProvider() {
            return this.dsInfoProvider;
        }
    }

    @Override
    public Connection get(DataSourceConfiguration config, DataStoreRequest request) {
        // A plain lookup serves the common case without locking. On a miss, newDataSource creates
        // the entry atomically, so two threads that miss at once still end up sharing one data
        // source.
        DataSourceProvider dataSourceWrapper = dataSources.get(config.identity());
        if (dataSourceWrapper == null) {
            dataSourceWrapper = newDataSource(config);
        }
        // Timed from here, after the data source exists, so the event covers getting and wrapping
        // the connection but not pool creation.
        Date startTime = new Date();
        java.sql.Connection rawConnection = getConnectionFromSource(dataSourceWrapper.dataSource(), config);
        JdbcConnectionImpl connection = wrapConnection(rawConnection, config, request);
        // Sent only after the wrap, because the event needs the connection id assigned there; if
        // getting the connection fails, no event is sent.
        sendOutEvent(connection, startTime, config, request);
        return connection;
    }

    private java.sql.Connection getConnectionFromSource(DataSource dataSource, DataSourceConfiguration config) {
        try {
            return dataSource.getConnection();
        } catch (SQLException e) {
            // Turns the checked SQLException into an unchecked wrapper, tagged with the identity
            // so the failing data source is known.
            throw new ExceptionWrapper.Builder().sqlException(e).identity(config.identity()).build().wrap();
        }
    }

    private DataSourceProvider newDataSource(DataSourceConfiguration config) {
        // computeIfAbsent runs initializeDataSource at most once per identity, and other threads
        // asking for the same identity wait for it. If initialization throws, nothing is stored
        // and the next get tries again.
        return dataSources.computeIfAbsent(config.identity(), k -> initializeDataSource(config));
    }

    private JdbcConnectionImpl wrapConnection(java.sql.Connection rawConnection,
                                              DataSourceConfiguration config,
                                              DataStoreRequest request) {
        // Each wrapper takes a fresh id and holds this manager, so its close can report a
        // ConnectionClosedEvent through sendEventToListeners.
        return JdbcConnectionImpl.builder()
                .setConnection(rawConnection)
                .setDataSourceIdenty(config.identity())
                .setConnectionManager(this)
                .setConnectionId(getNextConnectionID())
                .setRequest(request)
                .build();
    }

    private void sendOutEvent(JdbcConnectionImpl connection, Date startTime, DataSourceConfiguration config, DataStoreRequest request) {
        sendEventToListeners(new GetConnectionEvent(startTime, new Date(), config.identity(), request, connection.getConnectionId()));
    }

    private DataSourceProvider initializeDataSource(DataSourceConfiguration config) {
        DataSourceInformationProvider dsInfoProvider = null;
        Object dataSourceObject;
        // A URL configuration is handed the module before its Hikari settings are read, and gets a
        // new Hikari pool built from them. Every other configuration is taken to carry a JNDI
        // identity naming a data source that already exists.
        if (config instanceof UrlConfigurationImpl) {
            ((UrlConfigurationImpl) config).setDataProviderModule(dataProviderForModules);
            HikariConfig hikariConfig = ((UrlConfigurationImpl) config).hikariConfig();
            dataSourceObject = newHikariDataSource(hikariConfig, config);
            dsInfoProvider = new HikariDataSourceInformationProvider(hikariConfig);

        } else {
            DataSourceIdentity dsi = config.identity();
            // With assertions disabled, a non-JNDI identity fails at the cast below with
            // ClassCastException instead.
            assert dsi instanceof JndiDataSourceIdentity;
            // The result is cast to DataSource when the provider is built, so a lookup result of
            // another type fails there.
            dataSourceObject = dataProviderForModules.findDataSource(((JndiDataSourceIdentity) dsi).dataSource());
            dsInfoProvider = new JndiDataSourceInformationProvider();
        }
        DataSourceProvider dataSourceProvider =
                new DataSourceProvider(dsInfoProvider, (DataSource) dataSourceObject);
        return dataSourceProvider;
    }

    /**
     * Registers a data source provider under the identity of the given configuration.
     *
     * @param config
     * @param dataSourceProvider
     */
    @VisibleForTesting
    void addDataSourceProviderToMap(DataSourceConfiguration config,  DataSourceProvider dataSourceProvider) {
        // A null config, identity or provider makes this a silent no-op. put replaces any existing
        // entry, and the assert reports that only when assertions are enabled.
        if (config != null && config.identity() != null && dataSourceProvider != null) {
            DataSourceProvider dspPutResult = dataSources.put(config.identity(), dataSourceProvider);
            assert dspPutResult == null : "DataSourceIdentity " + config.identity()
                                              + " is already present in the map.";
        }
    }

    private HikariDataSource newHikariDataSource(HikariConfig hikariConfig, DataSourceConfiguration config) {
        try {
            return new HikariDataSource(hikariConfig);
        } catch (RuntimeException e) {
            // When the pool constructor fails with an SQLException as cause, that cause is wrapped
            // like other SQL failures and tagged with the identity. Any other runtime exception is
            // rethrown unchanged.
            if (e.getCause() instanceof SQLException) {
                throw new ExceptionWrapper.Builder().sqlException((SQLException) e.getCause())
                        .identity(config.identity())
                        .build()
                        .wrap();
            }
            throw e;
        }
    }

    /**
     * @see
     * com.lanritec.platform.datastore.connection.ConnectionManager#registerListener(com.lanritec.platform.datastore.DataStoreListener)
     */
    @Override
    public void registerListener(DataStoreListener aDataStoreListener) {
        // The list is copy-on-write, so registering or removing while events are sent does not
        // disturb a dispatch already in progress. The same listener added twice is notified twice.
        dataStoreListeners.add(aDataStoreListener);
    }

    /**
     * @see
     * com.lanritec.platform.datastore.connection.ConnectionManager#removeListener(com.lanritec.platform.datastore.DataStoreListener)
     */
    @Override
    public void removeListener(DataStoreListener aDataStoreListener) {
        // Removes one occurrence; a listener that was never registered is ignored.
        dataStoreListeners.remove(aDataStoreListener);
    }

    /**
     * Notify data store listeners
     *
     * @param aEvent
     */
    void sendEventToListeners(Event aEvent) {
        // Runs on the caller's thread, in registration order. An exception from one listener stops
        // delivery to the listeners after it and propagates to the caller, for example get or
        // close.
        for (DataStoreListener listener : dataStoreListeners) {
            listener.processMessage(aEvent);
        }
    }

    /**
     * get unique the next connection ID
     *
     * @return next unique ID
     */
    private static synchronized long getNextConnectionID() {
        // Static and synchronized, so the increment and read happen together and ids are unique
        // across all managers of this class. The counter starts at -1, so the first connection
        // gets 0, then 1, 2 and so on.
        mNextConnectionID++;
        return mNextConnectionID;
    }

    @Override
    public List<DataSourceInformationBean> getConnectionInfo() {
        // Gives one bean per identity in the map, in the map's unspecified iteration order; each
        // bean comes from the information provider stored with that data source.
        List<DataSourceInformationBean> listDsInfo = new ArrayList<>();
        for (DataSourceIdentity dsIdentity : dataSources.keySet()) {
            DataSource dataSource = dataSources.get(dsIdentity).dataSource;
            listDsInfo.add(
                    dataSources
                            .get(dsIdentity)
                            .dataSourceInformationProvider()
                            .getInfo(dsIdentity, dataSource));
        }
        return listDsInfo;
    }

    @Override
    public void shutdown() {
        // Collected into a set first, so a pool registered under several identities is closed only
        // once. Data sources found by JNDI are not closed here.
        Set<HikariDataSource> dsSet = new HashSet<>();
        for (Map.Entry<DataSourceIdentity, DataSourceProvider> entry : dataSources.entrySet()) {
            DataSource ds = entry.getValue().dataSource;
            if (ds instanceof HikariDataSource) {
                dsSet.add((HikariDataSource) ds);
            }
        }
        for (HikariDataSource hikariDs : dsSet) {
            hikariDs.close();
        }
    }
}
