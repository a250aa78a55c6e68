/*
 * Reads the generated source and class directories from InitialConfiguration on every call,
 * without caching anything.
 */
package com.lanritec.platform.executionengine.vtable.asm.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.InitialConfiguration;

public class DefaultGeneratedPathProvider implements GeneratedPathProvider {

  /** The current version of this class. */
  private static final String VERSION = ModuleVersion.register("$Id: $");

  public String getGeneratedJavaPath() {
    return InitialConfiguration.getGeneratedJavaPath();
  }

  /**
   * AssemblyClassNameGeneratorImpl reads this only in its constructor.
   */
  public String getGeneratedClassesPath() {
    return InitialConfiguration.getGeneratedClassesPath();
  }
}
