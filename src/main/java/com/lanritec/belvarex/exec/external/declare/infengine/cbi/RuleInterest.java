/*
 * A read-only record of one required rule, giving its type and purpose and the key of the rule
 * that requires it, so each requirement can be traced to its source.
 */
package com.lanritec.belvarex.exec.external.declare.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A rule that a class of the declarative network requires: its type and purpose, and the rule
 * that requires it.
 */
public interface RuleInterest
{
  public static final String VERSION = ModuleVersion.register("$Id: RuleInterest.java $");

  public String getRequiredRuleType();

  public String getRequiredRulePurpose();

  public String getSourceRuleKey();
}
