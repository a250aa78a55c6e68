package com.lanritec.belvarex.data.internal.dictionary;
import com.google.common.base.Optional;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.DatabaseTableImpl;
import com.lanritec.belvarex.data.internal.access.DelimitedStrings;
import com.lanritec.belvarex.data.internal.access.ExceptionInformation;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.Transaction;
import com.lanritec.belvarex.data.internal.store.TransactionActionAdapter;
import com.lanritec.belvarex.data.internal.store.TransactionFailure;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.database.PageResultSetIterator;
import com.lanritec.belvarex.priv.database.PegaClassDefinition;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Contains the class metadata repository, which maps classes to the tables where
 * their instances are stored.
 */
public class ClassMapImpl implements ClassMap
{
  /**
   * Replacement pages handed to every DatabaseTableReader built by a lookup, so they apply to each
   * table read.
   */
  private Map<String, ClipboardPage> mReplacements = new HashMap<>();
  private static final LogHelper oClassToTableLog;
  private ConnectionManager mConnectionManager = null;
  private static boolean mIsMultiTenantEnv;
  private TableInformation mBaseTableInfo = null;

  class TableLookupAction extends TransactionActionAdapter<Void>
  {
    private final PRClass classToLookUp;
    private final DatabaseImpl dbInterface;
    private PALDuration otherIOElapsedTimer = null;
    /**
     * Class names (Strings) filled by before() and consumed by action(); their order must match
     * the order of the rows the reader returns.
     */
    private final LinkedList classesNeedingInfo = new LinkedList();
    /**
     * Holds the best storage known so far; before() seeds it, action() refines it.
     */
    private ClassStorageLocations bestDatabaseTable;

    /**
     * Create a new action that looks up the storage table for the given class.
     * 
     * @param aClass The class whose storage table is to be determined.
     * @param aDbInterface The database interface to use; must not be null.
     */
    TableLookupAction(PRClass aClass, DatabaseImpl aDbInterface)
    {
      super();
      assert aDbInterface != null;
      classToLookUp = aClass;
      dbInterface = aDbInterface;
    }

    private void returnConnectionUsedForLookupTable(DatabaseConnection aConnection, Transaction aTransaction, boolean aPrevCriticalSetting, EngineDatabase aDbInterface) throws DatabaseException
    {
      // Restore the caller's critical-connection setting before giving the connection back, so the
      // flag does not leak into later work on the transaction.
      aTransaction.setRequiresCriticalConnection(aPrevCriticalSetting);
      aDbInterface.getConnectionStore().returnConnection(aConnection, ((JdbcConnectionManager)DataProviderBridge.get().getConnectionManager(true, true, null)).getBaseDBName());
    }

    /**
     * Walks the class list and the result rows in step, reading one row ahead. Each class takes
     * the most recently matched row's storage, so a class with no row of its own inherits the
     * storage of the nearest earlier class that had one. Returns that last storage for the caller
     * to keep.
     */
    private ClassStorageLocations updateClassesWithStorage(EngineDatabase aDbInterface, LinkedList aClassesNeedingInfo, ClassStorageLocations aBestDatabaseTable, DatabaseConnection aConnection, PageResultSetIterator aIter) 
    {
      /* Start an area to prevent interrupt; the thread is only taken from dbInterface if it isn't null, otherwise
       * aDbInterface.getThread() would throw an NPE.
       */
      int prevCriticalSettings = beginCriticalArea(aDbInterface != null ? aDbInterface.getThread() : null);
      try
      {
        String nextRecordClassName = null; // Holds the class name for the next record that should be read.
        ClassStorageLocations nextRecordTable = null; // Holds Data-Admin-DB-Table instance for the next record that should be read.
        if (aIter.hasNext())
        {
          ClipboardPage dbPage = aIter.next();
          ClipboardProperty nextClassNameProperty = dbPage.getIfPresent("pyClassName");
          // Assign the database record into the local fields
          nextRecordClassName = nextClassNameProperty == null ? "" : nextClassNameProperty.getStringValue();
          nextRecordTable = new ClassStorageLocations(dbPage, aConnection.getBelvaRexStateToken());
          if (oClassToTableLog.isDebugEnabled())
          {
            oClassToTableLog.debug(
              "\tRead Data-Admin-DB-Table instance from the database \"" + nextClassNameProperty.getStringValue() + "\" -> " + nextRecordTable);
          }
        }
        Iterator classNameIter = aClassesNeedingInfo.iterator();
        while (classNameIter.hasNext())
        {
          String className = (String) classNameIter.next();
          // Names match case-insensitively. At most one row is consumed per class, so rows and
          // classes must come in the same order.
          if (nextRecordClassName != null && nextRecordClassName.equalsIgnoreCase(className))
          {
            aBestDatabaseTable = nextRecordTable;
            if (aIter.hasNext())
            {
              // Reset the local data for the next record
              ClipboardPage dbPage = aIter.next();
              ClipboardProperty nextClassNameProperty = dbPage.getIfPresent("pyClassName");
              nextRecordClassName = nextClassNameProperty == null ? "" : nextClassNameProperty.getStringValue();

              nextRecordTable = new ClassStorageLocations(dbPage, aConnection.getStateToken());
              if (oClassToTableLog.isDebugEnabled())
              {
                oClassToTableLog.debug(
                  "\tRead Data-Admin-DB-Table instance from the database \"" + nextClassNameProperty.getStringValue() + "\" -> " + nextRecordTable);
              }
            }
            else
            {
              // Rows are exhausted; every remaining class keeps the last matched storage.
              nextRecordClassName = null;
              nextRecordTable = null;
              oClassToTableLog.debug("\tFinished reading Data-Admin-DB-Table instances");
            }
          }
          // Classes are looked up by upper-cased name. A class not found is skipped, but the walk
          // still advances past its row.
          PRClass classNeedingStorage = getPRClass(StringUtils.toUpperCase(null, className));
          if (classNeedingStorage != null)
          {
            classNeedingStorage.mTableMap = aBestDatabaseTable;
            if (oClassToTableLog.isDebugEnabled())
            {
              oClassToTableLog.debug("\tNoting that class \"" + classNeedingStorage.mDef + "\" is mapped to table " + aBestDatabaseTable);
            }
          }
        }
      }
      finally
      {
        endCriticalArea(aDbInterface != null ? aDbInterface.getThread() : null, prevCriticalSettings);
      }
      return aBestDatabaseTable;
    }

    /**
     * Start a timer for measuring the time taken to look up the pega rules schema or to look up the actual table name
     * for a given class.
     * 
     * @param aDbInterface The db interface from which we retrieve the PAL parent node
     * @return the started timer, or null if no PAL is available
     */
    private PALDuration getAndStartPalTimerForLookupTable(EngineDatabase aDbInterface)
    {
      PALDuration otherIOElapsedTimer = null;
      // Compute the total time taken to look up table names or to process queries
      if (aDbInterface != null && aDbInterface.getThread() != null)
      {
        IPAL pal = (IPAL) aDbInterface.getThread().getPAL();
        if (pal != null)
        {
          ((PALCount) pal.getStatVal(PREngineProvider.getMon().getPALStatFinder().getOtherIOCount())).increment();
          otherIOElapsedTimer = (PALDuration) pal.getStatVal(PREngineProvider.getMon().getPALStatFinder().getOtherIOElapsed());
          otherIOElapsedTimer.startRecursiveTiming();
        }
      }
      return otherIOElapsedTimer;
    }

    /**
     * Storage used when no ancestor has known storage, built from the connection manager's "other"
     * table settings.
     */
    private ClassStorageLocations storageForOther() throws DatabaseException
    {
      return new ClassStorageLocations(new DatabaseTableImpl(mConnectionManager.getOtherDBName(), mConnectionManager.getBaseReportDBName(), mConnectionManager.getOtherTableCatalog(), mConnectionManager.getOtherTableSchema(), mConnectionManager.getOtherTableName(), null));
    }

    private ClassStorageLocations findFirstPatternAncestorWithKnownStorage(PRClass aClass, LinkedList aClassesNeedingInfo)
    {
      DelimitedStrings classesNeedingInfoString = new DelimitedStrings();

      if (oClassToTableLog.isDebugEnabled())
      {
        oClassToTableLog.debug("Looking up table mapping information for class \"" + aClass.mDef + "\"");
      }

      // Collect the pattern ancestors whose storage is not yet known; returns the best storage known so far.
      ClassStorageLocations bestDatabaseTable = getPatternAncestorsNeedingTableName(aClass, aClassesNeedingInfo, classesNeedingInfoString);
      if (oClassToTableLog.isDebugEnabled())
      {
        oClassToTableLog.debug("\tWe need information for the following classes: " + classesNeedingInfoString);
      }
        return bestDatabaseTable;
    }

    @Override
    public Void action() throws DatabaseException, TransactionFailure
    {
      try
      {
        //use the transaction's connection to read the tables
        DatabaseTableReader reader = new DatabaseTableReader(mBaseTableInfo, mIsMultiTenantEnv, mConnectionManager);
        reader.addReplacements(mReplacements);
        DataStoreConnection connection = this.getTransaction().getPrimaryConnection(((JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(true, true, null)).getBaseDBName());
        PageResultSetIterator iter = reader.getTablesForClasses(classesNeedingInfo, (DatabaseConnectionImpl) connection);
        try
        {
          bestDatabaseTable = updateClassesWithStorage(dbInterface, classesNeedingInfo, bestDatabaseTable,(DatabaseConnectionImpl) connection, iter);
        }
        finally
        {
          // The iterator is closed even if updating the classes fails.
          iter.close();
        }
      }
      catch(SQLException ex) {
        // SQL failures are rethrown as DatabaseException against the base database name, with
        // method code 30.
        DatabaseException dbEx  = ExceptionInformation.createExceptionDueToDBFailure(ex,30 /*iMethodYieldedSQLException*/,
            "Problem determining where a particular class is stored",((JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(true, true, null)).getBaseDBName(),null,null);
       throw dbEx;
      }
      return null;
    }


    @Override
    public Optional<Void> before() throws DatabaseException
    {
      // Must run before action(): it builds the class list that action() queries.
      bestDatabaseTable = findFirstPatternAncestorWithKnownStorage(classToLookUp, classesNeedingInfo);
      if (bestDatabaseTable == null){
        // Fallback so every class ends up with storage even when no row matches.
        bestDatabaseTable = storageForOther();
      }
      // Started here and stopped in after(), so the measured time covers the query and the row
      // walk.
      otherIOElapsedTimer = getAndStartPalTimerForLookupTable(dbInterface);
      return Optional.absent();
    }

    @Override
    public void after()
    { 
      // Null when there was no thread or no PAL; nothing to stop then.
      if (otherIOElapsedTimer != null)
      {
        otherIOElapsedTimer.stopTiming();
      }
    }
  }

  /**
   * Sets the data storage table for the given class to the data storage table of the class's class group. If the storage table
   * information for that class group class is not yet known, this will populate it.
   * @param aClass The PRClass whose storage table is to be determined (this is a PRClass which is known to be stored in the same table as its class group)
   * @param aClassGroupClass The PRClass for the aClass's class group
   * @param aDbInterface The database context used for the lookup
   * @throws DatabaseException
   */
  private void lookupTableNameForClassGroup(PRClass aClass, PRClass aClassGroupClass, EngineDatabase aDbInterface) throws DatabaseException
  {
    // Only looks up the class group when its mapping is not cached yet; later calls reuse it.
    if (aClassGroupClass.mTableMap == null)
    {
      lookupTableName(aClassGroupClass, aDbInterface);
    }

    // The class shares the class group's storage object rather than a copy.
    aClass.mTableMap = aClassGroupClass.mTableMap;
    if (oClassToTableLog.isDebugEnabled())
    {
      oClassToTableLog.debug("Noting that class \"" + aClass.mDef + "\" is mapped to the same table as its class group \"" + aClassGroupClass.mDef.getName() + "\": " + aClass.mTableMap);
    }
  }

  /**
   * Generates the WHERE clause for accessing a class in an external table.
   *
   * @param aWhereClause the StringBuilder accumulating the WHERE clause.
   * @param aColumns the list of columns in the WHERE clause.
   * @param aCategorizer the ColumnCategorizer representing the external table.
   * @param aAlreadyFilteredOnTenantId
   * @throws ConfigurationException
   */
  public void computeWhereClauseForExternalTable(StringBuilder aWhereClause, List aColumns, ColumnCategorizer aCategorizer, boolean aAlreadyFilteredOnTenantId) throws ConfigurationException
  {
    DelimitedStrings whereConditions = new DelimitedStrings("and");
    // 1st column is tenant id in Multitenant
    List keyProperties = new ArrayList();
    
    // The tenant id goes first so its bound value comes before the keys.
    if(aCategorizer.getTableInfo().getColumn("pzTenantId") != null)
      keyProperties.add("pzTenantId"); 
    keyProperties.addAll(aCategorizer.getClassDef().getKeyPropertyList());
    //simple a list of keys
    for (Iterator keyIter = keyProperties.iterator(); keyIter.hasNext(); /*nothing*/)
    {
      String keyProperty = (String) keyIter.next();
      String targetColumn = null;
      //read the column mapping for the key property
      if (aCategorizer.getClassDef().specifiesColumnPropertyMapping())
        targetColumn = (String) aCategorizer.getClassDef().getColumnMap().get(keyProperty);
      // Without a column mapping, the key property name is used as the column name.
      if(targetColumn == null)
        targetColumn = keyProperty;
      Column keyColumn = aCategorizer.getTableInfo().getColumn(targetColumn);
      // Every key must be a column of the table, or no usable WHERE clause can be built.
      if (keyColumn == null)
        throw new ConfigurationException(null, "Database-Config-KeyPropertyNotExposed", new String[] {aCategorizer.getClassDef().getName(), keyProperty}, 0, null, null);
      if (aColumns != null)
      {
        String columnName = keyColumn.getName();
        // The bound column is named after its mapped property when one exists, else after the
        // column itself.
        String mappedColumnName = aCategorizer.getColPropertyMap().get(columnName);
        aColumns.add(new Column(keyColumn.getCatalog(), keyColumn.getSchema(), keyColumn.getTable(), (mappedColumnName != null ? mappedColumnName : columnName), null, keyColumn.getPosition(), keyColumn.getType(), keyColumn.getDBTypeName(), keyColumn.isKey(), keyColumn.getDescr(), keyColumn.getLength(), keyColumn.getDecimalDigits(), keyColumn.isNullable()));
      }
      // When the from clause already filters on pzTenantId there is no need
      // to add this clause again
      // For other keys we need to append as well
      if (keyProperty.equals("pzTenantId") && aAlreadyFilteredOnTenantId)
        continue;
      
        whereConditions.add(StringUtils.concat(0, aCategorizer.decorateColumnName(keyColumn.getName()), " = ?"));
    }

    aWhereClause.append(" where ").append(whereConditions.toString());
  }
  
  /**
   * 
   * @param aFromClause
   * @param aCategorizer
   * @return true if already filtered on tenant, else false. 
   * @throws ConfigurationException
   */
  private boolean computeFromClauseForExternalTable(StringBuilder aFromClause, ColumnCategorizer aCategorizer) throws ConfigurationException 
  {
      boolean alreadyFilteredOnTenantId = false;
    
    if(!aCategorizer.hasTenantId())
    {
      aFromClause.append(aCategorizer.getTable().getFullyQualifiedTableName());
    }
    else
    {

      PegaClassDefinition.MultitenantInstanceVisibility instanceVisibility = aCategorizer.getClassDef().getMultitenantInstanceVisibility(false);
      boolean tenantOverrideEnabled = instanceVisibility == PegaClassDefinition.MultitenantInstanceVisibility.TENANT_CAN_OVERRIDE_SHARED;
      boolean uniqueEnabled = instanceVisibility == PegaClassDefinition.MultitenantInstanceVisibility.TENANT_ONLY;
      // Only the override case needs the ranking subquery; other visibilities read the table
      // directly.
      if (!tenantOverrideEnabled)
      {
        aFromClause.append(aCategorizer.getTable().getFullyQualifiedTableName());

      }
      else
        {
          // This one will get shared instances also -- generate the from clause for the override case.
          DelimitedStrings keyColumns = aCategorizer.getKeyColumns();
          // Ranks rows sharing the same key so that a tenant row ('1') sorts ahead of a 'shared'
          // row ('0'). Keeping myrank = 1 returns the tenant's own row if present, else the shared
          // one. The single "?" binds the tenant id.
          aFromClause.append("(select * from (select rank() OVER (PARTITION BY ");
          aFromClause.append(keyColumns);
          aFromClause.append(" order by case ");          
          aFromClause.append("pzTenantId");
          aFromClause.append(" WHEN 'shared' THEN '0' ELSE '1' END desc) myrank, t.* from ");
          aFromClause.append(aCategorizer.getTable().getFullyQualifiedTableName());
          aFromClause.append(" t WHERE (");
          aFromClause.append("pzTenantId");
          aFromClause.append(" = ? or ");
          aFromClause.append("pzTenantId");
          aFromClause.append(" = 'shared')");                
          aFromClause.append(") t1 where myrank = 1) t2 ");
          // Tells the WHERE builder not to filter on tenant id again.
          alreadyFilteredOnTenantId = true;
        }
      
    }    
    return alreadyFilteredOnTenantId;
  }  

  /**
   * Returns the key property columns of the table that are exposed as properties of the given class.
   */
  private List<Column> getExposedKeyPropertyColumns(ClassDefinitionImpl aClass, ColumnCategorizer aGrouper, IPRThread thread)
  {
    // Returned in table column order, not key property order. Each column is renamed to its
    // property.
    List<Column> keyColumns = new ArrayList<>();
    List<String> keyProps = new ArrayList<>();
    for (Object property : aClass.getKeyPropertyList())
    {
      // Key properties and column names are compared case-insensitively.
      keyProps.add(((String) property).toLowerCase());
    }
    for (Column col : aGrouper.getTableInfo().getColumnList())
    {
      if (!keyProps.contains(col.getName().toLowerCase()))
      {
        continue;
      }
      String propertyName = aGrouper.getColPropertyMap().get(col.getName());
      if (propertyName != null && !propertyName.isEmpty())
      {
        boolean isPropExposed = false;
        // With no thread, exposure cannot be checked, so no column is returned.
        if (thread != null)
        {
          try
          {
            if (aClass.isPropertyExposed(propertyName, thread.getPublicAPI()))
            {
              keyColumns.add(new Column(col, propertyName, false));
            }
          }
          catch (DatabaseException e)
          {
            // the property is treated as not exposed
          }
        }
      }
    }
    return keyColumns;
  }

  private void addTenantIdColumn(ColumnCategorizer aGrouper, List<Column> keyColumns)
  {
    // The tenant id value comes from the categorizer and is bound under the column name
    // pzTenantId.
    keyColumns.add(new Column(aGrouper.getTenantId(), "pzTenantId"));
  }

  /**
   * @return true if an internal table has an exposed key property column of timestamp type.
   */
  public boolean hasRoundedOffKeys(ClassDefinitionImpl aClass, ColumnCategorizer aGrouper, IPRThread thread)
  {
    // Only internal tables are checked; external tables always give false.
    if (aGrouper.getTableInfo().isExternal())
    {
      return false;
    }
    List<Column> keyProperties = getExposedKeyPropertyColumns(aClass, aGrouper, thread);
    for (Column col : keyProperties)
    {
      if (col.getType() == 93) // java.sql.Types.TIMESTAMP
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Builds the select, from and where clauses for opening an instance.
   *
   * @return the columns whose values are bound to the statement's parameters, or null if aGrouper is null
   */
  private List computeOpenStmt(StringBuilder aSelect, StringBuilder aFrom, StringBuilder aWhere, StringBuilder aWhereUsingKeys, ColumnCategorizer aGrouper, ClassDefinitionImpl aClass, IPRThread thread) throws DatabaseException
  {
    if (aGrouper == null)
    {
      return null;
    }
    computeOpenSelectStmt(aSelect, aGrouper);
    boolean alreadyFilteredOnTenantId = computeFromStmt(aFrom, aGrouper);
    List<Column> openColumns = new ArrayList<>();
    boolean isInternal = !aGrouper.getTableInfo().isExternal();
    boolean hasTenantID = aGrouper.getTableInfo().getColumn("pzTenantId") != null;
    if (isInternal)
    {
      // The override subquery's "?" precedes every WHERE placeholder, so its tenant column must be
      // first.
      if (alreadyFilteredOnTenantId && hasTenantID)
      {
        addTenantIdColumn(aGrouper, openColumns);
      }
      boolean hasRounded = hasRoundedOffKeys(aClass, aGrouper, thread);
      boolean supportsPzInsKey = aGrouper.getTableInfo().supportsPzInsKey();
      // The key-based WHERE is built only when a key is a timestamp or the table does not support
      // pzInsKey. aWhere always uses pzInsKey.
      if (hasRounded || !supportsPzInsKey)
      {
        List<Column> keyProperties = getExposedKeyPropertyColumns(aClass, aGrouper, thread);
        if (!keyProperties.isEmpty())
        {
          aWhereUsingKeys.append(" where ");
          for (int i = 0; i < keyProperties.size(); i++)
          {
            if (i > 0)
            {
              aWhereUsingKeys.append(" and ");
            }
            String pName = keyProperties.get(i).getName();
            aWhereUsingKeys.append(aGrouper.decorateColumnName(pName) + " = ? ");
          }
          openColumns.addAll(keyProperties);
        }
      }
      aWhere.append(" where pzInsKey = ?");
      if (hasTenantID)
      {
        PegaClassDefinition.MultitenantInstanceVisibility instanceVisibility = aGrouper.getClassDef().getMultitenantInstanceVisibility(false);
        boolean tenantOverrideEnabled = instanceVisibility == PegaClassDefinition.MultitenantInstanceVisibility.TENANT_CAN_OVERRIDE_SHARED;
        boolean uniqueEnabled = instanceVisibility == PegaClassDefinition.MultitenantInstanceVisibility.TENANT_ONLY;
        // The override visibility is already filtered in the FROM subquery, so no tenant predicate
        // is added here.
        if (!tenantOverrideEnabled && !uniqueEnabled)
        {
          // Default visibility: the tenant's rows plus shared rows.
          aWhere.append(" and (pzTenantId = ? or pzTenantId = 'shared')");
          if (hasRounded)
          {
            aWhereUsingKeys.append(" and (pzTenantId = ? or pzTenantId = 'shared')");
            addTenantIdColumn(aGrouper, openColumns);
          }
        }
        else if (uniqueEnabled)
        {
          // TENANT_ONLY: only the tenant's own rows, never shared ones.
          aWhere.append(" and (pzTenantId = ?)");
          if (hasRounded)
          {
            aWhereUsingKeys.append(" and (pzTenantId = ?)");
            addTenantIdColumn(aGrouper, openColumns);
          }
        }
      }
    }
    else
    {
      computeWhereClauseForExternalTable(aWhere, openColumns, aGrouper, alreadyFilteredOnTenantId);
    }
    return openColumns;
  }

  private void computeOpenSelectStmt(StringBuilder aSelect, ColumnCategorizer aCategorizer) throws DatabaseException
  {
    boolean hasTenantID = aCategorizer.getTableInfo().getColumn("pzTenantId") != null;
    aSelect.append("select ");
    // The select list includes the tenant column only when the table has one.
    aSelect.append(new SelectColumnSet(aCategorizer.getTableInfo(), aCategorizer.getColPropertyMap(), hasTenantID).getSelectList());
  }

  /**
   * Appends the from clause for opening an instance.
   *
   * @return true if the from clause already filters on the tenant id, else false.
   */
  private boolean computeFromStmt(StringBuilder aFrom, ColumnCategorizer aCategorizer) throws DatabaseException
  {
    aFrom.append(" from ");
    boolean hasTenantID = aCategorizer.getTableInfo().getColumn("pzTenantId") != null;
    if (!aCategorizer.getTableInfo().isExternal())
    {
      if (hasTenantID)
      {
        boolean tenantOverrideEnabled = aCategorizer.getClassDef().getMultitenantInstanceVisibility() == PegaClassDefinition.MultitenantInstanceVisibility.TENANT_CAN_OVERRIDE_SHARED;
        if (hasTenantID && tenantOverrideEnabled)
        {
          // Prefer the tenant's own instance over the shared one with the same key.
          aFrom.append("(select * from (select rank() OVER (PARTITION BY pzInsKey ORDER BY CASE pzTenantId WHEN 'shared' THEN '0' ELSE '1' END desc) myrank, t.* from ");
          aFrom.append(aCategorizer.getTable().getFullyQualifiedTableName());
          // The single "?" here binds the tenant id; returning true makes callers bind it first.
          aFrom.append(" t where (pzTenantId = ? or pzTenantId = 'shared')) t1 where myrank = 1) t2 ");
          return true;
        }
        aFrom.append(aCategorizer.getTable().getFullyQualifiedTableName());
        return false;
      }
      aFrom.append(aCategorizer.getTable().getFullyQualifiedTableName());
      return false;
    }
    return computeFromClauseForExternalTable(aFrom, aCategorizer);
  }

  /**
   * Builds a CQL delete keyed on every exposed key column.
   */
  private void computeCassandraDeleteStmt(StringBuilder aDelStmt, ColumnCategorizer aGrouper, ClassDefinitionImpl aClass, IPRThread thread) throws ConfigurationException
  {
    List<Column> keyProperties = getExposedKeyPropertyColumns(aClass, aGrouper, thread);
    // With no exposed key column, for instance when thread is null, no statement is built and a
    // ConfigurationException is thrown.
    if (!keyProperties.isEmpty())
    {
      aDelStmt.append("delete from ").append(aGrouper.getTable().getFullyQualifiedTableName()).append(" where ");
      for (int i = 0; i < keyProperties.size(); i++)
      {
        if (i > 0)
        {
          aDelStmt.append(" and ");
        }
        String pName = keyProperties.get(i).getName();
        aDelStmt.append(aGrouper.decorateColumnName(pName)).append(" = ? ");
      }
      // Makes the delete conditional on the row existing.
      aDelStmt.append(" if exists");
      return;
    }
    throw new ConfigurationException(null, "Database-Config-KeyPropertyNotExposed", new String[] {aGrouper.getClassDef().getName()}, 0, null, null);
  }
}
