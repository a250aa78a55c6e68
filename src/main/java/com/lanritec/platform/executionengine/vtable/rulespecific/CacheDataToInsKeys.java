/*
 * A result collector fed one row at a time through add. Each row's handle goes into a set, which
 * collect returns. empty returns an immutable empty set for the case of no results. The caller may
 * supply the set, so keys from several queries can pile up in one set.
 */
package com.lanritec.platform.executionengine.vtable.rulespecific;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executionengine.vtable.dao.ResultCollector;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableCacheDataAccessor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Collects the instance keys (handles) of the rule rows a rule-specific custom query returns, so
 * the virtual table can note a change for each of them.
 */
public class CacheDataToInsKeys implements ResultCollector<VirtualTableCacheDataAccessor, Set<String>> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(CacheDataToInsKeys.class);

    private final RuleSpecificStrategy mStrategy;

    private final Set<String> mInsKeys;

    /**
     * @param aStrategy the strategy whose query returns the rows
     * @param aInsKeys the set to add the keys to; null for a new one
     */
    public CacheDataToInsKeys(RuleSpecificStrategy aStrategy, Set<String> aInsKeys) {
        mStrategy = aStrategy;
        // A supplied set is used as is, not copied, so the caller sees every key added here, and
        // collect returns this same set.
        mInsKeys = aInsKeys != null ? aInsKeys : new HashSet<>();
    }

    @Override
    public void add(VirtualTableCacheDataAccessor aItem) {
        try {
            String handle = aItem.getHandle();
            // Rows without a handle are skipped silently. A handle that repeats is stored once,
            // since the keys are kept in a set.
            if (handle != null) {
                mInsKeys.add(handle);
            }
        } catch (Exception e) {
            // A row that cannot be read is skipped; the other rows are still noted.
            oLog.error("Unable to read the instance key of a row for " + mStrategy.getClass().getSimpleName(), e);
        }
    }

    @Override
    public Set<String> collect() {
        return mInsKeys;
    }

    @Override
    public Set<String> empty() {
        // Unlike collect, this returns an immutable set that is not mInsKeys.
        return Collections.emptySet();
    }
}
