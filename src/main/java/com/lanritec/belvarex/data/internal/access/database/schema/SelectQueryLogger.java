/*
 * Writes audit entries for one select query to the change log of a named database, tagged with a
 * fixed change source. Callers create one instance per query, then call logCompleted, logFailed or
 * logNotSupported. Each of these passes the query through
 * AuditLogSelectQueryUtil.getSelectQueryWithPrepValuesRemoved and logs the result with an
 * operation type and an elapsed time.
 */
package com.lanritec.belvarex.data.internal.access.database.schema;

import com.lanritec.belvarex.data.internal.access.ChangeLogImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.IChangeLog;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.schemageneration.ddl.ChangeLogConstants;

public class SelectQueryLogger {
    private static final String VERSION = ModuleVersion.register("$Id: SelectQueryLogger.java 205212 2016-07-26 06:09:16Z developer3 $");
    private final String selectQuery;
    private IChangeLog logger;
    private String changeSource;

    public SelectQueryLogger(final String dbName, final String selectquery) {
        this.selectQuery = selectquery;
        this.changeSource = ChangeLogConstants.changeSource.PEGA_SCHEMA_DESIGNER.getValue();
        // The log methods cast this to ChangeLogImpl, so getInstance must return that type or
        // every log call throws ClassCastException.
        this.logger = ChangeLogImpl.getInstance(dbName);
    }

    public void logCompleted(long executionTimeInMillis) throws DatabaseException {

        String encryptedQuery = AuditLogSelectQueryUtil.getSelectQueryWithPrepValuesRemoved(selectQuery);
        ((ChangeLogImpl) logger).logSelectQuery(changeSource, encryptedQuery,
                ChangeLogConstants.operationType.SELECT_QUERY_EXECUTION.toString(),getTimeInString(executionTimeInMillis));
    }

    public void logFailed(long executionTimeInMillis) throws DatabaseException {
        String encryptedQuery = AuditLogSelectQueryUtil.getSelectQueryWithPrepValuesRemoved(selectQuery);
        ((ChangeLogImpl) logger).logSelectQuery(changeSource, encryptedQuery,
                ChangeLogConstants.operationType.SELECT_QUERY_FAILED.toString(), getTimeInString(executionTimeInMillis));
    }

    public void logNotSupported() throws DatabaseException {
        // No execution took place, so the elapsed time is recorded as "0".
        String encryptedQuery = AuditLogSelectQueryUtil.getSelectQueryWithPrepValuesRemoved(selectQuery);
        ((ChangeLogImpl) logger).logSelectQuery(changeSource, encryptedQuery,
                ChangeLogConstants.operationType.SELECT_QUERY_EXECUTION_NOT_SUPPORTED.toString(), getTimeInString(0L));

    }
    
    private String getTimeInString(long executionTimeInMillis) {
      // Example: 250 milliseconds becomes the text "250".
      return String.valueOf(executionTimeInMillis).trim();
    }

}
