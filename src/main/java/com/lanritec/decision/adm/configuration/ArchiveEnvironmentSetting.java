package com.lanritec.decision.adm.configuration;

import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;

import java.util.function.IntSupplier;

/**
 * Decides from a capture setting whether this environment's data gets archived.
 */
public interface ArchiveEnvironmentSetting {

  /**
   * Are the capture settings allowing archiving?
   *
   * @return true when archiving is possible
   */
  boolean archivingEnabledForEnvironment();

  /**
   * Returns the settings string that this installation is configured by.
   *
   * @return setting string for the current installation
   */
  String getSettingString();

  /**
   * Create an instance matching the given setting with a supplier for the production level defined on the Prpc side.
   *
   * @param setting setting string
   * @return correct implementation of the interface
   */
  static ArchiveEnvironmentSetting createForPrpcWithSetting(final String setting) {
    // Reads the node's production level on every call, not once. A level change then takes effect
    // without rebuilding this object.
    final IntSupplier productionLevelSupplier = () -> PRNodeImpl.getInstance().getProductionLevel();
    return new ArchiveProductionLevelCaptureSetting(setting, productionLevelSupplier);
  }

}
