package com.lanritec.belvarex.priv.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class MBeanManagementWeblogic extends MBeanManagementAppServer
{
  public static final String  COPYRIGHT = "Copyright (c) 2005  Example Software Corp.";
  public static final String  VERSION = ModuleVersion.register("$Id: MBeanManagementWeblogic.java,v 1.8 2006/04/26 21:06:05 devuser1 Exp $");
  
  private static final LogHelper oLog = new LogHelper(MBeanManagementWeblogic.class);
  
  public static MBeanServer getMBeanServer(String principal, String credentials)
  {
    MBeanServer beanServer = null;

    try
    {
      // look up the runtime MBean server through JNDI
      InitialContext ctx = new InitialContext();
      // This is the first attempt. A NameNotFoundException switches to the MBeanHome path below.
      beanServer = (MBeanServer)ctx.lookup("java:comp/env/jmx/runtime");
      if (beanServer == null)
      {
        throw new Exception("Couldn't find MBeanServer JNDI value java:comp/env/jmx/runtime");
      }
    }
    catch (NameNotFoundException nnf)
    {
      // fall back to the MBeanHome lookup, done by reflection
      try
      {
        Object localHome = null;
        // Reflection keeps the class loadable without WebLogic on the classpath. Passing false
        // skips static initialisation of MBeanHome.
        Class home = Class.forName("weblogic.management.MBeanHome", false, MBeanManagementWeblogic.class.getClassLoader());
        Field jndiName = home.getField("LOCAL_JNDI_NAME");
        String jndiNameVal = (String)jndiName.get(home);
        Hashtable props = new Hashtable();
        // pass the principal and credentials to JNDI if both were supplied
        if (principal != null && credentials != null)
        {
          props.put("java.naming.security.principal", principal);
          props.put("java.naming.security.credentials", credentials);
        }
        InitialContext ctx = new InitialContext(props);
        localHome = ctx.lookup(jndiNameVal);
        Class mbh = localHome.getClass();
        Method homemeth = mbh.getMethod("getMBeanServer", null);
        // Each expected failure leaves beanServer null, so the caller moves on to the next app
        // server lookup.
        beanServer = (MBeanServer)homemeth.invoke(localHome, null);
      }
      catch (ClassNotFoundException cnf)
      {/*don't have this class*/}
      catch (NoSuchMethodException nsm)
      {/*don't have this method*/ }
      catch (NoSuchFieldException nff)
      {/*don't have this jndiname*/ }
      catch (NamingException nme)
      {/*Can't find the necessary jndi name*/ }
      catch (IllegalAccessException iae)
      {/*Can't access the jndi name field*/ }
      catch (InvocationTargetException ite)
      {/*getMBeanServer failed*/ }
    }
    catch (Exception e)
    {
      oLog.error("Unexpected exception getting MBean server: "+e.getMessage()); 
    }

    return(beanServer);
  }
}
