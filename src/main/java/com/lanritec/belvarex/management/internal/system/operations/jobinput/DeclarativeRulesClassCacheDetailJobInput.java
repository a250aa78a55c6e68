/*
 * Holds the ruleset cache key and class name for a job that reports declarative rule cache details
 * for one class. toString lists both values by field name.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.ModuleVersion;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class DeclarativeRulesClassCacheDetailJobInput extends SystemOperationsJobInput {

  private static final long serialVersionUID = -3413224443779550726L;
  private static final String VERSION = ModuleVersion.register("$Id$");
  /**
   * These fields are package-private rather than private, so other classes in this package can
   * read or change them directly, bypassing the getters.
   */
  String mRulesetCacheKey;
  String mClassName;

  public DeclarativeRulesClassCacheDetailJobInput(String aRulesetCacheKey, String aClassName) {

    mRulesetCacheKey = aRulesetCacheKey;
    mClassName = aClassName;
  }

  public String getRulesetCacheKey() {
    return mRulesetCacheKey;
  }

  public String getClassName() {
    return mClassName;
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this).append("mRulesetCacheKey", mRulesetCacheKey).append("mClassName", mClassName)
                                    .build();
  }

}
