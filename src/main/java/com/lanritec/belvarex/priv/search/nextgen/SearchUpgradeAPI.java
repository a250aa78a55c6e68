package com.lanritec.belvarex.priv.search.nextgen;

/**
 * This interface exposes methods related to upgrade in search module.
 */
public interface SearchUpgradeAPI {

  /**
   * Run upgrade automatically
   */
  void runAutomaticUpgrade();

  /**
   * Run upgrade manually
   */
  void runManualUpgrade();

  /**
   * Enable upgrade.
   * 
   * @return a boolean value indicating whether upgrade could be enabled or not state
   */
  boolean enableUpgrade();
  /**
   * Disable upgrade
   */
  void disableUpgrade();

}
