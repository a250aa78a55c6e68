package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConfiguration;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.IDatabaseInformation;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.access.TableInformationMap;
import com.lanritec.belvarex.data.external.access.ThreadConnectionStore;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.ConnectionManagerConstantsImpl;
import com.lanritec.belvarex.data.internal.access.DatabaseTableImpl;
import com.lanritec.belvarex.data.internal.access.ExceptionInformation;
import com.lanritec.belvarex.data.internal.access.PageDatabaseMapperImpl;
import com.lanritec.belvarex.data.internal.access.PerformanceProcessor;
import com.lanritec.belvarex.data.internal.access.PerformanceQueries;
import com.lanritec.belvarex.data.internal.access.PerformanceQueriesOracle;
import com.lanritec.belvarex.data.internal.access.SQLSelector;
import com.lanritec.belvarex.data.internal.store.cassandra.CassandraTableInformation;
import com.lanritec.belvarex.data.internal.store.couchbase.CouchbaseTableInformation;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.ConnectionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.NonexistentTableException;
import com.lanritec.belvarex.pub.util.ConcurrentHashMapWithNullSupport;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class TableInformationMapImpl implements TableInformationMap {
    private static final String VERSION = ModuleVersion.register("$Id: TableInformationMapImpl.java 191442 2016-05-06 13:18:56Z builduser $");
    private static final LogHelper oLog = new LogHelper(TableInformationMapImpl.class);
    
    private static final int COLUMN_NAME = 4;
    
    private final ConcurrentHashMapWithNullSupport<DataStoreTableKey,DataStoreTableInformation> mMap;
    private final ConcurrentHashMapWithNullSupport<String,Map<String,String>> mDBStringPool =
        new ConcurrentHashMapWithNullSupport<String,Map<String, String>>( 40 );

    private ConnectionManager mConnectionManager;    
    
    private static final int CRIT_SAVED = 1;
    private static final int CRIT_AUTOCHAINING_DISABLED = 2;
    private static final int CRIT_INFENGINE_ENABLED = 4;
    
    public TableInformationMapImpl(){
      mMap = new ConcurrentHashMapWithNullSupport<DataStoreTableKey,DataStoreTableInformation>( 450 );
    }
    /**
     * Share the <code>String</code>.
     * This function is multi-thread safe.
     * @param aDBNamespace [in] the string map for the DB, which must exist, otherwise a null pointer exception can be thrown
     * @param aName [in] the <code>String</code> to be shared
     * @return the shared <code>String</code> of aName
     */
    private final String shareString(Map<String, String> aDBNamespace, String aName) {
    	// A null namespace returns aName unchanged, so the put below runs only when a namespace
    	// exists but lacks the name. A null aName with a namespace present is stored under a null
    	// key, which the pooled map's null support must allow.
    	String result = (aDBNamespace != null ? aDBNamespace.get(aName) : aName);
    	
    	if (result == null) {
    		result = aName;
    		// The get and the put are two separate steps on a synchronized map shared per database.
    		// Concurrent callers can therefore both miss and store equal strings. Only the sharing
    		// of instances is lost, and the returned value still equals aName.
    		aDBNamespace.put(aName, aName);
    	}
    	
    	return result;
    }
       
    private final Map<String,String> getOrCreateDBNamespace(String aDBName){
    	// The new map is created on every call, but only the first one is kept per database name.
    	// Later callers get the map already stored.
    	return mDBStringPool.putIfAbsentReturnValue(aDBName, Collections.synchronizedMap(new HashMap<String,String>()));
    }
    
    public void init(ConnectionManager aConnectionManager) {
        this.mConnectionManager= aConnectionManager;
    }

    /**
     * Get the sole global TableInformationMapImpl instance
     */
    public static TableInformationMapImpl getDBTableMap(){
      return (TableInformationMapImpl) DataProviderBridge.get().getTableMap();
    }
    
    @Override
    public TableInformation get (DatabaseTableKey aTableName, EngineDatabase aDB) throws ConfigurationException, DatabaseException{
      return (TableInformation) getDataStoreTableInfo(new DataStoreTableKey(aTableName), aDB, null );
    }

    public DataStoreTableInformation getDataStoreTableInfo(DatabaseTableKey aTableName, EngineDatabase aDB, DatabaseConnectionImpl aConnection) throws DatabaseException {
      return getDataStoreTableInfo(new DataStoreTableKey(aTableName), aDB, aConnection );
    }
    
    public DataStoreTableInformation getDataStoreTableInfo(DataStoreTableKey aTableName, EngineDatabase aDB, DataStoreConnection aConnection)
        throws  DatabaseException{
      // Two threads can both miss here and both run the metadata lookup. writeTableInfo keeps
      // whichever entry is stored first and returns it, so all callers end up sharing one
      // instance.
      DataStoreTableInformation tableInfo = readTableInfo(aTableName);
        
      if (tableInfo == null) {
        tableInfo = writeTableInfo(aTableName,lookupTableInfo(aTableName, aDB, aConnection));
      }
      
      return tableInfo;
    }
    
    private DataStoreTableInformation readTableInfo(DataStoreTableKey tableName){
      return mMap.get(tableName);
    }
    
    private DataStoreTableInformation writeTableInfo(DataStoreTableKey tableName, DataStoreTableInformation tableInfo){
      // Returns the value already in the map when another thread stored one first. The freshly
      // looked up instance is then discarded.
      return mMap.putIfAbsentReturnValue(tableName, tableInfo);
    }

    public DataStoreTableInformation lookupTableInfo (DataStoreTableKey aTableKey, EngineDatabase aDB, DataStoreConnection aConnection) throws  DatabaseException {
      
      // Couchbase and Cassandra keys are answered without any database connection. Every other
      // store type goes through JDBC metadata.
      if(aTableKey.getDataStoreType()==DataStoreType.COUCHBASE_VIA_URL) {
        return new CouchbaseTableInformation(aTableKey.getTableName(), aTableKey, aDB);
      } else if (aTableKey.getDataStoreType()==DataStoreType.CASSANDRA_VIA_URL) {
        return new CassandraTableInformation(aTableKey.getTableName(), aTableKey, aDB);
      } else {
        return lookupRdbTableInfo(aTableKey, aDB, aConnection);
      }
    }
    
    
    /**
     * Lookup a {@link TableInformationImpl} instance for the given table key.
     * 
     * @param aTableKey [in]
     * @param aDB [in]
     * @param aConnection [in]
     * @return a {@link TableInformationImpl} instance for the given table key
     * @throws DatabaseException
     */
    private TableInformationImpl lookupRdbTableInfo (DataStoreTableKey aTableKey, EngineDatabase aDB, DataStoreConnection aConnection) throws  DatabaseException, NonexistentTableException, ConnectionException {
      
      try{
        DatabaseConnectionImpl dbConn = (DatabaseConnectionImpl) aConnection;
        ConnectionManager cManager = null;
        String dbName = aTableKey.getDBName();
        
    
            // When no connection is passed in, one is borrowed either from the engine database's
            // thread store or from the JDBC connection manager. The finally block below returns it
            // only in that case. A caller-supplied connection is never returned here.
            if (dbConn==null){
              if (aDB!=null){
                dbConn = (DatabaseConnectionImpl) aDB.getConnectionStore().getConnection(dbName);
              }else{
                cManager = (JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(true, true, null); 
                dbConn = (DatabaseConnectionImpl) cManager.getConnection( dbName, null, false );
              }
            }
                       
              DatabaseInformationImpl dbInfo = null;
              
              try {
                dbInfo = (DatabaseInformationImpl)
                                            DatabaseInformationMapImpl.getDBInfoMap().get( dbName, dbConn, aDB );
                String dbShareNamespace = dbName;
                Map<String,String>dbNamespace = getOrCreateDBNamespace(dbShareNamespace);
    
                // The state token is fetched for its effect on the connection; the result itself
                // is not used.
                dbConn.getStateToken();
                /*
                 * Let the SQL generator include DB synonyms while the metadata is read.
                 */
                SQLSelector.getSQLGenerator(dbInfo).setIncludeSynonymProp(dbConn);
    
                DatabaseDatabaseMetaData dbMetaData = dbConn.getMetaData(null);
                
                // The catalog from the key takes precedence, and otherwise the connection's
                // current catalog is used. Either way it is converted to the database's identifier
                // case before being used in metadata calls.
                String catalogName = (aTableKey.getCatalogName() == null) ? dbConn.getCatalog() :
                                    aTableKey.getCatalogName();
                if (catalogName != null) {
                	catalogName = DatabaseInformationImpl.formatDBIdentifierWithCorrectCase( catalogName,
                			dbInfo.getIdentifierCase() );
                }
                String schemaName = figureOutSchema(dbInfo, dbMetaData, catalogName, aTableKey);
             
                // Key columns are sorted by KEY_SEQ, so keys.values() lists a composite primary
                // key in declared order. A repeated KEY_SEQ would overwrite the earlier column.
                SortedMap<Integer,String> keys = new TreeMap<Integer, String>();
                
                if (oLog.isDebugEnabled()) {
                  oLog.debug("Getting column data for catalog " + dbConn.getCatalog()
                        + " and table " + aTableKey.getFullyQualifiedTableName() + ".");
                }
    
                String tableName = DatabaseInformationImpl.formatDBIdentifierWithCorrectCase(
                		                              aTableKey.getTableName(), dbInfo.getIdentifierCase() );
                
                
                DatabaseResultSet primaryKeyResultSet = dbMetaData.getPrimaryKeys( catalogName, schemaName, tableName );
                try{
                  while(primaryKeyResultSet.next() ){
                    // Column index 4 is COLUMN_NAME in the JDBC getPrimaryKeys result.
                    keys.put(primaryKeyResultSet.getInt("KEY_SEQ"), shareString(dbNamespace, primaryKeyResultSet.getString(COLUMN_NAME)));
                  }
                }finally{
                  primaryKeyResultSet.close();
                }
               
                // Key membership is passed as a set, so lookupColumnInfo tests each column name by
                // exact string match against the names returned by getPrimaryKeys.
                Collection<Column> columns = lookupColumnInfo(dbInfo, dbMetaData, aTableKey, catalogName, schemaName, tableName, new HashSet<String>(keys.values()), dbNamespace, dbConn);
                
                Set<String> foreignKeyDependencies = lookupForeignKeyInfo(dbInfo, dbName, schemaName, tableName, dbConn);
                DatabaseResultSet tableInformationResultSet = dbMetaData.getTables( catalogName, schemaName, tableName, null );
                try{
                  // if the tableInformationResultSet does not return any object , throw a NonexistentTableException
                  if (!tableInformationResultSet.next()){
                	  // The exception is built inside a critical area so that its construction
                	  // runs with auto chaining, rule messages and inference turned off. The
                	  // finally block restores the flags before the exception leaves.
                	  int previousSettings = beginCriticalArea();
                	  try{
                		  throw new NonexistentTableException( null, "Database-NonexistentTable", new String[] {aTableKey.getFullyQualifiedTableName(), aTableKey.getDBName() }, 30, null, null );
                	  }finally{
                		  endCriticalArea(previousSettings);
                	  }
                  }
                  // The type defaults to TABLE when no returned row's name matches the key's table
                  // name ignoring case. When several rows match, the last one wins.
                  String tableType = "TABLE";
                  
                  do{
                    String tablename = tableInformationResultSet.getString("TABLE_NAME");
                    if (tablename.equalsIgnoreCase(aTableKey.getTableName())){
                      tableType = tableInformationResultSet.getString("TABLE_TYPE");
                    }
                  }while (tableInformationResultSet.next());
                  TableInformationImpl impl = new TableInformationImpl(aTableKey, dbInfo, keys.values(), columns, shareString(dbNamespace, tableType), foreignKeyDependencies);
                  return impl;
                } finally {
                  tableInformationResultSet.close();
                }
              } finally {
                if (dbInfo != null)
                  SQLSelector.getSQLGenerator(dbInfo).resetIncludeSynonymProp(dbConn);
                // Only a connection borrowed by this method is returned. The null check on
                // cManager covers the path where a connection store supplied it.
                if (aConnection==null){
                  if (aDB!=null){
                    aDB.getConnectionStore().returnConnection(dbConn, aTableKey.getDBName());
                  }else{
                    if (cManager != null)
                      cManager.returnConnection(dbConn);
                  }
                }
              }
        } catch (SQLException ex){
          DatabaseException dbEx = null;
          int previousSettings = beginCriticalArea();
          try{
            
            dbEx =
              ExceptionInformation.createExceptionDueToDBFailure(ex, 30, "Problem retrieving schema information for database "+aTableKey.getDBName()+", table "+aTableKey.getFullyQualifiedTableName(), aTableKey.getDBName(), null, null );

          }finally{
        	  endCriticalArea(previousSettings);
          }
          throw dbEx;
        }catch (ConnectionException ex){
          throw ex;
        }
    }
    
    /**
     * Dependencies are introspected only when the data store configuration reports a batch size of
     * zero or more. A configuration lookup failure counts as -1 and skips introspection.
     */
    private boolean shouldIntrospectTableDependencies(String aDBName) {
        int batchSize;

        try {
            DatabaseConfiguration dbConfig = (DatabaseConfiguration) DataProviderBridge.get()
                    .getConnectionBroker(true, true, null)
                    .getDataStoreConfiguration(aDBName);

            batchSize = dbConfig.getBatchSize();
        } catch (DatabaseException e) {
            batchSize = -1;
        }

        return batchSize >= 0;
    }

    private Set<String> lookupForeignKeyInfo(DatabaseInformationImpl aDBInfo, String dbName,
            String schemaName, String tableName, DatabaseConnectionImpl dbConn)
            throws SQLException {

        if (!shouldIntrospectTableDependencies(dbName)) {
            return Collections.emptySet();
        }

        if (PREngineProvider.getExec().getSettings().getAsBoolean("database/skipforeignkeylookup", false)) {
            oLog.infoForced("prconfig override skipforeignkeylookup is set, bypassing foreign key lookup query execution");
            oLog.infoForced("**Foreign key lookup should only be skipped if no tables in the database have manual foreign keys defined**");
            return Collections.emptySet();
        }

        String sql = SQLSelector.getSQLGenerator(aDBInfo).getQueryForForeignKeyDependencies();
        if (sql == null) {
            return Collections.emptySet();
        }

        DatabasePreparedStatement stmt = null;
        Set<String> foreignKeyInfo = new HashSet<String>();

        try {
            // On Oracle, the SMA optimization runs before the foreign key query. Its post step
            // runs in the inner finally, so it executes even when the query fails.
            if (aDBInfo.getDatabaseTypeAsEnum() == DatabaseInformationImpl.DBType.ORACLE) {
                executeOptimizationForOracle(dbConn, "pre");
            }
            stmt = dbConn.prepareStatement(sql, null, DatabasePreparedStatementImpl.sSQLSelect, null);
            // The generator's foreign key query is expected to take the schema as parameter 1 and
            // the table as parameter 2.
            stmt.setString(1, schemaName);
            stmt.setString(2, tableName);

            DatabaseResultSet results = null;
            try {
                results = (DatabaseResultSet) stmt.executeQuery();

                while (results.next()) {
                    String targetSchemaName = results.getString(1).trim();
                    String targetTableName = results.getString(2).trim();

                    // Entries are stored as lowercase "schema.table", for example "DATA.PR_OTHER"
                    // becomes "data.pr_other". This makes later matching case-insensitive. The
                    // trims assume non-null values from the query.
                    foreignKeyInfo.add(String.format("%s.%s", targetSchemaName, targetTableName).toLowerCase());
                }

            } finally {
                if (results != null) {
                    results.close();
                }
                if (aDBInfo.getDatabaseTypeAsEnum() == DatabaseInformationImpl.DBType.ORACLE) {
                    executeOptimizationForOracle(dbConn, "post");
                }
            }
        } catch (SQLException e) {
            // The failure is logged rather than propagated; the dependencies found so far are returned
            oLog.warn("Failed to introspect table dependencies", e);
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }

        return foreignKeyInfo;
    }
    
    /**
     * call performance improvement of pre or post processing
     * @param aCon
     * @param step 
     */
    private void executeOptimizationForOracle(DatabaseConnectionImpl aCon, String step){
        boolean perfEnabler = PREngineProvider.getExec().getSettings().getAsBoolean("database/performance/smaqueryperformanceenabled", true);       
        if (!perfEnabler) {
	    	oLog.info("Skipping SMA query optimization as specified by smaqueryperformanceenabled setting");
	        return;
	    }
        // This resolves to the OPTIMIZE_SMA_QUERY constant itself, by name.
        PerformanceQueries pQueries  = PerformanceQueriesOracle.valueOf(PerformanceQueriesOracle.OPTIMIZE_SMA_QUERY.toString());
        List<PerformanceQueries> pQueriesList = new LinkedList<PerformanceQueries>();
        pQueriesList.add(pQueries);
        PerformanceProcessor proc = new PerformanceProcessor(aCon, pQueriesList);
        // Any step value other than "pre" or "post" does nothing. The second check is a separate
        // if, not an else-if.
        if("pre".equals(step)){
        	proc.preprocessing();
        }if("post".equals(step)){
        	proc.postprocessing();
        }
    }

    /**
     * Builds up a set of columns on the table.
     *
     * @throws NonexistentTableException
     * @throws SQLException
     */
    private Collection<Column> lookupColumnInfo(
    	DatabaseInformationImpl     aDBInfo,
        DatabaseDatabaseMetaData                aDBMetaData,
        DataStoreTableKey      aTable,
        String                              aCatalogName,
        String                              aSchemaName,
        String                              aTableName,
        Set<String>                         aKeys,
        Map<String,String>                  aNamespace,
        DatabaseConnectionImpl                  dbConn
    ) throws NonexistentTableException, SQLException {

    	// The list is raw and also receives only Column objects. Generated columns are skipped, so
    	// it can be shorter than nativeColumns.
    	Collection columns = new ArrayList();    	
    	List<Column> nativeColumns = SQLSelector.getSQLGenerator(aDBInfo).getColumnList(dbConn, aTableName,
    			aSchemaName, aCatalogName, aTable.getDBName(), "%");	
    	
		DatabaseResultSet tableData = null;
		try{
			
			/* If no columns were returned, throw an exception: either the table
			 * can't be found or it has no columns. */
			if (nativeColumns.isEmpty()) {
				// This is reached only when no columns came back. A second getTables call tells a
				// missing table apart from a table without columns. If getTables returns null,
				// nothing is thrown and an empty collection results.
				tableData = aDBMetaData.getTables( aCatalogName, aSchemaName, aTableName, null );
				
				if ( tableData != null )
				{	
					
					/* If it is an empty Result set */
					if ( !tableData.next() ) {
						int previousSettings = beginCriticalArea();
						try{
							throw new NonexistentTableException( null, "Database-NonexistentTable", new String[] {aTable.getFullyQualifiedTableName(), aTable.getDBName() }, 30, null, null );
						}finally{
							endCriticalArea(previousSettings);
						}
					} else {
						int previousSettings = beginCriticalArea();
						try{
						  throw new NonexistentTableException( null, "Database-TableWithNoColumns", new String[] {aTable.getFullyQualifiedTableName(), aTable.getDBName() }, 30, null, null );
						}finally{
							endCriticalArea(previousSettings);
						}
					}
				}
			}
			
			/* process all columns found */
			for (Column currentCol : nativeColumns) {
				
				String columnName = shareString(aNamespace, currentCol.getName());
				String dbTypeName = shareString(aNamespace, currentCol.getDBTypeName());
			    
				//This is to avoid processing of Generated columns as they are db specific and 
				//are not handled by our SQL statements.  
				if(SQLSelector.isGeneratedColumn(columnName, dbTypeName, aDBInfo)){					
					continue;
				}
							
				String catalog = shareString(aNamespace, currentCol.getCatalog());
				String schema = shareString(aNamespace, currentCol.getSchema());
				String table = shareString(aNamespace, currentCol.getTable());
				
				int dataType = currentCol.getType();
				
				// A pzPVStream column reported as OTHER with the vendor type blob is treated as a BLOB
				if ((columnName.equalsIgnoreCase( "pzPVStream" )) &&
				    (dataType == Types.OTHER) &&
				    (dbTypeName.equalsIgnoreCase( "blob" ))
				   )
				{
					dataType = Types.BLOB;
				}
				
				/* Oracle reports NVARCHAR2 and NCHAR columns as OTHER; map them to
				   NVARCHAR and CHAR respectively. */
				if( (dataType == Types.OTHER) && aDBInfo.getDatabaseTypeAsEnum().equals(DatabaseInformationImpl.DBType.ORACLE)){
					if( dbTypeName.equalsIgnoreCase("NVARCHAR2")){
						dataType = Types.NVARCHAR;
					}
					else if(dbTypeName.equalsIgnoreCase("NCHAR")){
						dataType = Types.CHAR;
					}
				}
				
				int length = currentCol.getLength();
				boolean nullable = currentCol.isNullable();
				String remarks = shareString(aNamespace, currentCol.getDescr());
				int decimalDigits = currentCol.getDecimalDigits();
				int pos = currentCol.getPosition();
				
		         // Set the column is key flag based on our list of key columns
		         boolean isKey = aKeys.contains(columnName);
				
				Column column = new Column(catalog, schema, table, columnName, null, pos, dataType, dbTypeName, isKey, remarks, length, decimalDigits, nullable);
				columns.add(column);
			}
			
		} finally {
				
			// Closing the cursor for getTables
			if(tableData != null) {
				tableData.close();
			}
		}
		
		return columns;
    }    
	/**
	 * This method finds the schema name for the table
	 */
	String figureOutSchema( DatabaseInformationImpl aDBInfo,
		DatabaseDatabaseMetaData aDBMetaData,
		String aCatalogName, DataStoreTableKey aTableName
	) throws DatabaseException, NonexistentTableException {
		// The key's schema is case-formatted first. On Oracle it is then replaced by the result of
		// getTableSchemaName, which may pick a synonym's schema.
		String schemaName = aTableName.getSchemaName();
		if(schemaName != null) {
			schemaName =
				DatabaseInformationImpl.formatDBIdentifierWithCorrectCase( schemaName,
					aDBInfo.getIdentifierCase() );
		}
	  
      if ( aDBInfo.getDatabaseTypeAsEnum() == DatabaseInformationImpl.DBType.ORACLE )
        {
            // Obtain the table/view/synonym's actual schema name for Oracle DBs
			schemaName = getTableSchemaName(aCatalogName, DatabaseInformationImpl.formatDBIdentifierWithCorrectCase( aTableName.getTableName(),
					aDBInfo.getIdentifierCase() ), schemaName, aDBMetaData);
			
			/* No schema could be chosen, e.g. because several synonyms with the
			 * same name qualify */
			if ( schemaName == null ) {
				if(oLog.isDebugEnabled()) {
					oLog.debug("More than one synonyms with the same name qualify for search " +
							"resulting in an ambiguous choice we have to make hence " +
							"throwing an error.");
				}
				int previousSettings = beginCriticalArea();
				try{
					throw new NonexistentTableException( null, "Database-NonexistentTable", new String[] {aTableName.getFullyQualifiedTableName(), aTableName.getDBName() }, 30, null, null );
				}finally{
					endCriticalArea(previousSettings);
				}
			} else if(oLog.isDebugEnabled()) {
			oLog.debug("After checking to see whether schema was valid, using schema \""+schemaName+"\"");
		}
	  }
	  
	  return( schemaName );
	}
	
	/**
	 * This method figures out the schema of the table.
	 * If the table exists in the given schema, that schema is returned.
	 * Otherwise the schema of a synonym with the same name is returned;
	 * null is returned when no such synonym or more than one is found.
	 */
	private String getTableSchemaName(String aCatalogName, String aTable, String aSchemaName,DatabaseDatabaseMetaData aDBMetaData)
	throws DatabaseException
	{
	  String tableSchemaName = null;
	  int count =0;
	  DatabaseResultSet rsTableWithSchemaName = null;
	  DatabaseResultSet resultTableWithNoSchemaName = null;
	  
	  try
	  {
		// With a null schema, this check matches the table in any schema, so that schema name
		// (null) is returned as is.
		rsTableWithSchemaName = aDBMetaData.getTables(aCatalogName, aSchemaName, aTable, null);
		// The table exists in the given schema
	    if((rsTableWithSchemaName != null) && (rsTableWithSchemaName.next()))
	    {
		  tableSchemaName = aSchemaName;
	    }
	    // Otherwise look for a synonym with the same name in any schema
	    else 
	    {
		  // This searches every catalog and schema for the name. Columns 2 and 4 of a JDBC
		  // getTables row are TABLE_SCHEM and TABLE_TYPE.
		  resultTableWithNoSchemaName = aDBMetaData.getTables(null,null,aTable,null);
		  while(resultTableWithNoSchemaName.next())
		  {  
		    if(resultTableWithNoSchemaName.getString("TABLE_NAME").equalsIgnoreCase(aTable))
			{		   
				String schema = resultTableWithNoSchemaName.getString(2);
			  String type = resultTableWithNoSchemaName.getString(4);
			  if(type.equalsIgnoreCase("SYNONYM"))
			  {
					if(oLog.isDebugEnabled())
					{
						oLog.debug("Picking up synonym with the same name instead"+aTable);
					}
					tableSchemaName = schema;
					count++;
					 // More than one synonym with the same name makes the choice ambiguous
	          		if ( count > 1) {
	          			return( null );
	          		}
			  }
			}
		  }
	  }
	  }
	  catch(SQLException sqlEx1) 
	  {
	  	DatabaseException dbEx = null;
	  	int previousSettings = beginCriticalArea();
	  	try{
	  	
	      dbEx = 
	        ExceptionInformation.createExceptionDueToDBFailure(
	          sqlEx1, 30, 
	          "Problem retrieving schema information for schema " + aSchemaName + ", table " + aTable,
	          null, null, null);
	  	}finally{
	  		endCriticalArea(previousSettings);
	  	}
		throw dbEx;	
		
	  }
	  finally 
	  {
		// Closing the cursor for getTables
		try{
		  // A close failure here replaces any result or exception from the try block with a new
		  // DatabaseException.
		  if(resultTableWithNoSchemaName != null) 
		  {
			resultTableWithNoSchemaName.close();
		  }
		  if(rsTableWithSchemaName != null)
		  {
		  	rsTableWithSchemaName.close();
		  }  
		}
		catch(SQLException sqlEx2)
		{
		  oLog.infoForced("Error while closing the cursors");
		  DatabaseException dbEx = null;
		  int previousSettings = beginCriticalArea();
		  try{
		  	
		    dbEx = 
		  		ExceptionInformation.createExceptionDueToDBFailure(
		  		  sqlEx2, 30, 
		  		  "Problem closing cursors for getTables resultsets " + aSchemaName + ", table " + aTable,
		  		  null, null, null);
		  }finally{
		  	endCriticalArea(previousSettings);
		  }
		  throw dbEx;
		}
	  }

	  return( tableSchemaName );
	} 

	/**
	 * getDBForTable figures out the database in which the given table resides,
	 * first from the keys in the table information map and then from the
	 * Data-Admin-DB-Table instances
	 * @param aTableName - the table name to determine the database name for
	 * @param aConnectionManager - the connection manager to use to query the connection broker
	 * @param aThread - the thread to use to get to the database
	 * @return a DataStoreTableKey for this table
	 * @exception DatabaseException Database errors
	 */
	public DataStoreTableKey getDBForTable (String aTableName, ConnectionManager aConnectionManager, IPRThread aThread
	) throws  DatabaseException {
	  String               whereClause   = " where pxObjClass = ? and pyTableName = ?";
	  String               lookupDBQuery =
			  StringUtils.concat(0, "select pzPVStream from ", aConnectionManager.getFullyQualifiedBaseTableName(), whereClause);
	  try{
		// The cached keys are checked first, with a case-sensitive table name match. The first
		// match in iteration order wins, whatever its database.
		Iterator tableIter = mMap.keySet().iterator();
		while (tableIter.hasNext()) {
		  DataStoreTableKey storage = (DataStoreTableKey) tableIter.next();
		  if (storage.getTableName().equals(aTableName)) 
			  return storage;
		}
		
		DatabaseConnection connection = null;
		DatabasePreparedStatement stmt = null;
		DatabaseResultSet results = null;
		
		ThreadConnectionStore connectionStore = ((EngineDatabase)aThread.getDatabase()).getConnectionStore();
		
		try{
		  connection = connectionStore.getConnection( ((JdbcConnectionManager)DataProviderBridge.get().getConnectionManager(true, true, null)).getBaseDBName() );

		  // The base database name is compared against the table name, not a database name. On a
		  // match, a key with only the base database set is returned, without running a query.
		  if (ConnectionManagerConstantsImpl.getInstance().getBaseDBName().equals(aTableName)){
        DatabaseTableImpl table = new DatabaseTableImpl(((JdbcConnectionManager)DataProviderBridge.get().getConnectionManager(true, true, null)).getBaseDBName(), null, null, null, null, null);
        return new DataStoreTableKey(table);
      }
          
		  stmt = connection.prepareStatement(lookupDBQuery, "Data-Admin-DB-Table", DatabasePreparedStatementImpl.sSQLSelect,
				  aConnectionManager.getFullyQualifiedBaseTableName());
		  stmt.setString(1, "Data-Admin-DB-Table");
		  stmt.setString(2, aTableName);
		  // Only the first matching Data-Admin-DB-Table instance is read.
		  stmt.setMaxRows(1);
		  results = (DatabaseResultSet)stmt.executeQuery();		
		  if (!results.next()) {
			int previousSettings = beginCriticalArea();
			try{
				throw new ConfigurationException("there is no Data-Admin-DB-Table referring to table \"" +
			      aTableName + "\" in the system");
			}finally{
				endCriticalArea(previousSettings);
			}
		  }
		  int streamType = results.getMetaData().getColumnType(1);
		  ClipboardPage dbPage = (ClipboardPage)
			PageDatabaseMapperImpl.getInstance().populatePageOrStringMapFromStreamColumn(
			  results, 1, streamType, false, false, false,
			  "Data-Admin-DB-Table"
			);
		
		  DatabaseTableImpl newDBTable = new DatabaseTableImpl(dbPage, connection.getBelvaRexStateToken());
		  DataStoreTableKey newDBTableKey = new DataStoreTableKey(newDBTable);
		  
		  return newDBTableKey;
		 
		}finally{    
		  // The statement and result set are closed only when a connection was obtained. Close
		  // failures are logged rather than thrown, so they do not hide the primary outcome.
		  if (connection != null){
        if(stmt != null){
          //Clean Up 
          if (results != null){
		    try{
            results.close();
		    }catch(SQLException ex){
              oLog.warn("Problem closing a result set: "+ex.getMessage(), ex);
            }
          }
          try{
            stmt.close();
          }catch(SQLException ex){
            oLog.warn("Problem closing a statement after saving an instance: "+ex.getMessage(), ex);
          }
        }
       	connectionStore.returnConnection(connection, ((JdbcConnectionManager)DataProviderBridge.get().getConnectionManager(true, true, null)).getBaseDBName());
      }
    }
	  } catch (SQLException ex){
		DatabaseException dbEx = null;
		int previousSettings = beginCriticalArea();
		try{	
		  dbEx =
		    ExceptionInformation.createExceptionDueToDBFailure(ex,
		    30, "Problem trying to figure out what database table "+aTableName+
		                       " lives in", ((JdbcConnectionManager)DataProviderBridge.get().getConnectionManager(true, true, null)).getBaseDBName(), lookupDBQuery,
		                       new String[] { aTableName } );
		} finally{
			endCriticalArea(previousSettings);
		}
		// Both branches throw the same exception, and ConnectionException itself is rethrown
		// unchanged by the catch below.
		if (dbEx instanceof ConnectionException){
		  throw dbEx;
		}
	    throw dbEx;
	  }catch (ConnectionException ex){
		throw ex;
	  }
	}

    /**
     * Get the key of the table with the given database name and table name,
     * comparing the table name case-sensitively in the Data-Admin-DB-Table lookup.
     * @param aDBName - the db name for the RDB data store
     * @param aTableName - the table name
     * @param aConnectionManager - the connection manager for the RDB store
     * @param aThread - the thread to query the connection broker
     * @return the <code>DataStoreTableKey</code> of the table
     * @throws DatabaseException if the RDB queries fail
     */
    public DataStoreTableKey getTableWithUnqualifiedName(String aDBName, String aTableName, 
    		    ConnectionManager aConnectionManager, IPRThread aThread) throws  DatabaseException {
    	return getTableWithUnqualifiedName(aDBName, aTableName, aConnectionManager, aThread, false);
    }
    
    /**
     * Get the key of the table with the given database name and table name.
     * The table map is searched first; otherwise the Data-Admin-DB-Table instance
     * for the table is loaded from the base table.
     * 
	 * @param aDBName - the db name for the RDB data store
	 * @param aTableName - the table name
	 * @param aConnectionManager - the connection manager for the RDB store
	 * @param aThread - the thread to query the connection broker
	 * @param aCaseInsensitive - whether the table name comparison in the lookup query
	 *                         is case insensitive
	 * @return the <code>DataStoreTableKey</code> of the table
	 * @throws DatabaseException if the RDB queries fail
	 */
	    public DataStoreTableKey  getTableWithUnqualifiedName(String aDBName, String aTableName, 
	    		    ConnectionManager aConnectionManager, IPRThread aThread, 
	    			boolean aCaseInsensitive) 
	    throws  DatabaseException {
	      // The database name is always compared uppercased on both sides. The table name is
	      // compared that way only when aCaseInsensitive is set; otherwise it must match exactly.
	      String               whereClause   = aCaseInsensitive ? 
	    		  " where upper(pyDatabaseName) = upper(?) and upper(pyTableName) = upper(?)" :
	    			" where upper(pyDatabaseName) = upper(?) and pyTableName = ?";
	      String               lookupDBQuery =
	    			  StringUtils.concat(0, "select pzPVStream from ", aConnectionManager.getFullyQualifiedBaseTableName(), whereClause);
	      
	      try{
	    	Iterator tableIter = mMap.keySet().iterator();
	    	while (tableIter.hasNext()) {
	    	  DataStoreTableKey tableKey = (DataStoreTableKey) tableIter.next();
	    	  // The cache match ignores the table name's case even when aCaseInsensitive is false,
	    	  // so a cached key can be returned where the query would find nothing.
	    	  if (tableKey.getDBName().equals(aDBName) && 
	    		  tableKey.getTableName().equalsIgnoreCase(aTableName)) 
	    		  return tableKey;
	    	}
	    	
	    	DatabaseConnection connection = null;
	    	DatabasePreparedStatement stmt = null;
	    	DatabaseResultSet results = null;
	    	ThreadConnectionStore connectionStore = ((EngineDatabase)aThread.getDatabase()).getConnectionStore();
	    
	    	try{
	    		connection = connectionStore.getConnection( ((JdbcConnectionManager)DataProviderBridge.get().getConnectionManager(true, true, null)).getBaseDBName() );

	    		/*
	    		 * Create the query to return the Data-Admin-DB-Table instance for the table
	    		 * (the database name is always compared uppercased, the table name
	    		 * only when case-insensitive)
	    		 */
	    	  stmt = connection.prepareStatement(lookupDBQuery, "Data-Admin-DB-Table", 
	    			  DatabasePreparedStatementImpl.sSQLSelect, aConnectionManager.getFullyQualifiedBaseTableName());
	    	  stmt.setString(1, aDBName);
	    	  stmt.setString(2, aTableName);
	    	  stmt.setMaxRows(1);
	    	  
	    	  /*
	    	   * Execute the query to find the instance for the table
	    	   */
	    	  results = (DatabaseResultSet)stmt.executeQuery();
		
	    	  /* 
	    	   * There is no instance for the table, so return an error
	    	   */
	    	  if (!results.next()) {
	    		int previousSettings = beginCriticalArea();
	    		try{
	    		  throw new NonexistentTableException( null, "Database-NonexistentTable", new String[] {aTableName, aDBName }, 30, null, null );
	    		}finally{
	    			endCriticalArea(previousSettings);
	    		}
	    	  }
	    	  
	    	  /* 
	    	   * Load the page from the stream column of the instance
	    	   */
	    	  int streamType = results.getMetaData().getColumnType(1);
	    	  ClipboardPage dbPage = (ClipboardPage)
	    		PageDatabaseMapperImpl.getInstance().populatePageOrStringMapFromStreamColumn(
	    		  results, 1, streamType, false, false, false,
	    		  "Data-Admin-DB-Table");
	    	  
	    	  DatabaseTableImpl dbTable = new DatabaseTableImpl(dbPage, connection.getBelvaRexStateToken());
	    	  return new DataStoreTableKey(dbTable);
	    	} finally {
	    	  if (connection != null) {
	    		if (stmt != null) {
	    	      //Clean Up 
	    		  if (results != null){
	    	    	try{ results.close(); }catch(SQLException ex){ oLog.warn("Problem closing a result set: "+ex.getMessage(), ex); }
	    	      }
	    	      try{ stmt.close(); }catch(SQLException ex){ oLog.warn("Problem closing a statement after saving an instance: "+ex.getMessage(), ex); }
	    		}
	    		connectionStore.returnConnection(connection, ((JdbcConnectionManager)DataProviderBridge.get().getConnectionManager(true, true, null)).getBaseDBName());
	    	  }
	    	}
	      } catch (SQLException ex){
	    	DatabaseException dbEx = null;
	    	int previousSettings = beginCriticalArea();
	    	try{
	    	  dbEx = ExceptionInformation.createExceptionDueToDBFailure(ex, 
	    			  30, "Problem trying to figure out what database table "+aTableName+
	    			  " lives in",  ((JdbcConnectionManager)DataProviderBridge.get().getConnectionManager(true, true, null)).getBaseDBName(), 
	    			  lookupDBQuery, new String[] {aDBName, aTableName } );
	    	}finally{
	    		endCriticalArea(previousSettings);
	    	}
	    	
	    	if (dbEx instanceof ConnectionException){
	    	  throw dbEx;
	    	}
	        throw dbEx;
	      } catch (ConnectionException ex){	    
	    	throw ex;
	      }
	    }
	    


	/**
   * Note that we changed the database. This can cause changes in the
   * resultant SQL.
   */
  @Override
  public void noteDBChange (String aDBName) {
	noteDBChange(aDBName, null);
  }

  /**
   * Note that we changed the database or one of its tables. This can cause
   * changes in the resultant SQL.
   */
  public void noteDBChange (String aDBName, String aTableName) {
    Iterator<Map.Entry<DataStoreTableKey,DataStoreTableInformation>> entryIter = mMap.entrySet().iterator();
    while (entryIter.hasNext()) {
      Map.Entry<DataStoreTableKey,DataStoreTableInformation> entry = entryIter.next();
      DataStoreTableKey dbTable = entry.getKey();
      // A null aTableName drops every cached table of the database. The string pool for the
      // database is removed in either case, so later lookups build a fresh namespace.
      if (dbTable.getDBName().equals(aDBName)) {
      	if(aTableName == null || aTableName.equalsIgnoreCase(dbTable.getTableName()))
      		entryIter.remove();
      }
    }
    
    mDBStringPool.remove(aDBName);
 
  }
  /**
   * Note that we changed the table. This can cause changes in the
   * resultant SQL.
   */
  public void noteTableChange (DataStoreTableKey aTable) {
	// Removal depends on DataStoreTableKey equality, so only a key equal to a cached one clears an
	// entry.
	mMap.remove(aTable);  
  }

  /**
   * Note that we changed the table. This can cause changes in the
   * resultant SQL.
   */
  public void noteTableChange (String aDBName, String aCatalogName, String aTableName){
	  
	// Null parts become "", to match the keys' string getters, which are compared exactly and
	// case-sensitively.
	aDBName = aDBName == null ? "" : aDBName;
	aCatalogName =aCatalogName == null ? "" : aCatalogName;
	aTableName = aTableName == null ? "" : aTableName;
	
    // Matching keys are collected first and removed afterwards, not during the key iteration.
    ArrayList<DataStoreTableKey> dtkList = new ArrayList<DataStoreTableKey>();
    Iterator<DataStoreTableKey> tableIt = mMap.keySet().iterator();
    
    while (tableIt.hasNext()) {
      DataStoreTableKey currentTableKey = tableIt.next();
      if (currentTableKey.getDBNameString().equals(aDBName) &&
    	currentTableKey.getCatalogNameString().equals(aCatalogName) &&
    	currentTableKey.getTableNameString().equals(aTableName))
      {
        dtkList.add(currentTableKey);
      }
    }
    
    for (int i = 0; i < dtkList.size(); i++){
      mMap.remove(dtkList.get(i));
    }
  }
  
  @Override
  public void dump (PrintWriter aWriter) {
    aWriter.print("Database,Catalog,Schema,Table,Table Type,Has pzPVStream?,Type of pzPVStream,Case Insensitive Column Names?,Deleted Column?,Column,Column JDBC Type,Column Vendor Type,Column Length,Column Nullable?,Column Key?,Column Description\n");
    Iterator entryIter = mMap.entrySet().iterator();
    while (entryIter.hasNext()) {
      Map.Entry entry = (Map.Entry) entryIter.next();
      DataStoreTableKey table = (DataStoreTableKey) entry.getKey();
      TableInformation info = (TableInformation) entry.getValue();
      dumpTableInfo(aWriter, table, info);
    }
  }

  /**
   * Dumps only the matching tables instead of all the table metadata, since a full dump can be slow
   * @param aDatabaseName - if empty go for all databases. 
   * @param aSchemaName - if empty go for all schema
   * @param aTableName - if empty go for all table names;
   */
  @Override
  public void dump(PrintWriter aWriter, String aDatabaseName, String aSchemaName, String aTableName) {
      aWriter.print("Database,Catalog,Schema,Table,Table Type,Has pzPVStream?,Type of pzPVStream,Case Insensitive Column Names?,Deleted Column?,Column,Column JDBC Type,Column Vendor Type,Column Length,Column Nullable?,Column Key?,Column Description\n");
      boolean hasDBNameFilter = !StringUtils.isBlank(aDatabaseName);
      boolean hasSchemaFilter = !StringUtils.isBlank(aSchemaName);
      boolean hasTableNameFilter = !StringUtils.isBlank(aTableName);
      Iterator entryIter = mMap.entrySet().iterator();
	    while (entryIter.hasNext()) {
	      Map.Entry entry = (Map.Entry) entryIter.next();
	      DataStoreTableKey table = (DataStoreTableKey) entry.getKey();
	      TableInformation info = (TableInformation) entry.getValue();
	      // Each helper returns true when its filter excludes the entry. A table is written only
	      // when none of the active filters excludes it, and blank filters never exclude.
	      // Comparisons ignore case.
	      if (!hasDBNameFilter(aDatabaseName, hasDBNameFilter, table) &&
	    		  !hasSchemaFilter(aSchemaName, hasSchemaFilter, table) &&
	    		  !hasTableNameFilter(aTableName, hasTableNameFilter, table)) {
	    	    dumpTableInfo(aWriter, table, info);
	      }
	    }
    }
    
    private boolean hasTableNameFilter(String aTableName, boolean hasTableNameFilter, DataStoreTableKey table) {
      return hasTableNameFilter && !aTableName.equalsIgnoreCase(table.getTableName());
    }

    private boolean hasSchemaFilter(String aSchemaName, boolean hasSchemaFilter, DataStoreTableKey table) {
      return hasSchemaFilter && !aSchemaName.equalsIgnoreCase(table.getSchemaName());
    }

    private boolean hasDBNameFilter(String aDatabaseName, boolean hasDBNameFilter, DataStoreTableKey table) {
      return hasDBNameFilter && !aDatabaseName.equalsIgnoreCase(table.getDBName());
    }

    private void dumpTableInfo(PrintWriter aWriter, DataStoreTableKey aTable, TableInformation aInfo) {
        Collection columns = aInfo.getColumnList();
        // A table without columns still gets one row with its table fields and empty column
        // fields, so every cached table appears in the dump.
        if (columns.size() == 0) {
          dumpTableFields(aWriter, aTable, aInfo);
          aWriter.print("\n");
        }
        else {
          Iterator columnIter = columns.iterator();
          while (columnIter.hasNext()) {
            dumpTableFields(aWriter, aTable, aInfo);
            Column column = (Column) columnIter.next();
            aWriter.print(column.getName());
            aWriter.print(",");
            aWriter.print(DatabaseTableImpl.getJavaTypeName(column.getType()));
            aWriter.print(",");
            StringUtils.writeEscapedCSVEntry(column.getDBTypeName(), aWriter);
            aWriter.print(",");
            aWriter.print(column.getLength());
            aWriter.print(",");
            aWriter.print(column.isNullable());
            aWriter.print(",");
            aWriter.print(column.isKey());
            aWriter.print(",");
            StringUtils.writeEscapedCSVEntry(column.getDescr(), aWriter);
            aWriter.print("\n");
          }
        }
    }

    private void dumpTableFields(PrintWriter aWriter, DataStoreTableKey aTable, TableInformation aInfo) {
        aWriter.print(aTable.getDBName());
        aWriter.print(",");
        StringUtils.writeEscapedCSVEntry(aTable.getCatalogName(), aWriter);
        aWriter.print(",");
        StringUtils.writeEscapedCSVEntry(aTable.getSchemaName(), aWriter);
        aWriter.print(",");
        aWriter.print(aTable.getTableName());
        aWriter.print(",");
        aWriter.print(aTable.getTableType());
        aWriter.print(",");
        aWriter.print(aInfo.hasStream());
        aWriter.print(",");
        if(aInfo.hasStream()) {
              String streamType = DatabaseTableImpl.getJavaTypeName(aInfo.getStreamType());
              aWriter.print(streamType == null ? "<unknown>" : streamType);
        }
        aWriter.print(",");
        // The cast assumes every dumped entry is a TableInformationImpl. A Couchbase or Cassandra
        // entry would fail here unless it is one.
        aWriter.print(((TableInformationImpl)aInfo).getIdentifierCase() == IDatabaseInformation.IdentifierCase.UPPER);
        aWriter.print(",");
        aWriter.print(aInfo.hasDeletedColumn());
        aWriter.print(",");
    }
    
    
  @Override
  public void clear() {
    mMap.clear();
  }
  
  /**
   * Saves the current thread's auto chaining and inference engine flags as a bitmask, then
   * disables auto chaining, rule messages and inference. For example, chaining already disabled
   * and inference enabled gives 1 | 2 | 4 = 7. Without a current PR thread nothing changes and 0 is
   * returned. Pair every call with endCriticalArea in a finally block.
   */
  static int beginCriticalArea() {

    var result = 0;

    // The current PR thread
    IPRThread tlsThread = (IPRThread) ThreadContainer.get();

    if (tlsThread != null) {
      // Remember previous settings.
      result |= CRIT_SAVED;
      if (tlsThread.getDisableAutoChaining()) {
        result |= CRIT_AUTOCHAINING_DISABLED;
      }
      if(tlsThread.getInferenceEngineEnabled()) {
    	  result |= CRIT_INFENGINE_ENABLED;
      }
      tlsThread.setDisableAutoChaining(true);
      tlsThread.getMessageEvaluator().setDisableRuleMessage(true);
      tlsThread.setInferenceEngineEnabled(false);
    }
    return result;
  }
  
  /**
   * Restores only when the saved flags are non-zero, which they are whenever beginCriticalArea
   * found a current thread. Any non-zero value restores both flags and clears the rule message
   * suppression.
   */
  static void endCriticalArea(int aPrevSettings) {

    if (aPrevSettings != 0)
    {
      // The current Pega thread
      IPRThread tlsThread = (IPRThread) ThreadContainer.get();
     
      if (tlsThread != null) {
        tlsThread.setDisableAutoChaining((aPrevSettings & CRIT_AUTOCHAINING_DISABLED) != 0);
    	tlsThread.setInferenceEngineEnabled((aPrevSettings & CRIT_INFENGINE_ENABLED) != 0);
        tlsThread.getMessageEvaluator().setDisableRuleMessage(false);
      }
    }
    
  }


}
