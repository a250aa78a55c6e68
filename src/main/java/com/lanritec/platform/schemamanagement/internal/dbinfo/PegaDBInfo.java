/*
 * Answers schema-generation questions about one named database by combining the engine's Database
 * and class map, a connection broker, system and environment settings, and the current thread's
 * requestor. Connections come from the broker by purpose. The default path asks for ADMIN with
 * STANDARD as fallback, while the base and admin variants ask for a single purpose, and every raw
 * JDBC connection is closed once the caller's function returns. The platform is resolved once in
 * the constructor; the default schema, admin-connection availability and the z/OS explicit-DDL
 * setting are computed on first use and cached in instance fields. Table and model-table lookups
 * walk an ordered list of visible databases and stop at the first hit. Column casing is built from
 * property-rule rows and then overlaid with external column mappings read from class definitions
 * in batches.
 */
package com.lanritec.platform.schemamanagement.internal.dbinfo;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.inject.assistedinject.Assisted;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.ClassSQL;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.IDatabaseInformation;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.clipboard.PegaClipboardPage;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.database.MultiTenantSystemDetector;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.priv.logging.SLF4JLog;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.datastore.ConfigurationException;
import com.lanritec.platform.datastore.DataSourcePurpose;
import com.lanritec.platform.datastore.connection.Connection;
import com.lanritec.platform.datastore.connection.config.DataSourceConfiguration;
import com.lanritec.platform.datastore.connection.config.jdbc.JdbcAccessConfiguration;
import com.lanritec.platform.datastore.connection.jdbc.JdbcDataStoreConnection;
import com.lanritec.platform.environment.Environment;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.EnvironmentSettings;
import com.lanritec.platform.logicaldatastore.connection.ConnectionBroker;
import com.lanritec.platform.logicaldatastore.connection.config.ConfigurationMap;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.SchemaGenerationRuntimeException;
import com.lanritec.platform.schemageneration.dbinfo.DB2ZosObjectNameProvider;
import com.lanritec.platform.schemageneration.dbinfo.DB2ZosPropertyProvider;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.dbinfo.DBPlatform;
import com.lanritec.platform.schemageneration.table.ColumnCaseMap;
import com.lanritec.platform.schemageneration.table.TargetDatabaseTable;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link DBInfo} backed by a Pega {@link Database} connection.
 */
public class PegaDBInfo implements DBInfo
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final Logger slf4jLog = LoggerFactory.getLogger(PegaDBInfo.class);

  private static final String DSS_FAVOR_DROP_CREATE_VIEW_RS = "Pega-RULES";
  /**
   * Format string for the per-database dynamic setting, filled with this database's name and read
   * from the ruleset named in the constant above.
   */
  private static final String DSS_FAVOR_DROP_CREATE_VIEW = "database/databases/%s/favordropcreateonpostgresql";

  /**
   * Package-visible name of the dynamic setting, read under "Pega-ImportExport", that gates
   * explicit DDL on z/OS.
   */
  static final String DSS_USE_EXPLICIT_DDL_FOR_ZOS = "UseExplicitDDLForZos";
  /**
   * Largest number of class names placed in one IN condition when listing class definitions;
   * longer lists are split into batches of this size.
   */
  private static final int ORACLE_MAX_IN_CLAUSE = 1000;
  /**
   * Used only on MSSQL to read the database user of a connection.
   */
  private static final String SELECT_USER = "SELECT USER";

  private final String name;
  private final SystemSettings settings;
  private final ConnectionBroker broker;
  private final ConfigurationMap configMap;
  private final Environment environment;
  private final Database db;
  private final Configuration configuration;
  private final DBQueryHelper queryHelper;
  private final ClassMap classMap;
  private final Supplier<PRThread> threadSupplier;
  private final MultiTenantSystemDetector mtDetector;
  private final PRSessionProviderForModules sessionProvider;
  private final PRDataProviderForModules dataProvider;
  private final DBPlatform platform;
  /**
   * Lazily filled; null means not yet resolved. It can stay null, and be resolved again on the
   * next call, if every source yields null.
   */
  private String defaultSchema = null;
  /**
   * Tri-state cache: null until the first isAdminConnectionSpecified call has completed.
   */
  private Boolean adminConnectionSpecified = null;
  /**
   * Cached raw setting value, kept separately from the platform check.
   */
  private Boolean useExplicitDDLForZos = null;

  /**
   * Builds the instance for one database name, the assisted parameter, and fails fast. The
   * platform comes from the engine's legacy database type code, and a default connection is opened
   * and closed once. A DatabaseException, a non-JDBC data source or any runtime failure from the
   * broker therefore surfaces as SchemaGenerationException at construction rather than on first
   * use.
   */
  @Inject
  PegaDBInfo(@Assisted
  String name, SystemSettings settings, ConnectionBroker broker, ConfigurationMap configMap, Environment environment, Database db, Configuration configuration, DBQueryHelper queryHelper,
      ClassMap classMap, Supplier<PRThread> threadSupplier, MultiTenantSystemDetector mtDetector, PRSessionProviderForModules sessionProvider, PRDataProviderForModules dataProvider)
      throws SchemaGenerationException
  {
    this.name = name;
    this.settings = settings;
    this.broker = broker;
    this.configMap = configMap;
    this.environment = environment;
    this.db = db;
    this.configuration = configuration;
    this.queryHelper = queryHelper;
    this.classMap = classMap;
    this.threadSupplier = threadSupplier;
    this.mtDetector = mtDetector;
    this.sessionProvider = sessionProvider;
    this.dataProvider = dataProvider;
    try
    {
      platform = DBPlatform.fromLegacyInt(db.getDBInfo(name).getDatabaseType());
    }
    catch (DatabaseException e)
    {
      throw new SchemaGenerationException(e);
    }
    try (Connection conn = getDataStoreConnection())
    {
      if (!(conn instanceof JdbcDataStoreConnection))
      {
        throw new SchemaGenerationException("Only JDBC connections are supported");
      }
    }
    catch (RuntimeException e)
    {
      // ConfigurationException is caught elsewhere in this class without any throws clause, so it
      // is unchecked and is wrapped here along with other broker failures.
      throw new SchemaGenerationException(e);
    }
  }

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public String getDefaultSchema()
  {
    if (defaultSchema == null)
    {
      // Resolution order: the default schema configured in the JDBC access configuration, then the
      // engine's database information, then "" if that lookup throws. The empty string is cached,
      // so a failing lookup is not retried.
      Optional<String> possibleSchema = Optional.ofNullable(getAccessConfiguration().getDefaultSchema());
      defaultSchema = possibleSchema.orElseGet(() -> {
        try
        {
          return ((IDatabaseInformation) getDbInfo()).getDefaultSchema();
        }
        catch (Exception e)
        {
          slf4jLog.warn("Unable to retrieve database information for '{}' -- will attempt to use default schema.", name);
          return "";
        }
      });
    }
    return defaultSchema;
  }

  private JdbcAccessConfiguration getAccessConfiguration()
  {
    return (JdbcAccessConfiguration) configMap.getAccessConfigurationForDbName(name);
  }

  @VisibleForTesting
  DatabaseInformation getDbInfo() throws DatabaseException
  {
    return db.getDBInfo(name);
  }

  /**
   * Default connection (ADMIN, falling back to STANDARD) as a JDBC connection. The caller owns it
   * and must close it.
   */
  JdbcDataStoreConnection getJDBCConnection()
  {
    return (JdbcDataStoreConnection) getDataStoreConnection();
  }

  private JdbcDataStoreConnection getJDBCConnection(DataSourcePurpose purpose, DataSourcePurpose ... fallbackPurposes)
  {
    // No fallback is used unless one is passed. The base and admin variants pass a single purpose,
    // so they fail when that purpose is not configured.
    return (JdbcDataStoreConnection) getDataStoreConnection(purpose, fallbackPurposes);
  }

  @Override
  public <T, X extends Exception> T getWithRawJDBCConnection(ConnectionFunction<T, X> body) throws X
  {
    return getWithRawJDBCConnection(this::getJDBCConnection, body);
  }

  public <T, X extends Exception> T getWithBaseRawJDBCConnection(ConnectionFunction<T, X> body) throws X
  {
    // STANDARD only, so results reflect the base connection even when an admin connection is
    // configured.
    return getWithRawJDBCConnection(() -> getJDBCConnection(DataSourcePurpose.STANDARD), body);
  }

  public <T, X extends Exception> T getWithAdminRawJDBCConnection(ConnectionFunction<T, X> body) throws X
  {
    // ADMIN only, with no fallback to STANDARD.
    return getWithRawJDBCConnection(() -> getJDBCConnection(DataSourcePurpose.ADMIN), body);
  }

  private <T, X extends Exception> T getWithRawJDBCConnection(Supplier<JdbcDataStoreConnection> connectionGetter, ConnectionFunction<T, X> body) throws X
  {
    // The wrapper connection is closed when body returns or throws. The raw java.sql.Connection
    // handed to body must not be kept beyond the call; exceptions of type X pass through
    // unchanged.
    try (JdbcDataStoreConnection conn = connectionGetter.get())
    {
      return body.apply(conn.rawConnection());
    }
  }

  @Override
  public <X extends Exception> void doWithRawJDBCConnection(ConnectionConsumer<X> body) throws X
  {
    // Adapts the consumer to a function that returns null, reusing the default ADMIN-then-STANDARD
    // connection path.
    getWithRawJDBCConnection(conn -> {
      body.accept(conn);
      return null;
    });
  }

  @Override
  public boolean isAdminConnectionSpecified()
  {
    if (adminConnectionSpecified == null)
    {
      // A connection is opened and closed only to test availability. Only ConfigurationException
      // counts as "not specified"; any other runtime exception propagates and leaves the cache
      // null, so the next call tries again.
      try (Connection conn = getDataStoreConnection(DataSourcePurpose.ADMIN))
      {
        // reaching this point means an admin connection could be obtained
        adminConnectionSpecified = true;
      }
      catch (ConfigurationException e)
      {
        adminConnectionSpecified = false;
      }
    }
    return adminConnectionSpecified;
  }

  private Connection getDataStoreConnection()
  {
    // Default order: ADMIN first, STANDARD when ADMIN is not configured.
    return getDataStoreConnection(DataSourcePurpose.ADMIN, DataSourcePurpose.STANDARD);
  }

  private Connection getDataStoreConnection(DataSourcePurpose purpose, DataSourcePurpose ... fallbackPurposes)
  {
    return broker.getConnection(name, purpose, fallbackPurposes);
  }

  @Override
  public boolean isZosAndExplicitDDLForZosEnabled()
  {
    if (useExplicitDDLForZos == null)
    {
      // Any value other than the exact lowercase "false", including an unset (null) value, enables
      // it. The value is cached even on non-z/OS platforms, so a later change of the setting is
      // not seen by this instance.
      useExplicitDDLForZos = !"false".equals(settings.getDynamic("Pega-ImportExport", DSS_USE_EXPLICIT_DDL_FOR_ZOS));
    }
    return platform.isZos() && useExplicitDDLForZos;
  }

  @Override
  public DBPlatform getPlatform()
  {
    return platform;
  }

  @Override
  public DB2ZosPropertyProvider getDB2ZosPropertyProvider()
  {
    return new DB2ZosPropertyProviderImpl(name, settings, environment.getConfiguration(), db);
  }

  @Override
  public DB2ZosObjectNameProvider getDB2ZosObjectNameProvider(String schema)
  {
    return new DB2ZosObjectNameProviderImpl(name, schema, this, settings, configuration);
  }

  @Override
  public boolean isCreateOrReplaceViewEnabledForPostgres()
  {
    if (platform != DBPlatform.POSTGRES)
    {
      throw new IllegalStateException(name + " is not a PostgreSQL DB");
    }

    // For example, name "Reports" gives "database/databases/Reports/favordropcreateonpostgresql".
    String effectiveSettingName = String.format(DSS_FAVOR_DROP_CREATE_VIEW, name);
    String settingValue = settings.getDynamic(DSS_FAVOR_DROP_CREATE_VIEW_RS, effectiveSettingName);
    // "true" in any case selects drop-and-create, so the method answers false. Any other value,
    // including unset, falls through to CREATE OR REPLACE.
    if ("true".equalsIgnoreCase(settingValue))
    {
      return false;
    }
    // Forced past the log level and written on every call that returns true, telling the operator
    // which setting switches the behaviour.
    slf4jLog.warn(SLF4JLog.FORCE_LOGGING_MARKER, new StringBuilder().append("Updating views on PostgreSQL using the CREATE OR REPLACE VIEW syntax -- if this causes issues, create Data-Admin-System-Setting '")
        .append(effectiveSettingName).append("' in ruleset '").append(DSS_FAVOR_DROP_CREATE_VIEW_RS)
        .append("' and set its value to 'true'.").toString());
    return true;
  }

  @Override
  public boolean useQuotedAliasCasingForViews()
  {
    String key = String.format("database/databases/%s/useQuotedAliasCasingForViews", name);
    // Read on every call, not cached; the value is false when the setting is absent.
    return configuration.get(EnvironmentSettings.env(key, false, EnvironmentSettings.describe("Use Quoted Alias Casing For Views"))).booleanValue();
  }

  @Override
  public String normalizeIdentifierCasing(String identifier)
  {
    try
    {
      // Casing rules come from the engine's database information for this name. A checked
      // DatabaseException is rethrown unchecked, carrying the database name.
      return ((IDatabaseInformation) getDbInfo()).formatDBIdentifierWithCorrectCase(identifier);
    }
    catch (DatabaseException e)
    {
      throw new IllegalStateException("Exception while getting identifier case for the database name '" + name + "'.", e);
    }
  }

  @Override
  public boolean useQuotedColumns()
  {
    // Follows whichever data source configuration getDataSourceConfig picks, admin first.
    return getDataSourceConfig().useQuotedColumnNames();
  }

  private DataSourceConfiguration getDataSourceConfig()
  {
    try
    {
      // The ADMIN configuration is preferred. A ConfigurationException means none exists, so
      // STANDARD is used; a failure there propagates.
      return configMap.configForDbName(name, DataSourcePurpose.ADMIN);
    }
    catch (ConfigurationException e)
    {
      return configMap.configForDbName(name, DataSourcePurpose.STANDARD);
    }
  }

  @Override
  public Map<String, TargetDatabaseTable> searchForUnqualifiedTables(Collection<String> tables) throws SchemaGenerationException
  {
    // determine which databases to check
    List<String> dbsToCheck = getVisibleDBs();
    // Each table is resolved on its own. Tables not found in any visible database are left out, so
    // a missing key means unresolved; keys are the names exactly as passed.
    Map<String, TargetDatabaseTable> foundTables = new HashMap<>();
    for (String table : tables)
    {
      searchForUnqualifiedTable(table, dbsToCheck).ifPresent(targetTable -> {
        TargetDatabaseTable table2 = foundTables.put(table, targetTable);
      });
    }
    return foundTables;
  }

  private Optional<TargetDatabaseTable> searchForUnqualifiedTable(String tableName, List<String> dbsToCheck) throws SchemaGenerationException
  {
    for (String dbName : dbsToCheck)
    {
      // The helper finds a Data-Admin-DB-Table page for the unqualified name in dbName.
      // getTableSchema turns its class into a fully qualified table name through the class map,
      // and the result is paired with dbName. If any step is empty, the next database is tried.
      Optional<TargetDatabaseTable> potentialResult = queryHelper.getTableWithUnqualifiedName(db, tableName, dbName).flatMap(this::getTableSchema).map(
          qualifiedName -> new TargetDatabaseTable(qualifiedName, dbName));
      if (potentialResult.isPresent())
      {
        return potentialResult;
      }
    }
    return Optional.empty();
  }

  private Optional<String> getTableSchema(ClipboardPage tablePage)
  {
    String className = tablePage.getString("pyClassName");
    Optional<DatabaseTable> potentialTable;
    try
    {
      // A null table from the class map becomes an empty Optional, handled below with a warning.
      potentialTable = Optional.ofNullable(this.classMap.getTableName(className, (EngineDatabase) db));
    }
    catch (BadClassDefinitionException e)
    {
      slf4jLog.warn("Found Data-Admin-DB-Table for {}, but did not find the Class Definition.  Ignoring table mapping for the purposes of view generation.", className, e);
      // The missing class definition is only logged, and the current thread's step status is
      // cleared before returning empty.
      clearStepStatus();
      return Optional.empty();
    }
    catch (DatabaseException e)
    {
      // getTableSchema is used as a method reference inside flatMap, whose Function cannot throw
      // checked exceptions, so other database failures are wrapped unchecked.
      throw new SchemaGenerationRuntimeException(e);
    }
    if (!potentialTable.isPresent())
    {
      slf4jLog.warn("Found Data-Admin-DB-Table for {}, but did not find a mapping for the class in the class map.  Ignoring table mapping for the purposes of view generation.", className);
    }
    return potentialTable.map(DatabaseTable::getFullyQualifiedTableName);
  }

  private void clearStepStatus()
  {
    PRThread thread = threadSupplier.get();
    // Does nothing when no thread is current or the thread has no step status.
    if (thread != null && thread.getStepStatus() != null)
    {
      thread.getStepStatus().clear();
    }
  }

  @Override
  public String getBaseConnectionUserName() throws SchemaGenerationException
  {
    // Uses the STANDARD-only connection, whereas getUserThatExecutesSchema uses the default
    // ADMIN-then-STANDARD one. The two differ when an admin connection with other credentials is
    // configured.
    return getWithBaseRawJDBCConnection(this::getConnectionUser);
  }

  @Override
  public String getUserThatExecutesSchema() throws SchemaGenerationException
  {
    return getWithRawJDBCConnection(this::getConnectionUser);
  }

  private String getConnectionUser(java.sql.Connection conn) throws SchemaGenerationException
  {
    try
    {
      // On MSSQL the database user is read with SELECT USER instead of the JDBC metadata user
      // name; other platforms use the metadata.
      if (platform == DBPlatform.MSSQL)
      {
        return getDatabaseUserForMssql(conn);
      }
      return conn.getMetaData().getUserName();
    }
    catch (SQLException e)
    {
      slf4jLog.error("Exception caught determining connection user", e);
      throw new SchemaGenerationException(e);
    }
  }

  private String getDatabaseUserForMssql(java.sql.Connection conn) throws SQLException, SchemaGenerationException
  {
    try (Statement sm = conn.createStatement())
    {
      try (ResultSet rs = sm.executeQuery(SELECT_USER))
      {
        if (rs != null && rs.next())
        {
          // Returns the first column of the first row with surrounding spaces trimmed. An empty
          // result set falls through to the exception below.
          return rs.getString(1).trim();
        }
      }

    }
    throw new SchemaGenerationException("Unable to determine the database user with 'SELECT USER'");
  }

  @Nonnull
  private List<String> getVisibleDBs()
  {
    // Order matters: this database first, then its BelvaRex/PegaDATA partner, then declared
    // dependencies, so earlier entries take precedence in lookups.
    List<String> dbsToCheck = new ArrayList<>();
    // For example, name "BelvaRex" with dependency "Reports" gives ["BelvaRex", "PegaDATA",
    // "Reports"]; any other name gets only itself plus its dependencies.
    dbsToCheck.add(name);
    if ("BelvaRex".equals(name))
    {
      dbsToCheck.add("PegaDATA");
    }
    else if ("PegaDATA".equals(name))
    {
      dbsToCheck.add("BelvaRex");
    }
    dbsToCheck.addAll(getDependentDBNames());
    return dbsToCheck;
  }

  public List<String> getDependentDBNames()
  {
    try
    {
      // The record key is the class name and the database name, both upper-cased and joined by a
      // space; "Reports" opens "DATA-ADMIN-DB-NAME REPORTS". A missing record (null) gives an
      // empty list, and each pyDependencies entry adds its pyName in list order.
      return Optional.ofNullable(db.open("Data-Admin-DB-Name".toUpperCase() + " " + name.toUpperCase(),
          false)).map(page -> {
            List<String> dependencies = new ArrayList<>();
            for (ClipboardProperty clipboardProperty : (Iterable<ClipboardProperty>) page.getProperty("pyDependencies"))
            {
              dependencies.add(clipboardProperty.getPageValue().getString("pyName"));
            }
            return dependencies;
          })
          .orElse(Collections.emptyList());
    }
    catch (DatabaseException e)
    {
      // A failure to open the record is only logged. An empty list is returned, so lookups then
      // search just this database and its partner.
      slf4jLog.error("Exception caught opening {}", name, e);
    }
    return Collections.emptyList();
  }

  @Override
  public boolean isUnicodeDatabase() throws SchemaGenerationException
  {
    try
    {
      return getDbInfo().isUnicodeDatabase();
    }
    catch (DatabaseException e)
    {
      throw new SchemaGenerationException(e);
    }
  }


  @Override
  public boolean isMT()
  {
    return mtDetector.isMTSystem();
  }

  @Override
  public String getTenantName()
  {
    // Requires a current thread whose requestor is a PegaRequestor, otherwise the cast fails.
    return ((PegaRequestor) threadSupplier.get().getRequestor()).getTenantName();
  }

  @Override
  public String getTenantUniqueID()
  {
    // The unique number is found by looking up the tenant name in the session provider's tenant
    // information cache.
    return sessionProvider
        .getTenantInformationCache()
        .getInfoForName(getTenantName())
        .getTenantUniqueNumber();
  }

  @Override
  public ColumnCaseMap getCaseSensitiveColumnNamesForTable(List<String> columnNames, Set<String> classSet, String tableName) throws SchemaGenerationException
  {
    ColumnCaseMap result = new ColumnCaseMap();
    // With no classes, an empty map is returned at once, without even the pzPVStream entry or any
    // external mappings.
    if (classSet == null || classSet.isEmpty())
    {
      return result;
    }
    try
    {
      DatabaseTable table = this.classMap.getDef("Rule-Obj-Property").getTable();
      // Property rules are read from the table the class map assigns to Rule-Obj-Property, with
      // one placeholder per column name in the IN list.
      String query = "SELECT pyPropertyName, pyClassName FROM " + table.getFullyQualifiedTableName()
          + " WHERE pxObjClass = 'Rule-Obj-Property' AND pxInsID IN (" + getQuestionMarksForInClause(columnNames.size()) + ")";
      // Rule keys are matched as "!" plus the upper-cased name: ["myCol", "pyLabel"] binds
      // "!MYCOL" and "!PYLABEL" to a query ending in IN (?,?). Rows of every class come back, and
      // filtering by class happens per row.
      List<String> formattedColumnNames = columnNames.stream().map(String::toUpperCase).map(col -> "!" + col).collect(Collectors.toList());
      slf4jLog.debug("Query: {}", query);
      slf4jLog.debug("Inserts: {}", formattedColumnNames);
      String refColumn = "pzPVStream";
      // pzPVStream always gets an entry before any row is processed.
      result.putCasing(refColumn);
      doWithRawJDBCConnection(conn -> {
        try (PreparedStatement stmt = conn.prepareStatement(query))
        {
          for (int i = 0; i < formattedColumnNames.size(); i++)
          {
            stmt.setString(i + 1, formattedColumnNames.get(i));
          }
          try (ResultSet rs = stmt.executeQuery())
          {
            while (rs.next())
            {
              String pyPropertyName = rs.getString(1);
              String pyClassName = rs.getString(2);
              if (classSet.contains(pyClassName))
              {
                // The merge function chooses between the stored casing (oldValue) and this row's
                // casing (newValue). Database metadata is queried on every merge. Missing class
                // SQL, a non-matching column list, or any exception keeps the old value.
                result.mergeCasing(pyPropertyName, (oldValue, newValue) -> {
                  try
                  {
                    // with mixed-case identifiers, the new casing is only used when the class's insert columns contain that exact name
                    if (conn.getMetaData().storesMixedCaseIdentifiers())
                    {
                      // The class map's SQL lookup needs the current thread cast to IPRThread.
                      ClassSQL classSQL = classMap.getSQL(pyClassName, (IPRThread) threadSupplier.get());
                      if (classSQL == null)
                      {
                        slf4jLog.warn(SLF4JLog.FORCE_LOGGING_MARKER, "Unable to obtain SQL for {}", pyClassName);
                        return oldValue;
                      }
                      List<Column> colNames = classSQL.getInsertColumnList();
                      for (Column column : colNames)
                      {
                        if (pyPropertyName.equals(column.getName()))
                        {
                          return newValue;
                        }
                      }
                    }
                  }
                  catch (Exception e)
                  {
                    slf4jLog.error("Unable to determine if {} has {} exposed.", pyClassName, pyPropertyName, e);
                  }
                  return oldValue;
                });
              }
            }
          }
        }
        catch (SQLException e)
        {
          // SQL failures are only logged, so the result then holds just pzPVStream plus the
          // external mappings.
          slf4jLog.error("Unable to query for properties.", e);
        }
      });
    }
    catch (DatabaseException e)
    {
      throw new SchemaGenerationException(e);
    }
    // External mappings are applied last, after the casings taken from property rules.
    result.putAllCasings(readExternalMappingsFromClassDefinition(tableName, classSet));
    return result;
  }

  private List<String> getClassesMappedToTable(String tableName, Set<String> classSet)
  {
    return classSet.stream().filter(className -> {
      try
      {
        // Only the unqualified table name is compared, ignoring case. Classes whose definition
        // cannot be loaded are logged and dropped rather than failing the call.
        final DatabaseTable table = this.classMap.getDef(className).getTable();
        if (!table.getTableName().equalsIgnoreCase(tableName))
        {
          return false;
        }
      }
      catch (DatabaseException e)
      {
        slf4jLog.error("Unable to fetch class definition for class {}", className, e);
        return false;
      }
      return true;
    })
        .collect(Collectors.toList());
  }

  private ColumnCaseMap readExternalMappingsFromClassDefinition(String tableName, Set<String> classSet) throws SchemaGenerationException
  {
    try
    {
      final ColumnCaseMap externalMappings = new ColumnCaseMap();
      //Fetch list of classes that are mapped to the table
      final List<String> classesMappedToTable = getClassesMappedToTable(tableName, classSet);
      if (!classesMappedToTable.isEmpty())
      {
        populateExternalMappingsFromClasses(externalMappings, classesMappedToTable);
      }
      else
      {
        slf4jLog.info(SLF4JLog.FORCE_LOGGING_MARKER, "No classes mapped to table {}", tableName);
      }
      slf4jLog.debug("External mapping list {}", externalMappings);
      return externalMappings;
    }
    catch (DatabaseException e)
    {
      throw new SchemaGenerationException(e);
    }
  }

  /**
   * Populate the mappings from List Spec based on class names
   */
  protected void populateExternalMappingsFromClasses(final ColumnCaseMap externalMappings, final List<String> classesMappedToTable) throws DatabaseException
  {
    // columnToClassMapping maps each upper-cased column to the class that first supplied its
    // casing. duplicateMappingMap collects the classes whose differing casing was ignored. Both
    // span all batches, so the first casing seen in any batch wins.
    final Map<String, String> columnToClassMapping = new HashMap<>();
    final Map<String, Set<String>> duplicateMappingMap = new HashMap<>();
    slf4jLog.debug("Fetching external mapping details of classes {}", classesMappedToTable);
    // query the classes in batches to keep the in-condition within its size limit
    for (int i = 0; i < classesMappedToTable.size(); i += ORACLE_MAX_IN_CLAUSE)
    {
      // For example, 2500 classes give batches 0–999, 1000–1999 and 2000–2499, each with a fresh
      // list specification.
      List<String> classTableMapSingleIteration = classesMappedToTable.subList(i, Math.min(i + ORACLE_MAX_IN_CLAUSE, classesMappedToTable.size()));
      final BasicListSpecification listSpec = getListSpec();
      listSpec.addInCondition("pyClassName", classTableMapSingleIteration.toArray(new String[0]));
      listSpec.setMaxResultCount(0);
      listSpec.setSortProperties(new String[] { "Rule-Obj-Class" });
      populateExternalMappingsFromListSpec(externalMappings, columnToClassMapping, listSpec, duplicateMappingMap);
    }
    // After all batches, one forced warning is logged per conflicting column, naming the kept
    // casing, its class and the ignored classes.
    for (Map.Entry<String, Set<String>> entry : duplicateMappingMap.entrySet())
    {
      slf4jLog.warn(SLF4JLog.FORCE_LOGGING_MARKER, "Multiple casings found in external mappings for '{}'. Using the casing from '{}' and ignoring the casings from {}",
          externalMappings.getCasing(entry.getKey()),
          columnToClassMapping.get(entry.getKey()),
          entry.getValue());
    }
  }

  /**
   * Populate the external mapping list (externalMappings) from the list spec
   * @param externalMappings external mapping list
   * @param columnToClassMapping external mappings to the class mapping
   * @param listSpec List Spec whose results will be processed
   */
  protected void populateExternalMappingsFromListSpec(final ColumnCaseMap externalMappings, final Map<String, String> columnToClassMapping, final BasicListSpecification listSpec,
      final Map<String, Set<String>> duplicateMappingMap)
        throws DatabaseException
  {
    // The packager is assigned inside the try, so the finally block closes it even if listing or
    // iteration fails. The null check covers a failure before assignment.
    ResultIteratorResultPackager resultIteratorPackager = null;
    try
    {
      resultIteratorPackager = listSpec.getResultIteratorPackager();
      ((PegaDatabase) db).list(listSpec, resultIteratorPackager);
      // list fills the packager, whose result iterator is then read.
      ResultPageIterator resultIter = resultIteratorPackager.getResultIter();
      addExternalMappings(resultIter, externalMappings, columnToClassMapping, duplicateMappingMap);
    }
    finally
    {
      if (resultIteratorPackager != null)
      {
        resultIteratorPackager.close();
      }
    }

  }

  private void addExternalMappings(final ResultPageIterator resultIter, final ColumnCaseMap externalMappings, final Map<String, String> columnToClassMapping, final Map<String, Set<String>> duplicateMappingMap)
    throws DatabaseException
  {
    while (resultIter.hasNext())
    {
      ClipboardPage resultsPage = (ClipboardPage) resultIter.next();
      // Each result is a class definition page, and every entry of its pxClassSQL.pxColumnMap
      // contributes one column name.
      for (ClipboardProperty clipboardProperty : (Iterable<ClipboardProperty>) resultsPage.getPage("pxClassSQL").getProperty("pxColumnMap"))
      {
        ClipboardPage page = clipboardProperty.getPageValue();
        String columnName = page.getString("pxColumnName");
        // Entries without a column name are skipped.
        if (!Strings.isNullOrEmpty(columnName))
        {
          String columnNameInUpperCase = columnName.toUpperCase();
          if (externalMappings.containsCasing(columnName))
          {
            // only if the two column names aren't the same case is this a concern
            if (!columnName.equals(externalMappings.getCasing(columnName)))
            {
              duplicateMappingMap.computeIfAbsent(columnNameInUpperCase, __ -> new HashSet<>()).add(resultsPage.getString("pyClassName"));
            }
          }
          else
          {
            // The first casing for a column is kept, and its class is remembered under the
            // upper-cased name for the warning.
            externalMappings.putCasing(columnName);
            columnToClassMapping.put(columnNameInUpperCase, resultsPage.getString("pyClassName"));
          }
        }
      }
    }
  }

  private BasicListSpecification getListSpec() throws DatabaseException
  {
    return dataProvider.ctorBasicListSpecification("Rule-Obj-Class", null, false, false, db);
  }

  private String getQuestionMarksForInClause(int count)
  {
    // For example, count 3 gives "?,?,?" and count 0 gives "".
    return Stream.generate(() -> "?").limit(count).collect(Collectors.joining(","));
  }

  @Override
  public Optional<String> getModelTableName(String tableNameInDB) throws SchemaGenerationException
  {
    // determine which databases to check
    List<String> dbNames = getVisibleDBs();

    // The first database in visible order that knows the table wins.
    for (String dbName : dbNames)
    {
      Optional<String> modelTableName = queryHelper.getModelTableName(db, tableNameInDB, dbName);
      if (modelTableName.isPresent())
      {
        return modelTableName;
      }
    }

    return Optional.empty();
  }

  @Override
  public List<String> getMatchingModelTables(String tableName) throws SchemaGenerationException
  {
    // Query results are written into pxResults on this page.
    ClipboardPage listPage = ClipboardPageFactory.acquire();
    listPage.putString("pyMaxRecords", "0");

    StringBuilder sb = new StringBuilder(100);
    // The table name is upper-cased and its single quotes are doubled so it stays inside the SQL
    // literal: "o'brien" becomes 'O''BRIEN'. upper() on the column makes the match
    // case-insensitive.
    sb.append("select ").append("pyTableName").append(" as \"TABLE\" from {class:").append("Data-Admin-DB-Table")
        .append("} where ").append("pxObjClass").append(" = '").append("Data-Admin-DB-Table")
        .append("' and upper(").append("pzModelTableName").append(") = '").append(tableName.toUpperCase().replace("'", "''")).append("'");

    // in a multi-tenant installation, restrict the results to the current tenant
    if (dataProvider.isMultiTenantEnvironment())
    {
      // This is the requestor's tenant ID hash, or "" when the system is not multi-tenant.
      String tenantId = getTenantId();
      sb.append("and upper(").append("pzTenantId").append(") = '").append(tenantId.toUpperCase()).append("'");
    }

    try
    {
      db.executeRDB(sb.toString(), listPage);
    }
    catch (DatabaseException de)
    {
      throw new SchemaGenerationException(de);
    }

    List<String> tables = new ArrayList<>();
    Iterator<ClipboardProperty> iter = listPage.getProperty("pxResults").iterator();
    while (iter.hasNext())
    {
      ClipboardPage result = iter.next().getPageValue();
      // Reads the TABLE alias given in the select list.
      tables.add(result.getString("TABLE"));
    }

    return tables;
  }

  @Override
  public boolean doesTableExist(String schemaName, String tableName) throws SchemaGenerationException
  {
    try
    {
      // Delegates to the engine's table-existence check for this database name and the given
      // schema.
      return ((PegaDatabase) db).isTableExists(getName(), null, schemaName, tableName);
    }
    catch (DatabaseException de)
    {
      throw new SchemaGenerationException(de);
    }
  }

  @Override
  public boolean isValidPropertyName(String targetClassName, String columnName, boolean includeDescendantColumns) throws SchemaGenerationException
  {
    ClassDefinition targetClassDef = db.getClassDef(targetClassName);
    Iterator childItr = targetClassDef.getDescendantIter();
    List<String> classesToCheck = new ArrayList<>();
    classesToCheck.add(targetClassDef.getName());
    // Descendants are considered only when includeDescendantColumns is set, and only those stored
    // in the same fully qualified table as the target.
    while (includeDescendantColumns && childItr.hasNext())
    {
      ClassDefinition cdChild = (ClassDefinition) childItr.next();
      String childClassName = cdChild.getName();
      try
      {
        if (cdChild.getTable().getFullyQualifiedTableName().equals(targetClassDef.getTable().getFullyQualifiedTableName()))
        {
          classesToCheck.add(childClassName);
        }
      }
      catch (DatabaseException de)
      {
        throw new SchemaGenerationException(de);
      }
    }

    Dictionary impl = threadSupplier.get().getDictionary();
    // For each class, the dictionary's defined property name for the column is checked first, then
    // external mappings. The first match returns true.
    for (String className : classesToCheck)
    {
      // check for the column name as defined
      String propertyName = impl.getDefinedPropertyName(className, columnName);
      if (!Strings.isNullOrEmpty(propertyName))
      {
        return true;
      }

      // check for an external mapping in the target class
      if (isExternallyMappedColumn(className, columnName))
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isAncestorOf(Set<String> aPossibleAncestorNames, String aPossibleDescendantName) throws SchemaGenerationException
  {
    // An empty set gives false, and the loop stops at the first ancestor found.
    boolean foundAncestor = false;
    try
    {
      for (String ancestorName : aPossibleAncestorNames)
      {
        foundAncestor = classMap.isAncestorOf(ancestorName, aPossibleDescendantName);
        if (foundAncestor)
        {
          break;
        }
      }
    }
    catch (BadClassDefinitionException bcde)
    {
      throw new SchemaGenerationException(bcde);
    }
    return foundAncestor;
  }

  private boolean isExternallyMappedColumn(String className, String columnName)
  {
    ClassDefinition classDef = db.getClassDef(className);
    Map<String, String> propertyToColumnMap = classDef.getPropertyToColumnMap();
    Collection<String> columns = propertyToColumnMap.values();
    // Columns are the values of the property-to-column map, compared ignoring case; "CUSTOMERID"
    // matches "CustomerId".
    return columns.stream().anyMatch(column -> column.equalsIgnoreCase(columnName));
  }

  private String getTenantId()
  {
    // Stays "" when the system is not multi-tenant.
    String tenantId = "";
    // are we in a MT database?
    if (isMT())
    {
      // get the request info for this request
      PRThread thread = threadSupplier.get();
      IPRRequestor requestor = (IPRRequestor) thread.getRequestor();
      tenantId = requestor.getTenantIDHash();
    }
    return tenantId;
  }

  @Override
  public boolean isTenantContext()
  {
    String tenantId = getTenantId();
    // True only when the tenant id is non-empty and not exactly "shared".
    return !Strings.isNullOrEmpty(tenantId) && !"shared".equals(tenantId);
  }

  @Override
  public boolean requiresTenantQualification(String tableName, String schemaName) throws SchemaGenerationException
  {
    try
    {
      // A system that is not multi-tenant never needs tenant qualification.
      if (!isMT())
      {
        return false;
      }

      StringMap keys = new HashStringMap();
      keys.putString("pxObjClass", "Data-Admin-DB-Name");
      // The Data-Admin-DB-Name record is found by pyRWDatabase equal to the trimmed database name.
      keys.putString("pyRWDatabase", name.trim());

      ClipboardPage dbInstance = db.open(keys, false);
      // When the database record belongs to a tenant, no qualification is needed.
      if (isDatabaseInTenantContext(dbInstance))
      {
        return false;
      }

      // For a shared database, qualification is needed only when the table is not found in the
      // given schema.
      return !doesTableExist(schemaName, tableName);
    }
    catch (DatabaseException de)
    {
      throw new SchemaGenerationException(de);
    }
  }

  private boolean isDatabaseInTenantContext(ClipboardPage dbInstancePage)
  {
    // only shared database can be a non tenant context.
    return !"shared".equalsIgnoreCase(((PegaClipboardPage) dbInstancePage).getTenantId());
  }

}
