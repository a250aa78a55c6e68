/*
 * Groups the IAgentQueue array of one ruleset with the ruleset name and an update date-time held
 * as a String.
 */
package com.lanritec.belvarex.session.external.async;

import com.lanritec.belvarex.priv.ModuleVersion;

public abstract interface IAgentsForRuleset
{
  public static final String VERSION = ModuleVersion.register("$Id: IAgentsForRuleset.java 28680 2012-06-04 11:39:03Z DeveloperE $");

  public abstract IAgentQueue[] getQueues();

  public abstract String getRuleSetName();

  public abstract String getUpdateDateTime();
}
