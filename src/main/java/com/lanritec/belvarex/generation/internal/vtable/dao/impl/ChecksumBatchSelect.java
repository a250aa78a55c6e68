/*
 * Feeds the checksum repair. The base query class builds and runs the select, and this class
 * supplies the FROM clause, the table to read, the columns and the condition for missing
 * checksums. getTablesToQuery matches the given qualified table name against the tables of the
 * given classes. Result rows pass through BatchCollector, which caps how many reach the driver's
 * collector until collect is called. Each instance serves one table and one class set.
 */
package com.lanritec.belvarex.generation.internal.vtable.dao.impl;

import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.generation.internal.vtable.dao.AbstractVirtualTableCacheQuery;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformationCache;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.dao.ResultCollector;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableCacheDataAccessor;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableDbTableLocator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Selects, from one rule table, the rows of the given classes whose checksum is still missing (zero
 * or null). At most aMaxRows rows go to the collector per query, so a table is fixed batch by batch:
 * the driver updates the batch and queries again until nothing is left.
 */
public class ChecksumBatchSelect<T> extends AbstractVirtualTableCacheQuery<T>
{
    private static final String VERSION = ModuleVersion.register("$Id: ChecksumBatchSelect.java $"); //$NON-NLS-1$

    private final String mTableName;

    /**
     * Used to find the table; once the table is found, the whole set is passed as the classes to
     * query in it.
     */
    private final Set<String> mClasses;

    /**
     * @param aCollector collector receiving the selected rows
     * @param aConfig The configuration for the cache.
     * @param aTableLocator resolves the virtual table name
     * @param aQualifiedTableName the fully qualified rule table to fix
     * @param aClasses the classes seen with zero checksums in that table
     * @param aMaxRows the largest number of rows collected per query
     */
    public ChecksumBatchSelect(ResultCollector<VirtualTableCacheDataAccessor, T> aCollector, VirtualTableConfig aConfig, VirtualTableDbTableLocator aTableLocator, String aQualifiedTableName, Set<String> aClasses, int aMaxRows)
    {
        // Rows of every tenant are fixed, as the initial load that found them reads across tenants.
        super(aConfig, aTableLocator, new BatchCollector<T>(aCollector, aMaxRows), true);
        mTableName = aQualifiedTableName;
        mClasses = aClasses;
    }

    @Override
    protected void addFromClause(String aRuleTableName, StringBuilder aBuffer)
    {
        aBuffer.append(" FROM ").append(aRuleTableName).append(" d"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    protected Map<DatabaseTableKey, Set<String>> getTablesToQuery(IPRThread aThread, ClassMap aClassMap, ITenantInformationCache aTenants)
    {
        // The table was recorded by its qualified name; it is found again through the table of
        // any of its classes.
        Map<DatabaseTableKey, Set<String>> answer = new HashMap<DatabaseTableKey, Set<String>>(1);
        // The first class whose table has the qualified name mTableName decides. Unknown classes
        // are skipped, and when none matches, the returned map stays empty.
        for (String className : mClasses)
        {
            try
            {
                ClassDefinition def = aClassMap.getDefOrNull(className);
                if (def == null)
                {
                    continue;
                }
                DatabaseTableKey key = new DatabaseTableKey((EngineDatabaseTable) def.getTable());
                if (mTableName.equals(key.getFullyQualifiedTableName()))
                {
                    answer.put(key, mClasses);
                    break;
                }
            }
            catch (Exception e)
            {
                // A failure for one class is only logged, so the remaining classes can still lead
                // to the table.
                ChecksumBatchDriver.oLog.warn("Unable to find the table of " + className, e); //$NON-NLS-1$
            }
        }
        return answer;
    }

    @Override
    protected void prepareWhereClauseAdditions(ParameterPage aPage)
    {
        // The where clause has no parameters of its own
    }

    @Override
    protected void addSelectColumns(StringBuilder aBuilder, boolean aExposesObjectClass)
    {
        // pxObjClass, pzInsKey and pzChecksum are always selected; the tenant column is added only
        // under multi-tenancy, so each row's tenant is known.
        aBuilder.append("d.pxObjClass AS \"pxObjClass\", d.pzInsKey AS \"pzInsKey\", d.pzChecksum AS \"pzChecksum\""); //$NON-NLS-1$
        if (mConfig.isMultiTenantEnabled())
        {
            aBuilder.append(", d.pzTenantId AS \"pzTenantId\""); //$NON-NLS-1$
        }
    }

    @Override
    protected String getWhereClauseAdditions()
    {
        // Both null and 0 count as missing. A row updated with a nonzero checksum no longer
        // matches, so each new query returns only rows that are still unfixed.
        return "(d.pzChecksum IS NULL OR d.pzChecksum = 0)"; //$NON-NLS-1$
    }

    /**
     * Passes at most a batch of rows on to the collector of the driver; the count starts again
     * when the batch is collected.
     */
    private static class BatchCollector<T> implements ResultCollector<VirtualTableCacheDataAccessor, T>
    {
        private final ResultCollector<VirtualTableCacheDataAccessor, T> mDelegate;

        private final int mMaxRows;

        /**
         * Rows passed on since the last collect.
         */
        private int mCount;

        BatchCollector(ResultCollector<VirtualTableCacheDataAccessor, T> aDelegate, int aMaxRows)
        {
            mDelegate = aDelegate;
            mMaxRows = aMaxRows;
        }

        @Override
        public void add(VirtualTableCacheDataAccessor aItem)
        {
            // A limit of 0 or less means no limit. Otherwise rows past the limit are dropped: with
            // aMaxRows 500 and 800 matching rows, 500 reach the delegate and the other 300 are
            // left for the next query.
            if (mMaxRows <= 0 || mCount < mMaxRows)
            {
                mCount++;
                mDelegate.add(aItem);
            }
        }

        @Override
        public T collect()
        {
            // The count is reset before delegating, so the same collector can serve the next batch
            // query.
            mCount = 0;
            return mDelegate.collect();
        }

        @Override
        public T empty()
        {
            // Passed straight through; the count is left unchanged.
            return mDelegate.empty();
        }
    }
}
