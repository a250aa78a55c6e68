package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 *
 * class PulseStatus Management interface.
 *
 */

public class PulseStatus extends MBeanHelper
{
  

  /* --------------------------------------------------------------------------
   * Static Fields
   * --------------------------------------------------------------------------
   */
  // trace logger
  private static final LogHelper oLog = new LogHelper(PulseStatus.class);

  // register me
  private static final String VERSION = ModuleVersion.register("$Id: PulseStatus.java 92756 2014-06-10 09:49:58Z UserAlpha $");

  // major and minor version for MBean API
  private static final String MBEANMAJORVERSION = "2";
  private static final String MBEANMINORVERSION = "0";

  // my interface 
  private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.PulseStatusAPI";
  
  // MBean display name
  private static final String MBEANNAME = "PulseStatus";

  // MBean category
  private static String Category = "Administration";

  /* --------------------------------------------------------------------------
   * Instance Methods
   * --------------------------------------------------------------------------
   */

  public String getCategory()
  {
    return Category;
  }

  /**
   * Category is static, so setting it on one instance changes the category reported by every
   * PulseStatus instance.
   */
  public void setCategory(String aCategory)
  {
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
  
  

  /**
   * Runs the operation with null type and value lists, so the no-argument form is the one invoked.
   */
  public String PulseActivity()
  {
	 return invokeOperation(CLASSNAME,"PulseActivity",null,null);
  }

  /**
   * The operation is resolved by name plus argument types, so this overload passes the type as the
   * string "java.lang.String" where the no-argument form passes null lists.
   */
  public String PulseActivity(String aTenantName)
  {
    	  // The types list and values list are matched by position and must stay the same length
    	  // and order.
    	  ArrayList classes = new ArrayList();
	      classes.add("java.lang.String");
	      ArrayList values = new ArrayList();
	      values.add(aTenantName);
	
	    return invokeOperation(CLASSNAME,"PulseActivity",classes,values);
  }

  }
