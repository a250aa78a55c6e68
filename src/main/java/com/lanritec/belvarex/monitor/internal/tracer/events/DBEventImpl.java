/*
 * Turns one database operation into a tracer event and logs it on a session. The caller chooses
 * the event type and decides whether to trace it, because only a null session is checked here. The
 * shared instance from getInstance() is only the entry point. Each call builds a fresh event from
 * the session's settings, fills in the DBT fields and, on request, records a stack trace before
 * logging.
 */
package com.lanritec.belvarex.monitor.internal.tracer.events;

import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.monitor.external.tracer.events.DBEvent;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Tracer event of a database operation (the "DB Query" and "DB Cache" event types of the
 * reporter's operations): its connection, cache, high-level operation, SQL and table go into the
 * event's DBT fields. The caller has checked that the event type is traced in the session.
 */
public class DBEventImpl extends TraceEventBaseImpl implements DBEvent
{
  private static final long serialVersionUID = 1L;

  private static final String VERSION = ModuleVersion.register("$Id: DBEventImpl.java $");

  /**
   * Builds the shared entry-point instance only; it has no session settings.
   */
  private DBEventImpl()
  {
    super();
  }

  private DBEventImpl(TracerSession aSession)
  {
    super(aSession.getSettings());
  }

  private final static DBEvent gInstance = new DBEventImpl();

  public final static DBEvent getInstance()
  {
    return gInstance;
  }

  /**
   * Unlike the other event classes here, this does not call isEventTraceable, so every call with a
   * session produces a logged event.
   */
  public void logDBEvent(TracerSession aSession, String aEventType, String aOperation, long aConnectionID, String aCacheType,
      String aDBName, long aReporterID, String aHighLevelOp, String aLabel, String aNote, String aClassName, int aSize,
      String aSQL, String aInserts, String aSQLOperation, String aTableName, double aElapsedMillis, boolean aStackTrace)
  {
    if (aSession == null)
    {
      return;
    }
    DBEventImpl event = new DBEventImpl(aSession);
    // The event type comes from the caller, so one method serves every kind of database event.
    event.setEventType(aEventType);
    event.setEventName(aOperation);
    event.setDBTConnectionID(aConnectionID);
    event.setDBTCacheType(aCacheType);
    event.setDBTDatabaseName(aDBName);
    // The reporter id is stored as the high-level operation id, next to the high-level operation
    // name.
    event.setDBTHighLevelOpID(aReporterID);
    event.setDBTHighLevelOp(aHighLevelOp);
    event.setDBTLabel(aLabel);
    event.setDBTNote(aNote);
    event.setDBTObjectClass(aClassName);
    event.setDBTSize(aSize);
    event.setDBTSQL(aSQL);
    event.setDBTSQLInserts(aInserts);
    event.setDBTSQLOperation(aSQLOperation);
    event.setDBTTableName(aTableName);
    // The cast drops the fraction of a millisecond toward zero: 12.9 ms is recorded as 12, and
    // anything under 1 ms as 0.
    event.setElapsed((long) aElapsedMillis);
    // A stack trace is only captured when the caller asks for one.
    if (aStackTrace)
    {
      event.setStackTrace();
    }
    aSession.logTraceEvent(event);
  }
}
