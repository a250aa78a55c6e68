/*
 * Declares the contract for building a rule resolution SQL query from a resolve context and basic
 * query information, and fixes the table aliases such queries use. Implementations return the
 * query as a string and may throw DatabaseException.
 */
package com.lanritec.belvarex.data.internal.rd.querygen;

import com.lanritec.belvarex.data.external.rd.model.BasicInfo;
import com.lanritec.belvarex.data.external.rd.model.RuleResolveContext;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * Generates rule resolution queries.
 * 
 */

public interface RuleResolutionGenerator
{
    /**
     * Registers the interface's revision string with the module version registry. As an interface
     * field it is implicitly public, static and final.
     */
    String VERSION = ModuleVersion.register("$Id: RuleResolutionGenerator.java 155908 2015-09-30 05:42:19Z asmith $");
    // Alias names used in rule resolution queries.
    String ALIAS_RR_RULES = "rules";
    String ALIAS_RR_CLASS_ANCESTOR = "class_ancestor";
    String ALIAS_RR_RULESET_INDEX = "ruleset_index";
    String ALIAS_RR_INHERITANCE = "rr_inheritance";
    String ALIAS_RR_WO_INHERITANCE = "rr_wo_inheritance";
    String ALIAS_BC_INHERITANCE = "bc_inheritance";
    String ALIAS_BC_WO_INHERITANCE = "bc_wo_inheritance";
    String ALIAS_NON_RR_RULES = "non_rr_rules";
    String ALIAS_RESOLVED_RULES = "resolved_rules";

    /**
     * Generates the rule resolution query.
     */
    public String getRuleResolutionQuery(RuleResolveContext ruleResolveContext, BasicInfo basicInfo, PRThread thread) throws DatabaseException;

}
