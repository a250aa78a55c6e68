/*
 * Holds named loggers shared across the indexer. The private constructor keeps the class from
 * being instantiated, and each logger is created once when the class loads.
 */
package com.lanritec.platform.indexer.internal.engine;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Loggers of the indexer that are set apart from the loggers of its classes, so that their level
 * can be set on their own.
 */
public final class IndexerLoggers {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Traces the incremental index requests skipped because their instance is gone or no longer
     * indexed (at debug level).
     */
    public static final LogHelper missingIncrementalRequestTracer = new LogHelper("Indexer.MissingIncrementalRequest");

    private IndexerLoggers() {
    }
}
