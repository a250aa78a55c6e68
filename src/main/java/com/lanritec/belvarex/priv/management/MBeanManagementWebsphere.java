/*
 * Picks, from the MBean servers registered with the JMX factory in this JVM, the first one whose
 * default domain matches the WebSphere domain name, ignoring case. It returns null when no server
 * matches, or when the search throws, after logging the error.
 */
package com.lanritec.belvarex.priv.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

public class MBeanManagementWebsphere extends MBeanManagementAppServer
{
  public static final String  COPYRIGHT = "Copyright (c) 2005  Example Software Corp.";
  public static final String  VERSION = ModuleVersion.register("$Id: MBeanManagementWebsphere.java,v 1.2 2006/04/26 21:06:06 devuser1 Exp $");
  
  private static final LogHelper   oLog = new LogHelper(MBeanManagementWebsphere.class);

  // default domain of the WebSphere MBean server
  private static String DEFAULT_DOMAIN = "Websphere";

  /**
   * Finds the MBean server whose default domain is the WebSphere domain.
   */
  public static MBeanServer getMBeanServer()
  {
    MBeanServer beanServer = null;

    try
    {
      // Passing null asks the factory for every registered server, whatever its agent ID.
      ArrayList al = MBeanServerFactory.findMBeanServer(null);
      
      for (int i=0; i<al.size(); i++)
      {
        MBeanServer tmp = (MBeanServer)al.get(i);
        
        // is this the WebSphere server?
        if (tmp.getDefaultDomain().equalsIgnoreCase(DEFAULT_DOMAIN))
        {
          beanServer = tmp;
          // Stopping here keeps the first match in list order, so any later server with the same
          // domain is ignored.
          break;
        }
      }
    }
    catch (Exception e)
    {
      oLog.error("Unexpected exception getting MBean server ", e);
    }

    return (beanServer);
  }
}
