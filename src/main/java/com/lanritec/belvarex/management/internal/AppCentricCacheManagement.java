/*
 * Exposes application cache operations as a management bean. Each public operation forwards by
 * name to the class named in CLASSNAME through the inherited invokeOperation and returns its
 * String result unchanged. Operations that take a rule name or report type build two parallel
 * lists, one of parameter types and one of argument values, and their positions must line up.
 * Operations without arguments pass null for both lists. The name, version and category getters
 * describe the bean itself, and the category lives in a static field that every instance shares.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

public class AppCentricCacheManagement extends MBeanHelper
{
  // logging info
  private static final LogHelper oLog = new LogHelper(AppCentricCacheManagement.class);
  
  /**
   * Fully qualified name of the class that receives every forwarded operation in this bean; each
   * method passes it as the first argument to invokeOperation.
   */
  private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.AppCentricCacheManagementAPI";

  /**
   * Registered with ModuleVersion while the class initializes, so this runs once per class load,
   * before any instance method can be called.
   */
  private static final String VERSION = ModuleVersion.register("$Id: AppCentricCacheManagement.java 48949 2013-03-13 19:43:21Z DevUserA $");
  private static final String MBEANMAJORVERSION="1";
  private static final String MBEANMINORVERSION="0";
  private static final String MBEANNAME = "AppCentricCacheManagement";
  
  /**
   * Static and not final, so there is one value for the whole class: calling setCategory on any
   * instance changes what getCategory returns on all of them.
   */
  private static String Category = "Advanced";
  
  public String getCategory()
  {
    return Category;
  }

  public void setCategory(String aCategory)
  {
    Category = aCategory;
  }

  public String getName()
  {
    return MBEANNAME;
  }
  public String getMajorVersion()
  {
    return MBEANMAJORVERSION;
  }
  public String getMinorVersion()
  {
    return MBEANMINORVERSION;
  }
 
  public String Summary()
  {
    return invokeOperation(CLASSNAME,"Summary",null,null);
  }
  
  public String AssemblerInfo()
  {
    return invokeOperation(CLASSNAME,"AssemblerInfo",null,null);
  }
  
  public String Detail(String aRule)
  {
    // The types list holds Class objects, here String.class, at the same index as the matching
    // value in lObs. A new parameter must be added to both lists in the same order, or types and
    // values fall out of step.
    ArrayList lTypes = new ArrayList();
    lTypes.add(String.class);
    ArrayList<Object> lObs = new ArrayList<Object>();
    lObs.add(aRule);
    return invokeOperation(CLASSNAME,"Detail",lTypes,lObs);
  }
  
  public String GenerateReport(String aReportType)
  {

    ArrayList lTypes = new ArrayList();
    lTypes.add(String.class);
    ArrayList<Object> lObs = new ArrayList<Object>();
    lObs.add(aReportType);
    return invokeOperation(CLASSNAME,"GenerateReport",lTypes,lObs);
  }
  
  public String GenerateACEntriesDatabaseReport(String rulename)
  {
    ArrayList lTypes = new ArrayList();
    lTypes.add(String.class);
    ArrayList<Object> lObs = new ArrayList<Object>();
    lObs.add(rulename);
    return invokeOperation(CLASSNAME,"GenerateACEntriesDatabaseReport",lTypes,lObs);
  }
  
  public String GenerateACDependenciesDatabaseReport(String rulename)
  {
    ArrayList lTypes = new ArrayList();
    lTypes.add(String.class);
    ArrayList<Object> lObs = new ArrayList<Object>();
    lObs.add(rulename);
    return invokeOperation(CLASSNAME,"GenerateACDependenciesDatabaseReport",lTypes,lObs);
  }
  

  public String GenerateACShortcutsDatabaseReport(String rulename)
  {
    ArrayList lTypes = new ArrayList();
    lTypes.add(String.class);
    ArrayList<Object> lObs = new ArrayList<Object>();
    lObs.add(rulename);
    return invokeOperation(CLASSNAME,"GenerateACShortcutsDatabaseReport",lTypes,lObs);
  }
 
  public String GenerateNameIndexReport()
  {

    // The operation takes no arguments, so both lists are passed as null, as in the other
    // parameterless operations in this class.
    return invokeOperation(CLASSNAME,"GenerateNameIndexReport",null,null);
  }
  
  public String GenerateRuleIndexReport()
  {

    return invokeOperation(CLASSNAME,"GenerateRuleIndexReport",null,null);
  }
  
  public String GenerateRuleInvalidationbyCostReport()
  {

    return invokeOperation(CLASSNAME,"GenerateRuleInvalidationbyCostReport",null,null);
  }
  
  public String GenerateRuleInvalidationbyReasonReport()
  {

    return invokeOperation(CLASSNAME,"GenerateRuleInvalidationbyReasonReport",null,null);
  }
  
  public String GenerateAssembledClassesReport()
  {
    return invokeOperation(CLASSNAME,"GenerateAssembledClassesReport",null,null);
  }
  
  public String RemoveFromCache(String aRule)
  {
    ArrayList lTypes = new ArrayList();
    lTypes.add(String.class);
    ArrayList<Object> lObs = new ArrayList<Object>();
    lObs.add(aRule);
    // The operation name string is the only link to the target's operation, so it must match that
    // name exactly, including case.
    return invokeOperation(CLASSNAME,"RemoveFromCache",lTypes,lObs);
  }

  public String PrunedDetail()
  {
    return invokeOperation(CLASSNAME,"PrunedDetail",null,null);
  }
  
  public String ClearMemoryCache()
  {
    return invokeOperation(CLASSNAME,"ClearMemoryCache",null,null);
  }
}
