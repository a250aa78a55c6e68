/*
 * Turns datastore statement-execution events into monitoring records. Each ExecuteStatementEvent
 * may be added to the current thread's trace, and it is recorded as an action on a reporter with
 * its query, target, exception and elapsed time. Engine lookups go through StaticEngineRetriever,
 * and the second constructor lets callers supply a different one.
 */
package com.lanritec.belvarex.data.internal.access.idgenerator;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.monitor.external.database.IAction;
import com.lanritec.belvarex.monitor.external.database.Reporter;
import com.lanritec.belvarex.monitor.external.database.ReporterOperationFinder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.datastore.DataStoreListener;
import com.lanritec.platform.datastore.Event;
import com.lanritec.platform.datastore.ExecuteStatementEvent;

public class DatabaseTraceDataStoreListener implements DataStoreListener
{
    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final StaticEngineRetriever engineRetriever;

    public DatabaseTraceDataStoreListener()
    {
        this(new StaticEngineRetriever());
    }

    /**
     * Takes a retriever so the thread, reporter, operation finder and trace setting can come from
     * somewhere other than the engine statics.
     */
    public DatabaseTraceDataStoreListener(final StaticEngineRetriever reporterRetriever)
    {
        this.engineRetriever = reporterRetriever;
    }

    @Override
    public void processMessage(final Event aEvent)
    {
        // Events of any other type are ignored.
        if (aEvent instanceof ExecuteStatementEvent)
        {
            final ExecuteStatementEvent event = (ExecuteStatementEvent) aEvent;

            // This is null when the statement runs outside any engine thread; the retriever
            // handles that case for both the trace check and the reporter lookup.
            final PRThread thread = engineRetriever.getCurrentThread();

            if (engineRetriever.shouldSQLBeIncludedInTrace(thread))
            {
                ((IPRThread)thread).addTraceElement(StringUtils.concat(0, "Executing database query: ", event.getQuery()));
            }

            final IAction action = engineRetriever.getReporter(thread).createAction(event.getConnectionId(), thread,
                this.engineRetriever.getReporterOperationFinder().getExecutePreparedStmt(), -1, event.getQuery(), event.getOperationType()
                    .getStringRepresentation(), event.getQueryTargetInformation().getDatabaseName(), event.getQueryTargetInformation().getTableName(),
                event.getStatementInserts(), event.getClassName(), null);

            if (event.getException() != null)
            {
                action.setException(event.getException());
            }

            // Converts millisecond timestamps to fractional seconds: a start of 1200 and an end of
            // 3450 give 2250 / 1000.0 = 2.25. The 1000.0 divisor keeps the fraction that integer
            // division would drop.
            final double elapsedTimeInSeconds = (event.getEndTimeInMillis() - event.getStartTimeInMillis()) / 1000.0;

            action.setWallTime(elapsedTimeInSeconds);
            action.record();
        }
    }

    static class StaticEngineRetriever
    {
        /**
         * With no thread, or a thread with no database, a new "bootstrap operation" reporter is
         * built for each call; otherwise the thread database's own reporter is used.
         */
        Reporter getReporter(final PRThread thread)
        {
            if (thread == null)
            {
                return PREngineProvider.getMon().ctorReporter("bootstrap operation", null, null);
            }

            final EngineDatabase db = (EngineDatabase) thread.getDatabase();
            if (db == null)
            {
                return PREngineProvider.getMon().ctorReporter("bootstrap operation", null, null);
            }

            return db.getReporter();
        }

        ReporterOperationFinder getReporterOperationFinder()
        {
            return PREngineProvider.getMon().opFinder();
        }

        PRThread getCurrentThread()
        {
            return ThreadContainer.get();
        }

        /**
         * Reads the setting on every call, with a default of false, so SQL is traced only when the
         * setting is on and a thread exists to receive the trace element.
         */
        boolean shouldSQLBeIncludedInTrace(final PRThread thread)
        {
            final boolean includeSQLInTraceList = PREngineProvider.getExec().getSettings().getAsBoolean("alerts/database/includeSQLInTraceList", false);
            return (thread != null && includeSQLInTraceList);
        }

    }
}
