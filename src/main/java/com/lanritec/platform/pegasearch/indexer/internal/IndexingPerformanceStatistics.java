/*
 * Sums execution times per label and logs the totals in milliseconds at debug level. Callers add
 * times with addStatistic, print them with logResults, and clear them with reset.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.google.common.collect.Maps;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegasearch.internal.FTSSettings;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;

@SuppressWarnings("checkstyle:JavadocType")
public class IndexingPerformanceStatistics {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(IndexingPerformanceStatistics.class);
    private static final int NANOSECONDS_IN_ONE_MILLISECOND = 1000000;
    private final FTSSettings ftsSettings;
    /**
     * The concurrent map plus AtomicLong lets threads add to the same label at once without losing
     * updates.
     */
    private final Map<String, AtomicLong> statistics = Maps.newConcurrentMap();

    @Inject
    public IndexingPerformanceStatistics(FTSSettings ftsSettings) {
        this.ftsSettings = ftsSettings;
    }

    public void reset() {
        statistics.clear();
    }

    public void addStatistic(String label, long executionTime) {
        // When the setting is off, nothing is recorded, but logResults still prints totals
        // gathered earlier.
        if (ftsSettings.isCustomIndexingPerformanceStatisticsEnabled()) {
            statistics.computeIfAbsent(label, k -> new AtomicLong())
                    .addAndGet(executionTime);
        }
    }

    public void logResults() {
        if (oLog.isDebugEnabled()) {
            statistics.entrySet().stream().forEach(entry -> oLog.debug("Execution time for " + entry.getKey() + " is "
                    + toMilliseconds(entry.getValue().longValue()) + " ms"));
        }
    }

    private double toMilliseconds(Long value) {
        // Divides by 1,000,000, so the times are expected in nanoseconds. For example, a total of
        // 2,500,000 is logged as 2.5 ms.
        return value / (double) NANOSECONDS_IN_ONE_MILLISECOND;
    }

}
