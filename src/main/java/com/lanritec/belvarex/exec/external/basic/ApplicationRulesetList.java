/*
 * Adds no methods beyond RulesetList, so it serves only as a type that callers can declare or test
 * for.
 */
package com.lanritec.belvarex.exec.external.basic;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface ApplicationRulesetList extends RulesetList
{
  public static final String VERSION = ModuleVersion.register("$Id: ApplicationRulesetList.java 28680 2012-06-04 11:39:03Z JohnDoe $");
}
