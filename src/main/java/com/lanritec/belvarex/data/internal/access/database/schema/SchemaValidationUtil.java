/*
 * Decides whether a table's estimated maximum row size on PostgreSQL exceeds a threshold. The
 * constructor opens the named database definition and resolves its default schema and platform. If
 * either lookup fails it throws BadDatabaseDefinitionException, so later calls always work on set
 * fields. validateGivenTableMaxRowSize checks the platform and fetches the row size through the
 * SchemaObjectStats reporter chosen by SchemaObjectSelector. It then compares that size with
 * getPGDBRowSizeThreshold, which derives from the database block size unless a setting overrides
 * it.
 */
package com.lanritec.belvarex.data.internal.access.database.schema;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.ddl.SchemaManager;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.schema.PegaSchemaValidationUtil;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.BadDatabaseDefinitionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;

public class SchemaValidationUtil implements PegaSchemaValidationUtil {
  private static final int ONE_KILO_BYTE = 1024;

  private static final String INVALID_DATABASE_NAME_PREVENTED_SCHEMA_LOOKUP = "Invalid database name prevented schema lookup";
  
  private static final String VERSION = ModuleVersion.register("$Id: SchemaDesigner.java 205214 2016-07-26 06:14:45Z developer2 $");

  private final LogHelper oLog = new LogHelper("SchemaDesignerLogger");

  private final String dbName;

  private final String schemaName;

  private final SchemaManager.DatabasePlatform databasePlatform;
  
  private final PegaDatabase db;
  
  private final JdbcConnectionManager connectionManager;
  
  @Override
  public int getPGDBRowSizeThreshold() throws DatabaseException {

    // The block size is queried even when the setting is present, so a failed block-size query
    // raises an exception either way. Default example: a block size of 8192 gives 8192 - 8192/5 =
    // 8192 - 1638 = 6554 bytes.
    int blockSize = getDBBlockSize();
    String threSholdPropValue = PREngineProvider.getExec().getSettings().getSetting("postgres/rowSizeThreshold");
    if (StringUtils.isBlank(threSholdPropValue)) {
      // default threshold is 80% of the block size
      return blockSize - (blockSize / 5);
    } else {
      // A non-numeric setting throws NumberFormatException, which validateGivenTableMaxRowSize
      // does not catch.
      return Integer.parseInt(threSholdPropValue);
    }
  }

  public SchemaValidationUtil(final String dbName, final PegaDatabase database) throws DatabaseException {
    this.dbName = dbName;
    db = database;
    ClipboardPage dbPage = ClipboardPageFactoryImpl.acquire();
    dbPage.putString("pxObjClass", "Data-Admin-DB-Name");
    dbPage.putString("pyRWDatabase", dbName);
    // A null result from open marks an unknown database name and stops construction before any
    // schema lookup.
    ClipboardPage openedDB = db.open(dbPage, false);
    if (openedDB == null) {
      oLog.warn(INVALID_DATABASE_NAME_PREVENTED_SCHEMA_LOOKUP + " - " + dbName);
      throw new BadDatabaseDefinitionException(dbName, INVALID_DATABASE_NAME_PREVENTED_SCHEMA_LOOKUP,INVALID_DATABASE_NAME_PREVENTED_SCHEMA_LOOKUP, 0);
    }
    connectionManager = DataProviderBridge.get()
        .getConnectionBroker().getJdbcConnectionManager();
    // The default schema comes from the JDBC connection manager, and a null schema is also treated
    // as an invalid database.
    schemaName = connectionManager.getDefaultSchema(this.dbName);
    if (schemaName == null) {
      throw new BadDatabaseDefinitionException(dbName, INVALID_DATABASE_NAME_PREVENTED_SCHEMA_LOOKUP);
    }
    databasePlatform = prepareDatabasePlatform();
    
  }

  private SchemaManager.DatabasePlatform prepareDatabasePlatform() throws DatabaseException {
    DatabaseInformationImpl.DBType databaseType = SchemaDesignerHelper.getDatabasePlatform(
        db, dbName);
    return SchemaDesigner.convert(databaseType);
  }

  @Override
  public boolean validateGivenTableMaxRowSize(final String aTableName, final String aSchemaName) {

    // Non-PostgreSQL platforms return false without running any query. A DatabaseException or
    // UnsupportedOperationException is only logged at debug level and also yields false.
    boolean enableWarningFlag = false;
    try {
      if (SchemaDesignerHelper.isPostgresDB(databasePlatform)) {
        enableWarningFlag = isDbMaxRowSizeGreaterThanThreshold(aTableName, aSchemaName, dbName);
      }

    } catch (UnsupportedOperationException | DatabaseException ue) {

      oLog.debug(ue);
    }

    return enableWarningFlag;
  }

  private boolean isDbMaxRowSizeGreaterThanThreshold(final String aTableName, final String aSchemaName, final String aDBName)
      throws DatabaseException {
    String dbTableMaxRowSize = getDbTableMaxRowSize(aTableName, aSchemaName, aDBName);
    // A null size gives false. The comparison is strict, so a row size of 6554 against the default
    // threshold of 6554 is not flagged.
    return null != dbTableMaxRowSize && Integer.parseInt(dbTableMaxRowSize) > getPGDBRowSizeThreshold();
  }

  private String getDbTableMaxRowSize(final String aTableName, final String aSchemaName, final String aDBName) throws DatabaseException {

    // The reporter is chosen with the field dbName while the query runs against aDBName; the only
    // caller passes dbName for both.
    SchemaObjectStats reporter = SchemaObjectSelector.getSchemaObjectReporter(db, dbName);
    return reporter.getMaxRowSizeForTable(aTableName, aSchemaName, aDBName);
  }

  private int getDBBlockSize() throws DatabaseException {

    SchemaObjectStats reporter = SchemaObjectSelector.getSchemaObjectReporter(db, dbName);
    return Integer.parseInt(reporter.getBlockSizeForDb(dbName));
  }
  
  @Override
  public int calculateThresholdRowSizeForWarning() throws DatabaseException {
    // Converts the byte threshold to whole kilobytes, rounding down: 6554 / 1024 gives 6.
    return Math.floorDiv(getPGDBRowSizeThreshold(), ONE_KILO_BYTE);
  }

}
