package com.lanritec.platform.logicaldatastore.connection;

import com.lanritec.platform.datastore.DataSourcePurpose;
import com.lanritec.platform.datastore.DataStoreListener;
import com.lanritec.platform.datastore.connection.Connection;

/**
 * Provides access to a {@code Connection} to the proper data source based on
 * the {@link DataSourcePurpose}. Consumers are responsible for releasing all
 * {@code Connection}s to the data store in order to ensure that resources
 * acquired when obtaining the {@code Connection} are properly released.
 * Connections are self-released when the JVM shuts down.
 */
public interface ConnectionBroker
{
    /**
     * Implementations hand out connections that callers must release; shutdown releases any still
     * held.
     */
    static final String VERSION = "$Id:$";

    /**
     * Access a {@code Connection} to the proper data source according to the
     * supplied criteria. If, for instance, {@link DataSourcePurpose#ARCHIVE} is
     * supplied as the purpose, then a {@code Connection} to the archive is
     * returned.
     *
     * @param dbName
     *            A logical name for the database
     * @param purpose
     *            The reason for the connection, such as archive access
     * @param fallbackPurposes
     *            Alternate reasons that can be fallen-back to, such as System
     *            Pulse requiring {@link DataSourcePurpose#TZARCHIVE}, but
     *            falling back to {@link DataSourcePurpose#ARCHIVE} if only the
     *            primary archive is present.
     * @return a JDBC {@code Connection}
     * @throws IllegalArgumentException
     *             if a data source cannot be retrieved
     */
    Connection getConnection(String dbName, DataSourcePurpose purpose, DataSourcePurpose... fallbackPurposes);

    /**
     * Register a listener to be invoked on a connection acquired or released
     * from the broker, or on an error.
     *
     * @param listener
     *            Stateless operations will be invoked on this pointcut
     */
    void registerListener(DataStoreListener listener);

    /**
     * Notification that the JVM will shutdown. Releases {@link Connection}s.
     */
    void shutdown();
}
