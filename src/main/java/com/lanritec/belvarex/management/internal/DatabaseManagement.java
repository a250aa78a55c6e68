/*
 * Exposes database status queries as a management bean by forwarding each operation, by name, to
 * the class named in CLASSNAME through the inherited invokeOperation. DatabaseDetails sends one
 * database name, and DatabaseConnectionDetails sends a database name and then a connection ID.
 * Each does so as parallel lists of types and values, while DatabaseStatus sends null lists.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

public class DatabaseManagement extends MBeanHelper
{
  // logging info
  private static final LogHelper oLog = new LogHelper(DatabaseManagement.class);
  
  private static final String VERSION = ModuleVersion.register("$Id: DatabaseManagement.java 596 2009-10-05 15:57:42Z DevUserC $");
  private static final String MBEANMAJORVERSION="1";
  private static final String MBEANMINORVERSION="0";
  /**
   * getName returns "DatabaseStatus", not the class name, so this is the name the bean reports.
   */
  private static final String MBEANNAME = "DatabaseStatus";
  private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.DatabaseManagementAPI";
  
  /**
   * Static and mutable, so the category is shared by all instances and changed for all of them by
   * setCategory.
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
  
  public String DatabaseStatus()
  {
    return invokeOperation(CLASSNAME,"DatabaseStatus",null,null);
  }
  
  public String DatabaseDetails(String aDB)
  {
    ArrayList lTypes = new ArrayList();
    lTypes.add(String.class);
    ArrayList<Object> lObs = new ArrayList<Object>();
    lObs.add(aDB);
    return invokeOperation(CLASSNAME,"DatabaseDetails",lTypes,lObs);
  }
  
  public String DatabaseConnectionDetails(String aDB, String aConnID)
  {
    // Types and values are built in the same order, aDB first and then aConnID. Swapping either
    // list alone would send the connection ID where the database name is expected.
    ArrayList lTypes = new ArrayList();
    lTypes.add(String.class);
    lTypes.add(String.class);
    ArrayList<Object> lObs = new ArrayList<Object>();
    lObs.add(aDB);
    lObs.add(aConnID);
    return invokeOperation(CLASSNAME,"DatabaseConnectionDetails",lTypes,lObs);
  }
}
