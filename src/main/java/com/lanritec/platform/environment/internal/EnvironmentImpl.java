/*
 * Holds the configuration, legacy configuration and node classification supplied by the injector,
 * and exposes them through the Environment interface. Each getter returns the exact instance given
 * to the constructor, with no copying or lazy lookup.
 */
package com.lanritec.platform.environment.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.environment.Environment;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.LegacyConfiguration;
import com.lanritec.platform.environment.nodeclassification.NodeClassification;

import javax.inject.Inject;

public class EnvironmentImpl implements Environment {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Configuration configuration;
  private final LegacyConfiguration legacyConfiguration;
  private final NodeClassification nodeClassification;

  /**
   * The constructor is package-private, so instances come from the injector or from code in this
   * package. The arguments are stored as given, without null checks.
   */
  @Inject
  EnvironmentImpl(
      Configuration configuration,
      LegacyConfiguration legacyConfiguration,
      NodeClassification nodeClassification) {
    this.configuration = configuration;
    this.legacyConfiguration = legacyConfiguration;
    this.nodeClassification = nodeClassification;
  }

  @Override
  public Configuration getConfiguration() {
    return configuration;
  }

  @Override
  public LegacyConfiguration getLegacyConfiguration() {
    return legacyConfiguration;
  }

  @Override
  public NodeClassification getNodeClassification() {
    return nodeClassification;
  }
}
