package com.lanritec.platform.executionengine.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Interface to the Loadtime registry
 */
public interface Loadtime {

  /**
   * Registered once, when the interface is first initialized.
   */
  public static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * get value of the property using registry keyed by resource class
   * @param resourceType the type of resource to return
   * @return resource of given type (if present)
   */
  public <T> T get(Class<T> resourceType);

}
