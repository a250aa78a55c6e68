/*
 * Keeps a virtual file system in one database table, found through the class map for the
 * configured class name. Each file or directory is one row keyed by its normalized absolute path,
 * with its parent path, name, three timestamps, a directory flag, a size and a content column.
 * Every database operation follows one pattern: call DataStoreUtils.validateMT, borrow a
 * connection from the engine's connection broker, fill one SQL template with the fully qualified
 * table name, prepare it tagged with the class and operation kind, bind, execute, then close the
 * statement and return the connection in nested finally blocks. The content column is written
 * differently for PostgreSQL, Oracle and other products. The streaming accessors give this object
 * to the stream and file-cache types, but only when the class definition enables streaming.
 */
package com.lanritec.belvarex.data.internal.file;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.internal.store.ConnectionBroker;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DataStorePreparedStatement;
import com.lanritec.belvarex.data.internal.store.DataStoreResultSet;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaClassDefinition;
import com.lanritec.belvarex.priv.storage.FileStorage;
import com.lanritec.belvarex.priv.storage.FileStorageException;
import com.lanritec.belvarex.priv.storage.IFile;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.SneakyThrows;

import org.postgresql.PGConnection;
import org.postgresql.largeobject.LargeObjectManager;

public class DataStoreStorage implements FileStorage {
    /**
     * Set once at class load from ModuleVersion.register; this class does not read it again.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(DataStoreStorage.class);
    /**
     * The %s is filled with the fully qualified table name through String.format. The twelve
     * placeholders bind in column order: handle, instance name, class, absolute name, parent path,
     * name, three timestamps, directory flag as text, size, content. createFile and
     * createDirectory both use it.
     */
    private static final String SQL_INSERT_FILE = "insert into "
            + "%s (pzInsKey, pxInsName, pxObjClass, pxAbsoluteName, pxPath, pxName, "
            + "pxUpdateDateTime, pxSaveDateTime, pxCommitDateTime, pxIsDir, pxSize, pzContent) "
            + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * pxIsDir holds the text "true" or "false", so isDirectory parses the column as a string.
     */
    private static final String SQL_CHECK_ISDIR = "select pxIsDir from %s where " +
            "pxAbsoluteName = ?";

    /**
     * Removes only the row whose absolute name matches exactly; rows whose pxPath lies under that
     * name are left in place.
     */
    private static final String SQL_DELETE_FILE = "delete from %s where pxAbsoluteName = ?";
    /**
     * count(*) always yields exactly one row, so fileExists reads it without checking whether
     * next() found a row.
     */
    private static final String SQL_EXISTS_FILE = "select count(*) from %s where pxAbsoluteName = ?";
    private static final String SQL_LSTMOD_FILE = "select pxUpdateDateTime from %s where pxAbsoluteName = ?";
    private static final String SQL_SET_LSTMOD_FILE = "update %s set pxUpdateDateTime = ? where pxAbsoluteName = ?";
    /**
     * Parameter 9 is the old absolute name and parameters 1 to 8 are the new values. pxIsDir,
     * pxSize and pzContent are not in the SET list, so they carry over unchanged.
     */
    private static final String SQL_RENAME_FILE = "update %s set pzInsKey = ?, pxInsName = ?, pxUpdateDateTime = ?, "
            + "pxSaveDateTime = ?, pxCommitDateTime = ?, pxPath = ?, pxName = ?, pxAbsoluteName = ? "
            + "where pxAbsoluteName = ?";
    private static final String SQL_SIZE_FILE = "select pxSize from %s where pxAbsoluteName = ?";
    /**
     * Matches pxPath exactly, so only direct children of the given directory are returned, never
     * deeper descendants.
     */
    private static final String SQL_LIST_FILE = "select pxAbsoluteName from %s where pxPath = ?";
    /**
     * Only read on PostgreSQL, where the column value is taken as a long and handled as a
     * large-object OID.
     */
    private static final String SQL_CONTENT = "select pzContent from %s where pxAbsoluteName = ?";

    /**
     * Resolved through the engine class map to find the table, the streaming flag and the class
     * definition for instance names; it is also written into pxObjClass and passed when preparing
     * each statement.
     */
    private final String pegaClass;
    /**
     * Starts null and is filled by the first getTable call, then reused by every later call.
     */
    private DatabaseTable table;
    /**
     * Only passed on to DataStoreFileImplCache in getFile.
     */
    private final String urlPrefix;

    /**
     * Does no database work; the table and connections are looked up on first use.
     */
    public DataStoreStorage(String pegaClass, String urlPrefix) {
        this.pegaClass = pegaClass;
        this.urlPrefix = urlPrefix;
    }

    /**
     * @return Get the table associated with pegaClass
     * @throws DatabaseException
     */
    DatabaseTable getTable() throws DatabaseException {
        // The lookup happens only while the field is null, so after the first success this
        // instance keeps using the same DatabaseTable object.
        if (table == null) {
            table = PREngineProvider.getData().getClassMap().getDef(pegaClass).getTable();
        }
        return table;
    }

    private IPRThread getThread() {
        // The broker takes an IPRThread, so the current thread context is cast; a context of
        // another type would fail here with ClassCastException.
        return (IPRThread) ThreadContainer.get();
    }

    /**
     * Get's a DataStoreConnection from the connection broker.
     * 
     * @return DataStoreConnection from the connection broker.
     * @throws DatabaseException
     */
    DataStoreConnection getConnection() throws DatabaseException {
        // The database name comes from the cached table, so the table is resolved before a
        // connection is borrowed. Each caller must give the connection back in a finally block,
        // through returnConnection or the broker directly.
        return getConnectionBroker().getDataStoreConnection(getTable().getDBName(), getThread(), false);
    }

    private ConnectionBroker getConnectionBroker() throws DatabaseException {
        // Fetched from the engine data on every call rather than kept in a field.
        return (ConnectionBroker) PREngineProvider.getData().getConnectionBroker();
    }

    /**
     * Returns the connection to the connection broker.
     * 
     * @param connection
     * @throws DatabaseException
     */
    void returnConnection(DataStoreConnection connection) throws DatabaseException {
        getConnectionBroker().returnConnection(connection);
    }

    private DatabasePreparedStatementImpl prepareStatement(
            DataStoreConnection connection, String sql, String op) throws SQLException, DatabaseException {
        // The statement is tagged with the class name, the operation kind and the table name, and
        // cast to the implementation type that the callers bind through.
        return (DatabasePreparedStatementImpl) connection.prepareDataStoreStatement(sql, pegaClass, op, getTable()
                .getTableName(), null);
    }

    /**
     * @param path absolute path which starts with a slash (‘/’), can use backslashes (‘\’).
     * @return is directory?
     * @throws FileStorageException
     */
    @SneakyThrows
    public boolean isDirectory(String path) throws FileStorageException {
        // Every operation that reaches the database here begins with this call.
        DataStoreUtils.validateMT();
        // The root is answered without a query, so the root needs no row of its own.
        if (FileName.isRootDirectory(path))
            return true; // always true for root dir

        try {
            DataStoreConnection conn = getConnection();
            try {
                String sql = String.format(SQL_CHECK_ISDIR, getTable().getFullyQualifiedTableName());
                @SuppressWarnings("resource") // stmt is closed in finally
                DataStorePreparedStatement stmt = prepareStatement(conn, sql, DatabasePreparedStatementImpl.sSQLSelect);
                try {
                    // The trailing slash is removed and the slashes normalized so that a path such
                    // as "/a/b/" matches the stored key "/a/b".
                    stmt.setString(1, FileName.normalizeSlashes(FileName.removeTrailingSlash(path)));
                    // try with resources so we won't lose exceptions
                    try (DataStoreResultSet result = stmt.executeDataStoreQuery()) {
                        // With no matching row the result stays false, so a missing path reports
                        // as not a directory.
                        boolean isDir = false;
                        if (result.next()) {
                            String isDirStr = result.getString(1);
                            // Boolean.valueOf yields true only for "true" in any letter case; null
                            // or any other text gives false.
                            isDir = Boolean.valueOf(isDirStr);
                        }

                        return isDir;
                    }
                } finally {
                    // Try-with-resources closes the result set first, then this finally closes the
                    // statement, then the outer finally returns the connection: result set,
                    // statement, connection.
                    stmt.close();
                }
            } finally {
                returnConnection(conn);
            }
        } catch (DatabaseException | SQLException e) {
            // Both failure types are wrapped, so callers only see FileStorageException, apart from
            // anything thrown through @SneakyThrows.
            throw new FileStorageException("Error querying directory state", e);
        }
    }

    /**
     * Create an empty file.
     * 
     * @param absoluteName absolute path which starts with a slash (‘/’), can use backslashes (‘\’).
     * @throws FileStorageException
     */
    protected void createFile(String absoluteName) throws FileStorageException {
        DataStoreUtils.validateMT();
        // The parent path is taken from the normalized name, so it is computed in the same way as
        // the key stored in pxAbsoluteName.
        absoluteName = FileName.normalizeSlashes(absoluteName);
        final String path = FileName.path(absoluteName);
        try {
            final DataStoreConnection conn = getConnection();
            try {
                // Auto-commit is turned off so the insert is committed explicitly. Any failure is
                // rolled back below, and auto-commit is restored before the connection goes back
                // to the broker.
                conn.setAutoCommit(false);

                try {
                    String sql = String.format(SQL_INSERT_FILE, getTable().getFullyQualifiedTableName());
                    @SuppressWarnings("resource") // stmt is closed in the outer finally
                    final DatabasePreparedStatementImpl stmt = prepareStatement(conn, sql,
                            DatabasePreparedStatementImpl.sSQLInsert);
                    // The property map is built with the directory flag false, and the handle and
                    // instance name are derived from it; either helper returns null on failure and
                    // only logs, so a null can be bound into the row.
                    StringMap instance = getAsMap(absoluteName, FileName.name(absoluteName),
                            FileName.path(absoluteName), false);
                    String insName = getInsName(instance);
                    String handle = getHandle(instance);
                    try {
                        // try with resources so we won't lose exceptions
                        try (InputStream empty = empty()) {
                            absoluteName = FileName.normalizeSlashes(absoluteName);
                            stmt.setString(1, handle);
                            stmt.setString(2, insName);
                            stmt.setString(3, pegaClass);
                            stmt.setString(4, absoluteName);
                            stmt.setString(5, path);
                            stmt.setString(6, FileName.name(absoluteName));
                            // One timestamp is shared by the update, save and commit columns, so a
                            // new file starts with all three equal.
                            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                            stmt.setTimestamp(7, timestamp);
                            stmt.setTimestamp(8, timestamp);
                            stmt.setTimestamp(9, timestamp);
                            stmt.setString(10, Boolean.FALSE.toString());
                            // A new file has size 0 and the directory flag "false";
                            // createDirectory uses -1 and "true" instead.
                            stmt.setLong(11, 0L);

                            // PostgreSQL gets the empty stream through setBlob, Oracle gets an
                            // empty Blob from EmptyOracleBlobFactory, and any other product gets a
                            // zero-length binary stream.
                            if (isPostgres(conn)) {
                                stmt.setBlob(12, empty);
                            } else if (isOracle(conn)) {
                                stmt.setBlob(12, emptyBlob());
                            } else {
                                stmt.setBinaryStream(12, empty, 0);
                            }
                            int updateCount = stmt.executeUpdate();
                            // Any count other than exactly one row is a failure. The
                            // FileStorageException is caught by the catch (Exception) below, which
                            // rolls back and rethrows it.
                            if (updateCount != 1)
                                throw new FileStorageException("Database write failed for " + absoluteName);
                            conn.commit();
                        }
                    } finally {
                        stmt.close();
                    }
                } catch (Exception e) {
                    try {
                        conn.rollback();
                    } catch (SQLException ex) {
                        oLog.debug(ex, "Could not rollback transaction for file %s", path);
                    }
                    // The precise rethrow keeps the original type, so a FileStorageException
                    // passes the outer catch unwrapped, while IOException, DatabaseException and
                    // SQLException are wrapped there.
                    throw e;
                } finally {
                    try {
                        // This runs on success and on failure, so the broker always gets the
                        // connection back with auto-commit switched on again; a failure here is
                        // only logged.
                        conn.setAutoCommit(true);
                    } catch (SQLException ex) {
                        oLog.debug(ex, "Could not set auto commit for file %s", path);
                    }
                }
            } finally {
                // Goes to the broker directly; returnConnection does the same call.
                getConnectionBroker().returnConnection(conn);
            }
        } catch (IOException | DatabaseException | SQLException e) {
            oLog.debug("Failed to create file " + path, e);
            throw new FileStorageException("Failed to create file " + path, e);
        }

    }

    private Blob emptyBlob() throws SQLException {
        // Used only for Oracle content columns, in place of the stream that the other products
        // receive.
        return EmptyOracleBlobFactory.getEmptyBlob();
    }

    private InputStream empty() {
        // A new zero-length stream is made on each call, so closing one in try-with-resources does
        // not affect any other call.
        return new ByteArrayInputStream(new byte[0]);
    }

    /**
     * @param absoluteName absolute path which starts with a slash (‘/’), can use backslashes (‘\’).
     * @return true if success, otherwise false
     * @throws FileStorageException
     */
    public boolean deleteFile(String absoluteName) throws FileStorageException {
        DataStoreUtils.validateMT();
        try {
            // Trailing slash removal and slash normalization make a directory path given as "/a/"
            // find the stored row "/a".
            absoluteName = FileName.normalizeSlashes(FileName.removeTrailingSlash(absoluteName));

            DataStoreConnection conn = getConnection();
            try {
                // Auto-commit is off so the delete is committed explicitly; the finally below
                // turns it back on. No explicit rollback is done here on failure.
                conn.setAutoCommit(false);

                String sql = String.format(SQL_DELETE_FILE, getTable().getFullyQualifiedTableName());
                @SuppressWarnings("resource") // psDelete is closed in the finally
                DatabasePreparedStatementImpl psDelete = prepareStatement(conn, sql,
                        DatabasePreparedStatementImpl.sSQLDelete);
                try {
                    // The large object is dropped before the row is deleted, because its OID is
                    // read from that row and would be lost once the row is gone.
                    if (isPostgres(conn)) {
                        // may need to delete a large object
                        cleanupContent(conn, absoluteName);
                    }
                    psDelete.setString(1, absoluteName);
                    int deleteCount = psDelete.executeUpdate();
                    conn.commit();
                    // The commit runs before the count is checked, so a delete that matched
                    // nothing still commits and then reports false.
                    if (deleteCount == 0) {
                        if (oLog.isDebugEnabled())
                            oLog.debug("No rows deleted for file spec - " + absoluteName);
                        return false;
                    } else {
                        return true;
                    }

                } finally {
                    psDelete.close();
                    // Auto-commit is restored in the same finally that closes the statement, so it
                    // runs even when the delete throws.
                    conn.setAutoCommit(true);
                }
            } finally {
                returnConnection(conn);
            }
        } catch (SQLException | DatabaseException e) {
            oLog.error("Failed to retrieve file contents due to a database problem.", e);
            throw new FileStorageException("Failed to retrieve file contents due to a database problem.", e);
        }
    }

    /*
     * If pzContent is an OID column, get the Large Object from the PG_LARGEOBJECT table and delete it from db
     */
    @SuppressWarnings("resource")
    private void cleanupContent(DataStoreConnection connection, String absoluteName) throws DatabaseException,
            SQLException {
        // This cast is reached only after isPostgres returned true, and isPostgres itself returns
        // false when the cast would fail.
        DatabaseConnectionImpl conn = (DatabaseConnectionImpl) connection;
        String sql = String.format(SQL_CONTENT, getTable().getFullyQualifiedTableName());
        DatabasePreparedStatementImpl stmt = prepareStatement(conn, sql, DatabasePreparedStatementImpl.sSQLSelect);
        try {
            stmt.setString(1, absoluteName);
            // try with resources so we won't lose exceptions
            try (DatabaseResultSet rs = (DatabaseResultSet) stmt.executeDataStoreQuery()) {
                // With no matching row nothing is dropped. getLong returns 0 for a SQL null, and
                // createDirectory stores 0 on PostgreSQL, so directory rows pass 0 to
                // dropLargeObject.
                if (rs.next()) {
                    dropLargeObject(rs.getLong(1));
                }
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * Works on a separate connection borrowed from the broker, so the drop runs outside the
     * caller's transaction and is not undone by its rollback.
     */
    private void dropLargeObject(long oid) throws DatabaseException, SQLException {
        try {
            DataStoreConnection connection = getConnection();
            try {
                // The raw JDBC connection is unwrapped to the PostgreSQL driver interface to reach
                // its large-object API.
                LargeObjectManager lobj = ((DatabaseConnectionImpl) connection).getRawConnection()
                        .unwrap(PGConnection.class).getLargeObjectAPI();
                lobj.delete(oid);
            } finally {
                returnConnection(connection);
            }
        } catch (SQLException e) {
            // row doesn't exist
            oLog.info("Large object " + oid + " was not deleted. It had probably already been deleted.", e);
        }
    }

    /**
     * True only when the count equals exactly 1. Unlike isDirectory and deleteFile, the trailing
     * slash is not removed, so "/a/" does not match a stored "/a".
     */
    public boolean fileExists(String absoluteName) throws FileStorageException {
        DataStoreUtils.validateMT();
        try {
            DataStoreConnection conn = getConnection();
            try {
                String sql = String.format(SQL_EXISTS_FILE, getTable().getFullyQualifiedTableName());
                @SuppressWarnings("resource") // psCheck is closed in the finally
                DatabasePreparedStatementImpl psCheck = prepareStatement(conn, sql,
                        DatabasePreparedStatementImpl.sSQLSelect);
                try {
                    psCheck.setString(1, FileName.normalizeSlashes(absoluteName));
                    // try with resources so we won't lose exceptions
                    boolean exists;
                    try (final DatabaseResultSet rsCheck = (DatabaseResultSet) psCheck.executeDataStoreQuery()) {
                        rsCheck.next();
                        exists = rsCheck.getInt(1) == 1;
                    }
                    return exists;
                } finally {
                    psCheck.close();
                }
            } finally {
                returnConnection(conn);
            }
        } catch (SQLException | DatabaseException e) {
            oLog.error("Failed to retrieve file contents due to a database problem.", e);
            throw new FileStorageException("Failed to retrieve file contents due to a database problem.", e);
        }
    }

    /**
     * @param absoluteName absolute path which starts with a slash (‘/’), can use backslashes (‘\’).
     * @return last modification date of a file, or null if the file is not found
     * @throws FileStorageException
     */
    @SneakyThrows
    public Date getLastUpdatedDateTime(String absoluteName) throws FileStorageException {
        DataStoreUtils.validateMT();
        try {
            DataStoreConnection conn = getConnection();
            try {
                String sql = String.format(SQL_LSTMOD_FILE, getTable().getFullyQualifiedTableName());
                @SuppressWarnings("resource") // psCheck is closed in the finally
                DatabasePreparedStatementImpl psCheck = prepareStatement(conn, sql,
                        DatabasePreparedStatementImpl.sSQLSelect);
                try {
                    psCheck.setString(1, FileName.normalizeSlashes(absoluteName));
                    // try with resources so we won't lose exceptions
                    try (final DataStoreResultSet rsCheck = psCheck.executeDataStoreQuery()) {
                        if (rsCheck.next()) {
                            Timestamp lastUpdated = rsCheck.getTimestamp(1);
                            return lastUpdated;
                        } else {
                            return null;
                        }
                    }
                } finally {
                    psCheck.close();
                }
            } finally {
                returnConnection(conn);
            }
        } catch (DatabaseException | SQLException e) {
            oLog.error("Failed to retrieve file contents due to a database problem.", e);
            throw new FileStorageException("Failed to retrieve file contents due to a database problem.", e);
        }
    }

    /**
     * The timestamp is in epoch milliseconds and goes straight into a Timestamp. The result is
     * true only when exactly one row changed, and nothing here commits explicitly.
     */
    public boolean setLastUpdatedDateTime(String absoluteName, long timestamp) throws FileStorageException {
        DataStoreUtils.validateMT();
        try {
            DataStoreConnection conn = getConnection();
            try {
                String sql = String.format(SQL_SET_LSTMOD_FILE, getTable().getFullyQualifiedTableName());
                @SuppressWarnings("resource") // psCheck is closed in the finally
                DatabasePreparedStatementImpl psCheck = prepareStatement(conn, sql,
                        DatabasePreparedStatementImpl.sSQLUpdate);
                try {
                    psCheck.setTimestamp(1, new Timestamp(timestamp));
                    psCheck.setString(2, FileName.normalizeSlashes(absoluteName));
                    return psCheck.executeUpdate() == 1;
                } finally {
                    psCheck.close();
                }
            } finally {
                returnConnection(conn);
            }
        } catch (DatabaseException | SQLException e) {
            oLog.error("Failed to update file attribute pzUpdateDateTime due to a database problem.", e);
            throw new FileStorageException(
                    "Failed to update file attribute pzUpdateDateTime due to a database problem.", e);
        }

    }

    /**
     * A missing file returns 0, the same as an empty file, and a directory row made by
     * createDirectory returns its stored -1.
     */
    public long getFileSize(String absoluteName) throws FileStorageException {
        DataStoreUtils.validateMT();
        try {
            DataStoreConnection conn = getConnection();
            try {
                String sql = String.format(SQL_SIZE_FILE, getTable().getFullyQualifiedTableName());
                @SuppressWarnings("resource") // psCheck is closed in the finally
                DatabasePreparedStatementImpl psCheck = prepareStatement(conn, sql,
                        DatabasePreparedStatementImpl.sSQLSelect);
                try {
                    psCheck.setString(1, FileName.normalizeSlashes(absoluteName));
                    // try with resources so we won't lose exceptions
                    try (DatabaseResultSet rsCheck = (DatabaseResultSet) psCheck.executeDataStoreQuery()) {
                        if (rsCheck.next()) {
                            // The value comes from the stored pxSize column, not from measuring
                            // the content.
                            return rsCheck.getLong(1);
                        } else {
                            return 0;
                        }
                    }
                } finally {
                    psCheck.close();
                }
            } finally {
                returnConnection(conn);
            }
        } catch (DatabaseException | SQLException e) {
            oLog.error("Failed to retrieve file contents due to a database problem.", e);
            throw new FileStorageException("Failed to retrieve file contents due to a database problem.", e);
        }
    }

    /**
     * Create an empty directory - one only. there is no implied parent mkdir in logic.
     * 
     * @param absoluteName absolute path which starts with a slash (‘/’), can use backslashes (‘\’).
     * @return true if success, otherwise false
     */
    public boolean createDirectory(String absoluteName) {
        // Creates one row for the named directory only. It does not check that the parent exists,
        // and it reports failure as false with a debug log rather than an exception.
        DataStoreUtils.validateMT();
        absoluteName = FileName.normalizeSlashes(absoluteName);
        // The root is never stored as a row, so creating it succeeds without touching the
        // database.
        if (FileName.isRootDirectory(absoluteName))
            return true;

        // Removing the trailing slash makes the key match the lookups in isDirectory and
        // deleteFile, which also remove it.
        absoluteName = FileName.removeTrailingSlash(absoluteName);
        try {
            DataStoreConnection conn = getConnection();
            try {
                String sql = String.format(SQL_INSERT_FILE, getTable().getFullyQualifiedTableName());
                @SuppressWarnings("resource") // psMkDir is closed in the finally
                DatabasePreparedStatementImpl psMkDir = prepareStatement(conn, sql,
                        DatabasePreparedStatementImpl.sSQLInsert);
                // The directory flag is true here, so the derived handle and instance name are
                // computed from a map that marks the row as a directory.
                StringMap instance = getAsMap(absoluteName, FileName.name(absoluteName),
                        FileName.path(absoluteName), true);
                String handle = getHandle(instance);
                String insName = getInsName(instance);
                try {
                    // try with resources so we won't lose exceptions
                    try (InputStream empty = empty()) {
                        psMkDir.setString(1, handle);
                        psMkDir.setString(2, insName);
                        psMkDir.setString(3, pegaClass);
                        psMkDir.setString(4, absoluteName);
                        psMkDir.setString(5, FileName.path(absoluteName));
                        psMkDir.setString(6, FileName.name(absoluteName));
                        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                        psMkDir.setTimestamp(7, timestamp);
                        psMkDir.setTimestamp(8, timestamp);
                        psMkDir.setTimestamp(9, timestamp);
                        psMkDir.setString(10, Boolean.TRUE.toString());
                        // Size -1 together with the flag "true" marks a directory row; getFileSize
                        // returns this -1 for directories.
                        psMkDir.setLong(11, -1L);
                        // PostgreSQL gets a plain 0 instead of the empty stream used by
                        // createFile, so no large object is made for a directory; Oracle gets an
                        // empty Blob and other products a zero-length stream.
                        if (isPostgres(conn)) {
                            psMkDir.setLong(12, 0); // zero OID, no large object
                        } else if (isOracle(conn)) {
                            psMkDir.setBlob(12, emptyBlob());
                        } else {
                            psMkDir.setBinaryStream(12, empty, 0);
                        }
                        int updateCount = psMkDir.executeUpdate();
                        // Returns true only when exactly one row was inserted; an exception thrown
                        // while inserting becomes false through the catch below.
                        return updateCount == 1;
                    }
                } finally {
                    psMkDir.close();
                }
            } finally {
                returnConnection(conn);
            }
        } catch (IOException | SQLException | DatabaseException sqlEx) {
            oLog.debug("Failed to create directory " + absoluteName, sqlEx);
        }
        return false;
    }

    /**
     * Product metadata is read on every call and compared with "PostgreSQL" exactly. Any other
     * name, an SQLException, or a connection that is not a DatabaseConnectionImpl gives false, so
     * callers fall back to the generic branch.
     */
    private boolean isPostgres(DataStoreConnection connection) throws DatabaseException {
        try {
            DatabaseConnectionImpl dbConnection = (DatabaseConnectionImpl) connection;
            return dbConnection.getMetaData(pegaClass).getDatabaseProductName().equals("PostgreSQL");
        } catch (SQLException | ClassCastException e) {
            return false;
        }
    }

    /**
     * Compared with "Oracle" exactly; the same failures give false, as in isPostgres.
     */
    private boolean isOracle(DataStoreConnection connection) throws DatabaseException {
        try {
            DatabaseConnectionImpl dbConnection = (DatabaseConnectionImpl) connection;
            return dbConnection.getMetaData(pegaClass).getDatabaseProductName().equals("Oracle");
        } catch (SQLException | ClassCastException e) {
            return false;
        }
    }

    /**
     * @param path absolute path which starts with a slash (‘/’), can use backslashes (‘\’). Unlike other absolute paths
     *        it ends with trailing slash as well
     * @return full paths of children
     * @throws FileStorageException
     */
    public String[] list(String path) throws FileStorageException {
        // Returns the full absolute names of direct children, or an empty array when there are
        // none. Without an ORDER BY the order is whatever the database returns.
        DataStoreUtils.validateMT();
        try {
            // The directory path is normalized so it compares equal to pxPath, which createFile
            // and createDirectory store from FileName.path.
            path = FileName.normalizeDirectoryPath(FileName.normalizeSlashes(path));

            DataStoreConnection conn = getConnection();
            try {
                String sql = String.format(SQL_LIST_FILE, getTable().getFullyQualifiedTableName());
                @SuppressWarnings("resource") // psList is closed in the finally
                DatabasePreparedStatementImpl psList = prepareStatement(conn, sql,
                        DatabasePreparedStatementImpl.sSQLSelect);
                try {
                    psList.setString(1, path);
                    // try with resources so we won't lose exceptions
                    try (DatabaseResultSet rsList = (DatabaseResultSet) psList.executeDataStoreQuery()) {
                        List<String> fileList = new ArrayList<String>();
                        while (rsList.next()) {
                            String file = rsList.getString(1);
                            fileList.add(file);
                        }
                        String[] files = fileList.toArray(new String[fileList.size()]);
                        return files;
                    }
                } finally {
                    psList.close();
                }
            } finally {
                returnConnection(conn);
            }
        } catch (SQLException | DatabaseException sqle) {
            oLog.error("Failed to retrieve file contents due to a database problem.", sqle);
            throw new FileStorageException("Failed to retrieve file contents due to a database problem.", sqle);
        }
    }

    /**
     * @param aFromAbsolute Full path of current location
     * @param aToAbsolute Full expected path of renamed file
     * @return Did renaming go well?
     */
    public boolean renameFile(String aFromAbsolute, String aToAbsolute) {
        // Only the target is normalized; aFromAbsolute is bound as given, so it must already match
        // the stored key exactly, with forward slashes and no trailing slash.
        DataStoreUtils.validateMT();
        aToAbsolute = FileName.normalizeSlashes(aToAbsolute);
        try {
            DataStoreConnection conn = getConnection();
            try {
                String sql = String.format(SQL_RENAME_FILE, getTable().getFullyQualifiedTableName());
                @SuppressWarnings("resource") // psRenameFile is closed in the finally
                DatabasePreparedStatementImpl psRenameFile = prepareStatement(conn, sql,
                        DatabasePreparedStatementImpl.sSQLUpdate);
                try {
                    Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                    // The map is built with the directory flag false whatever the row holds, and
                    // the new handle and instance name are derived from it. Rows of children keep
                    // their old pxPath, because only the one matching row is updated.
                    StringMap instance = getAsMap(aToAbsolute, FileName.name(aToAbsolute), FileName.path(aToAbsolute),
                            false);
                    String handle = getHandle(instance);
                    String insName = getInsName(instance);
                    psRenameFile.setString(1, handle);
                    psRenameFile.setString(2, insName);
                    psRenameFile.setTimestamp(3, timestamp);
                    psRenameFile.setTimestamp(4, timestamp);
                    psRenameFile.setTimestamp(5, timestamp);
                    psRenameFile.setString(6, FileName.path(aToAbsolute));
                    psRenameFile.setString(7, FileName.name(aToAbsolute));
                    psRenameFile.setString(8, aToAbsolute);
                    psRenameFile.setString(9, aFromAbsolute);
                    // True only when exactly one row changed; a database failure is logged at
                    // debug level and turned into false.
                    return psRenameFile.executeUpdate() == 1;
                } finally {
                    psRenameFile.close();
                }
            } finally {
                returnConnection(conn);
            }
        } catch (SQLException | DatabaseException sqlEx) {
            oLog.debug("Failed to rename " + aFromAbsolute + " to " + aToAbsolute, sqlEx);
        }
        return false;
    }

    @Override
    public IFile getFile(String aPath) {
        // The streaming flag is read from the class definition on each call, so every streaming
        // accessor pays for a class-map lookup.
        if (!doesClassUseStreaming()) {
            throw new UnsupportedOperationException("Streaming is not supported");
        }
        // The file object comes from DataStoreFileImplCache, given this storage, the URL prefix
        // and the path.
        return DataStoreFileImplCache.getFileImpl(this, urlPrefix, aPath);
    }

    @Override
    public InputStream getInputStream(String aPath) throws IOException {
        if (!doesClassUseStreaming()) {
            throw new UnsupportedOperationException("Streaming is not supported");
        }
        // Each call makes a new stream that gets this storage, so it reaches the same table and
        // connection broker.
        return new DataStoreInputStream(this, aPath);
    }

    @VisibleForTesting
    protected boolean doesClassUseStreaming() {
        boolean streamEnabled = false;
        try {

            // A class that cannot be found gives false, so the callers throw
            // UnsupportedOperationException; a DatabaseException instead becomes an unchecked
            // PRRuntimeException.
            PegaClassDefinition classDef = PREngineProvider.getData().getClassMap().getDef(pegaClass);
            streamEnabled = classDef.isStreamingEnabled();
            return streamEnabled;
        } catch (BadClassDefinitionException e) {
            oLog.error("Class could not be found", e);
            return false;
        } catch (DatabaseException e) {
            throw new PRRuntimeException("Failed to get streaming information", e);
        }
    }

    @Override
    public OutputStream getOutputStream(String aPath) throws IOException {
        if (!doesClassUseStreaming()) {
            throw new UnsupportedOperationException("Streaming is not supported");
        }
        return new DataStoreOutputStream(this, aPath);
    }

    @Override
    public OutputStream getOutputStream(String aPath, boolean aAppend) throws IOException {
        if (!doesClassUseStreaming()) {
            throw new UnsupportedOperationException("Streaming is not supported");
        }
        // The append flag is passed through unchanged to the output stream.
        return new DataStoreOutputStream(this, aPath, aAppend);
    }

    /**
     * These five properties are all that getHandle and getInsName get; the directory flag is
     * stored as text under the key "isDir".
     */
    private StringMap getAsMap(String absoluteName, String name, String path, boolean isDir) {
        StringMap instance = new HashStringMap();
        instance.putString("pxObjClass", pegaClass);
        instance.putString("pxAbsoluteName", absoluteName);
        instance.putString("pxName", name);
        instance.putString("pxPath", path);
        instance.putString("isDir", Boolean.toString(isDir));
        return instance;
    }

    private String getInsName(StringMap instance) {
        try {
            ClassDefinition classDefinition = PREngineProvider.getData().getClassMap().getDef(pegaClass);
            // The instance name is computed by the thread's database object from the property map
            // and the class definition.
            return ThreadContainer.get().getDatabase().getInstanceName(instance, classDefinition);
        } catch (BadClassDefinitionException e) {
            // On a class-definition failure this logs and returns null, and createFile,
            // createDirectory and renameFile then bind that null as pxInsName.
            oLog.error("Unable to get instance name");
        }
        return null;
    }

    private String getHandle(StringMap instance) {
        try {
            // The handle computed from the property map is written into pzInsKey.
            return ThreadContainer.get().getDatabase().getHandle(instance);
        } catch (DatabaseException e) {
            // On failure this logs and returns null, and that null is then bound as pzInsKey.
            oLog.error("Unable to get instance handle");
        }
        return null;
    }

    @Override
    public String getType() {
        // A fixed label for this storage kind.
        return "DataStore";
    }

    @Override
    public String getPath() {
        // Reports the class name as the storage path, since rows are found through that class's
        // table rather than a directory on disk.
        return getPegaClass();
    }

    String getPegaClass() {
        return pegaClass;
    }

    @Override
    public FileStorageType getStoreType() {
        // Always reports the database storage type.
        return FileStorageType.DB;
    }

}
