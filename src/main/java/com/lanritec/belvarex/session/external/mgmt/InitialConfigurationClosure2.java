/*
 * Wraps InitialConfiguration._findCompileTimeClasspath_privact as a privileged action that throws
 * no checked exception. run always returns null, so doPrivileged's result carries nothing.
 */
package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.security.PrivilegedAction;
import java.util.List;

/**
 * Finds the compile-time classpath inside AccessController.doPrivileged, for InitialConfiguration
 * under a security manager.
 */
final class InitialConfigurationClosure2 implements PrivilegedAction<Object>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * The raw list goes to the call by reference, without being copied.
   */
  private final List mPathElements;
  private final boolean mEngineClassesInDB;

  InitialConfigurationClosure2(List aPathElements, boolean aEngineClassesInDB)
  {
    mPathElements = aPathElements;
    mEngineClassesInDB = aEngineClassesInDB;
  }

  public Object run()
  {
    InitialConfiguration._findCompileTimeClasspath_privact(mPathElements, mEngineClassesInDB);
    return null;
  }
}
