/*
 * Exposes requestor-pool administration as a management bean with two operations, Status and
 * Clear. Both are forwarded to invokeOperation with the RequestorPoolsAPI class name, and that
 * call's String result is returned. Clear passes its package name as a single String-typed
 * argument. The category is a static field shared by all instances and starts as "Administration".
 */
package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

public class RequestorPools extends MBeanHelper {

  private static final LogHelper oLog = new LogHelper(
          (RequestorPools.requestorPoolsClass == null)
              ? RequestorPools.requestorPoolsClass = classForName(
                      "com.lanritec.belvarex.management.RequestorPools")
          : RequestorPools.requestorPoolsClass);

  public static final String COPYRIGHT = "Copyright (c) 2005  Pegasystems Inc.";
  public static final String VERSION =
      ModuleVersion.register("$Id: RequestorPools.java,v 1.6 2006/05/25 21:45:41 devuser2 Exp $");

  private static final String MBEANMAJORVERSION = "1";
  private static final String MBEANMINORVERSION = "0";
  private static final String CLASSNAME = "com.lanritec.belvarex.management.RequestorPoolsAPI";
  private static final String MBEANNAME = "RequestorPools";

  /**
   * Static, so setCategory on one instance changes the category reported by every instance.
   */
  private static String Category = "Administration";
  
  @Override
  public String getCategory()                  { return Category; }

  public void setCategory(String aCategory)    { RequestorPools.Category = aCategory; }

  public String getName()                      { return MBEANNAME; }

  public String getMajorVersion()              { return MBEANMAJORVERSION; }

  public String getMinorVersion()              { return MBEANMINORVERSION; }

  public RequestorPools()                      { }

  public String Status() {
    // Status takes no parameters, so null is passed for both the type list and the value list.
    return invokeOperation(CLASSNAME, "Status", null, null);
  }

  public String Clear(String aPackageName) {
    ArrayList types = new ArrayList();
    // The single parameter is described by String's class object, which is resolved on first use
    // and cached in stringClass, paired with aPackageName in the value list.
    types.add((stringClass == null)
        ? stringClass = classForName("java.lang.String")
        : stringClass);
    ArrayList obs = new ArrayList();
    obs.add(aPackageName);
    return invokeOperation(CLASSNAME, "Clear", types, obs);
  }
  static Class requestorPoolsClass;
  static Class stringClass;
  
  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError so lookups can be written
   * inline in field initializers and expressions.
   */
  static Class classForName(String paramName)
  {
    try
    {
      return Class.forName(paramName);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
