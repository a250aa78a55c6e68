/*
 * Groups the state of one ruleset choice. That state is the user's ruleset info, the record
 * information, the call parameters, the developer preferences, the candidate set, the visited
 * transition states, a final ruleset-version pair, and a setter for the chosen ruleset and
 * version.
 */
package com.lanritec.platform.recordmgmt.recordapi.internal.containers;

import com.lanritec.belvarex.priv.recordmanagement.IRulesetVersionPair;
import com.lanritec.platform.recordmgmt.recordapi.internal.transitions.TransitionState;

import java.util.List;

public interface IRecordContainer
{

  IUserRulesetInfo getUserRulesetInfo();

  IRecordInformation getRecordInfo();

  IAPIParameters getParameters();

  IDeveloperPreferences getPreferences();

  ICandidateRulesets getCandidates();

  List<TransitionState> getVisitedStates();

  IRulesetVersionPair getFinalPair();

  void setRulesetAndVersion(IRulesetVersionPair thePair);
}
