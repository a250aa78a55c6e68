/*
 * Job input holding one ruleset cache key string, set at construction and read through its getter.
 * It adds no toString, so a debug log of it shows the default Object form.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.ModuleVersion;

public class RulesetCacheDetailJobInput extends SystemOperationsJobInput
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final long serialVersionUID = 3543056938583552676L;
  
  private String mRulesetCacheKey;

  public RulesetCacheDetailJobInput(String aRulesetCacheKey)
  {
    mRulesetCacheKey = aRulesetCacheKey;
  }

  /**
   * @return the mRulesetCacheKey
   */
  public String getRulesetCacheKey()
  {
    return mRulesetCacheKey;
  }
}
