package com.lanritec.belvarex.data.internal.access.database.schema;

import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * This is a bridge class to dynamically choose the right kind of SchemaObjectStats object.
 * Currently, it chooses SchemaObjectStatsPostgres object if DB type is POSTGRES,
 * otherwise it defaults to SchemaObjectStats.
 *
 */
public class SchemaObjectSelector
{
  private static final String VERSION = ModuleVersion.register("$Id: SchemaObjectSelector.java 150377 2015-08-25 15:13:55Z builduser $");
  private static final LogHelper oLog = new LogHelper(SchemaObjectSelector.class);

  /**
   * get the appropriate Schema Object Stats object based on the DB Type
   * @param aDB
   * @param aDBName
   * @return SchemaObjectStats object
   * @throws DatabaseException
   */
  public static SchemaObjectStats getSchemaObjectReporter(PegaDatabase aDB, String aDBName) throws DatabaseException
  {
    // The cast assumes getDBInfo returns a DatabaseInformationImpl for this name.
    DatabaseInformationImpl dbInfo = (DatabaseInformationImpl)aDB.getDBInfo(aDBName);
    DatabaseInformationImpl.DBType dbType = dbInfo.getDatabaseTypeAsEnum();
    // POSTGRES gets its own subclass; every other platform, including Oracle, uses the base
    // SchemaObjectStats.
    if (dbType == DatabaseInformationImpl.DBType.POSTGRES)
    {
      return new SchemaObjectStatsPostgres();
    }
    else
    {
      return new SchemaObjectStats();
    }
  }
}
