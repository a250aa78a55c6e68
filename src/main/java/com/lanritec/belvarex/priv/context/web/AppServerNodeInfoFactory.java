/*
 * Picks the AppServerNodeInfo implementation from the server-info string, falling back to
 * GenericNodeInfo for null or unrecognised values.
 */
package com.lanritec.belvarex.priv.context.web;

import com.lanritec.belvarex.priv.ModuleVersion;

public class AppServerNodeInfoFactory
{
public static final String VERSION = ModuleVersion.register("$Id: AppServerNodeInfoFactory.java 0 2019-10-10 14:59:42Z - $");
private static final String COPYRIGHT = "Copyright (c) 2007  Pegasystems Inc.";
private AppServerNodeInfoFactory()
{
}

public static AppServerNodeInfo getAppserverNodeInfo(String serverInfo)
{
  // The longer marker must be tested first because it contains the shorter one tested next;
  // reversing the two checks would send those servers to WebSphereNodeInfo.
  if(serverInfo!=null && serverInfo.indexOf("WebSphere Liberty")!=-1){
  	return new WebSphereLibertyNodeInfo();
  }	

  if(serverInfo!=null && serverInfo.indexOf("WebSphere")!=-1){
    	return new WebSphereNodeInfo();
  }	
  if(serverInfo!=null && serverInfo.indexOf("WebLogic")!=-1){
    	return new WeblogicNodeInfo();
  }	
  return new GenericNodeInfo();
}
}
