/*
 * Wraps one call to InitialConfiguration._invokeExtractFile_privact as a privileged action. The
 * file name and stream captured at construction are passed on unchanged, and doPrivileged wraps
 * any checked exception in a PrivilegedActionException.
 */
package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.InputStream;
import java.security.PrivilegedExceptionAction;

/**
 * Extracts a classpath resource to the temp directory inside AccessController.doPrivileged, for
 * InitialConfiguration's executable lookup under a security manager.
 */
final class InitialConfigurationClosure implements PrivilegedExceptionAction<Object>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String mFileName;
  /**
   * This class never closes the stream.
   */
  private final InputStream mStream;

  InitialConfigurationClosure(String aFileName, InputStream aStream)
  {
    mFileName = aFileName;
    mStream = aStream;
  }

  public Object run() throws Exception
  {
    return InitialConfiguration._invokeExtractFile_privact(mFileName, mStream);
  }
}
