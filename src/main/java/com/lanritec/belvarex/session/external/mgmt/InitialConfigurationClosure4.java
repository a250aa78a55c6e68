/*
 * Wraps one call to InitialConfiguration._invokeExtractFile_privact, with the captured file name
 * and stream, as a privileged action. run returns that call's result, and a checked exception
 * reaches doPrivileged's caller inside a PrivilegedActionException.
 */
package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.InputStream;
import java.security.PrivilegedExceptionAction;

/**
 * Copies a referenced jar to the temp directory inside AccessController.doPrivileged, for
 * InitialConfiguration under a security manager.
 */
final class InitialConfigurationClosure4 implements PrivilegedExceptionAction<Object>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String mFileName;
  private final InputStream mStream;

  InitialConfigurationClosure4(String aFileName, InputStream aStream)
  {
    mFileName = aFileName;
    mStream = aStream;
  }

  public Object run() throws Exception
  {
    return InitialConfiguration._invokeExtractFile_privact(mFileName, mStream);
  }
}
