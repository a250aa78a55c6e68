/*
 * Chooses an MBeanServer by scanning the servers known to MBeanServerFactory in order and taking
 * the first whose default domain is Websphere, ignoring case, or that holds any name in the
 * Catalina or jboss domain. If nothing matches, it falls back to the platform server. Any
 * exception is logged and the method returns null. Its static getMBeanServer hides the parent's
 * version, which returns null.
 */
package com.lanritec.belvarex.priv.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

public class MBeanManagementGeneric
  extends MBeanManagementAppServer
{
  private static final String  VERSION          = ModuleVersion.register("$Id: MBeanManagementGeneric.java 32962 2012-08-10 18:54:00Z ChrisLane $");

  private static final LogHelper oLog            = new LogHelper(MBeanManagementGeneric.class);
  // Catalina
  private static String         CATALINA_DOMAIN = "Catalina";

  // JBoss
  private static String         JBOSS_DOMAIN    = "jboss";

  private static String WEBSPHERE_DOMAIN = "Websphere";

  public static MBeanServer getMBeanServer()
  {
    MBeanServer beanServer = null;

    try
    {

      // A null agent ID asks the factory for every server it has created in this JVM.
      final ArrayList al   = MBeanServerFactory.findMBeanServer(null);

      for (int i = 0; i < al.size(); i++)
      {
        MBeanServer tmp = (MBeanServer) al.get(i);
        oLog.debug("Default Domain: MBeanServer[" + i + "] " + tmp.getDefaultDomain());
        // Look for Websphere
        if (WEBSPHERE_DOMAIN.equalsIgnoreCase(tmp.getDefaultDomain()))
        {
          oLog.debug("Found Websphere");
          beanServer = tmp;
          break;
        }

        // Look for Catalina

        Set s = tmp.queryNames(new ObjectName(CATALINA_DOMAIN + ":*"), null);
        // The pattern "Catalina:*" matches any name in that domain, so one registered bean is
        // enough to pick this server.
        if (s.size() > 0)
        {
          oLog.debug("Found Catalina");
          beanServer = tmp;
          break;
        }

        // Look for JBoss

        s = tmp.queryNames(new ObjectName(JBOSS_DOMAIN + ":*"), null);
        if (s.size() > 0)
        {
          oLog.debug("Found JBoss");
          beanServer = tmp;
          break;
        }

      }

      // Still null when the list was empty or no server matched.
      if (beanServer == null)
      {
        // Simply use our platform server
        oLog.debug("Unable to determine the MBeanServer; using the platform server");
        beanServer = ManagementFactory.getPlatformMBeanServer();
      }
    }
    catch(Exception e)
    {
      // Each assignment above is followed only by a break, so a failure here always leaves
      // beanServer null.
      oLog.error("Unexpected exception getting MBean server ", e);
    }

    return beanServer;
  }
}
