package com.lanritec.belvarex.exec.external.basic;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;

import java.util.List;

/**
 * Applies the RulesetList mutations to a given list and returns a RulesetList instead of a status
 * flag.
 */
public interface RulesetListBuilder
{
  public static final String VERSION = ModuleVersion.register("$Id: RulesetListBuilder.java 69724 2013-09-24 19:19:02Z DanaWhite $");

  public RulesetList append(RulesetList paramRulesetList, List paramList);

  public RulesetList append(RulesetList paramRulesetList, RuleSetSpecification paramRuleSetSpecification);

  public RulesetList delete(RulesetList paramRulesetList, List paramList);

  public RulesetList delete(RulesetList paramRulesetList, RuleSetSpecification paramRuleSetSpecification);

  public RulesetList deleteUpTo(RulesetList paramRulesetList, List paramList);

  public RulesetList prepend(RulesetList paramRulesetList, List paramList);

  public RulesetList prepend(RulesetList paramRulesetList, RuleSetSpecification paramRuleSetSpecification);

  /**
   * The boolean has the same meaning as in RulesetList.replace(List, boolean).
   */
  public RulesetList replace(RulesetList paramRulesetList, List paramList, boolean paramBoolean);

  public RulesetList replace(RulesetList paramRulesetList, RuleSetSpecification paramRuleSetSpecification1, RuleSetSpecification paramRuleSetSpecification2);
}
