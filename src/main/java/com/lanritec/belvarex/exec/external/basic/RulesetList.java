package com.lanritec.belvarex.exec.external.basic;

import com.lanritec.belvarex.exec.external.util.BasicLocale;
import com.lanritec.belvarex.monitor.eventlogger.MapSerializer;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.util.RuleSet;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;

import java.util.List;
import java.util.Map;

/**
 * Ordered list of RuleSetSpecification entries with locale and specialization state; it can be
 * written to a map through MapSerializer.
 */
public abstract interface RulesetList extends MapSerializer
{
  public static final String VERSION = ModuleVersion.register("$Id: RulesetList.java 122405 2015-01-29 21:17:02Z ChrisPark $");
  /**
   * Integer type codes for a ruleset list. TYPE_UNKNOWN is -1, so it cannot clash with the
   * non-negative codes.
   */
  public static final int TYPE_STANDARD = 0;
  public static final int TYPE_APPLICATION = 1;
  public static final int TYPE_APPCENTRIC = 2;
  public static final int TYPE_UNKNOWN = -1;
  public static final String MOBILE_SUFFIX = "_mobile";

  public abstract boolean hasPersonal();

  /**
   * List forms return a boolean status, while single-spec forms return void.
   */
  public abstract boolean append(List paramList);

  public abstract void append(RuleSetSpecification paramRuleSetSpecification);

  public abstract int compare(RuleSet paramRuleSet1, RuleSet paramRuleSet2);

  public abstract int compare(RuleSetSpecification paramRuleSetSpecification1, RuleSetSpecification paramRuleSetSpecification2);

  public abstract boolean contains(RuleSetSpecification paramRuleSetSpecification);

  /**
   * Matches by name only, ignoring the version; the next method also ignores case.
   */
  public abstract boolean containsIgnoreVersion(String paramString);

  public abstract boolean containsIgnoreVersionIgnoreCase(String paramString);

  public abstract boolean containsIncludingRuleset(RuleSetSpecification ruleSetSpecification);

  /**
   * copy() returns a RulesetList, so callers can change the copy instead of this list.
   */
  public abstract RulesetList copy();

  public abstract boolean delete(List paramList);

  public abstract void delete(RuleSetSpecification paramRuleSetSpecification);

  public abstract boolean deleteUpTo(List paramList);

  /**
   * equals and hashCode are redeclared together, so implementations must keep them consistent.
   */
  @Override
  public abstract boolean equals(Object paramObject);

  public abstract RuleSetSpecification get(int paramInt);

  public abstract RuleSetSpecification getBaseRuleset();

  public abstract int getIndex(String paramString);

  public abstract String getLocalizedHash();

  public abstract String getLocale();

  public abstract RuleSetSpecification getPersonalRuleset();

  /**
   * Index-based access to the specialized form, next to the plain get(int).
   */
  public abstract RuleSetSpecification getSpecialized(int paramInt);

  @Override
  public abstract int hashCode();

  public abstract boolean isSpecialized();

  public abstract boolean isReadOnly();

  public abstract void makeSureBaseRulesetIsIncluded();

  /**
   * Map-based state; StaticRulesetList.activate(Map) takes a Map to rebuild a list.
   */
  public abstract Map passivateData();

  public abstract boolean prepend(List paramList);

  public abstract void prepend(RuleSetSpecification paramRuleSetSpecification);

  public abstract boolean replace(List paramList, boolean paramBoolean);

  public abstract boolean replace(RuleSetSpecification paramRuleSetSpecification1, RuleSetSpecification paramRuleSetSpecification2);

  public abstract void setLocale(String paramString)
    throws InvalidLocaleException;

  public abstract void setSpecializations(UserSpecializations paramUserSpecializations);

  public abstract UserSpecializations getSpecializations();

  public abstract void setLocalized(boolean paramBoolean);

  /**
   * Paired with isReadOnly(); this method takes no argument, so it can only switch a list to
   * read-only.
   */
  public abstract void setReadOnly();

  public abstract int size();

  /**
   * Size before localization, as opposed to size().
   */
  public abstract int sizeUnlocalized();

  public abstract boolean supportsRulesetTypes();

  public abstract List toListOfStrings();

  public abstract List toListOfUnlocalizedStrings();

  @Override
  public abstract String toString();

  public abstract BasicLocale getNormalizedLocale();

  /**
   * The boolean argument changes how the match is judged; both match methods take one.
   */
  public abstract boolean doesLocalizationMatch(BasicLocale paramBasicLocale, boolean paramBoolean);

  public abstract boolean doesSpecializationMatch(UserSpecializations paramUserSpecializations, boolean paramBoolean);

  public abstract List getLocalizedList();

  public abstract String getNonPersonalHash();

  public abstract RuleSetSpecification get(String ruleSetSpecName);
}
