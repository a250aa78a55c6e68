/*
 * Exposes a rule cache's management operations as methods of a bean whose name, major and minor
 * version and category are reported through getters. Every operation method returns the String
 * from the inherited invokeOperation, passing a fixed target class name, the operation name, and
 * parallel lists of argument types and values. Calls with no arguments pass null for both lists.
 * Class objects are looked up by name once and kept in static fields.
 */
package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

public class RuleCacheManagement extends MBeanHelper
{
  /**
   * The ternary looks the class up only while the static field is still null and stores the
   * result, so later lookups reuse it.
   */
  private static final LogHelper oLog = new LogHelper(RuleCacheManagement.ruleCacheManagementClass == null ? (ruleCacheManagementClass = classForName("com.lanritec.belvarex.management.RuleCacheManagement")) : RuleCacheManagement.ruleCacheManagementClass);
  public static final String COPYRIGHT="Copyright (c) 2005  Example Systems Inc.";
  public static final String VERSION=ModuleVersion.register("$Id: RuleCacheManagement.java,v 1.6 2006/11/15 22:33:20 builder Exp $");
  private static final String MBEANMAJORVERSION = "2";
  private static final String MBEANMINORVERSION = "0";
  private static final String MBEANNAME = "RuleCacheManagement";
  /**
   * Names a different class from this one; it is the target of every delegated operation.
   */
  private static final String CLASSNAME = "com.lanritec.belvarex.management.RuleCacheManagementAPI";
  /**
   * Static, so setCategory changes the value returned by getCategory on every instance.
   */
  private static String Category = "Advanced";
  
  public String getCategory() {
    return Category;
  }

  public void setCategory (String aCategory) {
    Category = aCategory;
  }

  public String getName()
  {
    return MBEANNAME;
  }

  public String getMajorVersion()
  {
    return "2";
  }

  public String getMinorVersion()
  {
    return "0";
  }

  public String Summary()
  {
    // Null type and value lists mark an operation that takes no arguments.
    return invokeOperation(CLASSNAME, "Summary", null, null );
  }
  

  public String UpdateCacheSizeEstimate()
  {
    return invokeOperation(CLASSNAME, "UpdateCacheSizeEstimate", null, null );
  }

  public String ClearCache()
  {
    return invokeOperation(CLASSNAME, "ClearCache", null, null );
  }

  public String EnableCache()
  {
    return invokeOperation(CLASSNAME, "EnableCache", null, null );
  }

  public String InstanceCacheReport()
  {
    return invokeOperation(CLASSNAME, "InstanceCacheReport", null, null );
  }

  public String RuleResolutionReport()
  {
    return invokeOperation(CLASSNAME, "RuleResolutionReport", null, null );
  }

  public String Detail(String aType, String aFilter)
  {
    // The type list and value list are parallel: entry i of types gives the parameter type of
    // entry i of obs, so both here hold two entries.
    ArrayList types = new ArrayList();
    types.add(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
    types.add(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
    ArrayList obs = new ArrayList();
    obs.add(aType);
    obs.add(aFilter);
    return invokeOperation(CLASSNAME, "Detail", types, obs);
  }

  public String RemoveFromCache(String aRuleType, String aRuleName)
  {
    ArrayList types = new ArrayList();
    types.add(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
    types.add(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
    ArrayList obs = new ArrayList();
    obs.add(aRuleType);
    obs.add(aRuleName);
    return invokeOperation(CLASSNAME, "RemoveFromCache", types, obs);
  }
  
  
  // Lazily resolved class references
  static Class ruleCacheManagementClass;

  static Class stringClass;

  /**
   * Turns the checked ClassNotFoundException into the unchecked NoClassDefFoundError, so field
   * initializers and methods can call this without a try block.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
