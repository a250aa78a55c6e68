/*
 * Reads runtime details of the local JVM through JMX: the port and scheme of the HTTP connector,
 * used to build node URLs, and the collection count of the old-generation garbage collector. Both
 * paths share a static MBeanServer obtained from MBeanManagementGeneric, and the GC path also
 * caches the JVM vendor in a static field, so this state persists across instances. getNodeInfo
 * queries connector MBeans by an object-name pattern chosen from serverInfo; getMajorGCCount picks
 * a list of collector names from the vendor and returns the first matching collector's count. JMX
 * failures are logged and turned into a null result.
 */
package com.lanritec.belvarex.priv.context.web;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.MBeanManagementGeneric;

import java.security.AccessControlException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class GenericNodeInfo implements AppServerNodeInfo
{
  public static final String VERSION = ModuleVersion.register("$Id: GenericNodeInfo.java 0 2019-10-10 14:59:42Z - $");
  private static final String COPYRIGHT = "Copyright (c) 2007  Pegasystems Inc.";
  public static final LogHelper oLog = new LogHelper(GenericNodeInfo.class);
  /**
   * Shared by all instances; getNodeInfo replaces it on every call, while getMajorGCCount fetches
   * it only when it is still null.
   */
  private static MBeanServer mbeanServer = null;
  /**
   * Cached vendor of the running JVM; set to undefined once a lookup fails, after which the lookup
   * is not retried and major GC counts stay null.
   */
  private static String vmVendor = null;
  
  public GenericNodeInfo()
  {
  }

  /**
   * Returns null when no MBeanServer is available or any query fails, and an empty map when no
   * connector reports an HTTP protocol.
   */
  public Map getNodeInfo(String serverInfo)
  {
    // collects the port and scheme of the HTTP connector
    String port = null;
    Map nodeInfo = new HashMap();
      try
      {
        mbeanServer = MBeanManagementGeneric.getMBeanServer();
        // MBeanServer not available
        if(mbeanServer == null)
        {
          oLog.warn("Exception in getting the NodeURl,MBeanserver is null ");
          return null;
        }
        String patternMatcher = getLookpupName(serverInfo);
        ObjectName oname = new ObjectName(patternMatcher);
        // A null query means every registered name matching the pattern is returned, and all of
        // them are scanned.
        Set names = (Set)mbeanServer.queryNames(oname, null);
        Iterator objNameIterator = names.iterator();
        while(objNameIterator.hasNext())
        {
          ObjectName name = (ObjectName)objNameIterator.next();
          // The protocol is matched by substring, so a value such as HTTP/1.1 counts; if several
          // HTTP connectors match, each overwrites port and scheme, so the last one visited wins,
          // and set iteration order is unspecified.
          if(mbeanServer.getAttribute(name, AppServerNodeInfoConstants.PROTOCOL) != null
                  && mbeanServer.getAttribute(name, AppServerNodeInfoConstants.PROTOCOL).toString().indexOf(AppServerNodeInfoConstants.HTTP_PROTOCOL) != -1)
          {
              port = mbeanServer.getAttribute(name, AppServerNodeInfoConstants.PORTATTRIBUTE).toString();
              nodeInfo.put("port", port);
              Object scheme = mbeanServer.getAttribute(name, AppServerNodeInfoConstants.SCHEME);
              // The scheme entry is added only when the connector exposes one; getNodeUrl then
              // falls back to DEFAULT_SCHEME.
              if(scheme!=null){
            	  nodeInfo.put(AppServerNodeInfoConstants.SCHEME, scheme.toString());
              }
          }
        }
        return nodeInfo;
      }
      catch(MalformedObjectNameException e)
      {
          oLog.warn("Invalid Object Name in getting the nodeinfo for SOAPUrl ", e);
          return null;
      }
      catch(MBeanException e)
      {
          oLog.warn("Invalid Object Name in getting the nodeinfo for SOAPUrl ", e);
          return null;
      }
      catch(AttributeNotFoundException e)
      {
          oLog.warn("Attribute Not found while getting the nodeinfo for SOAPUrl ", e);
          return null;
      }
      catch(InstanceNotFoundException e)
      {
          oLog.warn("Attribute Instance Not found in getting the nodeinfo for SOAPUrl ", e);
          return null;
      }
      catch(SecurityException e)
      {
          oLog.warn("Security exception in getting the nodeinfo for SOAPUrl ", e);
          return null;
      }
      catch(Exception e)
      {
          oLog.warn("Exception in getting the nodeinfo for SOAPUrl ", e);
          return null;
      }

  }

  /**
   * Connector MBeans are looked up under a different pattern when serverInfo contains
   * JBOSS_APPSERVER; every other server, including a null serverInfo, uses the generic connector
   * pattern.
   */
  private String getLookpupName(String serverInfo)
  {
      if(serverInfo != null && serverInfo.indexOf(AppServerNodeInfoConstants.JBOSS_APPSERVER) > -1)
        return AppServerNodeInfoConstants.PORTJBOSSMATCHER;
      else
        return AppServerNodeInfoConstants.PORTTOMCATMATCHER;
  }
  /*
   *  Returns the Collection Count of Mark Sweep GC
   */
  public String getMajorGCCount()
  {
    // The server is shared with getNodeInfo and fetched here only if it is still null, so that
    // getVMVendor below has something to query.
    mbeanServer = mbeanServer==null ? MBeanManagementGeneric.getMBeanServer() : mbeanServer;
    if(vmVendor == null){
    	// getVMVendor writes the static field instead of returning a value; a null result becomes
    	// the sentinel undefined, so the lookup is not repeated on later calls.
    	getVMVendor();
    	vmVendor = vmVendor!=null ? vmVendor : "undefined";
    }
    if(vmVendor.equalsIgnoreCase("undefined")){
		   return null;
	}
    String collectors[] = null;
    List collectorNames = null; 
    // The vendor string, matched by substring, decides which comma-separated list of
    // old-generation collector names applies; an unrecognised vendor yields null.
    if(vmVendor.indexOf(AppServerNodeInfoConstants.JVM_JROCKIT) != -1){
    	collectors = AppServerNodeInfoConstants.JROCKIT_GCCOLLECTORNAMES.split(",");
    }
    else if(vmVendor.indexOf(AppServerNodeInfoConstants.JVM_SUN) != -1){
    	collectors = AppServerNodeInfoConstants.SUN_GCCOLLECTORNAMES.split(",");
    }
    else{
    	return null;
    }
    collectorNames =  Arrays.asList(collectors); 
    String count = getGcCollectionCount(collectorNames);
    return count;
 }

  /**
   * Scans every GarbageCollector MBean and returns, as a string, the CollectionCount of the first
   * one whose Name is in collectorNames; returns null if none matches or a JMX call fails.
   */
  private String getGcCollectionCount(List collectorNames){
		   try
		   {
			ObjectName pattern = new ObjectName(AppServerNodeInfoConstants.GC_MBEANPATTERN);
		   	Set names = (Set)mbeanServer.queryNames(pattern, null);
		   	Iterator objNameIterator = names.iterator();
		   	while(objNameIterator.hasNext()){
		   		ObjectName name = (ObjectName)objNameIterator.next();
		   		if(!collectorNames.contains(mbeanServer.getAttribute(name, AppServerNodeInfoConstants.GC_COLLECTORNAME).toString())){
		   			continue;
		   		}
		   		return mbeanServer.getAttribute(name, AppServerNodeInfoConstants.GC_COLLECTIONCOUNT).toString();
              }
		   	return null;
		   } 
           catch (AttributeNotFoundException e) 
           {
               oLog.warn("Attribute Instance Not found in getting the major garbage collection count ", e);
			   return null;
           } 
           catch (InstanceNotFoundException e)
           {
                oLog.warn("Instance Not found in getting the major garbage collection count ", e);
				return null;
           } 
           catch (MBeanException e) 
           {
              oLog.warn("Invalid Object Name in getting the garbage collection count",e);
			  return null;
           } 
           catch (MalformedObjectNameException e)
           {
              oLog.warn("Invalid Object Name in getting the garbage collection count",e);
			  return null;
           }
            catch (AccessControlException e)
            {
                oLog.warn("Access control exception in getting the major garbage collection count  ", e);
				return null;
            }
          catch (SecurityException e)
          {
                oLog.warn("Security exception in getting the major garbage collection count ", e);
                return null;
          }
          catch (Exception e)
          {
                oLog.warn("Exception in getting the major garbage collection count ", e);
                return null;
            }
	   }
  private void getVMVendor(){
	  // Without a server there is nothing to query; vmVendor stays null and the caller then
	  // substitutes undefined.
	  if(mbeanServer == null){
		  return;
	  }
	  try
	   {
		  ObjectName runTime = new ObjectName(AppServerNodeInfoConstants.RUNTIME_MBEANPATTERN);
		  // Reads VmVendor from the runtime MBean; each failure below is only logged and leaves
		  // vmVendor unchanged.
		  vmVendor = (String)mbeanServer.getAttribute(runTime, AppServerNodeInfoConstants.VM_VENDOR);
		   
	   }
	  catch (MalformedObjectNameException e)
       {
           oLog.warn("Invalid Object Name in getting the vmVendor",e);
       }
	   catch (AttributeNotFoundException e) 
       {
           oLog.warn("Attribute Instance Not found in getting the vmVendor ", e);
       } 
       catch (InstanceNotFoundException e)
       {
            oLog.warn("Instance Not found in getting the vmVendor ", e);
       } 
       catch (MBeanException e) 
       {
          oLog.warn("Invalid Object Name in getting the vmVendor",e);
       } 
       catch (AccessControlException e)
        {
            oLog.warn("Access control exception in getting the vmVendor ", e);
        }
      catch (SecurityException e)
      {
            oLog.warn("Security exception in getting the vmVendor ", e);
      }
      catch (Exception e)
      {
            oLog.warn("Exception in getting the vmVendor ", e);
      }
  }
}
