/*
 * Builds the SOAP servlet URL of the current node from a map of connector details (port and
 * optional scheme), the local canonical host name and the configured web context path. getNodeUrl
 * first checks for one server family whose map already holds a finished URL; otherwise it asks
 * getContextPath, which trims archive suffixes for another server family, and getHostName, and
 * joins the parts. Each helper logs and returns null rather than throwing when its input is
 * unavailable.
 */
package com.lanritec.belvarex.priv.context.web;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

public class AppNodeInfoHelper
{
  public static final String VERSION = ModuleVersion.register("$Id: AppNodeInfoHelper.java 0 2019-10-10 14:59:42Z - $");
  private static final String COPYRIGHT = "Copyright (c) 2007  Pegasystems Inc.";
  public static final LogHelper oLog = new LogHelper(AppNodeInfoHelper.class);
  
  public AppNodeInfoHelper()
  {
  }

  public static String getNodeUrl(Map nodeInfo, String serverInfo)
  {
	  // For servers whose info contains this marker, the map already carries the full URL under
	  // SOAP_URL, so it is returned as is, with no context path or host lookup.
	  if(serverInfo!=null && serverInfo.indexOf("WebLogic")>-1 ){
		  String webLogicNodeUrl = (String)nodeInfo.get(AppServerNodeInfoConstants.SOAP_URL);
		  return webLogicNodeUrl;
	  }
	 String contextPath=getContextPath(serverInfo);
	 if(nodeInfo==null|| nodeInfo.size()==0|| contextPath==null){
		 if(oLog.isDebugEnabled()){
			 oLog.debug("getNodeUrl returning null. serverInfo: " + serverInfo + " nodeInfo: " + nodeInfo);
		 }
		 return null;
	 }
	 String Url=null;
   String port = (String)nodeInfo.get("port");
   String scheme = AppServerNodeInfoConstants.DEFAULT_SCHEME;
   if(nodeInfo.get("scheme")!=null){
	 scheme = (String)nodeInfo.get("scheme"); 
   }
	 if(!port.equals("80")){
		Url=StringUtils.concat(0, scheme, "://", getHostName(), ":", port, "/", contextPath, "/PRSOAPServlet");
	 }
	 else{
      	Url= StringUtils.concat(0, scheme, "://", getHostName(), "/", contextPath, "/PRSOAPServlet");
      }
     return Url;
  }
    
  public static String getHostName()
  {
        String hostName = null;
        // A failure to resolve the local host is logged and leaves the result null.
        try
        {
          InetAddress addr = InetAddress.getLocalHost();
          hostName = addr.getCanonicalHostName();
          oLog.debug("Hostname: " + hostName);
        }
        catch (UnknownHostException e)
        {
          oLog.warn("Exception in getting the hostname ", e);
        }
        catch (Exception e)
        {
          oLog.warn("Exception in getting the hostname ", e);
        }
        return hostName;
  }
  public static String getContextPath(String serverInfo) {
	  String contextPath=WebEnvironment.getInstance().getEnvironmentString("com.lanritec.web.app.context.path");
	  if(contextPath==null) {
	      oLog.warn("Exception in getting the NodeUrl ,contextPath is null");
	      return null;
	  }
	  if(serverInfo==null || !(serverInfo.indexOf("WebSphere")>-1)){
		  return contextPath;
	  }
	  else{
		  // Archive suffixes are cut from their last occurrence onward, .war before .ear, so a
		  // path such as prweb.war becomes prweb.
		  if(contextPath.indexOf(".war")>-1){
			  contextPath= contextPath.substring(0, contextPath.lastIndexOf(".war"));
		  }
		  if(contextPath.indexOf(".ear")>-1){
			  contextPath=contextPath.substring(0, contextPath.lastIndexOf(".ear"));
		  }
		  return contextPath;
	  }
  }
}
