/*
 * Holds a rule designation that carries a trigger action in two forms, the current one and the
 * unmodified one, read either from a TriggerRule or from the "action" and "originalAction" entries
 * of a ParameterPage.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.engine.infengine.cbi.TriggerRule;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

public class ActionRuleDesignation extends RuleDesignation
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: ActionRuleDesignation.java,v 1.8 2007/02/26 13:36:08 jdoe Exp $");

    /**
     * Each string is fixed at construction and has its own getter, so callers pick the form they
     * need.
     */
    private String mAction;
    private String mOriginalAction;


    public ActionRuleDesignation(TriggerRule aRule)
    {
        super(aRule);
        mAction = aRule.getTriggerAction();
        mOriginalAction = aRule.getTriggerActionUnmodified();
    }

    ActionRuleDesignation(ParameterPage aSettings)
    {
        super(aSettings);
        mOriginalAction = aSettings.getString("originalAction");
        mAction = aSettings.getString("action");
    }

    String getAction()
    {
        return mAction;
    }

    public String getOriginalAction()
    {
       return mOriginalAction;
    }

    /**
     * Being final, every designation of this kind prints as its rule key.
     */
    public final String toString()
    {
        return this.getRuleKey();
    }
}
