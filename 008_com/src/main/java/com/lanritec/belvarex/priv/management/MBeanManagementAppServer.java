package com.lanritec.belvarex.priv.management;

import com.lanritec.belvarex.priv.ModuleVersion;

import javax.management.MBeanServer;

/**
 * Base for app-server specific lookups; the static method is hidden, not overridden.
 */
public abstract class MBeanManagementAppServer
{
  private static final String VERSION = ModuleVersion.register("$Id: MBeanManagementAppServer.java 31 2009-06-24 13:38:04Z devbuild $");

  /**
   * Returns the MBeanServer for the appserver.
   * 
   * @return The mbean server or null if not found.
   */
  public static MBeanServer getMBeanServer()
  {
    // Hidden by subclasses that know their server.
    return null;
  }
}
