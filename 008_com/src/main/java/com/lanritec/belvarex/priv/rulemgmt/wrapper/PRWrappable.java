package com.lanritec.belvarex.priv.rulemgmt.wrapper;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * Marker interface indicates an object can be marshaled and transmitted with a PRWrapper.
 */
public interface PRWrappable extends Serializable
{
  /**
   * Registers this interface's version string when the type is first loaded; the interface itself
   * declares no methods.
   */
  static final String VERSION = ModuleVersion.register("$Id$");
}
