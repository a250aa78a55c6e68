package com.lanritec.platform.search.saas.statistics;

import com.lanritec.belvarex.priv.biindexing.StorageUsage;

import java.util.List;
import java.util.Set;

/**
 * Reads storage usage for a set of vnodes, reported in the requested unit.
 */
public interface SAASStatisticsClient {

    /**
     * Fetch the storage statistics
     *
     * @param vnodes the vnodes for which the storage statistics is needed
     * @param unit storage usage unit
     * @return the list of StorageUsage
     */
    List<StorageUsage> getStatistics(Set<String> vnodes, StorageUnit unit);
}
