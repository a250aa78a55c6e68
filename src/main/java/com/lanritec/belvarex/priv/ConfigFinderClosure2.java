/*
 * Holds the arguments of one configuration file search and passes them unchanged to
 * ConfigFinder._search_privact when run. This lets the search run as a PrivilegedAction.
 */
package com.lanritec.belvarex.priv;

import java.security.PrivilegedAction;

/**
 * Runs ConfigFinder's configuration file search inside AccessController.doPrivileged, so that
 * under a security manager the search may read JNDI, system properties and the file system.
 */
final class ConfigFinderClosure2 implements PrivilegedAction<ConfigFinder.ReturnValues>
{
  private static final String VERSION = ModuleVersion.register("$Id: ConfigFinderClosure2.java 0 2019-10-10 14:59:46Z - $");

  private final ConfigFinder.ReturnObject mReturnType;
  private final String mPropName;
  private final String mBaseFile;
  private final String mFileType;
  private final String mMessage;

  /**
   * The arguments are only stored; they are read when run() is called, not at construction.
   */
  ConfigFinderClosure2(ConfigFinder.ReturnObject aReturnType, String aPropName, String aBaseFile, String aFileType, String aMessage)
  {
    mReturnType = aReturnType;
    mPropName = aPropName;
    mBaseFile = aBaseFile;
    mFileType = aFileType;
    mMessage = aMessage;
  }

  /**
   * Each call runs a new search, in the same argument order as the constructor.
   */
  public ConfigFinder.ReturnValues run()
  {
    return ConfigFinder._search_privact(mReturnType, mPropName, mBaseFile, mFileType, mMessage);
  }
}
