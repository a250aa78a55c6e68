package com.lanritec.belvarex.data.internal.sqlapi.exec;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLInfo;
import com.lanritec.belvarex.data.external.sqlapi.model.NativeSQLContent;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.access.PageDatabaseMapperImpl;
import com.lanritec.belvarex.data.internal.access.PreparedStatementInsert;
import com.lanritec.belvarex.data.internal.rd.utils.DatabaseUtils;
import com.lanritec.belvarex.data.internal.sqlapi.NativeSQLBuilderImpl;
import com.lanritec.belvarex.data.internal.sqlapi.nologgingprocessor.NoLoggingProcessor;
import com.lanritec.belvarex.data.internal.sqlapi.nologgingprocessor.NoLoggingProcessorSelector;
import com.lanritec.belvarex.data.internal.store.DataStoreConnection;
import com.lanritec.belvarex.data.internal.store.DataStoreManager;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.ResourceSet;
import com.lanritec.belvarex.data.internal.store.TransactionActionAdapter;
import com.lanritec.belvarex.data.internal.store.TransactionAttribute;
import com.lanritec.belvarex.data.internal.store.TransactionFailure;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.INativeSQLBatchExecutor;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class will be used to run the complete Batch Operation of Native SQL
 */
public class NativeSQLBatchExecutor implements INativeSQLBatchExecutor {
	/**
	 * Registers this file's version id string with ModuleVersion when the class loads.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: NativeSQLBatchExecutor.java 206778 2016-08-04 08:58:48Z DevUserA $");
	/**
	 * Placeholder key that this class fills from the requestor's tenant hash in a multi-tenant
	 * environment, so callers never pass it.
	 */
	private static final String AUTO_ADDED_TENANT_ID = "[:AutoAddedTenantId]";
	/**
	 * Placeholder key that validation skips, so a batch row never has to supply it.
	 */
	private static final String AUTO_ADDED_TENANT_SHARED_ID = "[:AutoAddedTenantSharedId]";
	
	static final LogHelper oLog = new LogHelper(NativeSQLBatchExecutor.class);
	
	/**
	 * Operation name passed to prepareStatement for every batch statement.
	 */
	private static final String OPERATION = "update";

	/** This is the parameterized query string to be used for running the batch. */
	private final String mSql;
	final String mClassname;

	/**
	 * Prepared Values Properties' map. This map is set up in the constructors.
	 */
	private Map<String, Value> mPreparedValues;
	/** This list will hold the map contains the placeholder and the corresponding actual value to be substituted 
	 * in the query for the individual batch iterations.
	 */
	private List<Map<String, String>> mlistOfPreparedValues;
	private NativeSQLContent content;
	
	
	/**
	 * Class constructor for NativeBatchExecutor.
	 * 
	 * @param aQueryBuilder
	 *            object storing all the information and content to be queried on
	 *            the database.
	 * @throws IllegalArgumentException
	 *             if the INativeSQLBuilder is not initialized properly or is not in query only mode
	 */
	public NativeSQLBatchExecutor(INativeSQLBuilder aQueryBuilder) {
		if (aQueryBuilder == null) {
			 throw new IllegalArgumentException("INativeSQLBuilder not initialized properly ");
		}
		// The cast is unchecked, so a builder of any other INativeSQLBuilder type fails with
		// ClassCastException.
		NativeSQLBuilderImpl queryBuilderImpl = (NativeSQLBuilderImpl)aQueryBuilder;
		content = queryBuilderImpl.getContent();
		// Batches are only prepared, never run by the builder itself, so the builder must be in
		// query only mode.
		if(!queryBuilderImpl.getContent().getBasicInfo().isQueryOnlyMode()) {
			throw new IllegalArgumentException("QueryOnlyMode must be set to true for Batch Executions");
		}
		
		NativeSQLInfo nativeSQLInfo = queryBuilderImpl.getNativeSQLInfo();
		
		
		if (nativeSQLInfo == null) {
			throw new IllegalArgumentException("INativeSQLBuilder not initialized properly");
		}

		mSql = nativeSQLInfo.getSql();
		if (mSql == null) {
			throw new IllegalArgumentException("INativeSQLBuilder not initialized properly");
		}
		mPreparedValues = nativeSQLInfo.getPreparedValues();
		
		mClassname = queryBuilderImpl.getContent().getBasicInfo().getClassName();
		// Starts empty; rows are added through addToBatch.
		mlistOfPreparedValues = new ArrayList<>();
		
	}
	
	/**
	 * NativeSQLBatchExecutor constructor which allows for creation 
	 * of the instance of this class with all the necessary components passed, not the 'INativeSQLBuilder'
	 * 
	 * @param aSql - String that has placeholders separated by a deliminiter, which are only resolved up-to the property level
	 * @param aClassname - this is the primary class name on which this Native SQL is executed.
	 * @param aPreparedValues - is a Map that holds which placeholder and its corresponding preparedValue from the sql string.
	 * @param alistOfPreparedValues - this is a List of Map that holds the placeholder and value pairing to be substituted sequentially in the sql string
	 */
	public NativeSQLBatchExecutor(String aSql,String aClassname,Map<String, Value> aPreparedValues,List<Map<String, String>> alistOfPreparedValues )
	{
		// This constructor leaves content null, so no security values are merged in
		// updateDatabasePreStBatchwithValues and the no-logging path fails with
		// NullPointerException for instances made here.
		mSql = aSql;
		mPreparedValues = aPreparedValues;
		mClassname = aClassname;
		mlistOfPreparedValues = alistOfPreparedValues;
		
	}
	
	/**
	 * Class method for adding one batch of prepared Values for the JIT placeholders found in the parameterized query to be used in
	 * the batch operation.
	 * @param aPreparedValuesPassedFromCust- Map structure that holds the placeholder values in the key, value pair
	 * @throws IllegalArgumentException if the placeholder key is not present in the Map aPreparedValuesPassedFromCust
	 */
	@Override
	public void addToBatch(Map<String, String> aPreparedValuesPassedFromCust) {
		// Every non-tenant placeholder must be present in the row; extra keys are allowed and
		// ignored when binding.
		validateKeysPresentForPreparedValueMap(aPreparedValuesPassedFromCust);
		
		// The caller's map is stored, not copied, so later changes to it show up in the batch.
		mlistOfPreparedValues.add(aPreparedValuesPassedFromCust);
	}

	private DatabaseConnectionImpl getConnection(EngineDatabase db) throws DatabaseException {
		// The connection is taken for the database holding the primary class's table; callers must
		// hand it back through closeConnection.
		return (DatabaseConnectionImpl) ((JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(true, true, null)).getConnection(db.getClassDef(mClassname).getTable().getDBName(), null, false);
	}
	
	/**
	 * Closes the database connection.
	 * 
	 * @param aConn
	 *            Connection that has to be closed.
	 */
    protected void closeConnection(DataStoreConnection aConn) throws DatabaseException {
      if (aConn != null) {
        ((JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(true, true, null)).returnConnection(aConn);
      }
    }
    
	/**
	 * Builds one prepared statement from the query and adds one batch entry per stored row, in
	 * insertion order.
	 */
	protected DatabasePreparedStatement updateDatabasePreStBatchwithValues(DataStoreConnection dbConn, DatabaseImpl db) throws DatabaseException {
		IPRThread thread = (IPRThread) ThreadContainer.get();
		boolean isMT = PREngineProvider.getData().isMultiTenantEnvironment();
		
		DatabasePreparedStatement databasePrepareStatement;
		try {
			// Security prepared values are merged into the shared map before preprocessing, so
			// they take part in binding for every row.
			if (content != null) {
				mPreparedValues.putAll(content.getSecurityPreparedValues());
			}
			
			// The empty list discards the bind entries here; this pass only produces the SQL text
			// to prepare.
			String processedQuery = DatabaseUtils.preProcessQuery(mSql, mPreparedValues, new ArrayList<>());
			databasePrepareStatement = dbConn.prepareStatement(processedQuery,mClassname, OPERATION,db.getClassDef(mClassname).getTable().getTableName());			
		} catch (SQLException e) {
			throw new DatabaseException(e,e.getMessage());
		}
		
		// The tenant value is filled only when the query already has the tenant placeholder.
		if(isMT){
			  if(mPreparedValues.containsKey(AUTO_ADDED_TENANT_ID)){
				  String tenantId = thread.getRequestor().getTenantIDHash();
				  Value val = new Value(tenantId);
				  mPreparedValues.put(AUTO_ADDED_TENANT_ID, val);    
			  }
		    }
		
		// Row values overwrite entries in the shared mPreparedValues map, so a key absent from a
		// later row keeps the previous row's value.
		for(Map<String, String> preparedValuesPassedFromCust : mlistOfPreparedValues){
			for(Map.Entry<String, String> entry : preparedValuesPassedFromCust.entrySet()){
				String currentKey = entry.getKey();
				// The template Value supplies property type, column type and escape; only the
				// string value changes per row.
				Value valobj = mPreparedValues.get(currentKey);
				if(mPreparedValues.containsKey(currentKey))	{
					String resolvedval = preparedValuesPassedFromCust.get(currentKey);
					Value val = new Value(resolvedval, valobj.getPropType(), valobj.getColType(), valobj.getEscape());
					mPreparedValues.put(currentKey, val);
				}
			}
			
			List<Column> insertColumns = new ArrayList<>();
			List<PreparedStatementInsert> insertVals = new ArrayList<>();
			// preprocess runs once per row because bind values are rebuilt from the updated
			// mPreparedValues.
			preprocess(insertVals, insertColumns);
			try {
				PageDatabaseMapperImpl.getInstance().fillInStatementFromValList(insertVals, insertColumns, databasePrepareStatement, thread);
				databasePrepareStatement.addBatch();
			} catch (SQLException e) {
				throw new DatabaseException(e,e.getMessage());
			}
		}
		
		return databasePrepareStatement;
	}
	
	/**
	 * execute the native batch query
	 * @return integer array after successful call
	 * @throws DatabaseException in case any issues during with native batch execution
	 */
	@Override
	public int[] executeBatch() throws DatabaseException {
		
		// Uses the database of the current thread to find the target database name for the
		// transaction.
		IPRThread thread = (IPRThread) ThreadContainer.get();
		EngineDatabase db = (EngineDatabase) thread.getDatabase();
		final String dbName = db.getClassDef(mClassname).getTable().getDBName();

		// The action runs inside DataStoreManager, which joins an existing transaction or starts a
		// new one.
		TransactionActionAdapter<int[]> retryOperation = new TransactionActionAdapter<int[]>() {

			@Override
			public int[] action() throws DatabaseException, TransactionFailure {
				DataStoreConnection conn = null;
				try {
					conn = getTransaction().getDataStoreConnection(dbName);
					return NativeSQLBatchExecutor.this.executeBatch(conn, (DatabaseImpl) db);
				} catch (DatabaseException dbEx) {
					// The database name is attached so the failure identifies the database it came
					// from.
					dbEx.setDBName(dbName);
					throw dbEx;
				} finally {
					// The connection is returned in every case, including when obtaining it failed
					// and conn is still null.
					getTransaction().returnDataStoreConnection(conn, dbName);
				}
			}

		};
		int[] res = new DataStoreManager((DatabaseImpl)db).doInTransaction(TransactionAttribute.NEW_OR_JOIN, retryOperation, new ResourceSet().add(dbName));

		return res;
	}

	
	
	@Override
	public int[] executeBatch(Boolean noLoggingMode) throws DatabaseException {
	   IPRThread thread = (IPRThread) ThreadContainer.get();
	   EngineDatabase db = (EngineDatabase) thread.getDatabase();
	   DatabaseConnectionImpl dbConn = getConnection(db);
	   int[] res;
        try {
          res = executeBatch(dbConn, (DatabaseImpl) db, noLoggingMode);
        } finally {
          closeConnection(dbConn);
        }

       return res;
	}

	/**
	 * Core Batch execution method, calls out finally to 'executeBatch()' of DatabasePreparedStatmentImpl
	 * @param dbConn - DataStoreConnection to the datatbase to be used
	 * @param db - DatabaseImpl used to look up the table of the primary class
	 * @return integer array after successful call
	 * @throws DatabaseException in case any issues during with native batch execution
	 */
	public int[] executeBatch(DataStoreConnection dbConn, DatabaseImpl db) throws DatabaseException {
		// An empty batch is rejected rather than running a statement with no entries.
		if (getBatchSize() == 0) {
			throw new IllegalArgumentException("Prepare statement batch count is zero");
		}
		// Fallback result; it is only returned if executeBatch completes without throwing.
		int[] numUpdates = new int[] { 0 };
		DatabasePreparedStatement mDatabasePreparedst = null;
		try {
			mDatabasePreparedst = updateDatabasePreStBatchwithValues(dbConn,db);
			numUpdates = mDatabasePreparedst.executeBatch();
			// The batch entries are cleared after a run; the stored rows in mlistOfPreparedValues
			// are kept.
			mDatabasePreparedst.clearBatch();
		} catch (SQLException e) {
			
			SQLException e1 = e;
			// Walks the SQLException chain to its last link, logging each message on the way.
			while (e1.getNextException() != null) {
				e1 = e1.getNextException();
				//While the sql exception can be more than 1, print the next error message(for exception more than 1)
				oLog.error("Failed to execute native SQL batch - ", e1.getMessage());				
			}
			//print the last-most error message
			oLog.error("Failed to execute native SQL batch - ", e1);

			//While the sql exception can be more than 1, print the next error message(for exception more than 1)
			while (e1.getNextException() != null) {
				e1 = e1.getNextException();
				oLog.error("Failed to execute native SQL batch - ", e1.getMessage());				
			}
			
			// The last exception in the chain becomes the cause of the thrown DatabaseException.
			throw new DatabaseException(e1, "Problem in executing Batch" + mClassname);
		} finally {
			if (mDatabasePreparedst != null) {
				try {
					// A failure to close is only logged at debug level, so it never hides the
					// result or the original error.
					mDatabasePreparedst.close();
				} catch (SQLException e) {
					if(oLog.isDebugEnabled()){
						oLog.debug(e,"Unable to Close Prepared Statement");
					}					
				}
			}
		}
		
		return numUpdates;
	}
          
	public int[] executeBatch(DatabaseConnectionImpl dbConn, DatabaseImpl db, Boolean noLoggingMode) throws DatabaseException{
	  // Unboxing throws NullPointerException when noLoggingMode is null.
	  if(!noLoggingMode)
        return executeBatch(dbConn, db);

      // No-logging execution needs the builder content to have no-logging mode enabled; the
      // processor is chosen by class name and database.
      if(!content.isNoLoggingMode())
        throw new UnsupportedOperationException("no logging mode is not supported");

      NoLoggingProcessor noLoggingProcessor = NoLoggingProcessorSelector.getNoLoggingProcessor(content.getBasicInfo().getClassName(), db);

      return noLoggingProcessor.executeBatch(this,dbConn, db, noLoggingMode, content);
	}

	/**
	 * This method prepares the setter method for the columns and the prepared values
	 * linked with the placeholders for setting the prepared values mapped to the columns
	 * on the JDBC Prepared Statement.
	 * @param insertVals - List<PreparedStatementInsert> instance that for NOT PROCESSED placeholder value pairs on the query to be executed
	 * @param insertColumns - List of Column instances that maps the column names of the query to be executed
	 */
	 void preprocess(List<PreparedStatementInsert> insertVals,	List<Column> insertColumns) {
		List<PreparedStatementInsert> prepStmtInserts = new ArrayList<>();
		// Fills prepStmtInserts with one bind entry per placeholder, using the current values in
		// mPreparedValues.
		DatabaseUtils.preProcessQuery(mSql, mPreparedValues, prepStmtInserts); 
		Iterator insertIter = prepStmtInserts.iterator();

		while (insertIter.hasNext()) {
			PreparedStatementInsert insert = (PreparedStatementInsert) insertIter.next();
			insertVals.add(insert);
			insertColumns.add(insert.getColumn());
		}
	}
	 
	 
	 /**
	  * Method that returns the number of items belonging to 'batch'
	  */
	@Override
	public int getBatchSize() {
		// Reports zero when the list is null, as may happen with the four-argument constructor.
		return (mlistOfPreparedValues != null) ? mlistOfPreparedValues.size() : 0;
	}

	public String getSql() {
		return mSql;
	}

	/**
	 * Method that returns the value of the List instance that holds the mapping of placeholder and value 
	 * mapping of the query 
	 * @return List<Map<String,String>> that list of mapping of the placeholder and the value incurred in the query 
	 */
	public List<Map<String, String>> getMapList() {
		return mlistOfPreparedValues;
	}

	@Override
	/**
	 * Method that returns the Primary Class that the query was configured for 
	 */
	public String getClassName() {
		return mClassname;
	}

	/**
	 * Returns the live map that batch preparation overwrites, not a snapshot.
	 */
	public Map<String, Value> getPreparedValues() {
		return mPreparedValues;
	}
	
	/**
	* Method preforms a validation check if all the placeholder keys were present in the Map passed in from the Client API
	* @param aPreparedValuesPassedFromCust - Map name as a parameters
	*/
	private void validateKeysPresentForPreparedValueMap(Map<String, String> aPreparedValuesPassedFromCust) {
		for(Map.Entry<String, Value> entry : mPreparedValues.entrySet()){
			String key = entry.getKey();
			// the tenant placeholders are filled in automatically and need not be passed
			if(!AUTO_ADDED_TENANT_SHARED_ID.equals(key)){
				if(!AUTO_ADDED_TENANT_ID.equals(key)){
					if(!aPreparedValuesPassedFromCust.containsKey(key)){
						throw new IllegalArgumentException(
							"The placeholder " + key + " is not avaiable in preparedValues map");
					}
				}
			}
		}
	}

	/**
	 * Method to clear the prepared values map of any data
	 */
	public void clearPreparedValues() {
		// Only the batch rows are cleared; the placeholder template map stays as it is.
		mlistOfPreparedValues.clear(); 
	}

}
