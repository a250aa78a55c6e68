package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.BadDatabaseDefinitionException;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * The interface representing an object that keeps track of connection state for
 * the entire system. The object is responsible for two primary tasks:
 * <ol>
 * <li>the ability to keep track of all open database connections</li>
 * <li>the ability to perform a "cleanup" operation when a block of processing
 * completes in order to verify that a thread has not lost some connections
 * (even though those connections have been returned to the pool)</li>
 * </ol>
 * <br>
 * It is assumed that all database connections established within BelvaRex are
 * accessed using this object, thereby allowing only one location matching
 * leased connections with the thread lease objects.
 *
 * # Implementation Notes #
 *
 * After the processing of a system pulse is finished, or after a rule has been
 * checked in, saved, etc... then RULSYSTEM could call
 * cleanupConnectionsForThread() to clean up any connections open to the
 * database.
 * <p>
 * <strong>Lifetime</strong> The connection manager is normally created and
 * configured at startup, then remains active for the lifetime of the RULSYSTEM
 * container.
 *
 * # Holds #
 *
 * Each connection has a Hold placed on it at the time the connection is leased.
 * This holds is maintained until the connection is returned, or is forcibly
 * cleared. The purpose of the hold is to ensure that no other thread can
 * accidentally pick up a pointer to the connection at the same time.
 *
 */

public interface ConnectionManager {

    /**
     * Registering the revision string happens as a side effect of initializing this interface.
     */
    public static final String VERSION = ModuleVersion.register("$Id: ConnectionManager.java 190652 2016-05-03 18:31:35Z DevB $"); //$NON-NLS-1$

    /**
     * Receive a system event, and process it.
     */
    public void onEvent(Object someEvent);

    /**
     * Return true if failover support is enabled
     */
    public boolean isFailoverSupportEnabled();

    /**
     * Returns the various ways in which database drivers may be connected to. A
     * driver may appear multiple times in this collection if multiple
     * configuration options are given for that driver to manage multiple
     * databases.
     *
     * @return a collection of entries of the form: ["driver#URL#user",
     *         "myDB,yourDB", "driver#url#user", "aDB,aCopyDB"]
     */
    public Collection getDBDrivers();

    /**
     * Return the number of current managed connections. Returns a value of less
     * than zero if this information is not available.
     */
    public int getManagedConnectionCount();

    /**
     * Return the number of connections managed by the connection manager for a
     * given database. This number is a total of both reserved and pooled
     * connections for the database. Returns a value of less than zero if this
     * information is not available.
     *
     * @param  dbName
     * @return
     */
    public int getManagedConnectionCountForDB(String dbName);

    /**
     * Return information about the given active connections managed by the
     * connection manager for a given database.
     *
     * @return null if the connection manager does not maintain information on
     *         connections.
     */
    public Collection getManagedConnectionsForDB(String dbName);

    /**
     * Return the database connection that is currently in use, or an indication
     * that no such connection in use.
     *
     * @return a ConnectionInformation object containing information about a
     *         given connection, or null if no such connection is found.
     */
    public ConnectionInformation findConnection(String dbName, String connectionID);

    /**
     * Return a database connection to use for a given database, or null if no
     * more connections are available. If this object is not currently able to
     * establish any more connections then the ConnectionResources that are
     * currently leased out <strong>must not</strong> be synchronized in order
     * to perform the check (i.e. the Database or DBSession object which would
     * "own" the resources).
     * <p>
     * The returned DatabaseConnection must <strong>not</strong> be synchronized,
     * as it is necessary to unlock the connection to allow a different thread
     * to release it.
     * <p>
     * <strong>Deadlocking</strong> This same object must not be used to obtain
     * a connection, and perform operations on that connection at the same time.
     * Deadlocking will result.
     * <p>The reservedConnection should only be used on system start up.
     *
     * @param  dbName                The name of the database the caller would
     *                               like to connect to.
     * @param  thread                The unique ID of the caller to the
     *                               connection manager. The thread model of the
     *                               ConnectionManager is used to restrict the
     *                               number of threads able to start connections
     *                               at one time.
     * @param  reservedConnectionOnly
     * @return the connection to be used, synchronized for exclusive access by
     *         the thread.
     */
    @Deprecated
    public DatabaseConnection getConnection(String dbName, IPRThread thread, boolean reservedConnectionOnly)
        throws DatabaseException;

    /**
     * Notify that the database connection can be reused.
     *
     * @param  someConnection
     */
    public void returnConnection(Object someConnection);

    /**
     * Completely unregister a single database from the connection manager.
     * Called as well by the classmap in response to a call to the classmap's
     * dispose method.
     */
    public void unregisterDB(String dbName);

    /**
     * Blindly clear out any/all connections to the referenced database in order
     * to force re-connections to be made. It is assumed that the database has
     * been shut down and brought back up while the application server has
     * remained running.
     * <p>
     * <strong>Note</strong> : This code only works for non-JNDI connections.
     * JNDI connections are not stopped.
     * <p>
     * <strong>Warning</strong>: This method will, at a very low level, stop
     * connections directly.
     *
     * @param dbName
     */
    public void removeConnectionsForDB(String dbName);

    /**
     * Clean up any connections still held by the given thread.
     */
    public void cleanupConnectionsForThread(IPRThread thread);

    /**
     * Clean up any connections to the given database still held by the given
     * thread.
     */
    public void cleanupConnectionsForThread(String dbName, IPRThread thread);

    /**
     * Set up a new connection map so that a requestor may start connecting to a
     * separate map. This implies that the database and associated
     * DatabaseConfiguration/EngineDatabase pairs are already set up so that
     * table information is available for a given, given database name.
     * <p>
     * At the time of this call, the caller should have made the class map ready
     * to communicate to a different database. When this method completes, all
     * connections will be to the new database. All changes to the database will
     * be deferred to be made against the new connections; however caution
     * should be observed in order to confirm that the caller does not allow ANY
     * data changes to take place against the 'old' database down through the
     * end of the transaction.
     * <p>
     * registerDB() may be called after an application cluster node has left a
     * cluster and therefore has full ownership of its own database. During this
     * time other nodes may have been adding or removing classes from their own
     * databases. Because of this, no assumptions should be made that a given
     * class is not already in the class map for the call.
     */
    public void registerDB(ClipboardPage connectionPage, IPRThread thread)
        throws ConfigurationException;

    /**
     * Get the name of the base table.
     *
     * @return
     */
    public String getBaseTableName();

    /**
     * Get the base table name fully qualified with catalog and schema names; but
     * only if the fully qualified name is different from the base table name.
     */
    public String getFullyQualifiedBaseTableName() throws DatabaseException;

    /**
     * Get the name of the base table catalog.
     *
     * @return
     */
    public String getBaseTableCatalog();

    /**
     * Get the name of the base table schema.
     *
     * @return
     */
    public String getBaseTableSchema() throws DatabaseException;

    /**
     * Get the name of the DB that the base table will be read from.
     *
     * @return
     */
    public String getBaseDBName();

    /**
     * Get the name of the data db pointer if it is set.
     *
     * @return
     */
    public String getBaseDataDBName();

    /**
     * Get the name of the report db pointer if it is set.
     *
     * @return
     */
    public String getBaseReportDBName();

    /**
     * Get the name of the database that the other table lives in. Returns null
     * if there is no other table.
     *
     * @return
     */
    public String getOtherDBName();

    /**
     * Get the name of the other table to read from.
     *
     * @return the table name.
     */
    public String getOtherTableName();

    /**
     * Get the schema for the other table.
     *
     * @return the schema name.
     */
    public String getOtherTableSchema();

    /**
     * Get the catalog for the other table.
     *
     * @return the catalog name.
     */
    public String getOtherTableCatalog();

    /**
     * Return the configuration of a given database. This method will block
     * until version information is loaded.
     *
     * @param  dbName
     * @return
     * @throws BadDatabaseDefinitionException
     */
    @Deprecated
    public DatabaseConfiguration getDBConfig(String dbName)
        throws BadDatabaseDefinitionException;

    /**
     * Get a list of the database names
     *
     * @return
     */
    public ArrayList getDatabaseNames();

    /**
     * Gets a DatabaseInformation snapshot object for the indicated database.
     * This will have information about all tables, views and synonyms of the
     * DB, and information about its constraints.  Data from several other JDBC
     * system calls will also be included (like "getSQLKeywords()").  See
     * DatabaseInformation interface for full description.
     *
     * @param  dbName          the name of the database.  Obtained from the
     *                         getDatabaseNames() API method.
     * @return                 a DatabaseInformation object, a snapshot of
     *                         information about the database in the JDBC
     *                         driver.
     * @throws DatabaseException
     */
    public DatabaseInformation getDBMetaInfo(String dbName)
        throws DatabaseException;

    /**
     * A way to rebuild the class map, or part of it, in a normal fashion. This
     * functions much like makeClassMap() would called early in the
     * initialization space, and, in fact, will call the same method.
     *
     * @param  requestor   the requestor object
     * @param  aClassName  the top-level class of the class map
     * @param  cacheFlag   whether to cache the result in the system class map
     * @param  options     a set of options used to describe the makeClassMap
     *                     call.
     * @param  dbName      the database from which to generate the class map; if
     *                     this is null than the base database is used.
     * @return             the new class map
     */
    public Object rebuildClassMap(IPRRequestor requestor, Object aClassName,
            Object cacheFlag, Object[] options, Map dbName);

    /**
     * Return any SQL exception that caused a JNDI source to be terminated.
     *
     * @param  dbName
     * @return the exception that caused a JNDI source to be terminated
     */
    public SQLException getFailoverCause(String dbName);

    /**
     * For performance reason, we should know the default schema for a DB so
     * that we don't have to execute a meta-data query each time we need the
     * schema
     *
     * @param  dbName
     * @return
     */
    public String getDefaultSchema(String dbName);

    /** Get the name of the base schema user specified for the DB. Returns null
     * if there is no schema user specified under the general (non-operational)
     * connection settings.
     * @return the name of the schema user
     */

    public String getBaseSchemaUser() throws DatabaseException;

    /** Get the name of the administrative schema user specified for the DB.
     * Returns null if there is no admin schema user specified under the
     * administrative connection settings.
     * @return the name of the admin schema user
     */
    public String getAdminSchemaUser() throws DatabaseException;

    /**
     * Determines whether the pegaCurrentSchema needs to be overridden or not, based on the 'alwaysUseCurrentUser'
     * in connection.properties, the DB type and the 'Set the current user to ...' checked on the connection page.
     *
     * @return true if the pegaCurrentSchema property needs to be overridden as PUBLIC.
     *         false if the default pegaCurrentSchema property value should be used.
     */
    public boolean canOverridePegaCurrentSchema() throws BadDatabaseDefinitionException;

}
