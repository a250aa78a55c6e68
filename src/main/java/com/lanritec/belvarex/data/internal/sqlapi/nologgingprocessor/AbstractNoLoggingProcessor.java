/*
 * Surrounds a native SQL list query or batch with table preparation and restoration for bulk
 * writes. Each run first works out the class name from the content, using the insert target class
 * for INSERT-with-SELECT. That same step records the database type and z/OS values that later
 * schema-builder lookups read. preProcess drops constraints through the schema builder, keeping
 * the returned backup, and then asks the subclass to alter the table into no-logging mode.
 * postProcess runs in a finally block: it alters the table back when the earlier alter happened,
 * except on DB2ZOS, and it always restores the constraints. The per-run state lives in instance
 * fields that each run overwrites.
 */
package com.lanritec.belvarex.data.internal.sqlapi.nologgingprocessor;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
import com.lanritec.belvarex.data.external.sqlapi.model.NativeSQLContent;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.Executor;
import com.lanritec.belvarex.data.internal.access.ExecutorFactory;
import com.lanritec.belvarex.data.internal.access.NativeSQLListSpecification;
import com.lanritec.belvarex.data.internal.rd.queryexec.ExecuteQueryException;
import com.lanritec.belvarex.data.internal.sqlapi.exec.NativeSQLBatchExecutor;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultSetPackager;
import com.lanritec.belvarex.priv.database.schema.PegaSchemaBuilder;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.schemageneration.ddl.DDLExecutionWrapper;

import java.sql.SQLException;
import java.util.Map;

public abstract class AbstractNoLoggingProcessor implements NoLoggingProcessor {

    /** The static Version string. */
    private static final String VERSION = ModuleVersion
            .register("$Id: AbstractNoLoggingProcessor.java 197638 2016-06-14 05:56:37Z ChrisTaylor $");
    /** Table constraints backups */
    private Object schemaFromDB;

    /**
     * Set by preProcess from the subclass result. Only when it is true does postProcess run the
     * reverse alter.
     */
    private boolean isAlterTable = false;

    /**
     * Filled by getClassName from the content. It is applied to every schema builder when the
     * database type is DB2ZOS.
     */
    private Map<String, String> zosEntityValues = null;

    /**
     * Recorded by getClassName. It decides the z/OS handling in both populateZosProperties and
     * postProcess.
     */
    private DatabaseType databaseType = null;

    /*
     * (non-Javadoc)
     * @see com.lanritec.belvarex.data.internal.sqlapi.nologgingprocessor.
     * NoLoggingProcessor
     * #executeQuery(com.lanritec.belvarex.data.internal.access.
     * NativeSQLListSpecification,
     * com.lanritec.belvarex.data.external.access.EngineDatabase,
     * com.lanritec.belvarex.data.external.sqlapi.model.NativeSQLContent,
     * com.lanritec.belvarex.pub.context.PRThread)
     */
    @Override
    public ResultSetPackager executeQuery(final NativeSQLListSpecification listSpec, final EngineDatabase aDb,
            NativeSQLContent content, PRThread aThread) throws DatabaseException {
        ResultSetPackager resultSetPackager = null;
        String className = null;
        try {
            className = getClassName(content);
            // postProcess sits in finally, so constraint restoration is attempted even when
            // preProcess or the list call throws.
            preProcess(className, aThread, aDb); // alter

            resultSetPackager = getResultSetPackager(listSpec, aDb);
            aDb.list(listSpec, resultSetPackager);

        } catch (final Exception ex) {
            // Every failure, including a DatabaseException, is rewrapped as ExecuteQueryException.
            throw new ExecuteQueryException(ex);
        } finally {
            postProcess(className, aThread, aDb); // alter
        }

        return resultSetPackager;
    }

    /**
     * Constraints are dropped before the alter, so the backup reflects the table as it was before
     * any change.
     */
    private void preProcess(String aClassName, PRThread aThread, EngineDatabase aDb) throws DatabaseException {
        PegaSchemaBuilder schemaBuilder = getSchemaBuilder(aClassName, aThread);

        schemaFromDB = dropConstraints(schemaBuilder);
        // Arguments: true requests no-logging mode, and false marks this as not a table creation.
        isAlterTable = doAltertableWithNologgingMode(schemaBuilder, true, aThread, false, aDb, aClassName);
    }

    private void postProcess(String aClassName, PRThread aThread, EngineDatabase aDb) throws DatabaseException {
        PegaSchemaBuilder schemaBuilder = getSchemaBuilder(aClassName, aThread);

        try {
            // On DB2ZOS the table is never altered back, even after a successful no-logging alter.
            if (isAlterTable && DatabaseType.DB2ZOS != databaseType) {
                doAltertableWithNologgingMode(schemaBuilder, false, aThread, false, aDb, aClassName);
            }
        } finally {
            // The inner finally restores constraints even if the reverse alter throws.
            restoreConstraints(aClassName, aThread);
        }
    }

    /**
     * Builds a fresh schema builder on each call, resolving the database name through the class
     * map for the thread's database, and then applies any z/OS values.
     */
    private PegaSchemaBuilder getSchemaBuilder(String aClassName, PRThread aThread) throws DatabaseException {
        EngineDatabase db = (EngineDatabase) aThread.getDatabase();
        final ClassMap mClassMap = DataProviderBridge.get().getClassMap();
        String databaseName = mClassMap.getTableName(aClassName, db).getDBName();
        PegaSchemaBuilder schemaBuilder = db.getSchemaBuilderForClass(aClassName, databaseName);
        populateZosProperties(schemaBuilder);

        return schemaBuilder;
    }

    private void restoreConstraints(String aClassName, PRThread aThread) throws DatabaseException {
        restoreConstraints(schemaFromDB, aClassName, aThread);
    }

    protected abstract void restoreConstraints(Object schemaFromDB, String aClassName, PRThread aThread)
            throws DatabaseException;

    /**
     * The returned object is the only handle later used to put the constraints back.
     */
    private Object dropConstraints(PegaSchemaBuilder aSchemaBuilder) throws DatabaseException {
        return aSchemaBuilder.optimizeForBulkWrites();
    }

    protected abstract boolean doAltertableWithNologgingMode(PegaSchemaBuilder aSchemaBuilder, boolean aNologgingMode,
            PRThread aThread, boolean anIsTableCreate, EngineDatabase aDb, String aClassName) throws DatabaseException;

    protected abstract ResultSetPackager getResultSetPackager(NativeSQLListSpecification aListSpec, EngineDatabase aDb);

    /**
     * Same drop, alter, run and restore sequence as executeQuery, but it takes the thread from aDb
     * and runs the batch on the given connection.
     */
    protected int[] executeBatch(NativeSQLBatchExecutor aNativeSQLBatchExecutor, DataStoreConnection aDbConn,
            DatabaseImpl aDb, NativeSQLContent aContent) throws DatabaseException {

        int[] result = null;

        String className = null;
        try {
            className = getClassName(aContent);
            preProcess(className, aDb.getThread(), aDb);
            result = aNativeSQLBatchExecutor.executeBatch(aDbConn, aDb);
        } catch (final Exception ex) {
            throw new ExecuteQueryException(ex);
        } finally {
            postProcess(className, aDb.getThread(), aDb); // alter
        }

        return result;
    }

    /**
     * Besides choosing the class, this records the database type and z/OS values. It must run
     * before getSchemaBuilder, because populateZosProperties reads them.
     */
    private String getClassName(NativeSQLContent aContent) {
        this.databaseType = aContent.getBasicInfo().getDatabaseType();
        this.zosEntityValues = aContent.getZosEntityValues();
        if (aContent.getBasicInfo().isInsertWithSelect()) {
            return aContent.getInsertInfo().getTargetClass();
        }
        return aContent.getBasicInfo().getClassName();
    }

    /**
     * Runs one DDL statement: it wraps the SQL, gets an Executor for the connection, and calls
     * prepare before execute.
     */
    protected void executeSqlQuery(DatabaseConnectionImpl aConnection, String aSql) throws SQLException {
        DDLExecutionWrapper aDDLWrapper = new DDLExecutionWrapper(aSql);
        Executor executor = ExecutorFactory.getExecutor(aDDLWrapper, aConnection);
        executor.prepare();
        executor.execute();

    }

    private void populateZosProperties(PegaSchemaBuilder aSchemaBuilder) {
        // Builders are changed only for DB2ZOS when z/OS values exist; otherwise they are left as
        // they are.
        if (DatabaseType.DB2ZOS == this.databaseType && zosEntityValues != null) {
            for (Map.Entry<String, String> entry : this.zosEntityValues.entrySet()) {
                aSchemaBuilder.setZOSConfigurationValue(entry.getKey(), entry.getValue());
            }
        }
    }
}
