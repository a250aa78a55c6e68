/*
 * Wraps one PRFileInternal so its URL can be built inside AccessController.doPrivileged; run does
 * nothing else.
 */
package com.lanritec.belvarex.util;

import com.lanritec.belvarex.priv.storage.PRFileInternalURLHandler;

import java.net.URL;
import java.security.PrivilegedExceptionAction;

/**
 * Builds the pegavfs URL of a PRFileInternal as a privileged action, for PRFileInternal.toURL()
 * when a security manager is installed. A MalformedURLException reaches the caller wrapped in a
 * PrivilegedActionException.
 */
class PRFileInternalClosure implements PrivilegedExceptionAction<Object>
{
  private final PRFileInternal mFile;

  PRFileInternalClosure(PRFileInternal aFile)
  {
    mFile = aFile;
  }

  public Object run() throws Exception
  {
    // Passing a handler requires the NetPermission specifyStreamHandler under a security manager,
    // which the privileged action supplies; the host is empty and the port 0.
    return new URL("pegavfs", "", 0, mFile.getAbsolutePath(), PRFileInternalURLHandler.getInstance());
  }
}
