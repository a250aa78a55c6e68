package com.lanritec.platform.web.session.requestor;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * Abstraction for data to configure a {@link ConfigCommand}
 *
 */
public interface ConfigCommandData<T> extends Serializable
{
  static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Returns the payload a command reads each time it checks or applies itself.
   */
  T get();
}
