/*
 * Supplies a customer deployment identifier as an Optional, which may be empty.
 */
package com.lanritec.platform.environment;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Optional;

public interface CustomerDeploymentIdProvider {
  String VERSION = ModuleVersion.register("$Id:$");
  Optional<String> provide();
}
