/*
 * Obtains a WebLogic MBean server through JNDI in three ways: a fixed name for version 8, the
 * server's MBeanHome found by reflection with optional credentials, and the component-environment
 * name used by MBeanManagement. Each way catches its failures, logs them and returns null rather
 * than throwing.
 */
package com.lanritec.belvarex.priv.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.JNDIUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class MBeanManagementWeblogic extends MBeanManagementAppServer
{
   public static final String COPYRIGHT = "Copyright (c) 2005  Acme Software Ltd.";
   public static final String VERSION = ModuleVersion.register("$Id: MBeanManagementWeblogic.java 0 2019-10-10 14:59:46Z - $");
   private static final LogHelper oLog = new LogHelper(MBeanManagementWeblogic.class);

   /**
    * Gets the MBeanServer reference for Weblogic Version 8. The JndiName is hardcoded
    * here.
    *
    * @return MBeanServer object reference.
    */
   public static MBeanServer getMBeanServerFor8X() 
   {
      MBeanServer beanServer=null;

      try
      { 
         // Fixed JNDI name looked up through a default InitialContext.
         String jndiName = "weblogic.management.server";
         InitialContext ctx = new InitialContext();
         beanServer = (MBeanServer)ctx.lookup(jndiName);
      }
      catch(NamingException e){
         oLog.error("Error in getting lookup name for " + " the Weblogic 8 Mbean Server", e);
      }
      catch(SecurityException e){
         oLog.error("SecurityException in getting the Weblogic 8 Mbean Server", e);
      }
      catch(Exception e){
         // This catch-all logs only the message; the exception itself is not passed to the log.
         oLog.error("Error in getting " + " the Weblogic 8 Mbean Server");
      }
      return beanServer;
   }

   /**
    * The MBeanHome class is loaded by name without being initialized, so this class needs no
    * compile-time link to it. The JNDI name comes from that class's static LOCAL_JNDI_NAME field.
    * Credentials are added to the context only when both are non-null.
    */
   public static MBeanServer getMBeanServer(String principal,String credentials){
      MBeanServer beanServer=null;
      try {

         Object localHome = null;
         Class home = Class.forName("weblogic.management.MBeanHome", false, 
                            MBeanManagementWeblogic.class.getClassLoader());
         Field jndi = home.getField("LOCAL_JNDI_NAME");
         String jndiName = (String) jndi.get(home);
         Hashtable props = new Hashtable();
         if(principal != null && credentials != null){
            oLog.debug("Using supplied principal [" + principal + "] and the associated credential");
            props.put("java.naming.security.principal",principal);
            props.put("java.naming.security.credentials",credentials);
         }
         InitialContext ctx = new InitialContext(props);
         localHome = ctx.lookup(jndiName);

         Class mbh = localHome.getClass();
         // getMBeanServer is called by reflection on the object found in JNDI, with no arguments.
         Method homemeth = mbh.getMethod("getMBeanServer", (Class [])null);
         beanServer = (MBeanServer) homemeth.invoke(localHome, (Object [])null);

      }catch(Exception e){
         oLog.error("Unexpected exception getting MBean server", e);
      }
      return beanServer;
   }


   /**
    * MBeanManagement uses this lookup for WebLogic servers other than version 8. It reads the
    * server from the component environment through JNDIUtil's context.
    */
   public static MBeanServer getMBeanServer()
   {
      MBeanServer beanServer=null;
      try
      {
         Context ctx = JNDIUtil.getInitialContext();
         beanServer = (MBeanServer) ctx.lookup("java:comp/env/jmx/runtime");
         // A null lookup result is turned into an exception, so it is logged the same way as a
         // failed lookup and the method returns null.
         if(beanServer == null)
         {
            throw new Exception("Couldn't find MBeanServer JNDI value java:comp/env/jmx/runtime");
         }
      }catch(Exception e){
         oLog.error("Unexpected exception getting MBean server", e);
      } 
      return beanServer;
   }

}
