/*
 * Base for the per-server lookups; this static getMBeanServer returns null, and subclasses declare
 * their own static method, which hides this one.
 */
package com.lanritec.belvarex.priv.management;

import com.lanritec.belvarex.priv.ModuleVersion;

import javax.management.MBeanServer;

public abstract class MBeanManagementAppServer
{
   public static final String COPYRIGHT = "Copyright (c) 2005  Acme Software Ltd.";
   public static final String VERSION = ModuleVersion.register("$Id: MBeanManagementAppServer.java 0 2019-10-10 14:59:46Z - $");

   public static MBeanServer getMBeanServer()
   {
      return null;
   }

}
