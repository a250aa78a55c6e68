/*
 * Runs native SQL list queries and batches directly, without dropping constraints or altering
 * tables, for cases where no-logging mode is not used. Both methods wrap any failure in
 * ExecuteQueryException.
 */
package com.lanritec.belvarex.data.internal.sqlapi.nologgingprocessor;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.sqlapi.model.NativeSQLContent;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.NativeSQLListSpecification;
import com.lanritec.belvarex.data.internal.rd.queryexec.ExecuteQueryException;
import com.lanritec.belvarex.data.internal.sqlapi.exec.NativeSQLBatchExecutor;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultSetPackager;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;

public class NoLoggingNotSupportProcessorImpl implements NoLoggingProcessor {
    /**
     * The static Version string.
     */
    private static final String VERSION = ModuleVersion.register("$Id: NoLoggingNotSupportProcessorImpl.java 202462 2016-07-08 08:58:32Z AlexMorgan $");

    @Override
    public ResultSetPackager executeQuery(final NativeSQLListSpecification aListSpec, final EngineDatabase aDb, NativeSQLContent aContent, PRThread aThread) throws DatabaseException {
        ResultSetPackager resultSetPackager = null;
        try {
            // The list specification supplies its own packager, and aDb.list fills it with the
            // query results.
            resultSetPackager = aListSpec.getResultSetPackager();
            aDb.list(aListSpec, resultSetPackager);
        } catch (final Exception ex) {
            throw new ExecuteQueryException(ex);
        }
        return resultSetPackager;
    }

    /**
     * aNoLoggingMode and aContent are not used. The batch runs as is on the given connection and
     * returns its update counts.
     */
    @Override
    public int[] executeBatch(NativeSQLBatchExecutor aNativeSQLBatchExecutor, DatabaseConnectionImpl aDbConn,
            DatabaseImpl aDb, Boolean aNoLoggingMode, NativeSQLContent aContent) throws DatabaseException {
    
        int[] result = null;
        try{
            result = aNativeSQLBatchExecutor.executeBatch(aDbConn,aDb);
        } catch (final Exception ex) {
            throw new ExecuteQueryException(ex);
        }

        return result;
    }
}
