/*
 * Ant task that opens url in a web browser. On Windows it hands the url to the rundll32 URL
 * handler. Elsewhere it probes each name in browsers with which and launches the first one found.
 * Failures only print a message, so the build goes on.
 */
package com.lanritec.belvarex.util.anttasks;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class BrowserLauncher extends Task
{
  private static final String VERSION = "$Id: BrowserLauncher.java 69730 2013-09-24 20:45:58Z JordanBlake $";
  /**
   * The array order sets the preference, so google-chrome is tried before firefox and mozilla.
   */
  static final String[] browsers = { "google-chrome", "firefox", "mozilla" };
  static final String errMsg = "Error opening web browser";
  private String url;

  public BrowserLauncher()
  {
  }

  public void execute()
    throws BuildException
  {
    String osName = System.getProperty("os.name");
    if (url != null)
    try {
      if (osName.startsWith("Windows")) {
        Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
        return;
      }
      boolean found = false;
      for (int i = 0; i < browsers.length; i++)
      {
        // waitFor blocks until which exits, and exit code 0 means the command is on the PATH.
        found = Runtime.getRuntime().exec(new String[] { "which", browsers[i] }).waitFor() == 0;
        if (found) {
          // The browser process is started without waiting, so the task returns at once.
          Runtime.getRuntime().exec(new String[] { browsers[i], url });
          break;
        }

      }

      // This exception goes straight to the catch below, which prints a message instead of failing
      // the build.
      if (!found)
        throw new Exception("Failed to find the web browser");
    }
    catch (Exception exc) {
      System.out.println("Error opening web browser");
    }
    else
      System.out.println("'url' Attributes has to be set");
  }

  public void setUrl(String aUrl)
  {
    url = aUrl;
  }
}
