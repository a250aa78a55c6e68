/*
 * String constants naming database vendors. RDDatabaseUtils returns them when it maps numeric
 * database types, and matches them as name prefixes to pick a column-type map.
 */
package com.lanritec.belvarex.data.internal.reports.constants;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * <p>
 * This class stores database types as constants
 */
public class DatabaseTypes
{
  private final static String VERSION = ModuleVersion.register( "$Id: DatabaseTypes.java 163643 2015-11-17 08:20:01Z devuser $" );

  public static final String ORACLE = "ORACLE";
  
  public static final String DB2 = "DB2";
  
  /**
   * Like DB2ZOS, this value starts with DB2, so getDBColumnType serves it from the DB2 map.
   */
  public static final String DB2UDB = "DB2UDB";
  
  public static final String DB2ZOS = "DB2ZOS";
  
  public static final String SQLSERVER = "SQLSERVER";
  
  public static final String DERBY = "DERBY";
  
  public static final String POSTGRESQL = "POSTGRESQL";
  
  private DatabaseTypes()
  {
  }
}
