package com.lanritec.belvarex.generation.internal.vtable.dao.impl;

import com.lanritec.belvarex.generation.internal.vtable.dao.CacheQueryListener;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.dao.ResultCollector;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableCacheDataAccessor;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableDbTableLocator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Helper class to fix the cache rows where checksum is missing, ie, set to zero.
 */
public class ChecksumBatchDriver implements CacheQueryListener<VirtualTableCacheDataAccessor>
{

    private static final String VERSION = ModuleVersion.register("$Id: ChecksumBatchDriver.java 115074 2014-12-02 17:56:05Z JaneRoe $"); //$NON-NLS-1$

    public static LogHelper oLog = new LogHelper("com.lanritec.belvarex.generation.internal.vtable.dao.ChecksumBatchDriver"); //$NON-NLS-1$

    /**
     * Maps each qualified table name to the instance classes seen with a zero checksum in that
     * table. Filled by notify and read by fixChecksums, with no synchronization here.
     */
    private Map<String, Set<String>> mMissingChecksums = new HashMap<>();

    private VirtualTableConfig mConfig;

    private final VirtualTableDbTableLocator mTableLocator;

    private int mMaxRows;

    /**
     * A driver for walking rows in the database cache and updating checksum values.
     *
     * @param aConfig The configuration for the cache.
     * @param aTableLocator resolves real virtual table name
     */
    public ChecksumBatchDriver(VirtualTableConfig aConfig, VirtualTableDbTableLocator aTableLocator)
    {
        // Upper bound on rows fetched per select, passed to each ChecksumBatchSelect so a table is
        // fixed in batches rather than in one pass.
        mMaxRows = aConfig.getChecksumBatchSize();
        mConfig = aConfig;
        mTableLocator = aTableLocator;
    }

    /**
     * Walk the cache, updating rows with missing checksum values.
     *
     * @param aThread The PR thread to use.
     */
    public void fixChecksums(IPRThread aThread)
    {
        oLog.infoForced("Fixing checksums in %d tables", mMissingChecksums.size()); //$NON-NLS-1$
        // One collector, selector and updater per table. Tables with no zero-checksum rows never
        // appear in the map, so they are never queried.
        Iterator<Entry<String, Set<String>>> iterTables = mMissingChecksums.entrySet().iterator();
        while (iterTables.hasNext())
        {
            ChecksumUpdateCollector collector = new ChecksumUpdateCollector();
            Entry<String, Set<String>> entry = iterTables.next();
            Set<String> classes = entry.getValue();
            String tableName = entry.getKey();
            ChecksumBatchSelect<List<ChecksumData>> selector = new ChecksumBatchSelect<>(collector, mConfig, mTableLocator, tableName, classes, mMaxRows);
            List<ChecksumData> rulesToBeUpdated = selector.query(aThread);

            ChecksumBatchUpdater updater = new ChecksumBatchUpdater(mConfig, tableName);
            // Keeps selecting and updating until a select returns no rows. This only ends if the
            // update gives the selected rows non-zero checksums; a row that stays at zero would be
            // selected again on every pass.
            while (!rulesToBeUpdated.isEmpty())
            {
                oLog.infoForced("Updating %d rules across %d classes in table %s", rulesToBeUpdated.size(), classes.size(), tableName); //$NON-NLS-1$
                updater.update(aThread, rulesToBeUpdated);
                // Clears the collector's buffer before the next select, so rows already updated
                // are not carried into the next batch.
                collector.mUpdates.clear();
                rulesToBeUpdated = selector.query(aThread);
            }
        }
        oLog.infoForced("Checksums have been fixed"); //$NON-NLS-1$
    }

    /**
     * Detect rows in the cache with missing checksum values.
     *
     * @param aAccessor The cache entry that is being examined.
     * @param aQualifiedTableName The table the row resides in.
     */
    @Override
    public void notify(VirtualTableCacheDataAccessor aAccessor, String aQualifiedTableName)
    {
        try
        {
            // A checksum of zero marks a row whose checksum is missing. Any other value, negative
            // ones included, counts as present.
            int checksum = aAccessor.getChecksum();
            if (checksum == 0)
            {
                Set<String> classNames = mMissingChecksums.get(aQualifiedTableName);
                if (classNames == null)
                {
                    classNames = new HashSet<>();
                    mMissingChecksums.put(aQualifiedTableName, classNames);
                }
                // A set, so many rows of the same class in one table record that class only once.
                classNames.add(aAccessor.getInstanceClass());
            }
        }
        catch (Exception e)
        {
            // A failing row is logged and skipped, so one bad row does not stop the rest of the
            // cache walk.
            oLog.warn("Unable to check row for missing checksum", e); //$NON-NLS-1$
        }
    }

    /**
     * Determine if the cache contains any rows with missing checksums.
     */
    public boolean hasMissingChecksums()
    {
        // True once notify has recorded at least one table, even if fixChecksums has since run,
        // because the map is never cleared.
        return mMissingChecksums.size() > 0;
    }
}
