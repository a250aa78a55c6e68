package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DeclarativeCacheManagerImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.TriggerRuleImpl;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Rule designation created from a trigger rule, holding the action it activates.
 */
public class ActionRuleDesignation extends RuleDesignation {

    public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Ltd.";

    public static final String VERSION = ModuleVersion.register("$Id: ActionRuleDesignation.java 0 2019-10-10 14:59:00Z - $");

    // ==================== Instance variables ================================

    //action rule which activated (may be modified)
    private String mAction;

    //activated action rule
    private String mOriginalAction;

    // ==================== Public ================================
    public ActionRuleDesignation(TriggerRuleImpl aRule, DeclarativeCacheManagerImpl aManager) {
        super(aRule, aManager);
        mAction = aRule.getTriggerAction();
        // Both names are read once, at construction. The designation keeps the possibly modified
        // trigger action and the unmodified one side by side.
        mOriginalAction = aRule.getTriggerActionUnmodified();
    }

    public String getOriginalAction() {
        return mOriginalAction;
    }

    /**
     * Final, and it reports the rule key rather than either action name.
     */
    @Override
    public final String toString() {
        return getRuleKey();
    }

}
