/*
 * Controls remote tracing watches through a management bean. Each method forwards its operation
 * name and CLASSNAME to the inherited invokeOperation and returns the resulting String. The five
 * query and bulk-removal operations pass null type and value lists. Add and Remove pass the user
 * name as a one-element value list paired with a one-element String.class type list. Category is a
 * static field shared by all instances and changed by setCategory.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 *
 * class RemoteTracing Management interface.
 *
 */

public class RemoteTracing extends MBeanHelper
{
  

  /* --------------------------------------------------------------------------
   * Static Fields
   * --------------------------------------------------------------------------
   */
  // trace logger
  private static final LogHelper oLog = new LogHelper(RemoteTracing.class);

  // register me
  private static final String VERSION = ModuleVersion.register("$Id: RemoteTracing.java 596 2009-10-05 15:57:42Z UserCharlie $");

  // major and minor version for MBean API
  private static final String MBEANMAJORVERSION = "1";
  private static final String MBEANMINORVERSION = "0";

  // my interface 
  private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.RemoteTracingAPI";
  
  // MBean display name
  private static final String MBEANNAME = "RemoteTracing";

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
    // Writes the static field, so the new category applies to every instance of this class.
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
  
  
  public String ShowAllWatchInfo()
  {
	 return invokeOperation(CLASSNAME,"ShowAllWatchInfo",null,null);
  }
 
  public String ShowWatchList()
  {
	 return invokeOperation(CLASSNAME,"ShowWatchList",null,null);
  }

  public String ShowRuleWatchList()
  {
	 return invokeOperation(CLASSNAME,"ShowRuleWatchList",null,null);
  }

  /**
   * Rule watches are cleared through their own operation name, separate from the RemoveAll
   * operation below.
   */
  public String RemoveAllRuleWatches()
  {
	 return invokeOperation(CLASSNAME,"RemoveAllRuleWatches",null,null);
  }

  public String RemoveAll()
  {
	 return invokeOperation(CLASSNAME,"RemoveAll",null,null);
  }

  
  public String Remove( String aUsername)
  {
    // Type and value lists each hold one entry, for the user name, at position 0; a null user name
    // is added to the list as is.
    ArrayList classes = new ArrayList();
    classes.add(String.class);
    
    ArrayList values = new ArrayList();
    values.add(aUsername);

    return invokeOperation(CLASSNAME,"Remove",classes,values);
  }

  public String Add(String aUsername)
  {
    ArrayList classes = new ArrayList();
    classes.add(String.class);
    
    ArrayList values = new ArrayList();
    values.add(aUsername);
    
    return invokeOperation(CLASSNAME,"Add",classes,values);
  }

}
