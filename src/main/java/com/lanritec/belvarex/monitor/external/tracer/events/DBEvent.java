/*
 * One method takes every column of a database trace line as a plain value, so an implementation
 * needs none of the database layer's objects. A value of -1 marks a missing connection id or size,
 * and null marks a missing cache type or label. aElapsedMillis is a double so that fractions of a
 * millisecond survive. aStackTrace only flags whether the stack trace accompanies the event.
 */
package com.lanritec.belvarex.monitor.external.tracer.events;

import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Factory of the tracer's database events: one event a database operation the database trace
 * records, when the session traces events of its type.
 */
public interface DBEvent
{
    /**
     * An implicit public static final constant, registered when the interface is initialized.
     */
    String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Logs one database operation to the session, with the columns of the database trace.
     *
     * @param aSession the tracer session
     * @param aEventType the tracer event type of the operation
     * @param aOperation the label of the operation
     * @param aConnectionID the connection, -1 where none
     * @param aCacheType the cache the operation was served from, or null
     * @param aDBName the database name
     * @param aReporterID the id of the reporter (the high level operation's trace)
     * @param aHighLevelOp the high level operation
     * @param aLabel the requestor's trace label (pyDBTraceEventLabel), or null
     * @param aNote a note of the operation
     * @param aClassName the class of the instance
     * @param aSize the size of the data, -1 where unknown
     * @param aSQL the statement
     * @param aInserts the bind values
     * @param aSQLOperation the kind of statement
     * @param aTableName the table
     * @param aElapsedMillis the time of the operation in milliseconds
     * @param aStackTrace whether the event carries the stack trace
     */
    void logDBEvent(TracerSession aSession, String aEventType, String aOperation, long aConnectionID, String aCacheType,
        String aDBName, long aReporterID, String aHighLevelOp, String aLabel, String aNote, String aClassName, int aSize,
        String aSQL, String aInserts, String aSQLOperation, String aTableName, double aElapsedMillis, boolean aStackTrace);
}
