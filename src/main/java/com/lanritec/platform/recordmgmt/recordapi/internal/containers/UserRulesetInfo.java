/*
 * Parses the stack property once, in the constructor, into an insertion-ordered map from ruleset
 * name to version, and answers every later stack question from that map. CandidateRulesets reads
 * the filtered names in stack order. getUserRuleset fetches ruleset pages only for names on the
 * stack.
 */
package com.lanritec.platform.recordmgmt.recordapi.internal.containers;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.recordmgmt.internal.utils.RulesetUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The requestor's ruleset stack (pxUserRuleSets of the security snapshot, entries "Ruleset:version",
 * highest first) and the name of its personal ruleset. A ruleset listed twice keeps its first,
 * highest entry.
 */
public class UserRulesetInfo implements IUserRulesetInfo
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * LinkedHashMap keeps the stack order, which sets the order in which candidates are tried.
   */
  private final Map<String, String> versionByRuleset = new LinkedHashMap<>();
  private final String personalRs;

  public UserRulesetInfo(ClipboardProperty userRulesets, String personalRs)
  {
    this.personalRs = personalRs;
    for (Object entry : userRulesets)
    {
      String rsv = ((ClipboardProperty) entry).getStringValue();
      // Splits at the first colon: "Sales:01-02-03" gives Sales and "01-02-03", while an entry
      // without a colon keeps the whole string as its name with an empty version.
      int colon = rsv.indexOf(':');
      String rs = colon == -1 ? rsv : rsv.substring(0, colon);
      String version = colon == -1 ? "" : rsv.substring(colon + 1);
      versionByRuleset.putIfAbsent(rs, version);
    }
  }

  @Override
  public boolean isPersonalRs(String rs)
  {
    // A null or empty personal ruleset name never matches.
    return personalRs != null && personalRs.length() > 0 && personalRs.equals(rs);
  }

  @Override
  public int rulesetStackSize()
  {
    return versionByRuleset.size();
  }

  @Override
  public String getVersionForRuleset(String ruleset)
  {
    // Null for a ruleset that is not on the stack.
    return versionByRuleset.get(ruleset);
  }

  @Override
  public List<String> getUserRulesets(Predicate<String> anOtherRsPredicate)
  {
    List<String> rulesets = new ArrayList<>();
    // Builds a new list on each call, in stack order.
    for (String rs : versionByRuleset.keySet())
    {
      if (anOtherRsPredicate.test(rs))
      {
        rulesets.add(rs);
      }
    }
    return rulesets;
  }

  /**
   * The ruleset's Rule-RuleSet-Name page, or null when the ruleset is not on the stack.
   */
  @Override
  public ClipboardPage getUserRuleset(PegaAPI aTools, String setRs, RulesetUtils rulesetUtils)
  {
    if (!versionByRuleset.containsKey(setRs))
    {
      return null;
    }
    return rulesetUtils.getRuleSetPage(aTools, setRs);
  }
}
