/*
 * Extends StandardRulesetList with a typed List view of its entries, unlike the raw lists
 * RulesetList returns, plus accessors for an original ruleset and two hash strings.
 */
package com.lanritec.belvarex.exec.external.basic;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;

import java.util.List;

public interface DependentRuleSetList extends StandardRulesetList
{
  public static final String VERSION = ModuleVersion.register("$Id: DependentRuleSetList.java 171653 2016-01-19 19:50:54Z AlexSmith $");

  public List<RuleSetSpecification> toList();

  public RuleSetSpecification getOriginalRuleset();

  public String getAppHash();

  public String getBranchAppHash();
}
