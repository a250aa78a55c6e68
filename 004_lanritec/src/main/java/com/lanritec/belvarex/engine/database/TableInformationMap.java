/*
 * Caches JDBC-derived column metadata for database tables in one shared map, keyed by
 * DatabaseTableImpl and guarded by a writer-preference read/write lock. Callers use get or
 * getWithConnection, which return a cached TableInformation or build one in lookupTableInfo from
 * DatabaseMetaData primary-key, column and table queries. getDBForTable and
 * getTableWithUnqualifiedName turn a table name into a DatabaseTableImpl, first by scanning the
 * cached keys and then by reading a pzPVStream row from the base table. noteDBChange,
 * noteTableChange and clear evict entries under the write lock, and dump writes the cache as CSV.
 * The metadata lookups loop and retry on connection failures only when failover is enabled and no
 * caller-held connection or transaction would be affected.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.oswego.concurrent.ReadWriteLock;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.IRegisteredInstance;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ShutdownHandlerRegistry;
import com.lanritec.belvarex.priv.database.DatabaseStateToken;
import com.lanritec.belvarex.pub.PRInterruptedException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.ConnectionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.NonexistentTableException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.concurrent.ReentrantWriterPreferenceReadWriteLock;

import java.io.PrintWriter;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Singleton cache: the constructor is private and registers each new instance with
 * ShutdownHandlerRegistry, and package code reaches the current instance through getDBTableMap.
 */
public final
class TableInformationMap
        implements IRegisteredInstance {
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: TableInformationMap.java,v 1.29 2007/04/17 10:24:51 devuser Exp $");

    /**
     * The Class object for the logger is looked up once through classForName and kept in
     * tableInformationMapClass; later reads reuse the stored value.
     */
    private static final
    LogHelper
            oLog = new LogHelper(
                    (TableInformationMap.tableInformationMapClass == null) ?
                            TableInformationMap.tableInformationMapClass = classForName("com.lanritec.belvarex.engine.database.TableInformationMap") :
                            TableInformationMap.tableInformationMapClass);
    //These constants reflect the position of information in a result returned from
    //invoking getColumns() on a DatabaseMetaData object.
    private static final
    int
            COLUMN_CATALOG = 1;
    private static final
    int
            COLUMN_SCHEMA = 2;
    private static final
    int
            COLUMN_TABLE = 3;
    private static final
    int
            COLUMN_NAME = 4;
    private static final
    int
            COLUMN_DATA_TYPE = 5;
    private static final
    int
            COLUMN_DB_TYPE_NAME = 6;
    private static final
    int
            COLUMN_SIZE = 7;
    /**
     * Position 11 of a getColumns row is the integer NULLABLE code, which lookupTableInfo compares
     * with DatabaseMetaData.columnNullable.
     */
    private static final
    int
            COLUMN_IS_NULLABLE = 11;
    private static final
    int
            COLUMN_REMARKS = 12;
    /**
     * Position 17 is the column's ordinal position within the table, which starts at 1.
     */
    private static final
    int
            COLUMN_POS = 17;

    /**
     * Current singleton; pzInitializeSelf replaces it and pzRemoveSelf sets it to null, after
     * which getDBTableMap returns null.
     */
    private static TableInformationMap oTableMap = new TableInformationMap();

    /**
     * Many readers may hold this lock together, while the writer-preference policy makes waiting
     * writers (cache fills and evictions) go before new readers.
     */
    private final ReadWriteLock mLock = new ReentrantWriterPreferenceReadWriteLock();
    /**
     * Maps each DatabaseTableImpl to its TableInformation; every read or change in this class
     * happens under mLock, except the clear in pzShutdown.
     */
    private final Map mMap = new HashMap();

    /**
     * Set by init and set back to null by pzShutdown.
     */
    private
    ConnectionManager
            mConnectionManager;

    /**
     * Registering here means every instance made by pzInitializeSelf is also known to the shutdown
     * registry.
     */
    private
    TableInformationMap() {
        ShutdownHandlerRegistry.registerSingleton(this);
    }

    /**
     * Replaces the singleton with a fresh, empty instance, so cached metadata held by the old
     * instance is no longer reachable through getDBTableMap.
     */
    public static final void pzInitializeSelf() {
        oTableMap = new TableInformationMap();
    }

    void init(ConnectionManager aConnectionManager) {
        mConnectionManager = aConnectionManager;
    }

    /**
     * Shutdown hook: drops the connection manager and empties the cache; the instance stays
     * reachable through oTableMap until pzRemoveSelf runs.
     */
    public final void pzShutdown() {
        mConnectionManager = null;
        mMap.clear();
    }

    public final void pzRemoveSelf() {
        oTableMap = null;
    }

    /**
     * Returns whatever oTableMap holds at the moment, which may be null after pzRemoveSelf.
     */
    static
    TableInformationMap getDBTableMap() {
        return oTableMap;
    }

    /**
     * Passes no explicit connection, so lookupTableInfo borrows one from aDB's connection store,
     * or from ConnectionManager when aDB is null.
     */
    TableInformation get(DatabaseTableImpl aTableName, DatabaseImpl aDB)
            throws ConfigurationException, DatabaseException {
        return get(aTableName, aDB, null);
    }

    /**
     * Uses the caller's connection for any lookup; that connection is never returned to a pool
     * here, and failures on it are not retried.
     */
    protected
    TableInformation getWithConnection(DatabaseTableImpl aTableName, DatabaseConnection aConnection)
            throws ConfigurationException, DatabaseException {
        return get(aTableName, null, aConnection);
    }

    /**
     * Double-checked fill: a read-locked probe, then an exclusive re-probe and lookup, so
     * concurrent misses for the same table query the database only once.
     */
    private
    TableInformation get(DatabaseTableImpl aTableName, DatabaseImpl aDB, DatabaseConnection aConnection)
            throws ConfigurationException, DatabaseException {
        TableInformation tableInfo = null;
        try {
            // An InterruptedException from any acquire in this method comes out as
            // PRInterruptedException.
            mLock.readLock().acquire();
            try {
                tableInfo = (TableInformation) mMap.get(aTableName);
                if (tableInfo == null) {
                    // The read lock is released before the write lock is requested, because a
                    // reader asking for the write lock would wait on itself.
                    mLock.readLock().release();

                    mLock.writeLock().acquire();
                    try {
                        //Someone else might have put the tableinfo for this table while we were waiting for the write lock
                        tableInfo = (TableInformation) mMap.get(aTableName);
                        if (tableInfo == null) {
                            // The metadata query runs while the write lock is held, so all other
                            // readers and writers of the cache wait until it ends; if it throws,
                            // nothing is put in the map.
                            tableInfo = lookupTableInfo(aTableName, aDB, aConnection);
                            mMap.put(aTableName, tableInfo);
                        }
                    }
                    finally {
                        //Downgrade back to the read lock before giving up the write lock
                        try {
                            // The read lock is taken again while the write lock is still held, so
                            // the outer finally always has a read hold to release, whether the
                            // lookup succeeded or threw.
                            mLock.readLock().acquire();
                        }
                        finally {
                            mLock.writeLock().release();
                        }
                    }
                }
            }
            finally {
                try {
                    // Releases the original read hold on a hit, or the downgraded hold on a miss;
                    // a failure here is only logged, so it never hides the method's own result or
                    // exception.
                    mLock.readLock().release();
                }
                catch (Throwable ex) {
                    oLog.warn("Error when releasing a low-level lock: " + ex.getMessage(), ex);
                }
            }
        }
        catch (InterruptedException ex) {
            // Wraps the checked interrupt as PRInterruptedException.
            throw new PRInterruptedException(ex);
        }

        return tableInfo;
    }

    /**
     * Builds TableInformation from three DatabaseMetaData queries: primary keys, then columns,
     * then tables. It returns from inside the loop on success, so the loop repeats only when a
     * retryable connection failure is caught below.
     */
    TableInformation lookupTableInfo(DatabaseTableImpl aTableName, DatabaseImpl aDB, DatabaseConnection aConnection)
            throws DatabaseException {
        //We loop here in case something goes wrong with the connection or with the information retrieved from it.
        while (true) {
            try {
                TableInformation result = null;
                // Picks the connection in this order: the caller's, then one from aDB's connection
                // store, then one from ConnectionManager. cManager stays null unless the last
                // source is used, which tells the finally block where to return it.
                DatabaseConnection dbConn = aConnection;
                ConnectionManager cManager = null;
                if (dbConn == null) {
                    if (aDB != null) dbConn = aDB.getConnectionStore().getConnection(aTableName.getDBName());
                    else {
                        cManager = ConnectionManager.getInstance();
                        dbConn = cManager.getConnection(aTableName.getDBName(), null, false);
                    }
                }
                try {
                    DatabaseInformationImpl dbInfo = DatabaseInformationMap.getDBInfoMap().get(aTableName.getDBName(), dbConn, aDB);
                    DatabaseStateToken dstInfo = dbConn.getStateToken();
                    DatabaseMetaData dbMetaData = dbConn.getMetaData();
                    // When the driver reports that it stores unquoted identifiers in upper case,
                    // the table name is upper-cased for every metadata lookup, so a name such as
                    // "pc_work" is searched as "PC_WORK".
                    boolean alwaysUpperCaseColumnNames = dbMetaData.storesUpperCaseIdentifiers();

                    //First get the PK column names.  Make a set of them so we can quickly tell which columns are keys.
                    String catalogName = ((aTableName.getCatalogName() == null) ? dbConn.getCatalog() : aTableName.getCatalogName());
                    String schemaName = (aTableName.getSchemaName() == null) ? null : aTableName.getSchemaName();
                    Set keys = new HashSet();

                    if (oLog.isDebugEnabled())
                        oLog.debug("Getting column data for catalog " + dbConn.getCatalog() + " and table " + aTableName.getFullyQualifiedTableName() + ".");

                    // Column 4 of a getPrimaryKeys row is COLUMN_NAME; these names fill the keys
                    // set that marks each key column below.
                    ResultSet rs = dbMetaData.getPrimaryKeys(catalogName, schemaName, (alwaysUpperCaseColumnNames) ? StringUtils.toUpperCase(null, aTableName.getTableName()) : aTableName.getTableName());
                    try {
                        while (rs.next())
                            keys.add(rs.getString(4));
                    }
                    finally {
                        rs.close();
                    }

                    Collection columns = new ArrayList();

                    // The "%" pattern matches every column of the table; the first result set was
                    // already closed in its finally, so reusing rs is fine.
                    rs = dbMetaData.getColumns(catalogName, schemaName, (alwaysUpperCaseColumnNames) ? StringUtils.toUpperCase(null, aTableName.getTableName()) : aTableName.getTableName(), "%");
                    try {
                        // No column rows means the table is taken not to exist, and
                        // NonexistentTableException is thrown in the else branch.
                        if (rs.next()) {
                            do {
                                String catalog = rs.getString(COLUMN_CATALOG);
                                String schema = rs.getString(COLUMN_SCHEMA);
                                String table = rs.getString(COLUMN_TABLE);
                                // The JDBC type code is read as a short, matching the DATA_TYPE
                                // column.
                                int dataType = rs.getShort(COLUMN_DATA_TYPE);
                                String columnName = rs.getString(COLUMN_NAME);
                                String dbTypeName = rs.getString(COLUMN_DB_TYPE_NAME);
                                //A blob pzPVStream column reported as OTHER is treated as a BLOB
                                if (columnName.equalsIgnoreCase("pzPVStream") && dataType == Types.OTHER && dbTypeName.equalsIgnoreCase("blob"))
                                    dataType = Types.BLOB;
                                int length = rs.getInt(COLUMN_SIZE);
                                // Only columnNullable counts as nullable; columnNoNulls and
                                // columnNullableUnknown both give false.
                                boolean nullable = (rs.getInt(COLUMN_IS_NULLABLE) == DatabaseMetaData.columnNullable);
                                String remarks = rs.getString(COLUMN_REMARKS);
                                int pos = rs.getInt(COLUMN_POS);
                                // Set lookup is exact and case sensitive, so a key is marked only
                                // when getPrimaryKeys and getColumns report the name with the same
                                // case.
                                boolean isKey = keys.contains(columnName);

                                Column column = new Column(catalog, schema, table, columnName, dstInfo, pos, dataType, dbTypeName, isKey, remarks, length, nullable);
                                columns.add(column);
                            } while (rs.next());

                            // A second lookup with a null type filter, which in JDBC means any
                            // table type, so the table's type can be recorded; no rows here also
                            // means the table is treated as nonexistent.
                            ResultSet tablesRs = dbMetaData.getTables(catalogName, schemaName,
                                    (alwaysUpperCaseColumnNames)
                                            ? StringUtils.toUpperCase(null, aTableName.getTableName())
                                            : aTableName.getTableName(),
                                    null);
                            try {
                                if (tablesRs.next()) {
                                    String tablename;
                                    // Defaults to "TABLE"; a matching row overwrites it, and the
                                    // last matching row wins.
                                    String tableType = "TABLE";
                                    do {
                                        tablename = tablesRs.getString("TABLE_NAME");
                                        // The match ignores case because the lookup may have used
                                        // the upper-cased name while aTableName keeps its own
                                        // case.
                                        if (tablename.equalsIgnoreCase(aTableName.getTableName()))
                                            tableType = tablesRs.getString("TABLE_TYPE");
                                    } while (tablesRs.next());

                                    // Whether identifiers are stored in upper case is taken from
                                    // DatabaseInformationImpl for the database, not from this
                                    // connection's metadata.
                                    result = new TableInformation(aTableName, dstInfo, columns, dbInfo.storedIdentifiersInUpperCase(), tableType);
                                    return result;
                                } else {
                                    // Same exception and message arguments as the no-columns case:
                                    // the fully qualified table name and the database name.
                                    throw new NonexistentTableException(null, "Database-NonexistentTable", new String[]{aTableName.getFullyQualifiedTableName(), aTableName.getDBName()}, 30, null, null);
                                }
                            }
                            finally {
                                tablesRs.close();
                            }
                        } else {
                            throw new NonexistentTableException(null, "Database-NonexistentTable", new String[]{aTableName.getFullyQualifiedTableName(), aTableName.getDBName()}, 30, null, null);
                        }
                    }
                    finally {
                        rs.close();
                    }
                }
                finally {
                    // A connection is given back only when this method borrowed it; a
                    // caller-supplied connection stays with the caller.
                    if (aConnection == null) {
                        if (aDB != null)
                            aDB.getConnectionStore().returnConnection(dbConn, aTableName.getDBName());
                        else if (cManager != null)
                            cManager.returnConnection(dbConn, aTableName.getDBName());
                    }
                }
            }
            catch (SQLException ex) {
                // Converts the SQLException into a DatabaseException; only results that are
                // ConnectionExceptions can lead to a retry.
                DatabaseException dbEx = ExceptionInformation.createExceptionDueToDBFailure(
                        ex,
                        30,
                        "Problem retrieving schema information for database " + aTableName.getDBName() + ", table " + aTableName.getFullyQualifiedTableName(),
                        aTableName.getDBName(),
                        null,
                        null
                );
                // Each guard that fails rethrows: the error is not connection-related, failover is
                // off for that database, the caller supplied the connection, or the thread is
                // inside a transaction that a new connection could not continue.
                if (!(dbEx instanceof ConnectionException)) throw dbEx;
                if (!ConnectionManager.isFailoverEnabledForDB(((ConnectionException) dbEx).getDBName())) throw dbEx;
                if (aConnection != null) throw dbEx;
                if (aDB != null) {
                    if (aDB.getConnectionStore().isInTransaction())
                        throw dbEx;
                }

                //Otherwise we just try again.
            }
            catch (ConnectionException ex) {
                // Same retry rules for a ConnectionException thrown directly by the connection
                // calls; if none of the guards fire, the loop starts again with a newly obtained
                // connection.
                if (!ConnectionManager.isFailoverEnabledForDB(ex.getDBName())) throw ex;
                if (aConnection != null) throw ex;
                if (aDB != null) {
                    if (aDB.getConnectionStore().isInTransaction())
                        throw ex;
                }

                //Otherwise we just try again.
            }
        }
    }

    /**
     * Finds which database holds a table known only by name. A cached key with an equal table name
     * is returned first, and the first match in HashMap order wins if several databases share the
     * name. Otherwise one row is read from the base table. A result from the base table is not
     * added to the cache.
     */
    DatabaseTableImpl getDBForTable(String aTableName, ConnectionManager aConnectionManager, PRThreadImpl aThread)
            throws DatabaseException {
        //We loop here in case something goes wrong with the connection or with the information retrieved from it.
        while (true) {
            // Built on every pass because the base table's qualified name comes from
            // aConnectionManager; it is also passed to the error conversion in the SQLException
            // handler.
            String lookupDBQuery = StringUtils.concat(0,
                    "select pzPVStream from ", aConnectionManager.getFullyQualifiedBaseTableName(),
                    " where pyTableName = ?");

            try {
                mLock.readLock().acquire();
                try {
                    // The scan compares exact table names with equals, so "PR_OTHER" does not
                    // match "pr_other".
                    Iterator tableIter = mMap.keySet().iterator();
                    while (tableIter.hasNext()) {
                        DatabaseTableImpl storage = (DatabaseTableImpl) tableIter.next();
                        if (storage.getTableName().equals(aTableName))
                            return storage;
                    }
                }
                finally {
                    mLock.readLock().release();
                }

                //if we reach here, we didn't get it out of the map and
                //need to see what we got from the base table.
                DatabaseConnection connection = null;

                DatabasePreparedStatement stmt = null;
                DatabaseResultSet results = null;
                {
                    // Connections come from the calling thread's own connection store, so the
                    // transaction check in the handlers below looks at that same store.
                    ThreadConnectionStore connectionStore = (((DatabaseImpl) aThread.getDatabase())).getConnectionStore();
                    try {
                        // The connection is taken before the pr_other shortcut, so that result can
                        // carry the base connection's state token; the finally block still returns
                        // the connection.
                        connection = connectionStore.getConnection(ConnectionManager.getBaseDBName());
                        //pr_other always lives in the BelvaRex database
                        if ("pr_other".equals(aTableName))
                            return new DatabaseTableImpl("BelvaRex", null, null, "pr_other", connection.getBelvaRexStateToken());

                        // The query reads pzPVStream from the base table; setMaxRows(1) limits the
                        // read to a single row even if several rows share the table name.
                        stmt = connection.prepareStatement(lookupDBQuery, "Data-Admin-DB-Table", "select", aConnectionManager.getFullyQualifiedBaseTableName());
                        stmt.setString(1, aTableName);
                        stmt.setMaxRows(1);

                        results = stmt.executeQuery();
                        if (results.next()) {
                            int streamType = results.getMetaData().getColumnType(1);
                            // The column type of pzPVStream is read from the result metadata, so
                            // the stream can be decoded into a clipboard page whatever SQL type
                            // stores it.
                            ClipboardPage dbPage = (ClipboardPage) PageDatabaseMapper.populatePageOrStringMapFromStreamColumn(results, 1, streamType,
                                    false, false, false, "Data-Admin-DB-Table");
                            return new DatabaseTableImpl(dbPage, connection.getBelvaRexStateToken());
                        } else
                            throw new ConfigurationException("there is no Data-Admin-DB-Table referring to table \"" + aTableName + "\" in the system");
                    }
                    finally {
                        // Cleanup is nested: results can only be set after stmt, and stmt only
                        // after connection, so each null check covers the ones inside it. Close
                        // errors are logged, not thrown, so the connection is always returned.
                        if (connection != null) {
                            if (stmt != null) {
                                if (results != null) {
                                    try {
                                        results.close();
                                    }
                                    catch (SQLException ex) {
                                        oLog.warn("Problem closing a result set: " + ex.getMessage(), ex);
                                    }
                                }
                                try {
                                    stmt.close();
                                }
                                catch (SQLException ex) {
                                    oLog.warn("Problem closing a statement after saving an instance: " + ex.getMessage(), ex);
                                }
                            }
                            connectionStore.returnConnection(connection, ConnectionManager.getBaseDBName());
                        }
                    }
                }
            }
            catch (SQLException ex) {
                DatabaseException dbEx = ExceptionInformation.createExceptionDueToDBFailure(
                        ex,
                        30,
                        "Problem trying to figure out what database table " + aTableName + " lives in",
                        ConnectionManager.getBaseDBName(),
                        lookupDBQuery,
                        new String[]{aTableName}
                );
                // Retry guards match lookupTableInfo's, except that there is no caller-supplied
                // connection; the transaction check is on the thread's connection store.
                if (!(dbEx instanceof ConnectionException)) throw dbEx;
                if (!ConnectionManager.isFailoverEnabledForDB(((ConnectionException) dbEx).getDBName())) throw dbEx;
                if (((DatabaseImpl) aThread.getDatabase()).getConnectionStore().isInTransaction())
                    throw dbEx;

                //Otherwise we just try again.
            }
            catch (ConnectionException ex) {
                if (!ConnectionManager.isFailoverEnabledForDB(ex.getDBName())) throw ex;
                if (((DatabaseImpl) aThread.getDatabase()).getConnectionStore().isInTransaction())
                    throw ex;

                //Otherwise we just try again.
            }
            catch (InterruptedException ex) {
                throw new PRInterruptedException(ex);
            }
        }
    }

    /**
     * Like getDBForTable, but both the database name and the table name must match, in the cache
     * scan and in the base table query; a miss in both raises NonexistentTableException, with the
     * table name given before the database name.
     */
    DatabaseTableImpl getTableWithUnqualifiedName(String aDBName, String aTableName, ConnectionManager aConnectionManager,
                                                  PRThreadImpl aThread)
            throws DatabaseException {
        //We loop here in case something goes wrong with the connection or with the information retrieved from it.
        while (true) {
            // Two parameters here: the database name is bound first, then the table name.
            String lookupDBQuery = StringUtils.concat(0,
                    "select pzPVStream from ", aConnectionManager.getFullyQualifiedBaseTableName(),
                    " where pyDatabaseName = ? and pyTableName = ?");

            try {
                mLock.readLock().acquire();
                try {
                    Iterator tableIter = mMap.keySet().iterator();
                    while (tableIter.hasNext()) {
                        DatabaseTableImpl storage = (DatabaseTableImpl) tableIter.next();
                        // Exact, case-sensitive comparison of both names against each cached key.
                        if (storage.getDBName().equals(aDBName)) {
                            if (storage.getTableName().equals(aTableName))
                                return storage;
                        }
                    }
                }
                finally {
                    mLock.readLock().release();
                }

                //if we reach here, we didn't get it out of the map and
                //need to see what we got from the base table.
                DatabaseConnection connection = null;

                DatabasePreparedStatement stmt = null;
                DatabaseResultSet results = null;
                {
                    ThreadConnectionStore connectionStore = (((DatabaseImpl) aThread.getDatabase())).getConnectionStore();
                    try {
                        connection = connectionStore.getConnection(ConnectionManager.getBaseDBName());

                        stmt = connection.prepareStatement(lookupDBQuery, "Data-Admin-DB-Table", "select", aConnectionManager.getFullyQualifiedBaseTableName());
                        stmt.setString(1, aDBName);
                        stmt.setString(2, aTableName);
                        // Limits the read to one row, as in getDBForTable.
                        stmt.setMaxRows(1);

                        results = stmt.executeQuery();
                        if (results.next()) {
                            int streamType = results.getMetaData().getColumnType(1);
                            ClipboardPage dbPage = (ClipboardPage) PageDatabaseMapper.populatePageOrStringMapFromStreamColumn(results, 1, streamType,
                                    false, false, false, "Data-Admin-DB-Table");
                            return new DatabaseTableImpl(dbPage, connection.getBelvaRexStateToken());
                        } else
                            throw new NonexistentTableException(null, "Database-NonexistentTable", new String[]{aTableName, aDBName},
                                    30, null, null);
                    }
                    finally {
                        // The same nested cleanup as getDBForTable: close errors are only logged,
                        // and the connection always goes back under the base database name.
                        if (connection != null) {
                            if (stmt != null) {
                                if (results != null) {
                                    try {
                                        results.close();
                                    }
                                    catch (SQLException ex) {
                                        oLog.warn("Problem closing a result set: " + ex.getMessage(), ex);
                                    }
                                }
                                try {
                                    stmt.close();
                                }
                                catch (SQLException ex) {
                                    oLog.warn("Problem closing a statement after saving an instance: " + ex.getMessage(), ex);
                                }
                            }
                            connectionStore.returnConnection(connection, ConnectionManager.getBaseDBName());
                        }
                    }
                }
            }
            catch (SQLException ex) {
                DatabaseException dbEx = ExceptionInformation.createExceptionDueToDBFailure(
                        ex,
                        30,
                        "Problem trying to figure out what database table " + aTableName + " lives in",
                        ConnectionManager.getBaseDBName(),
                        lookupDBQuery,
                        new String[]{aDBName, aTableName}
                );
                // Retry only for connection failures with failover enabled and no open transaction
                // on the thread's store; any other failure leaves the loop by throwing.
                if (!(dbEx instanceof ConnectionException)) throw dbEx;
                if (!ConnectionManager.isFailoverEnabledForDB(((ConnectionException) dbEx).getDBName())) throw dbEx;
                if (((DatabaseImpl) aThread.getDatabase()).getConnectionStore().isInTransaction())
                    throw dbEx;

                //Otherwise we just try again.
            }
            catch (ConnectionException ex) {
                if (!ConnectionManager.isFailoverEnabledForDB(ex.getDBName())) throw ex;
                if (((DatabaseImpl) aThread.getDatabase()).getConnectionStore().isInTransaction())
                    throw ex;

                //Otherwise we just try again.
            }
            catch (InterruptedException ex) {
                throw new PRInterruptedException(ex);
            }
        }
    }

    /**
     * Evicts every cached entry whose key has the given database name, so the next get for those
     * tables queries the metadata again. Removal goes through the iterator, which is how a HashMap
     * allows removal during iteration.
     */
    void noteDBChange(String aDBName) {
        try {
            mLock.writeLock().acquire();
            try {
                Iterator entryIter = mMap.entrySet().iterator();
                while (entryIter.hasNext()) {
                    Map.Entry entry = (Map.Entry) entryIter.next();
                    DatabaseTableImpl dbTable = (DatabaseTableImpl) entry.getKey();
                    if (dbTable.getDBName().equals(aDBName))
                        entryIter.remove();
                }
            }
            finally {
                mLock.writeLock().release();
            }
        }
        catch (InterruptedException ex) {
            throw new PRInterruptedException(ex);
        }
    }

    /**
     * Evicts the single entry for this table; if the table is not cached, the map does not change.
     */
    void noteTableChange(DatabaseTableImpl aTable) {
        try {
            mLock.writeLock().acquire();
            try {
                mMap.remove(aTable);
            }
            finally {
                mLock.writeLock().release();
            }
        }
        catch (InterruptedException ex) {
            throw new PRInterruptedException(ex);
        }
    }

    //Writes the cached table information as CSV, one line per column.
    void dump(PrintWriter aWriter) {
        // The header names 16 fields: 9 describing the table, written by dumpTableFields, and 7
        // describing one column, written by dumpTableInfo.
        aWriter.print("Database,Catalog,Schema,Table,Table Type,Has pzPVStream?,Type of pzPVStream,Case Insensitive Column Names?,Deleted Column?,Column,Column JDBC Type,Column Vendor Type,Column Length,Column Nullable?,Column Key?,Column Description\n"); //NON-NLS

        try {
            // The read lock is held while the whole cache is written, so evictions and new entries
            // wait until the dump finishes.
            mLock.readLock().acquire();
            try {
                Iterator entryIter = mMap.entrySet().iterator();
                while (entryIter.hasNext()) {
                    Map.Entry entry = (Map.Entry) entryIter.next();
                    DatabaseTableImpl table = (DatabaseTableImpl) entry.getKey();
                    TableInformation info = (TableInformation) entry.getValue();

                    dumpTableInfo(aWriter, table, info);
                }
            }
            finally {
                mLock.readLock().release();
            }
        }
        catch (InterruptedException ex) {
            throw new PRInterruptedException(ex);
        }
    }

    /**
     * Writes one line per column, repeating the 9 table fields at the start of each line. For
     * example, a table with three columns gives three lines, while a table with no columns gives
     * one line that has only the table fields.
     */
    private void dumpTableInfo(PrintWriter aWriter, DatabaseTableImpl aTable, TableInformation aInfo) {
        Collection columns = aInfo.getColumnList();

        if (columns.size() == 0) {
            dumpTableFields(aWriter, aTable, aInfo);
            // That line ends with the trailing comma from dumpTableFields, leaving the column
            // fields empty.
            aWriter.print("\n");
        } else {
            Iterator columnIter = columns.iterator();
            while (columnIter.hasNext()) {
                dumpTableFields(aWriter, aTable, aInfo);

                Column column = (Column) columnIter.next();
                aWriter.print(column.getName());
                aWriter.print(",");
                // The JDBC type code is written as the name that DatabaseTableImpl.getJavaTypeName
                // returns for it.
                aWriter.print(DatabaseTableImpl.getJavaTypeName(column.getType()));
                aWriter.print(",");
                // Only the vendor type name and the description are CSV-escaped here; the column
                // name, length and flags are printed as they are.
                StringUtils.writeEscapedCSVEntry(column.getDBTypeName(), aWriter);
                aWriter.print(",");
                aWriter.print(column.getLength());
                aWriter.print(",");
                aWriter.print(column.isNullable());
                aWriter.print(",");
                aWriter.print(column.isKey());
                aWriter.print(",");
                StringUtils.writeEscapedCSVEntry(column.getDescr(), aWriter);
                aWriter.print("\n");
            }
        }
    }

    /**
     * Writes the 9 table-level fields, each followed by a comma, so the caller can add the column
     * fields straight after. The catalog and schema are escaped; the other values are printed as
     * they are.
     */
    private void dumpTableFields(PrintWriter aWriter, DatabaseTableImpl aTable, TableInformation aInfo) {
        aWriter.print(aTable.getDBName());
        aWriter.print(",");
        StringUtils.writeEscapedCSVEntry(aTable.getCatalogName(), aWriter);
        aWriter.print(",");
        StringUtils.writeEscapedCSVEntry(aTable.getSchemaName(), aWriter);
        aWriter.print(",");
        aWriter.print(aTable.getTableName());
        aWriter.print(",");
        aWriter.print(aTable.getTableType());
        aWriter.print(",");
        aWriter.print(aInfo.hasStream());
        aWriter.print(",");
        // With no stream column the type field stays empty; if the type code has no known name,
        // "<unknown>" is written instead.
        if (aInfo.hasStream()) {
            String streamType = DatabaseTableImpl.getJavaTypeName(aInfo.getStreamType());
            aWriter.print((streamType == null) ? "<unknown>" : streamType);
        }
        aWriter.print(",");
        aWriter.print(aInfo.storesColumnNamesInUpperCase());
        aWriter.print(",");
        aWriter.print(aInfo.hasDeletedColumn());
        aWriter.print(",");
    }

    /**
     * Empties the whole cache under the write lock, so concurrent get calls see either the old
     * entries or an empty map.
     */
    public void clear() {
        try {
            mLock.writeLock().acquire();
            try {
                mMap.clear();
            }
            finally {
                mLock.writeLock().release();
            }
        }
        catch (InterruptedException ex) {
            throw new PRInterruptedException(ex);
        }
    }


    /**
     * Filled the first time oLog is set up, and read again by the same check.
     */
    static Class tableInformationMapClass;

    /**
     * A missing class is reported as NoClassDefFoundError, an Error, so the static logger setup
     * needs no checked exception handling.
     */
    static
    Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
