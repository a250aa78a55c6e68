package com.lanritec.belvarex.monitor.internal;

import com.lanritec.belvarex.monitor.external.pal.LUSnapShot;

import java.util.Map;
import java.util.Optional;

/**
 * Defines general contract for the class that performs the statistic accumulation.
 */

interface LUSnapshotMerger extends AutoCloseable
{
    /**
     * Calculate statistic from the current state and add the snapshot.
     * 
     * @param snapshot The snapshot to be added.
     * @return new state of cumulative snapshot.
     */
    public Optional<LUSnapShot> add(final LUSnapShot snapshot);

    /**
     * Adds the snapshot under the given key.
     * 
     * @param key grouping key
     * @param snapshot The snapshot to be added.
     * @return new state of cumulative snapshot.
     */
    public Optional<LUSnapShot> add(final String key, final LUSnapShot snapshot);

    /**
     * Merge all partitions into a map.
     * 
     * @return merging results
     */
    public Map<String, LUSnapShot> mergeToMap();

    /**
     * Merges all accumulated snapshots into one.
     * 
     * @return merging result
     */
    public Optional<LUSnapShot> merge();

    // overriding AutoCloseable to remove checked exceptions,
    // so the merger can be closed without checking exceptions

    @Override
    public default void close()
    {
        // do nothing
    }
}
