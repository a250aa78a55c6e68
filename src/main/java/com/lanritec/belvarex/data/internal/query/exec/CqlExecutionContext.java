/*
 * Connects the query engine to Cassandra by resolving a class name through the thread's database
 * into a mapped table, a driver session and native table metadata. It also translates between
 * property names and column names using the class definition's column map. Each result row becomes
 * a string-valued page appended to the result page's "pxResults" property. Messages for the user
 * reach the result page only when the context is not in query mode. Lookups that meet a missing
 * thread, class definition or mapping, or a DatabaseException, log the error where one is thrown
 * and return null instead of throwing.
 */
package com.lanritec.belvarex.data.internal.query.exec;

import com.datastax.driver.core.ColumnDefinitions;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.TableMetadata;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.data.internal.dictionary.ClassDefinitionImpl;
import com.lanritec.belvarex.data.internal.query.interfaces.ExecutionContext;
import com.lanritec.belvarex.data.internal.store.DataStoreTableInformation;
import com.lanritec.belvarex.data.internal.store.cassandra.CassandraConnection;
import com.lanritec.belvarex.data.internal.store.cassandra.CassandraTable;
import com.lanritec.belvarex.data.internal.store.cassandra.CassandraTableInformation;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Map;
import java.util.Objects;

public class CqlExecutionContext implements ExecutionContext {
    private static final String VERSION = ModuleVersion.register(
            "$Id$");
	private PRThread thread;
	private ClipboardProperty resultProperty;
	private ClipboardPage resultClipboardPage;
	final static LogHelper oLog = new LogHelper(CqlExecutionContext.class);
	/**
	 * When false, addMessage drops messages instead of adding them to the result page.
	 */
	private boolean isNotInQueryMode=true;
	
	public CqlExecutionContext(PRThread aThread, ClipboardPage resultPage, boolean notInQueryMode){
		thread = aThread;
		// The property is fetched once here, and every row page from processResult is appended to
		// it.
		resultProperty = resultPage.getProperty("pxResults");
		resultClipboardPage = resultPage;
		isNotInQueryMode= notInQueryMode;
	}

	private ClassDefinition getClassDefinition(String aPegaClassName){
		return thread!=null?thread.getDatabase().getClassDef(aPegaClassName):null;
	}
	
	/**
	 * Returns null when there is no thread, no class definition, or the table is not a
	 * CassandraTable. It also returns null when getTable throws, after logging the error.
	 */
	private CassandraTable getMappingTable(String aPegaClassName){
		ClassDefinition classDef = getClassDefinition(aPegaClassName);
		if(classDef!=null){
			try {
				DatabaseTable table = classDef.getTable();
				if(!(table instanceof CassandraTable)){
					return null;
				}
				return (CassandraTable)table;
			} catch (DatabaseException e) {
				oLog.error("Unable to retrive instance of CassandraTable", e);
			}
		}
		return null;
	}

	@Override
	public String getTableNameFromMapping(String aPegaClassName) {
		CassandraTable cassandraTable = getMappingTable(aPegaClassName);
		if(cassandraTable!=null){
			return cassandraTable.getSchemaName()+"."+cassandraTable.getTableName();
		}		
		return null;
	}
	
	/**
	 * Builds a page of type 'D' sized to the row's column count and stores each value's toString
	 * under its column name. Columns whose value is null are left out of the page, not stored as
	 * empty strings.
	 */
	private ClipboardPage intoClipboardPage(Row aRow) {
		ClipboardPage page = ClipboardPageFactoryImpl.acquire('D', aRow.getColumnDefinitions().size());
		for (ColumnDefinitions.Definition def : aRow.getColumnDefinitions()) {
			Object propertyValue = aRow.getObject(def.getName());
			if (propertyValue == null) {
				continue;
			}
			page.putString(def.getName(), propertyValue.toString());
		}

		return page;
	}

	@Override
	public void processResult(Row aRow) {
		StringMap resultPage = intoClipboardPage(aRow);
		resultProperty.add(resultPage);
	}

	/**
	 * Reverse lookup in the column map: returns the property whose mapped column equals
	 * tableColumnName, or null. If several properties map to the same column, the map's iteration
	 * order decides which one is returned.
	 */
	public String getPropertyName(String tableColumnName, String aPegaClassName) {
		if(thread!=null){
			ClassDefinitionImpl classDef = (ClassDefinitionImpl)thread.getDatabase().getClassDef(aPegaClassName);
			if(classDef!=null){
				Map<String, String> propMap = classDef.getColumnMap();
				if(propMap.containsValue(tableColumnName)){
					return getKeyByValue(propMap, tableColumnName).toString();
				}
			}
		}
		return null;		
	}
	
	@Override
	public String getColumnName(String tablePropertyName, String aPegaClassName) {
		if(thread!=null){
			ClassDefinitionImpl classDef = (ClassDefinitionImpl)thread.getDatabase().getClassDef(aPegaClassName);
			if(classDef!=null){
				// A mapping present in the map wins, even when its value is null, in which case
				// null is returned.
				Map propMap = classDef.getColumnMap();
				if(propMap.containsKey(tablePropertyName)){
					Object value = propMap.get(tablePropertyName);
					return value!=null?value.toString():null;
				}
				// With no mapping, the column name is derived by dropping a leading dot and
				// lowercasing. For example, ".CustomerID" gives "customerid". The derived name is
				// then stored in the map returned by getColumnMap under the property name.
				String nameByConvention = tablePropertyName;
				if(nameByConvention.startsWith(".")){
					nameByConvention = nameByConvention.substring(1);
				}
				nameByConvention = nameByConvention.toLowerCase();
				propMap.put(tablePropertyName, nameByConvention);
				return nameByConvention;
			}
		}
		return null;		
	}

	@Override
	public Session getSession(String aPegaClassName){
		ClassDefinitionImpl classDef = (ClassDefinitionImpl)thread.getDatabase().getClassDef(aPegaClassName);
		EngineDatabase engineDatabase = (EngineDatabase)thread.getDatabase();
		CassandraConnection conn = null;
		try {
			conn = (CassandraConnection)DatabaseImpl.getConnectionBroker().getDataStoreConnection(classDef.getDatabase(), engineDatabase.getThread(), false);			
			return conn.getSession();		
			
		} catch (DatabaseException e) {
			oLog.error("Unable to retrive instance of CassandraConnection", e);
		}
		return null;		
	}	
	
	@Override
	public TableMetadata getTableInfo(String aPegaClassName) {
		ClassDefinitionImpl classDef = (ClassDefinitionImpl)thread.getDatabase().getClassDef(aPegaClassName);
		EngineDatabase engineDatabase = (EngineDatabase)thread.getDatabase();
		try {
			DataStoreTableInformation dataStoreTableInformadtion = classDef.getDataStoreTableInfo(engineDatabase);
			if(!(dataStoreTableInformadtion instanceof CassandraTableInformation)){
				return null;
			}
			CassandraTableInformation cassandraTableInformation = (CassandraTableInformation)dataStoreTableInformadtion;
			return cassandraTableInformation.getNativeMetadata();
		} catch (DatabaseException e) {
			oLog.error("unable to retrieve instance of CassandraTableInformation", e);
		}
		return null;
	}
	
	/**
	 * Linear scan using Objects.equals, so a null value matches an entry whose value is null.
	 * Returns the first matching key in the map's iteration order, or null when nothing matches.
	 */
	public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
	    for (Map.Entry<T, E> entry : map.entrySet()) {
	        if (Objects.equals(value, entry.getValue())) {
	            return entry.getKey();
	        }
	    }
	    return null;
	}

	@Override
	public void addMessage(String message) {
		if(isNotInQueryMode){
			resultClipboardPage.addMessage(message);
		}		
	}
}
