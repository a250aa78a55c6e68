package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 * MBean front end that passes logging level operations to LoggingLevelSettingsAPI by class name.
 */
public class LoggingLevelSettings extends MBeanHelper
{
   private static final LogHelper oLog =
     new LogHelper(LoggingLevelSettings.class);

  public static final String COPYRIGHT = "Copyright (c) 2006  Example Software Inc.";
  public final static String VERSION =
      ModuleVersion.register("$Id: LoggingLevelSettings.java,v 1.6 2006/05/25 16:29:40 asmith Exp $");

  // MBean version
  private static final String MBEANMAJORVERSION = "1";
  private static final String MBEANMINORVERSION = "0";

  // MBean constants
  private static final String CLASSNAME =
      "com.lanritec.belvarex.management.LoggingLevelSettingsAPI";
  private static final String MBEANNAME = "LoggingLevelSettings";

  /**
   * The category is static, so setCategory affects every instance.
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
  
  public String SetLevel(String aLoggerName, String aLevel)
  {
    // The types list and the values list must stay in the same order and be the same length,
    // giving one Class per argument.
    ArrayList types = new ArrayList();
    types.add(String.class);
    types.add(String.class);
    ArrayList obs = new ArrayList();
    obs.add(aLoggerName);
    obs.add(aLevel);
  
    // The operation name must match the method name on the API class.
    return invokeOperation(CLASSNAME, "SetLevel", types, obs);
  
  } 
  
  public String GetCurrentLevel(String aLoggerName)
  {
    
    ArrayList types = new ArrayList();
    types.add(String.class);
    ArrayList obs = new ArrayList();
    obs.add(aLoggerName);
    return invokeOperation(CLASSNAME, "GetCurrentLevel", types, obs);
  }
  public String GetLoggers()
  {
    return invokeOperation(CLASSNAME, "GetLoggers", null, null);
  }
  public String ResetAll()
  {
    return invokeOperation(CLASSNAME, "ResetAll", null, null);  
  } 
}
