package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.ExtractProcessor;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseDatabaseMetaData;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.extract.ExtractInfo;
import com.lanritec.belvarex.priv.extract.OutputData;
import com.lanritec.belvarex.priv.extract.TreeNode;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadTableMappingException;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TransactionalExtractProcessor implements ExtractProcessor
{
	private static final String VERSION = ModuleVersion.register("$Id: TransactionalExtractProcessor.java 191442 2016-05-06 13:18:56Z DevUser $");
	private static final LogHelper oLog = new LogHelper(TransactionalExtractProcessor.class);
	
	/**
	 * Private Constructor because this is a singleton
	 */
	private TransactionalExtractProcessor() {}
	
	private static final TransactionalExtractProcessor instance = new TransactionalExtractProcessor();
	private static boolean mTableExists=false;
	
	/**
	 * Get an instance of this processor
	 */
	public static TransactionalExtractProcessor getProcessor() {
		return instance;
	}

	public ClipboardPage extractSQL = null;
	public ClipboardProperty InsertStmts = null;
	public boolean deferredMethod = false;
    public PRThread thread = null;

	
	/**
	 * Extract the data from the work object into the destination databases
	 * @param workObject the work object that is to be extracted
	 * @param extractInfo the information related to the extract
	 * @param db the engine database
	 */
	@Override
	public synchronized void extract(ClipboardPage workObject, ExtractInfo extractInfo, EngineDatabase db)
	{
		// The fields set in this method (thread, deferredMethod, extractSQL, InsertStmts) live on
		// the one shared instance; extractRow reads them later, so extract is synchronized to keep
		// two extracts from running at once.
		thread= db.getThread();
		String deferred = thread.getPublicAPI().getParamValue("ExecutionMode");
		// getParamValue must return a non-null value here. "Deferred" and "Sql" (in any case) both
		// skip the immediate delete and insert and only record statements on pyStatements, which
		// executeDeferredSQL runs later.
		if (deferred.equalsIgnoreCase("Deferred") || deferred.equalsIgnoreCase("Sql"))
		{
			deferredMethod = true;
		}
		else
		{
			deferredMethod = false;
		}
		extractSQL = thread.createPage("Pega-Extract-Statement", "pyExtractSQL");
		InsertStmts = extractSQL.getProperty(".pyStatements");
		String databaseName = extractInfo.getDatabaseName();
		extractSQL.putString("targetDatabaseName", databaseName);
		DatabaseInformationImpl dbInfo = null;
		String handle = workObject.getString("pzInsKey");
		Map<String, String> insertSQLMap = getInsertSQLMap(extractInfo);
		DatabaseConnection connection = null;
		try {
			// Get the database connected to the destination database and set auto commit to false
			dbInfo = (DatabaseInformationImpl)db.getDBInfo(databaseName);
			connection = db.getConnectionStore().getConnection(databaseName);
			// With autocommit off, the deletes and inserts for every output table go into one
			// transaction, which is committed only after all tables are done.
			connection.setAutoCommit(false);

			//Doing a table check to see if the table exists or not
			for (Map.Entry<String, OutputData> entry : extractInfo.getOutputMap().entrySet()){
				String tableName = getTableName(entry.getValue().getTable());
				OutputData outputData = entry.getValue();
				DatabasePreparedStatement deleteStatement = null;
				try{
					String schemaName="";
					if (tableName.contains(".")){
						// See if schema and table name are both present.
						schemaName = tableName.substring(0, tableName.indexOf("."));
						tableName = tableName.substring(tableName.indexOf(".") +1);
					}

					SQLGenerator generator = SQLSelector.getSQLGenerator(dbInfo);
					if (schemaName.equals("")){
						schemaName = generator.getSchemaName((DatabaseConnectionImpl)connection);
					}

					if ( schemaName != null){
						// Both branches of getTableSchemaName reset and then set mTableExists, and
						// it returns "" when no table or synonym turns up; the field is static, but
						// extract is synchronized, so concurrent extracts do not overwrite each
						// other's result between that call and the check below.
						schemaName = getTableSchemaName(tableName, schemaName, (DatabaseConnectionImpl)connection);
					}

					// mTableExists is a static field that only getTableSchemaName sets, so this
					// check reads the result of that call for this table; move the check away from
					// that call and it reads a stale value left by an earlier table or call.
					if( !mTableExists  ){
						extractSQL.addMessage("The table "+ tableName + " doesnot exist");
						throw new Exception("The table "+ tableName + " doesnot exist");
					}

					if( mTableExists  ){
						// The table name is upper-cased for the metadata lookup, and column names
						// are lower-cased on both sides, so the column check ignores case.
						List<Column> columnList = generator.getColumnList((DatabaseConnectionImpl)connection, tableName.toUpperCase(), schemaName, null, databaseName, null);
						List<String> dbColNames = columnList.stream().map(column -> column.getName().toLowerCase()).collect(Collectors.toList());

						// checking to see the columns exist in the table
						for (com.lanritec.belvarex.priv.extract.PropertyData property : outputData.getProperties()) {
							String columnName=property.getOutputName().toLowerCase();
							// toLowerCase on the previous line would already have thrown on null,
							// so only the empty output name falls back to the property name here.
							if (columnName == null || columnName.equals("")){
								columnName=property.getName().toLowerCase();
							}
							if(!dbColNames.contains(columnName)){
								extractSQL.addMessage("The column "+ columnName + " does not exist in the table " + tableName);
								throw new Exception("The column "+ columnName  + " does not exist in the table " + tableName);
							}
						}
					}

				} catch(Exception e) {
					// Any failed table or column check ends the whole extract here, before the
					// commit, with only a message and a log entry; the transaction is rolled back
					// but nothing is rethrown, so the caller gets a normal return.
					extractSQL.addMessage( String.format( e.getMessage() ) );
					oLog.error( String.format( e.getMessage() ), e );
					connection.rollback();
					// The finally block below still runs on this return, so the connection gets
					// autocommit back and is returned to the store.
					return;
				}

				if (! deferredMethod) {
					// Delete any existing work object with the specified handle
					try {
						String pzInsKey = workObject.getString("pzInsKey");
						// tableName has already had its schema prefix removed, so the delete uses
						// the full name from outputData, with dashes and spaces turned into
						// underscores, as the insert does.
						String deleteSql = "delete from " + getTableName(outputData.getTable()) + " where pzInsKey = ?";
						deleteStatement = connection.prepareStatement(deleteSql, null, DatabasePreparedStatementImpl.sSQLDelete, tableName);
						deleteStatement.setString(1, pzInsKey);
						deleteStatement.executeUpdate();
					} catch(SQLException sqle) {
						oLog.error( String.format( "Failed to delete the  work object [%s] from the database [%s]", handle, databaseName ), sqle );
						// We don't throw the exception but continue processing to try to insert the record
					} finally {
						try {
							if (deleteStatement != null) {
								deleteStatement.close();
							}
						} catch(SQLException se) {
							oLog.error( String.format( "Failed to close the statement after deleting the  work object [%s] from the database [%s]", handle, databaseName ), se );
							// We don't throw the exception but continue processing
						}
					}
				}
			}

			for (Map.Entry<String, OutputData> entry : extractInfo.getOutputMap().entrySet()) {
				String tableName = getTableName(entry.getValue().getTable());
				DatabasePreparedStatement statement = null;
				try {
					// insertSQLMap is keyed by the same getTableName form used here, so both loops
					// must normalise the name the same way or get() returns null.
					statement = connection.prepareStatement(insertSQLMap.get(tableName), null, DatabasePreparedStatementImpl.sSQLInsert, tableName);
					extractToTable(workObject, entry.getValue(), 0, "", statement);
				} catch(SQLException sqle) {
					extractSQL.addMessage( String.format( "Failed to extract the data for work object [%s] to database [%s]", handle, databaseName ) );
					oLog.error( String.format( "Failed to extract the data for work object [%s] to database [%s]", handle, databaseName ) );
					throw sqle;
				} finally {
					try {
						if (statement != null) {
							statement.close();
						}
					} catch(SQLException se) {
						oLog.error( String.format( "Failed to close the statement after extracting work object [%s] to database [%s]", handle, databaseName ), se );
						// we don't throw since we want to continue processing
					}
				}
			}
			connection.commit();

		} catch(Exception e) {
			try {
				if (connection != null) {
					connection.rollback();
				}
			} catch(SQLException se) {
				oLog.error( "Failed to rollback the transaction", se );
			}

			extractSQL.addMessage("Failed to extract the data for work object " + handle + " to database " + databaseName);
			oLog.error( String.format( "Failed to extract the data for work object [%s] to database [%s]", handle, databaseName ), e );
			throw new PRRuntimeException(e);
		} finally {
			if (connection != null) {
				try {
					// Autocommit is turned back on before the connection goes back to the store,
					// so the next user of the pooled connection does not inherit the manual-commit
					// mode.
					connection.setAutoCommit(true);
					db.getConnectionStore().returnConnection(connection, databaseName);
				} catch(SQLException se) {
					oLog.error( "Failed to return the connection", se );
				}
			}
		}
	}

	/**
	 * Extract the data from the work object and process it into the various tables
	 * We need to process any lists or groups recursively in order to get all of the data
	 * This may result in multiple rows being inserted in the case if lists or groups
	 */
	private void extractToTable(ClipboardPage workObject, OutputData outputData, int nodeIndex, String path, DatabasePreparedStatement statement) {
		// nodeIndex is increased before it is used, so the first call with 0 looks at node 1 and
		// node 0 is never read as a level to walk.
		nodeIndex++;

		if (outputData.getNodes().size() > nodeIndex) {
			TreeNode node = outputData.getNodes().get(nodeIndex);

			if (DatabaseUtilsCommonImpl.getInstance().isPageListType(node.getType()) || DatabaseUtilsCommonImpl.getInstance().isValueListType(node.getType())) {
				// This is a list so we need to iterate through it
				path = path + "." + node.getName();
				ClipboardProperty listEntries = workObject.getProperty(path);

				// Page and value lists are 1-based on the clipboard, so indices run from 1 to
				// size() inclusive; an empty list adds no rows.
				for (int i=1; i<=listEntries.size(); i++) {
					extractToTable(workObject, outputData, nodeIndex, path + "(" + i + ")", statement);
				}
				return;
			} else if (DatabaseUtilsCommonImpl.getInstance().isPageGroupType(node.getType()) || DatabaseUtilsCommonImpl.getInstance().isValueGroupType(node.getType())) {
				// This is a group so we need to iterate through it
				path = path + "." + node.getName();
				ClipboardProperty groupEntries = workObject.getProperty(path);

				for (Iterator it = groupEntries.iterator(); it.hasNext();) {
					ClipboardProperty groupProperty = (ClipboardProperty) it.next();
					extractToTable(workObject, outputData, nodeIndex, path + "(" + groupProperty.getName() + ")", statement);
				}
				return;
			} else if (DatabaseUtilsCommonImpl.getInstance().isPageType(node.getType()) && outputData.getNodes().size() != nodeIndex + 1) {
				// This is a page type so keep going
				// If it is the last node in the set then it is the data that we really want
				path = path + "." + node.getName();
				extractToTable(workObject, outputData, nodeIndex, path, statement);
				return;
			}
		}

		// Extract this record
		extractRow(workObject, outputData, path, statement);
	}

	/*
	 *  Breaking the path into pieces and get the proper IDX out of the path
	 */
	private String getGenPropertyValue(String path, int nodeLevel)
	{
		String propWithIdx = "";

		if (path.length() > 0){
			int nodeLevelPosition = 0;
			String tempPath = path.startsWith(".") ? path.substring(1) : path;
			for( int i = 1; i < nodeLevel; i++ ){
				nodeLevelPosition = tempPath.indexOf(".");
				tempPath = tempPath.substring(nodeLevelPosition+1);
			}
			int indexBegin = tempPath.indexOf("(");
			int indexEnd = tempPath.indexOf(")");
			propWithIdx= tempPath.substring(indexBegin+1, indexEnd);
		}

		return propWithIdx;
	}

	/**
	 * Given a particular node we will loop through all of the properties that need
	 * to be extracted and extract the relevant data from the work object
	 */
	private void extractRow(ClipboardPage workObject, OutputData outputData, String path, DatabasePreparedStatement statement) {
		List<String> columnList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		List<String> typeList = new ArrayList<String>();

		for (com.lanritec.belvarex.priv.extract.PropertyData property : outputData.getProperties()) {
			int nodeLevel = property.getNodeLevel();
			if (nodeLevel != 0) {
				// Properties below the top level
				if (property.isGenerated()) {
					columnList.add(property.getOutputName());
					typeList.add(property.getType());
					// Generated columns hold the list index or group key taken from the path
					// rather than a clipboard value.
					valueList.add( getGenPropertyValue(path, nodeLevel) );
				} else {
					String propertyType = "Text";

					String itemName = property.getName();
					if ( property.isPageProp() )
					{
						itemName = path + "." + property.getNodeName() + itemName;
					}
					else
					{
						// Build the fully qualified path (A.B.C)
						if (!path.equals("")) {
							itemName = path + "." + itemName;
						}
					}

					if (DatabaseUtilsCommonImpl.getInstance().isValueGroupOrList(property.getType())) {
						// For value lists and groups the path already points at the element, so it
						// is read directly as text.
						itemName = path;
						propertyType = "Text";
					} else {
						propertyType = property.getType();
					}

					String columnName = property.getOutputName().equals("") ? property.getName() : property.getOutputName();
					columnList.add(columnName);
					typeList.add(propertyType);
					valueList.add(workObject.getString(itemName));
				}
			} else {
				// Top-level property
				columnList.add(property.getOutputName());
				typeList.add(property.getType());
				valueList.add(workObject.getString(property.getName()));
			}
		}

		// In deferred mode the statement is filled but not run; its SQL and values are still
		// recorded in finally for executeDeferredSQL.
		try {
			DatabaseUtilsCommonImpl.getInstance().fillInStatementFromValList(valueList, columnList, typeList, statement);
			if (!deferredMethod) {
				statement.executeUpdate();
			}
		} catch(BadTableMappingException be) {
			oLog.error( String.format( "Failed to extract the data for work object [%s]", workObject.getString("pzInsKey") ) );
			throw new PRRuntimeException(be);
		} catch(SQLException sqle) {
			oLog.error( String.format( "Failed to extract the data for work object [%s]", workObject.getString("pzInsKey") ) );
			throw new PRRuntimeException(sqle);
		} finally {
			// We need to track all of the statements that we use in case we need to execute them in the background
			ClipboardPage stmtPage = thread.createPage("Embed-Extract-Statement", "");

			stmtPage.putString("pySQL", statement.getPreparedStatementSQL());
			// List.toString gives "[a, b]", which executeDeferredSQL later splits on commas; any
			// value with a comma inside it will break that split.
			stmtPage.putString("ValueList", valueList.toString());
			stmtPage.putString("columnList", columnList.toString());
			stmtPage.putString("typeList", typeList.toString());
			stmtPage.putString("tableName", statement.getTableName());

			// We keep track of insert strings in case we need to execute in the DB
			int i=1;
			for ( String insert : statement.getInserts() ) {
				stmtPage.putString("pyInserts("+i+")", insert);
				i++;
			}
			InsertStmts.add(stmtPage);
		}
	}

	/**
	 * Build a map of the INSERT INTO SQL statement for each of the tables that
	 * need to be inserted into.
	 */
	private Map<String, String> getInsertSQLMap(ExtractInfo extractInfo) {
		Map<String, String> insertSQLMap = new HashMap<String, String>();
		for (Map.Entry<String, OutputData> entry : extractInfo.getOutputMap().entrySet()) {

			String tableName = getTableName(entry.getValue().getTable());

			StringBuilder insertSQL = new StringBuilder();
			StringBuilder insertSQLCols = new StringBuilder();
			StringBuilder insertSQLVals = new StringBuilder();

			insertSQL.append("INSERT INTO ").append(tableName);
			insertSQLCols.append(" ( ");
			insertSQLVals.append(" ( ");
			for (com.lanritec.belvarex.priv.extract.PropertyData property : entry.getValue().getProperties()) {

				String propertyName = property.getOutputName();
				if ( propertyName.equals("") ) {
					propertyName = property.getName();
				}

				insertSQLCols.append(propertyName).append(", ");
				insertSQLVals.append("?, ");
			}

			// This cuts off the trailing ", ". A table with no properties has no comma,
			// lastIndexOf returns -1, and substring throws.
			insertSQL.append( insertSQLCols.substring(0, insertSQLCols.lastIndexOf(",")) ).append(" ) ");
			insertSQL.append("VALUES");
			insertSQL.append( insertSQLVals.substring(0, insertSQLVals.lastIndexOf(",")) ).append(" ) ");

			insertSQLMap.put(tableName, insertSQL.toString());
		}
		return insertSQLMap;
	}

	/**
	 * Converts table names (used by the UI) to a valid SQL value:
	 * Replaces "-" with "_"
	 * Replaces " " with "_"
	 * @param tableName The original table name
	 * @return the formatted tabled name
	 */
	private String getTableName( String tableName ) {
		  // This must match the names used as insertSQLMap keys and in the delete statements. For
		  // example, "My-Table X" becomes "My_Table_X".
		  return tableName.replace("-", "_").replace(" ", "_");
	 }

	/**
	 * Given the sql connection which has the database name and the table name
	 * get the schema name which this table is part of.
	 * If we cannot find the table at all the return an empty string
	 */
	private String getTableSchemaName( String aTable, String aSchemaName, DatabaseConnectionImpl aConnection ){
		String tableSchemaName = "";
		DatabaseResultSet result1 =null;
		DatabaseResultSet result2 =null;
		mTableExists = false;
		try{

			DatabaseDatabaseMetaData configDBMetadata = aConnection.getMetaData( null );
			// Metadata lookups use the upper-cased table name, which matches databases that store
			// names in upper case.
			result1 = configDBMetadata.getTables(null, aSchemaName, aTable.toUpperCase(), null);
			if( result1!= null && result1.next()){
				tableSchemaName = aSchemaName;
				mTableExists = true;
			}else{
				result2 = configDBMetadata.getTables(null, null, aTable.toUpperCase(), null);	
				// This fallback only accepts a SYNONYM row in another schema; a plain table found
				// elsewhere still leaves mTableExists false.
				while( result2.next() ){
					String schemaName = result2.getString(2);
					String tableType = result2.getString(4);

					if( tableType.equalsIgnoreCase("SYNONYM") ){
						tableSchemaName = schemaName;
						mTableExists = true;
						// use the first synonym found in any schema
						break;
					}
				}
			}
		}catch (SQLException sqlEx){
			oLog.error("SQL Exception: "+ sqlEx.getMessage());
		} finally {
			try {
				if (result1 != null) {
					result1.close();
				}
				if (result2 != null){
					result2.close();
				}
			} catch(SQLException sqlEx){
				oLog.error("Error while processing tableSchemaName", sqlEx);
			}
		}

		return tableSchemaName;
	}	

	@Override
	public void executeDeferredSQL(ClipboardPage pyExtractSQL , EngineDatabase db)
	{
		String databaseName = pyExtractSQL.getString("targetDatabaseName");
		DatabaseConnection connection = null;
		DatabasePreparedStatement insertStatement = null;
		try
		{
			connection = db.getConnectionStore().getConnection(databaseName);
			connection.setAutoCommit(false);

			ClipboardProperty insertStatements = pyExtractSQL.getProperty(".pyStatements");
            for (Iterator it = insertStatements.iterator(); it.hasNext();) 
            {
				ClipboardProperty prop = (ClipboardProperty) it.next();
				ClipboardPage statement = prop.getPageValue();

				DatabasePreparedStatement deleteStatement = null;
				String values=statement.getString("ValueList");
				String columns=statement.getString("columnList");
				String type=statement.getString("typeList");
				List<String> columnList = new ArrayList<String>();
				List<String> valueList = new ArrayList<String>();
				List<String> typeList = new ArrayList<String>();

				if (columns.startsWith("[")){
					// This removes the brackets that List.toString added. The value and type
					// strings are assumed to carry them too, since only columns is checked.
					columns =columns.substring(1, columns.length()-1);
					values=values.substring(1, values.length()-1);
					type=type.substring(1, type.length()-1);
				}

				columnList=Arrays.asList(columns.split(","));
				String[] typeArray =type.split(",");
				String[] valueArray = values.split(",");

				for (int i=0; i<typeArray.length; i++){
					typeList.add(typeArray[i].trim());
					// valueArray must have at least as many parts as typeArray; an empty or
					// comma-holding value changes the count, and the column names are not trimmed.
					valueList.add(valueArray[i].trim());
				}

				String insertSQL = statement.getString("pySQL");
				insertStatement = connection.prepareStatement(insertSQL, null, DatabasePreparedStatementImpl.sSQLInsert, statement.getString("tableName"));

				DatabaseUtilsCommonImpl.getInstance().fillInStatementFromValList(valueList, columnList, typeList, insertStatement);

				// Delete existing record with the same pzInsKey before the INSERT
				String pzInsKey = null;
				if (columnList.indexOf("pzInsKey") == -1) {
					// After the comma split, every column except the first keeps a leading space,
					// so pzInsKey is looked up either with or without that space.
					pzInsKey = valueList.get(columnList.indexOf(" pzInsKey"));
				} else {
					pzInsKey = valueList.get(columnList.indexOf("pzInsKey"));
				}
				String deleteSql = "delete from " + statement.getString("tableName") + " where pzInsKey = ?";
				deleteStatement = connection.prepareStatement(deleteSql, null, DatabasePreparedStatementImpl.sSQLDelete, statement.getString("tableName"));
				deleteStatement.setString(1, pzInsKey);
				deleteStatement.executeUpdate();

				insertStatement.executeUpdate();

				// Commit after every insert statement
				connection.commit();
			}
		}
		catch (DatabaseException e)
		{
			 oLog.error("Failed to execute the defered sql ", e);
         
		}
		catch (SQLException sql)
		{
			 oLog.error("Failed to execute the defered sql ", sql);
			
		}
		catch (Exception ex)
		{
			 oLog.error("Failed to execute the defered sql ", ex);
         
		}
		finally
		{
			if (connection != null) {
				try {
					// Undo a delete whose insert did not complete; statements already committed stay.
					connection.rollback();
				} catch(SQLException se) {
					oLog.error( "Failed to rollback the transaction", se );
				}
				try {
					connection.setAutoCommit(true);
					db.getConnectionStore().returnConnection(connection, databaseName);
				} catch(SQLException se) {
					oLog.error( "Failed to return the connection", se );
				}
			}
		}
	}
}
