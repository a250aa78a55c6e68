/*
 * Carries a class name and table name which, when passed to the schema executor, narrow its
 * schema-change notice to that class and table; the values are set once and never changed.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.priv.ModuleVersion;

public class DDLMetaDataInfo
{
  private static final String VERSION = ModuleVersion.register("$Id: DDLMetaDataInfo.java 142552 2015-07-02 05:31:34Z ChrisLee $");
  private String aClassName;
  private String aTableName;
  
  public DDLMetaDataInfo(String aClassName, String aTableName)
  {
    this.aClassName = aClassName;
    this.aTableName = aTableName;
  }
  
  public String getClassName()
  {
    return aClassName;
  }
  
  public String getTableName()
  {
    return aTableName;
  }
}
