/*
 * Holds a configuration URL and stream, and runs LogHelper._initLogging_privact with them as a
 * PrivilegedAction.
 */
package com.lanritec.belvarex.priv;

import java.io.InputStream;
import java.net.URL;
import java.security.PrivilegedAction;

/**
 * Runs the logging initialization of LogHelper inside AccessController.doPrivileged, so that under
 * a security manager log4j may read the configuration and create its appenders.
 */
final class LogHelperClosure implements PrivilegedAction<Object>
{
  private static final String VERSION = ModuleVersion.register("$Id: LogHelperClosure.java 0 2019-10-10 14:59:46Z - $");

  private final URL mConfig;
  private final InputStream mStream;

  LogHelperClosure(URL aConfig, InputStream aStream)
  {
    mConfig = aConfig;
    mStream = aStream;
  }

  /**
   * Returns null because the initialization gives nothing back; the PrivilegedAction type only
   * needs an Object.
   */
  public Object run()
  {
    LogHelper._initLogging_privact(mConfig, mStream);
    return null;
  }
}
