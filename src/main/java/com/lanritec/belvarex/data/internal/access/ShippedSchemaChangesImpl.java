package com.lanritec.belvarex.data.internal.access;

import com.google.common.base.Strings;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.dictionary.ClassDefinitionImpl;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.IAllSchemaChanges;
import com.lanritec.belvarex.priv.database.IIndexChanges;
import com.lanritec.belvarex.priv.database.ISchemaChangesAPI;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds the shipped tables, columns and indexes that were created by engine processing and have since been
 * dropped. This also detects index modifications.
 */
public class ShippedSchemaChangesImpl implements ISchemaChangesAPI {

  private static final String VERSION = ModuleVersion.register("$Id: ShippedSchemaChangesImpl.java 191442 2016-05-06 13:18:56Z asmith $");

  /**
   * Logging support
   */
  private final LogHelper oLog = new LogHelper(ShippedSchemaChangesImpl.class);

  /**
   * Database Information for rules database.
   */
  DatabaseInformation dbInfo;

  /**
   * Rules schema name
   */
  private String rulesSchema;

  /**
   * Data schema name
   */
  private String dataSchema;

  /**
   * Base DB/Catalog.
   */
  private String rulesDB;

  /**
   * SQLGenerator for the rules DB
   */
  private SQLGenerator sqlGen;

  /**
   * True if Rules and Data are in separate schemas
   */
  private boolean isSplitSchema = false;

  /**
   * Constructor
   */
  public ShippedSchemaChangesImpl() {

    // Any failure in this block is logged and swallowed, so the object can still be built with
    // sqlGen, dbInfo or the schema names left null; later queries then fail on first use rather
    // than here.
    try {
      IPRThread gThread =  (IPRThread)ThreadContainer.get();
      Database db = gThread.getDatabase();
      rulesDB = DataProviderBridge.get().getConnectionManager().getBaseDBName();
      // The connection is taken from the store for the base database only so that its database
      // information can be looked up; it is handed back further down once the generator is built.
      DatabaseConnection dbConn = ((EngineDatabase)db).getConnectionStore().getConnection(rulesDB);
      dbInfo = DataProviderBridge.get().getDatabaseInformationMap().get(rulesDB,dbConn, null);

      // Get schema of shipped rules and data schema.
      String classMappedToPR_Changelog = "Log-System-Schema-Table";
      String classMappedToPR_Data =  "Data-";
    
      try {        
        ClassDefinition rulesClassDef = DataProviderBridge.get().getClass(classMappedToPR_Changelog); 
        ClassDefinition dataClassDef = DataProviderBridge.get().getClass(classMappedToPR_Data);
        
        if (rulesClassDef != null && dataClassDef != null) {
          rulesSchema = ((ClassDefinitionImpl)rulesClassDef).getSchemaName();
          dataSchema  = ((ClassDefinitionImpl)dataClassDef).getSchemaName();
          // Rules and data schemas are compared case-insensitively, so names differing only in
          // case count as one schema and the queries bind a single parameter.
          if (!rulesSchema.equalsIgnoreCase(dataSchema)){
            isSplitSchema = true;
          }
        } else {
          oLog.error("Unable to find class " + classMappedToPR_Changelog + " or " + classMappedToPR_Data + ", so setting schema to null.");
          // A missing class definition is turned into a runtime exception, which the outer catch
          // logs and swallows like any other setup failure.
          throw new PRRuntimeException();
        }
      } catch (DatabaseException e) {
        oLog.error("Unable to determine schema name for class " + classMappedToPR_Changelog, e); 
        throw new PRRuntimeException(e);
      }       

      sqlGen = SQLSelector.getSQLGenerator((DatabaseInformationImpl)dbInfo);

      // The connection is released only on the success path; if any earlier step throws, the outer
      // catch skips this release.
      SchemaChangeUtils.releaseConnection(gThread, (DatabaseConnectionImpl)dbConn);
    }
    catch (Exception ex) {
      oLog.error("Exception while getting SQLGenerator instance.", ex);
    }
  }

  /**
   * {@inheritDoc }
   */
  public IAllSchemaChanges getAllChanges() throws DatabaseException {

    IPRThread gThread = (IPRThread)ThreadContainer.get();
    // One connection is shared by all three lookups and is released in the finally block whether
    // they succeed or throw.
    DatabaseConnectionImpl aConn = SchemaChangeUtils.getConnection (gThread);
    IAllSchemaChanges allManualSchemaChanges = new AllSchemaChangesImpl();
    try {
      allManualSchemaChanges.setDroppedTables (getDroppedTables (gThread, aConn));
      allManualSchemaChanges.setDroppedColumns (getDroppedColumns (gThread, aConn));
      allManualSchemaChanges.setIndexChanges (getIndexChanges(gThread, aConn));
    } catch (SQLException e){
      String message = "Exception while identifying customer changes to schema.";
      // SQL failures from any of the three lookups surface as one DatabaseException with this
      // message; partial results gathered before the failure are discarded.
      throw ExceptionInformation.createExceptionDueToDBFailure (e, 30, message, null, null, null);
    } finally {
      SchemaChangeUtils.releaseConnection(gThread, aConn);
    }
    return allManualSchemaChanges;
  }

  public String getBaseDBName (){
    return this.rulesDB;
  }

  public String getBaseDBSchemaName (){
    return this.rulesSchema;
  }

  /**
   * Find all user droppped auto-created tables.
   * @param aConn -- the connection to use
   * @return -- Set of DatabaseTable objects
   * @throws DatabaseException
   * @throws SQLException 
   */
  private Set<DatabaseTable> getDroppedTables(IPRThread gThread, DataStoreConnection aConn) throws DatabaseException, SQLException {
    // The generated query takes the rules schema as its first parameter and, only when schemas are
    // split, the data schema as its second, so the binding below must match isSplitSchema.
    String dropQ = sqlGen.getQueryForShippedDroppedTables(rulesSchema, isSplitSchema);
    Set<DatabaseTable> droppedTables = new HashSet<DatabaseTable>();
    DatabasePreparedStatement stmt = null;
    DatabaseResultSetAPI rs = null;
    try {
      stmt = aConn.prepareStatement(dropQ, null, null, null);
      stmt.setString(1, rulesSchema);
      if (isSplitSchema) {
        stmt.setString(2, dataSchema);
      }    
      rs = stmt.executeQuery();
      while (rs.next()) {
        // Each row yields one table built from columns 1 to 3; because the result is a set,
        // duplicate rows for the same table collapse if DatabaseTableImpl defines equality on
        // those values.
        droppedTables.add(new DatabaseTableImpl(rs.getString(1), "", "", rs.getString(2), rs.getString(3), null));
      }
    } finally {
      SchemaChangeUtils.closeResources(rs, stmt);
    }
    return droppedTables;
  }

  /**
   * Find all shipped indexes that have been dropped or modified.
   * @param aConn -- the connection to use
   * @return -- List of index changes
   */
  private List<IIndexChanges> getIndexChanges(IPRThread gThread, DatabaseConnectionImpl aConn) throws DatabaseException, SQLException {

    // Reads the indexes now present in the shipped schemas, grouping column names under each index
    // name.
    String dropQ = sqlGen.getShippedIndexesQuery(rulesSchema, isSplitSchema);
    Map<String, Set<String>> indexCols = new HashMap<String, Set<String>>();
    DatabasePreparedStatement stmt = null;
    DatabaseResultSetAPI rs = null;

    try {

      stmt = aConn.prepareStatement(dropQ, null, null, null);
      stmt.setString(1, rulesSchema);
      if (isSplitSchema) {
        stmt.setString(2, dataSchema);
      }
      rs = stmt.executeQuery();
      while (rs.next()) {
        //indexCols is a map from the index name to the column names.
        SchemaChangeUtils.addToMap(indexCols, rs.getString("INDEX_NAME"), rs.getString("COLUMN_NAME"));
      }
      // 4 is the Oracle database type
      if (dbInfo.getDatabaseType() == 4) {
        // On Oracle the column sets are passed through a separate step for functional indexes,
        // whose column names are not returned like those of plain columns.
        SchemaChangeUtils.handleOracleFunctionalIndexes(aConn, indexCols);
      }
    }finally {
      SchemaChangeUtils.closeResources(rs, stmt);
    }

    Map<String, Set<String>> autoIndexes = new HashMap<String, Set<String>>();  
    Map<String, DatabaseTable> autoIndTblMap = new HashMap<String, DatabaseTable>(100);  
    Map<String, String> autoIndColHsh = new HashMap<String, String>();  
    // Loads every index recorded in the change log, together with its table and the column hash
    // stored when it was created.
    SchemaChangeUtils.loadIndexInfoFromChangeLog(gThread, autoIndexes, autoIndTblMap, autoIndColHsh, true);
    List<IIndexChanges> indexChanges = new ArrayList<IIndexChanges>();
    IIndexChanges indChange = null;
    DatabaseSchemaGenerator dbSchemaGenerator = new DatabaseSchemaGeneratorImpl((DatabaseImpl) gThread.getDatabase());
    Map<String, List<IndexInfo>> indicesForTable = (Map<String, List<IndexInfo>>) null;
    Map<String, Map<String, List<IndexInfo>>> allIndices = new HashMap<String, Map<String,List<IndexInfo>>>();
    // Check for indexes dropped or modified by customer manually
    Iterator<String> removedIndexesIter = autoIndexes.keySet().iterator();
    while (removedIndexesIter.hasNext()) {
      String indexName = removedIndexesIter.next();
      // Indexes that exist only on PostgreSQL are skipped on other databases so they are not
      // reported as dropped.
      if (skipPostgresSpecificIndex(indexName)) {
        // OK Postgres doesn't have certain indices, so not a missing index error.
        continue;
      }
      // An index recorded in the change log but absent from the live schema is reported as
      // dropped.
      if (indexCols.get(indexName) == null) {
        indChange = new IndexChangesImpl(autoIndTblMap.get(indexName), indexName, "DROP INDEX", autoIndexes.get(indexName), null, autoIndColHsh.get(indexName));
        indexChanges.add(indChange);
      } else {
        String currentTable = autoIndTblMap.get(indexName).getTableName();
        String currentTableSchema = autoIndTblMap.get(indexName).getSchemaNameForTable();
        // In order to get fully qualified table name
        String schemaQualifiedTableName = currentTableSchema + "." + currentTable;
        // Index information is read once per schema-qualified table and cached, because several
        // logged indexes often share a table.
        indicesForTable = allIndices.get(schemaQualifiedTableName);
        if (indicesForTable == null) {
          indicesForTable =
              dbSchemaGenerator.getIndexInformationForTable(currentTable, aConn.getDBName(), aConn.getCatalog(), autoIndTblMap.get(indexName).getSchemaName(),
                  aConn);
          allIndices.put(schemaQualifiedTableName, indicesForTable);
        }
        List<IndexInfo> indexInfo = indicesForTable.get(indexName);
        String indexHash = IndexInfoUtils.generateIndexHashIgnoringTenantID(indexInfo);

        String origIndexHash = autoIndColHsh.get(indexName);
        // An empty stored hash means the index predates hash metadata, so no modification can be
        // detected and none is reported.
        if (Strings.isNullOrEmpty(origIndexHash)) {
          // We don't have a hash to reliably determine whether or not an index has been modified since it was created.
          if (oLog.isDebugEnabled()) {
            oLog.debug("Unable to verify whether or not index " + indexName + " on table " + schemaQualifiedTableName + " " +
                "has been modified from its shipped version due to pre-PRPC 6.3 metadata.");
          }
        } else if(!indexHash.equals(origIndexHash)) {
          /* The index has been changed from its original shipped state;
           * note it, ignoring database-specific indexes.
           */
          if (isPlatformAgnosticIndex(indexName)) {
            
            indChange = new IndexChangesImpl(autoIndTblMap.get(indexName), indexName, "MODIFY INDEX", autoIndexes.get(indexName), null, autoIndColHsh.get(indexName));
            indexChanges.add(indChange);
          } 
          
        }
      }
    }

    // Remove extraneous indexes from the list
    for (int i = indexChanges.size()-1; i >= 0; i--) {
      IIndexChanges ic = indexChanges.get(i);

      Map indices = dbSchemaGenerator.getIndexInformationForTable(ic.getTableName(), aConn.getDBName(), aConn.getCatalog(), autoIndTblMap.get(ic.getIndexName()).getSchemaName(), aConn);
      String indexColHash = ic.getColHash();
      Iterator indexItr = indices.values().iterator();
      while (indexItr.hasNext()) {
        String indexCandidateHash =  IndexInfoUtils.generateIndexHashIgnoringTenantID((List)indexItr.next());
        //Comparison is based on index hash (considering column name and order). If the hash matches, the index is a leftover one.
        if (indexColHash.equals(indexCandidateHash)) {
          indexChanges.remove(i);
          if (oLog.isDebugEnabled()) {
            oLog.debug( "Removing index change candidate with hash " + indexColHash + " (" + ic.getIndexName() + ")" );//no l10n
          }
          break;
        }
      }
    }
    return indexChanges;
  }

  /**
   * Find all user dropped auto-created columns.
   * @param aConn -- The connection to use
   * @return -- Map of column names by Table name that have been dropped.
   * @throws DatabaseException
   * @throws SQLException 
   */
  private Map<DatabaseTable, Set<String>>  getDroppedColumns(IPRThread gThread, DataStoreConnection aConn) throws DatabaseException, SQLException {

    // Same parameter rule as for dropped tables: rules schema first, data schema second only when
    // the schemas are split.
    String dropQ = sqlGen.getQueryForShippedDroppedColumns(rulesSchema, isSplitSchema);
    Map<DatabaseTable, Set<String>>  droppedColumns = new HashMap<DatabaseTable, Set<String>>();
    DatabasePreparedStatement stmt = null;
    DatabaseResultSetAPI rs = null;
    try {
      stmt = aConn.prepareStatement( dropQ, null, null, null);
      stmt.setString(1, rulesSchema);
      if (isSplitSchema) {
        stmt.setString(2, dataSchema);
      }
      rs = stmt.executeQuery();
      while (rs.next()) {
        // Rows for the same table are merged into one entry, with column 4 added to that table's
        // set of dropped columns.
        SchemaChangeUtils.addToMap(droppedColumns, new DatabaseTableImpl(rs.getString(1), "", "", rs.getString(2), rs.getString(3), null), rs.getString(4));
      }
    }finally {
      SchemaChangeUtils.closeResources(rs, stmt);
    }
    return droppedColumns;
  }

  /**
   * <p>
   * Is the given shipped PostgreSQL index one we should skip when checking for manual customer changes?
   * </p>
   * <p>
   * PostgreSQL-specific indices may be in the metadata. On a non-PG DB they would otherwise be
   * reported as missing indexes.
   * </p>
   * 
   * @param indexName the index name in question
   * 
   * @return true if we should skip processing for this index, false otherwise.
   */
  protected boolean skipPostgresSpecificIndex(String indexName) {

    // On PostgreSQL the PostgreSQL-specific indexes really exist, so none are skipped.
    if (dbInfo.isPostgres()) {
      // On PostgreSQL every index is checked.
      return false;
    } else {
      return IndexInfoUtils.isPostgresSpecificIndex(indexName);
    }

  }

  /**
   * <p>
   * Is the given shipped index one we should check for manual customer changes?
   * </p>
   * <p>
   * Database-specific indexes are not checked.
   * </p>
   * 
   * @param indexName the index name in question
   * 
   * @return true if we should process this index, false otherwise.
   */
  protected boolean isPlatformAgnosticIndex(String indexName) {

    return !IndexInfoUtils.isDBSpecificIndex(indexName);

  }

}
