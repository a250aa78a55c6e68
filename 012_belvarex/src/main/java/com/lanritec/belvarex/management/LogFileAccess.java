package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * MBean front end that hands its operations to LogFileAccessAPI by class name.
 */
public class LogFileAccess extends MBeanHelper
{
   private static final LogHelper oLog =
     new LogHelper(LogFileAccess.class);

  public static final String COPYRIGHT = "Copyright (c) 2005  Example Software Inc.";
  public final static String VERSION =
      ModuleVersion.register("$Id: LogFileAccess.java,v 1.4 2006/05/25 16:29:40 asmith Exp $");

  // MBean version
  private static final String MBEANMAJORVERSION = "1";
  private static final String MBEANMINORVERSION = "0";

  // MBean constants
  private static final String CLASSNAME =
      "com.lanritec.belvarex.management.LogFileAccessAPI";
  private static final String MBEANNAME = "LogFileAccess";

  /**
   * The category is static, so setCategory changes it for every instance.
   */
  private static String Category = "Logging and Tracing";

  /**
   * Getter for property 'category'.
   * 
   * @return value for property 'category'.
   */
  public String getCategory()
  {
    return Category;
  }

  /**
   * Setter for property 'category'
   * 
   * @param aCategory (String)
   */
  public void setCategory(String aCategory)
  {
    Category = aCategory;
  }

  // External Methods

  /*
   * name - name of the MBean - MBeanName, the human name of the MBean to be displayed
   */
  public String getName()
  {
    return MBEANNAME;
  }
  /**
   * Getter for property 'majorVersion'.
   * 
   * @return value for property 'majorVersion'.
   */
  public String getMajorVersion()
  {
    return MBEANMAJORVERSION;
  }
  /**
   * Getter for property 'minorVersion'.
   * 
   * @return value for property 'minorVersion'.
   */
  public String getMinorVersion()
  {
    return MBEANMINORVERSION;
  }
  
  
  
  public String ListLogFiles()
  {
    // The null type and argument lists mean ListLogFiles takes no parameters; the operation name
    // must match the API method name.
    return invokeOperation(CLASSNAME, "ListLogFiles", null, null);
  }
  
 
}
