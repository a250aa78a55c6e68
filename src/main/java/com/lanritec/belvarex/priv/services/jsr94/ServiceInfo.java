package com.lanritec.belvarex.priv.services.jsr94;

import com.lanritec.belvarex.priv.LogHelper;

/**
 * Names the package, class and method of a service to be invoked.
 */
public class ServiceInfo implements java.io.Serializable {

  /**
   * Carries no behaviour; read only by code outside this class.
   */
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: ServiceInfo.java 0 2019-10-10 14:59:50Z - $");

  /**
   * Fixed so that serialized instances stay compatible while the field layout is unchanged.
   */
  static final long serialVersionUID = 1605070119251920000L;

  private String mPackageName;
  private String mClassName;
  private String mMethodName;

  /**
   * Static, so the logger is not part of the serialized state.
   */
  private static final LogHelper oLog = new LogHelper(ServiceInfo.class);

  /**
   * Constructor to create the ServiceInfo
   * 
   * @param aPackageName
   *          Name of package containing the service
   * @param aClassName
   *          Name of the service class
   * @param aMethodName
   *          Name of Method to be executed
   */
  public ServiceInfo(String aPackageName, String aClassName, String aMethodName) {

    if (oLog.isDebugEnabled())
      oLog.debug("ServiceInfo() -- Start of Constructor");

    // All three names must be non-null and non-empty; a half-filled instance is never built.
    if (aPackageName == null || aClassName == null || aMethodName == null || aPackageName.equals("") || aClassName.equals("") || aMethodName.equals("")) {
      oLog.error("ServiceInfo() - PackageName/Class Name/Method name Null/ Zero length string");
      throw new IllegalArgumentException("PackageName/Class Name/Method Name can not be null or can not be zero length strings");
    }

    mPackageName = aPackageName;
    mClassName = aClassName;
    mMethodName = aMethodName;

    if (oLog.isDebugEnabled())
      oLog.debug("ServiceInfo() -- End of Constructor");

  }

  /**
   * Set the name of the package containing the Service to be invoked
   * 
   * @param aPackageName
   *          Fully Qualified Name of the package
   * 
   */
  public void setPackageName(String aPackageName) {

    // Same rule as the constructor: null or "" is rejected and the old value is kept.
    if (aPackageName == null || aPackageName.equals("")) {
      oLog.error("setPackageName() - PackageName Null");
      throw new IllegalArgumentException("Package Name can not be null");
    }

    mPackageName = aPackageName;
  }

  /**
   * Gets the name of the package containing the Service to be invoked
   * 
   * @return The Fully Qualified Name of the package
   */
  public String getPackageName() {
    return mPackageName;
  }

  /**
   * Sets the name of the Service class to be invoked
   * 
   * @param aClassName
   *          The name of the class
   */
  public void setClassName(String aClassName) {
    // Null or "" is rejected before assignment, so the field never becomes empty through this
    // setter.
    if (aClassName == null || aClassName.equals("")) {
      oLog.error("setClassName() - ClassName Null");
      throw new IllegalArgumentException("Class Name can not be null");
    }

    mClassName = aClassName;
  }

  /**
   * Gets the name of the Service class to be invoked
   * 
   * @return The name of the class
   */
  public String getClassName() {
    return mClassName;
  }

  /**
   * Sets the name of the Service method to be invoked
   * 
   * @param aMethodName
   *          The name of the method
   */
  public void setMethodName(String aMethodName) {
    // Null or "" is rejected before assignment, so the field never becomes empty through this
    // setter.
    if (aMethodName == null || aMethodName.equals("")) {
      oLog.error("setMethodName() - methodName Null");
      throw new IllegalArgumentException("Method name can not be null");
    }

    mMethodName = aMethodName;
  }

  /**
   * Gets the name of the Service method to be invoked
   * 
   * @return The name of the method
   */
  public String getMethodName() {
    return mMethodName;
  }

}
