/*
 * Carries one rule key string as input for a system operations job, set by the constructor with no
 * setter. toString renders it through the commons-lang ToStringBuilder, so a debug log of the job
 * input shows the key.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.ModuleVersion;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class RuleDetailsJobInput extends SystemOperationsJobInput
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final long serialVersionUID = 7748582695001769963L;

  private String mRuleKey;

  public RuleDetailsJobInput(String aRuleKey)
  {
    mRuleKey = aRuleKey;
  }

  /**
   * @return the rule key
   */
  public String getRuleKey()
  {
    return mRuleKey;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    return new ToStringBuilder(this).append("mRuleKey", mRuleKey).build();
  }

}
