/*
 * Runs native SQL queries and batches inside an explicit transaction on one JDBC connection held
 * in mDbConn, which the DDL hooks, the constraint restore and the result packager also use. Each
 * public entry point turns auto-commit off and starts a transaction, passes the real work to the
 * superclass, and then, in a finally block, commits on success or rolls back on failure and
 * restores auto-commit. Because mDbConn is instance state, the hooks that run SQL through it
 * depend on a connection already having been set on this instance.
 */
package com.lanritec.belvarex.data.internal.sqlapi.nologgingprocessor;

import com.lanritec.belvarex.data.ddl.SchemaManager;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.external.sqlapi.model.NativeSQLContent;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.ExceptionInformation;
import com.lanritec.belvarex.data.internal.access.NativeSQLListSpecification;
import com.lanritec.belvarex.data.internal.access.NativeSQLResultSetPackagerImpl;
import com.lanritec.belvarex.data.internal.rd.queryexec.ExecuteQueryException;
import com.lanritec.belvarex.data.internal.sqlapi.exec.NativeSQLBatchExecutor;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultSetPackager;
import com.lanritec.belvarex.priv.database.schema.PegaSchemaBuilder;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.SQLException;
import java.util.List;

public class TransactionalNoLoggingProcessor extends AbstractNoLoggingProcessor {
    /**
     * The SCCS identity of this code.
     */
    private static final String VERSION = ModuleVersion.register("$Id: TransactionalNoLoggingProcessor.java 194629 2016-05-26 08:12:50Z DevUserA $");

    /** {@link LogHelper} instance for {@link TransactionalNoLoggingProcessor}
     */
    private static final LogHelper oLog = new LogHelper(TransactionalNoLoggingProcessor.class);
    
    /**
     * Connection shared by every method of this instance. It is set from the batch caller's
     * connection or fetched lazily by startTransaction, and nothing here clears it, so later calls
     * on the same instance reuse it.
     */
    private DatabaseConnectionImpl mDbConn;

    @Override
    public ResultSetPackager executeQuery(NativeSQLListSpecification listSpec, EngineDatabase db, NativeSQLContent content,
            PRThread thread) throws DatabaseException {
        ResultSetPackager resultSetPackager = null;
        // Starts false so that an exception thrown before the superclass call completes makes the
        // finally block roll back.
        boolean databaseActionSucceeded = false;
        try {
            startTransaction(content.getBasicInfo().getClassName(), db);
            resultSetPackager = super.executeQuery(listSpec, db, content, thread);
            databaseActionSucceeded = true;
        } catch (Exception ex) {
            databaseActionSucceeded = false;
            // Every failure, including a DatabaseException or SQLException from startTransaction,
            // reaches callers as ExecuteQueryException, and the finally block still ends the
            // transaction.
            throw new ExecuteQueryException(ex);
        } finally {
            // Restore the auto-commit value and end transaction
            restoreAutoCommitAndEndTransaction(databaseActionSucceeded);
        }
        return resultSetPackager;
    }

    @Override
    public int[] executeBatch(NativeSQLBatchExecutor nativeSQLBatchExecutor, DatabaseConnectionImpl dbConn, DatabaseImpl db, 
            Boolean noLoggingMode, NativeSQLContent content) throws DatabaseException {
        boolean  databaseActionSucceeded = false ;
        int[] results ;
        try {
        // The caller's connection replaces any earlier one, so the transaction, the DDL hooks and
        // the commit all run on the connection the batch executor uses.
        mDbConn = dbConn;
        startTransaction( content.getBasicInfo().getClassName(), db);
        results = super.executeBatch(nativeSQLBatchExecutor, dbConn, db,  content);
        databaseActionSucceeded = true;
        }catch (Exception ex) {
            databaseActionSucceeded = false;
            throw new ExecuteQueryException(ex);
        } finally {
            // Restore the auto-commit value and end transaction
            restoreAutoCommitAndEndTransaction(databaseActionSucceeded);
        }
        return results;
    }

    @Override
    protected boolean doAltertableWithNologgingMode(PegaSchemaBuilder schemaBuilder, boolean nologgingMode, PRThread thread,
            boolean isTableCreate, EngineDatabase db, String className) throws DatabaseException {
        boolean isAlterTable = false;
        try {
            // The first previewed statement is executed on the transaction's connection. A null or
            // empty list leaves the table as it is and the method returns false.
            schemaBuilder.optimizeClassWithNoLogging(isTableCreate, nologgingMode);
            List<String> alterDDLSt = schemaBuilder.previewSchemaChanges();
            if (alterDDLSt != null && !alterDDLSt.isEmpty()) {
                executeSqlQuery(mDbConn, alterDDLSt.get(0));
                isAlterTable = true;
            }
        } catch (SQLException e) {
            // Not rethrown, only logged.
            oLog.error("Error in altering table with nologging option - " + e.getMessage(), e);
        }
        // Also false when the ALTER fails, because the SQLException is only logged.
        return isAlterTable;
    }
    
    @Override
    protected ResultSetPackager getResultSetPackager(NativeSQLListSpecification listSpec, EngineDatabase db) {
        // The packager reads through mDbConn, so results come from the same connection and
        // transaction as the setup statements.
        return new NativeSQLResultSetPackagerImpl(listSpec, db, mDbConn);
    }
    
    /**
     * Does nothing if no connection was ever obtained, for example when fetching it in
     * startTransaction threw.
     */
    private void restoreAutoCommitAndEndTransaction(boolean aDatabaseActionSucceeded) throws DatabaseException {
        if (mDbConn != null) {
            try {
                // Commits when the action succeeded, otherwise rolls back; in both cases
                // auto-commit is restored afterwards.
                DatabaseImpl.commitOrRollbackAndRestoreAutoCommitAndEndTransaction(aDatabaseActionSucceeded, mDbConn);
            } catch (SQLException ex) {
                // Becomes a DatabaseException with code 0 and the connection's database name.
                // Because it is thrown from a finally block, it replaces any exception already
                // propagating.
                throw ExceptionInformation.createExceptionDueToDBFailure(ex, 0, "Problem restoring auto-commit for a connection", mDbConn.getDBName(), null, null);
            }
        }
    }
        
    private void startTransaction(String className, EngineDatabase db) throws DatabaseException, SQLException {
        if(mDbConn == null){
            // The connection is looked up for the database holding the class's table, so the first
            // call fixes which database all later calls on this instance use.
            mDbConn = (DatabaseConnectionImpl) ((JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(true, true, null))
                    .getConnection(db.getClassDef(className).getTable().getDBName(), null, false);
        }
        // Runs on every call, including when the connection is reused.
        DatabaseImpl.setAutoCommitOffAndStartTransaction(mDbConn);
    }
    
    @Override
    protected void restoreConstraints(Object aSchemaFromDB, String aClassName, PRThread aThread) throws DatabaseException {
        // The schema arrives untyped and must be a SchemaManager; any other type throws
        // ClassCastException before the try block is reached.
        SchemaManager schemaFromDB = (SchemaManager) aSchemaFromDB;
        EngineDatabase db = (EngineDatabase) aThread.getDatabase();
        ClassMap mClassMap = DataProviderBridge.get().getClassMap();
        String databaseName = mClassMap.getTableName(aClassName, db).getDBName();
        // Constraint DDL is generated for the default schema of the database mapped to the class's
        // table.
        String schemaName = ((JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(true, true, null))
                .getDefaultSchema(databaseName);

        try {
            // Only add the old constraints back; do not delete any here.
            schemaFromDB.setDeleteConstraints(false);
            List<String> addConstraintsDDL = schemaFromDB.getAddConstraintsDDL(prepareDatabasePlatform(), schemaName);
            for (String sql : addConstraintsDDL) {
                // Each statement runs on mDbConn, so the re-added constraints take part in the
                // open transaction.
                executeSqlQuery(mDbConn, sql);
            }
        } catch (Exception e) {
            // Every failure while generating or running the DDL becomes a DatabaseException with
            // code 30 that names the class.
            throw new DatabaseException(e, 30, "Unable to restore constraints for the table " + aClassName, null, null);
        }
    }
    
    private SchemaManager.DatabasePlatform prepareDatabasePlatform() throws DatabaseException, SQLException {
        // The platform is detected from the raw JDBC connection behind mDbConn.
        return SchemaManager.getDatabasePlatform(mDbConn.getRawConnection());
    }
}
