/*
 * Handles datastore events by turning each executed statement into a recorded monitoring action
 * that carries the query, operation type, target database and table, inserts, class name, any
 * exception and the elapsed time. When enabled by a setting, the SQL is also added to the current
 * thread's trace list. Engine lookups go through StaticEngineRetriever, which the second
 * constructor lets tests replace. Without a thread, or a thread without a database, actions go to
 * a new reporter labeled as a bootstrap operation.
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

public class DatabaseTraceDataStoreListener
  implements DataStoreListener
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final StaticEngineRetriever engineRetriever;

  public DatabaseTraceDataStoreListener()
  {
    this(new StaticEngineRetriever());
  }

  public DatabaseTraceDataStoreListener(StaticEngineRetriever reporterRetriever) {
    this.engineRetriever = reporterRetriever;
  }

  public void processMessage(Event aEvent)
  {
    // Every other event type is ignored.
    if ((aEvent instanceof ExecuteStatementEvent)) {
      ExecuteStatementEvent event = (ExecuteStatementEvent)aEvent;
      PRThread thread = this.engineRetriever.getCurrentThread();

      // Tracing needs both a current thread and the include-SQL setting.
      if (this.engineRetriever.shouldSQLBeIncludedInTrace(thread)) {
        ((IPRThread)thread).addTraceElement(StringUtils.concat(0, "Executing database query: ", event.getQuery()));
      }

      // The action is created first and recorded only after the exception and wall time are set,
      // so the recorded entry includes both.
      IAction action = this.engineRetriever.getReporter(thread).createAction(event.getConnectionId(), thread, this.engineRetriever.getReporterOperationFinder().getExecutePreparedStmt(), -1, event.getQuery(), event.getOperationType().getStringRepresentation(), event.getQueryTargetInformation().getDatabaseName(), event.getQueryTargetInformation().getTableName(), event.getStatementInserts(), event.getClassName(), null);

      if (event.getException() != null) {
        // The action records SQL exceptions; another failure of the statement is carried as the cause of one.
        action.setException(event.getException() instanceof java.sql.SQLException ? (java.sql.SQLException) event.getException() : new java.sql.SQLException(event.getException()));
      }

      // Dividing by 1000.0 keeps the fraction: a start of 2000 ms and an end of 3250 ms give 1.25
      // seconds.
      double elapsedTimeInSeconds = (event.getEndTimeInMillis() - event.getStartTimeInMillis()) / 1000.0;
      action.setWallTime(elapsedTimeInSeconds);

      action.record();
    }
  }

  /**
   * Puts thread, reporter, operation-finder and settings lookups in package-private methods so a
   * test subclass can substitute them.
   */
  static class StaticEngineRetriever
  {
    Reporter getReporter(PRThread thread)
    {
      // A new reporter is built on each such call rather than shared.
      if (thread == null) {
        return PREngineProvider.getMon().ctorReporter("bootstrap operation", null, null);
      }
      EngineDatabase db = (EngineDatabase)thread.getDatabase();
      if (db == null) {
        return PREngineProvider.getMon().ctorReporter("bootstrap operation", null, null);
      }
      return db.getReporter();
    }

    ReporterOperationFinder getReporterOperationFinder()
    {
      return PREngineProvider.getMon().opFinder();
    }

    PRThread getCurrentThread() {
      return ThreadContainer.get();
    }

    boolean shouldSQLBeIncludedInTrace(PRThread thread)
    {
      // Read on every call with a default of false, so a changed setting applies from the next
      // statement.
      boolean includeSQLInTraceList = PREngineProvider.getExec().getSettings().getAsBoolean("alerts/database/includeSQLInTraceList", false);

      return (thread != null) && (includeSQLInTraceList);
    }
  }
}
