/*
 * Turns each accessor row of a select into a ChecksumData and gathers them in one list that
 * outlives a single query. add reads the handle, class and tenant from the accessor, collect hands
 * back that same list, and empty gives a separate empty result.
 */
package com.lanritec.belvarex.generation.internal.vtable.dao.impl;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executionengine.vtable.dao.ResultCollector;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableCacheDataAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects the rows of a checksum batch select as {@link ChecksumData}. The list is kept across
 * queries; the driver clears {@link #mUpdates} before each new select.
 */
public class ChecksumUpdateCollector implements ResultCollector<VirtualTableCacheDataAccessor, List<ChecksumData>>
{
    private static final String VERSION = ModuleVersion.register("$Id: ChecksumUpdateCollector.java $"); //$NON-NLS-1$

    /**
     * One list for the collector's whole lifetime. collect returns this list itself, not a copy,
     * so a caller holding the result sees later adds and clears.
     */
    final List<ChecksumData> mUpdates = new ArrayList<ChecksumData>();

    @Override
    public void add(VirtualTableCacheDataAccessor aItem)
    {
        try
        {
            // All three getters run before the add, so a row whose read throws adds no partial
            // entry.
            mUpdates.add(new ChecksumData(aItem.getHandle(), aItem.getInstanceClass(), aItem.getTenantId()));
        }
        catch (Exception e)
        {
            // The row is skipped; it stays at zero and is selected again by the next batch.
            ChecksumBatchDriver.oLog.warn("Unable to read row with missing checksum", e); //$NON-NLS-1$
        }
    }

    @Override
    public List<ChecksumData> collect()
    {
        return mUpdates;
    }

    @Override
    public List<ChecksumData> empty()
    {
        // Returns an immutable empty list rather than mUpdates, so a caller cannot add to it and
        // mUpdates is left as it is.
        return Collections.emptyList();
    }
}
