package com.lanritec.belvarex.priv.context.web;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

/**
 * This class is used in getting the correct info about the agent's parent
 * application server along with making a provision in getting the
 * information it needs from WebLogic or from other appservers.
 *
 */
public class AppNodeInfoHelper
{

  private static final String VERSION = ModuleVersion.register("$Id: AppNodeInfoHelper.java 71042 2013-10-10 15:47:12Z jdoe $"); //$NON-NLS-1$
  private static final String COPYRIGHT = "Copyright (c) 2007  Example Corp."; //$NON-NLS-1$

   public static final LogHelper oLog = new LogHelper(AppNodeInfoHelper.class);
   /**
    * This method constructs the proper Nodeurl for a web application.
    * @return String SOAPUrl
    */
   public static String getNodeUrl(Map nodeInfo, String serverInfo){

       // A WebLogic server hands back its own complete URL, so none of the host, port or context
       // path assembly below applies; a null nodeInfo here throws a NullPointerException, since
       // the null check comes later.
       if(serverInfo != null && serverInfo.indexOf("WebLogic") > -1){ //$NON-NLS-1$
          String  webLogicNodeUrl = (String) nodeInfo.get("Url"); //$NON-NLS-1$
          return webLogicNodeUrl;
       }

       String contextPath = getContextPath(serverInfo);

       // Any missing input gives null rather than a partial URL; callers must handle a null node
       // URL.
       if (nodeInfo == null || nodeInfo.size() == 0 || contextPath == null)
       {
          if(oLog.isDebugEnabled())
          {
             oLog.debug("getNodeUrl returning null. serverInfo: " + serverInfo + " nodeInfo: " + nodeInfo); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          }
          return null;
       }

       String Url = null;
       // The map must hold "port" once it is non-empty; a missing port throws a
       // NullPointerException at the equals check below.
       String port = (String)nodeInfo.get("port"); //$NON-NLS-1$

       // default scheme to http when the connector does not report one
       String scheme = "http"; //$NON-NLS-1$
       if (nodeInfo.get("scheme") != null) { //$NON-NLS-1$
         scheme = (String)nodeInfo.get("scheme"); //$NON-NLS-1$
       }

       if( !port.equals("80") ) { //$NON-NLS-1$
          Url = StringUtils.concat(0, scheme, "://", getHostName(), ":", port, "/", contextPath, "/PRSOAPServlet");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
       }
       else{
        Url = StringUtils.concat(0, scheme, "://", getHostName(), "/", contextPath, "/PRSOAPServlet");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
       }

       return Url;
   }

   /**
    * This method retrieves the agent's hostname
    *
    * @return String hostname
    */
   public static String getHostName()
   {
      String hostName = null;
      try
      {
         // Resolves the local host each call; on failure the hostname stays null and the URL built
         // from it holds the text "null".
         InetAddress addr = InetAddress.getLocalHost();
         hostName = addr.getCanonicalHostName();
         oLog.debug("Hostname: " + hostName);
      }
      catch (UnknownHostException e)
      {
         oLog.warn("Exception in getting the hostname ",e);
      }
      catch(Exception e)
      {
         oLog.warn("Exception in getting the hostname ",e);
      }
      return hostName;
   }

   public static String getContextPath(String serverInfo)
   {
      // Null when the environment string is unset, which makes getNodeUrl return null.
      String contextPath = WebEnvironment.getInstance().getEnvironmentString("com.lanritec.web.app.context.path"); //$NON-NLS-1$

      if(contextPath == null) {
         oLog.warn("Exception in getting the NodeUrl ,contextPath is null");
      }
      else {
         /* On WebSphere the context path may carry a .war or .ear suffix, so strip it */
         if(serverInfo != null && serverInfo.indexOf("WebSphere") > -1) { //$NON-NLS-1$
            // The suffix is cut at its last occurrence, so "prweb.war" becomes "prweb"; the .war
            // cut runs first, so "app.ear.war" ends as "app".
            if(contextPath.indexOf(".war") > -1) {
               contextPath = contextPath.substring(0, contextPath.lastIndexOf(".war")); //$NON-NLS-1$
            }
            if(contextPath.indexOf(".ear") > -1) {
               contextPath = contextPath.substring(0, contextPath.lastIndexOf(".ear")); //$NON-NLS-1$
            }
         }
      }
      return contextPath;
   }
}
