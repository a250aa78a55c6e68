/*
 * Wraps InitialConfiguration._invokeExtractFileFromJIS_privact as a privileged action that may
 * throw. The stream field is typed InputStream, but run casts it, so it must be a JarInputStream
 * or run throws ClassCastException.
 */
package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.InputStream;
import java.security.PrivilegedExceptionAction;
import java.util.jar.JarInputStream;

/**
 * Copies a jar read from a JarInputStream, entry by entry, to the temp directory inside
 * AccessController.doPrivileged, for InitialConfiguration under a security manager.
 */
final class InitialConfigurationClosure3 implements PrivilegedExceptionAction<Object>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String mFileName;
  private final InputStream mStream;

  InitialConfigurationClosure3(String aFileName, InputStream aStream)
  {
    mFileName = aFileName;
    mStream = aStream;
  }

  public Object run() throws Exception
  {
    // The third argument is always null from this class.
    return InitialConfiguration._invokeExtractFileFromJIS_privact(mFileName, (JarInputStream) mStream, null);
  }
}
