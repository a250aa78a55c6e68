/*
 * Supplies the query pieces for the single rule class Rule-HTML-Property. It differs from the
 * default template in two places. Its column list leaves out the cache table columns, and the
 * tables to scan come from VirtualTableSpecificTableToQuery for that one class rather than from a
 * visit of the class map. The FROM clause and the empty where-clause hooks match the default
 * template, so the r join stays in place even though no r column is selected.
 */
package com.lanritec.platform.executionengine.vtable.dao.internal.query;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableDbTableLocator;
import com.lanritec.platform.executionengine.vtable.dao.query.RuleSpecificQueryTemplate;

public class VirtualTableHTMLControlQueryTemplate implements RuleSpecificQueryTemplate {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final String mInstanceClass = "Rule-HTML-Property";
    private final boolean mCrossTenant;
    private final VirtualTableConfig mConfig;
    private final VirtualTableDbTableLocator mTableLocator;

    public VirtualTableHTMLControlQueryTemplate(boolean aCrossTenant, VirtualTableConfig aConfig, VirtualTableDbTableLocator aTableLocator) {
        this.mCrossTenant = aCrossTenant;
        this.mConfig = aConfig;
        this.mTableLocator = aTableLocator;
    }

    /**
     * Reuses the default steps except the r columns. The first step writes the d columns, and the
     * last adds pyClassName and pzTenantId when requested.
     */
    public VirtualTableSelectClause selectClause() {
        return (aSelectQuery, aExposesObjectClass, aConfig) -> {
            VirtualTableDefaultSelectClauseImpl defSel = new VirtualTableDefaultSelectClauseImpl();
            defSel.getDefaultSelectClause(aSelectQuery);
            defSel.appendSelectClausesForExposedClass(aSelectQuery, aExposesObjectClass, aConfig);
        };
    }

    /**
     * The handle argument plays no part here. The result holds only the table of
     * Rule-HTML-Property, with that one class name.
     */
    public VirtualTableGetTableToQuery tablesToQuery() {
        return new VirtualTableSpecificTableToQuery("Rule-HTML-Property", this.mCrossTenant);
    }

    /**
     * The supplier yields null and the prepare hook below does nothing, so no filter is added.
     */
    public VirtualTableWhereClauseAdditions whereClauseAdditions(ParameterPage params) {
        return () -> {
            return null;
        };
    }

    public VirtualTablePrepareWhereClauseAddition prepareWhereClauseAdditions() {
        return (params) -> {
        };
    }

    /**
     * Joins the rule alias d to the cache alias r on instance key and checksum, and also on tenant
     * id under multi-tenancy.
     */
    public VirtualTableFromClause fromClause() {
        return (aRuleTableName, query) -> {
            query.append(" FROM ").append(aRuleTableName).append(" d LEFT OUTER JOIN ").append(this.mTableLocator.getDatabaseCacheTableSymbol()).append(" r ON d.pzInsKey = r.pzRuleInsKey AND d.pzChecksum = r.pzChecksum");
            if (this.mConfig.isMultiTenantEnabled()) {
                query.append(" AND d.pzTenantId = r.pzTenantId");
            }

        };
    }
}
