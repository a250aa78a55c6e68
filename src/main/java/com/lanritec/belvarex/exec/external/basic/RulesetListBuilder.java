/*
 * Declares edits that take a RulesetList as the first argument and return a RulesetList. They
 * mirror RulesetList's append, delete, deleteUpTo, prepend and replace, whose own forms return a
 * boolean or nothing. Raw List parameters carry the specifications, so the element type is not
 * checked at compile time.
 */
package com.lanritec.belvarex.exec.external.basic;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;

import java.util.List;

public interface RulesetListBuilder
{
  public static final String VERSION = ModuleVersion.register("$Id: RulesetListBuilder.java 69724 2013-09-24 19:19:02Z DanaWhite $");

  public RulesetList append(RulesetList aRulesetList, List aRulesetSpecificationList);

  public RulesetList append(RulesetList aRulesetList, RuleSetSpecification aRulesetSpecification);

  public RulesetList delete(RulesetList aRulesetList, List aRulesetSpecificationList);

  public RulesetList delete(RulesetList aRulesetList, RuleSetSpecification aRulesetSpecification);

  public RulesetList deleteUpTo(RulesetList aRulesetList, List aRulesetSpecificationList);

  public RulesetList prepend(RulesetList aRulesetList, List aRulesetSpecificationList);

  public RulesetList prepend(RulesetList aRulesetList, RuleSetSpecification aRulesetSpecification);

  /**
   * aKeepPersonal matches keepPersonal in RulesetList.replace(List, boolean).
   */
  public RulesetList replace(RulesetList aRulesetList, List aRulesetSpecificationList, boolean aKeepPersonal);

  public RulesetList replace(RulesetList aRulesetList, RuleSetSpecification aOriginal, RuleSetSpecification aReplacement);
}
