/*
 * Caches are registered with add and kept in a hash set, so adding the same cache twice keeps one
 * entry. getReport concatenates the text block that report builds for each registered cache.
 * getReportDTO collects the DTO that reportDTO builds for each one. Both read the limit, size,
 * hit, miss and eviction counts and an optional estimated size from the cache. report and
 * reportDTO can also be called directly on a cache that was never registered.
 */
package com.lanritec.platform.inmemory.cache.report;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractContainerFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.management.BoundedCacheReport;
import com.lanritec.belvarex.priv.management.BoundedCacheReportDTO;
import com.lanritec.platform.inmemory.cache.IBaseCache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps a set of caches and builds a text report or a DTO report over them. The iterating methods
 * and add all lock the set.
 */
public class CacheReports<K, V>
{
    private static final String VERSION = ModuleVersion.register("$Id: $");
    /**
     * Every access in this class holds this set's monitor, so adding a cache waits while a full
     * report is being built.
     */
    private final Set<IBaseCache<K, V>> gRegisteredInstances;

    public CacheReports()
    {
        super();
        gRegisteredInstances = new HashSet<IBaseCache<K, V>>();
    }

    public void add(IBaseCache<K, V> cache)
    {
        synchronized (gRegisteredInstances)
        {
            gRegisteredInstances.add(cache);
        }
    }

    public String report(IBaseCache<K, V> cacheInstance)
    {
        // Buffer taken from the factory with a starting capacity of 1024; exchangeForString at the
        // end hands it back and yields the finished text.
        StringBuffer report = StringBufferFactory.acquire(1024);
        report.append("\n\n");
        report.append(cacheInstance.getCacheName());
        // The cache name and the class name are appended with no separator between them.
        report.append(cacheInstance.getClass().toString() + " Report" + "\n\n");
        // Column header; the six values below are each formatted into a width of 10, in the same
        // order.
        report.append("  Limit      Current  Requests    Reused  NotFound    Pruned" + "\n ");
        long reuseCount = cacheInstance.getHitCount();
        long notFoundCount = cacheInstance.getMissCount();
        AbstractContainerFactory.format(report, cacheInstance.getLimit(), 10, "-");
        AbstractContainerFactory.format(report, cacheInstance.size(), 10, "-");        
        // Requests is derived as hits plus misses, so 70 hits and 30 misses report 100 requests.
        AbstractContainerFactory.format(report, reuseCount + notFoundCount, 10, "-");
        AbstractContainerFactory.format(report, reuseCount, 10, "-");
        AbstractContainerFactory.format(report, notFoundCount, 10, "-");
        AbstractContainerFactory.format(report, cacheInstance.getEvictionCount(), 10, "-");
        report.append("\n");
        // The size supplier receives an array of all current values; a result below 0 means no
        // estimate, and the line is then omitted.
        int size = cacheInstance.getEstimateSizeSupplier().applyAsInt(cacheInstance.getValues().toArray());
        if (size > -1)
        {
             report.append("Estimated size: ");
             AbstractContainerFactory.format(report, size, 10, null);
             report.append(" bytes");
        }
                   
        return StringBufferFactory.exchangeForString(report);
    }

    public BoundedCacheReportDTO reportDTO(IBaseCache<K, V> cacheInstance)
    {
        BoundedCacheReportDTO report = new BoundedCacheReportDTO();
        report.setCacheName(cacheInstance.getCacheName());
        long reuseCount = cacheInstance.getHitCount();
        long notFoundCount = cacheInstance.getMissCount();
        // Same figures as the text report, converted to strings with getSizeInBytes instead of
        // being padded into columns.
        report.setLimit(AbstractContainerFactory.getSizeInBytes(cacheInstance.getLimit(), "-"));
        report.setCurrentCount(AbstractContainerFactory.getSizeInBytes(cacheInstance.size(), "-"));
        report.setRequestCount(AbstractContainerFactory.getSizeInBytes(reuseCount + notFoundCount, "-"));
        report.setReusedCount(AbstractContainerFactory.getSizeInBytes(reuseCount, "-"));
        report.setNotFoundCount(AbstractContainerFactory.getSizeInBytes(notFoundCount, "-"));
        report.setPrunedCount(AbstractContainerFactory.getSizeInBytes(cacheInstance.getEvictionCount(), "-"));
        int size = cacheInstance.getEstimateSizeSupplier().applyAsInt(cacheInstance.getValues().toArray());
        if (size > -1)
        {
            // Left unset when no estimate is available.
            report.setEstimatedSizeInBytes(AbstractContainerFactory.getSizeInBytes(size, null));
        }
        return report;
    }

    public String getReport()
    {
        // Starting capacity of 8192 for the combined report of all caches.
        StringBuilder report = StringBuilderFactory.acquire(8192);
        synchronized (gRegisteredInstances)
        {
            for (IBaseCache<K, V> cacheInstance : gRegisteredInstances)
            {
                report.append(report(cacheInstance));
            }
        }
        return StringBuilderFactory.exchangeForString(report);
    }

    public BoundedCacheReport getReportDTO()
    {
        BoundedCacheReport simpleDTOReport = new BoundedCacheReport();
        List<BoundedCacheReportDTO> reportDTOList = new ArrayList<BoundedCacheReportDTO>();
        synchronized (gRegisteredInstances)
        {
            for (IBaseCache<K, V> pool : gRegisteredInstances)
            {
                reportDTOList.add(reportDTO(pool));
            }
        }
        // The DTOs are gathered under the lock and copied into the report's list after the lock is
        // released.
        simpleDTOReport.getReportsList().addAll(reportDTOList);
        return simpleDTOReport;
    }

}
