/*
 * Picks one MBean server from all those the MBeanServerFactory knows about. The servers are
 * checked in list order, and the first one that matches a known domain is used. A server matches
 * when its default domain equals the WEBSPHERE_DOMAIN text, or when it holds any name in the
 * CATALINA_DOMAIN or JBOSS_DOMAIN domain. If none matches, the JVM platform server is used.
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

/**
   Contains methods that are specific to Generic JMX implementations.

*/

public class MBeanManagementGeneric extends MBeanManagementAppServer
{
   public static final String COPYRIGHT = "Copyright (c) 2005  Acme Software Ltd.";
   public static final String VERSION = ModuleVersion.register("$Id: MBeanManagementGeneric.java 0 2019-10-10 14:59:46Z - $");
   private static final LogHelper oLog = new LogHelper(MBeanManagementGeneric.class);

   private static String CATALINA_DOMAIN = "Catalina";
   private static String JBOSS_DOMAIN = "jboss";
   private static String WEBSPHERE_DOMAIN = "Websphere";

   public static MBeanServer getMBeanServer()
   {
      MBeanServer beanServer=null;
      try{
         MBeanServer tmp = null;
         // This call may find multiple servers. We apply some heuristics
         // to try to find the main server.
         ArrayList al = MBeanServerFactory.findMBeanServer(null);
         for (int i = 0; i < al.size(); i++) {
            tmp = (MBeanServer)al.get(i);
            oLog.debug("Default Domain: " + "MBeanServer[" + i + "] " + tmp.getDefaultDomain());
            if (WEBSPHERE_DOMAIN.equalsIgnoreCase(tmp.getDefaultDomain())) {
               oLog.debug("Found Websphere");
               beanServer = tmp;
               break;
            } else {

               // The domain-wide pattern matches any name in that domain, so a single registered
               // MBean there is enough for this server to be chosen.
               Set s = tmp.queryNames(new ObjectName(CATALINA_DOMAIN + ":" + "*"), null);
               if(s.size() > 0){
                  oLog.debug("Found Catalina");
                  beanServer = tmp;
               break;
               }else{ 
                  s = tmp.queryNames(new ObjectName(JBOSS_DOMAIN + ":" + "*"), null);
               if(s.size() > 0){ 
                     oLog.debug("Found JBoss");
                     beanServer = tmp;
                     break;
                  }   
               }
            }
         }   
         if(beanServer == null)
         {
            oLog.debug("Unable to determine the MBeanServer; using the platform server");
            // This also covers an empty list, so a normal run never returns null.
            beanServer = ManagementFactory.getPlatformMBeanServer();   
         }
         return beanServer;
         
      }catch(Exception e){
         oLog.error("Unexpected exception getting MBean server ", e);
      
      } 

      // Reached only after an exception; it returns whatever server had been chosen before the
      // failure, which may be null.
      return beanServer; 
   }


}
