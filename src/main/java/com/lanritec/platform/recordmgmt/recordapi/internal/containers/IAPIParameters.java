/*
 * Gives the options of one ruleset-choosing call: a branch ID plus flags that switch individual
 * steps on or off.
 */
package com.lanritec.platform.recordmgmt.recordapi.internal.containers;

public interface IAPIParameters
{

  boolean applyNewRuleset();

  String getBranchID();

  boolean isReturningPegaDashRulesets();

  boolean isCheckingValidityOfCurrentRuleset();

  boolean isByPassingBestRuleSet();

}
