/*
 * Decides whether archiving is on by comparing the node's current production level with the lowest
 * level the setting names, which is parsed once in the constructor.
 */
package com.lanritec.decision.adm.configuration;

import java.util.function.IntSupplier;

/**
 * Archiving by production level: the setting names the lowest production level (1 to 5) whose
 * data is archived, so "5" archives in production only and "1" everywhere. The node's level is
 * read on each check.
 */
final class ArchiveProductionLevelCaptureSetting implements ArchiveEnvironmentSetting {

  private final String setting;
  private final int lowestCapturedLevel;
  private final IntSupplier productionLevelSupplier;

  ArchiveProductionLevelCaptureSetting(final String setting, final IntSupplier productionLevelSupplier) {
    try {
      // Surrounding spaces are trimmed, so " 3 " parses as 3; with that setting, a node at level 4
      // archives and one at level 2 does not.
      this.lowestCapturedLevel = Integer.parseInt(setting.trim());
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("The archive capture setting is no production level: " + setting, e);
    }
    // Kept as given, untrimmed, for getSettingString.
    this.setting = setting;
    this.productionLevelSupplier = productionLevelSupplier;
  }

  @Override
  public boolean archivingEnabledForEnvironment() {
    return productionLevelSupplier.getAsInt() >= lowestCapturedLevel;
  }

  @Override
  public String getSettingString() {
    return setting;
  }
}
