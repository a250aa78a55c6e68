/*
 * Writes the column list of the default virtual table query into the caller's StringBuilder. Three
 * steps append to the same builder in turn: the rule row's columns from alias d, then the aspect,
 * package and class from the cache alias r, then the optional columns. Each column gets a quoted
 * alias, so results can be read by a fixed name. Only the first step starts without a comma, so
 * the steps must run in this order.
 */
package com.lanritec.platform.executionengine.vtable.dao.internal.query;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.dao.query.RuleSpecificQueryTemplate;

public class VirtualTableDefaultSelectClauseImpl implements RuleSpecificQueryTemplate.VirtualTableSelectClause {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public VirtualTableDefaultSelectClauseImpl() {
    }

    /**
     * Example: with aExposesObjectClass true and multi-tenancy off, the list ends with r.pzClass
     * and then d.pyClassName. With multi-tenancy on as well, it ends with pyClassName and then
     * pzTenantId.
     */
    public void prepareSelectClause(StringBuilder aSelectQuery, boolean aExposesObjectClass, VirtualTableConfig aConfig) {
        this.getDefaultSelectClause(aSelectQuery);
        this.getDefaultSelectColumnsFromSecondTable(aSelectQuery);
        this.appendSelectClausesForExposedClass(aSelectQuery, aExposesObjectClass, aConfig);
    }

    /**
     * Starts with no leading comma, so it must be the first text written into the column list. The
     * HTML control template reuses it without the r columns.
     */
    public void getDefaultSelectClause(StringBuilder aSelectQuery) {
        aSelectQuery.append("d.pxObjClass AS \"pxObjClass\", d.pzInsKey AS \"pzInsKey\", d.pxInsId AS \"pxInsId\", d.pyRuleSet AS \"pyRuleSet\", d.pyRuleSetVersion AS \"pyRuleSetVersion\", d.pyRuleAvailable AS \"pyRuleAvailable\", d.pyRuleStarts AS \"pyRuleStarts\", d.pyRuleEnds AS \"pyRuleEnds\", d.pyCircumstanceType AS \"pyCircumstanceType\", d.pyCircumstanceProp AS \"pyCircumstanceProp\", d.pyCircumstanceVal AS \"pyCircumstanceVal\", d.pyCircumstanceDateProp AS \"pyCircumstanceDateProp\", d.pyCircumstanceDate AS \"pyCircumstanceDate\", d.pyBaseRule AS \"pyBaseRule\", d.pySortDateCircumWithinRSMajor AS \"pySortDateCircumWithinRSMajor\", d.pzChecksum AS \"pzChecksum\"");
    }

    /**
     * Requires the FROM clause to join the cache table as alias r, or these columns cannot be
     * resolved.
     */
    public void getDefaultSelectColumnsFromSecondTable(StringBuilder aSelectQuery) {
        aSelectQuery.append(", r.pzAspect AS \"pzAspect\", r.pzPackage AS \"pzpackage\", r.pzClass AS \"pzclass\"");
    }

    /**
     * Each column added here starts with a comma, so it relies on at least one column being
     * written before it.
     */
    public void appendSelectClausesForExposedClass(StringBuilder aSelectQuery, boolean aExposesObjectClass, VirtualTableConfig aConfig) {
        if (aExposesObjectClass) {
            aSelectQuery.append(", d.pyClassName AS \"pyClassName\"");
        }

        if (aConfig.isMultiTenantEnabled()) {
            aSelectQuery.append(", d.pzTenantId AS \"pzTenantId\"");
        }

    }
}
