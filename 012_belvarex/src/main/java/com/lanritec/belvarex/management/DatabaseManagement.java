/*
 * Describes a management bean named DatabaseStatus at version 1.0 that forwards three operations
 * to DatabaseManagementAPI through invokeOperation. Each call passes the operation name plus two
 * parallel lists, the declared parameter types and the argument values in matching order, or null
 * for both when the operation takes none. Only the category is mutable here.
 */
package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 *
 * Exposes a JMXBean that provides Database status and Connection Details 
 * Its interface operations are implemented in an associated DatabaseManagementAPI class
 *
 */
public class DatabaseManagement extends MBeanHelper
{
  private static final LogHelper oLog = new LogHelper(DatabaseManagement.class);
  public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: DatabaseManagement.java,v 1.12 2006/05/31 14:01:06 devuser3 Exp $");

  private static final String MBEANMAJORVERSION = "1";
  private static final String MBEANMINORVERSION = "0";
  private static final String MBEANNAME = "DatabaseStatus";
  private static final String CLASSNAME = "com.lanritec.belvarex.management.DatabaseManagementAPI";
  /**
   * Static and preset to Advanced, so setCategory on one instance changes what every instance
   * reports.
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
    return invokeOperation(CLASSNAME, "DatabaseStatus", null, null);
  }

  public String DatabaseDetails(String aDB)
  {
    // Index matters: the type at position 0 describes the value at position 0 of obs.
    ArrayList types = new ArrayList();
    types.add(String.class);
    ArrayList obs = new ArrayList();
    obs.add(aDB);
    return invokeOperation(CLASSNAME, "DatabaseDetails", types, obs);
  }

  public String DatabaseConnectionDetails(String aDB, String aConnID)
  {
    // Two String types, for the database name and then the connection ID; obs must add the values
    // in that same order.
    ArrayList types = new ArrayList();
    types.add(String.class);
    types.add(String.class);
    ArrayList obs = new ArrayList();
    obs.add(aDB);
    obs.add(aConnID);
    return invokeOperation(CLASSNAME, "DatabaseConnectionDetails", types, obs);
  }    
}
