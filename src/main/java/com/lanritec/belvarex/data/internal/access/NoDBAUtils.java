/*
 * Singleton database-maintenance helper that analyses and changes the schema behind the rule
 * engine. It finds columns worth indexing from the filters and list fields of report definitions.
 * It also finds unused tables, orphan columns and classes stored in the @baseclass table, and it
 * creates indexes or drops tables and columns. The analysis methods read clipboard list pages,
 * change-log entries, class definitions and JDBC-style metadata, and combine them into maps keyed
 * by upper-cased table and column names. Schema changes borrow pooled connections, record each
 * change in the change log under one change source, and commit through the thread's database.
 * Index names still being created are reserved in a shared synchronized set, so concurrent
 * creations never pick the same name.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.common.util.ColumnFormatter;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConfiguration;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.IDatabaseInformation;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.access.TableInformationMap;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DataStoreTableKey;
import com.lanritec.belvarex.data.internal.store.DatabaseCallableStatement;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseDatabaseMetaData;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.INoDBAUtils;
import com.lanritec.belvarex.priv.database.IndexCandidates;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.priv.database.TableClassMappingInfo;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.database.NonexistentTableException;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.ddl.ChangeLogConstants;
import com.lanritec.platform.schemageneration.table.TableRenameUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings({"WeakerAccess", "DeprecatedIsStillUsed", "deprecation"})
public class NoDBAUtils implements INoDBAUtils {

  private static final String VERSION = ModuleVersion.register("$Id: NoDBAUtils.java 191442 2016-05-06 13:18:56Z AlexRivera $");

  // Shared, package-visible logger; the static nested index generators also log through it.
  static final LogHelper oLog = new LogHelper(NoDBAUtils.class);

    // Takes an argument it ignores and leaves every field at its initializer. It lets subclasses
    // exist apart from the singleton, and those subclasses can override the protected hooks
    // useQuotedColumnsForDB, executeSchemaModification and generateAlterTableDropColumnDDL.
    protected NoDBAUtils(String aArg) {
    }

  // Change source written with every change-log entry this class records for dropped tables,
  // dropped columns and created indexes.
  private final String CHANGE_SOURCE = "DATABASE OPTIMIZATION";

  // Result of isCachedBuild, which means something only once bHasBuildTypeBeenChecked is true.
  // Both flags are static, so the check runs once per class load, not once per instance.
  private static boolean bIsCachedBuild = false;
  private static boolean bHasBuildTypeBeenChecked = false;

  // Index names reserved by createIndex and not yet released. A name is added under a lock on this
  // set before its DDL is prepared. It is removed when preparation fails, or in the generator's
  // finally block after the statement runs. Two concurrent creations for the same column and table
  // therefore get distinct names.
  private final Set<String> indexNames = Collections.synchronizedSet(new HashSet<>());

  // Filled lazily by getOtherTable with the fully qualified table of @baseclass. It is never
  // reset, so a later change to that mapping is not seen while the singleton lives.
  private String mOtherTable = null;

  // static instance of this class
  private static NoDBAUtils gInstance = new NoDBAUtils();

  /**
   * Private constructor.
   * The static gInstance variable is initialized above so the static
   * getInstance method can return the same single object.
   */
  private NoDBAUtils() {
    // This constructor is here just so we can make it private!
  }

  /**
   * Get singleton instance.
   */
  public static INoDBAUtils getInstance() {
    // Always the same eagerly created instance; callers see only the INoDBAUtils interface.
    return gInstance;
  }

  // Returns the columns that report definitions filter or join on but that no index leads with. It
  // collects report references keyed SCHEMA.TABLE.COLUMN, drops keys whose table is a view, drops
  // keys whose column already starts an index, then sorts the rest. A blank database name gives an
  // empty list without touching the database. SQL errors become a DatabaseException, and the
  // borrowed connection is returned whether or not the method succeeds.
  @Override
  public List<IndexCandidates> getIndexCandidates(String aDBName, String aApplicationName, String aAppVersion, boolean aIsInternalToPega) throws DatabaseException {

    if (StringUtils.isBlank(aDBName)) {
      return new ArrayList<>();
    }

    ConnectionManager cm = DataProviderBridge.get().getConnectionManager(true, true, null);
    DatabaseConnectionImpl conn = null;
    try {

      // Report references are gathered before a connection is borrowed, so the connection is held
      // only for the metadata lookups that follow.
      IPRThread gThread = (IPRThread) ThreadContainer.get();

      //Get report references
      Map<String, Set<StringMap>> reportReferences = getReportReferences(gThread, aDBName, aApplicationName, aAppVersion, false, aIsInternalToPega);

      conn = (DatabaseConnectionImpl) cm.getConnection(aDBName, null, false);

      //Remove views
      filterViews(aDBName, reportReferences, conn);

      //Remove columns that already have index defined
      List<IndexCandidates> candidateColumns = filterPropertiesIfIndexAlreadyExist(aDBName, reportReferences, gThread, conn);

      // The ordering comes from IndexCandidates' own comparison, which is defined outside this
      // class.
      Collections.sort(candidateColumns);

      // Debug line format is table:column:reference count:existing index count.
      for (IndexCandidates ic : candidateColumns) {
        oLog.debug(ic.getTableName() + ":" + ic.getColumnName() + ":" + ic.getCount() + ":" + ic.getExistingIndexCount());
      }

      return candidateColumns;
    } catch (SQLException ex) {
      String message = "Identifying candidates for index creation failed.";
      // Wraps the SQL failure in a DatabaseException with reason code 30, the code every SQL
      // failure in this class uses.
      DatabaseException dbEx = ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "Identifying candidates for index creation failed.",
          null, null, null);
      oLog.error(ex);
      throw dbEx;
    } finally {
      if (conn != null) {
        cm.returnConnection(conn);
      }
    }

  }

  // Deprecated pass-through; DatabaseValidationUtilsImpl does all the work.
  @Override
  @SuppressWarnings("WeakerAccess")
  @Deprecated
  public Map<String, Set<String>> getClassesFromHierarchy(String className, String propertyName, boolean includeAscendents) {
    return DatabaseValidationUtilsImpl.getInstance().getClassesFromHierarchy(className, propertyName, includeAscendents);
  }


  // Finds tables in a schema that nothing in the application accounts for, and reports how many
  // rows each holds per class. It starts from every TABLE in the selected database's default
  // schema, held as lower-cased fully qualified names. It then removes tables whose
  // TableInformation cannot be built, external tables, the @baseclass table and the queue bix
  // table. It also removes tables registered as Data-Admin-DB-Table for any definition sharing
  // this schema and, unless internal, the shipped tables. The remaining names are counted by
  // getTablesWithInstanceCount.
  @Override
  @SuppressWarnings("unchecked")
  public List<TableClassMappingInfo> getUnUsedDataBaseTables(String aDbName, boolean isInternalToPega) throws DatabaseException {

    IPRThread gThread = (IPRThread) ThreadContainer.get();
    Database db = gThread.getDatabase();
    // A null database name means the base database of the JDBC connection manager.
    String selectedDB = (aDbName == null) ? ((JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(true, true, null)).getBaseDBName() : aDbName;
    TableInformationMap map = DataProviderBridge.get().getTableMap();

    //Check for the definition with same selectedDB schema name
    Map<String, DatabaseInformationImpl> dbDefsWithSameSchema = getDbsWithSameSchema(selectedDB, gThread, (EngineDatabase) db);

    // get all non-infrastructure with 0 instances
    DatabaseConnectionImpl connection = (DatabaseConnectionImpl) ((EngineDatabase) db).getConnectionStore().getConnection(selectedDB);
    // The selected database's own information comes from the same-schema map, so it is found only
    // when the selected name is among the listed Data-Admin-DB-Name entries.
    DatabaseInformation dbInfo = dbDefsWithSameSchema.get(selectedDB);
    Collection<DatabaseTable> allTablesInSchema = null;

    // Names are kept in lower case so the removals below match no matter how each source cases its
    // identifiers.
    HashSet<String> allFullyQualifiedTableNamesInSchema = new HashSet<>();
    try {
      allTablesInSchema = db.getDBTables(selectedDB, connection.getCatalog(), dbInfo.getDefaultSchemaForConnection(), new String[]{"TABLE"});
      for (DatabaseTable t : allTablesInSchema) {
        allFullyQualifiedTableNamesInSchema.add(t.getFullyQualifiedTableName().toLowerCase());
      }

      ClassDefinition baseClass = db.getClassDef("@baseclass");
      String baseTable = baseClass.getTable().getTableName();
      String bixTable = "pr_sys_queues_bix";

      TableInformation tableInfo = null;
      for (DatabaseTable t : allTablesInSchema) {
        EngineDatabaseTable dbTable = (EngineDatabaseTable) t;
        DatabaseTableKey tableKey = new DatabaseTableKey(dbTable);
        try {
          tableInfo = map.get(tableKey, (EngineDatabase) db);
        } catch (NonexistentTableException nte) {
          oLog.error("Ignoring processing of table" + t.toString()
              + ", as the construction of TableInformation object has failed. Could be because of table presence with no Columns defined on it. " +
              "Please consider reviewing (or deleting) this table for cleaner schema.");
          // A table with no columns can make TableInformation construction fail. Such a table is
          // logged and removed, so it is never reported or counted.
          allFullyQualifiedTableNamesInSchema.remove(dbTable.getFullyQualifiedTableName().toLowerCase());
          continue;
        }
        // The check uses the unqualified table name and ignores case, so the base table and the
        // bix table are excluded in whatever schema they appear.
        if (tableInfo.isExternal() || baseTable.equalsIgnoreCase(tableInfo.getName().getTableName()) || bixTable.equalsIgnoreCase(tableInfo.getName().getTableName())) {
          allFullyQualifiedTableNamesInSchema.remove(dbTable.getFullyQualifiedTableName().toLowerCase());
        }
      }

      // Tables registered for other database definitions that share this default schema count as
      // used, since they live in the same physical schema.
      Set<DatabaseTable> dataAdminDBTables = getDataAdminDBTables(dbDefsWithSameSchema, gThread, (EngineDatabase) db, dbInfo.getDefaultSchemaForConnection());
      for (DatabaseTable t : dataAdminDBTables) {
        allFullyQualifiedTableNamesInSchema.remove(t.getFullyQualifiedTableName().toLowerCase());
      }

      // Shipped tables recorded in the change log are excluded for non-internal callers; internal
      // callers still see them.
      if (!isInternalToPega) {
        Set<DatabaseTable> shippedTables = getAllShippedPRPCTables(selectedDB, null, null, null, gThread);
        for (DatabaseTable t : shippedTables) {
          allFullyQualifiedTableNamesInSchema.remove(t.getFullyQualifiedTableName().toLowerCase());
        }
      }
    } catch (SQLException ex) {
      String msg = "failed to get the database meta data for \"" + selectedDB;
      DatabaseException dbEx = ExceptionInformation.createExceptionDueToDBFailure(ex, 30, msg, null, null, null);
      throw dbEx;
    } finally {
      ((EngineDatabase) db).getConnectionStore().returnConnection(connection, aDbName);
    }

    // get instance count of these tables
    return getTablesWithInstanceCount(selectedDB, allFullyQualifiedTableNamesInSchema, gThread);
  }

  // Maps each listed database definition whose default schema equals the given database's,
  // ignoring case, to its information. For example, if A and B both use schema DATA and C uses
  // RULES, asking for A gives entries for A and B. Definitions that fail to load are logged and
  // skipped instead of failing the whole analysis.
  private Map<String, DatabaseInformationImpl> getDbsWithSameSchema(String aDBName, IPRThread gThread, EngineDatabase aDB)
      throws DatabaseException {
    String schemaOfSelectedDB = DatabaseInformationMapImpl.getDBInfoMap().get(aDBName, null, aDB).getDefaultSchema();
    Map<String, DatabaseInformationImpl> dbDefsWithSameSchema = new HashMap<>();

    List<String> dbNamesList = getDADNs(gThread);
    for (String dbName : dbNamesList) {
      try {
        DatabaseInformationImpl dbInfo = DatabaseInformationMapImpl.getDBInfoMap().get(dbName, null, aDB);
        String dbSchema = dbInfo.getDefaultSchema();
        if (schemaOfSelectedDB.equalsIgnoreCase(dbSchema)) {
          dbDefsWithSameSchema.put(dbName, dbInfo);
        }
      } catch (DatabaseException | PRRuntimeException e) {
        oLog.warn("Unable to use database configuration for db: " + dbName, e);
      }
    }
    return dbDefsWithSameSchema;
  }

  // Lists every Data-Admin-DB-Name instance and collects its pyRWDatabase value. Clipboard result
  // lists are indexed from 1, so the loop runs from 1 to size.
  private List<String> getDADNs(IPRThread gThread) throws DatabaseException {

    List<String> dbNamesList = new ArrayList<>();

    // list all Data-Admin-DB-Name instances
    ClipboardPage criteriaPg = gThread.createPage("Code-Pega-List", null);
    criteriaPg.putString("pyObjClass", "Data-Admin-DB-Name");
    criteriaPg.putString("pyMaxRecords", "0");
    gThread.getDatabase().list(criteriaPg, false);

    ClipboardProperty res = criteriaPg.getProperty("pxResults");

    int i = 1;
    while (i <= res.size()) {
      ClipboardPage page = res.getPageValue(i);
      dbNamesList.add(page.getStringIfPresent("pyRWDatabase"));
      i++;
    }
    return dbNamesList;
  }

  // Deprecated. Each table is logged as dropped in the change log before its drop statement runs,
  // one statement per table. The list page only serves as the results page that executeRDB needs.
  // The table name goes into the statement verbatim, so it must already be a valid identifier,
  // qualified where needed.
  @Override
  @Deprecated
  @SuppressWarnings({"WeakerAccess", "unused"})
  public void dropTables(Collection<String> tablesToDrop, String aDbName) throws DatabaseException {
    IPRThread gThread = (IPRThread) ThreadContainer.get();
    Database db = gThread.getDatabase();
    for (String databaseTable : tablesToDrop) {
      ClipboardPage listPage = gThread.createPage("Code-Pega-List", null);
      listPage.putString("pyMaxRecords", "0");
      listPage.putString("pyObjClass", "Rule-Obj-Class");
      ChangeLogImpl.getInstance(aDbName).logDropTable(databaseTable, CHANGE_SOURCE);
      db.executeRDB("drop table " + databaseTable, listPage);
    }
  }

  // Deprecated. For each table, the column names are first put into the database's identifier case
  // and then dropped together through dropColumn. Each column is then logged in the change log,
  // and the thread's database is committed before the next table. A null map is rejected at once.
  @SuppressWarnings({"unused", "WeakerAccess"})
  @Override
  @Deprecated
  public void deleteColumns(String aDBName, Map<String, Set<String>> columnsToDelete) throws DatabaseException {

    if (columnsToDelete == null) {
      throw new IllegalArgumentException("table-column map cannot be null");
    }

    IPRThread gThread = (IPRThread) ThreadContainer.get();
    Database db = gThread.getDatabase();

    Iterator tableMapIter = columnsToDelete.keySet().iterator();
    DatabaseInformationImpl dbInfo = (DatabaseInformationImpl) db.getDBInfo(aDBName);
    while (tableMapIter.hasNext()) {
      String tableName = (String) tableMapIter.next();
      Set<String> columns = columnsToDelete.get(tableName);
      Set<String> columnsInCorrectCase = new HashSet<>();
      for (String column : columns) {
        columnsInCorrectCase.add(dbInfo.formatDBIdentifierWithCorrectCase(column, dbInfo.getIdentifierCase()));
      }
      dropColumn(aDBName, db, tableName, columnsInCorrectCase);
      for (String column : columnsInCorrectCase) {
        ChangeLogImpl.getInstance(aDBName).logDropColumn(tableName, column, CHANGE_SOURCE);
      }
      gThread.getDatabase().commit();
    }

  }

  // Union of two analyses: columns added by optimization or modify-database that no report
  // references, and columns in mapped tables with no matching property. combineMaps joins the two
  // results only where their table key strings are equal.
  @Override
  public Map<String, Set<String>> getOrphanColumnMap(String aDataSource, boolean aIsInternalToPega) throws DatabaseException {

    Map<String, Set<String>> colWithOutReports = getColumnsNotUsedInReportsMap(aDataSource, aIsInternalToPega);
    Map<String, Set<String>> colWithoutProps = getColumnsWithoutProperties(aDataSource, aIsInternalToPega);
    Map<String, Set<String>> combinedMap = combineMaps(colWithOutReports, colWithoutProps);

    return combinedMap;
  }

  /**
   * @deprecated
   * @see #createSingleIndexSynchronously(String, String, String, String, String)
   */
  @SuppressWarnings({"unused", "WeakerAccess"})
  @Override
  @Deprecated
  public String createSingleIndex(String aDataSourceName, String aTableName, String aColumnName, String aIndexType, String aSchemaName) throws DatabaseException {
    // Runs the index DDL on a background thread. The name is returned and the change-log entry is
    // written before the index is built, and whether or not building succeeds.
    return createIndex(aDataSourceName, aTableName, aColumnName, aIndexType, aSchemaName, new AsyncIndexGenerator());
  }

  @Override
  public String createSingleIndexSynchronously(String aDataSourceName, String aTableName, String aColumnName, String aIndexType, String aSchemaName) throws DatabaseException {
    // Runs the DDL on the calling thread. A failure comes out as a RuntimeException before the
    // change log is written.
    return createIndex(aDataSourceName, aTableName, aColumnName, aIndexType, aSchemaName, new IndexGeneratorImpl());
  }

  // Shared path for both index entry points. It borrows a connection, derives a free index name
  // and builds the create-index statement for the database. It then hands the connection and
  // statement to the given generator, which from then on must close the statement, return the
  // connection and release the name. After run returns, the index is logged and the thread's
  // database is committed.
  private String createIndex(String aDataSourceName, String aTableName, String aColumnName, String aIndexType, String aSchemaName, IndexGenerator indexCreator) throws DatabaseException {

    DatabaseConnectionImpl connection = null;
    IPRThread gThread = (IPRThread) ThreadContainer.get();
    Database database = gThread.getDatabase();

    try {
      connection = getConnection(aDataSourceName, gThread);

      DatabaseInformationImpl dbInfo = (DatabaseInformationImpl) database.getDBInfo(aDataSourceName);
      // The base name is column + table + Index, in the database's identifier case. For example,
      // column pyStatus on table orders gives pyStatusordersIndex before case formatting and any
      // renaming.
      String baseIndexName = dbInfo.formatDBIdentifierWithCorrectCase(aColumnName + aTableName + "Index", dbInfo.getIdentifierCase());

      TableRenameUtil renameUtil = PRModulesProvider.get().getSchemaGeneration().getTableRenameUtil();
      String indexName;
      while (true) {
        String modifiedIndexName;

        try {
          DBInfo dbInfo2 = PRModulesProvider.get().getSchemaManagement().getDBInfoFactory().getDBInfoMap().getInfoForDB(aDataSourceName);
          // The rename utility may alter the base name to meet the database's naming rules. Its
          // exception is rewrapped as SQLException so the outer handler reports it with the other
          // SQL failures.
          modifiedIndexName = renameUtil.getModifiedIndexNameIfRequired(dbInfo2, baseIndexName, aTableName, aSchemaName, true);
        } catch (SchemaGenerationException sge) {
          throw new SQLException(sge);
        }

        indexName = dbInfo.formatDBIdentifierWithCorrectCase(modifiedIndexName, dbInfo.getIdentifierCase());
        // The check and the insert happen under one lock, so two threads cannot both claim the
        // same name. If the name is taken, the loop computes the name again and retries until one
        // is free.
        synchronized (indexNames) {
          if (indexNames.contains(indexName)) {
            continue;
          } else {
            indexNames.add(indexName);
          }
        }
        break;
      }

      // A blank schema falls back to the database's default schema for the generated statement.
      if (StringUtils.isBlank(aSchemaName)) {
        aSchemaName = dbInfo.getDefaultSchema();
      }

      String indexQuery;
      DatabasePreparedStatement preparedStmt;
      try {
        indexQuery = SQLSelector.getSQLGenerator(dbInfo).createIndexQuery(aTableName, aColumnName, indexName, aIndexType, aSchemaName, aDataSourceName);
        preparedStmt = connection.prepareStatement(indexQuery, null, null, aTableName);
      } catch (SQLException | RuntimeException sqlEx) {
        // Releases the reservation when the statement cannot be built, since no generator will run
        // to release it.
        indexNames.remove(indexName);
        throw sqlEx;
      }
      indexCreator.setContext(connection, preparedStmt, indexNames, indexName);
      // Ownership passes to the generator here. Clearing the local variable keeps the finally
      // block from returning a connection that the generator returns itself.
      connection = null;
      indexCreator.run();
      // Logged with a single-column list and the final index name, which may have been renamed.
      ChangeLogImpl.getInstance(aDataSourceName).logCreateIndex(aTableName, Collections.singletonList(aColumnName), indexName, CHANGE_SOURCE);
      gThread.getDatabase().commit();
      return indexName;
    } catch (SQLException ex) {
      String message = "Index Creation for Column '" + aColumnName + "' from Table '" + aTableName + "' has failed.";
      DatabaseException dbEx = ExceptionInformation.createExceptionDueToDBFailure(ex, 30, message, null, null, null);
      oLog.error(ex);
      throw dbEx;
    } finally {
      if (connection != null) {
        returnConnection(connection, gThread);
      }
    }
  }

  private DatabaseConnectionImpl getConnection(String dbName, IPRThread thread) throws DatabaseException {
    return (DatabaseConnectionImpl) getConnectionManager(thread).getDataStoreConnection(dbName, thread, true, true);
  }

  private void returnConnection(DatabaseConnectionImpl connection, IPRThread thread) throws DatabaseException {
    getConnectionManager(thread).returnConnection(connection);
  }

  // Both helpers above go through this cast of the thread's connection manager, so borrowing and
  // returning use the same JdbcConnectionManager.
  private JdbcConnectionManager getConnectionManager(IPRThread thread) throws DatabaseException {
    return (JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(thread);
  }


  // Reports writable classes of the given application that are stored in the @baseclass table,
  // with their instance counts. Both the application name and the version are required; without
  // them the error is logged and null, not an empty list, is returned.
  @SuppressWarnings("unchecked")
  @Override
  public List<TableClassMappingInfo> getInvalidClassMappings(String aApplicationName, String aAppVersion, boolean aIsInternalToPega) throws DatabaseException {

    IPRThread gThread = (IPRThread) ThreadContainer.get();

    List<String> ruleSets = null;
    if (!StringUtils.isBlank(aApplicationName) && !StringUtils.isBlank(aAppVersion)) {
      ruleSets = getRuleSets(gThread, aApplicationName, aAppVersion);
    }

    if (ruleSets == null) {
      oLog.error("No rulesets found for the given Application Name " + aApplicationName + " and version " + aAppVersion);
      return null;
    }

    RulesetList rsList = getRuleSetForApplication(gThread, ruleSets);

    List<TableClassMappingInfo> invalidMappings = getClassesMappedToPrOther(rsList, aIsInternalToPega, gThread);

    return invalidMappings;
  }

  // For every Data-Admin-DB-Table of the data source that maps to classes, finds columns that no
  // property of those classes or their ancestors accounts for. Results are keyed by the
  // upper-cased fully qualified table name in a TreeMap, so tables come out sorted. Each value is
  // a sorted set of upper-cased column names.
  @Override
  public Map<String, Set<String>> getColumnsWithoutProperties(String aDataSource, boolean aIsInternalToPega) throws DatabaseException {

    IPRThread aThread = (IPRThread) ThreadContainer.get();

    Map<String, Set<String>> unUsedColumns = new TreeMap<>();

    Map<DatabaseTable, Collection<ClassDefinition>> tableClassesMap = getTableToClassMap(aDataSource, aIsInternalToPega, aThread);
    Map<DatabaseTable, Collection<Column>> tableColumnsMap = getTableColumnsMap(tableClassesMap.keySet(), aThread);

    Collection<Column> columns = null;

    for (DatabaseTable dt : tableColumnsMap.keySet()) {

      columns = tableColumnsMap.get(dt);

      // A table whose column list came back null is skipped, not treated as a table with no
      // columns.
      if (columns == null) {
        continue;
      }

      Collection<ClassDefinition> classes = tableClassesMap.get(dt);

      Set<String> extColsInUppercase = getExternalMappingColumnsInUpperCase(classes, aThread);

      //Filter the filtered property,externally mapped column
      Set<String> colsToCheck = checkCacheAndfilterColumns(columns, classes, extColsInUppercase);

      // Skipping empty sets matters because getColumnsInTableWithoutProperties builds an IN list
      // and trims its last character, which needs at least one entry.
      if (!colsToCheck.isEmpty()) {

        Set<String> orphanCols = getColumnsInTableWithoutProperties(colsToCheck, classes);

        for (String colName : orphanCols) {
          addToMap(unUsedColumns, dt.getFullyQualifiedTableName().toUpperCase(), colName.toUpperCase());
        }
      }
    }
    return unUsedColumns;
  }

  // Drops columns known to be in use and returns the rest in lower case for the property query.
  // Excluded are externally mapped columns, pzPVStream, pzTenantId on a multi-tenant node, and any
  // column the dictionary resolves to a property of one of the classes. For example, columns
  // PZPVSTREAM, PYLABEL and CUSTOMCOL, with only pyLabel defined, give customcol.
  @SuppressWarnings({"WeakerAccess"})
  Set<String> checkCacheAndfilterColumns(Collection<Column> columns, Collection<ClassDefinition> classes, Set<String> extColsInUppercase) {

    Set<String> colsToCheck = new HashSet<>();

    IPRThread aThread = (IPRThread) ThreadContainer.get();

    // pzTenantId is excluded only when the requestor's node reports a multi-tenant environment.
    boolean isMT = ((IPRNode) aThread.getRequestor().getNode()).isMultiTenantEnvironment();

    for (Column col : columns) {
      String colName = col.getName();
      if (extColsInUppercase.contains(colName.toUpperCase())
          || "pzPVStream".equalsIgnoreCase(colName)
          || (isMT && colName.equalsIgnoreCase("pzTenantId"))
          || isPropertyDefined(colName, classes, aThread)
          ) {
        continue;
      }
      colsToCheck.add(colName.toLowerCase());
    }
    return colsToCheck;
  }


  /**
   * @param columnNames - Column Names to check for orphan
   * @param classes     - Array of classes mapped to the table
   * @return the set of the columns which do not have the properties defined against the list of classes passed
   */
  @SuppressWarnings({"WeakerAccess"})
  Set<String> getColumnsInTableWithoutProperties(Set<String> columnNames, Collection<ClassDefinition> classes) throws DatabaseException {

    // Queries Rule-Obj-Property for properties whose lower-cased name is in the set. It then
    // removes each name whose property belongs to one of the classes or an ancestor, comparing in
    // lower case. The passed set is changed in place and returned, so the caller's set ends up
    // holding only the orphans. The loop stops early once every name is accounted for.
    PRThread aThread = ThreadContainer.get();
    ClipboardPage propList = aThread.createPage("Code-Pega-List", "propList");
    propList.putString("pyMaxRecords", "0");

    Database db = aThread.getDatabase();
    StringBuilder sql = new StringBuilder();

    sql.append("select pyPropertyName As \"pyPropertyName\",pyClassName As \"pyClassName\" from {class:Rule-Obj-Property} ");
    sql.append("where pxObjClass = 'Rule-Obj-Property'");
    sql.append(" and Lower(pyPropertyName) ");
    sql.append(" IN (");

    // Column names are written into the IN list as quoted literals. Callers pass lower-case names,
    // which match Lower(pyPropertyName).
    for (String colName : columnNames) {
      sql.append("'" + colName + "',");
      columnNames.add(colName);
    }
    // Removes the trailing comma after the last literal; callers only pass non-empty sets.
    sql.deleteCharAt(sql.length() - 1);
    sql.append(")");

    db.executeRDB(sql.toString(), propList);
    ClipboardProperty results = propList.getProperty("pxResults");


    Set<String> classNames = new HashSet<>();
    String propertyName = null;
    String propClassName = null;
    Iterator ancestorIter = null;
    // Ancestors are included because a property defined on a parent class also accounts for the
    // column in a child class mapped to this table.
    for (ClassDefinition cd : classes) {
      classNames.add(cd.getName().toLowerCase());
      ancestorIter = cd.getAncestorIter();
      while (ancestorIter.hasNext()) {
        classNames.add(((ClassDefinition) ancestorIter.next()).getName().toLowerCase());
      }
    }

    for (int i = 1; i <= results.size() && !columnNames.isEmpty(); i++) {
      ClipboardPage propPage = results.getPageValue(i);

      propertyName = (propPage.getString("pyPropertyName")).toLowerCase();
      propClassName = (propPage.getString("pyClassName")).toLowerCase();

      if (columnNames.contains(propertyName) && classNames.contains(propClassName)) {
        columnNames.remove(propertyName);
      }
    }

    //remaining columnNames has column list which does not have a property mapped.
    return columnNames;
  }


  // Takes the logged columns minus the report-referenced columns, both as upper-case
  // SCHEMA.TABLE:COLUMN keys, and regroups the rest by table. For example, logged APP.ORDERS:NOTE
  // and APP.ORDERS:CODE with used APP.ORDERS:CODE give APP.ORDERS mapped to NOTE. A
  // DatabaseException from either lookup is logged and gives an empty map.
  @Override
  public Map<String, Set<String>> getColumnsNotUsedInReportsMap(String aDBName, boolean aIsInternalToPega) {

    IPRThread aThread = (IPRThread) ThreadContainer.get();
    Map<String, Set<String>> table2ColumnMap = new HashMap<>();
    Set<String> loggedColumns = null;
    Set<String> usedColumns = null;
    Set<String> unUsedColumns = new HashSet<>();

    try {

      //Get storage columns used in any of the reports
      usedColumns = getColumnReferencesInReports(aDBName, aThread);

      //Get all entries from the Log-System-Schema-Column except for PRPC shipped tables.
      loggedColumns = getColumnsExceptPRPCShipped(aDBName, aThread);

      } catch (DatabaseException e) {
      oLog.error("Failed to open the data base ", e);
      return table2ColumnMap;
    }

    unUsedColumns.addAll(loggedColumns);
    unUsedColumns.removeAll(usedColumns);

      if (unUsedColumns.size() > 0) {
        table2ColumnMap = convertTableColumnSetToMap(unUsedColumns);
      }
    return table2ColumnMap;
  }

  ///Private Implementations

  /**
   * @param aRsList
   *
   * @param aIsInternalToPega
   * @param aThread
   * @return the list of classes mapped to PrOther table.
   * @throws DatabaseException
   */
  @SuppressWarnings({"unchecked"})
  private List<TableClassMappingInfo> getClassesMappedToPrOther(RulesetList aRsList, boolean aIsInternalToPega, IPRThread aThread) throws DatabaseException {

    // Walks every Rule-Obj-Class instance and keeps classes that resolve in the class map and
    // whose ruleset is in the application's list, ignoring version. A kept class must also be able
    // to write instances, lie outside the shipped rulesets unless internal, and be stored in the
    // @baseclass table. All matches go into one TableClassMappingInfo named after that table, so
    // the returned list always has exactly one element, possibly with no classes.
    ClassDefinition cd = null;

    ClipboardPage listPage = aThread.createPage("Code-Pega-List", "ClassNames");
    listPage.putString("pyObjClass", "Rule-Obj-Class");
    listPage.putString("pyMaxRecords", "0");
    aThread.getDatabase().list(listPage, false);

    ClipboardProperty classNames = listPage.getProperty("pxResults");
    List<TableClassMappingInfo> classesMappedToPrOther = new ArrayList<>();

    TableClassMappingInfo classMapping = new TableClassMappingInfo(getOtherTable());

    for (int i = 1; i <= classNames.size(); i++) {

      String className = classNames.getPageValue(i).getString("pyClassName");
      cd = DataProviderBridge.get().getClassMap().getDefOrNull(className);

      // Classes missing from the class map are only logged; the condition below skips them.
      if (cd == null) {
        oLog.info("Class Definition not found for class %s in classmap",className);
      }

      if (cd != null &&
          cd.getRuleSetName() != null &&
          (aIsInternalToPega || !cd.getRuleSetName().startsWith("Pega-")) &&
          aRsList.containsIgnoreVersion(cd.getRuleSetName()) &&
          cd.canWriteInstances()) {

        if (cd.getTable() != null && cd.getTable().getFullyQualifiedTableName().equalsIgnoreCase(getOtherTable())) {
          // Each match runs its own count query, so the cost grows with the number of matching
          // classes.
          classMapping.addClassMapping(className, getInstanceCountForClass(className, aThread));
        }
      }
    }

    classesMappedToPrOther.add(classMapping);

    return classesMappedToPrOther;
  }

  /**
   * This can find and retrieve all tables that were shipped by BelvaRex.
   */
  private Set<DatabaseTable> getAllShippedPRPCTables(String adbName, String aSchemaName, String aCatalogName, DatabaseConnection aConn, IPRThread aThread)
      throws DatabaseException, SQLException {

    // Reads the latest change-log table entries whose change source marks them as shipped,
    // optionally narrowed by database, schema and catalog, and turns each row into a
    // DatabaseTable. When no connection is given, one is borrowed for the named database and
    // returned in finally. In that case a blank name gives an empty set without running a query.
    StringBuilder buff = new StringBuilder(1024);
    List<List<String>> list = new ArrayList<>();
    Set<DatabaseTable> setOfTables = new HashSet<>();
    boolean isNewConnection = false;
    Database db = null;

    DatabasePreparedStatement stmt = null;
    DatabaseResultSetAPI rs = null;
    DatabaseInformationImpl dbInfo = DatabaseInformationMapImpl.getDBInfoMap().get(adbName, aConn, null);
    if (aConn == null) {
      db = aThread.getDatabase();
      if (adbName == null || "".equals(adbName)) {
        return setOfTables;
      }
      aConn = ((EngineDatabase) db).getConnectionStore().getConnection(adbName);
      isNewConnection = true;
    }

    try {
      //add db,schema and catalog name to dynamic condition
      if (adbName != null) {
        // Each optional condition is a column and value pair. The same list drives both the WHERE
        // text and the parameter binding, so their order always agrees.
        List temp = new ArrayList();
        temp.add("pyDatabaseName");
        temp.add(adbName);
        list.add(temp);
      }
      if (aSchemaName != null) {
        List temp = new ArrayList();
        temp.add("pySchemaName");
        temp.add(aSchemaName);
        list.add(temp);
      }
      if (aCatalogName != null) {
        List temp = new ArrayList();
        temp.add("pyCatalogName");
        temp.add(aCatalogName);
        list.add(temp);
      }

      String changeLogTbl = getFullyQualifiedTblName("Log-System-Schema-Table", aThread);
      //append singular condition, append table name, first condition is for pxObjClass, second is for PRPC-Shipped
      buff.append("select pyTableName, pySchemaName from " + changeLogTbl);
      buff.append(" where pxObjClass = ? and pyChangeSource = ? and pyLatest = ? ");

      //append additions conditions from list
      for (Object element : list) {
        ArrayList<String> list2 = (ArrayList) element;
        buff.append(" and " + list2.get(0) + " = ? ");
      }

      String query = buff.toString();
      oLog.debug("query to be executed to get all PRPC shipped tables is :" + query);

      stmt = aConn.prepareStatement(query, null, null, null);
      // Parameters 1 to 3 bind the fixed conditions, and the optional ones start at 4 in list
      // order. For example, with a database and a schema given, parameter 4 is the database name
      // and 5 is the schema.
      stmt.setString(1, "Log-System-Schema-Table");
      stmt.setString(2, "PRPC-Shipped");
      stmt.setString(3, "1");

      //go through the list and set all the PreparedStatement parameters
      int count = 4;
      for (Object element : list) {
        ArrayList<String> list2 = (ArrayList) element;
        stmt.setString(count, list2.get(1));
        count++;
      }
      rs = stmt.executeQuery();

      String tableName = "";
      DatabaseTable dbTable = null;

      count = 0;
      // The catalog is dropped for database type 6, so tables built there carry no catalog. Other
      // types keep the caller's catalog, which both callers in this class pass as null.
      aCatalogName = dbInfo.getDatabaseType() == 6 ? null : aCatalogName;
      while (rs.next()) {
        tableName = rs.getString(1);
        // Each row's schema replaces the argument, so every table carries the schema recorded in
        // the change log.
        aSchemaName = rs.getString(2);

        dbTable = new DatabaseTableImpl(adbName, null, aCatalogName, aSchemaName, tableName, null);
        setOfTables.add(dbTable);
      }

    } finally {

      try {
        if (rs != null) {
          rs.close();
        }

      } catch (SQLException e) {
        oLog.error(e);
      }

      try {
        if (stmt != null) {
          stmt.close();
        }
      } catch (SQLException e) {
        oLog.error(e);
      }

      // Only a connection this method borrowed is returned; a connection passed in by the caller
      // stays with the caller.
      if (isNewConnection) {
        ((EngineDatabase) db).getConnectionStore().returnConnection(aConn, adbName);
      }
    }

    return setOfTables;
  }


  /**
   * This API can be used to get all the Standard Report's Reference.
   *
   * @param aDBName
   * @param aApplicationName
   * @param aAppVersion
   * @param includeListFields
   * @param aIsInternalToPega
   * @return - Standard Report's Reference. This would return the Reference along with the source property which has been referred by them.
   * @throws DatabaseException
   */
  private Map<String, Set<StringMap>> getReportReferences(IPRThread gThread, String aDBName, String aApplicationName, String aAppVersion, boolean includeListFields, boolean aIsInternalToPega) throws DatabaseException {

    // Builds a map from upper-case TABLE.COLUMN keys, with the table fully qualified, to the
    // reports that reference that column. A reference counts when the column appears in a filter,
    // join filter or association filter, and, when asked, in list fields. Each report is opened by
    // class and name, resolved through the application's ruleset list when an application is
    // given. Reports that cannot be opened are skipped.
    try {

      RulesetList rsListForRuleOpen = null;
      List<String> ruleSets = null;

      if (!StringUtils.isBlank(aApplicationName) && !StringUtils.isBlank(aAppVersion)) {
        ruleSets = getRuleSets(gThread, aApplicationName, aAppVersion);
        rsListForRuleOpen = getRuleSetForApplication(gThread, ruleSets);
      }

      ClipboardPage resultsPage = getReportDefinitions(gThread, ruleSets, aIsInternalToPega);

      ClipboardProperty pxResultsPG = resultsPage.getProperty("pxResults");
      Map<String, Set<StringMap>> reportReferences = new HashMap<>();

      int noOfReports = pxResultsPG.size();

      String className = null;
      // One key map is reused for every open call, with its three entries overwritten per report.
      // The display map is new for each report because it is stored inside the result sets.
      StringMap keys = new HashStringMap();
      StringMap keysForDisplay = null;
      String association = null;
      String reportKey = null;

      String reportClassName = null;
      String reportName = null;

      ClipboardPage reportDef = null;

      ClipboardProperty aJoins = null;
      ClipboardProperty aFilters = null;
      ClipboardProperty aListFields = null;
      Map<String, String> pageClassMap = null;
      ClipboardProperty aJoinFilters = null;
      ClipboardProperty aAssociations = null;
      ClipboardPage associationPage = null;
      ClipboardPage assocationRulePage = null;
      ClipboardProperty associationRule = null;
      ClipboardProperty associationFilters = null;

      for (int rIndex = 1; rIndex <= noOfReports; rIndex++) {
        reportKey = pxResultsPG.getPageValue(rIndex).getProperty("PXINSNAME").getStringValue();

        // pxInsName is split at the first exclamation mark. For example, Data-Order!OpenOrders
        // gives class Data-Order and report OpenOrders.
        int index = reportKey.indexOf("!");
        reportClassName = reportKey.substring(0, index);
        reportName = reportKey.substring(index + 1);
        keys.put("pyClassName", reportClassName);
        keys.put("pyStreamName", reportName);
        keys.put("pxObjClass", "Rule-Obj-Report-Definition");
        DatabaseImpl db = (DatabaseImpl) gThread.getDatabase();
        try {
          if (rsListForRuleOpen != null) {
            reportDef = db.open(keys, rsListForRuleOpen, null, false);
          } else {
            reportDef = db.open(keys, false);
          }
        } catch (DatabaseException e) {
          //Do not report this as it could be a list packaged for an application(which is not relevant for "this" instance as they might not be present here)
          reportDef = null;
        }

        // The same keysForDisplay object is added for every column a report touches, so each
        // report appears at most once under any one column key.
        if (reportDef != null) {
          className = reportDef.getString("pyClassName");
          keysForDisplay = new HashStringMap();
          keysForDisplay.put("pyClassName", className);
          keysForDisplay.put("pyRuleName", reportDef.getString("pyRuleName"));
          keysForDisplay.put("pyRuleSet", reportDef.getString("pyRuleSet"));
          keysForDisplay.put("pyRuleSetVersion", reportDef.getString("pyRuleSetVersion"));
          keysForDisplay.put("pzInsKey", reportDef.getString("pzInsKey"));
          pageClassMap = getDefinedPageClassMap(reportDef);

          if (includeListFields) {
            aListFields = reportDef.getIfPresent(".pyContent.pyFields.pyListFields");
            updateListFieldsPropertiesCount(className, pageClassMap, aListFields, reportReferences, keysForDisplay, gThread, aDBName);
          }
          aFilters = reportDef.getIfPresent(".pyContent.pyFilters.pyFilter");
          updateFilterPropertiesCount(className, pageClassMap, aFilters, reportReferences, keysForDisplay, gThread, aDBName);
          aJoins = reportDef.getIfPresent(".pyContent.pySource.pyJoinInfo");

          if (aJoins != null) {
            for (int k = 1; k <= aJoins.size(); k++) {
              aJoinFilters = aJoins.getPageValue(k).getIfPresent(".pyFilters.pyFilter");
              updateFilterPropertiesCount(className, pageClassMap, aJoinFilters, reportReferences, keysForDisplay, gThread, aDBName);
            }
          }
          aAssociations = reportDef.getIfPresent(".pyContent.pySource.pyAssociations");

          if (aAssociations != null) {
            for (int aIndex = 1; aIndex <= aAssociations.size(); aIndex++) {
              associationPage = aAssociations.getPageValue(aIndex);
              association = associationPage.getString("pyPurpose");
              // Association filters come from the first association rule found for the report
              // class and purpose; only page 1 of those results is read.
              assocationRulePage = getAssociation(gThread, className, association);
              associationRule = assocationRulePage.getProperty("pxResults");
              associationFilters = associationRule.getPageValue(1).getIfPresent(".pyJoinInfo.pyFilters.pyFilter");
              updateFilterPropertiesCount(className, pageClassMap, associationFilters, reportReferences, keysForDisplay, gThread, aDBName);
            }
          }
        }
      }

      return reportReferences;

    } catch (DatabaseException ex) {
      oLog.error("Failed to fetch report references", ex);
      throw ex;
    }
  }

  // Builds a distinct pxInsName query over report definitions, with prepared value 1 set to the
  // report class, and lets appendRuleSetSelection add the ruleset conditions. The page is created
  // under the name ReportDefinitions, which the ReportDefinitions.pyPreparedValues placeholders
  // refer to, so the name and the placeholders must match.
  private ClipboardPage getReportDefinitions(IPRThread gThread, List<String> ruleSets, boolean aIsInternalToPega) throws DatabaseException {
    StringBuilder query = StringBuilderFactory.acquire();
    ClipboardPage pgReportDefinitions = gThread.createPage("Code-Pega-List", "ReportDefinitions");
    pgReportDefinitions.putString("pyMaxRecords", "0");
    ClipboardProperty pyPreparedValues = pgReportDefinitions.getProperty("pyPreparedValues");

    query.append(" select distinct pxInsName as \"PXINSNAME\" from {class:").append("Rule-Obj-Report-Definition").append("}");
    pyPreparedValues.add("Rule-Obj-Report-Definition");
    query.append(" where pxObjClass = {ReportDefinitions.pyPreparedValues(1)}");

    appendRuleSetSelection(query, ruleSets, "ReportDefinitions", gThread, aIsInternalToPega);
    gThread.getDatabase().executeRDB(query.toString(), pgReportDefinitions);
    return pgReportDefinitions;
  }

  // Runs the getHighestAccessibleVersion activity of Rule-RuleSet-Version with RSN and RSVSnippet
  // as parameters, then reads HighestAccessibleRSV back from the same context. It uses the
  // thread's current executable, or a new one from the session when there is none.
  private String getHighestRSVersion(IPRThread aThread, String rsName, String rsVersion) {

    StringMap activityKeys = null;
    String rsHighestVersion = null;

    IExecutable currentContext = aThread.retrieveContext();
    if (currentContext == null) {
      currentContext = PREngineProvider.getSession().getExecutableInstance(aThread);
    }

    // Invoke the activity
    activityKeys = new HashStringMap();

    activityKeys.putString("pxObjClass", "Rule-Obj-Activity");
    activityKeys.putString("pyClassName", "Rule-RuleSet-Version");
    activityKeys.putString("pyActivityName", "getHighestAccessibleVersion");

    // Set input param
    ParameterPage paramPage = PREngineProvider.getSession().ctorParameterPage();
    paramPage.putString("RSN", rsName);
    paramPage.putString("RSVSnippet", rsVersion);

    currentContext.setParameterPage(paramPage);

    // Effectively executing the Activity
    currentContext.doActivity(activityKeys, null, paramPage);

    //extract the return value from the parameter page
    rsHighestVersion = currentContext.getParamValue("HighestAccessibleRSV");
    return rsHighestVersion;
  }

  // Adds ruleset conditions to a query whose list page is named aPageName. Each value is appended
  // to pyPreparedValues and referenced by its new 1-based position, so placeholder numbers
  // continue after any values already on the page.
  private void appendRuleSetSelection(StringBuilder query, List<String> ruleSets, String aPageName, IPRThread aThread, boolean aIsInternalToPega) {

    ClipboardPage queryPage = aThread.getPage(aPageName);
    ClipboardProperty pyPreparedValues = queryPage.getProperty("pyPreparedValues");

    // For non-internal callers, rules in shipped rulesets are excluded with a LIKE pattern. For
    // example, after one earlier prepared value, the pattern becomes value 2.
    if (!aIsInternalToPega) {
      String pegaShippedRuleSetFormat = "Pega-%";
      pyPreparedValues.add(pegaShippedRuleSetFormat);
      query.append(" and (pyruleset not like {").append(aPageName).append(".pyPreparedValues(" + pyPreparedValues.size() + ")})");
    }

    if (ruleSets != null) {
      query.append(" and (");
      int flag = 0;

      // Each ruleset entry is read in name:version form. It becomes pyRuleSet = name and
      // (pyRuleSetVersion is null or pyRuleSetVersion <= version), and the entries are joined with
      // or.
      for (String ruleSet : ruleSets) {
        String[] rs = ruleSet.split(":");
        if (flag != 0) {
          query.append(" or ");
        }
        flag = 1;
        pyPreparedValues.add(rs[0]);
        query.append("( pyRuleSet = {").append(aPageName).append(".pyPreparedValues(" + pyPreparedValues.size() + ")} ");

        // A version shorter than eight characters is treated as partial and resolved through
        // getHighestRSVersion. For example, 01-02 (five characters) is resolved, while 01-02-03
        // (eight) is used as given.
        if (rs[1] != null && rs[1].length() < 8) {
          rs[1] = getHighestRSVersion(aThread, rs[0], rs[1]);
        }
        pyPreparedValues.add(rs[1]);
        query.append(" and ( pyRuleSetVersion is null or pyRuleSetVersion <= {").append(aPageName).append(".pyPreparedValues(" + pyPreparedValues.size() + ")} ))");
      }
      query.append(" )");
    }
  }


  /*For a report definition it scans thru the pyPagesAndClasses property value and will return a map of
   * page name vs page class name(which has been defined against that page in the report definition)  */
  private Map<String, String> getDefinedPageClassMap(ClipboardPage aReportDef) {

    // A report without pyPagesAndClasses gives an empty map. Rows with an empty page name are left
    // out, and a later row with the same page name overwrites an earlier one.
    ClipboardProperty pagesAndClasses = aReportDef.getIfPresent("pyPagesAndClasses");
    int noOfPageAndClasses = (pagesAndClasses == null) ? 0 : pagesAndClasses.size();

    Map<String, String> pageClassMap = new HashMap<>();
    ClipboardPage page = null;
    String pageClass = null;
    String pageName = null;

    for (int index = 1; index <= noOfPageAndClasses; index++) {
      page = pagesAndClasses.getPageValue(index);
      pageClass = page.getProperty("pyPagesAndClassesClass").getStringValue();
      pageName = page.getProperty("pyPagesAndClassesPage").getStringValue();

      if (!pageName.equals("")) {
        pageClassMap.put(pageName, pageClass);
      }
    }

    return pageClassMap;
  }


  //Get the association rules of a class with the given purpose
  private ClipboardPage getAssociation(IPRThread gThread, String aClassName, String associationName) throws DatabaseException {

    // Lists RULE-OBJ-ASSOCIATION instances with equals conditions on class name and purpose;
    // callers read pxResults from the returned page.
    ClipboardPage associationRulePg = gThread.createPage("Code-Pega-List", null);
    associationRulePg.putString("pyObjClass", "RULE-OBJ-ASSOCIATION");
    associationRulePg.putString("pyMaxRecords", "0");
    addListCondition("pyClassName", "=", aClassName, associationRulePg);
    addListCondition("pyPurpose", "=", associationName, associationRulePg);
    gThread.getDatabase().list(associationRulePg, false);

    return associationRulePg;
  }

  // Removes report-reference keys whose table is a view in the connection's default schema, so
  // indexes are never proposed on views. Keys have two or three dot-separated parts, such as
  // ORDERS.STATUS or APP.ORDERS.STATUS, and the table part is taken accordingly. The lookup always
  // uses the default schema, not the schema in the key.
  private void filterViews(String aDBName, Map<String, Set<StringMap>> reportReferences, DatabaseConnectionImpl aConn) throws DatabaseException, SQLException {
    DatabaseDatabaseMetaData dbMetaData = aConn.getMetaData(null);
    DatabaseInformation dbInfo = DataProviderBridge.get().getDatabaseInformationMap().get(aDBName, aConn, null);
    Iterator it = reportReferences.keySet().iterator();
    while (it.hasNext()) {
      String key = (String) it.next();
      String[] temp = key.split("\\.");
      String tableName = (temp.length == 2) ? temp[0] : temp[1];
      String schemaName = dbInfo.getDefaultSchemaForConnection();
      DatabaseResultSet viewInfo = dbMetaData.getTables(null, schemaName, ((DatabaseInformationImpl) dbInfo).formatDBIdentifierWithCorrectCase(tableName, ((DatabaseInformationImpl) dbInfo).getIdentifierCase()), new String[]{"VIEW"});
      if (viewInfo.next()) {
        // Removal goes through the iterator, which is how entries can be dropped from the map
        // while walking its keys.
        it.remove();
      }
      closeResultSet(viewInfo);
    }
  }

  // Turns each report-reference key into an IndexCandidates unless the column already starts an
  // index on its table. Index metadata is fetched once per table name and cached in the two local
  // maps. For example, key APP.ORDERS.STATUS is dropped when ORDERS has an index on (STATUS, ID).
  // With only an index on (ID, STATUS), it becomes a candidate for APP.ORDERS with that table's
  // index count.
  private List<IndexCandidates> filterPropertiesIfIndexAlreadyExist(String aDBName, Map<String, Set<StringMap>> aPropFilterCount, IPRThread gThread, DatabaseConnectionImpl aConn) throws DatabaseException, SQLException {

    Map<String, Set> aTblIndexColMap = new HashMap<>();
    Map<String, Set> aTblIndexMap = new HashMap<>();
    List<IndexCandidates> aTblColUsedCount = new ArrayList<>();
    Set<StringMap> reportReferences = null;

    Iterator it = aPropFilterCount.keySet().iterator();

    while (it.hasNext()) {

      //Split to get TableName and ColumnName
      String key = (String) it.next();
      reportReferences = aPropFilterCount.get(key);
      String[] temp = key.split("\\.");
      String schemaName = null;
      String tableName = null;
      String columnName = null;

      if (temp.length == 2) {
        tableName = temp[0];
        columnName = temp[1];
      } else {
        schemaName = temp[0];
        tableName = temp[1];
        columnName = temp[2];
      }

      //Fetch all the existing prominent indexes of the table
      Set columnSet = aTblIndexColMap.get(tableName);
      Set indexSet = aTblIndexMap.get(tableName);

      Object[] indexInfo = null;

      // The cache is keyed by the bare table name, so the same table name in two schemas shares
      // one metadata result within a call.
      if (columnSet == null || indexSet == null) {
        indexInfo = getIndexInfo(aDBName, schemaName, tableName, aConn);
        columnSet = (Set) indexInfo[0];
        indexSet = (Set) indexInfo[1];
        aTblIndexColMap.put(tableName, columnSet);
        aTblIndexMap.put(tableName, indexSet);
      }

      // Both sides are upper case: keys are upper-cased when built, and getIndexInfo upper-cases
      // column names.
      if (!columnSet.contains(columnName)) {
        aTblColUsedCount.add(new IndexCandidates((!StringUtils.isBlank(schemaName) ? schemaName + "." : "") + tableName, columnName, reportReferences, indexSet.size()));
      }
    }

    return aTblColUsedCount;
  }

  // Returns a two-element array: element 0 holds the upper-cased columns at position 1 of some
  // index, and element 1 holds the upper-cased names of all indexes. The result columns follow the
  // JDBC getIndexInfo layout: 6 is the index name, 7 the type, 8 the ordinal position and 9 the
  // column name.
  private Object[] getIndexInfo(String aDBName, String schemaName, String aTableName, DatabaseConnectionImpl aConn) throws DatabaseException, SQLException {

    Object[] indexInf = new Object[2];
    DatabaseDatabaseMetaData dbMetaData = aConn.getMetaData(null);
    DatabaseInformationImpl dbInfo = DatabaseInformationMapImpl.getDBInfoMap().get(aDBName, aConn, null);
    Set<String> initialColumns = new HashSet<>();
    Set<String> definedIndexes = new HashSet<>();

    //get the index information
    DatabaseResultSet indexInfo = dbMetaData.getIndexInfo(null,
        !StringUtils.isBlank(schemaName) ? dbInfo.formatDBIdentifierWithCorrectCase(schemaName, dbInfo.getIdentifierCase()) : null,
        dbInfo.formatDBIdentifierWithCorrectCase(aTableName, dbInfo.getIdentifierCase()), false, false);

    while (indexInfo.next()) {

      // Type 0 rows are table statistics, not index entries, and carry no index name.
      if (indexInfo.getShort(7) == 0) {
        continue;
      }

      String colName = indexInfo.getString(9);
      int colPos = indexInfo.getInt(8);
      String indexName = indexInfo.getString(6);
      definedIndexes.add(indexName.toUpperCase());

      //Set only the column which are at 1st the index entry,this means that the property values are prominently looked up by this index
      if (colPos == 1) {
        initialColumns.add(colName.toUpperCase());
      }
    }

    indexInf[0] = initialColumns;
    indexInf[1] = definedIndexes;

    closeResultSet(indexInfo);
    return indexInf;
  }

  // For each filter whose operation can use an index, counts the left operand and the right
  // operand when each is a plain property reference and not a function. A right operand without a
  // dot, such as a literal value, is not treated as a property.
  private void updateFilterPropertiesCount(String aClassName, Map<String, String> aPageClassMap, ClipboardProperty aFilters, Map<String, Set<StringMap>> aReportReferences, StringMap aKeys, IPRThread aThread, String aDBName)
      throws DatabaseException {

    if (aFilters == null) {
      return;
    }

    String filterProp = null;
    ClipboardPage filterPage = null;
    int noOfFilters = aFilters.size();
    String filterOperation = null;

    for (int index = 1; index <= noOfFilters; index++) {

      filterPage = aFilters.getPageValue(index);
      //Get the filter property name,and filter operation value
      filterOperation = filterPage.getString("pyFilterOperation");
      //Identify whether the filter operation is eligible for Index

      if (isOperationEligibleForIndex(filterOperation)) {

        if (!filterPage.getBoolean("pyIsLeftOperandAFunction")) {

          filterProp = filterPage.getString("pyFilterName");
          if (isProperty(filterProp)) {
            updatePropertyCount(filterProp, aClassName, aPageClassMap, aReportReferences, aKeys, aThread, aDBName);
          }
        }

        if (!filterPage.getBoolean("pyIsRightOperandAFunction")) {
          filterProp = filterPage.getString("pyFilterValue");
          if (isProperty(filterProp)) {
            updatePropertyCount(filterProp, aClassName, aPageClassMap, aReportReferences, aKeys, aThread, aDBName);
          }
        }
      }
    }
  }

  // Resolves a property reference to its table and column, and records the report under
  // TABLE.COLUMN. .Status belongs to the report's own class. Customer.Status uses the class the
  // report declares for page Customer, and is ignored when that page is not declared. Unknown
  // classes, true/false properties, classes stored in another database and columns of the
  // @baseclass table are not recorded.
  private void updatePropertyCount(String aFilterProp, String aClassName, Map<String, String> aPageClassMap, Map<String, Set<StringMap>> aReportReferences, StringMap aKeys, IPRThread aThread, String aDBName) throws DatabaseException {

    EngineDatabase eDb = (EngineDatabase) aThread.getDatabase();
    String key = null;
    String tableName = null;
    String columnName = null;
    String propClassName = null;
    String propName = null;
    String classDBName = null;

    if (aFilterProp.startsWith(".")) {
      propClassName = aClassName;
      propName = aFilterProp.substring(1);
    } else {
      // Only the first dot separates page and property, so Customer.Address.City gives page
      // Customer and property Address.City.
      String pageNameUsed = aFilterProp.substring(0, aFilterProp.indexOf("."));
      propName = aFilterProp.substring(aFilterProp.indexOf(".") + 1);
      propClassName = aPageClassMap.get(pageNameUsed);

      if (propClassName == null) {
        //the page is not defined in the report's pages and classes
        return;
      }
    }

    ClassDefinition cd = eDb.getClassDef(propClassName);
    if (cd == null) {
      return;
    }

    // True/false properties are skipped, so boolean filters never produce index candidates.
    if (hasTypeTrueFalse(propName, propClassName, aThread)) {
      return;
    }

    classDBName = cd.getDatabase();
    if (!classDBName.equalsIgnoreCase(aDBName)) {
      return;
    }

    tableName = getTableName(propClassName, aThread);
    columnName = eDb.getColumnForProperty(propClassName, propName);

    if (tableName != null && columnName != null) {
      //Ignore columns mapped to @other table
      if (!getOtherTable().equalsIgnoreCase(tableName)) {
        // For example, table APP.ORDERS and column status give the key APP.ORDERS.STATUS.
        key = tableName + "." + columnName;
        key = key.toUpperCase();
        Set<StringMap> reportReferences = aReportReferences.get(key);
        if (reportReferences == null) {
          reportReferences = new HashSet<>();
        }
        reportReferences.add(aKeys);
        aReportReferences.put(key, reportReferences);
      }
    }
  }

  // A reference counts as a property when it contains a dot, as in .Status or Page.Status.
  private boolean isProperty(String filterProp) {
    if (filterProp.indexOf(".") >= 0) {
      return true;
    }
    return false;
  }


  private boolean hasTypeTrueFalse(String aFilterprop, String aClassName, IPRThread aThread) {
    ImmutablePropertyInfo propertyInfo = aThread.getDictionary().getImmutablePropertyInfo(aClassName, aFilterprop);
    if (propertyInfo != null) {
      return propertyInfo.hasTypeTrueFalse();
    }
    return false;
  }

  // Inequality and null tests are treated as not helped by an index. Every other operation,
  // including an unknown or null one, is eligible.
  private boolean isOperationEligibleForIndex(String operation) {
    if ("!=".equals(operation) || "IS NULL".equals(operation) || "IS NOT NULL".equals(operation)) {
      return false;
    }
    return true;
  }

  /*Returns the fq tablename for a reported property */
  private String getTableName(String aClassName, IPRThread aThread) throws DatabaseException {

    // A concrete class maps to its own table. An abstract class under Work- uses the table of the
    // current work pool class, read from .pxCurrentWorkPool on the thread page. Under
    // History-Work- it uses the table of History- plus that work pool, and under Assign- the table
    // of Assign-Worklist. For example, abstract App-Work-Order with work pool App-Work resolves to
    // App-Work's table. Any other abstract class uses its own table.
    EngineDatabase eDb = (EngineDatabase) aThread.getDatabase();
    ClassDefinition classDef = eDb.getClassDef(aClassName);
    if (classDef.isConcrete()) {
      return classDef.getTable().getFullyQualifiedTableName();
    }
    ClassDefinition work = eDb.getClassDef("Work-");
    ClassDefinition historyWork = eDb.getClassDef("History-Work-");
    ClassDefinition assign = eDb.getClassDef("Assign-");
    ClassDefinition temp = null;

    if (work.isAncestorOf(aClassName)) {
      String workpoolClass = aThread.getThreadPage().getString(".pxCurrentWorkPool");
      temp = eDb.getClassDef(workpoolClass);
    } else if (historyWork.isAncestorOf(aClassName)) {
      String workpoolClass = aThread.getThreadPage().getString(".pxCurrentWorkPool");
      temp = eDb.getClassDef("History-" + workpoolClass);
    } else if (assign.isAncestorOf(aClassName)) {
      temp = eDb.getClassDef("Assign-Worklist");
    }
    if (temp != null) {
      return temp.getTable().getFullyQualifiedTableName();
    }
    return classDef.getTable().getFullyQualifiedTableName();
  }

  // Collects the Data-Admin-DB-Table entries of every given database definition, keeping only
  // those that resolve to the default catalog and the given default schema. A blank catalog falls
  // back to the connection's catalog (none for database type 6), and a blank schema to the given
  // schema. Each database's connection is returned in finally, even when listing fails.
  @SuppressWarnings({"unchecked"})
  private Set<DatabaseTable> getDataAdminDBTables(Map<String, DatabaseInformationImpl> dbInfoList, IPRThread gThread, EngineDatabase db, String defaultSchema) throws DatabaseException, SQLException {

    String catalog = null;
    String schema = null;
    String tableName = null;

    Set<String> dbNameList = dbInfoList.keySet();
    Iterator<String> itr = dbNameList.iterator();

    Set dbTables = new HashSet();
    while (itr.hasNext()) {
      String dbName = itr.next();
      DatabaseConnectionImpl connection = null;
      try {
        connection = (DatabaseConnectionImpl) db.getConnectionStore().getConnection(dbName);
        DatabaseInformationImpl dbInfo = dbInfoList.get(dbName);

        // get DB tables using DAD/T
        ClipboardPage pg = getDBTAbles(dbName, gThread);
        ClipboardProperty res = pg.getProperty("pxResults");
        DatabaseDatabaseMetaData dbMetaData = connection.getMetaData(null);
        boolean bAlwaysUpperCaseIdentifiers = dbMetaData.storesUpperCaseIdentifiers();
        String defaultCatalog = dbInfo.getDatabaseType() == 6 ? null : connection.getCatalog();
        ClipboardPage page = null;
        String currentCatalog = null;
        String currentSchemaName = null;
        DatabaseTable eligibleTable = null;

        int index = 1;
        while (index <= res.size()) {
          page = res.getPageValue(index);
          currentCatalog = page.getStringIfPresent("pyCatalogName");
          currentSchemaName = page.getStringIfPresent("pySchemaName");
          tableName = page.getStringIfPresent("pyTableName");
          catalog = (StringUtils.isBlank(currentCatalog)) ? defaultCatalog : currentCatalog;
          schema = (StringUtils.isBlank(currentSchemaName)) ? defaultSchema : currentSchemaName;

          //If this database has return a dbMetaData which stores all identifiers in upper case, we should convert properties to upper case so as to match.
          if (bAlwaysUpperCaseIdentifiers) {
            // When the driver reports upper-case identifier storage, the catalog, schema and table
            // are upper-cased before comparing and building the table, so they match names read
            // from metadata.
            catalog = (catalog != null) ? StringUtils.toUpperCase(null, catalog) : null;
            schema = (schema != null) ? StringUtils.toUpperCase(null, schema) : null;
            tableName = (tableName != null) ? StringUtils.toUpperCase(null, tableName) : null;
          }

          //In case of null catalog, consider this to be pointing to default catalog and check if this needs to be added in the returning list
          if (
              ((catalog == null || catalog.equalsIgnoreCase(defaultCatalog)) && (schema == null || schema.trim().equalsIgnoreCase(defaultSchema)))
              ) {
            // Reached only when the catalog and schema are null or equal the defaults; the schema
            // is trimmed and compared ignoring case.
            eligibleTable = new DatabaseTableImpl(dbName, null, catalog, schema, dbInfo.formatDBIdentifierWithCorrectCase(tableName, dbInfo.getIdentifierCase()), null);
            dbTables.add(eligibleTable);
          }
          index++;
        }
      } finally {
        if (connection != null) {
          db.getConnectionStore().returnConnection(connection, dbName);
        }
      }
    }
    return dbTables;
  }

  // Drops a set of columns from one table while keeping its primary key and indexes. On one
  // connection with auto-commit off, it drops the primary key if it contains a dropped column,
  // drops constraints on those columns, drops indexes that touch them, and commits. It then runs
  // the drop-column DDL with the admin credentials, recreates the primary key and the surviving
  // parts of the dropped indexes, and commits again. Auto-commit is restored before the connection
  // is returned.
  @SuppressWarnings({"StatementWithEmptyBody"})
  private void dropColumn(String adbName, Database aDb, String aTableName, Set<String> aColumnList) throws DatabaseException {
    DatabaseConnectionImpl connection = null;
    try {
      try {
        connection = (DatabaseConnectionImpl) ((EngineDatabase) aDb).getConnectionStore().getConnection(adbName);
        DatabaseInformation dbInfo = aDb.getDBInfo(adbName);
        connection.setAutoCommit(false);
        // A name like APP.ORDERS splits into schema APP and table ORDERS; an unqualified name uses
        // the default schema.
        String[] schemaNameAndTable = splitSchemaAndTable(aTableName);
        String tableName = null;
        String schemaName = null;
        if (schemaNameAndTable.length == 1) {
          schemaName = dbInfo.getDefaultSchemaForConnection();
          tableName = schemaNameAndTable[0];
        } else {
          schemaName = schemaNameAndTable[0];
          tableName = schemaNameAndTable[1];
        }
        String[] pkNameAndColumn = handlePrimaryKey(connection, schemaName, tableName, aColumnList);
        dropConstraints(connection, dbInfo, schemaName, tableName, aColumnList);
        Map<String, String> indexQueries = handleIndexes(connection, dbInfo, schemaName, tableName, aColumnList);
        // This commit must come before the DDL, which runs through executeSchemaModification and
        // not through this connection.
        connection.commit();
        alterTableDropColumn(connection, dbInfo, aTableName, aColumnList, adbName, aDb);
        reCreatePrimaryKeyAndIndexes(connection, dbInfo, aTableName, pkNameAndColumn, indexQueries);
        connection.commit();
      } catch (SQLException ex) {
        String message = "Dropping of columns for table " + aTableName + " failed.";
        DatabaseException dbEx = ExceptionInformation.createExceptionDueToDBFailure(ex, 30, message, null, null, null);
        oLog.error(ex);
        throw dbEx;
      }
    } finally {
      try {
        connection.setAutoCommit(true);
        ((EngineDatabase) aDb).getConnectionStore().returnConnection(connection, adbName);

      } catch (SQLException e) {
        String message = "Dropping of columns for table " + aTableName + " failed.";
        DatabaseException dbEx = ExceptionInformation.createExceptionDueToDBFailure(e, 30, message, null, null, null);
        throw dbEx;
      }
    }
  }

  // If any dropped column is in the table's primary key, drops the key and returns the key name
  // and the remaining columns joined by commas; otherwise returns two nulls and changes nothing.
  // For example, key PK_ORD on (ID, CODE, OLDCOL) with OLDCOL dropped gives PK_ORD and ID,CODE.
  // When every key column is dropped, the key is dropped but both slots stay null, so it is not
  // recreated.
  private String[] handlePrimaryKey(DatabaseConnectionImpl aConnection, String aSchema, String aTableName, Set<String> aColumnList) throws SQLException, DatabaseException {

    DatabaseDatabaseMetaData dbMetaData = aConnection.getMetaData(null);
    DatabasePreparedStatement stmt = null;
    DatabaseInformationImpl dbInfo = DatabaseInformationMapImpl.getDBInfoMap().get(aConnection.getDBName(), aConnection, null);

    //Check whether to use the quoted column names or not based on the schema configuration
    boolean bUseQuotes = useQuotedColumnsForDB(aConnection.getDBName());

    // A null schema falls back to the default schema, both for the metadata lookup and for the
    // drop statement.
    if (aSchema == null) {
      aSchema = dbInfo.getDefaultSchema();
    }

    StringBuilder pkColumns = StringBuilderFactory.acquire();
    String pkName = null;
    String[] pkNameAndColumns = new String[2];

    boolean reCreatePK = false;
    DatabaseResultSet pKeys = null;

    try {
      pKeys = dbMetaData.getPrimaryKeys(null, aSchema,
          dbInfo.formatDBIdentifierWithCorrectCase(aTableName, dbInfo.getIdentifierCase()));

      while (pKeys.next()) {
        String columnName = pKeys.getString("COLUMN_NAME");
        pkName = pKeys.getString("PK_NAME");

        // Metadata column names are put into the same identifier case used to build aColumnList,
        // so the two compare reliably.
        if (aColumnList.contains(dbInfo.formatDBIdentifierWithCorrectCase(columnName, dbInfo.getIdentifierCase()))) {
          reCreatePK = true;
          continue;
        }

        // Surviving columns are quoted when the database's configuration calls for quoted
        // identifiers.
        pkColumns.append(quoteIdentifier(columnName, bUseQuotes) + ",");
      }
    } finally {
      if (pKeys != null) {
        closeResultSet(pKeys);
      }
    }

    String pkColumn = StringBuilderFactory.exchangeForString(pkColumns);

    if (reCreatePK) {
      String getConstraintNameQuery = "alter table " + schemaQualifyName(aSchema, aTableName) + " drop constraint " + pkName;
      stmt = aConnection.prepareStatement(getConstraintNameQuery, null, null, aTableName);
      stmt.execute();
      if (pkColumn.length() > 0) {
        pkColumn = pkColumn.substring(0, pkColumn.length() - 1);
        pkNameAndColumns[0] = pkName;
        pkNameAndColumns[1] = pkColumn;
      }
    }

    return pkNameAndColumns;
  }

  // Finds and drops every constraint that references any of the columns, using a catalog query
  // chosen by database type. Column names go in as quoted literals, and the table name is bound in
  // the database's identifier case. Each constraint returned is dropped using the schema-qualified
  // table name.
  private void dropConstraints(DataStoreConnection aConnection, DatabaseInformation aDbInfo, String aSchemaName, String aTableName, Set<String> aColumnList) throws SQLException, DatabaseException {

    String getConstraintNameQuery = null;
    DatabasePreparedStatement stmt = null;
    useQuotedColumnsForDB(aConnection.getDBName());
    StringBuilder columns = new StringBuilder();

    for (String column : aColumnList) {
      columns.append("'" + column + "',");
    }
    String columnSet = columns.toString();
    columnSet = columnSet.substring(0, columnSet.length() - 1);

    switch (aDbInfo.getDatabaseType()) {
      case 2:
        getConstraintNameQuery = "SELECT CONSTNAME "
            + " FROM SYSCAT.KEYCOLUSE where TABNAME = ? and COLNAME in (" + columnSet + ")";
        break;
      case 1:
        getConstraintNameQuery = "SELECT CONSTRAINT_NAME "
            + " FROM INFORMATION_SCHEMA.CONSTRAINT_COLUMN_USAGE where table_name = ? and column_name in (" + columnSet + ")";
        break;
      case 4:
        getConstraintNameQuery = "SELECT CONSTRAINT_NAME "
            + " FROM user_cons_columns where table_name = ? and column_name in (" + columnSet + ")";
        break;
      case 6:
        getConstraintNameQuery = "SELECT constraint_name FROM information_schema.constraint_column_usage " +
            "WHERE table_name = ? and column_name  in (" + columnSet + ")";
        break;
      default:
        break;
    }
    stmt = aConnection.prepareStatement(getConstraintNameQuery, null, null, aTableName);
    stmt.setString(1, ((DatabaseInformationImpl) aDbInfo).formatDBIdentifierWithCorrectCase(aTableName, ((DatabaseInformationImpl) aDbInfo).getIdentifierCase()));
    DatabaseResultSetAPI rs = stmt.executeQuery();
    while (rs.next()) {
      String dropConsQuery = "alter table " + schemaQualifyName(aSchemaName, aTableName) + " drop constraint " + rs.getString(1);
      stmt = aConnection.prepareStatement(dropConsQuery, null, null, aTableName);
      stmt.execute();
    }
    closeResultSet(rs);
  }

  // Closes either a java.sql.ResultSet or a DatabaseResultSetAPI, whichever the object is; any
  // other object, including null, is ignored. Close failures are logged and not thrown, so cleanup
  // never hides the main result.
  private void closeResultSet(Object aRS) {
    ResultSet rs = null;
    DatabaseResultSetAPI drs = null;

    if (aRS instanceof ResultSet) {
      rs = (ResultSet) aRS;
    } else if (aRS instanceof DatabaseResultSetAPI) {
      drs = (DatabaseResultSetAPI) aRS;
    }

    try {
      if (rs != null) {
        rs.close();
      }

      if (drs != null) {
        drs.close();
      }

    } catch (SQLException sqlE) {
      oLog.error(sqlE);
    }
  }

  // Splits on literal dots: APP.ORDERS gives two parts and ORDERS gives one.
  private String[] splitSchemaAndTable(String key) {
    return key.split("\\.");
  }

  // For example, APP and ORDERS give APP.ORDERS, and a blank schema gives ORDERS.
  private String schemaQualifyName(String aSchemaName, String aName) {
    String qualifier = "";
    if (!StringUtils.isBlank(aSchemaName)) {
      qualifier = aSchemaName + '.';
    }

    return qualifier + aName;
  }

  // Drops every index on the table that includes any of the dropped columns. For each dropped
  // index it returns the comma-separated columns it keeps, so reCreatePrimaryKeyAndIndexes can
  // rebuild it. For example, IDX1 on (A, B) with B dropped returns IDX1 mapped to A, while an
  // untouched IDX2 on (C) is neither dropped nor returned. An index whose columns are all dropped
  // has no entry and is not rebuilt.
  private Map handleIndexes(DatabaseConnectionImpl aConnection, DatabaseInformation aDbInfo, String aSchemaName, String aTableName, Set<String> aColumnList) throws SQLException, DatabaseException {

    //Check whether to use the quoted column names or not based on the schema configuration
    boolean bUseQuotes = useQuotedColumnsForDB(aConnection.getDBName());

    DatabaseDatabaseMetaData dbMetaData = aConnection.getMetaData(null);
    IDatabaseInformation.IdentifierCase dbIdCase = ((DatabaseInformationImpl) aDbInfo).getIdentifierCase();
    DatabaseResultSet indexInfo = dbMetaData.getIndexInfo(null,
        aSchemaName == null ? null : ((DatabaseInformationImpl) aDbInfo).formatDBIdentifierWithCorrectCase(aSchemaName, dbIdCase),
        ((DatabaseInformationImpl) aDbInfo).formatDBIdentifierWithCorrectCase(aTableName, dbIdCase), false, false);

    DatabasePreparedStatement stmt = null;
    Map<String, String> indexQueries = new HashMap<>();
    List<String> dropIndexes = new ArrayList<>();

    while (indexInfo.next()) {

      String indexName = indexInfo.getString(6);

      // Rows without an index name are statistics rows and are skipped.
      if (indexName == null) {
        continue;
      }

      //Index column name
      String uqIndexCol = indexInfo.getString(9);
      if (indexName != null) {

        String indexCol = quoteIdentifier(uqIndexCol, bUseQuotes);
        String indexCols = indexQueries.get(indexName);

        // Both the quoted, case-formatted form and the raw name are tried, so a match is found
        // whether or not quoting is on.
        if (!aColumnList.contains(((DatabaseInformationImpl) aDbInfo).formatDBIdentifierWithCorrectCase(indexCol, dbIdCase)) && !aColumnList.contains(uqIndexCol)) {
          indexCols = indexCols == null ? indexCol : indexCols + "," + indexCol;
          indexQueries.put(indexName, indexCols);
        } else {
          if (!dropIndexes.contains(indexName)) {
            dropIndexes.add(indexName);
          }
        }
      }
    }

    //Drop all the indexes
    for (String index : dropIndexes) {
      String dropIndexQuery = null;
      // Database type 1 names the table in its drop index statement; the other types drop a
      // schema-qualified index name.
      if (aDbInfo.getDatabaseType() == 1) {
        dropIndexQuery = "drop index " + index + " on " + schemaQualifyName(aSchemaName, aTableName);
      } else {
        dropIndexQuery = "drop index " + schemaQualifyName(aSchemaName, index);
      }
      stmt = aConnection.prepareStatement(dropIndexQuery, null, null, schemaQualifyName(aSchemaName, aTableName));
      stmt.execute();
    }

    // Entries for indexes that were not dropped are discarded, since those indexes still exist.
    Iterator it = indexQueries.keySet().iterator();

    while (it.hasNext()) {
      String indexName = (String) it.next();
      if (!dropIndexes.contains(indexName)) {
        it.remove();
      }
    }
    return indexQueries;
  }

  // Runs after the columns are gone. It recreates the primary key when handlePrimaryKey returned
  // surviving columns, runs a reorg for database type 2, then creates each dropped index again on
  // its remaining columns. The table name is used as the caller passed it, qualified or not.
  private void reCreatePrimaryKeyAndIndexes(DatabaseConnectionImpl aConnection, DatabaseInformation aDbInfo, String aTableName, String[] aPkNameAndColumns, Map aIndexes)
      throws SQLException, DatabaseException {

    DatabasePreparedStatement stmt = null;

    //Re-create primary key if dropped columns are part of primary constraint
    if (aPkNameAndColumns[1] != null) {
      String addPKQuery = "alter table " + aTableName + " add constraint " + aPkNameAndColumns[0] + " primary key(" + aPkNameAndColumns[1] + ")";
      stmt = aConnection.prepareStatement(addPKQuery, null, null, aTableName);
      stmt.execute();
    }

    //Run reorg on table
    if (aDbInfo.getDatabaseType() == 2) {
      DatabaseCallableStatement cs = aConnection.prepareCall("Call Sysproc.admin_cmd ('reorg Table " + aTableName + " ')", null, aTableName);
      cs.execute();
    }

    Iterator it = aIndexes.keySet().iterator();

    while (it.hasNext()) {
      String indexName = (String) it.next();
      String indcols = (String) aIndexes.get(indexName);
      if (indcols != null) {
        String addIndexQuery = "create index " + indexName + " on " + aTableName + "(" + indcols + ")";
        stmt = aConnection.prepareStatement(addIndexQuery, null, null, aTableName);
        stmt.execute();
      }
    }
  }

  // Generates the drop-column DDL and runs it through executeSchemaModification with the admin
  // user and password from the database configuration, then reorganises the table on database type
  // 2.
  private void alterTableDropColumn(DatabaseConnectionImpl aConnection, DatabaseInformation aDbInfo, String aTableName, Set<String> aColumnList, String dbName, Database aDb)
      throws SQLException, DatabaseException {

    ConnectionManager cm = DataProviderBridge.get().getConnectionManager(true, true, null);
    DatabaseConfiguration dbConfig = cm.getDBConfig(dbName);
    int databaseType = aDbInfo.getDatabaseType();

    String alterDropDDL = generateAlterTableDropColumnDDL(databaseType, dbName, aTableName, aColumnList);

    executeSchemaModification(aDb, Collections.singletonList(alterDropDDL), dbName, dbConfig.getAdminUserName(), dbConfig.getAdminPassword());

    if (aDbInfo.getDatabaseType() == 2) {
      DatabaseCallableStatement cs = aConnection.prepareCall("Call Sysproc.admin_cmd ('reorg Table " + aTableName + " ')", null, aTableName);
      cs.execute();
    }
  }

  /*This function generates the alter table drop column DDL for
   * MS-SQL, DB2, Oracle and PostgreSQL.
   * Oracle gets "cascade constraints", DB2 and PostgreSQL get "cascade".
   */
  protected String generateAlterTableDropColumnDDL(int aDBType, String aDBName, String aTableName, Set<String> aColumnList) {

    //Check whether to use the quoted column names or not based on the schema configuration
    boolean bUseQuotes = useQuotedColumnsForDB(aDBName);

    // Assembles alter table T drop, the column clause from getColumnDropQuery and a type-specific
    // suffix. For example, with columns A and B, type 1 gives alter table T drop column A,B, and
    // type 4 gives alter table T drop (A,B) cascade constraints. Column order follows the set's
    // iteration order.
    StringBuilder dropColumnQuery = new StringBuilder();

    dropColumnQuery.append("alter table ").append(aTableName).append(" drop");
    dropColumnQuery.append(getColumnDropQuery(aDBType, aColumnList, bUseQuotes));

    if (aDBType == 4) {
      dropColumnQuery = dropColumnQuery.append(" cascade constraints");
    } else if (aDBType == 2 || aDBType == 6) {
      dropColumnQuery = dropColumnQuery.append(" cascade");
    }

    return dropColumnQuery.toString();
  }


  // Builds the text after drop. Type 2 repeats drop column for each column (column A drop column
  // B), and type 6 separates with commas (column A, drop column B). Type 1 lists all columns after
  // one column keyword, and type 4 wraps them in parentheses. Any other type gives an empty
  // string.
  private String getColumnDropQuery(int aDBType, Set<String> aColumnList, boolean aUseQuotes) {

    StringBuilder dropColumn = new StringBuilder("");

    if (aDBType == 1) {
      for (String column : aColumnList) {
        column = quoteIdentifier(column, aUseQuotes);

        if (dropColumn.length() > 0) {
          dropColumn.append("," + column);
        } else {
          dropColumn.append(" column " + column);
        }
      }
    } else if (aDBType == 2) {
      for (String column : aColumnList) {
        column = quoteIdentifier(column, aUseQuotes);

        if (dropColumn.length() > 0) {
          dropColumn.append(" drop column " + column);
        } else {
          dropColumn.append(" column " + column);
        }
      }
    } else if (aDBType == 4) {
      for (String column : aColumnList) {
        column = quoteIdentifier(column, aUseQuotes);

        if (dropColumn.length() > 0) {
          dropColumn.append("," + column);
        } else {
          dropColumn.append(" (" + column);
        }
      }
      dropColumn.append(")");
    } else if (aDBType == 6) {
      for (String column : aColumnList) {
        column = quoteIdentifier(column, aUseQuotes);

        if (dropColumn.length() > 0) {
          dropColumn.append(", drop column " + column);
        } else {
          dropColumn.append(" column " + column);
        }
      }
    }

    return dropColumn.toString();
  }

  /**
   * @param aDBName
   * @return the list of tables(Data-Admin-DB-Table) associated with the database with name <code>aDBName</code>
   */
  private ClipboardPage getDBTAbles(String aDBName, PRThread gThread) throws DatabaseException {

    // Lists Data-Admin-DB-Table instances for the database through a basic list specification with
    // the tenant qualifier disabled, so the query has no tenant restriction. Each result page is
    // copied into pxResults of a new list page. The result packager is always closed, even when
    // listing fails.
    ClipboardPage criteriaPg = gThread.createPage("Code-Pega-List", null);
    criteriaPg.putString("pyObjClass", "Data-Admin-DB-Table");

    BasicListSpecification blsDADTs = DataProviderBridge.get().ctorBasicListSpecification("Data-Admin-DB-Table", null, false, false, gThread.getDatabase());
    blsDADTs.addEqualsCondition("pyDatabaseName",aDBName);
    blsDADTs.disableTenantQualifier();

    ResultIteratorResultPackager rirpMatchingTables = null;
    try {
      //take and iterator over this DADT collection.
      rirpMatchingTables = blsDADTs.getResultIteratorPackager();
      ((EngineDatabase)((IPRThread)gThread).getDatabase()).list(blsDADTs, rirpMatchingTables);

      //copy the matching tables into the list page's results
      ResultPageIterator rpi = rirpMatchingTables.getResultIter();
      ClipboardProperty lstResultsProperty = criteriaPg.getProperty("pxResults");
      while (rpi.hasNext()) {
        lstResultsProperty.add(rpi.next());
      }
    } finally {
      //close the iterator.
      if (rirpMatchingTables != null) {
        rirpMatchingTables.close();
      }
    }

    return criteriaPg;
  }

  // add a list conditions to the list page
  private void addListCondition(String aProperty, String aOperation, String aValue1, ClipboardPage aListPage) {

    // Appends one Embed-WhenConditions page to pyCondition; each call adds one more condition for
    // the later list call.
    ClipboardProperty conditionListProperty = aListPage.getProperty("pyCondition");

    // create the condition page
    ClipboardPage nameConditionPage = ClipboardPageFactory.acquire();
    nameConditionPage.putString("pxObjClass", "Embed-WhenConditions");
    nameConditionPage.putString("pyConditionFieldName", aProperty);
    nameConditionPage.putString("pyConditionOperation", aOperation);
    nameConditionPage.putString("pyConditionValue1", aValue1);

    // add the condition to the condition list
    conditionListProperty.add(nameConditionPage);
  }

  /**
   * @param aClassDefn
   * @return true if the class definition belongs to PRPC rule set,else false
   */
  private boolean isPegaClass(ClassDefinition aClassDefn) {
    if (!aClassDefn.getRuleSetName().startsWith("Pega-") && !aClassDefn.getRuleSetName().equals("PegaAESRemote")) {
      return false;
    }
    return true;
  }

  /**
   * @param aclassDef
   * @return the set containing all the columns which are mapped by properties as external mapping
   */
  private Set<String> getExternalColumns(ClassDefinition aclassDef) {

    // Returns the upper-cased column names of the class's property-to-column map, or null, not an
    // empty set, when the class has none.
    Map<String, String> externalMapping = aclassDef.getPropertyToColumnMap();

    if (externalMapping == null || externalMapping.isEmpty()) {
      return null;
    }

    Iterator it = externalMapping.keySet().iterator();

    Set<String> externalColumns = new HashSet<>();

    while (it.hasNext()) {
      externalColumns.add(externalMapping.get(it.next()).toUpperCase());
    }

    return externalColumns;
  }

  /**
   * @param aDataSource
   * @param aIsInternalToPega
   * @param aThread
   * @return a map of list of class names which are mapped to the table
   * @throws DatabaseException
   */
  private Map<DatabaseTable, Collection<ClassDefinition>> getTableToClassMap(String aDataSource, boolean aIsInternalToPega, IPRThread aThread) throws DatabaseException {

    // Maps each Data-Admin-DB-Table of the data source to the classes stored in it. Left out are
    // tables that do not exist, external tables, views and tables with no classes. Shipped tables
    // are also left out for non-internal calls on the base database or on the fixed data database
    // name checked below.
    Map<DatabaseTable, Collection<ClassDefinition>> tableToClassMap = new HashMap<>();
    TableInformationMap map = DataProviderBridge.get().getTableMap();
    ClipboardPage listPage = getDBTAbles(aDataSource, aThread);

    ClipboardProperty pxResultsPG = listPage.getProperty("pxResults");


    Set<DatabaseTable> shippedTables = new HashSet<>();
    try {
      if (!aIsInternalToPega && (isBaseDB(aDataSource) || aDataSource.equals("PegaDATA"))) {
        shippedTables = getAllShippedPRPCTables(aDataSource, null, null, null, aThread);
      }
    } catch (SQLException e) {
      // A failure to read the shipped tables is logged, and the analysis continues with none
      // excluded.
      oLog.error("Unable to get PRPC Shipped tables information", e);
    }

    //pxResultsPG may be absent
    int refRulesSize = (pxResultsPG == null) ? 0 : pxResultsPG.size();

    TableInformation tblInfo = null;
    for (int index = 1; index <= refRulesSize; index++) {
      ClipboardPage propertyPage = pxResultsPG.getPageValue(index);
      DatabaseTableImpl dbTable = constructDatabaseTable(propertyPage);
      DatabaseTableKey tableKey = new DatabaseTableKey(dbTable);
      try {
        tblInfo = map.get(tableKey, (EngineDatabase) aThread.getDatabase());
      } catch (NonexistentTableException e) {
        oLog.info("Data-Admin-Table has a non existent table: %s mapped to it", dbTable);
        continue;
      }
      if (tblInfo.isExternal() || tblInfo.isView()) {
        continue;
      }

      // Membership depends on equality between the table built from this entry and the tables
      // built from the change log.
      if (!aIsInternalToPega && shippedTables.contains(dbTable)) {
        continue;
      }

      Collection<ClassDefinition> classesInTable = DataProviderBridge.get().getClassMap().getClassesInTable(dbTable, aThread);

      if (classesInTable != null && classesInTable.size() > 0) {
        tableToClassMap.put(dbTable, classesInTable);
      } else {
        oLog.info("No valid classes are Mapped to the table:" + dbTable.getTableName());
      }
    }

    // The list page is removed from the clipboard once its results have been used.
    listPage.removeFromClipboard();

    return tableToClassMap;
  }

  // Builds a table from a Data-Admin-DB-Table page. An empty catalog becomes null, and a blank or
  // whitespace schema becomes the database's default schema. If that default cannot be found, the
  // error is logged and the schema stays null.
  private DatabaseTableImpl constructDatabaseTable(ClipboardPage dadtPage) {

    String dbName = dadtPage.getString("pyDatabaseName");
    String reportDBName = dadtPage.getString("pyReportDatabaseName");
    String tableName = dadtPage.getString("pyTableName");
    ClipboardProperty catalogProperty = dadtPage.getIfPresent("pyCatalogName");
    String catalogName = null;

    if (catalogProperty != null) {
      String val = catalogProperty.getStringValue();
      catalogName = (val.length() == 0) ? null : val;
    }

    String schemaName = null;
    ClipboardProperty schemaProperty = dadtPage.getIfPresent("pySchemaName");
    if (schemaProperty != null) {
      String val = schemaProperty.getStringValue().trim();
      schemaName = (val.length() == 0) ? null : val;
    }

    if (StringUtils.isBlank(schemaName)) {
      try {
        schemaName = ((JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(true, true, null)).getDefaultSchema(dbName);
      } catch (DatabaseException dbEx) {
        oLog.error(dbEx);
      }
    }

    return new DatabaseTableImpl(dbName, reportDBName, catalogName, schemaName, tableName, null);
  }

  // Merges two table-to-columns maps. If either is null or empty, the other is returned as is.
  // Otherwise map1 is updated in place: for each shared table, map2's columns are added to map1's
  // set and removed from map2, then the tables only in map2 are added. For example, T1=[A] and
  // T1=[B], T2=[C] give T1=[A,B], T2=[C], and both inputs are changed.
  private Map<String, Set<String>> combineMaps(Map<String, Set<String>> map1, Map<String, Set<String>> map2) {

    if (map1 == null || map1.size() == 0) {
      return map2;
    } else if (map2 == null || map2.size() == 0) {
      return map1;
    }

    Map<String, Set<String>> resultMap = map1;
    Set<String> tableNamesSet = resultMap.keySet();
    Iterator<String> tableNamesSetIt = tableNamesSet.iterator();
    Set<String> columnSet1 = null;
    Set<String> columnSet2 = null;
    String tableName = null;

    while (tableNamesSetIt.hasNext()) {
      tableName = tableNamesSetIt.next();
      columnSet2 = map2.remove(tableName);
      if (columnSet2 == null) {
        continue;
      } else {
        columnSet1 = resultMap.get(tableName);
        columnSet1.addAll(columnSet2);
      }
    }
    resultMap.putAll(map2);
    return resultMap;
  }

  // Records every list field whose name is a property reference, resolved the same way as filters.
  // List fields have no operation, so none are excluded for that reason.
  private void updateListFieldsPropertiesCount(String aClassName, Map<String, String> aPageClassMap, ClipboardProperty aListFields, Map<String, Set<StringMap>> aReportReferences, StringMap aKeys, IPRThread aThread, String aDBName)
      throws DatabaseException {
    if (aListFields == null) {
      return;
    }

    String fieldProp = null;
    ClipboardPage fieldPage = null;
    int noOfFields = aListFields.size();

    for (int index = 1; index <= noOfFields; index++) {
      fieldPage = aListFields.getPageValue(index);
      fieldProp = fieldPage.getString("pyFieldName");

      if (isProperty(fieldProp)) {
        updatePropertyCount(fieldProp, aClassName, aPageClassMap, aReportReferences, aKeys, aThread, aDBName);
      }
    }
  }

  // Builds a ruleset list from the application's rulesets and the thread's specializations,
  // letting the list work out each entry's type.
  private RulesetList getRuleSetForApplication(IPRThread aThread, List<String> ruleSets) throws DatabaseException {
    return PREngineProvider.getExec().getStaticRulesetList().createRulesetListDeducingType(ruleSets, aThread.getSpecializations(), true);
  }

  /*This function retrieves the list of rule set versions for the application with name ("aApplicationName") and version ("aAppVersion")*/
  private List<String> getRuleSets(IPRThread aThread, String aApplicationName, String aAppVersion) throws DatabaseException {
    // The application key is name:version, and only that one application is passed for resolution.
    String appNameVersion = aApplicationName + ":" + aAppVersion;
    List<String> ruleSets = aThread.getDatabase().getRulesetsFromApplication(Collections.singletonList(appNameVersion), true, false);
    return ruleSets;
  }

  //   add a list conditions to the list page
  private void addListConditionForValueList(String aProperty, String aOperation, String[] aValues, ClipboardPage aListPage) {

    // Like addListCondition, but the values go into pyConditionValueList for in conditions; a null
    // array adds nothing.
    if (aValues == null) {
      return;
    }

    ClipboardProperty conditionListProperty = aListPage.getProperty("pyCondition");
    // create the condition page
    ClipboardPage nameConditionPage = ClipboardPageFactory.acquire();
    nameConditionPage.putString("pxObjClass", "Embed-WhenConditions");
    nameConditionPage.putString("pyConditionFieldName", aProperty);
    nameConditionPage.putString("pyConditionOperation", aOperation);
    ClipboardProperty valueList = nameConditionPage.getProperty("pyConditionValueList");

    for (String aValue : aValues) {
      valueList.add(aValue);
    }
    // add the condition to the condition list
    conditionListProperty.add(nameConditionPage);
  }

  // Splits each TABLE:COLUMN key at the colon. For example, APP.ORDERS:NOTE and APP.ORDERS:CODE
  // give APP.ORDERS mapped to NOTE and CODE.
  private Map<String, Set<String>> convertTableColumnSetToMap(Set<String> unUsedColumns) {
    String tableName = null;
    String columnName = null;
    String key = null;
    String[] keyComponents = null;
    Set<String> columnSet = null;

    // convert to a map and return the map
    Map<String, Set<String>> table2ColumnMap = new HashMap<>();
    if (unUsedColumns.size() > 0) {

      Iterator<String> it = unUsedColumns.iterator();

      while (it.hasNext()) {

        key = it.next();
        keyComponents = key.split("\\:");
        tableName = keyComponents[0];
        columnName = keyComponents[1];

        if (table2ColumnMap.containsKey(tableName)) {
          columnSet = table2ColumnMap.get(tableName);
        } else {
          columnSet = new HashSet<>();
        }

        columnSet.add(columnName);
        table2ColumnMap.put(tableName, columnSet);
      }
    }
    return table2ColumnMap;

  }

  /**
   * Get all entries from the Log-System-Schema-Column except for PRPC shipped tables.
   *
   * @param aDBName
   * @param gThread
   * @return
   * @throws DatabaseException
   */
  @SuppressWarnings({"WeakerAccess"})
  Set<String> getColumnsExceptPRPCShipped(String aDBName, PRThread gThread) throws DatabaseException {

    // Reads the latest ADD_COLUMN change-log entries for the database whose source is optimization
    // or modify-database. It keeps those whose table is a registered Data-Admin-DB-Table and whose
    // column still exists in that table. Each kept column becomes a SCHEMA.TABLE:COLUMN key from
    // getColumnKey. Tables named in the change log that the table map cannot resolve are logged
    // and skipped.
    Set<String> columnKeys = new HashSet<>();

    ClipboardPage latestCols = gThread.createPage("Code-Pega-List", "");
    latestCols.putString("pyObjClass", "Log-System-Schema-Column");
    latestCols.putString("pyMaxRecords", "0");
    addListCondition("pxObjClass", "=", "Log-System-Schema-Column", latestCols);
    addListCondition("pyLatest", "=", "1", latestCols);
    addListCondition("pyOperation", "=", ChangeLogConstants.operationType.ADD_COLUMN.toString(), latestCols);
    addListConditionForValueList("pyChangeSource", "in", new String[]{ChangeLogConstants.changeSource.OPTIMIZATION.getValue(), ChangeLogConstants.changeSource.MODIFY_DATABASE.getValue()}, latestCols);
    addListCondition("pyDatabaseName", "=", aDBName, latestCols);
    gThread.getDatabase().list(latestCols, false);

    ClipboardProperty pxResultsPG = latestCols.getProperty("pxResults");

    String schemaName = null;
    String tableName = null;
    String columnName = null;
    String key = null;

    Set<String> dbTables = null;
    // Registered tables are fetched only when there is at least one entry; with no entries,
    // dbTables stays null and the loop below does not run.
    if (pxResultsPG.size() > 0) {
      //Fetch the Data-Admin-DB-Table names of this database
      dbTables = getDBTablesAsSetOfStrings(aDBName, gThread);
    }

    ClipboardPage listEntry = null;
    TableInformationMapImpl dbTableMap = TableInformationMapImpl.getDBTableMap();
    final ConnectionManager aConnectionManager = DataProviderBridge.get().getConnectionManager(true, true, null);
    EngineDatabase engineDB = (EngineDatabase) gThread.getDatabase();
    for (int index = 1; index <= pxResultsPG.size(); index++) {

      listEntry = pxResultsPG.getPageValue(index);
      tableName = (listEntry.getProperty("pyTableName")).getStringValue();
      schemaName = (listEntry.getProperty("pySchemaName")).getStringValue();

      if (dbTables == null || dbTables.contains(tableName.toLowerCase())) {

      columnName = (listEntry.getProperty("pyColumnName")).getStringValue();

        DataStoreTableKey tableKey = null;
        try {
          tableKey = dbTableMap.getTableWithUnqualifiedName(aDBName, tableName, aConnectionManager,
              (IPRThread) gThread, true);
          TableInformation tableInfo = (TableInformation) dbTableMap.getDataStoreTableInfo(tableKey, engineDB, null);
          Collection columnList = tableInfo.getColumnList();
          for (Object aColumnList : columnList) {
            String column = aColumnList.toString();
            // Column list entries are matched when their text ends in .COLUMN, ignoring case, so a
            // qualified entry such as ORDERS.NOTE matches column NOTE.
            if (column.toUpperCase().endsWith("." + columnName.toUpperCase())) {
          key = getColumnKey(schemaName, tableName, columnName);
          columnKeys.add(key);
              break;
            }
          }
        } catch (NonexistentTableException ex) {
          oLog.warnForced("Found table " + tableName + " in changelog but no Data-Admin-DB-Table exists.");
        }
      }
    }

    return columnKeys;
  }

  // For example, APP, ORDERS and note give APP.ORDERS:NOTE. This is the same form
  // getColumnReferencesInReports builds from a fully qualified table name, so the two sets can be
  // subtracted.
  static String getColumnKey(String schemaName, String tableName, String columnName) {
    return (schemaName + "."
        + tableName + ":"
        + columnName).toUpperCase();
  }

  /**
   * @param aDBName
   * @param gThread
   * @return the list of tables(Data-Admin-DB-Table) associated with the database with name <code>aDBName</code>
   */
  private Set<String> getDBTablesAsSetOfStrings(String aDBName, PRThread gThread) throws DatabaseException {
    // Table names are lower-cased so membership tests ignore case.
    ClipboardPage dbTables = getDBTAbles(aDBName, gThread);
    ClipboardProperty res = dbTables.getProperty("pxResults");
    Set<String> dbTbls = new HashSet<String>();
    ClipboardPage pg = null;

    for (int index = 1; index <= res.size(); index++) {
      pg = res.getPageValue(index);
      dbTbls.add(pg.getString("pyTableName").toLowerCase());
    }

    return dbTbls;

  }

  // Resolves every class and property pair referenced by report definitions to an upper-case
  // TABLE:COLUMN key. Skipped are classes that are unknown or stored in another database,
  // properties that cannot be resolved, and columns of the @baseclass table.
  private Set<String> getColumnReferencesInReports(String aDataSource, IPRThread aThread) throws DatabaseException {
    Set<String> tableColumnSet = new HashSet<>();

    Map<String, Set<String>> classPropMap = getReportPropertyReferences(aThread);
    Set<String> props = null;
    String tableName = null;
    String columnName = null;
    EngineDatabase eDb = (EngineDatabase) aThread.getDatabase();
    String compositeName = null;

    for (String className : classPropMap.keySet()) {
      props = classPropMap.get(className);
      for (String propName : props) {

        ClassDefinition cd = eDb.getClassDef(className);
        if (cd == null) {
          continue;
        }

        String classDBName = cd.getDatabase();
        if (!classDBName.equalsIgnoreCase(aDataSource)) {
          continue;
        }

        tableName = getTableName(className, aThread);
        try {
          columnName = eDb.getColumnForProperty(className, propName);
        } catch (NonexistentTableException e) {
          oLog.info("Unable to find column name for property: %s in class %s",propName,className);
          continue;
        }

        if (tableName != null && columnName != null) {
          //Ignore columns mapped to @other table
          if (!tableName.toUpperCase().equals(getOtherTable().toUpperCase())) {
            compositeName = tableName + ":" + columnName;
            compositeName = compositeName.toUpperCase();
            tableColumnSet.add(compositeName);

          }
        }
      }
    }
    return tableColumnSet;
  }


  // Counts rows per pxobjclass in the table with one grouped query, adds each class and its count
  // to the mapping info, and sets the total. For example, 3 rows of Data-A and 2 of Data-B give
  // A=3, B=2 and a total of 5. The statement and result set are closed even on failure, and close
  // errors are only logged.
  private void getInstanceCountForTable(TableClassMappingInfo aTableClassInfo, PRThread aThread, DataStoreConnection aConn)
      throws SQLException {

    DatabasePreparedStatement stmt = null;
    DatabaseResultSetAPI rs = null;

    try {
      stmt = aConn.prepareStatement("select count(*) as count,pxobjclass as classname from " + aTableClassInfo.getTableName() + " group by pxobjclass ", null, null, null);
      rs = stmt.executeQuery();
      int classInstCount = 0;
      int totalCount = 0;

      while (rs.next()) {
        // The count is read as a string and parsed, so it works whatever numeric type the driver
        // returns for count(*).
        classInstCount = Integer.parseInt(rs.getString("count"));
        aTableClassInfo.addClassMapping(rs.getString("classname"), classInstCount);
        totalCount += classInstCount;
      }

      aTableClassInfo.setTotalInstanceCount(totalCount);

    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
      } catch (Exception ex) {
        oLog.error(ex);
      } finally {
        try {
          if (stmt != null) {
            stmt.close();
          }

        } catch (Exception ex) {
          oLog.error(ex);
        }
      }
    }
  }

  // Combines two reference queries into a class-to-properties map. Direct property references
  // become plain names, and references through an embedded page become PAGENAME.PROPNAME under the
  // page property's class. Both list pages are removed from the clipboard before returning.
  private Map<String, Set<String>> getReportPropertyReferences(IPRThread aThread) throws DatabaseException {
    ClipboardPage pgPagePropertyReference = getPagePropRefs(aThread);
    ClipboardPage pgPropertyReference = getOtherPropRefs(aThread);

    ClipboardProperty pxResultsPage = pgPropertyReference.getProperty("pxResults");
    int size = pxResultsPage.size();
    Map<String, Set<String>> classPropMap = new HashMap<>();
    String className = null;
    String propName = null;
    String pageName = null;

    for (int pIndex = 1; pIndex <= size; pIndex++) {
      className = pxResultsPage.getPageValue(pIndex).getString("PXRULECLASSNAME");
      propName = pxResultsPage.getPageValue(pIndex).getString("PYRULENAME");
      addToMap(classPropMap, className, propName);
    }

    pxResultsPage = pgPagePropertyReference.getProperty("pxResults");
    size = pxResultsPage.size();
    for (int pIndex = 1; pIndex <= size; pIndex++) {
      className = pxResultsPage.getPageValue(pIndex).getString("CLASSNAME");
      propName = pxResultsPage.getPageValue(pIndex).getString("PROPNAME");
      pageName = pxResultsPage.getPageValue(pIndex).getString("PAGENAME");
      addToMap(classPropMap, className, pageName + "." + propName);

    }

    pgPropertyReference.removeFromClipboard();
    pgPagePropertyReference.removeFromClipboard();
    return classPropMap;
  }


  // The CTE finds page-mode properties referenced by report definitions and the page class each
  // one uses. The outer query joins property references from the same report instance whose class
  // is that page class, leaving out the page property itself. The result is one row per property,
  // page and class.
  private ClipboardPage getPagePropRefs(IPRThread aThread) throws DatabaseException {
    StringBuilder queryForPagePropBuilder = new StringBuilder();
    ClipboardPage pgPagePropertyReference = aThread.createPage("Code-Pega-List", "PagePropertyReferences");
    pgPagePropertyReference.putString("pyMaxRecords", "0");

    queryForPagePropBuilder.append(" with embeddedPageReferences as ( select b.pypageclass, pxruleclassname, pxreferencinginsname, a.pyrulename,");
    queryForPagePropBuilder.append(" count(*) as \"CNT\" from {Class:Index-Reference} a join {Class:Rule-Obj-Property} b  on a.pyrulename=b.pypropertyname");
    queryForPagePropBuilder.append(" where b.pypropertymode='Page' and a.pxinsindexedclass='Rule-Obj-Report-Definition' ");
    queryForPagePropBuilder.append(" and a.pxRuleClassName = b.pyClassName ");
    queryForPagePropBuilder.append(" group by b.pypageclass, pxruleclassname, pxreferencinginsname, a.pyrulename)");
    queryForPagePropBuilder.append(" select refTable.pyrulename as \"PROPNAME\", embeddedPageReferences.pyrulename as \"PAGENAME\", ");
    queryForPagePropBuilder.append(" embeddedPageReferences.pxruleclassname as \"CLASSNAME\", COUNT(*) as \"CONT\" from {Class:Index-Reference} refTable ");
    queryForPagePropBuilder.append(" join embeddedPageReferences on refTable.pxruleclassname=embeddedPageReferences.pypageclass and refTable.pxreferencinginsname=embeddedPageReferences.pxreferencinginsname");
    queryForPagePropBuilder.append(" where refTable.pxruleobjclass='Rule-Obj-Property' AND refTable.pxindexpurpose='RuleReference' and ");
    queryForPagePropBuilder.append(" refTable.pyRuleName <> embeddedPageReferences.pyRuleName GROUP by refTable.pyrulename, embeddedPageReferences.pyrulename, embeddedPageReferences.pxruleclassname");
    queryForPagePropBuilder.append(" order by refTable.pyrulename, embeddedPageReferences.pyrulename, embeddedPageReferences.pxruleclassname");
    aThread.getDatabase().executeRDB(queryForPagePropBuilder.toString(), pgPagePropertyReference);
    return pgPagePropertyReference;
  }

  // Selects the class and property name of every rule reference from a report definition to a
  // property, with all three filter values bound as prepared values on the PropertyReferences
  // page.
  private ClipboardPage getOtherPropRefs(IPRThread aThread) throws DatabaseException {
    StringBuilder querypropBuilder = new StringBuilder();
    ClipboardPage pgPropertyReference = aThread.createPage("Code-Pega-List", "PropertyReferences");
    pgPropertyReference.putString("pyMaxRecords", "0");
    ClipboardProperty pyPreparedValues = pgPropertyReference.getProperty("pyPreparedValues");
    pyPreparedValues.add("Rule-Obj-Report-Definition");
    pyPreparedValues.add("Rule-Obj-Property");
    pyPreparedValues.add("RuleReference");
    querypropBuilder.append("select pxruleclassname as \"PXRULECLASSNAME\" ,pyrulename as \"PYRULENAME\"  from {class:Index-Reference}");
    querypropBuilder.append(" where pxinsindexedclass= {PropertyReferences.pyPreparedValues(1)}   AND pxruleobjclass={PropertyReferences.pyPreparedValues(2)} AND pxindexpurpose={PropertyReferences.pyPreparedValues(3)}");
    aThread.getDatabase().executeRDB(querypropBuilder.toString(), pgPropertyReference);
    return pgPropertyReference;
  }


  // Adds a value under a key, creating a sorted set on first use; the set absorbs duplicates.
  private static void addToMap(Map<String, Set<String>> map, String key, String value) {
    Set<String> values = null;

    if (!map.containsKey(key)) {
      values = new TreeSet<>();
      map.put(key, values);
    }

    values = map.get(key);
    values.add(value);
  }


  // Counts rows per class for each fully qualified table on one borrowed connection. A null
  // collection gives null, and an empty one gives an empty list. Any SQL failure ends the whole
  // run as a DatabaseException, and the connection is returned in finally.
  private List<TableClassMappingInfo> getTablesWithInstanceCount(String aDbName, Collection<String> aDataBaseTables, IPRThread aThread) throws DatabaseException {
    Iterator tableIter;
    List<TableClassMappingInfo> unusedTables = new ArrayList<>();

    if (aDataBaseTables == null) {
      return null;
    }

    tableIter = aDataBaseTables.iterator();
    String fullyQualifiedTableName = null;
    TableClassMappingInfo classMapInfo = null;
    DatabaseConnectionImpl aConn = null;
    try {
      aConn = (DatabaseConnectionImpl) ((EngineDatabase) aThread.getDatabase()).getConnectionStore().getConnection(aDbName);
      while (tableIter.hasNext()) {
        fullyQualifiedTableName = (String) tableIter.next();
        classMapInfo = new TableClassMappingInfo(fullyQualifiedTableName);
        getInstanceCountForTable(classMapInfo, aThread, aConn);
        unusedTables.add(classMapInfo);
      }
    } catch (SQLException e) {
      String message = "Exception while getting the instance count for orphan tables.";
      DatabaseException dbEx = ExceptionInformation.createExceptionDueToDBFailure(e, 30, "Exception while getting the instance count for orphan tables.", null, null, null);
      throw dbEx;
    } finally {
      if (aConn != null) {
        ((EngineDatabase) aThread.getDatabase()).getConnectionStore().returnConnection(aConn, aDbName);
      }
    }

    return unusedTables;
  }


  // Counts instances of exactly this class in its table; the class name also fills the class
  // reference in the query. The return value of executeRDB is taken as the row count, so 0 means
  // pxResults(1) is never read. Database errors are logged and give 0.
  private int getInstanceCountForClass(String aClassName, PRThread aThread) {
    StringBuilder query = StringBuilderFactory.acquire();
    ClipboardPage instanceCountPg = aThread.createPage("Code-Pega-List", "ClassInstancePg");
    ClipboardProperty pyPreparedValues = instanceCountPg.getProperty("pyPreparedValues");

    query.append(" select count(pxInsName) as \"COUNT\" from {class:").append(aClassName).append("}");
    pyPreparedValues.add(aClassName);
    query.append(" where pxObjClass = {ClassInstancePg.pyPreparedValues(1)}");

    try {
      int count = aThread.getDatabase().executeRDB(query.toString(), instanceCountPg);
      return count > 0 ? instanceCountPg.getInteger(".pxResults(1).COUNT") : 0;
    } catch (DatabaseException e) {
      oLog.error("Databaseexception while getting the instance count for class " + aClassName);
    }

    return 0;
  }

  // Uses exact, case-sensitive string equality with the base database name.
  private boolean isBaseDB(String aDbName) throws DatabaseException {
    return ((JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(true, true, null)).getBaseDBName().equals(aDbName);
  }

  //Map of table to its columns
  private Map<DatabaseTable, Collection<Column>> getTableColumnsMap(Set<DatabaseTable> dbTables, IPRThread aThread) throws ConfigurationException, DatabaseException {

    // Looks up each table's TableInformation in the shared table map and records its column list.
    // That list may be null, which the caller checks.
    EngineDatabase engineDB = (EngineDatabase) aThread.getDatabase();
    Map<DatabaseTable, Collection<Column>> tblColsMap = new HashMap<>();

    TableInformationMapImpl dbTableMap = TableInformationMapImpl.getDBTableMap();
    TableInformation tableInfo = null;

    for (DatabaseTable t : dbTables) {
      EngineDatabaseTable table = (EngineDatabaseTable) t;
      DatabaseTableKey tableKey = new DatabaseTableKey(table);
      tableInfo = dbTableMap.get(tableKey, engineDB);

      tblColsMap.put(table, tableInfo.getColumnList());
    }
    return tblColsMap;
  }

  // Union, in a sorted set, of the upper-cased externally mapped columns of all the classes;
  // classes without an external mapping add nothing.
  private Set<String> getExternalMappingColumnsInUpperCase(Collection<ClassDefinition> classes, IPRThread aThread) {

    Set<String> extColumns = new TreeSet<>();
    Set<String> cols = null;

    for (ClassDefinition cd : classes) {
      cols = getExternalColumns(cd);
      if (cols != null) {
        extColumns.addAll(cols);
      }
    }
    return extColumns;
  }

  // True as soon as the dictionary resolves the name to a non-blank defined property on any of the
  // classes.
  private boolean isPropertyDefined(String propName, Collection<ClassDefinition> classes, IPRThread aThread) {
    EngineDictionary.I dic = aThread.getDictionary();
    String defPropName = null;
    for (ClassDefinition klass : classes) {
      defPropName = dic.getDefinedPropertyName(klass.getName(), propName);
      if (defPropName != null && defPropName.trim().length() > 0) {
        return true;
      }
    }
    return false;
  }

  // Resolves the physical table a class maps to, so change-log queries run against whatever table
  // the log class is stored in.
  private String getFullyQualifiedTblName(String aClassName, PRThread aThread) throws DatabaseException {
    return aThread.getDatabase().getClassDef(aClassName).getTable().getFullyQualifiedTableName();
  }

  /**
   * Returns true for non-internal builds, and for internal builds that have
   * latest PRPC-Shipped entries in the schema change log. The result is checked once and cached.
   */
  @Override
  public boolean isCachedBuild() {
    // The query needs at most one row: any latest shipped change-log entry makes the build cached,
    // and a query error counts as not cached. Either outcome is remembered.
    if (!bHasBuildTypeBeenChecked) {

      if (!BuildInfo.isInternal()) {

        bIsCachedBuild = true;

      } else {
        IPRThread gThread = (IPRThread) ThreadContainer.get();
        Database database = gThread.getDatabase();
        StringBuilder sql = new StringBuilder();

        sql.append("SELECT ")
            .append("pzInsKey").append(" as \"instanceCount\" ")
            .append(" FROM {Class: ").append("Log-System-Schema-Table").append("} ")
            .append("WHERE ").append("pyChangeSource").append("={ChangeLogListPage.pyPreparedValues(1)}")
            .append(" AND ").append("pyLatest").append("={ChangeLogListPage.pyPreparedValues(2)}");

        // The page is renamed ChangeLogListPage because the placeholders in the query refer to
        // that name.
        ClipboardPage changeLogCount = ClipboardPageFactory.acquire();
        changeLogCount.rename("ChangeLogListPage");
        changeLogCount.putString("pxObjClass", "Code-Pega-List");
        changeLogCount.putString("pyMaxRecords", "1");
        changeLogCount.putString("pyObjClass", "Log-System-Schema-Table");
        ClipboardProperty preparedValues = changeLogCount.getProperty("pyPreparedValues");
        preparedValues.add("PRPC-Shipped");
        preparedValues.add("1");

        try {

          bIsCachedBuild = database.executeRDB(sql.toString(), changeLogCount) > 0;

        } catch (DatabaseException e) {
          oLog.error("DatabaseException Occured while trying to check if the system is cached " + e);
          bIsCachedBuild = false;
        }
      }

      bHasBuildTypeBeenChecked = true;
    }

    return bIsCachedBuild;
  }

  // ColumnFormatter is called only when quoting is on; otherwise the identifier is used unchanged.
  private String quoteIdentifier(String identifier, boolean useQuotes) {
    if (!useQuotes) {
      return identifier;
    }
    return ColumnFormatter.getQuotedColumName(identifier);
  }

  // Protected hook; every DDL builder in this class decides quoting through it.
  @SuppressWarnings("WeakerAccess")
  protected boolean useQuotedColumnsForDB(String dbName) {
    return ColumnFormatter.useQuotedColumnsForDB(dbName);
  }

  // Protected hook through which the drop-column DDL runs with the admin credentials.
  @SuppressWarnings("WeakerAccess")
  protected void executeSchemaModification(Database aDB, List aSQLList, String aDBName, String aAdminUserName, String aAdminPassword) throws DatabaseException {
    aDB.executeDBSchemaUpdates(aSQLList, aDBName, aAdminUserName, aAdminPassword);
  }

  // Computed on first use from the @baseclass definition and cached. A DatabaseException is
  // rethrown unchecked, so callers in filtering loops see it as a PRRuntimeException.
  private String getOtherTable() {
    if (mOtherTable == null) {
      try {
        mOtherTable = ThreadContainer.get().getDatabase().getClassDef("@baseclass").getTable().getFullyQualifiedTableName();
      } catch (DatabaseException de) {
        throw new PRRuntimeException(de);
      }
    }
    return mOtherTable;
  }

  // A Runnable that receives the connection, statement, reservation set and index name before run.
  // After setContext it owns the statement and the connection.
  private interface IndexGenerator extends Runnable {
    void setContext(DatabaseConnection aConn, DatabasePreparedStatement aStmt, Set<String> aIndexNames, String aIndexName);
  }

  // Executes the prepared create-index statement. Whatever the outcome, it then releases the index
  // name, closes the statement and returns the connection to the DatabaseImpl connection manager.
  // An SQL failure is logged and rethrown unchecked.
  private static class IndexGeneratorImpl implements IndexGenerator {
    private DatabaseConnection conn;
    private DatabasePreparedStatement stmt;
    private Set<String> indexNames;
    private String indexName;

    @Override
    public void run() {
      try {
        stmt.execute();
      } catch (SQLException e) {
        oLog.error(e.getMessage(), e);
        throw new RuntimeException(e);
      } finally {
        indexNames.remove(indexName);
        try {
          stmt.close();
        } catch (SQLException e) {
          oLog.error(e.getMessage(), e);
        }
        DatabaseImpl.getConnectionManager().returnConnection(conn);
      }
    }

    @Override
    public void setContext(DatabaseConnection aConn, DatabasePreparedStatement aStmt, Set<String> aIndexNames, String aIndexName) {
      this.conn = aConn;
      this.indexName = aIndexName;
      this.indexNames = aIndexNames;
      this.stmt = aStmt;
    }

  }

  // Wraps an IndexGeneratorImpl and runs it on a new single-thread executor. The executor is shut
  // down right after submitting, so its thread ends once the task finishes. run returns at once,
  // and an exception from the task stays inside the discarded Future, so only the log records a
  // failure.
  private static class AsyncIndexGenerator implements IndexGenerator {
    private IndexGenerator generator = new IndexGeneratorImpl();

    @Override
    public void run() {
      ExecutorService executor = Executors.newFixedThreadPool(1);
      executor.submit(generator);
      executor.shutdown();
    }

    @Override
    public void setContext(DatabaseConnection aConn, DatabasePreparedStatement aStmt, Set<String> aIndexNames, String aIndexName) {
      generator.setContext(aConn, aStmt, aIndexNames, aIndexName);
    }
  }
}
