/*
 * Turns a class's table into no-logging mode with generated DDL and puts its constraints back
 * afterwards. doAltertableWithNologgingMode asks the schema builder for the change, previews the
 * DDL and runs the first statement. It uses a connection taken from the JDBC connection manager
 * for the table's database and always returns that connection. Alter errors are logged and
 * reported as false instead of thrown. restoreConstraints builds a new schema builder for the
 * class and hands it the backup from the base class. Batches go through the base class's
 * preparation and restoration sequence.
 */
package com.lanritec.belvarex.data.internal.sqlapi.nologgingprocessor;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.external.sqlapi.model.NativeSQLContent;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.NativeSQLListSpecification;
import com.lanritec.belvarex.data.internal.sqlapi.exec.NativeSQLBatchExecutor;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultSetPackager;
import com.lanritec.belvarex.priv.database.schema.PegaSchemaBuilder;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.List;

public class NoLoggingProcessorImpl extends AbstractNoLoggingProcessor {
    /**
     * The static Version string.
     */
    private static final String VERSION = ModuleVersion.register("$Id: NoLoggingProcessorImpl.java 194989 2016-05-28 03:07:18Z AlexMorgan $");
    /** Custom {@link LogHelper} instance */
    private static final LogHelper oLog = new LogHelper(NoLoggingProcessorImpl.class);

    /**
     * Returns true only when a DDL statement was actually run without error. The base class uses
     * this result to decide whether to alter back later.
     */
    @Override
    protected boolean doAltertableWithNologgingMode(PegaSchemaBuilder aSchemaBuilder, boolean aNologgingMode, PRThread aThread, boolean anIsTableCreate,
            EngineDatabase aDb, String aClassName) throws DatabaseException {
        boolean isAlterTable = false;
        DatabaseConnectionImpl mDbConn = null;
        try {
            aSchemaBuilder.optimizeClassWithNoLogging(anIsTableCreate, aNologgingMode);
            List<String> alterDDLSt = aSchemaBuilder.previewSchemaChanges();
            // A connection is taken even when the preview is empty, and the finally block always
            // returns it.
            mDbConn = getConnection(aDb, aClassName);
            if (alterDDLSt != null && !alterDDLSt.isEmpty()) {
                // Only the first previewed statement is executed.
                executeSqlQuery(mDbConn, alterDDLSt.get(0));
                isAlterTable = true;
            }
        } catch (Exception e) {
            oLog.error("Error in altering table with nologging option - " + e.getMessage(), e);
            // Errors are logged and swallowed, so the query still runs. Since the statement
            // failed, the result stays false and no reverse alter follows.
            return isAlterTable;

        } finally {
            close(mDbConn);
        }
        return isAlterTable;
    }

    @Override
    protected ResultSetPackager getResultSetPackager(NativeSQLListSpecification aListSpec, EngineDatabase aDb) {
        ResultSetPackager resultSetPackager = null;
        resultSetPackager = aListSpec.getResultSetPackager();
        return resultSetPackager;
    }

    /*
     * (non-Javadoc)
     * @see com.lanritec.belvarex.data.internal.sqlapi.nologgingprocessor.
     * NoLoggingProcessor #executeBatch(com.lanritec.belvarex.data.internal.sqlapi.
     * exec.NativeSQLBatchExecutor,
     * com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl,
     * com.lanritec.belvarex.data.internal.access.DatabaseImpl, java.lang.Boolean,
     * com.lanritec.belvarex.data.external.sqlapi.model.NativeSQLContent)
     */
    @Override
    public int[] executeBatch(NativeSQLBatchExecutor aNativeSQLBatchExecutor, DatabaseConnectionImpl aDbConn,
            DatabaseImpl aDb, Boolean aNoLoggingMode, NativeSQLContent aContent) throws DatabaseException {
        // aNoLoggingMode is not passed on, so the base sequence always attempts the no-logging
        // alter.
        return super.executeBatch(aNativeSQLBatchExecutor, aDbConn, aDb, aContent);
    }

    /**
     * Returns the connection to the manager obtained with the same arguments as in getConnection.
     * Null is ignored, which covers failures before a connection was taken.
     */
    private void close(DataStoreConnection mDbConn) throws DatabaseException {
        if (mDbConn != null) {
            final JdbcConnectionManager connectionManager = (JdbcConnectionManager) DataProviderBridge.get()
                    .getConnectionManager(true, true, null);
            connectionManager.returnConnection(mDbConn);
        }
    }

    @Override
    protected void restoreConstraints(Object aSchemaFromDB, String aClassName, PRThread aThread)
            throws DatabaseException {

        // Resolves the schema builder the same way as the base getSchemaBuilder, using the
        // thread's database, but does not apply z/OS values.
        EngineDatabase db = (EngineDatabase) aThread.getDatabase();
        final ClassMap mClassMap = DataProviderBridge.get().getClassMap();
        String databaseName = mClassMap.getTableName(aClassName, db).getDBName();
        PegaSchemaBuilder schemaBuilder = db.getSchemaBuilderForClass(aClassName, databaseName);
        schemaBuilder.restore(aSchemaFromDB);

    }

    /**
     * Here the database name comes from the class definition's table on aDb, not from the class
     * map.
     */
    private DatabaseConnectionImpl getConnection(EngineDatabase aDb, String aClassName) throws DatabaseException {
        final JdbcConnectionManager connectionManager = (JdbcConnectionManager) DataProviderBridge.get()
                .getConnectionManager(true, true, null);
        return (DatabaseConnectionImpl) connectionManager
                .getConnection(aDb.getClassDef(aClassName).getTable().getDBName(), null, false);
    }
}
