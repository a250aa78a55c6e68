package com.lanritec.belvarex.priv.context.web;

import com.lanritec.belvarex.priv.ModuleVersion;

public class AppServerNodeInfoFactory
{

   private static final String VERSION =
       ModuleVersion.register("$Id: AppServerNodeInfoFactory.java 150217 2015-08-24 15:59:57Z bjones $");
   private static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";

   /**
    * Constructor
    */
   private AppServerNodeInfoFactory()
   {
   }

   /**
    * This method returns an instance of a class that implements AppServerNodeInfo to be used
    * to get the MBean data for the Node URL.
    * @param appServerName - it gives the appserver vendor name.
    * @return nodeInfo - Instance of AppServerNodeInfo to use.
    */
   public static AppServerNodeInfo getAppserverNodeInfo(String appServerName)
   {
      // Liberty must be tested before plain WebSphere, because "WebSphere Liberty" also contains
      // "WebSphere" and would otherwise get the wrong helper.
      if ((appServerName != null) && (appServerName.indexOf("WebSphere Liberty") != -1)) {
         return new WebSphereLibertyNodeInfo();
      }
      else
      {
         // Matching is a case-sensitive substring test on the server info string.
         if ((appServerName != null) && (appServerName.indexOf("WebSphere") != -1))
         {
            return new WebSphereNodeInfo();
         }
         else if ((appServerName != null) && (appServerName.indexOf("WebLogic") != -1))
         {
            return new WeblogicNodeInfo();
         }
         else
         {
            // A null or unrecognised name falls through to the generic helper, so this never
            // returns null.
            return new GenericNodeInfo();
         }
      }
   }

}
