/*
 * A value key built from a dependent rule's five identifying fields. equals and hashCode use
 * exactly those fields, so dependencies that share them collapse to one entry in a hash set or
 * map. The fields are copied once at construction and never change, which keeps the hash stable
 * while the bean is used as a key.
 */
package com.lanritec.belvarex.generation.internal.cache;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;

/**
 * The identity of a dependency of an assembled rule as its dependency page records it: rule type,
 * name, applies-to class, ruleset and ruleset version. Two dependencies with the same identity
 * (a circumstanced rule and its base rule, say) make one page.
 */
final class RaDepBean
{
  static final String VERSION = ModuleVersion.register("$Id: RaDepBean.java $");

  private final String mRuleType;
  private final String mRuleName;
  private final String mAppliesToClass;
  private final String mRulesetName;
  private final String mRulesetVersion;

  RaDepBean(DependentRuleInfo aDepInfo)
  {
    mRuleType = aDepInfo.getRuleType();
    mRuleName = aDepInfo.getRuleName();
    mAppliesToClass = aDepInfo.getAppliesToClass();
    mRulesetName = aDepInfo.getRulesetName();
    mRulesetVersion = aDepInfo.getRulesetVersion();
  }

  @Override
  public boolean equals(Object aOther)
  {
    if (this == aOther) return true;
    if (!(aOther instanceof RaDepBean)) return false;
    RaDepBean other = (RaDepBean) aOther;
    return same(mRuleType, other.mRuleType) && same(mRuleName, other.mRuleName)
      && same(mAppliesToClass, other.mAppliesToClass) && same(mRulesetName, other.mRulesetName)
      && same(mRulesetVersion, other.mRulesetVersion);
  }

  private static boolean same(String a, String b)
  {
    // Null equals only null, so two dependencies that both lack a ruleset version still match.
    return a == null ? b == null : a.equals(b);
  }

  @Override
  public int hashCode()
  {
    int result = 1;
    for (String s : new String[] {mRuleType, mRuleName, mAppliesToClass, mRulesetName, mRulesetVersion})
    {
      // Follows the same scheme as Arrays.hashCode. With all five fields null the result is 31 to
      // the fifth power, 28629151.
      result = 31 * result + (s == null ? 0 : s.hashCode());
    }
    return result;
  }

  @Override
  public String toString()
  {
    return mRuleType + " " + mRuleName + " " + mAppliesToClass + " " + mRulesetName + ":" + mRulesetVersion;
  }
}
