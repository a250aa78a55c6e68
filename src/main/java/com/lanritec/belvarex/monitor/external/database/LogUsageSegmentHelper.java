/*
 * Declares no methods, only the registered version, so a holder of this type can call nothing on
 * it beyond Object's methods.
 */
package com.lanritec.belvarex.monitor.external.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Reads the usage log (the snapshots of the usage daemon) in segments of a node's time line.
 * The monitor provider hands out its one instance; no engine class calls into it yet.
 */
public interface LogUsageSegmentHelper
{
    public static final String VERSION = ModuleVersion.register("$Id:$");
}
