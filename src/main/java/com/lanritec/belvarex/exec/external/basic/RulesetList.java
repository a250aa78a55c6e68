/*
 * Core contract for an indexed list of RuleSetSpecification entries that can be written to a map
 * through MapSerializer. Edits come as append, prepend, delete, deleteUpTo and replace, each with
 * a specification form and a raw-List form. Lookups work by index, by name or by specification.
 * Locale and UserSpecializations settings sit beside unlocalized counterparts such as
 * sizeUnlocalized and toListOfUnlocalizedStrings, and setReadOnly pairs with isReadOnly.
 */
package com.lanritec.belvarex.exec.external.basic;

import com.lanritec.belvarex.exec.external.util.BasicLocale;
import com.lanritec.belvarex.monitor.eventlogger.MapSerializer;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.util.RuleSet;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;

import java.util.List;
import java.util.Map;

public abstract interface RulesetList extends MapSerializer
{
  public static final String VERSION = ModuleVersion.register("$Id: RulesetList.java 122405 2015-01-29 21:17:02Z ChrisPark $");
  /**
   * Type codes for the kind of list; TYPE_UNKNOWN is -1, which keeps it apart from the
   * non-negative codes 0 to 2. StaticRulesetList.getRulesetListTypeForBelvaRexVersion returns one
   * of these codes.
   */
  public static final int TYPE_STANDARD = 0;
  public static final int TYPE_APPLICATION = 1;
  public static final int TYPE_APPCENTRIC = 2;
  public static final int TYPE_UNKNOWN = -1;
  public static final String MOBILE_SUFFIX = "_mobile";

  public abstract boolean hasPersonal();

  public abstract boolean append(List rssUnknownList);

  public abstract void append(RuleSetSpecification aRulesetSpecification);

  public abstract int compare(RuleSet ruleset1, RuleSet ruleset2);

  public abstract int compare(RuleSetSpecification ruleset1, RuleSetSpecification ruleset2);

  public abstract boolean contains(RuleSetSpecification rss);

  /**
   * containsIgnoreVersion and its IgnoreCase twin take a bare name String, not a specification
   * like contains does.
   */
  public abstract boolean containsIgnoreVersion(String rssName);

  public abstract boolean containsIgnoreVersionIgnoreCase(String rssName);

  public abstract boolean containsIncludingRuleset(RuleSetSpecification ruleSetSpecification);

  public abstract RulesetList copy();

  public abstract boolean delete(List rssUnknownList);

  public abstract void delete(RuleSetSpecification rss);

  public abstract boolean deleteUpTo(List rssUnknownList);

  /**
   * Redeclaring equals, hashCode and toString here does not force implementers to override them,
   * because the versions inherited from Object already satisfy these declarations.
   */
  @Override
  public abstract boolean equals(Object aCandidate);

  public abstract RuleSetSpecification get(int idx);

  public abstract RuleSetSpecification getBaseRuleset();

  public abstract int getIndex(String rssName);

  public abstract String getLocalizedHash();

  public abstract String getLocale();

  public abstract RuleSetSpecification getPersonalRuleset();

  public abstract RuleSetSpecification getSpecialized(int index);

  @Override
  public abstract int hashCode();

  public abstract boolean isSpecialized();

  public abstract boolean isReadOnly();

  public abstract void makeSureBaseRulesetIsIncluded();

  public abstract Map passivateData();

  public abstract boolean prepend(List rssUnknownList);

  public abstract void prepend(RuleSetSpecification rss);

  public abstract boolean replace(List rssUnknownList, boolean keepPersonal);

  public abstract boolean replace(RuleSetSpecification original, RuleSetSpecification replacement);

  /**
   * setLocale declares InvalidLocaleException, the only checked exception in this interface.
   */
  public abstract void setLocale(String aLocale)
    throws InvalidLocaleException;

  public abstract void setSpecializations(UserSpecializations specializations);

  public abstract UserSpecializations getSpecializations();

  public abstract void setLocalized(boolean localized);

  public abstract void setReadOnly();

  public abstract int size();

  public abstract int sizeUnlocalized();

  public abstract boolean supportsRulesetTypes();

  public abstract List toListOfStrings();

  public abstract List toListOfUnlocalizedStrings();

  @Override
  public abstract String toString();

  public abstract BasicLocale getNormalizedLocale();

  public abstract boolean doesLocalizationMatch(BasicLocale aLocale, boolean aLocalize);

  public abstract boolean doesSpecializationMatch(UserSpecializations specializations, boolean isLocalized);

  public abstract List getLocalizedList();

  public abstract String getNonPersonalHash();

  public abstract RuleSetSpecification get(String ruleSetSpecName);
}
