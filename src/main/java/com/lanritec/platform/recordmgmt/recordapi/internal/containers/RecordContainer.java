/*
 * Carries the state that one ruleset choice shares between the constraints object and the
 * TransitionState steps. The fixed inputs are the record information, ruleset stack, parameters
 * and preferences; the state that changes is the candidates, the visited-state list and the chosen
 * pair. runTransition appends to the visited list, and TransitionState sets the pair through found
 * with valid pairs, so a run ending in FAILED keeps the initial invalid pair.
 */
package com.lanritec.platform.recordmgmt.recordapi.internal.containers;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.recordmanagement.IRulesetVersionPair;
import com.lanritec.platform.recordmgmt.recordapi.internal.transitions.TransitionState;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of one ruleset choice: its inputs, the candidates, the states passed and the pair
 * chosen. Until a pair is set the final pair is an invalid, empty one.
 */
public class RecordContainer implements IRecordContainer
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final IRecordInformation recordInfo;
  private final IUserRulesetInfo userRulesetInfo;
  private final IAPIParameters parameters;
  private final IDeveloperPreferences preferences;
  private final ICandidateRulesets candidates;
  private final List<TransitionState> visitedStates = new ArrayList<>();
  private IRulesetVersionPair finalPair = new RulesetVersionPair("", "", false);

  public RecordContainer(IRecordInformation recordInfo, IUserRulesetInfo userRulesetInfo, IAPIParameters parameters,
      IDeveloperPreferences preferences, ICandidateRulesets candidates)
  {
    this.recordInfo = recordInfo;
    this.userRulesetInfo = userRulesetInfo;
    this.parameters = parameters;
    this.preferences = preferences;
    this.candidates = candidates;
  }

  @Override
  public IUserRulesetInfo getUserRulesetInfo()
  {
    return userRulesetInfo;
  }

  @Override
  public IRecordInformation getRecordInfo()
  {
    return recordInfo;
  }

  @Override
  public IAPIParameters getParameters()
  {
    return parameters;
  }

  @Override
  public IDeveloperPreferences getPreferences()
  {
    return preferences;
  }

  @Override
  public ICandidateRulesets getCandidates()
  {
    return candidates;
  }

  @Override
  public List<TransitionState> getVisitedStates()
  {
    // Returns the live list rather than a copy, so the additions made by runTransition land here.
    return visitedStates;
  }

  @Override
  public IRulesetVersionPair getFinalPair()
  {
    return finalPair;
  }

  @Override
  public void setRulesetAndVersion(IRulesetVersionPair thePair)
  {
    // Any pair, even an invalid one, replaces the previous one.
    this.finalPair = thePair;
  }
}
