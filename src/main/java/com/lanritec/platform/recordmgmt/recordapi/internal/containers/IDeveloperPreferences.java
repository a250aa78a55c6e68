/*
 * Exposes the preferred branch, application and ruleset, a fallbackToCBR flag, a checked marker
 * for the application preference, and a validity test using platform tools.
 */
package com.lanritec.platform.recordmgmt.recordapi.internal.containers;

import com.lanritec.belvarex.priv.PegaAPI;

public interface IDeveloperPreferences
{

  String getBranchPreference();

  String getApplicationPreference();

  String getRulesetPreference();

  boolean fallbackToCBR();

  boolean supplied();

  boolean isApplicationPreferenceChecked();

  void setApplicationPreferenceChecked();

  boolean areValid(PegaAPI aTools);
}
