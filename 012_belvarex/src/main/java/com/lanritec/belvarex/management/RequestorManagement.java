/*
 * Exposes requestor administration as management-bean operations that each forward to a static
 * method of the same name in RequestorManagementAPI. The operations taking a requestor ID build
 * two parallel lists, one holding the parameter's type and one holding its value, and pass them
 * with the API class name and operation name to invokeOperation, returning its String result. The
 * name, category and version getters describe the bean. The category is a static field shared by
 * all instances. Class objects are resolved by name once and cached in static fields.
 */
package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

public class RequestorManagement extends MBeanHelper {

  /**
   * Built during class initialization; the class object is resolved by name through classForName
   * and cached in requestorManagementClass.
   */
  private static final LogHelper oLog = new LogHelper(
          (RequestorManagement.requestorManagementClass == null)
              ? RequestorManagement.requestorManagementClass = classForName(
                      "com.lanritec.belvarex.management.RequestorManagement")
          : RequestorManagement.requestorManagementClass);

  public static final String COPYRIGHT = "Copyright (c) 2005  Pegasystems Inc.";
  public static final String VERSION =
      ModuleVersion.register("$Id: RequestorManagement.java,v 1.16 2006/05/31 14:01:06 devuser1 Exp $");

  private static final String MBEANMAJORVERSION = "1";
  private static final String MBEANMINORVERSION = "0";
  private static final String CLASSNAME = "com.lanritec.belvarex.management.RequestorManagementAPI";
  private static final String MBEANNAME = "RequestorManagement";

  /**
   * Static, so calling setCategory on any instance changes what every instance reports; stays null
   * until something sets it.
   */
  private static String Category = null;
  
  @Override
  public String getCategory()                  { return Category; }

  public void setCategory(String aCategory)    { RequestorManagement.Category = aCategory; }

  public String getName()                      { return MBEANNAME; }

  public String getMajorVersion()              { return MBEANMAJORVERSION; }

  public String getMinorVersion()              { return MBEANMINORVERSION; }

  public RequestorManagement()                 { }

  public String RequestorList() {
    // The operation takes no parameters, so null is passed for both the type list and the value
    // list.
    return invokeOperation(CLASSNAME, "RequestorList", null, null);
  }

  public String StopRequestor(String reqId) {
    // The type list and value list are built in step, one entry each, describing the single String
    // parameter of the target operation.
    ArrayList types = new ArrayList();
    // String's class object is looked up on first use and reused afterwards through the static
    // stringClass field.
    types.add((stringClass == null)
        ? stringClass = classForName("java.lang.String")
        : stringClass);
    ArrayList obs = new ArrayList();
    obs.add(reqId);
    return invokeOperation(CLASSNAME, "StopRequestor", types, obs);
  }

  public String InterruptRequestor(String reqId) {
    ArrayList types = new ArrayList();
    types.add((stringClass == null)
        ? stringClass = classForName("java.lang.String")
        : stringClass);
    ArrayList obs = new ArrayList();
    obs.add(reqId);
    return invokeOperation(CLASSNAME, "InterruptRequestor", types, obs);
  }

  public String LockRequestor(String reqId) {
    ArrayList types = new ArrayList();
    types.add((stringClass == null)
        ? stringClass = classForName("java.lang.String")
        : stringClass);
    ArrayList obs = new ArrayList();
    obs.add(reqId);
    return invokeOperation(CLASSNAME, "LockRequestor", types, obs);
  }

  public String RequestorDetails(String reqId) {
    ArrayList types = new ArrayList();
    types.add((stringClass == null)
        ? stringClass = classForName("java.lang.String")
        : stringClass);
    ArrayList obs = new ArrayList();
    obs.add(reqId);
    return invokeOperation(CLASSNAME, "RequestorDetails", types, obs);
  }

  public String PerformanceDetails(String reqId) {
    ArrayList types = new ArrayList();
    types.add((stringClass == null)
        ? stringClass = classForName("java.lang.String")
        : stringClass);
    ArrayList obs = new ArrayList();
    obs.add(reqId);
    return invokeOperation(CLASSNAME, "PerformanceDetails", types, obs);
  }

  public String Clipboard(String reqId) {
    ArrayList types = new ArrayList();
    types.add((stringClass == null)
        ? stringClass = classForName("java.lang.String")
        : stringClass);
    ArrayList obs = new ArrayList();
    obs.add(reqId);
    return invokeOperation(CLASSNAME, "Clipboard", types, obs);
  }

  public String TracerURL(String reqId) {
    ArrayList types = new ArrayList();
    types.add((stringClass == null)
        ? stringClass = classForName("java.lang.String")
        : stringClass);
    ArrayList obs = new ArrayList();
    obs.add(reqId);
    return invokeOperation(CLASSNAME, "TracerURL", types, obs);
  }
  static Class requestorManagementClass;
  static Class stringClass;
  
  /**
   * Resolves a class by name and rethrows ClassNotFoundException as the unchecked
   * NoClassDefFoundError, so it can be called inside field initializers and conditional
   * expressions.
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
