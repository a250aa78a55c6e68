/*
 * Carries an owning ruleset and a purpose string, both set once in the constructor and exposed
 * only through getters; SystemSettingsChangeEventManager.publish takes it.
 */
package com.lanritec.belvarex.exec.external.basic;

import com.lanritec.belvarex.priv.ModuleVersion;

public class SystemSettingsChangeEvent
{
  private static final String VERSION = ModuleVersion.register("$Id: $");
  private String mOwningRuleset;
  private String mPurpose;

  /**
   * forSystemSetting is stored as the purpose, the counterpart of the purpose argument in
   * subscribe calls.
   */
  public SystemSettingsChangeEvent(String owningRuleset, String forSystemSetting)
  {
    this.mOwningRuleset = owningRuleset;
    this.mPurpose = forSystemSetting;
  }

  public static String getVERSION()
  {
    return VERSION;
  }

  public String getOwningRuleset()
  {
    return this.mOwningRuleset;
  }

  public String getPurpose()
  {
    return this.mPurpose;
  }
}
