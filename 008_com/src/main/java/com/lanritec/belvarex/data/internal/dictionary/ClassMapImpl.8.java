package com.lanritec.belvarex.data.internal.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ClassSQL;
import com.lanritec.belvarex.data.external.access.DatabaseConfiguration;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.ClassSQLImpl;
import com.lanritec.belvarex.data.internal.access.CouchbaseClassSQLImpl;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.DatabaseTableImpl;
import com.lanritec.belvarex.data.internal.access.DelimitedStrings;
import com.lanritec.belvarex.data.internal.access.SQLGenerator;
import com.lanritec.belvarex.data.internal.access.SQLSelector;
import com.lanritec.belvarex.data.internal.store.DataStoreTable;
import com.lanritec.belvarex.data.internal.store.DataStoreTableKey;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.cassandra.CassandraClassSQLImpl;
import com.lanritec.belvarex.data.internal.store.cassandra.CassandraTable;
import com.lanritec.belvarex.data.internal.store.cassandra.CassandraTableInformation;
import com.lanritec.belvarex.data.internal.store.couchbase.CouchbaseTable;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.database.PegaClassDefinition;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import javax.annotation.Nullable;

/**
 * Builds the per-class SQL (open, insert, update, delete, merge) for the class's storage type and
 * caches it on the PRClass.
 */
public class ClassMapImpl implements ClassMap
{

  /**
   * Read once when the class loads. It defaults to false when the setting is absent.
   */
  private static boolean gAllowJDBC3 = PREngineProvider.getExec().getSettings().getAsBoolean("database/allowJDBC3", false);

  protected static final LogHelper oLog = new LogHelper(ClassMapImpl.class);

  private static boolean mIsMultiTenantEnv;

  private void computeRdbmsDeleteStmt(StringBuilder aQuery, ColumnCategorizer aCategorizer) throws ConfigurationException
  {
    // Internal tables are deleted by handle. Bind order is pzInsKey, then pzTenantId when the
    // table has one.
    if (!aCategorizer.getTableInfo().isExternal())
    {
      aQuery.append("delete from ").append(aCategorizer.getTable().getFullyQualifiedTableName())
                      .append(" where pzInsKey = ?");
      if (aCategorizer.getTableInfo().hasTenantId())
      {
        aQuery.append(" and pzTenantId = ?");
      }
    }
    else
    {
      // External tables have no pzInsKey guarantee, so the WHERE clause is built from the
      // categorizer's key columns.
      aQuery.append("delete from ").append(aCategorizer.getTable().getFullyQualifiedTableName()).append(" ");
      computeWhereClauseForExternalTable(aQuery, null, aCategorizer,false);
    }


  }

  private void computeInsertStmt(StringBuilder aInsertSQL, List aInsertColumns, ColumnCategorizer aGrouper) throws ConfigurationException
    {
    // Element 0 is the comma-separated column list and element 1 the matching bind markers, so the
    // two must stay aligned.
    DelimitedStrings[] insertColsAndBindVars = aGrouper.getInsertColAndBindVarLists(aInsertColumns, false);
    aInsertSQL.append("INSERT INTO ").append(aGrouper.getTable().getFullyQualifiedTableName());
    aInsertSQL.append(" (").append(insertColsAndBindVars[0].toString()).append(")");
    aInsertSQL.append(" VALUES (").append(insertColsAndBindVars[1].toString()).append(")");
  }

  private void computeInsertStmtForMT(StringBuilder aInsertSQL, List aInsertColumns, ColumnCategorizer aGrouper, boolean aFromShared) throws ConfigurationException
  {
    DelimitedStrings[] insertColsAndBindVars = aGrouper.getInsertColAndBindVarLists(aInsertColumns, aFromShared);
    aInsertSQL.append("INSERT INTO ").append(aGrouper.getTable().getFullyQualifiedTableName());
    aInsertSQL.append(" (").append(insertColsAndBindVars[0].toString()).append(")");
    aInsertSQL.append(" VALUES (").append(insertColsAndBindVars[1].toString()).append(")");
  }

  private void computeUpdateStmt(StringBuilder aUpdateSQL, List aUpdateColumns, ColumnCategorizer aGrouper, DatabaseTable aTable) throws ConfigurationException
    {

    aUpdateSQL.append("UPDATE ").append(aTable.getFullyQualifiedTableName());
    aUpdateSQL.append(" SET ").append(aGrouper.getSetClauses(aUpdateColumns));
    aUpdateSQL.append(" WHERE ").append(aGrouper.getWhereClause(aUpdateColumns,false).toString());

  }

  private void computeMergeStmt(StringBuilder aSQL, List aCols, ColumnCategorizer aGrouper, boolean supportsNativeMerge) throws ConfigurationException
  {

    DatabaseInformationImpl.DBType dbType = (DatabaseInformationImpl.DBType)aGrouper.getTableInfo().getDBType();

    if (dbType == DatabaseInformationImpl.DBType.ORACLE)
    {
      aSQL.append("MERGE INTO ").append(aGrouper.getTable().getFullyQualifiedTableName()).append(" t");
      // Oracle has no VALUES row constructor in USING, so the bind values are selected from dual
      // to form the one-row source "inputs".
      aSQL.append(" USING (SELECT ").append(aGrouper.getSelectAllVals(aCols).toString()).append(" FROM dual) inputs");

      aSQL.append(" ON (").append(aGrouper.getMergeMatchClauses("t", "inputs")).append(")");
      aSQL.append(" WHEN MATCHED THEN UPDATE SET ").append(aGrouper.getSetClausesForMerge(aCols));

      DelimitedStrings[] insertColsAndBindVars = aGrouper.getInsertColAndBindVarListsForMerge(aCols);

      aSQL.append(" WHEN NOT MATCHED THEN INSERT (").append(insertColsAndBindVars[0].toString()).append(")");
      aSQL.append(" VALUES (").append(insertColsAndBindVars[1].toString()).append(")");

    }
    else if (dbType == DatabaseInformationImpl.DBType.DB2ZOS || dbType == DatabaseInformationImpl.DBType.DB2UDB || dbType == DatabaseInformationImpl.DBType.MSSQL)
    {
      // Element 0 holds the column names and element 1 the bind markers. They name the columns of
      // the inline VALUES row so that the match clauses can refer to inputs.<column>.
      DelimitedStrings[] identityColsAndBindVarList = aGrouper.getAllInputsForMerge(aCols);
      aSQL.append("MERGE INTO ").append(aGrouper.getTable().getFullyQualifiedTableName()).append(" t");
      aSQL.append(" USING (VALUES (").append(identityColsAndBindVarList[1].toString()).append(")) AS inputs (").append(identityColsAndBindVarList[0].toString()).append(")");
      aSQL.append(" ON (").append(aGrouper.getMergeMatchClauses("t", "inputs")).append(")");
      aSQL.append(" WHEN MATCHED THEN UPDATE SET ").append(aGrouper.getSetClausesForMerge(aCols));

      DelimitedStrings[] insertColsAndBindVars = aGrouper.getInsertColAndBindVarListsForMerge(aCols);

      aSQL.append(" WHEN NOT MATCHED THEN INSERT (").append(insertColsAndBindVars[0].toString()).append(")");
      aSQL.append(" VALUES (").append(insertColsAndBindVars[1].toString()).append(")");

      // Statement terminator
      if(dbType == DatabaseInformationImpl.DBType.MSSQL)
      {
        // SQL Server requires a MERGE statement to end with a semicolon. The other engines in this
        // branch take it without one.
        aSQL.append(";");
      }
    }
    else if (dbType == DatabaseInformationImpl.DBType.POSTGRES)
    {
      // ON CONFLICT needs a unique or primary key on the conflict columns, so useNativeMerge falls
      // back to the CTE form when the keys do not line up.
      if(useNativeMerge(aGrouper, supportsNativeMerge))
      {
        aSQL.append("INSERT INTO ").append(aGrouper.getTable().getFullyQualifiedTableName()).append(" (").append(aGrouper.getInsertColForUpsert()).append(")");
        aSQL.append(" VALUES (").append(aGrouper.getSelectAllValsForNativeMerge(aCols).toString()).append(")");
        aSQL.append(" ON CONFLICT (").append(aGrouper.getNativeMergeMatchClauses().toString()).append(") DO UPDATE SET ").append(aGrouper.getSetClausesForUpdateOnConflict());
      }
      else
      {
        // This branch emulates an upsert. The CTE updates matching rows with RETURNING, and the
        // INSERT runs only when the update returned no row, so each call writes exactly one of the
        // two statements.
        String tableAliasPrefix = "t.";
        aSQL.append("WITH source as (SELECT ").append(aGrouper.getSelectAllValsForUpsert(aCols).toString()).append("), upsert AS (");
        aSQL.append("UPDATE ").append(aGrouper.getTable().getFullyQualifiedTableName()).append(" t SET ").append(aGrouper.getSetClausesForUpsert());
        aSQL.append(" FROM source WHERE ").append(aGrouper.getWhereClauseForUpsert(true, tableAliasPrefix).toString()).append(" RETURNING *) ");
        aSQL.append("INSERT INTO ").append(aGrouper.getTable().getFullyQualifiedTableName()).append(" (").append(aGrouper.getInsertColForUpsert()).append(")");
        aSQL.append(" SELECT ").append(aGrouper.getAllInputsForUpsert()).append(" FROM source WHERE NOT EXISTS (SELECT null FROM upsert)");
      }
    }
    else
    {
      // Reached for any DB type other than Oracle, DB2 z/OS, DB2 UDB, MSSQL or Postgres. The
      // default merge decision only picks those, but an explicit True override does not check the
      // type.
      throw new IllegalStateException();
    }

  }

  // Native merge (ON CONFLICT) needs pzInsKey, if present, and the class keys to be real key columns
  private boolean useNativeMerge(ColumnCategorizer aGrouper, boolean supportsNativeMerge)
  {
    // A pzInsKey column that exists but is not a key column cannot serve as the ON CONFLICT
    // target. A table without pzInsKey passes this check.
    if(supportsNativeMerge)
    {
      Column column = aGrouper.getTableInfo().getColumn("pzInsKey");

      if ((column != null) && !column.isKey())
      {
        oLog.warn("pzInsKey column is exist in the table " + aGrouper.getTableInfo().getTableName() + ", it is not marked as primary key.");
        return false;
      }
    }

    // For external tables the class keys must map one-to-one onto the table's key columns.
    // Otherwise the ON CONFLICT target would not match a unique constraint.
    if (aGrouper.getTableInfo().isExternal() && !isClassKeysMatchWithTableKeys(aGrouper))
    {
      return false;
    }

    return supportsNativeMerge;
  }

  // Checks that the class key properties map exactly onto the table's key columns.
  boolean isClassKeysMatchWithTableKeys(ColumnCategorizer aGrouper) {
    // Example: two key properties against a table with three key columns fails on the count alone.
    // Equal counts still require every mapped column to exist and be a key.
    List<String> keyProperties = aGrouper.getKeyProperties();
    List<String> keyColumnsInTable = aGrouper.getTableInfo().getColumnList().stream().filter(Column::isKey).map(Column::getName).collect(Collectors.toList());

    if (keyColumnsInTable.size() != keyProperties.size()) {
      return false;
    }

    for(String propertyName : keyProperties) {
      String columnName = propertyName;
      // A property with no entry in the property-to-column map is looked up under its own name.
      String externalMappedColumn = (String) aGrouper.getClassDef().getPropertyToColumnMap().get(propertyName);
      if (externalMappedColumn!= null)
      {
        columnName = externalMappedColumn;
      }
      Column externalTableColumn = aGrouper.getTableInfo().getColumn(columnName);
      if (externalTableColumn != null && !externalTableColumn.isKey()) {
        oLog.warn("Column " + columnName + " for the property " + propertyName +" in table " + aGrouper.getTableInfo().getTableName() +" is not part of primary/unique key.");
        return false;
      }
      else if(externalTableColumn == null) {
        oLog.warn("Column " + columnName + " doesn't exist for the key property " + propertyName +" in table " + aGrouper.getTableInfo().getTableName());
        return false;
      }
    }
    return true;
  }

  protected ClassSQL lookupSQL(PRClass aClass, @Nullable DatabaseImpl aDB) throws ConfigurationException, DatabaseException
  {
    // The table map is resolved once per class and then reused by later lookups.
    if (aClass.mTableMap == null)
    {
      lookupTableName(aClass, aDB);
    }

    // With no database there is no thread, so the storage location is resolved without one.
    IPRThread thread = aDB == null ? null : aDB.getThread();
    DataStoreTable table = aClass.mTableMap.getStorageLocation(thread);

    // Only RDBMS tables are handled when aDB is null. Cassandra and Couchbase need it and
    // otherwise fall through to the exception.
    if (table instanceof DatabaseTableImpl)
    {
      return lookupSqlForRdbms(aClass, (DatabaseTableImpl)table, aDB, thread);
    }
    else if (table instanceof CassandraTable && aDB != null)
    {
      return lookupSqlForCassandra(aClass, (CassandraTable)table, aDB, thread);
    }
    else if (table instanceof CouchbaseTable && aDB != null)
    {
      return lookupQueryForNoSql(aClass, (CouchbaseTable) table, aDB);
    }
    else
    {
      // Programming error - unsupported storage type
      throw new IllegalStateException();
    }
  }

  private ClassSQL lookupSqlForCassandra(PRClass aClass, CassandraTable aTable, DatabaseImpl aDB, IPRThread aThread) throws DatabaseException
  {
    // The class name on the built SQL comes from the Data-Admin-DB-Table definition, not from
    // aClass.
    ClassDefinitionImpl classDef = (ClassDefinitionImpl) aDB.getClassDef("Data-Admin-DB-Table");
    CassandraClassSQLImpl.Builder queryBuilder = new CassandraClassSQLImpl.Builder();

    DataStoreTableKey tableKey = new DataStoreTableKey(aTable);

    CassandraTableInformation tableInfo =
            (CassandraTableInformation) TableInformationMapImpl.getDBTableMap().getDataStoreTableInfo(tableKey, aDB, null);

    ColumnPropertyMap keyColumnMap = null;
    if (aClass.mColumnPropertyMap != null)
    {
      // The cached property map is stored under the null key. It is built on demand when absent.
      keyColumnMap = aClass.mColumnPropertyMap.get(null);
    }
    if (keyColumnMap == null)
    {
      keyColumnMap = lookupPropertyMap(aClass, aDB);
    }

    ColumnCategorizer colGrouper = new ColumnCategorizer(aClass.mDef, aTable, tableInfo, keyColumnMap);

    List<Column> insertColumnList = new LinkedList<>();
    StringBuilder insertQuery = StringBuilderFactory.acquire(4096 + 1);
    computeInsertStmt(insertQuery, insertColumnList, colGrouper);
    String insertInstanceStmt = StringBuilderFactory.exchangeForString(insertQuery);
    queryBuilder.setInsertSql(insertInstanceStmt, insertColumnList);

    // Open
    StringBuilder openSelect = StringBuilderFactory.acquire(2048);
    StringBuilder openFrom = StringBuilderFactory.acquire(2048);
    StringBuilder openWhere = StringBuilderFactory.acquire(2048);
    StringBuilder openWhereUsingKeys = StringBuilderFactory.acquire(2048);

    List openColumns = computeOpenStmt(openSelect, openFrom, openWhere, openWhereUsingKeys,
                                      colGrouper, aClass.mDef, aThread);


    StringBuilder deleteStmt = StringBuilderFactory.acquire(4096 + 1);
    computeCassandraDeleteStmt(deleteStmt, colGrouper, aClass.mDef, aThread);
    String deleteInstanceStmt = StringBuilderFactory.exchangeForString(deleteStmt);
    queryBuilder.setDeleteSql(deleteInstanceStmt);

    queryBuilder.setClassName(classDef.getName())
      .setTable(aTable)
        .setHasTenantColumn(false)
        .setHasRoundedOffKeys(false)
        .setInsertFromSharedSql(null, null)
        .setInsertFromSharedSql(null, null)
    .setMergeSql(insertInstanceStmt, insertColumnList)
    .setExternal(tableInfo.isExternal())
    .setSupportsPzInsKey(tableInfo.supportsPzInsKey())
    .setOpenSql(StringBuilderFactory.exchangeForString(openSelect),
            StringBuilderFactory.exchangeForString(openFrom),
            StringBuilderFactory.exchangeForString(openWhere),
            StringBuilderFactory.exchangeForString(openWhereUsingKeys), openColumns)
    .setUpdateSql(null, null);

    // The result is cached on the class, so later callers reuse it until mSQL is cleared.
    aClass.mSQL = queryBuilder.build();
    return aClass.mSQL;
  }

  private ClassSQL lookupQueryForNoSql(PRClass aClass, CouchbaseTable aTable, DatabaseImpl aDB) throws DatabaseException
  {
    boolean shouldHaveTenantId = false;
    ClassDefinitionImpl classDef = (ClassDefinitionImpl) aDB.getClassDef("Data-Admin-DB-Table");
    // The tenant column is used only when the environment is multi-tenant, Data-Admin-DB-Table
    // belongs to the shared tenant, and the class is tenant-only.
    if (mIsMultiTenantEnv && "shared".equalsIgnoreCase(classDef.getTenantId()) &&
            PegaClassDefinition.MultitenantInstanceVisibility.TENANT_ONLY.equals(aClass.mDef.getMultitenantInstanceVisibility()))
    {
      shouldHaveTenantId = true;
    }

    // Couchbase needs no SQL text here. Every statement is null, and only the class name, table
    // and flags are set.
    CouchbaseClassSQLImpl.Builder queryBuilder = new CouchbaseClassSQLImpl.Builder();
    queryBuilder.setClassName(classDef.getName())
            .setDeleteSql(null)
            .setTable(aTable)
            .setHasTenantColumn(shouldHaveTenantId)
            .setHasRoundedOffKeys(false)
            .setInsertFromSharedSql(null, null)
            .setInsertSql(null, null)
            .setInsertFromSharedSql(null, null)
            .setMergeSql(null, null)
            .setSupportsPzInsKey(true)
            .setOpenSql(null, null, null, null, null)
            .setUpdateSql(null, null);

    aClass.mSQL = queryBuilder.build();
    return aClass.mSQL;
  }

  private ClassSQL lookupSqlForRdbms(PRClass aClass, DatabaseTableImpl aTable, DatabaseImpl aDB, IPRThread aThread) throws DatabaseException, ConfigurationException
  {
    ClassSQLImpl.Builder sqlBuilder = new ClassSQLImpl.Builder();

    sqlBuilder.setClassName(aClass.mDef.getName());

    // First, get the column-to-property map of the class
    ColumnPropertyMap columnPropertyMap = null;
    if (aClass.mColumnPropertyMap != null)
    {
      columnPropertyMap = aClass.mColumnPropertyMap.get(null);
    }
    if (columnPropertyMap == null)
    {
      columnPropertyMap = lookupPropertyMap(aClass, aDB);
    }

    DatabaseTableKey tableKey = new DatabaseTableKey(aTable);

    TableInformationImpl tableInfo =
            (TableInformationImpl) TableInformationMapImpl.getDBTableMap().get(tableKey, null);

    sqlBuilder.setTable(aTable);

    sqlBuilder.setExternal(tableInfo.isExternal());
    sqlBuilder.setSupportsPzInsKey(tableInfo.supportsPzInsKey());
    // Whether the table has a tenant column is decided by the presence of pzTenantId alone, while
    // the insert and delete paths check hasTenantId().
    sqlBuilder.setHasTenantColumn(tableInfo.getColumn("pzTenantId") != null);

    ColumnCategorizer colGrouper = new ColumnCategorizer(aClass.mDef, aTable, tableInfo, columnPropertyMap);

    // The second flag is true only when a pzInsKey column exists and is typed NVARCHAR.
    sqlBuilder.setHandleSizeAndType(colGrouper.getHandleColSize(),
        tableInfo.getColumn("pzInsKey") != null &&
        tableInfo.getColumn("pzInsKey").getType() == Types.NVARCHAR);

    sqlBuilder.setHasRoundedOffKeys(hasRoundedOffKeys(aClass.mDef, colGrouper, aThread));

    // Open
    StringBuilder openSelect = StringBuilderFactory.acquire(2048);
    StringBuilder openFrom = StringBuilderFactory.acquire(2048);
    StringBuilder openWhere = StringBuilderFactory.acquire(2048);
    StringBuilder openWhereUsingKeys = StringBuilderFactory.acquire(2048);

    List openColumns = computeOpenStmt(openSelect, openFrom, openWhere, openWhereUsingKeys,
                                      colGrouper, aClass.mDef, aThread);
    sqlBuilder.setOpenSql(StringBuilderFactory.exchangeForString(openSelect),
                                StringBuilderFactory.exchangeForString(openFrom),
                                StringBuilderFactory.exchangeForString(openWhere),
                                StringBuilderFactory.exchangeForString(openWhereUsingKeys),
                                openColumns);

    StringBuilder deleteQuery = StringBuilderFactory.acquire(2048);
    computeRdbmsDeleteStmt(deleteQuery, colGrouper);
    String deleteSQL = StringBuilderFactory.exchangeForString(deleteQuery);
    sqlBuilder.setDeleteSql(deleteSQL);

    String insertInstanceStmt;
    String insertInstanceFromSharedStmt;
    List<Column> insertColumnList = new LinkedList<>();
    List<Column> insertFromSharedColumnList = new LinkedList<>();

    // Tenant tables get two inserts: one for the tenant's own rows and one built with aFromShared
    // set. Without a tenant column the from-shared statement stays null.
    if (tableInfo.hasTenantId())
    {
      StringBuilder insertQuery = StringBuilderFactory.acquire(4096 + 1);
      computeInsertStmtForMT(insertQuery, insertColumnList, colGrouper, false);
      insertInstanceStmt = StringBuilderFactory.exchangeForString(insertQuery);

      StringBuilder insertFromSharedMTQuery = StringBuilderFactory.acquire(4096 + 1);
      computeInsertStmtForMT(insertFromSharedMTQuery, insertFromSharedColumnList, colGrouper, true);
      insertInstanceFromSharedStmt = StringBuilderFactory.exchangeForString(insertFromSharedMTQuery);
    }
    else
    {
      StringBuilder insertQuery = StringBuilderFactory.acquire(4096 + 1);
      computeInsertStmt(insertQuery, insertColumnList, colGrouper);
      insertInstanceStmt = StringBuilderFactory.exchangeForString(insertQuery);

      insertInstanceFromSharedStmt = null;
    }

    sqlBuilder.setInsertSql(insertInstanceStmt, insertColumnList);
    sqlBuilder.setInsertFromSharedSql(insertInstanceFromSharedStmt, insertFromSharedColumnList);

    StringBuilder updateQuery = StringBuilderFactory.acquire(4096 + 1);
    List<Column> updateColumnList = new LinkedList<>();
    computeUpdateStmt(updateQuery, updateColumnList, colGrouper, aTable);
    String updateInstanceStmt = StringBuilderFactory.exchangeForString(updateQuery);
    sqlBuilder.setUpdateSql(updateInstanceStmt, updateColumnList);

    SQLGenerator generator = SQLSelector.getSQLGenerator(DatabaseInformationMapImpl.getDBInfoMap().get(aTable.getDBName(), null, aDB));

    DatabaseInformationImpl dbInfo = (DatabaseInformationImpl)DataProviderBridge.get().getDatabaseInformationMap().get(aTable.getDBName(), null, aDB);
    boolean jdbcDriverSupportsMerge;

    // Drivers reporting a JDBC major version below 4 are treated as not supporting MERGE.
    if (dbInfo.getMajorDriverJDBCVersion() < 4)
    {
      jdbcDriverSupportsMerge = false;
    }
    else
    {
      jdbcDriverSupportsMerge = true;
    }

    if (generator.useMerge() && !jdbcDriverSupportsMerge && !gAllowJDBC3)
    {
    }

    boolean usingMerge;

    // Any value other than Default overrides everything below. True forces MERGE even on a tenant
    // table or an unlisted DB type, and False disables it.
    DatabaseConfiguration.MergeValue mergeOverride = dbInfo.getDBConfig().getMerge();
    if (mergeOverride != DatabaseConfiguration.MergeValue.Default)
    {
      usingMerge = mergeOverride == DatabaseConfiguration.MergeValue.True;
    }
    else
    {
      // In the default case MERGE needs all of the following: generator support, support reported
      // by isMergeSupported, a grouper that allows it, one of the five listed DB types, and no
      // pzTenantId column.
      if (generator.useMerge() && isMergeSupported(dbInfo) && colGrouper.canUseMerge()
              && (tableInfo.getDBType() == DatabaseInformationImpl.DBType.DB2ZOS || tableInfo.getDBType() == DatabaseInformationImpl.DBType.DB2UDB
                || tableInfo.getDBType() == DatabaseInformationImpl.DBType.MSSQL || tableInfo.getDBType() == DatabaseInformationImpl.DBType.POSTGRES || tableInfo.getDBType() == DatabaseInformationImpl.DBType.ORACLE)
          && !tableInfo.hasTenantId())
      {
        usingMerge = true;
      }
      else
      {
        usingMerge = false;
      }
    }

    List<Column> mergeColList;
    String mergeStmt;

    if (usingMerge)
    {
      StringBuilder mergeQuery = StringBuilderFactory.acquire(4096 + 1);
      mergeColList = new ArrayList<>();
      computeMergeStmt(mergeQuery, mergeColList, colGrouper, generator.supportsNativeMerge());
      mergeStmt = StringBuilderFactory.exchangeForString(mergeQuery);
    }
    else
    {
      // Without MERGE both the statement and its column list are null, and the built ClassSQL
      // carries neither.
      mergeStmt = null;
      mergeColList = null;
    }

    sqlBuilder.setMergeSql(mergeStmt, mergeColList);

    final ClassSQL sql = sqlBuilder.build();
    aClass.mSQL = sql;
    return sql;
  }

}
