/*
 * Exposes class loader operations as a management bean. Summaries, detail, rebuilds, refreshes,
 * reloads and invalidation are each forwarded by operation name to the class named in CLASSNAME
 * through the inherited invokeOperation. The String that comes back is returned unchanged. Reload
 * and RemoveFromCache each send one String ID, as one type in one list and one value in another.
 * Every other operation passes null lists.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

public class ClassLoaderManagement extends MBeanHelper
{
  // logging info
  private static final LogHelper oLog = new LogHelper(ClassLoaderManagement.class);
  
  private static final String VERSION = ModuleVersion.register("$Id: ClassLoaderManagement.java 36724 2012-10-16 13:00:30Z dev.user@corp.example $");
  private static final String MBEANMAJORVERSION="1";
  private static final String MBEANMINORVERSION="0";
  private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.ClassLoaderManagementAPI";
  
  private static final String MBEANNAME = "ClassLoaderManagement";
  
  /**
   * Static and mutable, so there is one shared category for the class, and setCategory on any
   * instance is seen by all instances.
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
  
  public String ClassSummary()
  {
    return invokeOperation(CLASSNAME,"ClassSummary",null,null);
  }
  
  public String ClassDetail()
  {
    return invokeOperation(CLASSNAME,"ClassDetail",null,null);
  }
  
  /**
   * No node list or argument is passed from here, so the only difference from the other
   * parameterless calls is the operation name the target receives.
   */
  public String RebuildClassmapOnAllNodes()
  {
    return invokeOperation(CLASSNAME,"RebuildClassmapOnAllNodes",null,null);
  }
  
  public String RefreshKnownPackages()
  {
    return invokeOperation(CLASSNAME,"RefreshKnownPackages",null,null);
  }
  
  public String RefreshExternalJars()
  {
    return invokeOperation(CLASSNAME,"RefreshExternalJars",null,null);
  }
  
  public String ReloadAll()
  {
    return invokeOperation(CLASSNAME,"ReloadAll",null,null);
  }
  
  public String InvalidateAll()
  {
    return invokeOperation(CLASSNAME,"InvalidateAll",null,null);
  }
  
  /**
   * For an ID such as "x", the call sends lTypes [String.class] and lObs ["x"]. A null ID still
   * gives one entry in each list, not null lists.
   */
  public String Reload(String aId)
  {
    ArrayList lTypes = new ArrayList();
    lTypes.add(String.class);
    ArrayList<Object> lObs = new ArrayList<Object>();
    lObs.add(aId);
    return invokeOperation(CLASSNAME,"Reload",lTypes,lObs);
  }
  
  /**
   * This has the same one-ID shape as Reload and differs only in the operation name sent to the
   * target.
   */
  public String RemoveFromCache(String aId)
  {
    ArrayList lTypes = new ArrayList();
    lTypes.add(String.class);
    ArrayList<Object> lObs = new ArrayList<Object>();
    lObs.add(aId);
    return invokeOperation(CLASSNAME,"RemoveFromCache",lTypes,lObs);
  }
}
