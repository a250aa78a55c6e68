/*
 * Gives access to the current user's ruleset stack: its size, the version listed for a ruleset, a
 * filtered list of names, a personal-ruleset test and a lookup of one ruleset's page.
 */
package com.lanritec.platform.recordmgmt.recordapi.internal.containers;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.recordmgmt.internal.utils.RulesetUtils;

import java.util.List;
import java.util.function.Predicate;

public interface IUserRulesetInfo
{

  boolean isPersonalRs(String rs);

  int rulesetStackSize();

  /**
   * A null result makes ChooseBestRulesetUtils.chooseBestRuleSetVersion return an invalid pair
   * with an empty version.
   */
  String getVersionForRuleset(String ruleset);

  List<String> getUserRulesets(Predicate<String> anOtherRsPredicate);

  ClipboardPage getUserRuleset(PegaAPI aTools, String setRs, RulesetUtils rulesetUtils);
}
