/*
 * Provides the single LogUsageSegmentHelper instance. It is created when the class loads and
 * returned by getInstance, and the private constructor prevents any other instance; the class adds
 * no behaviour beyond that.
 */
package com.lanritec.belvarex.monitor.internal.database;

import com.lanritec.belvarex.monitor.external.database.LogUsageSegmentHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The monitor's helper for the usage log segments; the provider hands out its one instance.
 */
public final class LogUsageSegmentHelperImpl implements LogUsageSegmentHelper
{
    private static final String VERSION = ModuleVersion.register("$Id: LogUsageSegmentHelperImpl.java $");

    private static final LogUsageSegmentHelperImpl INSTANCE = new LogUsageSegmentHelperImpl();

    private LogUsageSegmentHelperImpl()
    {
    }

    public static LogUsageSegmentHelper getInstance()
    {
        return INSTANCE;
    }
}
