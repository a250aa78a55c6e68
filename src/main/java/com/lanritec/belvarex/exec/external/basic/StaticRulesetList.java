/*
 * Declares factory and helper operations for RulesetList values. They create lists whose type is
 * deduced from raw lists of specifications, and derive read-only or normalized lists from an
 * existing list or an AppInfo. The remaining methods handle duplicates, conversion and the string
 * form. It does not extend RulesetList, so every method gets its input through arguments.
 */
package com.lanritec.belvarex.exec.external.basic;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.session.external.authorization.AppInfo;

import java.util.List;
import java.util.Map;

public interface StaticRulesetList
{
  public static final String VERSION = ModuleVersion.register("$Id: StaticRulesetList.java 101938 2014-08-21 18:55:29Z TerryBlack $");

  public abstract RulesetList activate(Map context);

  public abstract boolean addBaseRulesetToList(List aList);

  public abstract RulesetList createEmptyRulesetListDeducingType(List aRssUnknownList, UserSpecializations aSpecializations, boolean aSpecialize, boolean returnAppOnUnk);

  public abstract RulesetList createRulesetListDeducingType(List rssUnknownList, UserSpecializations specializations, boolean localize);

  public abstract RulesetList createUnlocalizedRulesetListDeducingType(List rssUnknownList);

  public abstract AppCentricRulesetList createUnspecializedRulesetList(AppCentricRulesetList aBaseRulesetList, boolean localized, boolean mobilized);

  public abstract RulesetList createRulesetListDeducingType(RulesetList aBaseRulesetList, List aRssStringList);

  public abstract RulesetList createRulesetListDeducingType(RulesetList aBaseRulesetList, String aRssString);

  /**
   * The only read-only derivation that also takes a personal ruleset and an addBaseRuleset flag on
   * top of the list.
   */
  public abstract RulesetList getNormalizedReadOnlyList(RulesetList aRulesetList, RuleSetSpecification aPersonalRuleset, boolean addBaseRuleset);

  public abstract RulesetList getReadOnlyListUnlocalized(RulesetList aRulesetList);

  public abstract RulesetList getReadOnlyList(RulesetList aRulesetList);

  public abstract RulesetList getReadOnlyList(RulesetList aRulesetList, UserSpecializations specializations);

  /**
   * Returns one of the RulesetList TYPE_ codes for the given BelvaRex ruleset.
   */
  public abstract int getRulesetListTypeForBelvaRexVersion(RuleSetSpecification rss);

  public abstract void noteChange(Database database, String ruleset, String purpose);

  /**
   * Returns void, so its only visible result is through the given list or other state.
   */
  public abstract void removeRuleSetDuplicates(List aUnknownRssList);

  /**
   * Writes into a caller-supplied StringBuffer rather than returning a String.
   */
  public abstract void toStringRep(StringBuffer aResult, RulesetList aRulesetList, boolean aIncludePersonal, boolean aLocalized);

  /**
   * Takes an Object, which suits the untyped elements of the raw lists used elsewhere.
   */
  public abstract RuleSetSpecification convert(Object aUnknownRss);

  public abstract RulesetList  getNonPersonalRulesetListFromCache(String rulesetListWithLocalized);

  public abstract RulesetList getReadOnlyList(AppInfo appinfo);

  public abstract RulesetList getReadOnlyList(AppInfo appinfo, UserSpecializations usersepecialization);
}
