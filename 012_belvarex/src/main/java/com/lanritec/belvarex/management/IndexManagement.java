/*
 * Management bean that exposes four index operations and reports a fixed name and version. Each
 * operation forwards by name, with no arguments, to the static method of the same name on
 * IndexManagementAPI and returns whatever invokeOperation yields.
 */
package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class IndexManagement extends MBeanHelper
{
  /**
   * Logging facility
   */
  private static final LogHelper oLog = new LogHelper(IndexManagement.class);
  public static final String COPYRIGHT =
    "Copyright (c) 2005  Example Corp.";
  public static final String VERSION = 
    ModuleVersion.register("$Id: IndexManagement.java,v 1.2 2006/05/25 16:29:41 userb Exp $");
  private static final String MBEANMAJORVERSION = "1";
  private static final String MBEANMINORVERSION = "0";
  private static final String CLASSNAME = "com.lanritec.belvarex.management.IndexManagementAPI";
  private static final String MBEANNAME = "IndexManagement";
  /**
   * Static, so setCategory changes the category seen by every instance.
   */
  private static String Category = "Administration";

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

  /**
   * The operation name must match the target method name in CLASSNAME; the null arguments mean no
   * parameters.
   */
  public String BuildBelvaRexIndex()
  {
    return invokeOperation(CLASSNAME, "BuildBelvaRexIndex", null, null);
  }

  public String BuildWorkIndex()
  {
    return invokeOperation(CLASSNAME, "BuildWorkIndex", null, null);
  }

  public String BuildDataIndex()
  {
    return invokeOperation(CLASSNAME, "BuildDataIndex", null, null);
  }

  public String OptimizeBelvaRexIndex()
  {
    return invokeOperation(CLASSNAME, "OptimizeBelvaRexIndex", null, null);
  }
}
