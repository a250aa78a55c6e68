/*
 * Unchecked exception for a failure to bind environment settings to a configuration object type;
 * the message names that type and the underlying cause is kept.
 */
package com.lanritec.platform.environment.configuration;

import com.lanritec.belvarex.priv.ModuleVersion;

public class ConfigObjectBindingException extends RuntimeException {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final long serialVersionUID = 1L;

  public ConfigObjectBindingException(Class<?> configObjectType, Throwable cause) {
    super(String.format("Unable to bind environment settings to type %s",
        configObjectType.getName()), cause);
  }

}
