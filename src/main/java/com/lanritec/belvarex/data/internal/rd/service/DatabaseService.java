/*
 * Chooses the database for a class and supplies that database's type and schema. getDatabaseInfo
 * returns a DatabaseInfo tagged STANDARD, ALTERNATE or DEFAULT_REPORTING. Which one depends on the
 * caller's flags, the global reporting-database setting and whether the class definition names a
 * reporting database. When none of those settle it, the data store configuration of the class's
 * own database may supply a default reporting database. Broker and exec provider are fetched
 * through suppliers on each call, so configuration and settings are read fresh every time.
 */
package com.lanritec.belvarex.data.internal.rd.service;

import com.lanritec.belvarex.data.external.access.DatabaseConfiguration;
import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
import com.lanritec.belvarex.data.external.rd.model.BasicInfo;
import com.lanritec.belvarex.data.internal.rd.DatabaseInfo;
import com.lanritec.belvarex.data.internal.rd.utils.DatabaseUtils;
import com.lanritec.belvarex.data.internal.store.ConnectionBroker;
import com.lanritec.belvarex.data.internal.store.DataStoreConfiguration;
import com.lanritec.belvarex.exec.external.PRExecProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadDatabaseDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Objects;
import java.util.function.Supplier;

public class DatabaseService {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Supplier<ConnectionBroker> connectionBrokerSupplier;
  private final Supplier<PRExecProvider> execProviderSupplier;

  DatabaseService(Supplier<ConnectionBroker> connectionBrokerSupplier,
                  Supplier<PRExecProvider> execProviderSupplier) {
    this.connectionBrokerSupplier = Objects.requireNonNull(connectionBrokerSupplier);
    this.execProviderSupplier = execProviderSupplier;
  }


  /**
   * Example: with the force flag false and the global setting on, a class whose reporting database
   * is "rpt" gives ALTERNATE "rpt" when useAlternate is true. It gives STANDARD with the class's
   * database when useAlternate is false. A class with no reporting database falls through to the
   * default-reporting lookup whatever useAlternate is.
   */
  DatabaseInfo getDatabaseInfo(String className,
                               boolean useAlternate,
                               boolean isForceStandardDb,
                               PRThread thread) throws DatabaseException {
    ClassDefinition classDef = thread.getDatabase().getClassDef(className);

    // The standard database wins whenever forcing applies, whether by the caller's flag or by the
    // global setting being off, before the class's reporting database is considered.
    if (forceStandard(isForceStandardDb) || (!useAlternate && classDef.getReportingDatabase().isPresent())) {
      return new DatabaseInfo(classDef.getDatabase(), DatabaseInfo.Purpose.STANDARD);
    } else if (useAlternate && classDef.getReportingDatabase().isPresent()) {
      return new DatabaseInfo(classDef.getReportingDatabase().get(), DatabaseInfo.Purpose.ALTERNATE);
    } else {
      return resolveDefaultReportingDb(classDef);
    }
  }

  DatabaseType getDatabaseTypeForDb(String dbName, PRThread thread) throws DatabaseException {
    return DatabaseUtils.getDatabaseTypeByDbName(dbName, thread);
  }

  /**
   * With the force flag set, the configured schema is skipped and the empty string leads straight
   * to the current-schema lookup.
   */
  String getSchema(BasicInfo basicInfo, PRThread thread) throws DatabaseException {
    String schemaName = basicInfo.isForceUseStandardDB() ? "" : getSchemaFromDataStoreConfiguration(basicInfo);
    // A blank configured schema, including the empty string returned for non-database stores, also
    // falls back to the current schema of the class.
    return StringUtils.isBlank(schemaName) ? DatabaseUtils.getCurrentSchema(basicInfo.getClassName(), thread) : schemaName;
  }

  private boolean forceStandard(boolean isForceStandardDb) {
    // Forcing applies when the caller asks for it or when the global useReportingDatabase setting
    // is off; that setting counts as on when it is not configured.
    return isForceStandardDb || !isGlobalUseReportingDbEnabled();
  }

  private DatabaseInfo resolveDefaultReportingDb(ClassDefinition classDef) throws DatabaseException {
    String defaultReportingDatabase = getReportingDatabaseFromDataStoreConfiguration(classDef);
    // A null or blank configured value is treated as absent, and the class's own database is
    // returned as STANDARD.
    return org.apache.commons.lang3.StringUtils.isNotBlank(defaultReportingDatabase)
        ? new DatabaseInfo(defaultReportingDatabase, DatabaseInfo.Purpose.DEFAULT_REPORTING)
        : new DatabaseInfo(classDef.getDatabase(), DatabaseInfo.Purpose.STANDARD);
  }

  private String getReportingDatabaseFromDataStoreConfiguration(ClassDefinition classDef) throws DatabaseException {
    // The "defaultreportingdatabase" entry is read from the configuration of the class's own
    // database, not from any reporting database.
    return connectionBrokerSupplier.get().getDataStoreConfiguration(classDef.getDatabase())
        .getDbNameConfigMap()
        .get("defaultreportingdatabase");
  }

  private String getSchemaFromDataStoreConfiguration(BasicInfo basicInfo) throws BadDatabaseDefinitionException {
    DataStoreConfiguration dataStoreConfiguration = connectionBrokerSupplier.get().getDataStoreConfiguration(basicInfo.getDatabaseName());
    // Only a DatabaseConfiguration carries schema settings; any other data store configuration
    // yields the empty string.
    if (dataStoreConfiguration instanceof DatabaseConfiguration) {
      return ((DatabaseConfiguration)dataStoreConfiguration).getDefaultSchemaFromSettings();
    }
    return "";
  }

  private boolean isGlobalUseReportingDbEnabled() {
    return execProviderSupplier.get().getSettings().getAsBoolean("database/useReportingDatabase", true);
  }
}
