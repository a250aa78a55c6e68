/*
 * Exposes table listing and record count queries as a management bean by forwarding each
 * operation, by name, to the class named in CLASSNAME through the inherited invokeOperation.
 * ListTableNames and ListRecordCount each have an overload that adds a tenant name. The tenant
 * argument goes after any table name in the value list, with a matching entry in the type list.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

public class DatabaseTableInfo extends MBeanHelper
{
  // logging info
  private static final LogHelper oLog = new LogHelper(DatabaseTableInfo.class);
  
  private static final String VERSION = ModuleVersion.register("$Id: DatabaseTableInfo.java 92756 2014-06-10 09:49:58Z DevUserB $");
  private static final String MBEANMAJORVERSION="2";
  private static final String MBEANMINORVERSION="0";
  private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.DatabaseTableInfoAPI";
  
  private static final String MBEANNAME = "DatabaseTableInfo";
  
  /**
   * Static, so one category is shared by the whole class, and setCategory on any instance changes
   * it for all.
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
  
  public String ListTableNames()
  {
    return invokeOperation(CLASSNAME,"ListTableNames",null,null);
  }
  
  public String ListTableNames(String aTenantName)
  {
    // Here the type entry is the String type's name, itself a String, while the other methods in
    // this class add the Class object String.class.
    List<String> lTypes = new ArrayList<String>();
    lTypes.add(String.class.getName());
    List<Object> lObs = new ArrayList<Object>();
    lObs.add(aTenantName);

    return invokeOperation(CLASSNAME,"ListTableNames",lTypes,lObs);
  }
  
  public String ListRecordCount(String aTable)
  {
    // One String type and one value, the table name; a null table name still counts as one entry.
    ArrayList lTypes = new ArrayList();
    lTypes.add(String.class);
    ArrayList<Object> lObs = new ArrayList<Object>();
    lObs.add(aTable);
    return invokeOperation(CLASSNAME,"ListRecordCount",lTypes,lObs);
  }
  
  public String ListRecordCount(String aTable,String aTenantName)
  {
    // Two String types in the same order as the values, table then tenant, so index 0 and index 1
    // in both lists describe the same argument.
    List lTypes = new ArrayList();
    lTypes.add(String.class);
    lTypes.add(String.class);

    List<Object> lObs = new ArrayList<Object>();
    lObs.add(aTable);
    lObs.add(aTenantName);

    return invokeOperation(CLASSNAME,"ListRecordCount",lTypes,lObs);
  }
}
