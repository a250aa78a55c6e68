/*
 * Marker subtype of RulesetList with no members; DependentRuleSetList extends it.
 */
package com.lanritec.belvarex.exec.external.basic;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface StandardRulesetList extends RulesetList
{
  public static final String VERSION = ModuleVersion.register("$Id: StandardRulesetList.java 28680 2012-06-04 11:39:03Z JohnDoe $");
}
