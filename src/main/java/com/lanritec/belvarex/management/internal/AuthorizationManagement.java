/*
 * Exposes the authorization context cache summary as a management bean by forwarding calls through
 * the inherited invokeOperation to the class named in CLASSNAME. Both ContextCacheSummary
 * overloads use the same operation name. One passes a single String tenant ID as one type and one
 * value, and the other passes null lists.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

public class AuthorizationManagement extends MBeanHelper
{
  private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.AuthorizationManagementAPI";

  private static final String VERSION = ModuleVersion.register("$Id: AuthorizationManagement.java 92756 2014-06-10 09:49:58Z DevUserB $");
  private static final String MBEANMAJORVERSION="2";
  private static final String MBEANMINORVERSION="0";
  private static final String MBEANNAME = "AuthorizationManagement";
  
  /**
   * Static, so setCategory on one instance changes the category that every instance reports.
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
  
  
  public String ContextCacheSummary()
  {
    return invokeOperation(CLASSNAME,"ContextCacheSummary",null,null);
  }

  /**
   * A null tenantID is still added to lObs, so the call carries one type and one value, not the
   * null lists of the no-argument overload.
   */
  public String ContextCacheSummary(String tenantID)
  {
    ArrayList lTypes = new ArrayList();
    lTypes.add(String.class);
    ArrayList<Object> lObs = new ArrayList<Object>();
    lObs.add(tenantID);

    return invokeOperation(CLASSNAME,"ContextCacheSummary",lTypes,lObs);
  }
}
