/*
 * Computes a file's canonical path inside a privileged action by passing it to
 * ConfigFinder._normalizeFileSpec_privact.
 */
package com.lanritec.belvarex.priv;

import java.io.File;
import java.security.PrivilegedAction;

/**
 * Computes the canonical path of a file inside AccessController.doPrivileged, for
 * ConfigFinder.normalizeFile under a security manager.
 */
final class ConfigFinderClosure implements PrivilegedAction<String>
{
  private static final String VERSION = ModuleVersion.register("$Id: ConfigFinderClosure.java 0 2019-10-10 14:59:46Z - $");

  private final File mFile;

  ConfigFinderClosure(File aFile)
  {
    mFile = aFile;
  }

  /**
   * Returns whatever _normalizeFileSpec_privact gives for the file passed to the constructor.
   */
  public String run()
  {
    return ConfigFinder._normalizeFileSpec_privact(mFile);
  }
}
