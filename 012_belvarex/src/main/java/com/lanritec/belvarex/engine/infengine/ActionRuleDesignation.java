/*
 * Holds the action and original action read from a parameter page, alongside whatever
 * RuleDesignation reads from the same settings.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

public class ActionRuleDesignation extends RuleDesignation
{
  public static final String COPYRIGHT =
      "Copyright (c) 2003  Pegasystems Inc.";
  public static final String VERSION =
      ModuleVersion.register("$Id: ActionRuleDesignation.java,v 1.7 2006/04/26 21:10:13 jdoe Exp $");

  private String mAction;
  private String mOriginalAction; // in case this is a "designation" of a fallback rule, this is the original action

  /**
   * The base constructor reads the page first; both fields copy the page values as returned, with
   * no defaults or checks.
   */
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

}
