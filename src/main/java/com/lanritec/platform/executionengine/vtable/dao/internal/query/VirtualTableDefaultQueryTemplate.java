/*
 * Supplies the pieces of the default virtual table query. The column list comes from
 * VirtualTableDefaultSelectClauseImpl, and the rule tables to scan come from
 * VirtualTableDefaultTableToQuery. The FROM clause left-joins each rule table, alias d, to the
 * cache table, alias r. Every piece it hands out shares the three constructor values, and the RDE
 * template subclass overrides only the column list and the table choice.
 */
package com.lanritec.platform.executionengine.vtable.dao.internal.query;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableDbTableLocator;
import com.lanritec.platform.executionengine.vtable.dao.query.RuleSpecificQueryTemplate;

public class VirtualTableDefaultQueryTemplate implements RuleSpecificQueryTemplate {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    protected final boolean mCrossTenant;
    protected final VirtualTableConfig mConfig;
    protected final VirtualTableDbTableLocator mTableLocator;

    public VirtualTableDefaultQueryTemplate(boolean aCrossTenant, VirtualTableConfig aConfig, VirtualTableDbTableLocator aTableLocator) {
        this.mCrossTenant = aCrossTenant;
        this.mConfig = aConfig;
        this.mTableLocator = aTableLocator;
    }

    public VirtualTableSelectClause selectClause() {
        return new VirtualTableDefaultSelectClauseImpl();
    }

    public VirtualTableGetTableToQuery tablesToQuery() {
        return new VirtualTableDefaultTableToQuery(this.mCrossTenant, this.mConfig);
    }

    /**
     * The supplier yields null and the prepare hook below ignores its parameters, so this template
     * adds no extra filter.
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
     * The left outer join keeps rule rows that have no cache row, with their r columns null.
     * Matching on checksum as well as instance key means a cache row written for a different
     * checksum does not join. Under multi-tenancy the tenant ids must also match, so a cache row
     * of one tenant is not joined to another tenant's rule.
     */
    public VirtualTableFromClause fromClause() {
        return (ruleTablenName, query) -> {
            query.append(" FROM ").append(ruleTablenName).append(" d LEFT OUTER JOIN ").append(this.mTableLocator.getDatabaseCacheTableSymbol()).append(" r ON d.pzInsKey = r.pzRuleInsKey AND d.pzChecksum = r.pzChecksum");
            if (this.mConfig.isMultiTenantEnabled()) {
                query.append(" AND d.pzTenantId = r.pzTenantId");
            }

        };
    }
}
