/*
 * Removes the assembly cache rows recorded for one rule by running a single parameterized DELETE
 * against the given cache table. When the deleter was built for multi-tenancy, the delete is
 * narrowed to the requestor's tenant. The caller passes the table symbol and gets back the row
 * count.
 */
package com.lanritec.belvarex.generation.internal.vtable.dao.impl;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * Deletes the assembly cache entries that were saved for a rule (rows of the cache table keyed by
 * pzRuleInsKey), so that the rule is assembled again.
 */
public class CacheEntryDeleter
{
    private static final String VERSION = ModuleVersion.register("$Id: CacheEntryDeleter.java $"); //$NON-NLS-1$

    private static final LogHelper oLog = new LogHelper(CacheEntryDeleter.class);

    /** Name of the page whose properties the delete statement binds */
    private static final String DELETE_PAGE = "CacheEntryDelete"; //$NON-NLS-1$

    /**
     * Fixed at construction; it decides whether every delete gets the tenant condition.
     */
    private final boolean mMultiTenant;

    /**
     * @param aMultiTenant whether only the entries of the requestor's tenant are deleted
     */
    public CacheEntryDeleter(boolean aMultiTenant)
    {
        mMultiTenant = aMultiTenant;
    }

    /**
     * Delete the cache entries of a rule.
     *
     * @param aRuleHandle handle (pzInsKey) of the rule
     * @param aCacheTableSymbol the cache table as it is written in SQL
     * @param aThread current thread
     * @return the number of rows deleted
     */
    public int deleteCacheForRuleHandle(String aRuleHandle, String aCacheTableSymbol, IPRThread aThread) throws DatabaseException
    {
        // Values are bound through properties of a fresh page and referenced in the SQL as
        // {CacheEntryDelete.property}, so the handle and the tenant hash never go into the
        // statement text; only the table symbol does.
        ClipboardPage params = aThread.createPage("@baseclass", DELETE_PAGE); //$NON-NLS-1$
        params.putString("pzRuleInsKey", aRuleHandle); //$NON-NLS-1$
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(aCacheTableSymbol) //$NON-NLS-1$
                .append(" WHERE pzRuleInsKey = {").append(DELETE_PAGE).append(".pzRuleInsKey}"); //$NON-NLS-1$ //$NON-NLS-2$
        if (mMultiTenant)
        {
            // Each tenant keeps its own entries; only those of the requestor's tenant are removed.
            params.putString("pzTenantId", aThread.getRequestor().getTenantIdentifier().getTenantHash()); //$NON-NLS-1$
            sql.append(" AND pzTenantId = {").append(DELETE_PAGE).append(".pzTenantId}"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // executeRDB runs the statement with the page's values and returns the affected row count,
        // 0 when the rule had no entries.
        int deleted = aThread.getDatabase().executeRDB(sql.toString(), params);
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Deleted " + deleted + " cache entries for " + aRuleHandle); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return deleted;
    }
}
