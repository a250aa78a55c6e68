package com.lanritec.platform.environment.configuration;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Interface for managing the behvaior of dynamic configuration objects.
 * All dynamic configuration objects must implement this interface.
 */
@Deprecated
public interface DynamicConfigObject {
  /**
   * Implementations receive the load-time configuration and fill their values from it.
   */
  String VERSION = ModuleVersion.register("$Id:$");
  /**
   * Injects the dynamic config object with values based on the given configuration
   *
   * @param loadTimeConfiguration The system context
   */
  void inject(Configuration loadTimeConfiguration);

}
