/*
 * Publish-subscribe contract in which subscribers register a listener for a ruleset and purpose,
 * and publish receives a SystemSettingsChangeEvent carrying the same two fields.
 */
package com.lanritec.belvarex.exec.external.basic;

import com.lanritec.belvarex.priv.ModuleVersion;

public abstract interface SystemSettingsChangeEventManager
{
  public static final String VERSION = ModuleVersion.register("$Id: $");

  public abstract void publish(SystemSettingsChangeEvent aEvent);

  public abstract void subscribe(String aRuleSet, String aPurpose, SystemSettingsChangeEventListener aEventListener);
}
