/*
 * Builds a load query whose extra where clause text and bind values both come from a
 * RuleSpecificQueryTemplate and the ParameterPage given at construction. getWhereClauseAdditions
 * supplies the SQL text and prepareWhereClauseAdditions fills the query's parameter page. Both
 * work from the same mParams, so the clause text and its values stay in step.
 */
package com.lanritec.belvarex.generation.internal.vtable.dao.impl;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.dao.ResultCollector;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableCacheDataAccessor;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableDbTableLocator;
import com.lanritec.platform.executionengine.vtable.dao.query.RuleSpecificQueryTemplate;

import java.sql.SQLException;

/**
 * A load query whose extra where clause comes from a custom query template, filled in from the
 * parameters the caller gives.
 */
public class CustomQuery<T> extends InitialLoadQuery<T>
{
    private static final String VERSION = ModuleVersion.register("$Id: CustomQuery.java $"); //$NON-NLS-1$

    private final ParameterPage mParams;

    /**
     * @param aConfig The configuration for the cache.
     * @param aTableLocator resolves the virtual table name
     * @param aCollector The result collector for use with this query.
     * @param aQueryFactory the custom query template
     * @param aParams the caller's parameters for the where clause
     * @param aCrossTenant True if the query should not be prefixed by tenant information.
     */
    public CustomQuery(VirtualTableConfig aConfig, VirtualTableDbTableLocator aTableLocator, ResultCollector<VirtualTableCacheDataAccessor, T> aCollector, RuleSpecificQueryTemplate aQueryFactory, ParameterPage aParams, boolean aCrossTenant)
    {
        super(aConfig, aTableLocator, aCollector, aCrossTenant, aQueryFactory);
        // The page is kept by reference, not copied, so changes the caller makes to it before the
        // query runs reach both the clause text and its values.
        mParams = aParams;
    }

    @Override
    protected String getWhereClauseAdditions()
    {
        // The clause text is worked out again on every call from the template and mParams; nothing
        // is cached between calls.
        return virtualTableQueryFactory.whereClauseAdditions(mParams).getWhereClauseAdditions();
    }

    @Override
    protected void prepareWhereClauseAdditions(ParameterPage aParamPage) throws SQLException
    {
        // The caller's parameters go to the query's page before the template adds its own.
        aParamPage.putAll(mParams);
        // The inherited preparation runs only after the copy, so it works on a page that already
        // holds the caller's values.
        super.prepareWhereClauseAdditions(aParamPage);
    }
}
