package com.lanritec.belvarex.generation.internal.vtable.dao.impl;

import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.ModuleVersion;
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
import java.util.Map;
import java.util.Set;

/**
 * Query that reloads the cache rows with a given pxInsId in a given rule class.
 *
 */
public class ReloadInsIdQuery<T> extends InitialLoadQuery<T>
{

    private static final String VERSION = ModuleVersion.register("$Id: ReloadInsIdQuery.java 96446 2014-07-03 16:08:38Z SamPoe $"); //$NON-NLS-1$

    private final String mInstanceClass;

    private final String mInsId;

    /**
     * Constructor
     *
     * @param aConfig The configuration for the cache.
     * @param aTableLocator - resolves virtual table name
     * @param aCollector The result collector for use with this query.
     * @param aInstanceClass The name of the rule class to query (compared ignoring case).
     * @param aInsId The pxInsId of the rules to reload.
     * @param aCrossTenant True if the query should not be prefixed by tenant information.
     * @throws DatabaseException
     */
    public ReloadInsIdQuery(VirtualTableConfig aConfig, VirtualTableDbTableLocator aTableLocator, ResultCollector<VirtualTableCacheDataAccessor, T> aCollector, String aInstanceClass, String aInsId, boolean aCrossTenant, RuleSpecificQueryTemplate virtualTableQueryFactory)
            throws DatabaseException
    {
        // The template is stored by InitialLoadQuery. The override below reads that protected
        // field, so it must stay non-null.
        super(aConfig, aTableLocator, aCollector, aCrossTenant, virtualTableQueryFactory);
        mInstanceClass = aInstanceClass;
        mInsId = aInsId;
    }

    @Override
    protected String getWhereClauseAdditions()
    {
        // Replaces the template's where additions rather than appending to them. However,
        // prepareWhereClauseAdditions still lets the template set its parameters.
        return "d.pxInsId = {Param.pxInsId}"; //$NON-NLS-1$
    }

    @Override
    protected Map<DatabaseTableKey, Set<String>> getTablesToQuery(IPRThread aThread, ClassMap aClassMap, ITenantInformationCache aInfoCache)
    {
        return virtualTableQueryFactory.tablesToQuery()
                .getTablesToQuery(aThread, aClassMap, aInfoCache, (IPRThread bThread,EngineClassDefinition.I aDef)->{
                    // The class name is compared ignoring case. Otherwise the same checks as the
                    // initial load apply: the class must be stored in the virtual table and must
                    // be a rule.
                    return (mInstanceClass.equalsIgnoreCase(aDef.getName()) 
                            && mConfig.doesVTableStoreType(bThread, aDef) && aDef.isRule());                    
                });
    }

    @Override
    protected void prepareWhereClauseAdditions(ParameterPage aParamPage) throws SQLException
    {
        // Calls super first so that any parameters the template defines are set before pxInsId is
        // added.
        super.prepareWhereClauseAdditions(aParamPage);
        aParamPage.putString("pxInsId", mInsId); //$NON-NLS-1$
    }
}
