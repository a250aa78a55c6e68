/*
 * Reports this server node's HTTP port by reading the Port attribute of the default HTTP endpoint
 * MBean. getNodeInfo fetches the MBean server through MBeanManagementGeneric on each call, stores
 * it in a field, queries an exact object name and fills a map. Every failure logs a warning and
 * yields null. No GC count is reported.
 */
package com.lanritec.belvarex.priv.context.web;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.MBeanManagementGeneric;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class WebSphereLibertyNodeInfo implements AppServerNodeInfo
{
	public static final String VERSION = ModuleVersion.register("$Id: WebSphereLibertyNodeInfo.java 0 2019-10-10 14:59:42Z - $"); //$NON-NLS-1$

	private static final String COPYRIGHT = "Copyright (c) 2015  Pegasystems Inc."; //$NON-NLS-1$
	  
	  /**
	   * Fields for Debugging purposes
	   */
	public static final LogHelper oLog = new LogHelper(WebSphereLibertyNodeInfo.class);
	/**
	 * Overwritten on every getNodeInfo call and read only inside that call.
	 */
	private MBeanServer mbeanServer;
	
	/**
	 * Get the node information from the default HTTP endpoint
	 * @param serverInfo not used
	 * @return Map with Port Number, or null on failure
	 */
	@Override
	public Map getNodeInfo(String serverInfo)
	{
		
	    String port = null;
	    
	    // Returned empty when no bean matches, otherwise holding only the key "port" with the port
	    // as a string.
	    Map nodeInfo = new HashMap<String,String>();
		try{
		  final Map nodeInfof = nodeInfo;
		  
		  mbeanServer = MBeanManagementGeneric.getMBeanServer();
		 
		  // Returning null here, rather than an empty map, lets callers tell a missing MBean
		  // server from a missing endpoint.
		  if (mbeanServer == null)
			{
				oLog.warn("Exception in getting the NodeURl,MBeanserver is null "); //$NON-NLS-1$
				return null;
			}
		  // The name has no wildcards, so the query matches the single endpoint bean or nothing.
		  String patternMatcher = "WebSphere:feature=channelfw,type=endpoint,name=defaultHttpEndpoint";		//$NON-NLS-1$
		
		  ObjectName oname = new ObjectName(patternMatcher);
		  Set names = mbeanServer.queryNames(oname,null);
		  Iterator objNameIterator = names.iterator();
		  while(objNameIterator.hasNext())
		  {
			  ObjectName name =(ObjectName)objNameIterator.next();
			  // Each match writes the same key, so the last one wins; a null Port value makes
			  // toString throw, and the final catch then returns null.
			  port =  mbeanServer.getAttribute(name, "Port").toString();
			  nodeInfof.put("port", port); //$NON-NLS-1$
		  }	
		  
		  return nodeInfof;
		  
		}
		catch(MalformedObjectNameException e){
				oLog.warn("Invalid Object Name in getting the nodeinfo for SOAPUrl ",e); //$NON-NLS-1$
				return null;	
		}
		catch(MBeanException e){
			oLog.warn("Invalid Object Name in getting the nodeinfo for SOAPUrl ",e); //$NON-NLS-1$
			return null;
		}
		catch(AttributeNotFoundException e){
			oLog.warn("Attribute Not found while getting the nodeinfo for SOAPUrl ",e); //$NON-NLS-1$
			return null;
		}
		catch(InstanceNotFoundException e){
			oLog.warn("Attribute Instance Not found in getting the nodeinfo for SOAPUrl ",e); //$NON-NLS-1$
			return null;
		}
		catch(SecurityException e){
			oLog.warn("Security exception in getting the nodeinfo for SOAPUrl ",e); //$NON-NLS-1$
			return null;
		}
		catch(Exception e){
			oLog.warn("Exception in getting the nodeinfo for SOAPUrl ",e); //$NON-NLS-1$
			return null;
		}		
	}
	
	/**
	 * Returns the MajorGC Count. This method is not implemented for WebSphere Liberty
	 */
	@Override
	public String getMajorGCCount()
	{
		// Callers must treat null as no count available.
		return null;
	}		
}
