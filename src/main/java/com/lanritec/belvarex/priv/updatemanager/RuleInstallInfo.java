/*
 * Adds a rule's key and ruleset to the shared entry view. HotfixStatus returns this type for its
 * rule, schema and data change lists.
 */
package com.lanritec.belvarex.priv.updatemanager;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface RuleInstallInfo extends EntryInstallInfo
{
  public static final String COPYRIGHT = "Copyright (c) 2014  Example Vendor Corp.";
  
  public static final String VERSION = ModuleVersion.register("$Id: RuleInstallInfo.java 0 2019-10-10 14:59:52Z - $");

  /**
   * @return the key of the rule.
   */
  public String getKey();

  public String getRuleSet();
}
