/*
 * Works out an application server node name. The container type comes from a web environment
 * setting. For WebLogic and WebSphere, a lazily filled static table gives an MBean search key and
 * property names. These are queried through MBeanManagement, and the non-blank returned values are
 * joined with colons. Tomcat and JBoss, unknown or blank types, and any exception all yield null;
 * every case but Tomcat and JBoss logs a warning.
 */
package com.lanritec.belvarex.monitor.internal.context;

import com.lanritec.belvarex.monitor.external.context.IAppServerUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.web.WebEnvironment;
import com.lanritec.belvarex.priv.management.MBeanManagement;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.security.AccessControlException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings("unchecked")
public class AppServerUtil implements IAppServerUtil
{
  private static final String VERSION = ModuleVersion.register("$Id: AppServerUtil.java 69724 2013-09-24 19:19:02Z devuser $"); //$NON-NLS-1$
  private static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";
  private static final String WEBLOGIC_NODE_KEY = "WebLogic";
  private static final String WEBSPHERE_NODE_KEY = "WebSphere";
  private static final String WEBSPHERE_THREAD_POOL = "WebContainer";
  
  /**
   * Shared by all callers through the singleton and filled only on the first lookup that reaches
   * it.
   */
  private static Map mBeanInfoForNodeName = new HashMap();
  private static boolean mBeanInfoForNodeNameInitialized = false;

  private static final LogHelper oLog = new LogHelper (AppServerUtil.class);
  private static final IAppServerUtil gInstance = new AppServerUtil();

  public static final IAppServerUtil getInstance() 
  { 
    return gInstance; 
  }

  private AppServerUtil() 
  {
    // Singleton construction.
  }

  private void initializeMBeanInfoForNodeName() {
	  
	  // Each value must hold a search key, a colon, then comma-separated property names, because
	  // the lookup below splits at the first colon and then at commas.
	  mBeanInfoForNodeName.put(WEBLOGIC_NODE_KEY, StringUtils.concat(0, "ServerRuntime", ":", "ServerRuntime"));
	  mBeanInfoForNodeName.put(WEBSPHERE_NODE_KEY, StringUtils.concat(0, "name=" + WEBSPHERE_THREAD_POOL, ":", "process,node"));
	  mBeanInfoForNodeNameInitialized = true;
  }
  
  public String getAppServerNodeName()
  {
    try
    {
      // AccessControlException is a SecurityException, which is an Exception, so all three
      // handlers log the same warning and fall through to return null.
      return getAppServerNodeName ( WebEnvironment.getInstance().getEnvironmentString( "com.lanritec.web.servlet_container" ) );
    }
    catch(AccessControlException e)
    {
       oLog.warn("Could not obtain the App Server Node name.", e);
    }
    catch ( SecurityException se ) 
    {
       oLog.warn("Could not obtain the App Server Node name.", se);
    } 
    catch (Exception e)
    {
      oLog.warn("Could not obtain the App Server Node name.", e);
    } 

    return null;
  }

  private String getAppServerNodeName( String serverName ){
	  
	  if (serverName == null || "Unknown".equals(serverName) || serverName.trim().length() == 0) {
		  oLog.warn("Invalid Server name passed in the method getAppServerNodeName(): " + serverName);
		  return null;
	  }
	  
	  String mbeanNameSearchKey ;
	  String propertyNames ;
	  
	  // These containers return null before the table is touched and without a warning.
	  if ( "Tomcat".equals(serverName) || "JBoss".equals(serverName)) {
		  
		  // No node name lookup is done for these containers.
		  
		  return null;
	  }
	  
	  if (!mBeanInfoForNodeNameInitialized) 
	  {
		  initializeMBeanInfoForNodeName();
	  }
	  
	  String value = (String)mBeanInfoForNodeName.get(serverName);
	  
	  if (value == null) {
		  oLog.warn("getAppServerNodeName: mBeanInfoForNodeName failed for serverName: " + serverName);
		  return null;
	  }
	  
	  // For a value such as name=WebContainer:process,node this gives search key name=WebContainer
	  // and properties process and node.
	  int colonIndex = value.indexOf(":");
	  mbeanNameSearchKey = value.substring(0, colonIndex);
	  propertyNames = value.substring(colonIndex + 1);
	  
	  String[] propertyNamesArray = propertyNames.split(",");
	  
	  Map propsMap = MBeanManagement.queryMBean(mbeanNameSearchKey, propertyNamesArray);
	   
	  return generateNodeName(propsMap);
  }
  
  private String generateNodeName( Map propsMap ){
	  
	  if (propsMap == null || propsMap.isEmpty()) {
		  return null;
	  }
	  
	  StringBuilder buffer = new StringBuilder();
	  
	  Iterator itr = propsMap.keySet().iterator();
	  int count = 0;
	  
	  while(itr.hasNext())
	  {
	  	String value = (String)propsMap.get(itr.next());
	  	
	  	if (value != null && value.trim().length() != 0) {
	  		buffer.append(value);
	  		
	  		// Values are appended in the returned map's key iteration order, with a colon after
	  		// each except where count reaches size minus one; two values p1 and n1 give p1:n1.
	  		if (count != propsMap.size() - 1){
		  		buffer.append(":");
		  	}
	  		
	  		count++;
	  	}
	  }
	  
	   return buffer.toString();
  }
}
