/*
 * Holds the candidate rulesets for a record, filled from the object's current ruleset, its
 * applies-to class ruleset and the ruleset stack. Any candidate can be marked invalid.
 * ChooseBestRulesetHelpers.checkBranchRulesetVersion queries validity before trying a branch
 * ruleset, and marks the branch invalid when that attempt yields an invalid pair.
 */
package com.lanritec.platform.recordmgmt.recordapi.internal.containers;

import com.lanritec.belvarex.priv.recordmanagement.IRulesetVersionPair;
import com.lanritec.platform.recordmgmt.recordapi.internal.constraints.IRecordConstraints;
import com.lanritec.platform.recordmgmt.recordapi.internal.utils.ChooseBestRulesetHelpers;

public interface ICandidateRulesets
{

  int getSize();

  void addCandidateRuleSet(String ruleset);

  void markCandidateInvalid(String ruleset);

  boolean isRulesetValid(String ruleset);

  boolean areAllCandidatesInvalid();

  IRulesetVersionPair checkRemainingCandidates(ChooseBestRulesetHelpers helpers, IRecordConstraints constraints);

  void addCurrentRulesetOfObject(IRecordConstraints constraints);

  void addRulesetOfAppliesToClass(IRecordConstraints constraints);

  void addRulesetsFromStack(IRecordConstraints constraints);
}
