/*
 * Manages remote log destinations through a management bean. Each method forwards to the inherited
 * invokeOperation under its own operation name, with CLASSNAME naming the target interface, and
 * returns the String it yields. Listing and removing all send null type and value lists. Add and
 * Remove send one String.class entry per argument, alongside the values in the same order.
 * Category lives in a static field, so setting it on one instance affects all.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 *
 * class RemoteLogging Management interface.
 *
 */

public class RemoteLogging extends MBeanHelper
{
  

  /* --------------------------------------------------------------------------
   * Static Fields
   * --------------------------------------------------------------------------
   */
  // trace logger
  private static final LogHelper oLog = new LogHelper(RemoteLogging.class);

  // register me
  private static final String VERSION = ModuleVersion.register("$Id: RemoteLogging.java 596 2009-10-05 15:57:42Z UserCharlie $");

  // major and minor version for MBean API
  private static final String MBEANMAJORVERSION = "1";
  private static final String MBEANMINORVERSION = "0";

  // my interface 
  private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.RemoteLoggingAPI";
  
  // MBean display name
  private static final String MBEANNAME = "RemoteLogging";

  // MBean category
  private static String Category = "Logging and Tracing";

  /* --------------------------------------------------------------------------
   * Instance Methods
   * --------------------------------------------------------------------------
   */

  public String getCategory()
  {
    return Category;
  }

  public void setCategory(String aCategory)
  {
    // Writes the shared static field, so the category reported by every RemoteLogging instance
    // changes at once.
    Category = aCategory;
  }

  
  /**
   * Gets the MBean name
   */
  public String getName()
  {
    return MBEANNAME;
  }

  /**
   * Gets the major version of the MBean.
   */
  public String getMajorVersion()
  {
    return MBEANMAJORVERSION;
  }

  /**
   * Gets the minor version of the MBean.
   */
  public String getMinorVersion()
  {
    return MBEANMINORVERSION;
  }
  
  
  public String ListRemoteLoggers()
  {
	 return invokeOperation(CLASSNAME,"ListRemoteLoggers",null,null);
  }
 
  
  public String RemoveAll()
  {
	 return invokeOperation(CLASSNAME,"RemoveAll",null,null);
  }

  
  public String Remove(String aHost,String aPort)
  {
    // The two String.class entries line up with host, then port, in the value list; the adds to
    // both lists follow the same order.
    ArrayList classes = new ArrayList();
    classes.add(String.class);
    classes.add(String.class);
    
    ArrayList values = new ArrayList();
    values.add(aHost);
    values.add(aPort);

    return invokeOperation(CLASSNAME,"Remove",classes,values);
  }

 public String Add(String aHost, String aPort, String aFilter)
  {
    // Three type entries match host, port and filter in that order. The port travels as a String,
    // so no number parsing happens here.
    ArrayList classes = new ArrayList();
    classes.add(String.class);
    classes.add(String.class);
    classes.add(String.class);
    
    ArrayList values = new ArrayList();
    values.add(aHost);
    values.add(aPort);
    values.add(aFilter);
    
    
    return invokeOperation(CLASSNAME,"Add",classes,values);
    
  }


}
