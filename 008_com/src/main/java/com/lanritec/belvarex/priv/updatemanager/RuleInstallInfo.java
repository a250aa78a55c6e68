package com.lanritec.belvarex.priv.updatemanager;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This object contains the results of a hotfix installation for a rule in a rule set.
 * <p>
 * This class is not for use by customers. It may change at any time without notice.
 */
public interface RuleInstallInfo extends EntryInstallInfo
{
  // Register this module with the version of this file.
  public static final String VERSION = ModuleVersion.register("$Id: RuleInstallInfo.java 117260 2014-12-17 20:12:42Z JaneDoe $");

  /** Returns the name of the rule we are installing.
   */
  public String getKey();

  /** Returns the name of the ruleset we are installing into.
   */
  public String getRuleSet();
}
