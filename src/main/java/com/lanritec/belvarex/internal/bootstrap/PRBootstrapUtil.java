package com.lanritec.belvarex.internal.bootstrap;

import com.lanritec.belvarex.boot.internal.extbridge.IOSGiLaunch;

import java.net.URL;

/**
 * <p>
 * Utility class of key static tests used in extended boot mode (OSGi).
 * </p>
 */
public class PRBootstrapUtil {
  private static final String VERSION = "$Id: PRBootstrapUtil.java 91647 2014-06-02 13:07:03Z ChrisTaylor $";

  /**
   * Asks PRBootstrap whether OSGi mode is active.
   *
   * @return TRUE if in OSGi mode, FALSE otherwise.
   */
  public static final boolean isOSGiActive() {
    return PRBootstrap.getInstance().isOSGiActive();
  }

  /**
   * <p>
   * Get an URL representing file specified by <code>aName</code>, resolved relative to the
   * web app launch class.
   * </p>
   *
   * @param aName file name
   * @return URL for the file
   */
  public static final URL getResourceFromWebAppLoader(String aName) {
    // The name is resolved relative to IOSGiLaunch's package unless it starts with "/".
    return IOSGiLaunch.class.getResource(aName);
  }

  /**
   * Loads the named class through the ClassLoader this class runs under.
   */
  public static final Class getClassForName(String aName) throws ClassNotFoundException {
    // Uses this class's own loader rather than the thread context loader, so the result depends on
    // where this class was loaded from.
    return PRBootstrapUtil.class.getClassLoader().loadClass(aName);
  }
}
