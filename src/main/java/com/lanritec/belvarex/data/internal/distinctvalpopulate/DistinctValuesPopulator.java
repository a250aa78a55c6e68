/*
 * Rebuilds the Index-DistinctValue table with a count of rows for each distinct value of every
 * class and property pair listed in Data-Admin-DistinctValueIndex. populate resolves the index
 * class definition and its decimal column, then takes a named lock before reading the pair list
 * and passing it to populateIndexTable. For each concrete class, a count query runs against the
 * source class, and a delete batch and an insert batch are deferred on a separately built database
 * instance and committed per pair, so one failing pair is rolled back without undoing the others.
 * After the loop, index rows whose pair no longer appears in the configuration table are deleted.
 * The fields indexClassDef, instanceNameAPI, decimalColOnIndexTable and deleteQueryBuilder are set
 * during populate and read by the later helpers, so those helpers depend on populate having set
 * them first.
 */
package com.lanritec.belvarex.data.internal.distinctvalpopulate;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.InstanceNameAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.belvarex.data.internal.access.InstanceName;
import com.lanritec.belvarex.data.internal.sqlapi.distinctretriever.DistinctValueUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.INativeSQLBatchExecutor;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RuleSaveNotSupportedException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class contains the major logic for the population job. It uses a combination of the NativeSQLFramework,
 * handcrafted Queries to populate the index class for distinct values
 */
public class DistinctValuesPopulator
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  static final LogHelper oLog = new LogHelper("DistinctValuesLogger.Populator");

  /**
   * Name of the lock held for the whole run; only a return of 1 from acquireLock counts as
   * acquired, and any other result skips the run without logging.
   */
  private static final String GLOBAL_LOCK = "GlobalDistinctValuesLock";

  private PRDataProviderForModules dataProviderForModules;

  private static final String PREFIX = "PC1";
  private static final String SUB_PREFIX = "PC2";
  /**
   * Alias of the COUNT column in the source query, read back by this same name when the insert
   * rows are built.
   */
  private static final String COL_ALIAS_COUNT = "Count";
  /**
   * Built once per populateIndexTable call and reused for every pair, with [:1] and [:2] supplied
   * per batch.
   */
  private INativeSQLBuilder deleteQueryBuilder;
  private ClassDefinition indexClassDef;
  private InstanceNameAPI instanceNameAPI;
  /**
   * Stays null until populate resolves it; getColumnName compares source decimal columns against
   * its length and digits, and populate throws before locking if it is still null.
   */
  private Column decimalColOnIndexTable = null;

  /**
   * Removes index rows that have no (pyClassName, pyPropertyName) match in the configuration
   * class; the braces name classes rather than tables.
   */
  private static final String DEL_STALE_ENTRIES_SQL = "delete from {Class:Index-DistinctValue} \"PC1\" where not exists " +
    "(select * from {Class:Data-Admin-DistinctValueIndex} where pyClassName = \"PC1\".pyClassName and pyPropertyName= \"PC1\"" +
    ".pyPropertyName)";

  /**
   * Variant that wraps the correlated select in a derived table named SubQuery and deletes from
   * it; chosen in deleteStaleEntriesInIndexTable when the database type code is 1.
   */
  private static final String DEL_STALE_ENTRIES_SQL_SERVER = "delete SubQuery from (select * from {Class:Index-DistinctValue} \"PC1\" where not exists " +
    "(select * from {Class:Data-Admin-DistinctValueIndex} where pyClassName = \"PC1\".pyClassName and pyPropertyName= \"PC1\"" +
    ".pyPropertyName)) SubQuery";

  public DistinctValuesPopulator()
  {
    // Only the data provider is captured here; every other field is filled in by populate.
    dataProviderForModules = PREngineProvider.getDataForModules();
  }

  /**
   * Main Logic :
   * 1. retrieve all (pyClassName, pyPropertyName) combination from entries in Data-Admin-DistinctValueIndex
   * 2. for each (pyClassName, pyPropertyName) combination
   *    a. generate a query on the pyClassName using the property name and execute it
   *       query that be equivalent to "select property_name, count(property_name) from pyClassName group by (property_name)"
   *    b. delete all existing entries corresponding to (pyClassName, pyPropertyName) combination and insert new entries with results
   *       obtained from query in previous step.
   * 3. On successful completion, commit
   * 4. Before ending the job, delete stale entries in index table
   *
   */
  public void populate()
  {
    // Multi-tenant systems end here before any lookup or lock, so nothing is read or written.
    if(PREngineProvider.getData().isMultiTenantEnvironment())
    {
      oLog.debug("Not running distinct values populator job as this is an MT environment");
      return;
    }

    PRThread thread = ThreadContainer.get();
    EngineDatabase db = (EngineDatabase) thread.getDatabase();
    indexClassDef = db.getClassDef("Index-DistinctValue");
    instanceNameAPI = InstanceName.getInstance();
    try
    {
      // A lookup failure is only logged and leaves the field null, so both a DatabaseException and
      // a missing column end in the same runtime exception below.
      decimalColOnIndexTable = db.getColumnObjForProperty("Index-DistinctValue", "pyDistinctDecimalValue");
    }
    catch (DatabaseException e)
    {
      oLog.error(e);
    }
    if(decimalColOnIndexTable == null)
    {
      throw new PRRuntimeException(String.format("Unable to fetch column for [%s] in class [%s]", "pyDistinctDecimalValue", "Index" +
        "-DistinctValue"));
    }
    try
    {
      boolean gotLock = db.getLockManager().acquireLock(GLOBAL_LOCK, false, new HashStringMap()) == 1;
      if(gotLock)
      {
        try
        {
          // The finally block releases the lock even when reading the list or preparing the delete
          // query throws; per-pair failures are caught further down and never reach here.
          List<StringMap> propertyToClassList = retrievePropertiesForOptimization(thread);
          populateIndexTable(propertyToClassList, thread);
        }
        finally
        {
          //release the lock
          db.getLockManager().unlock(GLOBAL_LOCK, false);
        }
      }
    }
    catch (DatabaseException ex)
    {
      // Catches DatabaseException from both acquiring and releasing the lock, logged with the same
      // message in either case.
      oLog.error("Failed when trying to acquire lock to set master node setting.", ex);
    }
  }

  private List<StringMap> retrievePropertiesForOptimization(PRThread thread)
  {
    NativeSQLBuilder queryBuilder = (NativeSQLBuilder) dataProviderForModules.getNativeSQLBuilder();
    // Security and tenant qualification are turned off so the full configuration list is read.
    queryBuilder.setSecurityEnabled(false)
                .setTenantQualification(false)
                .select(NativeSQL.field(PREFIX, "pyClassName", "pyClassName"),
                        NativeSQL.field(PREFIX, "pyPropertyName", "pyPropertyName"))
                .from("Data-Admin-DistinctValueIndex", PREFIX).setMaxRecords(0L);
    return dataProviderForModules.executeNativeSQL(queryBuilder, thread);
  }

  private void populateIndexTable(List<StringMap> propertyToClassList, PRThread thread)
  {
    // A null list ends quietly and also skips the stale-entry cleanup; an empty list still
    // prepares the delete query and runs the cleanup.
    if(propertyToClassList == null)
    {
      return;
    }

    PegaDatabase db = null;
    try
    {
      // This instance carries every per-pair transaction, so its commits and rollbacks are kept
      // apart from the thread database used for the source reads and the stale cleanup.
      db = (PegaDatabase) PREngineProvider.getData().ctorDatabaseImpl((IPRThread) thread);
    }
    catch (ConfigurationException e)
    {
      throw new PRRuntimeException("Error while trying to fetch a new DB instance", e);
    }
    //prepare the delete native SQL query which will be used for each property key combination
    prepareDeleteQuery(thread);

    for(StringMap propertyRow : propertyToClassList)
    {
      String propertyName = propertyRow.getString("pyPropertyName");
      String className = propertyRow.getString("pyClassName");
      // Pairs on abstract classes get no query, and their existing index rows are left untouched.
      if (!thread.getDictionary().getClassInfo(className).isConcrete())
      {
        oLog.debug("Skipping population for class[%s] property[%s] as its an abstract class", className, propertyName);
        continue;
      }
      populateEntriesForClass(className, propertyName, thread, db);
    }

    //Delete stale entries in Index-DistinctValue
    deleteStaleEntriesInIndexTable(thread);
  }

  private void populateEntriesForClass(String className, String propertyName, PRThread thread, PegaDatabase db)
  {
    oLog.debug("Started processing index table for class[%s] and property[%s] combination", className, propertyName);
    try
    {
      //retrieve properties from source
      List<StringMap> resultsFromSource = retrieveResultsFromSource(propertyName, className, thread);

      //delete existing entries in IndexTable for property-key combination
      db.saveDeferredForNativeSQL(getNativeSQLBatchForDeletes(className, propertyName, db));

      if (!resultsFromSource.isEmpty())
      {
        //insert new entries to IndexTable for property-key combination.
        db.saveDeferredForNativeSQL(getNativeSQLBatchForInserts(resultsFromSource, className, propertyName, db, thread));
      }
      
      db.commit();
    }
    catch (Exception e)
    {
      // Any exception in this pair rolls back both deferred batches; the loop in
      // populateIndexTable then moves on to the next pair.
      oLog.error(e, "Unable to populate distinct values for property[%s] in class[%s]. Rolling back.", propertyName, className);
      try
      {
        db.rollback();
      }
      catch (DatabaseException e1)
      {
        oLog.error(e1, "Error while trying to rollback transaction for distinct values population for [%s]:[%s]", className,
                   propertyName);
      }
    }
  }

  private INativeSQLBatchExecutor getNativeSQLBatchForDeletes(String className, String propertyName, PegaDatabase db)
  {
    // The batch holds exactly one parameter row, the class and property for this pair.
    INativeSQLBatchExecutor batchExecutor = db.createNativeSQLBatch(deleteQueryBuilder);

    Map<String, String> preparedValues = new HashMap<>();
    preparedValues.put("[:1]", className);
    preparedValues.put("[:2]", propertyName);

    batchExecutor.addToBatch(preparedValues);
    return batchExecutor;
  }

  private INativeSQLBatchExecutor getNativeSQLBatchForInserts(List<StringMap> resultsFromSource, String className,
                                                              String propertyName, PegaDatabase db, PRThread thread)
  {

    // The insert builder is rebuilt per pair because the value column depends on the property.
    INativeSQLBatchExecutor batchExecutor = db.createNativeSQLBatch(getInsertQueryBuilder(propertyName, className, thread));
    // Counts from 1 per pair and is the only key part that changes, so three distinct values get
    // sequences 1, 2 and 3 and distinct instance names.
    int sequence = 1;
    // One map is reused across rows; pySequence is overwritten on each pass before the names are
    // derived.
    StringMap keyValuesMap = new HashStringMap();
    keyValuesMap.putString("pyClassName",className);
    keyValuesMap.putString("pyPropertyName",propertyName);
    for (StringMap map : resultsFromSource)
    {
      keyValuesMap.putString("pySequence",String.valueOf(sequence));
      String pxInsName = instanceNameAPI.getInstanceName(keyValuesMap, indexClassDef);
      String pzInsKey;
      try
      {
        pzInsKey = instanceNameAPI.getHandle(keyValuesMap, (EngineClassDefinition.I) indexClassDef, (EngineDatabase) db);
      }
      catch (DatabaseException e)
      {
        // If the handle can't be built, pzInsKey falls back to the instance name.
        pzInsKey = pxInsName;
      }
      Map<String, String> preparedValues = new HashMap<>();
      preparedValues.put("[:1]", className);
      preparedValues.put("[:2]", propertyName);
      // The value is read with the property name as key because the source query aliases the
      // column to that name.
      preparedValues.put("[:3]", map.getString(propertyName));
      preparedValues.put("[:4]", map.getString(COL_ALIAS_COUNT));
      preparedValues.put("[:5]", String.valueOf(sequence));
      preparedValues.put("[:6]", "Index-DistinctValue");
      preparedValues.put("[:7]", pzInsKey);
      preparedValues.put("[:8]", pxInsName);
      
      batchExecutor.addToBatch(preparedValues);
      sequence++;
    }

    return batchExecutor;
  }

  /**
   * 1. Delete (Delete From table1 where table1.col1 = param1 and table1.col2 = param2)
   */
  private void prepareDeleteQuery(PRThread thread)
  {
    // Query-only mode lets the same builder be executed as a batch later with values for [:1] and
    // [:2].
    deleteQueryBuilder = dataProviderForModules.getNativeSQLBuilder();

    try
    {
      // Both filters are combined with AND through the filter logic "A AND B"; a
      // RuleSaveNotSupportedException is swallowed and the builder is used as configured so far.
      deleteQueryBuilder.setQueryOnlyMode(true)
                        .deleteFromClass("Index-DistinctValue")
                        .where(NativeSQL.filter("A", "pyClassName", OperatorType.EQ, "[:1]", true),
                               NativeSQL.filter("B", "pyPropertyName", OperatorType.EQ,"[:2]", true))
                        .filterLogic("A AND B");
    }
    catch (RuleSaveNotSupportedException e)
    {
    }

    dataProviderForModules.executeNativeSQL(deleteQueryBuilder, thread);
  }

  /**
   * 1. Insert (pyClassName, pyPropertyName, <index column for property>, pyCount, pySequence, pxObjClass, pzInsKey, pxInsName)
   *    values (param1 ... param8), with the date-time columns set to the current date-time
   */
  private NativeSQLBuilder getInsertQueryBuilder(String propertyName, String className, PRThread thread)
  {
    // A fresh builder is taken on each call, so column lists from earlier pairs never carry over.
    NativeSQLBuilder insertQueryBuilder = (NativeSQLBuilder) dataProviderForModules.getNativeSQLBuilder();

    try
    {
      insertQueryBuilder.setTenantQualification(false)
                        .setSecurityEnabled(false)
                        .setQueryOnlyMode(true)
                        .insertIntoClass("Index-DistinctValue")
                        .insertForColumnsWithValues(NativeSQL.insertFieldWithValue("pyClassName", "[:1]"))
                        .insertForColumnsWithValues(NativeSQL.insertFieldWithValue("pyPropertyName", "[:2]"))
                        .insertForColumnsWithValues(NativeSQL.insertFieldWithValue(DistinctValueUtils.getIndexPropertyName(propertyName,
                                                                                                                           className, thread
                                                                                                                             .getDatabase()),
                                                                                   "[:3]"))
                        .insertForColumnsWithValues(NativeSQL.insertFieldWithValue("pyCount", "[:4]"))
                        .insertForColumnsWithValues(NativeSQL.insertFieldWithValue("pySequence", "[:5]"))
                        .insertForColumnsWithValues(NativeSQL.insertFieldWithValue("pxObjClass", "[:6]"))
                        .insertForColumnsWithValues(NativeSQL.insertFieldWithValue("pzInsKey", "[:7]"))
                        .insertForColumnsWithValues(NativeSQL.insertFieldWithValue("pxInsName", "[:8]"))
                        .insertForColumnsWithValues(NativeSQL.insertFieldWithFunction("pxSaveDateTime", NativeSQL.function("CurrentDateTime")))
                        .insertForColumnsWithValues(NativeSQL.insertFieldWithFunction("pxUpdateDateTime", NativeSQL.function("CurrentDateTime")))
                        .insertForColumnsWithValues(NativeSQL.insertFieldWithFunction("pxCreateDateTime", NativeSQL.function("CurrentDateTime")))
                        .insertForColumnsWithValues(NativeSQL.insertFieldWithFunction("pxCommitDateTime", NativeSQL.function("CurrentDateTime")));

    }
    catch (RuleSaveNotSupportedException e)
    {
    }

    dataProviderForModules.executeNativeSQL(insertQueryBuilder, thread);
    return insertQueryBuilder;
  }

  private List<StringMap> retrieveResultsFromSource(String propertyName, String className, PRThread thread)
  {
    boolean isObjClassPresent = checkIfObjClassIsPresent(className, thread);
    // If any secured descendant class is found, the result is empty, which still clears the pair's
    // existing rows in populateEntriesForClass.
    Set<String> securedClasses = DistinctValueUtils.getListOfSecuredDescendantClasses(className, propertyName, thread, isObjClassPresent);
    if (!securedClasses.isEmpty())
    {
      oLog.debug("Skipping population for class[%s] property[%s] as security policies are defined on [%s]", className, propertyName,
                 securedClasses);
      return new ArrayList<>();
    }
    String columnNameForProperty = null;
    try
    {
      columnNameForProperty = getColumnName(className, propertyName, thread);
    }
    catch (IllegalArgumentException e)
    {
      // An unusable column is logged at debug level only and treated as an empty result.
      oLog.debug(e.getMessage());
      return new ArrayList<>();
    }

    NativeSQLBuilder subQueryBuilder = (NativeSQLBuilder) dataProviderForModules.getNativeSQLBuilder();
    // Selects the column aliased to the property name, plus COUNT over the same column aliased to
    // Count; getNativeSQLBatchForInserts reads both aliases back.
    subQueryBuilder.setSecurityEnabled(false)
                   .select(NativeSQL.field(SUB_PREFIX, columnNameForProperty, propertyName),
                           NativeSQL.aggregateField(AggregateType.COUNT, SUB_PREFIX, columnNameForProperty, COL_ALIAS_COUNT))
                   .from(className, SUB_PREFIX)
                   .setMaxRecords(0L);
    if (isObjClassPresent)
    {
      // LIKE with className followed by "%" keeps rows of the class and any class whose name
      // starts with it, so "Data-Foo" also matches "Data-Food".
      subQueryBuilder.where(NativeSQL.filter("A", "pxObjClass", OperatorType.LIKE, className + "%", true)).filterLogic("A");
    }

    return dataProviderForModules.executeNativeSQL(subQueryBuilder, thread);
  }

  private boolean checkIfObjClassIsPresent(String className, PRThread thread)
  {
    String columnName = null;
    try
    {
      // A DatabaseException leaves columnName null, so the method returns false and no pxObjClass
      // filter is applied.
      columnName = thread.getDatabase().getColumnForProperty(className, "pxObjClass");
    }
    catch (DatabaseException e)
    {
    }
    return columnName != null;
  }

  private void deleteStaleEntriesInIndexTable(PRThread thread)
  {
    ClipboardPage listPage = ClipboardPageFactory.acquire();

    // The page passes the object class and pyMaxRecords to executeRDB.
    listPage.putString("pyObjClass", "Index-DistinctValue");
    listPage.putString("pyMaxRecords", "0");

    try
    {
      // The type code is read from the PegaDATA database info and selects which delete statement
      // is run.
      int databaseType = thread.getDatabase().getDBInfo("PegaDATA").getDatabaseType();
      if (databaseType == 1)
      {
        thread.getDatabase().executeRDB(DEL_STALE_ENTRIES_SQL_SERVER, listPage);
      }
      else
      {
        thread.getDatabase().executeRDB(DEL_STALE_ENTRIES_SQL, listPage);
      }
    }
    catch (DatabaseException e)
    {
      // Failure is only logged; the per-pair commits made earlier are not affected.
      oLog.error(e, "Exception while trying to delete stale entries in Index-DistinctValue");
    }
  }

  //Throws IllegalArgumentException if the column can't be fetched or if a decimal column exceeds the length and precision
  //of the "pyDistinctDecimalValue" column in the distinct values index table
  private String getColumnName(String className, String propertyName, PRThread thread)
  {
    String columnNameForProperty = null;
    try
    {
      Column column = ((PegaDatabase) thread.getDatabase()).getColumnObjForProperty(className, propertyName);
      if (column == null)
      {
        throw new IllegalArgumentException(
          String.format("Skipping populating distinct values; Unable to fetch column for property[%s] for class[%s];", propertyName,
                        className));
      }
      String colType = column.getDBTypeName();
      // Both length and digits must exceed the index column for a skip: a source of length 20 with
      // 2 digits against an index of length 18 with 4 digits passes, since 2 is not more than 4.
      if (DistinctValueUtils.isDecimal(colType) && (column.getLength() > decimalColOnIndexTable.getLength()) &&
        column.getDecimalDigits() > decimalColOnIndexTable.getDecimalDigits())
      {
        throw new IllegalArgumentException(String.format(
          "Skipping populating distinct values; Decimal length[%s] and precision[%s] are more than index table;",
          column.getLength(), column.getDecimalDigits()));
      }
      // The physical column name returned here is used in the source count query.
      columnNameForProperty = column.getName();
    }
    catch (DatabaseException e)
    {
      oLog.error(e);
      // A DatabaseException is turned into IllegalArgumentException so retrieveResultsFromSource
      // handles every failure here through one catch.
      throw new IllegalArgumentException(String.format("Skipping populating distinct values; Unable to fetch column for property[%s] for class[%s];", propertyName,
                                                       className));
    }
    return columnNameForProperty;
  }
}
