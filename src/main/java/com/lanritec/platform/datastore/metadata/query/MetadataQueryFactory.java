/*
 * Turns a database product name into a new MetadataQuery implementation for that database, using
 * DatastoreUtility.getDatastoreType. Null or unrecognized names yield null, so callers must check
 * the result.
 */
package com.lanritec.platform.datastore.metadata.query;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Creates the query specific to the database
 */
public class MetadataQueryFactory 
{
  /**
   * Stores the current version of this file
   */
  private static final String VERSION = 
    ModuleVersion.register("$Id:$");

  public static MetadataQuery getMetadataQuery(String aDbName)
  {
	DatastoreUtility.DBType type = DatastoreUtility.getDatastoreType(aDbName); 
    if (type == null)
    {
      return null;
    }

    switch (type)
    {
    case POSTGRES:
      return new PostgresMetadataQuery();
    case DB2UDB:
      return new DB2LUWMetadataQuery();
    case DB2ZOS:
      return new DB2ZOSMetadataQuery();
    case ORACLE:
      return new OracleMetadataQuery();
    case MSSQL:
      return new MssqlMetadataQuery();
    // None of the five current DBType values reaches this branch; a constant added without a case
    // here returns null.
    default:
      return null;
    }
  }
}
