/*
 * Immutable value carrying one call's options to the selection steps: the branch ID feeds the
 * ruleset checks, and each flag is read by one step or constraint.
 */
package com.lanritec.platform.recordmgmt.recordapi.internal.containers;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The flags and branch ID one chooseBestRuleSet call was given.
 */
public class ChooseBestRulesetParameters implements IAPIParameters
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String branchID;
  private final boolean returnPegaDashRulesets;
  private final boolean checkValidityOfCurrentRuleset;
  private final boolean byPassBestRuleSet;
  private final boolean applyNewRuleset;

  public ChooseBestRulesetParameters(String branchID, boolean returnPegaDashRulesets, boolean checkValidityOfCurrentRuleset,
      boolean byPassBestRuleSet, boolean applyNewRuleset)
  {
    this.branchID = branchID;
    // Read by RecordConstraints.isRulesetAllowed to let "Pega-" rulesets through.
    this.returnPegaDashRulesets = returnPegaDashRulesets;
    // Read by TransitionState.CURRENT to test the current ruleset even when the record may change
    // it.
    this.checkValidityOfCurrentRuleset = checkValidityOfCurrentRuleset;
    // Makes TransitionState.BYPASS accept or fail the record's own ruleset alone.
    this.byPassBestRuleSet = byPassBestRuleSet;
    // Makes TransitionState.FOUND write the chosen pair onto the record page.
    this.applyNewRuleset = applyNewRuleset;
  }

  @Override
  public boolean applyNewRuleset()
  {
    return applyNewRuleset;
  }

  @Override
  public String getBranchID()
  {
    return branchID;
  }

  @Override
  public boolean isReturningPegaDashRulesets()
  {
    return returnPegaDashRulesets;
  }

  @Override
  public boolean isCheckingValidityOfCurrentRuleset()
  {
    return checkValidityOfCurrentRuleset;
  }

  @Override
  public boolean isByPassingBestRuleSet()
  {
    return byPassBestRuleSet;
  }
}
