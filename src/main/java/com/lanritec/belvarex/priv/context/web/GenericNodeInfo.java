/*
 * Reads the application server's HTTP connector port and scheme from the MBean server, and the
 * major garbage-collection count from the platform GC MBeans. getNodeInfo builds a map with "port"
 * and optionally "scheme" keys, which AppNodeInfoHelper.getNodeUrl turns into the SOAP URL. The
 * two static fields are shared by every instance: getNodeInfo stores the MBean server it fetches,
 * and getMajorGCCount reuses it or fetches it if getNodeInfo has not run yet. getMajorGCCount
 * looks up the VM vendor once, caches it, and uses it to choose which collector names count as
 * major.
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

/**
 * This class is used in getting the correct info about Tomcat or JBoss.
 *
 *
 */

public class GenericNodeInfo implements AppServerNodeInfo
{

/* =============================================================================================
 * Static members
 * ============================================================================================= */
   private static final String VERSION                                = ModuleVersion.register("$Id: GenericNodeInfo.java 69724 2013-09-24 19:19:02Z asmith $"); //$NON-NLS-1$
   private static final String COPYRIGHT                              = "Copyright (c) 2007  Example Corp."; //$NON-NLS-1$
   public static final LogHelper oLog = new LogHelper(GenericNodeInfo.class);

/* =============================================================================================
 * Member variable declarations. Do not make public.
 * ============================================================================================= */
   private static MBeanServer mbeanServer = null;
   /**
    * Null means the vendor has not been looked up yet; after one failed lookup it holds
    * "undefined", so later calls return null without trying again.
    */
   private static String vmVendor = null;
   /**
    * This method implements the nodeinfo for Tomcat
    */
   public Map getNodeInfo(String serverInfo)
   {

      String port                          = null;
      // If no connector reports an HTTP protocol, this map is returned empty, and getNodeUrl then
      // returns null because the map has no entries.
      Map nodeInfo                         = new HashMap();

      try
      {
         // The MBean server is fetched again on every call and stored in the shared static field,
         // so getMajorGCCount can use it afterwards.
         mbeanServer = MBeanManagementGeneric.getMBeanServer();
         //if mbeaserver is null nodeUrl cannot be retrieved. log warning.
         if( mbeanServer == null)
         {
            oLog.warn("Exception in getting the NodeURl,MBeanserver is null ");
            return null;
         }

         // For example, a serverInfo containing "JBoss" gives "*web:type=Connector,*", and any
         // other value, null included, matches Connector MBeans in every domain.
         String patternMatcher =  getLookpupName(serverInfo);
         ObjectName oname = new ObjectName(patternMatcher );
         // A null query expression keeps every MBean whose name matches the pattern.
         Set names = mbeanServer.queryNames(oname,null);
         Iterator objNameIterator = names.iterator();

         while(objNameIterator.hasNext())
         {
            ObjectName name                = (ObjectName)objNameIterator.next();

            // A protocol such as "HTTP/1.1" contains "HTTP" and is accepted, while a connector
            // whose protocol lacks that text is skipped. When several connectors match, each
            // overwrites "port", so the one reached last in set order wins.
            if(mbeanServer.getAttribute(name, "protocol")!= null && mbeanServer.getAttribute(name, "protocol").toString().indexOf("HTTP")!= -1)
            {
               port                           = mbeanServer.getAttribute(name, "port").toString(); //$NON-NLS-1$
               nodeInfo.put("port",port); //$NON-NLS-1$

               // The scheme is stored only when the connector reports one; otherwise getNodeUrl
               // falls back to "http".
               Object scheme = mbeanServer.getAttribute(name, "scheme");
               if(scheme != null) {
                 nodeInfo.put("scheme", scheme.toString());
               }
            }
         }
      }
      catch(MalformedObjectNameException e){
         oLog.warn("Invalid Object Name in getting the nodeinfo for SOAPUrl ",e);
         return null;
      }
      catch(MBeanException e){
         oLog.warn("Invalid Object Name in getting the nodeinfo for SOAPUrl ",e);
         return null;
      }
      catch(AttributeNotFoundException e){
         oLog.warn("Attribute Not found while getting the nodeinfo for SOAPUrl ",e);
         return null;
      }
      catch(InstanceNotFoundException e){
         oLog.warn("Attribute Instance Not found in getting the nodeinfo for SOAPUrl ",e);
         return null;
      }
      catch(SecurityException e){
         oLog.warn("Security exception in getting the nodeinfo for SOAPUrl ",e);
         return null;
      }
      catch(Exception e){
         oLog.warn("Exception in getting the nodeinfo for SOAPUrl ",e);
         return null;
      }
      return nodeInfo;
   }

   private String getLookpupName(String serverInfo)
   {
      if(serverInfo!= null && serverInfo.indexOf("JBoss")>-1)
      return "*web:type=Connector,*"; //$NON-NLS-1$
      else
         return "*:type=Connector,*";  //$NON-NLS-1$
   }


   /**
    * This method retrieves the count of major GC for Tomcat server
    * @return a collection garbage count value
    */
   public String getMajorGCCount()
   {
      // Covers the case where getNodeInfo has never run or found no server; the result may still
      // be null.
      mbeanServer = mbeanServer == null? MBeanManagementGeneric.getMBeanServer():mbeanServer;
      if ( vmVendor == null )  {
         getVMVendor();
         // A failed lookup leaves vmVendor null, so it is set to "undefined" here to mark the
         // failure and stop further lookups.
         vmVendor = vmVendor != null? vmVendor: "undefined"; //$NON-NLS-1$
      }
      //Do not attempt to retrieve if the name of the 'vendor' is undefined or couldn't be retrieved from the runtime info
      if( vmVendor.equalsIgnoreCase("undefined"))return null; //$NON-NLS-1$

      List collectorNames = null;
         String[] collectors = null;
         // The vendor string selects the list of collector names treated as major collectors. Any
         // vendor that matches neither list returns null, and no MBean query is made.
         if( vmVendor.indexOf("BEA Systems, Inc")!= -1)
         {
            collectors =  "Garbage collection optimized for throughput Old Collector,Static Old collector,Garbage collection optimized for short pausetimes Old Collector,Static Collector".split(",");
         }
         else if(vmVendor.indexOf("Sun Microsystems")!= -1)
         {
            collectors =  "MarkSweepCompact,PS MarkSweep,ConcurrentMarkSweep".split(","); //$NON-NLS-1$
         }
         else
         {
            return null;
         }
      collectorNames = Arrays.asList(collectors);

      String count    = getGcCollectionCount(collectorNames);
      return count;
   }

   /**
    * Returns the CollectionCount, as text, of the first GC MBean whose Name is in the list, or
    * null when none match or any error occurs. For example, a VM using "PS MarkSweep" returns that
    * collector's count.
    */
   private String getGcCollectionCount(List collectorNames)
   {
      try
      {
         ObjectName pattern = new ObjectName("java.lang:type=GarbageCollector,*"); //$NON-NLS-1$
         Set names = mbeanServer.queryNames(pattern,null);
         Iterator objNameIterator = names.iterator();
         while(objNameIterator.hasNext())
         {
            ObjectName name                = (ObjectName)objNameIterator.next();
            // The Name attribute must equal a list entry exactly; a partial match is not enough.
            if(collectorNames.contains(mbeanServer.getAttribute(name, "Name").toString()))
            {
               return mbeanServer.getAttribute(name, "CollectionCount").toString(); //$NON-NLS-1$
            }
         }
         return null;
      }
      catch(AttributeNotFoundException e){
         oLog.warn("Attribute Instance Not found in getting the major garbage collection count ",e);
         return null;
      }
      catch(InstanceNotFoundException e){
         oLog.warn("Instance Not found in getting the major garbage collection count ",e);
         return null;
      }
      catch(MBeanException e){
         oLog.warn("Invalid Object Name in getting the garbage collection count",e);
         return null;
      }
      catch(MalformedObjectNameException e){
         oLog.warn("Invalid Object Name in getting the garbage collection count",e);
         return null;
      }
      catch(AccessControlException e){
         oLog.warn("Access control exception in getting the major garbage collection count  ",e);
         return null;
      }
      catch(SecurityException e){
         oLog.warn("Security exception in getting the major garbage collection count ",e);
         return null;
      }
      catch(Exception e){
         oLog.warn("Exception in getting the major garbage collection count ",e);
         return null;
      }
   }

   /**
    * Reads the VM vendor from the Runtime MBean into vmVendor; leaves it unchanged on failure.
    */
   private void getVMVendor()
   {
      // With no MBean server, vmVendor stays null and getMajorGCCount then sets it to "undefined".
      if(mbeanServer == null)return;

      try
      {
         ObjectName runTime = new ObjectName("java.lang:type=Runtime");//$NON-NLS-1$
         // This is the only place vmVendor is assigned on success; every caught exception leaves
         // it unchanged.
         vmVendor = (String) mbeanServer.getAttribute(runTime,"VmVendor"); //$NON-NLS-1$
         return;
      }
      catch(MalformedObjectNameException e){
         oLog.warn("Invalid Object Name in getting the vmVendor",e);
      }
      catch(AttributeNotFoundException e){
         oLog.warn("Attribute Instance Not found in getting the vmVendor ",e);
      }
      catch(InstanceNotFoundException e){
         oLog.warn("Instance Not found in getting the vmVendor ",e);
      }
      catch(MBeanException e){
         oLog.warn("Invalid Object Name in getting the vmVendor",e);
      }
      catch(AccessControlException e){
         oLog.warn("Access control exception in getting the vmVendor ",e);
      }
      catch(SecurityException e){
         oLog.warn("Security exception in getting the vmVendor ",e);
      }
      catch(Exception e){
         oLog.warn("Exception in getting the vmVendor ",e);
      }


   }
}
