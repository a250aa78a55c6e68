package com.lanritec.belvarex.data.internal.sqlapi.nologgingprocessor;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.sqlapi.model.NativeSQLContent;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.NativeSQLListSpecification;
import com.lanritec.belvarex.data.internal.sqlapi.exec.NativeSQLBatchExecutor;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultSetPackager;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * Runs native SQL list queries and batches, possibly with the target table switched out of logging
 * mode for the run. NoLoggingProcessorSelector picks the implementation per class.
 */
public interface NoLoggingProcessor {
    /**
     * The static Version string.
     */
    static final String VERSION = ModuleVersion.register("$Id: NoLoggingProcessor.java 193955 2016-05-23 05:05:29Z SamRivera $");

    /**
     * Executes a native SQL list query and returns its results.
     * @param listSpec
     * @param db
     * @param content
     * @param aThread
     * @return the packager holding the results
     * @throws DatabaseException
     */
    ResultSetPackager executeQuery(NativeSQLListSpecification listSpec, EngineDatabase db, NativeSQLContent content, PRThread aThread) throws DatabaseException;

    /**
     * Executes a native SQL batch and returns the update counts.
     * @param aNativeSQLBatchExecutor
     * @param aDbConn
     * @param aDb
     * @param aNoLoggingMode
     * @param aContent
     * @return the update counts of the batch
     * @throws DatabaseException
     */

    int[] executeBatch(NativeSQLBatchExecutor aNativeSQLBatchExecutor, DatabaseConnectionImpl aDbConn,
            DatabaseImpl aDb, Boolean aNoLoggingMode, NativeSQLContent aContent) throws DatabaseException;
}
