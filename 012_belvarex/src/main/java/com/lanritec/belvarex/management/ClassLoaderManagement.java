package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 * The ClassLoaderManagement class provides access to the management functionality for obtaining information about
 * ClassLoader Caches and reloading capabilites. APIs are available for obtaining information about the ClassLoader
 * Caches and reloading capabilities.
 */
public class ClassLoaderManagement extends com.lanritec.belvarex.management.MBeanHelper
{
  private static final LogHelper oLog = new LogHelper(ClassLoaderManagement.class);

  public static final String COPYRIGHT = "Copyright (c) 2005  " + "Example Corp.";

  public static final String VERSION = ModuleVersion.register("$Id: ClassLoaderManagement.java,v 1.9 2006/04/26 22:41:18 devuser2 Exp $");

  /**
   * Major version of the MBean
   */
  private static final String MBEANMAJORVERSION = "1";

  /**
   * Minor version of the MBean
   */
  private static final String MBEANMINORVERSION = "0";

  /**
   * The operation names passed below must match the static method names in this API class, because
   * they are invoked reflectively by name.
   */
  private static final String CLASSNAME = "com.lanritec.belvarex.management.ClassLoaderManagementAPI";

  private static final String MBEANNAME = "ClassLoaderManagement";

  /**
   * The category is static and is shared by every instance of this MBean.
   */
  private static String Category = "Advanced";

  public void setCategory ( String aCategory )
  {
    Category = aCategory;
  }

  public String getCategory ()
  {
    return Category;
  }

  public String getName ()
  {
    return MBEANNAME;
  }

  public String getMajorVersion ()
  {
    return MBEANMAJORVERSION;
  }

  public String getMinorVersion ()
  {
    return MBEANMINORVERSION;
  }

  /**
   * Reports cache and reload details about all the cached classes.
   * 
   * @return An output string containing an xml formatted report on the status of class loading.
   */
  public String ClassSummary ()
  {
    return invokeOperation(CLASSNAME, "ClassSummary", null, null);
  }

  /**
   * Reports details of cached and/or reloaded classes.
   * 
   * @return An output string containing an xml formatted report on the details of cached and/or reloaded classes.
   */
  public String ClassDetail ()
  {
    return invokeOperation(CLASSNAME, "ClassDetail", null, null);
  }

  /**
   * Forces a refresh of classes that are loaded from "Known" packages. 
   * 
   * @return An output string containing an xml formatted report.
   */
  public String RefreshKnownPackages ()
  {
    return invokeOperation(CLASSNAME, "RefreshKnownPackages", null, null);
  }

  /**
   * Forces a refresh of classes that are loaded from "External" jars.
   * 
   * @return An output string containing an xml formatted report.
   */
  public String RefreshExternalJars ()
  {
    return invokeOperation(CLASSNAME, "RefreshExternalJars", null, null);
  }

  /**
   * Forces a reload of all cached classes.
   * 
   * @return An output string containing an xml formatted report.
   */
  public String ReloadAll ()
  {
    return invokeOperation(CLASSNAME, "ReloadAll", null, null);
  }

  /**
   * Forces an invalidation of all cached classes.
   * 
   * @return An output string containing an xml formatted report.
   */
  public String InvalidateAll ()
  {
    return invokeOperation(CLASSNAME, "InvalidateAll", null, null);
  }

  /**
   * Reloads the class with the given id.
   * 
   * @return An output string containing an xml formatted report.
   */
  public String Reload ( String aId )
  {
    // The types list and the values list must be the same length and in the same order, because
    // together they select the String overload of the target method.
    ArrayList types = new ArrayList();
    types.add(String.class);
    ArrayList obs = new ArrayList();
    obs.add(aId);
    return invokeOperation(CLASSNAME, "Reload", types, obs);
  }

  /**
   * Removes the class with the given id from the cache.
   * 
   * @return An output string containing an xml formatted report.
   */
  public String RemoveFromCache ( String aId )
  {
    ArrayList types = new ArrayList();
    types.add(String.class);
    ArrayList obs = new ArrayList();
    obs.add(aId);
    return invokeOperation(CLASSNAME, "RemoveFromCache", types, obs);
  }
}
