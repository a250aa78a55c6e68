package com.lanritec.belvarex.boot.internal.extbridge;

import java.util.Map;

/*
 * Launches and stops an OSGi framework.
 */
public interface IOSGiLaunch
{
  static final String VERSION = "$Id: IOSGiLaunch.java 0 2024-03-15 20:51:46Z - $";

  /**
   * Launches the OSGi framework.
   * 
   * @param aProperties property values used to launch the framework
   */
  public void launchOSGiFramework(Map aProperties);
  /**
   * Called by AppServerBridgeToPega.shutdown while gLauncherSync is held.
   */
  public void stopOSGiFramework();
}
