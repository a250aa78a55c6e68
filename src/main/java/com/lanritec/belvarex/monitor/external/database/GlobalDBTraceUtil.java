/*
 * Node-wide database trace contract: enable with the event lists, disable, and ask for the trace
 * file, which is null while the trace is off.
 */
package com.lanritec.belvarex.monitor.external.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The database trace of the whole node (the setting database/dumpstats), as opposed to the trace a
 * requestor runs for itself.
 */
public interface GlobalDBTraceUtil
{
    /**
     * Interface fields are implicitly static and final; the registration runs when the interface
     * is initialized, such as on first access to VERSION.
     */
    public static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Turns the node's database trace on for the given events.
     *
     * @param aTraceEvents the events to trace, separated by ";" (setting database/traceevents);
     *        null or empty for all
     * @param aDumpStackTrace the events whose stack trace is written too, in the same form
     *        (setting database/dumpstacktrace)
     */
    public void enableGlobalDBTrace(String aTraceEvents, String aDumpStackTrace);

    /**
     * Turns the node's global database trace off.
     */
    public void disableGlobalDBTrace();

    /**
     * The file the node's global database trace writes to, null while the trace is off.
     */
    public String getGlobalDBTraceFile();
}
