package com.lanritec.belvarex.generation.internal.vtable.dao.impl;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.dao.ResultCollector;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableCacheDataAccessor;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableDbTableLocator;
import com.lanritec.platform.executionengine.vtable.dao.query.RuleSpecificQueryTemplate;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;

import java.sql.SQLException;

/**
 * Query to update one row in response to a rule change and also needs to load the package and class values for looking up the
 * rule.
 */
public class LookupClassNameQuery<T> extends OnChangeQuery<T>
{

    private static final String VERSION = ModuleVersion.register("$Id: LookupClassNameQuery.java 96446 2014-07-03 16:08:38Z SamPoe $"); //$NON-NLS-1$

    private final String mAspect;

    /**
     * Constructor
     *
     * @param aConfig The configuration for the cache.
     * @param aTableLocator - resolves virtual table name
     * @param aCollector The result collector for use with this query.
     * @param aCandidate The candidate supplying the instance class and handle for the rule change.
     * @param aAspect The rule aspect to find a value for.
     * @throws DatabaseException
     */
    public LookupClassNameQuery(VirtualTableConfig aConfig, VirtualTableDbTableLocator aTableLocator, ResultCollector<VirtualTableCacheDataAccessor, T> aCollector, VirtualTableCandidate aCandidate, String aAspect,RuleSpecificQueryTemplate aQueryFactory) throws DatabaseException
    {
        // Instance class and handle come from the candidate. The row to update is then chosen by
        // pzInsKey through OnChangeQuery's where clause.
        super(aConfig, aTableLocator, aCollector, aCandidate.getInstanceClass(), aCandidate.getHandle(),aQueryFactory);
        mAspect = aAspect;
    }

    @Override
    protected void prepareWhereClauseAdditions(ParameterPage aParamPage) throws SQLException
    {
        super.prepareWhereClauseAdditions(aParamPage);
        // The parent's pzInsKey parameter must be set too, because the where clause below still
        // contains the parent's condition.
        aParamPage.putString("pzAspect", mAspect); //$NON-NLS-1$
    }

    @Override
    protected String getWhereClauseAdditions()
    {
        // Appends to the parent's condition, giving for example "d.pzInsKey = {Param.pzInsKey} AND
        // r.pzAspect = {Param.pzAspect}".
        return StringUtils.concat(0, super.getWhereClauseAdditions(), " AND r.pzAspect = {Param.pzAspect}"); //$NON-NLS-1$
    }

    /**
     * Replaces the template's select list entirely: this query returns only the package and class
     * columns, in lower-case aliases, for fields lookup.
     */
    @Override
    protected void addSelectColumns(StringBuilder aQuery, boolean aExposesObjectClass)
    {
        // Need the package and class for fields lookup
        aQuery.append("r.pzPackage AS \"pzpackage\", r.pzClass AS \"pzclass\""); //$NON-NLS-1$
    }

}
