/*
 * Extends PRSystemSettings with settings looked up by owning ruleset and key, and with change
 * notification through noteChange, notePulseChange and subscribeForSettingChange. It also gives
 * access to setting pages and to two setting maps.
 */
package com.lanritec.belvarex.exec.external.basic;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.PRSystemSettings;

import java.util.Map;

public abstract interface SystemSettings extends PRSystemSettings
{
  public static final String VERSION = ModuleVersion.register("$Id: SystemSettings.java 164366 2015-11-19 15:26:07Z KimBrown $");

  public abstract void initializeProductionInformation();

  public abstract boolean remove(String aOwningRuleset, String aKey);

  public abstract Map getRuleAdminSytemSettings();

  public abstract Map getDynamicSystemSettings();

  /**
   * isDelete separates a deletion of the page's setting from other changes.
   */
  public abstract void noteChange(PRThread aThread, ClipboardPage aPage, boolean isDelete);

  public abstract String getDynamic(String aOwningRuleset, String aKey, boolean aEnableCache);

  public abstract void notePulseChange(String aInsKey);

  public abstract boolean junitContainsKey(String aKey);

  public abstract boolean setDynamicWithoutCheckingPermission(String aOwningRuleset, String aKey, String aValue);

  public abstract String getEngineDynamic(String aOwningRuleset, String aKey);

  /**
   * Takes the same ruleset, purpose and listener triple as
   * SystemSettingsChangeEventManager.subscribe.
   */
  public abstract void subscribeForSettingChange(String owningRulset, String purpose, SystemSettingsChangeEventListener listener);

  public abstract ClipboardPage getSettingPage(String owningRuleSet, String settingName, String dssKey);
}
