/*
 * Finds the database table that holds the virtual table cache, resolving it lazily. The first call
 * to either public method runs checkForCacheClass, which sets the table symbol and the class flag
 * together. When System-Vtable-Cache-Entry is defined, the class directive is used; otherwise the
 * pr_sys_rule_impl table in the base table schema is used.
 */
package com.lanritec.belvarex.generation.internal.vtable.dao.impl;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableDbTableLocator;

/**
 * Resolves schema to VirtualTable table.
 */
public class VirtualTableDbTableLocatorImpl implements VirtualTableDbTableLocator
{

    private static final String VERSION = ModuleVersion.register("$Id: VirtualTableDbTableLocatorImpl.java 189066 2016-04-25 11:35:07Z JohnDoe $");  //$NON-NLS-1$
    
    private static final LogHelper oLog = new LogHelper(VirtualTableDbTableLocatorImpl.class);
    
    private static final String VTABLE_CACHE_SQL_DIRECTIVE = "{Class:System-Vtable-Cache-Entry}";

    /**
     * Appended to the base table schema name, so it starts with a dot; for a schema named data the
     * symbol becomes data.pr_sys_rule_impl.
     */
    static final String PR_SYS_RULE_IMPL_TABLE = ".pr_sys_rule_impl";
    
    private String mTableSymbol = null;
    
    private Boolean mCacheClassDefined;
    
    @Override
    public String getDatabaseCacheTableSymbol()
    {
        // If an earlier check failed, both fields are still null, so the check is tried again on
        // this call.
        if (mTableSymbol==null)
        {
            checkForCacheClass();
        }
        // Falls back to the class directive when the check could not set a symbol.
        return mTableSymbol != null ? mTableSymbol : VTABLE_CACHE_SQL_DIRECTIVE;
    }
    
    @Override
    public boolean isCacheClassDefined()
    {
        if (mCacheClassDefined==null)
        {
            checkForCacheClass();
        }
        // A failed check reads as false, not as an error.
        return mCacheClassDefined != null ? mCacheClassDefined : false;
    }
    
    private void checkForCacheClass()
    {
        /*
         * We check whether System-Vtable-Cache-Entry has been defined or not. If it is not defined, 
         * we default to pr_sys_rule_impl in the base table schema
         */
        try
        {
            ClassDefinition vtableDef = PREngineProvider.getData().getClassMap().getDefOrNull("System-Vtable-Cache-Entry");
            if (vtableDef != null)
            {
                mTableSymbol = VTABLE_CACHE_SQL_DIRECTIVE;
                mCacheClassDefined = true;
            }
            else
            {
                // fall back to pr_sys_rule_impl
                mTableSymbol = PREngineProvider.getData().getDatabaseImplConnectionManager().getBaseTableSchema() + PR_SYS_RULE_IMPL_TABLE;
                mCacheClassDefined = false;
            }
        }
        catch (Exception e)
        {
            // The exception is logged and swallowed, leaving both fields as they were before the
            // check.
            oLog.error("Failed to initialize VTable Database Table Symbol", e);
        }
    }

}
