package com.lanritec.platform.environment.configuration;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Typed access to environment settings, each carrying its own key, reader and default.
 */
public interface Configuration {

  String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Returns a value for an environment setting
   *
   * @param setting A configuration key with an inferred default value
   * @return The value for the setting, or the default value if the setting isn't found
   */
  <T> T get(EnvironmentSetting<T> setting);

  /**
   * Injects a dynamic configuration object with a value
   *
   * @param configObjectType A dynamic configuration object.
   * @return The injected dynamic configuration object
   */
  <C> C bind(Class<C> configObjectType) throws ConfigObjectBindingException;


}
