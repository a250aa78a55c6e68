/*
 * Exposes the declarative page cache as a management bean by forwarding each operation, by name,
 * to the class named in CLASSNAME through the inherited invokeOperation. Listing, detail lookups
 * by key, and clearing of the cache and of the shared pages are forwarded this way. Several
 * operation names are used both without arguments and with a tenant or a key. The overloads differ
 * only in the parallel lists of types and values they pass, with null lists when there are no
 * arguments.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

public class DeclarativePageCacheManagement extends MBeanHelper
{
  // logging info
  private static final LogHelper oLog = new LogHelper(DeclarativePageCacheManagement.class);

  private static final String VERSION = ModuleVersion.register("$Id: DeclarativePageCacheManagement.java 92756 2014-06-10 09:49:58Z DevUserB $");
  private static final String MBEANMAJORVERSION="2";
  private static final String MBEANMINORVERSION="0";
  private static final String MBEANNAME = "DeclarativePageCacheManagement";
  private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.DeclarativePageCacheManagementAPI";
  
  /**
   * Static and mutable, so setCategory on any instance changes the category reported by every
   * instance.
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
  
  public String DeclarativePageCacheList()
  {
    return invokeOperation(CLASSNAME,"DeclarativePageCacheList",null,null);
  }
  
  /**
   * This sends the same operation name as the no-argument version, plus one String tenant name.
   * Which behaviour runs depends on whether the lists are null or hold one entry.
   */
  public String DeclarativePageCacheList(String aTenantName)
  {
    ArrayList lTypes = new ArrayList();
    lTypes.add(String.class);
    ArrayList<Object> lObs = new ArrayList<Object>();
    lObs.add(aTenantName);
    return invokeOperation(CLASSNAME,"DeclarativePageCacheList",lTypes,lObs);
  }

  /**
   * The key is passed as a single String. NodeSharedPagesDetail and
   * DeclarativePageDefinitionDetail build identical lists and differ only in the operation name.
   */
  public String NodeSharedPagesDetail(String aKey)
  {
    ArrayList lTypes = new ArrayList();
    lTypes.add(String.class);
    ArrayList<Object> lObs = new ArrayList<Object>();
    lObs.add(aKey);
    return invokeOperation(CLASSNAME,"NodeSharedPagesDetail",lTypes,lObs);
  }

  public String DeclarativePageDefinitionDetail(String aKey)
  {
    ArrayList lTypes = new ArrayList();
    lTypes.add(String.class);
    ArrayList<Object> lObs = new ArrayList<Object>();
    lObs.add(aKey);
    return invokeOperation(CLASSNAME,"DeclarativePageDefinitionDetail",lTypes,lObs);
  }

  public String ClearCache()
  {
    return invokeOperation(CLASSNAME,"ClearCache",null,null);
  }

  public String ClearSharedPages()
  {
    return invokeOperation(CLASSNAME,"ClearSharedPages",null,null);
  }

  /**
   * This shares the operation name ClearCache with the no-argument overload above, and the one
   * tenant value is what separates the two calls.
   */
  public String ClearCache(String aTenant)
  {
    ArrayList lTypes = new ArrayList();
    lTypes.add(String.class);
    ArrayList<Object> lObs = new ArrayList<Object>();
    lObs.add(aTenant);
    return invokeOperation(CLASSNAME,"ClearCache",lTypes,lObs);
  }
  
  public String ClearSharedPages(String aTenant, String aKey)
  {
    // Order matters: index 0 of both lists is the tenant and index 1 is the key, so a call with
    // tenant "t" and key "k" sends values ["t", "k"].
    ArrayList lTypes = new ArrayList();
    lTypes.add(String.class);
    lTypes.add(String.class);
    ArrayList<Object> lObs = new ArrayList<Object>();
    lObs.add(aTenant);
    lObs.add(aKey);
    return invokeOperation(CLASSNAME,"ClearSharedPages",lTypes,lObs);
  }
}
