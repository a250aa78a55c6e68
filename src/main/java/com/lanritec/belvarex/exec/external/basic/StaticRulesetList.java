package com.lanritec.belvarex.exec.external.basic;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.session.external.authorization.AppInfo;

import java.util.List;
import java.util.Map;

/**
 * Factory and cache operations for building, converting and read-only views of ruleset lists.
 */
public interface StaticRulesetList
{
  public static final String VERSION = ModuleVersion.register("$Id: StaticRulesetList.java 101938 2014-08-21 18:55:29Z TerryBlack $");

  /**
   * Rebuilds a list from the kind of map that RulesetList.passivateData() returns.
   */
  public abstract RulesetList activate(Map paramMap);

  public abstract boolean addBaseRulesetToList(List paramList);

  /**
   * The "DeducingType" factories work out which list type to create from their input.
   */
  public abstract RulesetList createEmptyRulesetListDeducingType(List paramList, UserSpecializations paramUserSpecializations, boolean paramBoolean1, boolean paramBoolean2);

  public abstract RulesetList createRulesetListDeducingType(List paramList, UserSpecializations paramUserSpecializations, boolean paramBoolean);

  public abstract RulesetList createUnlocalizedRulesetListDeducingType(List paramList);

  public abstract AppCentricRulesetList createUnspecializedRulesetList(AppCentricRulesetList paramAppCentricRulesetList, boolean paramBoolean1, boolean paramBoolean2);

  public abstract RulesetList createRulesetListDeducingType(RulesetList paramRulesetList, List paramList);

  public abstract RulesetList createRulesetListDeducingType(RulesetList paramRulesetList, String paramString);

  public abstract RulesetList getNormalizedReadOnlyList(RulesetList paramRulesetList, RuleSetSpecification paramRuleSetSpecification, boolean paramBoolean);

  public abstract RulesetList getReadOnlyListUnlocalized(RulesetList paramRulesetList);

  public abstract RulesetList getReadOnlyList(RulesetList paramRulesetList);

  public abstract RulesetList getReadOnlyList(RulesetList paramRulesetList, UserSpecializations paramUserSpecializations);

  /**
   * Returns one of the RulesetList TYPE_ codes for the given BelvaRex ruleset.
   */
  public abstract int getRulesetListTypeForBelvaRexVersion(RuleSetSpecification paramRuleSetSpecification);

  public abstract void noteChange(Database database, String ruleset, String purpose);

  public abstract void removeRuleSetDuplicates(List paramList);

  /**
   * Appends the text form of the list to the given StringBuffer instead of returning a new string.
   */
  public abstract void toStringRep(StringBuffer paramStringBuffer, RulesetList paramRulesetList, boolean paramBoolean1, boolean paramBoolean2);

  /**
   * Turns an arbitrary object into a RuleSetSpecification.
   */
  public abstract RuleSetSpecification convert(Object paramObject);

  public abstract RulesetList  getNonPersonalRulesetListFromCache(String rulesetListWithLocalized);

  public abstract RulesetList getReadOnlyList(AppInfo appinfo);

  public abstract RulesetList getReadOnlyList(AppInfo appinfo, UserSpecializations usersepecialization);
}
