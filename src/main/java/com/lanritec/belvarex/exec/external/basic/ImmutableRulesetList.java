/*
 * Marker subtype of RulesetList with no members of its own; AppCentricRulesetList builds on it.
 */
package com.lanritec.belvarex.exec.external.basic;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface ImmutableRulesetList extends RulesetList
{
  public static final String VERSION = ModuleVersion.register("$Id: ImmutableRulesetList.java 29454 2012-06-14 18:21:46Z JaneRoe $");
}
