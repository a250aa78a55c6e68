/*
 * Extends the default template for Rule-Declare-Expressions. It appends mode, target property and
 * page-context columns to the default column list and limits the tables to that one class. The
 * FROM clause and the where-clause hooks come unchanged from the parent.
 */
package com.lanritec.platform.executionengine.vtable.dao.internal.query;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableDbTableLocator;

public class VirtualTableRDEQueryTemplate extends VirtualTableDefaultQueryTemplate {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final String mInstanceClass = "Rule-Declare-Expressions";
    private final boolean mCrossTenant;

    public VirtualTableRDEQueryTemplate(boolean aCrossTenant, VirtualTableConfig aConfig, VirtualTableDbTableLocator aTableLocator) {
        super(aCrossTenant, aConfig, aTableLocator);
        this.mCrossTenant = aCrossTenant;
    }

    public VirtualTableSelectClause selectClause() {
        return (aSelectQuery, aExposesObjectClass, aConfig) -> {
            // Runs the full default column list first, so the RDE columns come after the r columns
            // and the optional pyClassName and pzTenantId, each with a leading comma.
            super.selectClause().prepareSelectClause(aSelectQuery, aExposesObjectClass, aConfig);
            aSelectQuery.append(", d.pyMode AS \"pyMode\", d.pyTargetProperty AS \"pyTargetProperty\", d.pyPageContext AS \"pyPageContext\", d.pyContextBehavior AS \"pyContextBehavior\", d.pyPageContextClass AS \"pyPageContextClass\"");
        };
    }

    public VirtualTableGetTableToQuery tablesToQuery() {
        // Uses this class's own copy of the cross-tenant flag, set from the same constructor value
        // as the parent's.
        return new VirtualTableSpecificTableToQuery("Rule-Declare-Expressions", this.mCrossTenant);
    }
}
