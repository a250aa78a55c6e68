/*
 * Loads a delimited file into the database table mapped to a class by building a new table beside
 * the live one, filling it through the external loader process, then dropping the live table and
 * renaming the new one into its place. upload takes a per-class named lock and dispatches on the
 * mode. Append and replace fill one staging table and swap it in. Merge loads the file into a
 * staging table only to learn its keys, clones the live table, deletes matching keys from the
 * clone, loads the file again into the clone and swaps the clone in. Each connection comes from
 * the connection manager with session metadata transform settings applied, and those settings are
 * reset before it is returned.
 */
package com.lanritec.belvarex.data.internal.database.uploadutility;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.DatabaseValidationUtilsImpl;
import com.lanritec.belvarex.data.internal.access.SQLGenerator;
import com.lanritec.belvarex.data.internal.access.SQLSelector;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.IDatabaseValidationUtils;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.database.LockManager;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * This class contains the implementation to support upload for Oracle
 *
 */
public class DataUploaderOracle implements UploadData
{
    public static final String PRIMARY_KEY = "P";

    /**
     * Registers this class's id string with ModuleVersion once, when the class is loaded.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    //Local log initialization
    private static final LogHelper oLog = new LogHelper(DataUploader.class.getSimpleName());

    public DataUploaderOracle()
    {
    }

    /**
     * Upload a CSV file to the Oracle database.
     * @throws DatabaseException
     */
    @Override
    public void upload(DataUploadFile uploadFileObj, List<String> aPrimaryKeys) throws DatabaseException {
        // These values come from the upload request; the staging file path is the file that the
        // loader reads in every mode.
        String className = uploadFileObj.getClassName();
        String delimiter = uploadFileObj.getDelimiter();
        String uploadFile = uploadFileObj.getAbsoluteStagingFile();
        String uploadModeStr = uploadFileObj.getUploadMode();
        // The mode parsed from the string is used only by the append/replace helper, to choose how
        // the staging table is created; the switch below dispatches on getUploadModeType instead.
        DataUploader.UploadMode uploadMode = DataUploader.UploadMode.getMode(uploadModeStr);

        // The lock manager comes from the database of the current request thread, so this must run
        // on a thread whose ThreadContainer holds an IPRThread.
        IPRThread aThread = (IPRThread) ThreadContainer.get();
        LockManager lm = aThread.getDatabase().getLockManager();
        // obtain lock for this table
        String lockString = uploadFileObj.getClassName().toLowerCase() + "_dataupload";
        // Tracks whether the lock was actually taken, so the finally block unlocks only a lock
        // this call owns; if acquireLock throws or refuses, nothing is unlocked.
        boolean gotLock = false;
        try{
            if (oLog.isDebugEnabled()) {
                oLog.debug("Data uploader acquiring lock " + lockString);
            }
            // Only a return value of 1 counts as acquired; any other value rejects the upload with
            // an exception. For class "Sales-Orders" the lock name is "sales-orders_dataupload",
            // so uploads whose class names differ only in case share one lock.
            gotLock = ((lm.acquireLock(lockString, false, new HashStringMap())) == 1);
            if (!gotLock) {
                throw new DatabaseException("An uplaod is currently in progress for this table. Try again later");
            }

            // call helper api for the requested upload mode
            switch(uploadFileObj.getUploadModeType()) {
                case APPEND:
                case REPLACE:
                    uploadInReplaceOrAppendMode(uploadFile, className, delimiter, uploadMode, uploadFileObj.getColumnFormatter());
                    break;
                case MERGE:
                    uploadInMergeMode(uploadFile, className, delimiter, aPrimaryKeys, uploadFileObj.getColumnFormatter());
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported file upload mode");
            }
            
        }finally {
            if (gotLock) {
                // Released with the same name and flag used to acquire it, on success and on
                // failure alike.
                lm.unlock(lockString, false);
                if (oLog.isDebugEnabled())
                    oLog.debug("Data uploader released lock " + lockString);

            }
        }
    }

    /**
     * Helper method to do merge mode upload
     * @param aUploadFile
     * @param aClassName
     * @param aDelimiter
     * @throws DatabaseException
     */
    protected void uploadInMergeMode(String aUploadFile, String aClassName, String aDelimiter, 
            List<String> aPrimaryKeys, ColumnFormatter columnFormatter) throws DatabaseException {
        oLog.infoForced("Uploading in merge mode");        
        
        // get table name from class name
        String[] tableSplit = getTableInfo(aClassName);
        // getTableInfo returns schema at index 0, table at index 1 and database name at index 2,
        // all lowercased.
        String tableName = tableSplit[1];
        String schema = tableSplit[0];
        String dbName = tableSplit[2];
        // Each run works on a fresh generated name, so the live table is untouched until the final
        // swap.
        String stagingTableName = generateTableName(aClassName, dbName);
        DatabaseConnectionImpl dbConn = null;
        String cloneTableName = null;
        try {
            // open a connection
            dbConn = getConnection(dbName);
            
            // Bundles the class, live table, staging table, schema and database names for the
            // helpers that create and fill tables.
            DataUploadStageInfo dInfo = new DataUploadStageInfo(aClassName, tableName, stagingTableName, schema, dbName);
            // create a staging table so that we can upload the CSV file to that
            createTableAndCopyData(aUploadFile, aDelimiter, DataUploader.UploadMode.REPLACE, dbConn, dInfo, columnFormatter);
            // create clone table
            cloneTableName = generateTableName(aClassName, dbName);
            // The clone name is generated only after the staging table exists. The clone starts as
            // a full copy of the live table and ends up holding the merged rows.
            mergeOperation(dbConn, cloneTableName, aUploadFile, aDelimiter, aPrimaryKeys, dInfo, columnFormatter);              
            
            // drop indexes
            DatabaseObjectService databaseObjectService = new DatabaseObjectService();
            // preProcess runs before the live table is dropped; the Table it returns is what
            // postProcess needs afterwards to rebuild indexes on the renamed table.
            Table preProcess = databaseObjectService.preProcess(tableName, schema, cloneTableName, dbConn);
            // Between the drop and the rename no table carries the live name; on success the clone
            // takes over the live table's name.
            dropSourceAndRenameNewTable(dbConn, schema, tableName, cloneTableName);
            // recreate indexes
            databaseObjectService.postProcess(dbConn, preProcess, schema);
                        
            oLog.info(" Successfully Uploaded data in merge mode ");
        } catch (Exception e) {
            oLog.error("Failed to upload data - " + e);
            // Any failure, including SQL, IO and loader errors, reaches the caller as a
            // DatabaseException with code 30 and the original as cause.
            throw new DatabaseException(e, 30, "Failed to upload data ", null, null);            
        } finally {
            // Attempt to drop staging table even during failed scenarios as well
            if (dbConn != null && stagingTableName != null && !stagingTableName.isEmpty()) {
                // The staging table is dropped on success as well, because in merge mode it only
                // supplies keys and never becomes the live table.
                dropTable(dbConn, schema, stagingTableName);
            }
            
            // The connection goes back to the manager even after a failure; closeConnection
            // ignores null.
            closeConnection(dbConn);
        }
    }

    /**
     * @param dbConn
     * @param cloneTableName
     * @param uploadFile
     * @param delimiter
     * @param primaryKeys
     * @param dInfo
     * @throws SQLException
     * @throws IOException
     * @throws DatabaseException
     */
    private void mergeOperation(DatabaseConnectionImpl dbConn, String cloneTableName, String uploadFile,
            String delimiter, List<String> primaryKeys, DataUploadStageInfo dInfo, ColumnFormatter columnFormatter)
            throws SQLException, IOException, DatabaseException {
        // The clone copies the live table with all its rows. Example: live keys 1, 2, 3 and file
        // keys 2, 4; the staging table holds 2 and 4, and the clone starts with 1, 2 and 3.
        createTable(dbConn, dInfo.getSchema(), dInfo.getTableName(), cloneTableName, true);

        oLog.debug("Clone table " + cloneTableName + " created !!");
        // delete rows from clone table which are also in staging table
        deleteUpdateRows(dbConn, dInfo.getSchema(), dInfo.getStagingTableName(), cloneTableName, primaryKeys);
        // Continuing the example, the delete has left keys 1 and 3 in the clone; loading the file
        // adds 2 and 4, giving 1, 2, 3, 4 with row 2 taken from the file.
        try {
            // The column list is read from the live table, which the clone copies column for
            // column, and is handed to the loader to describe the target columns.
            List<Column> results = getColumnList(dInfo.getTableName(), dInfo.getSchema(), dInfo.getDbName(), dbConn);
            copy(uploadFile, dInfo.getClassName(), delimiter, dInfo.getSchema(), cloneTableName, results, columnFormatter);
         }catch (DatabaseException | DataUploaderDBConfigurationException | CommandExecutionException  e) {
             oLog.error("Exception While copying through sqlldr command" + e);
             // Loader, configuration and lookup failures are rewrapped with the file and clone
             // names in the message.
             throw new DatabaseException(e, 30, "failed to copy " + uploadFile + " in " + cloneTableName, null, null);
         }
    }

    /**
     * @param aUploadFile
     * @param aClassName
     * @param aDelimiter
     * @param aUploadMode
     * @param columnFormatter
     * @throws DatabaseException
     */
    private void uploadInReplaceOrAppendMode(String aUploadFile, String aClassName, String aDelimiter,
            DataUploader.UploadMode aUploadMode, ColumnFormatter columnFormatter) throws DatabaseException {
        oLog.infoForced("Uploading in append/replace mode");
        // getTableInfo runs outside the try, so an unknown class or empty names surface unwrapped
        // and no table or connection exists yet.
        String[] tableSplit = getTableInfo(aClassName);
        String tableName = tableSplit[1];
        String schema = tableSplit[0];
        String dbName = tableSplit[2];
        String stagingTableName = generateTableName(aClassName, dbName);
        DatabaseConnectionImpl dbConn = null;
        // Set only in the catch block, so the cleanup below runs only after a failure.
        boolean hasException = false;
        // Set just before the drop-and-rename, which is the point after which the staging table
        // must be kept.
        boolean swapStarted = false;
        try {
            // open a connection
            dbConn = getConnection(dbName);
            DataUploadStageInfo dInfo = new DataUploadStageInfo(aClassName, tableName, stagingTableName, schema, dbName);
            // For replace the staging table starts empty; for append it starts as a copy of the
            // live rows, and the file rows are loaded after them.
            createTableAndCopyData(aUploadFile, aDelimiter, aUploadMode, dbConn, dInfo, columnFormatter);

            // drop indexes, rename, and recreate indexes
            DatabaseObjectService databaseObjectService = new DatabaseObjectService();
            // Captures the index definitions of the live table before it is dropped, so
            // postProcess can recreate them on the renamed staging table.
            Table tableObj = databaseObjectService.preProcess(tableName, schema, stagingTableName, dbConn);
            // Once the swap starts, the staging table may hold the only copy of the data, so it is kept.
            swapStarted = true;
            // After this succeeds the staging table carries the live table's name, so nothing is
            // left to drop on success.
            dropSourceAndRenameNewTable(dbConn, schema, tableName, stagingTableName);
            databaseObjectService.postProcess(dbConn, tableObj, schema);

            if (aUploadMode.equals(DataUploader.UploadMode.REPLACE)) {
                oLog.info(" Successfully Uploaded data in replace mode ");
            } else if (aUploadMode.equals(DataUploader.UploadMode.APPEND)) {
                oLog.info(" Successfully Uploaded data in append mode ");
            }
        } catch (Exception e) {
            hasException = true;
            oLog.error("Failed to upload data - " + e);
            // Wraps any failure as a DatabaseException with code 30; the cleanup runs before it
            // reaches the caller.
            throw new DatabaseException(e, 30, "Failed to upload data ", null, null);
        } finally {
            // cleanup section
            if (hasException && !swapStarted && dbConn != null && stagingTableName != null && !stagingTableName.isEmpty()) {
                // Drops the staging table only when the failure came before the swap; once the
                // swap has started, a failed rename leaves the data only in the staging table.
                dropTable(dbConn, schema, stagingTableName);
            }
            // The connection is reset and returned in every case.
            closeConnection(dbConn);
        }
    }

    /**
     * @param uploadFile
     * @param className
     * @param delimiter
     * @param schema
     * @param stagingTableName
     * @param results
     * @param columnFormatter
     * @throws DatabaseException
     * @throws IOException
     * @throws DataUploaderDBConfigurationException
     * @throws CommandExecutionException
     */
    private void copy(String uploadFile, String className, String delimiter, String schema, String stagingTableName, List<Column> results, ColumnFormatter columnFormatter)
            throws DatabaseException, IOException, DataUploaderDBConfigurationException, CommandExecutionException {
        // The loader process is shared through getInstance; the database configuration passed to
        // it is looked up by class name on each call.
        OracleSQLLoaderProcess process = OracleSQLLoaderProcess.getInstance();
        process.invokeSQLLoaderProcess(stagingTableName, delimiter, uploadFile, results, schema,
                DataUploaderDBConfigurationProvider.getInstance().readDatabaseConfiguration(className), columnFormatter);        
    }

    /**
     * @param tableName
     * @param schema
     * @param dbName
     * @param dbConn
     * @return
     * @throws DatabaseException
     * @throws SQLException
     */
    private List<Column> getColumnList(String tableName, String schema, String dbName, DatabaseConnectionImpl dbConn)
            throws DatabaseException, SQLException {
        // Looks up the stored information for this database name; the SQL generator chosen for it
        // produces the column list.
        DatabaseInformationImpl dbInfo = DatabaseInformationMapImpl.getDBInfoMap().get(dbName, null, null);
        SQLGenerator stmtGenerator = SQLSelector.getSQLGenerator(dbInfo);
        return stmtGenerator.getColumnList(dbConn, tableName, schema, null, dbName, "%");
    }

    /**
     * @param aConn
     * @param aSchema
     * @param aFromTable
     * @param aToTable
     * @param aIncludeData
     * @throws SQLException
     */
    private void createTable(DatabaseConnection aConn, String aSchema, String aFromTable, String aToTable,
            Boolean aIncludeData) throws SQLException {
        DatabasePreparedStatement ps = null;
        try {
            // Both forms copy the source's columns into a new table; "where 1=0" matches no row,
            // so the replace form gets structure only. With schema "app" the target reads
            // "app.<generated name>".
            String createTableQuery = "";
            String fromTable = aSchema + "." + aFromTable;
            String toTable = aSchema + "." + aToTable;
            if (aIncludeData) {
                createTableQuery = "create table " + toTable + "  as select * from " + fromTable;
            } else {
                createTableQuery = "create table " + toTable + "  as select * from " + fromTable + " where 1=0";
            }
            // The statement type label and the qualified target name are passed along with the SQL
            // text.
            ps = aConn.prepareStatement(createTableQuery, null, "CREATE TABLE", toTable);
            ps.execute();
        } finally {
            if (ps != null) {
                // Closed in finally so a failed create does not leave the statement open; the
                // exception still propagates.
                ps.close();
            }
        }
        oLog.debug("Staging table [" + aToTable + "] created !!");
    }

    /**
     * Create staging table and Import data from CSV file
     * @param aUploadFile
     * @param aDelimiter
     * @param aUploadMode
     * @param aDbConn
     * @throws SQLException
     * @throws IOException
     * @throws DatabaseException
     */
    void createTableAndCopyData(String aUploadFile, String aDelimiter, DataUploader.UploadMode aUploadMode,
            DatabaseConnectionImpl aDbConn, DataUploadStageInfo dInfo, ColumnFormatter columnFormatter)
            throws SQLException, IOException, DatabaseException {
        // If upload is append mode we need to create the table with data from source table
        if (aUploadMode.equals(DataUploader.UploadMode.REPLACE)) {
            // Replace starts from an empty table with the live columns, so after the swap only the
            // file's rows remain.
            createTable(aDbConn, dInfo.getSchema(), dInfo.getTableName(), dInfo.getStagingTableName(), false);
        } else if (aUploadMode.equals(DataUploader.UploadMode.APPEND)) {
            // Append copies the existing rows first, so after the swap the table holds old rows
            // plus file rows. Any other mode creates no table here.
            createTable(aDbConn, dInfo.getSchema(), dInfo.getTableName(), dInfo.getStagingTableName(), true);
        }
        try {
            // Columns are read from the live table, whose layout the staging table copies.
            List<Column> results = getColumnList(dInfo.getTableName(), dInfo.getSchema(), dInfo.getDbName(), aDbConn);
            copy(aUploadFile, dInfo.getClassName(), aDelimiter, dInfo.getSchema(), dInfo.getStagingTableName(), results, columnFormatter);
        } catch (DatabaseException | DataUploaderDBConfigurationException | CommandExecutionException e) {
            oLog.error("Exception While copying through sqlldr command" + e);
            // Lookup and loader failures are rewrapped with the file and staging table names in
            // the message.
            throw new DatabaseException(e, 30, "failed to copy " + aUploadFile + " in "
                    + dInfo.getStagingTableName(), null, null);
        }
    }

    @Override
    public long download(String aFileDownloadLoc, String aFilename, String aDBName, String aDelimeter,
            String aFileFormat, String aSqlQuery, List<Object> prepValues, String tempTableName)
            throws DatabaseException {
        // Downloads are not offered by this uploader; every call throws.
        throw new UnsupportedOperationException("This operation is not supported in Oracle.");
    }

    @Override
    public long download(String aFileDownloadLoc, String aFilename, String aDBName, String aDelimeter,
            String aFileFormat, String aSqlQuery) throws DatabaseException {
        // Same as the other download overload: always throws.
        throw new UnsupportedOperationException("This operation is not supported in Oracle.");
    }

    /**
     * API to fetch the table, schema and dbname information from the PRClass. If any of the details is not found
     * or contains invalid entries, we don't proceed further.
     * @param aClassName
     * @return
     * @throws DatabaseException
     */
    protected String[] getTableInfo(String aClassName) throws DatabaseException {
        // Filled as schema, table, database; callers index it in that order.
        String tableInfo[] = new String[3];
        // Fetch the table information from the class mapping definitions
        EngineClassDefinition.I classDef = PREngineProvider.getData().getClassMap().getDefOrNull(aClassName);
        // An unknown class fails with the unchecked PRRuntimeError rather than a
        // DatabaseException.
        if (classDef == null) {
            oLog.error(" Invalid class name is provided - " + aClassName);
            throw new PRRuntimeError(" Invalid class name is provided - " + aClassName);
        }
        // Fetch table information from the class definition
        try {
            DatabaseTable dt = classDef.getTable();
            String tableName = dt.getTableName();
            String dbName = dt.getDBName();
            // The schema may be unset on the table mapping; the database's default schema is used
            // instead.
            String schemaName = dt.getSchemaNameForTable();

            // if schem name is not set then find the default schema name
            if (schemaName == null || schemaName.isEmpty()) {
                if (oLog.isDebugEnabled()) {
                    oLog.debug("schema name is not set so finding the default schema.");
                }
                DatabaseInformationImpl dbInfo = DatabaseInformationMapImpl.getDBInfoMap().get(dbName, null, null);
                // Only consulted when the mapping gives no schema.
                schemaName = dbInfo.getDefaultSchema();
            }
            // The three checks throw IllegalArgumentException, an unchecked exception, so callers
            // see it as is.
            if (isEmpty(schemaName)) {
                oLog.error("Schema name corresponding to the class is empty !!");
                throw new IllegalArgumentException("Schema name corresponding to the class is empty !!");
            }
            if (isEmpty(tableName)) {
                oLog.error("Table name corresponding to the class is empty !!");
                throw new IllegalArgumentException("Table name corresponding to the class is empty !!");
            }
            if (isEmpty(dbName)) {
                oLog.error("DB name corresponding to the class is empty !!");
                throw new IllegalArgumentException("DB name corresponding to the class is empty !!");
            }
            // Lowercasing makes every name built from these values lowercase; for example "Sales",
            // "ORDERS", "Main" become "sales", "orders", "main".
            tableInfo[0] = schemaName.toLowerCase();
            tableInfo[1] = tableName.toLowerCase();
            tableInfo[2] = dbName.toLowerCase();
        } catch (DatabaseException e) {
            oLog.error("getTableInfo failed with databaseexception - " + e);
            // Logs and rethrows the same DatabaseException unchanged.
            throw e;
        }
        return tableInfo;
    }

    /**
     * StringUtils.isEmpty is true for null or "" only; a string of spaces passes.
     */
    private boolean isEmpty(String str) {
        return StringUtils.isEmpty(str);
    }

    /**
     * Generates a unique table name for the given class in the target database.
     * @param aClass
     * @param aTargetDbName
     * @return
     */
    protected String generateTableName(String aClass, String aTargetDbName) // need to generate Unique table name
                                                                            // for staging and clone table name.
    {
        // Requires the current thread's dictionary to know the class; its parent class name is
        // passed to the name generator.
        IPRThread thread = (IPRThread) ThreadContainer.get();
        ClassInfo classInfo = thread.getDictionary().getClassInfo(aClass);
        IDatabaseValidationUtils dbValidationUtils = DatabaseValidationUtilsImpl.getInstance();
        // Uniqueness of the name is left to the validation utility; staging and clone names each
        // come from a separate call.
        return dbValidationUtils.generateUniqueTableName(aClass, classInfo.getParentClassName(), aTargetDbName);
    }

    /**
     * Drop the table that is created from ClassName
     */
    protected void dropTable(DatabaseConnection aConn, String aSchema, String aTableName) {

        DatabasePreparedStatement dropPS = null;
        try {
            // The name is qualified with the schema, as in "app.<name>".
            String dropSql = "drop table " + aSchema + "." + aTableName;
            dropPS = aConn.prepareStatement(dropSql, null, "DROP TABLE", aTableName);
            // SQL errors are swallowed so cleanup in a finally block never replaces the exception
            // that caused the failure.
            dropPS.execute();
        } catch (SQLException e) {
            // Eat up any exceptions as this is part of cleanup
        } finally {
            if (dropPS != null) {
                try {
                    // Close errors are ignored for the same reason.
                    dropPS.close();
                } catch (SQLException e) {
                }
            }
        }
        // Logged whether or not the drop succeeded.
        oLog.debug("Dropped table-" + aTableName);
    }

    /**
     * @param aConn
     * @param aSchema
     * @param aTableName
     * @param aNewTableName
     * @throws SQLException
     */
    protected void dropSourceAndRenameNewTable(DatabaseConnection aConn, String aSchema, String aTableName,
            String aNewTableName) throws SQLException {
        DatabasePreparedStatement dropPS = null;
        DatabasePreparedStatement alterPS = null;
        try {
            // Drop comes first; if it fails, the rename is never attempted and the live table
            // remains as it was.
            String dropSql = "drop table " + aSchema + "." + aTableName;
            dropPS = aConn.prepareStatement(dropSql, null, "DROP TABLE", aTableName);
            dropPS.execute();

            // If the rename fails after the drop, the data survives only under the generated name,
            // which is why the append/replace helper keeps the staging table once the swap starts.
            String alterSql = "alter table " + aSchema + "." + aNewTableName + " rename to " + aTableName;
            alterPS = aConn.prepareStatement(alterSql, null, "ALTER TABLE", aTableName);
            alterPS.execute();
        } finally {
            if (dropPS != null) {
                // Both statements are closed whichever step failed.
                dropPS.close();
            }
            if (alterPS != null) {
                alterPS.close();
            }
        }
        oLog.debug("Dropped source table and renamed staging to source table.");
    }

    /**
     * @param primaryKeys
     * @return
     */
    private String commaSep(List<String> primaryKeys) // Generate the string "PK,PK2"
    {
        // Joins names with commas and no spaces: ["id", "region"] gives "id,region", and an empty
        // list gives "".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < primaryKeys.size(); i++) {
            sb.append(primaryKeys.get(i));
            if (i < (primaryKeys.size() - 1)) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * @param aCon
     * @param aSchema
     * @param aSrcTable
     * @param aDstTable
     * @param aPrimaryKeys
     * @throws SQLException
     */
    protected void deleteUpdateRows(DatabaseConnection aCon, String aSchema, String aSrcTable, String aDstTable,
            List<String> aPrimaryKeys) throws SQLException // Update operation here is deleting the update rows.
    {
        int cnt;
        DatabasePreparedStatement deleteStmt = null;
        DatabasePreparedStatement indexStmt = null;
        DatabasePreparedStatement dropStmt = null;
        try {
            String srcTable = aSchema + "." + aSrcTable;
            String dstTable = aSchema + "." + aDstTable;
            // create index on clone table for primary keys for faster deletion
            String indexName = aDstTable + "_idx";
            // The index name is derived from the clone name and passed through
            // SQLGenerator.getIdentifier before use.
            indexName = SQLGenerator.getIdentifier(indexName, 1);

            // Indexes the key columns of the clone so the delete below can find matching rows,
            // e.g. "CREATE INDEX <name> ON app.<clone> ( id,region)".
            String indexQuery = "CREATE INDEX " + indexName + "  ON " + dstTable + " ( " + commaSep(aPrimaryKeys)
                    + ")";
            indexStmt = aCon.prepareStatement(indexQuery, null, "CREATE INDEX", dstTable);
            indexStmt.executeUpdate();

            // prepare delete query
            String sql = "delete from " + dstTable + " where (" + commaSep(aPrimaryKeys) + ") in ( select " + commaSep(aPrimaryKeys) +
                    " from " + srcTable+")";

            // With keys id and region the SQL reads "delete from app.<clone> where (id,region) in
            // ( select id,region from app.<staging>)", so every clone row whose full key appears
            // in the file is removed.
            deleteStmt = aCon.prepareStatement(sql, null, DatabasePreparedStatementImpl.sSQLDelete, dstTable);
            // The count of deleted rows is used only for debug logging.
            cnt = deleteStmt.executeUpdate();
            if (oLog.isDebugEnabled()) {
                oLog.debug("No of rows deleted - " + cnt);
            }
            long queryStart = System.currentTimeMillis();
            if (oLog.isDebugEnabled()) {
                oLog.debug("Total time to merge:: " + (System.currentTimeMillis() - queryStart));
            }

            // drop index after merge operation
            String delIndexQuery = "drop index " + aSchema + "." + indexName;
            // The index is dropped once the delete is done.
            dropStmt = aCon.prepareStatement(delIndexQuery, null, "DROP INDEX", null);
            dropStmt.executeUpdate();
        } finally {
            if (dropStmt != null) {
                // All three statements are closed in finally, whichever step failed.
                dropStmt.close();
            }
            if (deleteStmt != null) {
                deleteStmt.close();
            }
            if (indexStmt != null) {
                indexStmt.close();
            }
        }
        oLog.debug("Deleted common rows in clone table.");
    }

    /**
     * @param conn
     * @throws DatabaseException
     */
    protected void closeConnection(DataStoreConnection conn) throws DatabaseException {
        // Setting autocommit back to true before returning
        // connection to brokerage
        if (null != conn) {
            // Restores autocommit to true and resets the metadata transform settings before the
            // connection goes back to the manager.
            try {
                conn.setAutoCommit(true);
                // The cast assumes every connection passed here is a DatabaseConnectionImpl, as
                // getConnection returns.
                setTransformOutputToDefault((DatabaseConnectionImpl) conn);
            } catch (SQLException e) {
                // A failure while resetting is only logged; the connection is still returned.
                oLog.error("Failed while setAutoCommit(true)", e);
            }
            JdbcConnectionManager connectionManager = DataProviderBridge.get()
                    .getConnectionBroker().getJdbcConnectionManager();
            // Returns the connection to the manager in all non-null cases.
            connectionManager.returnConnection(conn);
        }
    }

    /**
     * @param dbConn
     * @throws DatabaseException
     */
    protected void rollback(DataStoreConnection dbConn, boolean isUpload) throws DatabaseException {
        // The log and error texts default to the download wording and switch to the upload wording
        // when isUpload is true.
        String msg = "download failed with sql exception, so rollback the transaction.";
        String errorMsg = "Failed to rollback while downloading data ";
        if (isUpload) {
            msg = "upload failed with sql exception, so rollback the transaction.";
            errorMsg = "Failed to rollback while uploading data ";
        }
        try {
            if (oLog.isDebugEnabled()) {
                oLog.debug(msg);
            }
            if (null != dbConn) {
                // A null connection is skipped without error.
                dbConn.rollback();
            }
        } catch (SQLException e) {
            oLog.error("Rollback of transaction failed - " + e);
            // A rollback failure is rethrown as a DatabaseException with code 30.
            throw new DatabaseException(e, 30, errorMsg, null, null);
        }
    }

    /**
     * @param aDbName
     * @return
     * @throws DatabaseException
     * @throws SQLException
     */
    protected DatabaseConnectionImpl getConnection(String aDbName) throws DatabaseException, SQLException {
        DatabaseConnectionImpl dbConnImpl = null;
        // Get the connection from the database.
        JdbcConnectionManager connectionManager = DataProviderBridge.get()
                .getConnectionBroker().getJdbcConnectionManager();
        // The connection is bound to the current request thread taken from ThreadContainer.
        dbConnImpl = connectionManager.getConnection(aDbName, (IPRThread) ThreadContainer.get(), false, true);
        // Every connection from here has the session transform settings applied; closeConnection
        // resets them.
        setTransformOutput(dbConnImpl);
        return dbConnImpl;
    }

    private void setTransformOutput(DatabaseConnectionImpl dbConn) throws SQLException {
        // Sets dbms_metadata session transforms: DDL generated on this session leaves out storage,
        // tablespace, segment attributes, referential and other constraints, and includes the
        // schema name.
        String sql = "BEGIN" + "  dbms_metadata.set_transform_param (dbms_metadata.session_transform,'STORAGE',false);" + " dbms_metadata.set_transform_param (dbms_metadata.session_transform,'TABLESPACE',false);" + " dbms_metadata.set_transform_param (dbms_metadata.session_transform,'SEGMENT_ATTRIBUTES', false);" + " dbms_metadata.set_transform_param (dbms_metadata.session_transform,'REF_CONSTRAINTS', false);" + " dbms_metadata.set_transform_param (dbms_metadata.session_transform,'CONSTRAINTS', false);" + " dbms_metadata.set_transform_param(dbms_metadata.session_transform,'EMIT_SCHEMA', true); " + " END;";
        Statement stmt = null;
        try {
            stmt = dbConn.createStatement();
            stmt.execute(sql);
        } catch(SQLException e) {
            if(oLog.isDebugEnabled()) {
                oLog.debug("Failed to set transform parameters - " + e);
            }
            // Logged at debug level only, then rethrown, so getConnection fails with the
            // SQLException.
            throw e;
        } finally {
            if(stmt != null) {
                // The statement is closed whether or not the block ran.
                stmt.close();
            }
        }

    }

    private void setTransformOutputToDefault(DatabaseConnectionImpl dbConn) throws SQLException {
        // 'DEFAULT' puts all session transform parameters back to their defaults, undoing
        // setTransformOutput.
        String sql = "BEGIN" + "  dbms_metadata.set_transform_param(dbms_metadata.session_transform,'DEFAULT');" + "  END;";
        Statement stmt = null;
        try {
            stmt = dbConn.createStatement();
            stmt.execute(sql);
        } catch (SQLException e) {
            if (oLog.isDebugEnabled()) {
                oLog.debug("Failed to reset transform parameters - " + e);
            }
            // Rethrown to closeConnection, which logs it and still returns the connection.
            throw e;
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }

    }

}
