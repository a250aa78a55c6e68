package com.lanritec.belvarex.exec.external.basic;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.PRSystemSettings;

import java.util.Map;

/**
 * Engine-side system settings with dynamic values, change notification and listeners.
 */
public abstract interface SystemSettings extends PRSystemSettings
{
  public static final String VERSION = ModuleVersion.register("$Id: SystemSettings.java 164366 2015-11-19 15:26:07Z KimBrown $");

  public abstract void initializeProductionInformation();

  public abstract boolean remove(String paramString1, String paramString2);

  public abstract Map getRuleAdminSytemSettings();

  public abstract Map getDynamicSystemSettings();

  public abstract void noteChange(PRThread paramPRThread, ClipboardPage paramClipboardPage, boolean paramBoolean);

  /**
   * Reads a dynamic setting; the boolean changes how the lookup is done.
   */
  public abstract String getDynamic(String paramString1, String paramString2, boolean paramBoolean);

  public abstract void notePulseChange(String paramString);

  public abstract boolean junitContainsKey(String paramString);

  /**
   * Sets a value without the permission check, as the name states.
   */
  public abstract boolean setDynamicWithoutCheckingPermission(String paramString1, String paramString2, String paramString3);

  public abstract String getEngineDynamic(String paramString1, String paramString2);

  /**
   * The listener is subscribed under the owning ruleset and purpose pair.
   */
  public abstract void subscribeForSettingChange(String owningRulset, String purpose, SystemSettingsChangeEventListener listener);

  public abstract ClipboardPage getSettingPage(String owningRuleSet, String settingName, String dssKey);
}
