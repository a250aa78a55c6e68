/*
 * Lists the supported database types, each carrying a string form that asString exposes.
 */
package com.lanritec.belvarex.data.external.rd.constants;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Supported database types
 *
 */
public enum DatabaseType{
  ORACLE("ORACLE"),
  DB2("DB2"),
  DB2UDB("DB2UDB"),
  DB2ZOS("DB2ZOS"),
  SQLSERVER("SQLSERVER"),
  DERBY("DERBY"),
  POSTGRESQL("POSTGRESQL"),
  TERADATA("TERADATA"),
  COUCHBASE("COUCHBASE"),
  GENERIC ("GENERIC"),
  CASSANDRA("CASSANDRA");
  
  private static final String VERSION = ModuleVersion
      .register("$Id: DatabaseType.java 200577 2016-06-27 09:54:27Z DeveloperTwo $");
  
  private final String dbType;
  
  private DatabaseType(String dbType)
  {
    this.dbType = dbType;
  }
  
  /**
   * Returns the constructor argument, which for every constant equals its name, e.g.
   * SQLSERVER.asString() gives "SQLSERVER".
   */
  public String asString(){
    return dbType;
  }
}
