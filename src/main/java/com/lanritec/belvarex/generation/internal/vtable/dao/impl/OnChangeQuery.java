package com.lanritec.belvarex.generation.internal.vtable.dao.impl;

import edu.emory.mathcs.backport.java.util.Collections;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.generation.internal.vtable.dao.AbstractVirtualTableCacheQuery;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformationCache;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.dao.ResultCollector;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableCacheDataAccessor;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableDbTableLocator;
import com.lanritec.platform.executionengine.vtable.dao.query.RuleSpecificQueryTemplate;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A query used when a rule is updated that updates the single row in the cache corresponding to that rule.
 *
 */
public class OnChangeQuery<T> extends AbstractVirtualTableCacheQuery<T>
{

    private static final String VERSION = ModuleVersion.register("$Id: OnChangeQuery.java 96446 2014-07-03 16:08:38Z SamPoe $"); //$NON-NLS-1$

    private static final LogHelper oLog = new LogHelper(OnChangeQuery.class);

    private final ClassDefinition mInstanceClass;

    private final String mHandle;

    private RuleSpecificQueryTemplate virtualTableQueryFactory=null;

    /**
     * Constructor
     *
     * @param aConfig The configuration for the cache.
     * @param aTableLocator - resolves virtual table name
     * @param aCollector The result collector for use with this query.
     * @param aInstanceClass The class of the rule to be updated.
     * @param aHandle The handle for the rule to be updated.
     * @throws DatabaseException
     */
    public OnChangeQuery(VirtualTableConfig aConfig, VirtualTableDbTableLocator aTableLocator, ResultCollector<VirtualTableCacheDataAccessor, T> aCollector, ClassDefinition aInstanceClass, String aHandle,RuleSpecificQueryTemplate aQueryFactory) throws DatabaseException
    {
        // Passes false for aCrossTenant, so this query is prefixed by tenant information.
        super(aConfig, aTableLocator, aCollector, false);
        mInstanceClass = aInstanceClass;
        mHandle = aHandle;
        virtualTableQueryFactory= aQueryFactory;
    }

    @Override
    protected void addFromClause(String aRuleTableName, StringBuilder query)
    {
        virtualTableQueryFactory.fromClause().addFromClause(aRuleTableName, query);
    }

    @Override
    protected Map<DatabaseTableKey, Set<String>> getTablesToQuery(IPRThread aThread, ClassMap aClassMap, ITenantInformationCache aInfoCache)
    {
        // At most one table: the one mapped to the instance class passed to the constructor
        Map<DatabaseTableKey, Set<String>> answer = new HashMap<DatabaseTableKey, Set<String>>(1);
        try
        {
            // If the class is not a rule or is not stored in the virtual table, the returned map
            // is empty. In that case no table is queried.
            if (mInstanceClass.isRule() && mConfig.doesVTableStoreType(aThread, mInstanceClass))
            {
                // The key is built from the class's table, cast to EngineDatabaseTable. A class
                // not backed by that type throws here and ends up in the catch below.
                answer.put(new DatabaseTableKey((EngineDatabaseTable)mInstanceClass.getTable()), Collections.singleton(mInstanceClass.getName()));
            }
        }
        catch (Exception e)
        {
            // Failures are logged, not rethrown, and the empty map is returned, so the rule change
            // is skipped for this handle.
            oLog.error("Unable to find table mapping for " + mInstanceClass + ". Cannot process rule change for " + mHandle); //$NON-NLS-1$ //$NON-NLS-2$
        }

        return answer;
    }

    @Override
    protected void addSelectColumns(StringBuilder aQuery, boolean aExposesObjectClass)
    {
        virtualTableQueryFactory.selectClause().prepareSelectClause(aQuery, aExposesObjectClass, mConfig);
    }

    @Override
    protected String getWhereClauseAdditions()
    {
        // Matches on the handle passed to the constructor, so each table queried yields at most
        // the row or rows with that pzInsKey.
        return "d.pzInsKey = {Param.pzInsKey}"; //$NON-NLS-1$
    }

    @Override
    protected void prepareWhereClauseAdditions(ParameterPage aParamPage) throws SQLException
    {
        aParamPage.putString("pzInsKey", mHandle); //$NON-NLS-1$

    }
}
