/*
 * Produces identifiers through the platform IDGenerator, aimed at the table that the Data-UniqueID
 * class maps to in the held database, and appends an optional suffix. generateID and
 * prepareIdGenerationUpgrade build the same QueryTargetInformation from that table's database
 * name, schema and table name, and pass it to a generator fetched from DataProviderBridge on each
 * call. shouldUseLegacyIdGen lets a caller decide to bypass this path instead.
 */
package com.lanritec.belvarex.data.internal.access.idgenerator;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.data.external.PRDataProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.platform.datastore.id.QueryTargetInformation;
import com.lanritec.platform.logicaldatastore.id.IDGenerator;

public class BatchIDGeneratorFromDB
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private final DatabaseImpl engDB;
  private final String prefix;
  /**
   * Appended after generation; null means nothing is appended.
   */
  private final String suffix;

  public BatchIDGeneratorFromDB(DatabaseImpl engDB, String prefix, String suffix) {
    this.engDB = engDB;
    this.prefix = prefix;
    this.suffix = suffix;
  }

  public String generateID() throws DatabaseException
  {
    IDGenerator idGenerator = getIdGenerator();
    DatabaseTable table = getDatabaseTable(engDB);
    // The cast requires the class map to return an EngineDatabaseTable; any other table type
    // raises ClassCastException.
    QueryTargetInformation queryTargetInformation = new QueryTargetInformation(table.getDBName(), ((EngineDatabaseTable)table).getSchemaNameForTable(false), table.getTableName());
    String generatedID = idGenerator.getID(this.prefix, queryTargetInformation);

    // If the generator returns X and the suffix is "-EU", the result is "X-EU"; an empty suffix
    // leaves X unchanged.
    if (this.suffix != null) {
      generatedID += this.suffix;
    }

    return generatedID;
  }

  public boolean shouldUseLegacyIdGen(PRDataProvider dataProvider)
    throws DatabaseException
  {
    DatabaseInformation dbInfo = dataProvider.getDatabaseInformationMap().get("PegaDATA", null, this.engDB);

    // Any one condition is enough to choose the legacy route: a multi-tenant environment, an
    // unsupported database type, or a custom unique-id procedure whose name is both non-null and
    // non-empty.
    return (dataProvider.isMultiTenantEnvironment()) || (!supportedDB(dbInfo.getDatabaseType())) || ((this.engDB.getCustomUniqueIdProcedure() != null) && (!this.engDB.getCustomUniqueIdProcedure().isEmpty()));
  }

  private boolean supportedDB(int dbType)
  {
    // Only these three type codes use the generator path; every other code makes
    // shouldUseLegacyIdGen return true.
    return (dbType == 6) || (dbType == 4) || (dbType == 1);
  }

  /**
   * Hands the generator the last id already reserved for aPrefix, with the same table target
   * generateID uses; the boolean result comes straight from the generator.
   */
  public boolean prepareIdGenerationUpgrade(String aPrefix, long lastReservedId) throws DatabaseException {
    IDGenerator idGenerator = getIdGenerator();
    DatabaseTable table = getDatabaseTable(this.engDB);
    QueryTargetInformation queryTargetInformation = new QueryTargetInformation(table.getDBName(), ((EngineDatabaseTable)table).getSchemaNameForTable(false), table.getTableName());
    return idGenerator.prepareIdGenerationUpgradeInternal(aPrefix, lastReservedId, queryTargetInformation);
  }

  /**
   * Public so tests can override it; the generator is looked up on every call rather than cached.
   */
  @VisibleForTesting
  public IDGenerator getIdGenerator() {
    IDGenerator idGenerator = DataProviderBridge.get().getIDGenerator();
    return idGenerator;
  }

  /**
   * Resolves the physical table for the Data-UniqueID class in aDB; both generation and upgrade
   * depend on it.
   */
  @VisibleForTesting
  public DatabaseTable getDatabaseTable(EngineDatabase aDB) throws DatabaseException {
    return DataProviderBridge.get().getClassMap().getTableName("Data-UniqueID", aDB);
  }
}
