/*
 * Maps a database product name to a DBType by exact, case-sensitive string matches and a DB2
 * prefix test. A null or unrecognized name yields null, which MetadataQueryFactory then passes on
 * to its own callers.
 */
package com.lanritec.platform.datastore.metadata.query;

import com.lanritec.belvarex.priv.ModuleVersion;

public class DatastoreUtility {
	  /**
   * Stores the current version of this file
   */
  private static final String VERSION = 
    ModuleVersion.register("$Id:$");

	public enum DBType {MSSQL, DB2UDB, DB2ZOS, ORACLE, POSTGRES}; 
	  public static DBType getDatastoreType(String aDBName)
	  {
		  if (aDBName == null)
		    {
		      return null;
		    }

		    if (0 == aDBName.compareTo("MS SQL Server") || 0 == aDBName.compareTo("Microsoft SQL Server"))
		    {
		      return DBType.MSSQL;
		    }

		    // Any name starting with "DB2" counts as DB2: "DB2/ABC" contains a slash and gives
		    // DB2UDB, while plain "DB2" gives DB2ZOS.
		    if (aDBName.startsWith("DB2"))
		    {
		      if (aDBName.contains("/"))
		      {
		        return DBType.DB2UDB;
		      }
		      return DBType.DB2ZOS;
		    }

		    if (0 == aDBName.compareTo("Oracle"))
		    {
		      return DBType.ORACLE;
		    }

		    if (0 == aDBName.compareTo("PostgreSQL") || 0 == aDBName.compareTo("EnterpriseDB"))
		    {
		      return DBType.POSTGRES;
		    }

		    return null;
	  }
}
