/*
 * Receives setting-change events; SystemSettings.subscribeForSettingChange and
 * SystemSettingsChangeEventManager.subscribe register listeners under an owning ruleset and
 * purpose pair.
 */
package com.lanritec.belvarex.exec.external.basic;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Callback for SystemSettingsChangeEvent notifications.
 */
public abstract interface SystemSettingsChangeEventListener
{
  public static final String VERSION = ModuleVersion.register("$Id: $");

  public abstract void onEvent(SystemSettingsChangeEvent noteChangeEvent);
}
