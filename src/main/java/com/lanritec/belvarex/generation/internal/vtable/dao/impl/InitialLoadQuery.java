/*
 * Builds the cache's initial-load query for rule rows by filling each hook of
 * AbstractVirtualTableCacheQuery from the RuleSpecificQueryTemplate given at construction: the
 * select columns, the from clause, the tables and classes to read, the where-clause text and its
 * parameters. Only the table choice adds logic of its own, keeping classes that the config stores
 * in the virtual table and that are also rules. Subclasses such as ReloadInsIdQuery reuse the
 * protected constructor and the template field, then narrow the where clause and the class filter.
 */
package com.lanritec.belvarex.generation.internal.vtable.dao.impl;

import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.generation.internal.vtable.dao.AbstractVirtualTableCacheQuery;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformationCache;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.dao.ResultCollector;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableCacheDataAccessor;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableDbTableLocator;
import com.lanritec.platform.executionengine.vtable.dao.query.RuleSpecificQueryTemplate;

import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of the initial load query.
 */
public class InitialLoadQuery<T> extends AbstractVirtualTableCacheQuery<T>
{
    private static final String VERSION = ModuleVersion.register("$Id: InitialLoadQuery.java 116106 2014-12-10 15:31:57Z JohnDoe $"); //$NON-NLS-1$

    final static LogHelper oLog = new LogHelper(InitialLoadQuery.class);

    /**
     * Template that supplies every clause below. It stays null until a constructor runs, and it is
     * protected so subclasses can reach its parts, as ReloadInsIdQuery does for its table filter.
     */
    protected RuleSpecificQueryTemplate virtualTableQueryFactory=null;

    /**
     * Constructor
     *
     * @param aConfig The configuration for the cache.
     * @param aTableLocator - resolves virtual table name
     * @param aCollector The result collector for use with this query.
     */
    public InitialLoadQuery(VirtualTableConfig aConfig, VirtualTableDbTableLocator aTableLocator, ResultCollector<VirtualTableCacheDataAccessor, T> aCollector, RuleSpecificQueryTemplate aQueryFactory)
    {
        // Passes true as the cross-tenant flag, so by the other constructor's contract this query
        // is not prefixed by tenant information.
        super(aConfig, aTableLocator, aCollector, true);
        virtualTableQueryFactory= aQueryFactory;
    }

    /**
     * Constructor
     * @param aConfig The configuration for the cache.
     * @param aTableLocator - resolves virtual table name
     * @param aCollector The result collector for use with this query.
     * @param aCrossTenant True if the query should not be prefixed by tenant information.
     */
    protected InitialLoadQuery(VirtualTableConfig aConfig, VirtualTableDbTableLocator aTableLocator, ResultCollector<VirtualTableCacheDataAccessor, T> aCollector, boolean aCrossTenant, RuleSpecificQueryTemplate aQueryFactory)
    {
        // Lets subclasses choose whether tenant information prefixes the query.
        super(aConfig, aTableLocator, aCollector, aCrossTenant);
        virtualTableQueryFactory= aQueryFactory;
    }

    @Override
    protected void addSelectColumns(StringBuilder aQuery, boolean aExposesObjectClass)
    {
        virtualTableQueryFactory.selectClause().prepareSelectClause(aQuery, aExposesObjectClass, mConfig);
    }

    @Override
    protected Map<DatabaseTableKey, Set<String>> getTablesToQuery(IPRThread aThread, ClassMap aClassMap, ITenantInformationCache aInfoCache)
    {
        return virtualTableQueryFactory.tablesToQuery()
                .getTablesToQuery(aThread, aClassMap, aInfoCache, (IPRThread bThread,EngineClassDefinition.I aDef)->{
                    return (mConfig.doesVTableStoreType(bThread, aDef) && aDef.isRule());
                });
    }

    @Override
    protected String getWhereClauseAdditions()
    {
        // Asks the template for its where-clause part with a null argument and returns that text
        // unchanged.
        return virtualTableQueryFactory.whereClauseAdditions(null).getWhereClauseAdditions();
    }

    @Override
    protected void prepareWhereClauseAdditions(ParameterPage aParamPage) throws SQLException
    {
        // Subclasses call this first and then add their own parameters, so the template's
        // parameters are put on the page before theirs.
        virtualTableQueryFactory.prepareWhereClauseAdditions().prepareWhereClauseAdditions(aParamPage);
    }

    @Override
    protected void addFromClause(String aRuleTableName, StringBuilder query)
    {
        virtualTableQueryFactory.fromClause().addFromClause(aRuleTableName, query);
    }
}
