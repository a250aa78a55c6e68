/*
 * Wraps a trigger rule in a rule designation that keeps the rule's trigger action in two forms,
 * both read once from the rule when the object is built.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DeclarativeCacheManagerImpl;
import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.TriggerRuleImpl;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Rule designation for a trigger rule that also holds the trigger action and its unmodified original form.
 */
public class ActionRuleDesignation
extends RuleDesignation
{
  private static final String VERSION = ModuleVersion.register("$Id: ActionRuleDesignation.java 13216 2011-08-18 21:35:58Z jane.doe@vendor.example $");


  /**
   * Trigger action as the rule reported it at construction.
   */
  private String mAction;

  private String mOriginalAction;

  public ActionRuleDesignation(TriggerRuleImpl aRule, DeclarativeCacheManagerImpl aManager)
  {
    super(aRule, aManager);
    mAction = aRule.getTriggerAction();
    // The unmodified form is kept next to the possibly modified one, so both stay available later.
    mOriginalAction = aRule.getTriggerActionUnmodified();
  }

  public String getOriginalAction() {
    return mOriginalAction;
  }

  /**
   * Final, so every subclass prints only the rule key.
   */
  @Override
  public final String toString() {
    return getRuleKey();
  }
  
}
