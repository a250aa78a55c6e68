/*
 * Holds an ordered, duplicate-free list of ruleset names and a separate set of names that failed,
 * and walks the list in order to find the first usable one. TransitionState.CANDIDATES fills the
 * list through the three add methods, and TransitionState.CHECK_CANDIDATES asks
 * checkRemainingCandidates for the pair. TransitionState.CURRENT may mark a name invalid before it
 * is even added. Names are never removed from the list, only marked.
 */
package com.lanritec.platform.recordmgmt.recordapi.internal.containers;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.recordmanagement.IRulesetVersionPair;
import com.lanritec.platform.recordmgmt.recordapi.internal.constraints.IRecordConstraints;
import com.lanritec.platform.recordmgmt.recordapi.internal.utils.ChooseBestRulesetHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * The rulesets a record may be saved into, in the order they were added (the record's own ruleset,
 * its class's ruleset, then the requestor's stack from the top); each is listed once. A candidate
 * that failed is marked invalid and skipped from then on.
 */
public class CandidateRulesets implements ICandidateRulesets
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final List<String> candidates;
  private final Set<String> invalid = new HashSet<>();

  public CandidateRulesets(int expectedSize)
  {
    candidates = new ArrayList<>(expectedSize);
  }

  @Override
  public int getSize()
  {
    return candidates.size();
  }

  @Override
  public void addCandidateRuleSet(String ruleset)
  {
    // Blank names are dropped and a repeat keeps its first place, so adding A, B, A gives [A, B].
    if (StringUtils.isNotBlank(ruleset) && !candidates.contains(ruleset))
    {
      candidates.add(ruleset);
    }
  }

  @Override
  public void markCandidateInvalid(String ruleset)
  {
    // A name need not be a candidate yet: one marked here stays skipped if it is added later.
    invalid.add(ruleset);
  }

  @Override
  public boolean isRulesetValid(String ruleset)
  {
    return candidates.contains(ruleset) && !invalid.contains(ruleset);
  }

  @Override
  public boolean areAllCandidatesInvalid()
  {
    // An empty list counts as all invalid.
    for (String rs : candidates)
    {
      if (!invalid.contains(rs))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * The first remaining candidate, in order, that the record allows and that gives a valid pair
   * (the branch ruleset of it when a branch is asked for); each one that fails is marked invalid.
   * An invalid, empty pair when none is left.
   */
  @Override
  public IRulesetVersionPair checkRemainingCandidates(ChooseBestRulesetHelpers helpers, IRecordConstraints constraints)
  {
    String branchID = constraints.getContainer().getParameters().getBranchID();
    // The loop runs over a copy taken at the call. With [A, B, C], A already invalid and B not
    // allowed, B is marked and C's pair is returned; a second call would begin at C.
    for (String rs : new ArrayList<>(candidates))
    {
      if (!isRulesetValid(rs))
      {
        continue;
      }
      if (constraints.isRulesetAllowed(rs))
      {
        IRulesetVersionPair pair = helpers.checkRulesetOrBranchValid(rs, branchID, constraints);
        if (pair.isValid())
        {
          return pair;
        }
      }
      // Reached both when the ruleset is not allowed and when its pair is not valid.
      markCandidateInvalid(rs);
    }
    return new RulesetVersionPair("", "", false);
  }

  @Override
  public void addCurrentRulesetOfObject(IRecordConstraints constraints)
  {
    addCandidateRuleSet(constraints.getContainer().getRecordInfo().getRuleset());
  }

  @Override
  public void addRulesetOfAppliesToClass(IRecordConstraints constraints)
  {
    addCandidateRuleSet(constraints.getContainer().getRecordInfo().getRulesetOfAppliesToClass());
  }

  /**
   * The requestor's rulesets from the top of the stack, without the personal ruleset.
   */
  @Override
  public void addRulesetsFromStack(IRecordConstraints constraints)
  {
    IUserRulesetInfo userInfo = constraints.getContainer().getUserRulesetInfo();
    for (String rs : userInfo.getUserRulesets(rs -> !userInfo.isPersonalRs(rs)))
    {
      addCandidateRuleSet(rs);
    }
  }
}
