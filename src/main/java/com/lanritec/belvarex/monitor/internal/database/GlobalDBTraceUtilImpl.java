/*
 * Exposes the node's global database trace through GlobalDBTraceUtil by forwarding each call to
 * ReporterImpl's static methods, which hold the class lock, so every caller shares one trace file
 * and one set of filters. One instance is created when the class loads and returned by
 * getInstance; the private constructor keeps it the only one.
 */
package com.lanritec.belvarex.monitor.internal.database;

import com.lanritec.belvarex.monitor.external.database.GlobalDBTraceUtil;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Turns the node's global database trace on again (after an archive import suspended it), with
 * the operations to trace (database/traceevents) and those to take stack traces of
 * (database/dumpstacktrace).
 */
public final class GlobalDBTraceUtilImpl implements GlobalDBTraceUtil
{
    private static final String VERSION = ModuleVersion.register("$Id: GlobalDBTraceUtilImpl.java $");

    private static final GlobalDBTraceUtilImpl INSTANCE = new GlobalDBTraceUtilImpl();

    private GlobalDBTraceUtilImpl()
    {
    }

    public static GlobalDBTraceUtil getInstance()
    {
        return INSTANCE;
    }

    @Override
    public void enableGlobalDBTrace(String aTraceEvents, String aDumpStackTrace)
    {
        ReporterImpl.enableGlobalTrace(aTraceEvents, aDumpStackTrace);
    }

    @Override
    public void disableGlobalDBTrace()
    {
        ReporterImpl.disableGlobalTrace();
    }

    @Override
    public String getGlobalDBTraceFile()
    {
        return ReporterImpl.globalTraceFile();
    }
}
