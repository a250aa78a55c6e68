/*
 * Runs the construction of a PRFile's URL as a privileged action, holding only the file whose path
 * it uses.
 */
package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.storage.PRFileURLHandler;

import java.net.URL;
import java.security.PrivilegedExceptionAction;

/**
 * Builds the pegavfs URL of a PRFile as a privileged action, for PRFile.toURL() when a security
 * manager is installed: creating a URL with its own stream handler needs that permission. A
 * MalformedURLException reaches the caller wrapped in a PrivilegedActionException.
 */
class PRFileClosure implements PrivilegedExceptionAction<Object>
{
  private final PRFile mFile;

  PRFileClosure(PRFile aFile)
  {
    mFile = aFile;
  }

  public Object run() throws Exception
  {
    // The host is empty and the port 0, so the URL carries only the absolute path, with the stream
    // handler passed in explicitly from PRFileURLHandler.getInstance().
    return new URL("pegavfs", "", 0, mFile.getAbsolutePath(), PRFileURLHandler.getInstance());
  }
}
