/*
 * Declares an app-centric ruleset list whose editing methods, suffixed Alt, each return an
 * AppCentricRulesetList instead of the boolean or nothing that the inherited RulesetList edits
 * return. It also redeclares four inherited setters and makeSureBaseRulesetIsIncluded with
 * @Override, which adds no new contract.
 */
package com.lanritec.belvarex.exec.external.basic;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;

import java.util.List;

public interface AppCentricRulesetList extends ImmutableRulesetList
{
  public static final String VERSION = ModuleVersion.register("$Id: AppCentricRulesetList.java 29454 2012-06-14 18:21:46Z JaneRoe $");

  public abstract AppCentricRulesetList getNonPersonalRSL();

  /**
   * The list parameter is a raw List, so the element type is not checked at compile time; the same
   * holds for every List overload here.
   */
  public abstract AppCentricRulesetList appendAlt(List rssUnknownList);

  public abstract AppCentricRulesetList appendAlt(RuleSetSpecification aRulesetSpecification);

  public abstract AppCentricRulesetList deleteAlt(RuleSetSpecification rss);

  public abstract AppCentricRulesetList deleteAlt(List rssUnknownList);

  public abstract AppCentricRulesetList deleteUpToAlt(List rssUnknownList);

  public abstract AppCentricRulesetList prependAlt(List rssUnknownList);

  public abstract AppCentricRulesetList prependAlt(RuleSetSpecification aRss);

  /**
   * bKeepPersonal plays the same role as keepPersonal in RulesetList.replace(List, boolean).
   */
  public abstract AppCentricRulesetList replaceAlt(List rssUnknownList, boolean bKeepPersonal);

  public abstract AppCentricRulesetList replaceAlt(RuleSetSpecification aOriginal, RuleSetSpecification aReplacement);

  @Override
  public abstract void setLocale(String aLocale)
    throws InvalidLocaleException;

  @Override
  public abstract void setSpecializations(UserSpecializations specializations);

  @Override
  public abstract void setLocalized(boolean localized);

  @Override
  public abstract void makeSureBaseRulesetIsIncluded();
}
