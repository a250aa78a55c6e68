/*
 * Records schema changes as clipboard pages of the Log-System-Schema-* classes (and
 * Log-System-PropertyOptimization) and saves them through the current thread's database. One
 * instance exists per database name; it resolves the catalog and schema once, at construction, and
 * stamps them with version, operator, node and time onto every record. Before a new record with
 * pyLatest "1" is written, earlier latest records for the same table, column or index are set to
 * pyLatest "0", except when the change source is PRPC-Shipped. Pages are either saved and
 * committed at once (savePage) or saved deferred (savePageDeferred), in which case the caller's
 * commit flag or a later commit persists them. Maintenance methods rewrite database, schema and
 * catalog names on shipped records, or retire records from other versions, committing in batches
 * of 100.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.common.util.ColumnFormatter;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.IChangeLogExt;
import com.lanritec.belvarex.data.external.access.IDatabaseInformation;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.colpopulate.utils.ColPopulationUtils;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.schemageneration.ddl.ChangeLogConstants;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class for logging metadata to database.
 * <p>
 * IMPORTANT: All clipboard pages created via initMetaDataPage should always be saved via
 * savePageDeferred() or savePage() and not via db.save() or other APIs directly.
 * </p>
 */
public class ChangeLogImpl implements IChangeLogExt
{
	private static final String VERSION = ModuleVersion.register(
            "$Id: ChangeLogImpl.java 205211 2016-07-26 06:07:15Z devuser $");
    static final LogHelper oLog = new  LogHelper(ChangeLogImpl.class);

    /**
     * Schema Name for the Database this instance is associated with
     */
    private String schemaName;
    
    /**
     * Catalog Name for the Database this instance is associated with
     */    
    private String catalogName;
    
    
    /**
     * DatabaseName with which this instance is identified
     */
    private String dbName;
    
    /**
     * True when the catalog or schema lookup failed while this instance was built
     */
    private boolean namesUnresolved;
    
    /**
     * Map of {dbName:ChangeLogImpl}
     */
    private static Map<String, ChangeLogImpl> mInstances = new HashMap<>();
     
    
    
    
    /** 
     * Returns the instance for the base database of the connection manager.
     * 
     * @return a valid instance of ChangeLog
     */
    public static synchronized ChangeLogImpl getInstance()
    {
    	// Resolves the base database name through the shared connection manager and delegates to
    	// getInstance(String), so the result is the same cached instance a lookup by that name
    	// would return.
    	ConnectionManager cm = null;
    	try{
    	cm = DataProviderBridge.get().getConnectionManager();
    	}catch(DatabaseException dbe){
    		oLog.error(dbe);
    	}
        return getInstance(cm.getBaseDBName());
    }

    /**
     * Factory Method for getting an instance of ChangeLogImpl object. 
     *
     * @param aDbName databaseName
     * @return a valid instance of ChangeLog
     */
    public static synchronized ChangeLogImpl getInstance( String aDbName )
    {
        // One instance per database name. The catalog and schema names are looked up once, in the
        // constructor, and kept for the life of the process once the lookup succeeds.
        ChangeLogImpl instance = mInstances.get(aDbName);
        if (instance == null )
        {
            instance = new ChangeLogImpl(aDbName);
            // When the constructor's catalog/schema lookup failed, the instance is still returned
            // for this call but kept out of the map, so the next request for the same name builds
            // a fresh instance and retries the lookup.
            if (!instance.namesUnresolved)
            {
                mInstances.put(aDbName,instance);
            }
        }
        return instance;
    }

    
    /** 
     * Private Constructor. You must use factory getInstance() for creating ChangeLogImpl objects 
     * 
     * @param aDbName databaseName
     */
    private ChangeLogImpl( String aDbName )
    {
        dbName = aDbName;
        // Index 0 holds the catalog and index 1 the schema; after a failed lookup both are left
        // null and namesUnresolved is set, which keeps this instance out of the cache.
        String[] catalogAndSchemaName = getSchemaAndCatalogName(dbName);
        catalogName = catalogAndSchemaName[0];
        schemaName = catalogAndSchemaName[1];
    }

    
    /**
     * Log a table creation to pr_changelog.
     * 
     * @param tableName name of the created table
     * @param className class name bound to the table
     * @see #logCreateTable(String, String, String, Collection)
     */
    @Override
    public void logCreateTable( String tableName ,String className, String changeSource)
    {
        // Passes a null collection, so no pyClassesMapped entries are added to the table record.
        logCreateTable(tableName,className,changeSource,null);
    }

	/**
     * Log a table creation to pr_changelog. Database exceptions are logged and not rethrown.
	 * 
	 * @param tableName name of the created table
	 * @param className class name bound to the table
	 * @param classesMapped classes that are mapped to this table for PRPC Shipped Table instances
	 */
	@Override
	public void logCreateTable(String tableName ,String className, String changeSource, Collection<String> classesMapped) 
	{
		PRThread gThread = ThreadContainer.get();
		// Never assigned afterwards, so pySchemaXml is always written as null.
		String schemaXML = null;
		try
		{
			int dbType = getDatabaseType(dbName);
			// No logging for database types 8 and 9
        	if (dbType == 8 || dbType == 9)
        	{
        		return;
        	}
        	
        	// Retires the latest Log-System-Schema-Table records for this upper-cased table name
        	// in this database before the new one is written, so at most the new record stays
        	// latest; markPreviousEntryAsOld does nothing for a PRPC-Shipped source.
        	markPreviousEntryAsOld(gThread, "Log-System-Schema-Table", changeSource, tableName, null, null);
			
			// The page already carries version, change source, operation, node, operator, create
			// time and this instance's database, catalog and schema names when it comes back.
			ClipboardPage metaDataPage = initMetaDataPage(gThread,"Log-System-Schema-Table", ChangeLogConstants.operationType.CREATE_TABLE.toString(), null, changeSource);
			metaDataPage.putString("pyTableName", tableName.toUpperCase());
			// Holds the upper-cased table of the class's base class, or of its History- ancestor
			// for History- classes; it is "" when className is blank.
			metaDataPage.putString("pyClonedFrom", getClonedFromTable(gThread,className));
			metaDataPage.putString("pyLatest", "1");
			metaDataPage.putString("pySchemaXml", schemaXML);
            
            // Each mapped class becomes one entry of the pyClassesMapped list;
            // getOOTBTableClassMappings reads these back as a table-to-classes map.
            if (classesMapped != null)
            {
                ClipboardProperty classesMappedProp = metaDataPage.getProperty("pyClassesMapped");
                for (String classMapped : classesMapped)
                {
                    classesMappedProp.add(classMapped);
                }
            }
			// savePage commits immediately, so the table record is persisted before any column or
			// index details are gathered.
			savePage(metaDataPage, gThread);
			// Shipped tables get only the table record; for other sources the column and index
			// records are written either by a queued batch activity or synchronously below.
			if(!"PRPC-Shipped".equals(changeSource))	{
                ParameterPage pp = new ParameterPage();
                pp.putString("className", className);
                pp.putString("tableName",tableName);
                pp.putString("changeSource",changeSource);
                pp.putString("databaseName",dbName);
                pp.putString("catalogName",null);
				// The setting defaults to true, so unless it is turned off the work is queued as
				// activity pzLogColumnAndIndexDetails on Log-System-Schema-Table, with the
				// parameters built above.
				if (PREngineProvider.getExec().getSettings().getAsBoolean("database/enablebackgroundtablemetadatasave", true)) { 
					gThread.getRequestor().queueBatchActivity("Log-System-Schema-Table", "pzLogColumnAndIndexDetails", pp);
					oLog.debug("BatchActivity is queued to add column & index details for table :"+tableName);
				} else {
					// The synchronous path borrows its own connection through the four-argument
					// overload and commits the column and index records there.
					logEntireTableDetails(tableName,className, null, changeSource);
				}	
			}
		}
		catch(DatabaseException e){
			// Only DatabaseException is caught and logged; runtime exceptions still reach the
			// caller.
			oLog.error("Exception in logging metadata for schema change",e );
		}
	}

	/**
	 * Log a table deletion to pr_changelog.
	 * 
	 * @param tableName name of the dropped table
	 * @param changeSource Internal Indication of change source
	 */
	@Override
	public void logDropTable( String tableName, String changeSource )
	{
		PRThread gThread = ThreadContainer.get();
		String unqualifiedTableName = null;
		try
		{
			// Keeps only the part after the last dot, so "SCHEMA.PR_DATA" becomes "PR_DATA"; a
			// name without a dot is used as is.
			unqualifiedTableName = tableName.indexOf(".") != -1 ? tableName
					.substring(tableName.lastIndexOf(".") + 1) : tableName;
			// Order: retire the table record, write a DROP_COLUMN record per column, retire the
			// index records, then write the DROP_TABLE record; the column and index steps read
			// live database metadata, so they find entries only while the table still exists.
			markPreviousEntryAsOld(gThread, "Log-System-Schema-Table", changeSource, unqualifiedTableName, null, null);
			logDropColumn(unqualifiedTableName, changeSource);
			logDropIndex(unqualifiedTableName, changeSource);
			ClipboardPage metaDataPage = initMetaDataPage(gThread,"Log-System-Schema-Table", ChangeLogConstants.operationType.DROP_TABLE.toString(), null, changeSource);
			metaDataPage.putString("pyTableName", unqualifiedTableName.toUpperCase());
			metaDataPage.putString("pyLatest", "1");
			savePage(metaDataPage, gThread);

		}catch(DatabaseException e) {
            oLog.error("Exception in logging metadata for schema change",e );
        }
	}

	/**
	 * Retires the Log-System-Schema-Index records of every index the database currently reports
	 * for the table; the connection is borrowed here and returned in the finally block.
	 */
	private void logDropIndex(String unqualifiedTableName, String changeSource) throws DatabaseException
	{
		DatabaseConnectionImpl conn = null;
		oLog.debug("Invalidating CREATE INDEX entry in pr_changelog for table "+unqualifiedTableName);
		IPRThread gThread = (IPRThread) ThreadContainer.get();
		// These locals shadow the fields; catalogName stays null, so the index lookup is not
		// narrowed by catalog, while schemaName is taken from the database's default schema.
		String catalogName = null;
		String schemaName = null;
		String indexName 	= null;
		String tableName = unqualifiedTableName;
		DatabaseResultSet allIndexes = null;
		
		try
		{
			conn = (DatabaseConnectionImpl)DataProviderBridge.get().getConnectionManager().getConnection(dbName,gThread, false);
			final DatabaseInformation dbInfo = DataProviderBridge.get().getDatabaseInformationMap().get(dbName,conn, null);
			schemaName = ((IDatabaseInformation)dbInfo).getDefaultSchema();
			// The table name is brought to the case the database stores identifiers in, since
			// metadata lookups compare names as stored; with neither upper nor lower case storage
			// it stays unchanged.
			if (conn.getMetaData(null).storesUpperCaseIdentifiers())
            {
                tableName = tableName.toUpperCase();
            }
            else if (conn.getMetaData(null).storesLowerCaseIdentifiers())
            {
                tableName = tableName.toLowerCase();
            }
			

			// unique=false asks for all indexes rather than only unique ones; the result set is
			// closed in the finally block.
			allIndexes = conn.getMetaData((String)null).getIndexInfo(catalogName, schemaName,
                    tableName, false,false);			
			while(allIndexes.next())
			{
				// Column 6 is the index name in the JDBC getIndexInfo row layout.
				indexName = allIndexes.getString(6);
				// Index retirement matches on pyIndexName only, so the table name passed here does
				// not narrow the query.
				markPreviousEntryAsOld(gThread, "Log-System-Schema-Index", changeSource, tableName, null, indexName);
				oLog.debug("Invalidating  CREATE INDEX entryin pr_changelog "+indexName);

			}
		}
		catch (SQLException e){
			oLog.error(e); 
			// The SQLException is logged and rethrown as a DatabaseException with an empty
			// message; logDropTable catches and logs it.
			throw new DatabaseException(e, ""); 
		}
		finally
		{
			// The result set is closed before the connection is returned, and a failure to close
			// is only logged so the connection is still returned.
			if (allIndexes != null)
			{
				try
				{
					allIndexes.close();
				}
				catch (SQLException e)
				{
					oLog.error(e,"Error Closing result set");
				}
			}
			if (conn != null)
			{
                DataProviderBridge.get().getConnectionManager().returnConnection(conn);
			}
		}
		
	}

	/**
	 * Writes a DROP_COLUMN record for every column the database currently reports for the table,
	 * committing after each one.
	 */
	private void logDropColumn(String unqualifiedTableName, String changeSource) throws DatabaseException
	{
		DatabaseConnectionImpl conn = null;
		oLog.debug("Adding DROP COLUMN entry to pr_changelog for table "+unqualifiedTableName);
		IPRThread gThread = (IPRThread) ThreadContainer.get();
		String catalogName = null;
		String schemaName = null;
		String colName =null;
		String tableName = unqualifiedTableName;
	
		try
		{
			conn = (DatabaseConnectionImpl)DataProviderBridge.get().getConnectionManager().getConnection(dbName,gThread, false);
           
			final DatabaseInformation dbInfo = DataProviderBridge.get().getDatabaseInformationMap().get(dbName,conn, null);
			schemaName = ((IDatabaseInformation)dbInfo).getDefaultSchema();
			
			if (conn.getMetaData(null).storesUpperCaseIdentifiers())
            {
                tableName = tableName.toUpperCase();
            }
            else if (conn.getMetaData(null).storesLowerCaseIdentifiers())
            {
                tableName = tableName.toLowerCase();
            }
			// The generator is chosen from the database information, so column listing follows
			// that database's SQL dialect; "%" matches every column name.
			final SQLGenerator generator = SQLSelector.getSQLGenerator((DatabaseInformationImpl)dbInfo);
			List<Column> allColumns = generator.getColumnList(conn,
            		tableName,schemaName,catalogName,catalogName,"%");
			for(Column aColumn: allColumns)
			{
				colName = aColumn.getName();
				// The four-argument overload retires the column's latest record, writes the
				// DROP_COLUMN record deferred, and commits because commit is true.
				logDropColumn(tableName, colName, changeSource, true);
				oLog.debug("Adding DROP COLUMN entry to pr_changelog "+colName);
					

			}
		}
		catch (SQLException e)
		{
			oLog.error(e); 
			throw new DatabaseException(e, ""); 
		}
		finally
		{
			if (conn != null)
			{
                DataProviderBridge.get().getConnectionManager().returnConnection(conn);
			}
		}
	}

	//	 mark previous entry as old and make a column entry.
	/**
	 * Log a column addition for a given table and class in pr_changelog
	 * 
	 * @param tableName name of table to which column is added
	 * @param columnName column name
	 * @param className class name to which the table is linked to
	 * @param changeSource Internal Indication of change source
	 * @throws DatabaseException
	 */
	@Override
	public void logAddColumn(String tableName, String columnName, String className, String changeSource) throws DatabaseException
	{
	    // Commits by default; use the five-argument overload with commit=false to batch several
	    // column records into one commit.
	    logAddColumn(tableName, columnName, className, changeSource, true);
	}
	
	/**
	 * Log a column addition for a given table and class in pr_changelog
	 * 
	 * @param tableName name of table to which column is added
	 * @param columnName column name
	 * @param className class name to which the table is linked to
	 * @param changeSource Internal Indication of change source
	 * @param commit Whether to commit the changes.
	 * @throws DatabaseException
	 */
	@Override
	public void logAddColumn(String tableName, String columnName, String className, String changeSource, boolean commit ) throws DatabaseException
	{
	    PRThread gThread = ThreadContainer.get();
	    try {
	        // isNewTableEntity is false here, so pyIsNewTable is false; the private overload logs
	        // DatabaseException itself, and the finally block commits even if something else is
	        // thrown.
	        logAddColumn(tableName, columnName, className, changeSource, false, gThread);
	    }
	    finally {
	        if (commit) {
	            gThread.getDatabase().commit();
	        }
	    }
	}

	//mark previous entry as old and make a column entry.
    /**
     * Log a column modification for a given table and class in pr_changelog
     * 
     * @param tableName name of table whose column is modified
     * @param columnName column name
     * @param className class name to which the table is linked to
     * @param changeSource Internal Indication of change source
     */
	@Override
	public void logModifyColumn(String tableName, String columnName, String className, String changeSource) 
	{
		PRThread gThread = ThreadContainer.get();
		try
		{
			// Retires the column's latest record, then writes a MODIFY_COLUMN record with a
			// deferred save; nothing is committed here, so the caller's later commit persists
			// both.
			markPreviousEntryAsOld(gThread, "Log-System-Schema-Column", changeSource, tableName, columnName, null);
			logColumnMetaData(gThread, tableName, columnName, className, ChangeLogConstants.operationType.MODIFY_COLUMN.toString(), changeSource, false);
		}
		catch(DatabaseException e) {
            oLog.error("Exception in logging metadata for schema change",e );
        }
	}

	/**
     * Log a column change with the given operation for a given table and class in pr_changelog
     * 
     * @param tableName name of table whose column is changed
     * @param columnName column name
     * @param className class name to which the table is linked to
     * @param operationType ChangeLogConstants.operationType enum string value
     * @param changeSource Internal Indication of change source
     * @param isCommit truth value indicating whether to commit the transaction or not
     */
	@Override
	public void logModifyColumn(String tableName, String columnName, String className, String operationType, String changeSource, boolean isCommit) 
	{
		PRThread gThread = ThreadContainer.get();
		try
		{
			// Unlike the four-argument overload, no earlier record is retired, so a previous
			// latest entry for the column keeps pyLatest "1" next to the new one.
			logColumnMetaData(gThread, tableName, columnName, className, operationType, changeSource, false);
		}
		catch(DatabaseException e)
		{
			oLog.error("Exception in logging for column size increment",e );
		}
		finally
		{
			// The commit runs in finally, so it happens even after a logging failure; commit
			// errors are only logged.
			if(isCommit)
			{
				try{
					gThread.getDatabase().commit();
				}
				catch(DatabaseException e)
				{
					oLog.error("Exception in logging for column size increment while saving",e );
				}
			}
		}
	}

	/**
     * Log a column deletion for a given table and class in pr_changelog
     * 
     * @param tableName name of table from which column is dropped
     * @param columnName column name
     * @param changeSource Internal Indication of change source
     * @param commit Whether the changes should be commmited
     * @throws DatabaseException
     */
    public void logDropColumn(String tableName, String columnName,  String changeSource, boolean commit) throws DatabaseException
    {
        PRThread gThread = ThreadContainer.get();
        try {
            // The three-argument overload catches DatabaseException itself, so the commit in
            // finally runs in both the success and failure case.
            logDropColumn(tableName, columnName, changeSource);
        }
        finally {
            if (commit) {
                gThread.getDatabase().commit();
            }
        }
    }

    /**
     * Log a column deletion for a given table and class in pr_changelog
     * 
     * @param tableName name of table to which column is dropped
     * @param columnName column name
     * @param changeSource Internal Indication of change source
     */
	@Override
	public void logDropColumn(String tableName, String columnName,  String changeSource) 
	{
		PRThread gThread = ThreadContainer.get();
		// Same qualifier stripping as logDropTable: "SCHEMA.PR_DATA" becomes "PR_DATA", and both
		// the retire query and the new record use that name.
		final String unqualifiedTableName = tableName.indexOf(".") != -1 ? tableName
				.substring(tableName.lastIndexOf(".") + 1) : tableName;
		try {
			markPreviousEntryAsOld(gThread, "Log-System-Schema-Column",
					changeSource, unqualifiedTableName, columnName, null);
			// className is null, so the DROP_COLUMN record is not tied to a class; the save is
			// deferred and left to the caller's commit.
			logColumnMetaData(gThread, unqualifiedTableName, columnName, null, ChangeLogConstants.operationType.DROP_COLUMN.toString(), changeSource, false);
		} catch(DatabaseException e) {
            oLog.error("Exception in logging metadata for schema change",e );
        }
	}

	/** 
	 * Log into database the creation of an index on given table and set of columns
	 * 
	 * @param  tableName Name of the table on which index is created
	 * @param  aColumnNames List containing name of the columns in index
	 * @param  changeSource Internal Indication of change source
	 * @param  indexName name of the index , if it is known
	 */
	@Override
	public void logCreateIndex(String tableName, List<String>  aColumnNames,String indexName, String changeSource)
	{
		PRThread gThread = ThreadContainer.get();
        // Earlier index records are not retired and the save is deferred, so the CREATE_INDEX
        // record persists only on a later commit on the thread's database.
        logIndexChangeOperation(tableName, aColumnNames, indexName,changeSource,false,gThread,ChangeLogConstants.operationType.CREATE_INDEX.toString(), false);
	}
	

	 /**
    * log the property optimization information into pr_changelog table
    * 
    * This method call does an initial save and then a db.commit
    * 
    * @param className  Name of the class in which the property defined
    * @param PropertyName  name of the property
    * @param optimizedContext Name of class for which the property is optimized , as per user selection
    * @param changeSource
    */
    @Override
    public void logPropertyOptimization(String className, String PropertyName, String optimizedContext, String changeSource)
    {
        PRThread gThread = ThreadContainer.get();
        String propClassName = null;
        try
        {
	        // A context containing "(" makes className itself the property's class; otherwise the
	        // class that defines the property is found by walking className and its ancestors.
	        if(optimizedContext.contains("("))
	            propClassName = className;
	        else
	            propClassName = traverseAndGetPropertyClass(PropertyName, className, gThread);
	
	        // The lock named "className-PropertyName" is held across reading, updating and saving
	        // the metadata page, and the finally block always tries to release it, ignoring any
	        // error from the release.
	        ColPopulationUtils.acquireLock(gThread, className + "-" + PropertyName);
	        // Returns the stored Log-System-PropertyOptimization record for the property and
	        // class, or a new RE_POPULATION page when none exists.
	        ClipboardPage metadataPg = getMetadataPage(PropertyName, propClassName, gThread, changeSource);
	
	        if(metadataPg == null)
	        {
	            throw new PRRuntimeException("The optimized context for the Property " + propClassName + ":" + PropertyName +" could not be updated ");
	        }
	
	        // Appends the context only if it is not yet listed, then marks the record latest and
	        // commits it through savePage.
	        addToPyOptListIfNotAdded(optimizedContext, metadataPg);
	        ClipboardProperty pyLatest = metadataPg.getProperty("pyLatest");
	        pyLatest.setValue("1");
	        savePage(metadataPg, gThread);
	    }
        catch(DatabaseException e)
        {
            // Database failures surface to the caller as PRRuntimeException with the property name
            // in the message.
            throw new PRRuntimeException("The optimized context for the Property " + PropertyName +" could not be updated.",e); 
        }
        finally
        {
	        try
            {
                ColPopulationUtils.releaseLock(gThread, className + "-" + PropertyName);
            }
	        catch(Exception e){}   	
        }
        
    }

	/**
	 * Linear scan with exact, case-sensitive comparison: with list [A, B], adding "B" leaves it
	 * unchanged and adding "C" gives [A, B, C].
	 */
	private void addToPyOptListIfNotAdded(String optimizedContext, ClipboardPage metadataPg)
	{
		ClipboardProperty optimizedPropertyContext = metadataPg.getProperty("pyOptForClassList");
    	Iterator iterator = optimizedPropertyContext.iterator();
    	boolean alreadyOptimized = false;
    	while (iterator.hasNext()) 
    	{
			ClipboardProperty type = (ClipboardProperty) iterator.next();
			if(type.getStringValue().equals(optimizedContext))
			{
				alreadyOptimized = true;
				break;
			}
		}
    	if(!alreadyOptimized)
    	{    		
    		optimizedPropertyContext.add(optimizedContext);
    	}
	}

    /**
     * Log all columns and, unless the change source is import, all indexes of a table
     * in pr_changelog using the given connection.
     * 
     * @param aTableName
     * @param aClassName
     * @param aCatalogName
     * @param changeSource1
     * @param aConn
     */
	@Override
	public void logEntireTableDetails(String aTableName, String aClassName, String aCatalogName, String changeSource1, DatabaseConnection aConn) 
	{
		// The connection belongs to the caller and is not returned here; all exceptions are logged
		// and not rethrown, so a failure part way leaves the records already committed in place.
		IPRThread gThread = (IPRThread) ThreadContainer.get();

		try
		{
			DatabaseConnectionImpl conn = (DatabaseConnectionImpl)aConn;
           
			final DatabaseInformation dbInfo = DataProviderBridge.get().getDatabaseInformationMap().get(dbName,conn, null);
			// Local schemaName shadows the field; it is the database's current default schema, not
			// the one cached at construction.
			String schemaName = ((IDatabaseInformation)dbInfo).getDefaultSchema();
			Map<String, List<IndexInfo>> indexes = null;
			Set<String> indexNameSet = null;
			List<IndexInfo> indexInfos = null; 
			oLog.debug("Values used for GetColumns API: CatalogName:"+aCatalogName+",Schema :"+schemaName+",Table Name: "+aTableName);
			try
			{
			// Case normalisation as in logDropIndex, but with the class name passed to
			// getMetaData.
			if (conn.getMetaData(aClassName).storesUpperCaseIdentifiers())
            {
                aTableName = aTableName.toUpperCase();
            }
            else if (conn.getMetaData(aClassName).storesLowerCaseIdentifiers())
            {
                aTableName = aTableName.toLowerCase();
            }
			final SQLGenerator generator = SQLSelector.getSQLGenerator((DatabaseInformationImpl)dbInfo);
			List<Column> allColumns = generator.getColumnList(conn,
            		aTableName,schemaName,null,null,"%");
			// Each column gets an ADD_COLUMN record with pyIsNewTable true, retiring its previous
			// latest record unless the source is PRPC-Shipped; the saves are deferred and
			// committed once after the loop.
			for(Column aColumn : allColumns)
            {
				logAddColumn(aTableName,aColumn.getName(),aClassName,changeSource1, true, gThread);
				oLog.debug("Column '"+aColumn.getName()+"' info from Table '"+aTableName+"' add to pr_changelog table.");
            }
             gThread.getDatabase().commit();
           }
			catch (SQLException e)
            {
				// A failure while reading columns is only logged, and the index step below still
				// runs.
				oLog.error("Exception when retrieving column information",e);
            }
			// Imported tables: skip index logging
			if(ChangeLogConstants.changeSource.IMPORT.getValue().equals(changeSource1))
				return;
			//Index Information
			DatabaseSchemaGenerator databaseSchemaGenerator = new DatabaseSchemaGeneratorImpl((DatabaseImpl)gThread.getDatabase());
			// Returns index name to the list of its IndexInfo columns; unlike the column lookup
			// this passes the connection's catalog.
			indexes = databaseSchemaGenerator.getIndexInformationForTable(aTableName,dbName,conn.getCatalog() ,schemaName, conn);
			// Names ending in _PK or _pk are skipped, and names repeated in another case are
			// logged once: with "idx_a" and "IDX_A", whichever comes first from the key set is
			// logged.
			indexNameSet = indexes.keySet();
			List<String> noDupIdexNames = new ArrayList<>();
			for (String indexName : indexNameSet)
            {
				//skip PKs
				if((indexName!=null && (indexName.endsWith("_PK") || indexName.endsWith("_pk")))|| noDupIdexNames.contains(indexName.toUpperCase()))
					continue;
				noDupIdexNames.add(indexName.toUpperCase());
				indexInfos = indexes.get(indexName); 
				// Each index retires its previous latest records (matched by index name) and
				// writes a CREATE_INDEX record with pyIsNewTable true, saved deferred until the
				// commit below.
				logIndexChangeOperation(aTableName, indexInfos, indexName,changeSource1,true,gThread,ChangeLogConstants.operationType.CREATE_INDEX.toString(), true);
				if(oLog.isDebugEnabled())
				{
					oLog.debug("Index '"+indexName+"' defined on columns :");
					for(IndexInfo ii: indexInfos)
						oLog.debug(ii+",");
                }
			}
			// Persists the deferred index records in one commit.
			gThread.getDatabase().commit();

		}catch(Exception e)
		{
			oLog.error("Exception in logging entire table details",e);
		}

	
	}

    /**
     * Passes true for both flags: only shipped records of the current version are rewritten, and
     * shipped latest records of other versions are retired.
     */
    @Override
    public void updateShippedMetadata() {
        IPRThread gThread = (IPRThread) ThreadContainer.get();
        updateSchemaDetails(true, gThread);
    }
    
	@Override
	public void syncSchemaDetailsWithPRBase() {
		IPRThread gThread = (IPRThread) ThreadContainer.get();
        
    	// False here, so a sync only rewrites names on current-version records and never retires
    	// older shipped ones.
    	boolean markOldIfUpdate = false;
        try {
        	// Update PegaDATA metadata
			ChangeLogImpl logger = ChangeLogImpl.getInstance("PegaDATA");
			// Checks PegaDATA through @baseclass and BelvaRex through Rule-Obj-Class. An update
			// runs only when the stored schema or catalog differs from the current one. Each
			// database is handled on its own, so a failure in one does not stop the other.
			if(logger.isUpdateRequiredForClass("@baseclass", getPRPCVersion())){
	        	logger.updateSchemaDetails(true, markOldIfUpdate, gThread);
			}
		} catch (DatabaseException e) {
			oLog.error("Error synchronizing shipped meta data instances for PegaDATA", e);
		}
        
		try {
			// Update BelvaRex metadata
			ChangeLogImpl logger = ChangeLogImpl.getInstance("BelvaRex");
			if(logger.isUpdateRequiredForClass("Rule-Obj-Class", getPRPCVersion())){
	        	logger.updateSchemaDetails(true, markOldIfUpdate, gThread);
			}
		}catch (DatabaseException e) {
			oLog.error("Error synchronizing shipped meta data instances for BelvaRex", e);
		}
	}

	/**
	 * Finds the database the class is stored in, reads the newest CREATE_TABLE record of the
	 * class's table through that database's instance, and compares it with this instance's schema
	 * and catalog; version appears only in the error message.
	 */
	protected boolean isUpdateRequiredForClass(String className, String version) throws DatabaseException{
		boolean updateRequired = false;
		IPRThread gThread = (IPRThread) ThreadContainer.get();
		String databaseName = gThread.getDatabase().getClassDef(className).getDatabase();
		ChangeLogImpl changeLog = ChangeLogImpl.getInstance(databaseName);
		String tableName = null;
		ClipboardPage tablePage = null;
		tableName = gThread.getDatabase().getClassDef(className).getTableName(gThread.getPublicAPI()).toUpperCase();
		tablePage = changeLog.getTableLogInstance(gThread, tableName);
		if(tablePage != null){
			updateRequired = hasDifferentSchemaOrCatalog(tablePage);
		}else{
			// A missing table record is an error rather than "no update needed", so
			// syncSchemaDetailsWithPRBase logs it and skips that database.
			throw new DatabaseException("Could not retrieve Log-Schema-Metadata page for table " + tableName +
					" mapped to class " + className + " in version " + version + " in database " + databaseName);
		}
		return updateRequired;
	}

	/**
	 * Compares a stored table record with the schema and catalog cached in this instance.
	 */
	protected boolean hasDifferentSchemaOrCatalog(ClipboardPage tblPage) {
		if (tblPage == null){
			throw new IllegalArgumentException("tblPage cannot be null");
		}
		String lschemaName = tblPage.getString("pySchemaName");
		String lcatalogName = tblPage.getString("pyCatalogName");
		// && binds tighter than ||, so the result is true when the stored schema differs, or when
		// the stored catalog is non-empty and differs: stored ("A", "") against current ("A", "X")
		// gives false, stored ("A", "Y") against ("A", "X") gives true.
		return  !(lschemaName.equals(schemaName)) || !(lcatalogName.equals("")) && !(lcatalogName.equals(catalogName));
	}

	@Override
	public void updateSchemaMetadataForImport(PRThread aThread){
		ClipboardProperty results = null;
		// The list page receives the query results under pxResults, one page per distinct table
		// name.
		ClipboardPage listPage = aThread.createPage("Code-Pega-List", "");
		listPage.putString("pyClassName", "Log-System-Schema-Table");
		// Selects tables created by an import whose CREATE_TABLE record has no pyClonedFrom value
		// yet.
		String query = "select distinct pyTableName as \"pyTableName\" from {CLASS:Log-System-Schema-Table} where "
						+ "pyChangeSource='"+ChangeLogConstants.changeSource.IMPORT.toString()
						+"' and pyoperation='"+ChangeLogConstants.operationType.CREATE_TABLE.toString()
						+"' and pyClonedFrom is NULL";
		try{
				aThread.getDatabase().executeRDB(query,listPage );
				results = listPage.getProperty("pxResults");
				String tableName = null;
				if (results != null)
				{
					ClipboardProperty prop=null;
					ClipboardPage page = null;
					Iterator itr = results.iterator();
					List tables = null;
					ClassDefinition cd = null;
					while (itr.hasNext())
					{
						prop = (ClipboardProperty) itr.next();
						page = prop.getPageValue();
						tableName = page.getString("pyTableName");
						// Only the first class mapped to the table in this database is used to
						// work out pyClonedFrom; tables with no mapped class are left unchanged.
						tables = (ArrayList) aThread.getDatabase().getClassesInTable(dbName,null,null,tableName);
						if(tables!=null && tables.size()>0)
						{
							cd = (ClassDefinition) tables.get(0);
							// Recomputes pyClonedFrom from the class and stores it on the table's
							// newest CREATE_TABLE record with an immediate commit.
							updateClonedFromTable(page.getString("pyTableName"), cd.getName(), aThread);
						}
						//reload & update pyClonedFrom				
					}	
				}
		}catch(DatabaseException e)
		{
			oLog.error("Exception in updating schema metadata for Import",e); 
		}
	}
	
	/**
	  * Log in pr_changelog all columns and indexes of the table.
	 @param aTableName 		Name of the table to log
	 @param aClassName      Name of the class to which the table is bound 
	 @param aCatalogName 	Catalog Name to which table belongs
	 @param changeSource 	Internal indicator and API specific string
	 */
	@Override
	public void logEntireTableDetails(String aTableName, String aClassName, String aCatalogName, String changeSource) throws DatabaseException
	{
		// Borrows a connection for this database, delegates to the five-argument overload, and
		// returns the connection in finally; database types 8 and 9 return before any connection
		// is taken.
		IPRThread gThread = (IPRThread) ThreadContainer.get();
		 DatabaseConnection conn = null;
		try
		{
			// No logging for database types 8 and 9
			int dbType = getDatabaseType(dbName);
        	if (dbType == 8 || dbType == 9)
        	{
        		return;
        	}
		
        	conn = DataProviderBridge.get().getConnectionManager().getConnection(dbName,gThread, false);
           
			logEntireTableDetails(aTableName, aClassName, aCatalogName,changeSource, conn);

		} catch (DatabaseException e){
			// Errors are logged here, so despite the throws clause callers do not see a
			// DatabaseException from this method.
			oLog.error("Exception in logEntireTable",e);
		}finally
		{
			if (conn != null)
			{
                DataProviderBridge.get().getConnectionManager().returnConnection(conn);
			}
		}	
	}
	
	/**
	 * Maps each table name from this database's latest PRPC-Shipped table records to the set of
	 * classes in its pyClassesMapped list.
	 */
	public Map<String, Set<String>> getOOTBTableClassMappings(PRThread aThread) throws DatabaseException
	{
		ClipboardPage logSearchPage = createSearchPage(aThread, "Log-System-Schema-Table");

		ClipboardProperty preparedValues =  logSearchPage.getProperty("pyPreparedValues");
		StringBuilder listQuery = new StringBuilder();
		// Placeholders 1 to 4 refer to the prepared values added below in that order: record
		// class, change source, latest flag and database name.
		listQuery.append(" select * from {class:").append("Log-System-Schema-Table").append("} where pxObjClass = {SearchPage.pyPreparedValues(1)}");
		listQuery.append(" and pyChangeSource={SearchPage.pyPreparedValues(2)}");
		listQuery.append(" and pyLatest={SearchPage.pyPreparedValues(3)}");
		listQuery.append(" and pyDatabaseName={SearchPage.pyPreparedValues(4)}");
		preparedValues.add("Log-System-Schema-Table");
		preparedValues.add("PRPC-Shipped");
		preparedValues.add("1");
		preparedValues.add(dbName);
		aThread.getDatabase().executeRDB(listQuery.toString(), logSearchPage);

		ClipboardProperty pxResultsPG = logSearchPage.getProperty("pxResults");
		Map<String, Set<String>> classesMapped = new HashMap<>(); //tablename - classes mapped 
		
		// An absent result list counts as zero rows; the clipboard list is indexed from 1.
		int instancesSize = (pxResultsPG== null)? 0 : pxResultsPG.size();
		ClipboardPage changeLogPage = null;
		String tableName = null;
		for (int index = 1; index <= instancesSize; index++) 
		{
			changeLogPage = pxResultsPG.getPageValue(index);
			tableName = (changeLogPage.getProperty("pyTableName")).getStringValue();
			// A record without pyClassesMapped maps its table to null rather than to an empty set;
			// if two records name the same table, the later one replaces the earlier.
			ClipboardProperty clssMapsProp = changeLogPage.getIfPresent("pyClassesMapped");
			Set<String> classes = null;
			if(clssMapsProp != null)
			{
			    classes = new HashSet<>();
			    Iterator iter = clssMapsProp.iterator();
			    while(iter.hasNext())
			    {
			        classes.add(((ClipboardProperty)iter.next()).getStringValue());
			    }
			}
			classesMapped.put(tableName, classes);
		}
		return classesMapped;
	}
	
	protected void updateSchemaDetails(boolean onlyShipped, IPRThread aThread) {
	    // The same flag drives both the shipped-only filter and the retiring of older shipped
	    // records.
	    updateSchemaDetails(onlyShipped, onlyShipped, aThread);
	}
	
	protected void updateSchemaDetails(boolean aOnlyShipped, boolean aMarkPreviousEntriesAsOld, IPRThread aThread) {
	    
	    // Table, column and index records are handled in that order; for each class the
	    // current-version rewrite runs before older shipped records are retired.
	    final String[] classes = new String[]{"Log-System-Schema-Table", "Log-System-Schema-Column", "Log-System-Schema-Index"};
	    String version = getPRPCVersion();
	    for(String className : classes) {
	        updateSchemaDetails(className, version, aThread, aOnlyShipped);
	        if(aMarkPreviousEntriesAsOld) {
	            markPreviousShippedEntriesAsOld(className, version, aThread);
	        }
	    }
	}
	
	/**
	 * Sets pyLatest to 0 on latest PRPC-Shipped records of the class whose pyVersion is not like
	 * the given version, committing every 100 saves and once at the end.
	 */
	private void markPreviousShippedEntriesAsOld(String aClassName, String aVersion, IPRThread aThread) {

	    final ClipboardPage criteriaPg = aThread.createPage("Code-Pega-List", null);
	    criteriaPg.putString("pyObjClass", aClassName);
	    criteriaPg.putString("pyMaxRecords", "0");
	    addListCondition("pyChangeSource", "=", "PRPC-Shipped", criteriaPg);
	    addListCondition("pyVersion", "notLike", aVersion, criteriaPg);
	    addListCondition("pyLatest", "=", "1", criteriaPg);
        try {
            // A failed list is only logged; the loop then processes whatever pxResults holds.
            aThread.getDatabase().list(criteriaPg, false);
        } catch(DatabaseException e) {
            oLog.error("DatabaseException while retrieving the previous PRPC Shipped metadata instances",e);
        }
        
        final PegaDatabase db = (PegaDatabase) aThread.getDatabase();
        final ClipboardProperty results = criteriaPg.getProperty("pxResults");
        oLog.infoForced("Invalidating PRPC Shipped metadata: Processing " + results.size() + " instances of class " + aClassName + " for schema " + schemaName);
        for(int i = 1; i <= results.size(); i++) {
            final ClipboardPage page = results.getPageValue(i);
            page.getProperty("pyLatest").setValue(0);
            try {
                db.saveDeferred(page, false, false);
                // Batches commits: for 250 records, commits follow saves 100 and 200, and the
                // final commit below persists the last 50; a failing page is logged and skipped.
                if(i % 100 == 0) {
                    db.commit();
                }
            } catch(Exception e) { 
                oLog.error("DatabaseException during update of PRPC Shipped metadata instances",e);
            }
        }
        
        try {
            db.commit();
        } catch (DatabaseException e) {
            oLog.error("DatabaseException during update of PRPC Shipped metadata instances",e);
        }
	}

	/**
	 * Rewrites database, schema and catalog names on every record of the class for this version
	 * and database, limited to PRPC-Shipped records when onlyShipped is set.
	 */
	private void updateSchemaDetails(String className, String version, IPRThread gThread, boolean onlyShipped) {
	    
	    final ClipboardPage criteriaPg = gThread.createPage("Code-Pega-List", null);
	    criteriaPg.putString("pyObjClass", className);
	    criteriaPg.putString("pyMaxRecords", "0");
	    if(onlyShipped) {
	        addListCondition("pyChangeSource", "=", "PRPC-Shipped", criteriaPg);
	    }
	    addListCondition("pyVersion", "=", version, criteriaPg);
	    addListCondition("pyDatabaseName", "=", dbName, criteriaPg);
	    try {
            gThread.getDatabase().list(criteriaPg, false);
        } catch(DatabaseException e) {
            oLog.error("DatabaseException while retrieving the PRPC Shipped metadata instances",e);
            // Unlike the retire pass, a failed list stops here, so no records are touched.
            return;
        }

	    final PegaDatabase db = (PegaDatabase) gThread.getDatabase();
        final ClipboardProperty results = criteriaPg.getProperty("pxResults");
	    oLog.infoForced("Updating PRPC Shipped metadata: Processing " + results.size() + " instances of class " + className + " for schema " + schemaName);
        for(int i = 1; i <= results.size(); i++) {
            final ClipboardPage page = results.getPageValue(i);
            // Values come from this instance's cached fields, so the records take on the schema
            // and catalog resolved when this instance was built.
            page.getProperty("pyDatabaseName").setValue(dbName);
            page.getProperty("pySchemaName").setValue(schemaName);
            page.getProperty("pyCatalogName").setValue(catalogName);
            try {
                db.saveDeferred(page, false, false);
                // Same batching as the retire pass: a commit every 100 saved pages plus a final
                // commit for the remainder.
                if(i % 100 == 0) {
                    db.commit();
                }
            } catch(Exception e) {
                oLog.error("DatabaseException during update of PRPC Shipped metadata instances",e);
            }
        }
        
        try {
            db.commit();
        } catch (DatabaseException e) {
            oLog.error("DatabaseException during update of PRPC Shipped metadata instances",e);
        }
	}
	
	/**
	 * Initialize a new page for log system schema meta data
	 *
	 * @param aThread PRThread to use
	 * @param pageClass Name of passed metadata log class
	 * @param aClassName Name of the class associated with table.
	 * @return a ClipboardPage with populated fields
	 * @throws DatabaseException
	 */
	private ClipboardPage initMetaDataPage(PRThread aThread,String pageClass, String operation, String aClassName, String changeSource ) throws DatabaseException
	{
        // Every log record is built here, so each one carries the common fields and this
        // instance's database, catalog and schema names; save the result only through savePage or
        // savePageDeferred.
        ClipboardPage metaPage = aThread.createPage(pageClass, "");
        metaPage = fillWithCommonMetaData(metaPage, aThread, operation,changeSource);
		addSchemaDetails(metaPage,aThread, aClassName);
		return metaPage;
	}

	private ClipboardPage fillWithCommonMetaData(ClipboardPage aMetaPage, PRThread aThread, String aOperation, String changeSource)
	{
	    ClipboardPage metaDataPg = aMetaPage;
        ClipboardPage requestorPage = null;
        // Node id comes from the node page and the operator from the requestor page of the given
        // thread.
        String nodeId = (aThread.getNodePage()).getString("pxSystemNodeID");
        requestorPage = aThread.getRequestorPage();
        String opId = requestorPage.getString("pxUserIdentifier");
        String version = getPRPCVersion(); 
        metaDataPg.putString("pyVersion", version );
        metaDataPg.putString("pyChangeSource", changeSource);
        metaDataPg.putString("pyOperation", aOperation);
        metaDataPg.putString("pxCreateSystemID", nodeId);
        // Shipped records are attributed to "SYSTEM" instead of the current user.
        if(!"PRPC-Shipped".equals(changeSource))
        {
            metaDataPg.putString("pxCreateOperator", opId);            
        }
        else
        {
            metaDataPg.putString("pxCreateOperator", "SYSTEM");
        }
        metaDataPg.getProperty("pxCreateDateTime").setValue(new Date());
        return metaDataPg;
	}

	/**
	 * Obtain version as aggregate of major, minor and code build
	 *
	 * @return string representation of version as 'major.minor codeBuild'
	 */
	private String getPRPCVersion()
	{
	    // Joins major and minor with a dot and the code build after a space: major 7, minor 2 and
	    // build "B12" give "7.2 B12"; update queries match pyVersion against this exact string.
	    String version =    BuildInfo.getMajorVersion()
	                        + "." + BuildInfo.getMinorVersion();
	    String codeBuild = BuildInfo.getCodeBuild();
	    version = version + " " + codeBuild;
	    return version;
	}
	
	private void addSchemaDetails(ClipboardPage aPage, PRThread aThread, String aClassName) throws DatabaseException
	{
		// These are the values cached at construction; on an instance whose lookup failed they are
		// null.
		aPage.putString("pyDatabaseName", dbName);
		aPage.putString("pyCatalogName", catalogName);
		aPage.putString("pySchemaName", schemaName);
	}

	private void savePage(ClipboardPage aPage, PRThread aThread) throws DatabaseException
	{
        // Locks the page, saves it and commits at once; use this when the record must be persisted
        // before the method returns.
        aThread.getDatabase().getLockManager().lock(aPage, true);        
        aThread.getDatabase().save(aPage, false, false);	    
        aThread.getDatabase().commit();
	}
	
	private void savePageDeferred(ClipboardPage aPage, PRThread aThread) throws DatabaseException
    {
        // Locks and saves without committing; the record persists only when a later commit runs on
        // the same thread's database.
        aThread.getDatabase().getLockManager().lock(aPage, true);        
        aThread.getDatabase().saveDeferred(aPage, false, false);       
    }

	private ClipboardPage getMetadataPage(String aPropName, String aClassName, PRThread gThread, String changeSource) throws DatabaseException 
	{
		ClipboardPage metaDataPg = null;
		StringMap keys = new HashStringMap();
        keys.put("pyPropClassName", aClassName);
        keys.put("pyPropertyName", aPropName);
        keys.put("pxObjClass","Log-System-PropertyOptimization");
        // Looks up the existing record by its property class and property name keys.
        metaDataPg = gThread.getDatabase().open(keys, false);
        if(metaDataPg == null) 
		{
			// A new page carries the common fields with operation RE_POPULATION; it is written
			// only when the caller saves it.
			metaDataPg = gThread.createPage("Log-System-PropertyOptimization", "");
            metaDataPg = fillWithCommonMetaData(metaDataPg, gThread, ChangeLogConstants.operationType.RE_POPULATION.toString(), changeSource);
			metaDataPg.putString("pyPropertyName", aPropName);
			metaDataPg.putString("pyPropClassName", aClassName);
			return metaDataPg;
		}
		return metaDataPg;     
	}

	/**
	 * Returns the first class, starting at className and then along its ancestors, that has a
	 * Rule-Obj-Property instance for propName; if none has one, the last class tried is returned.
	 */
	private String traverseAndGetPropertyClass(String propName, String className, PRThread gThread) throws DatabaseException
	{
		String query = null;
		String tempClassName = className;
		String propInsName = null;
		ClipboardPage listPage = null;
		int resultCnt = -1;
		
		ClassDefinition cd = gThread.getDatabase().getClassDef(className);
		Iterator<EngineClassDefinition.I> parentIterator = null;
		if (null == cd) {
            // A class without a definition stops the search here, before any query runs.
            throw new BadClassDefinitionException(className,"Failed to find class while logging Property Optimization.");
		}
		parentIterator = cd.getAncestorIter();
		while(resultCnt <= 0) 
		{
			propInsName = StringUtils.concat(1, tempClassName, "!", propName);
			// The instance name is embedded as a literal with single quotes doubled, so "O'Hara"
			// becomes "O''Hara" inside the query.
			query = StringUtils.concat(0, "select pzinskey from {class:Rule-Obj-Property} ", "where pxInsName='", propInsName.replace("'", "''"), "'");
			listPage = gThread.createPage("Code-Pega-List", "");
			listPage.putString("pyClassName", "Rule-Obj-Property");
			resultCnt = gThread.getDatabase().executeRDB(query, listPage);
			// Each query's list page is removed from the clipboard at once, so repeated iterations
			// do not leave pages behind.
			listPage.removeFromClipboard();   
			// The loop ends on a match or when the ancestor iterator is exhausted; the class is
			// advanced only after an unsuccessful query.
			if(resultCnt > 0 || (!parentIterator.hasNext())) 
			{
				break;
			}
			tempClassName = parentIterator.next().getName();
		}
		return tempClassName;
	}
 
	private DatabaseTable getDatabaseTable(PRThread aThread, String aClassName) throws DatabaseException 
	{
		DatabaseTable dt = null;  
		if( aClassName == null || "".equals(aClassName) )
			aClassName = "@baseclass";
		dt = aThread.getDatabase().getClassDef(aClassName).getTable();
		return dt;
	}

    /**
     * Returns the newest CREATE_TABLE record for the table, or null when none exists; the name is
     * upper-cased to match how table records store pyTableName.
     */
    public ClipboardPage getTableLogInstance(PRThread aThread, String aTableName) throws DatabaseException
    {
    	ClipboardPage listPage = ClipboardPageFactory.acquire();
        listPage.putString("pxObjClass", "Code-Pega-List");
        listPage.putString("pyClassName", "Log-System-Schema-Table");

        // Single quotes are doubled because the name is placed inside quoted literals: "o'x"
        // becomes "O''X".
        String upperCasedTableName = aTableName.toUpperCase().replace("'", "''");

        StringBuilder query = StringBuilderFactory.acquire(100);
        query.append("select ");
        query.append("pzPVStream");
        query.append(" from {CLASS:");
        query.append("Log-System-Schema-Table");
        query.append("} where ");
        query.append("pxCreateDateTime");
        // The subquery picks the latest create time for this table's CREATE_TABLE records; the
        // outer query returns records with that exact time, so two records created at the same
        // instant would both match and the first is taken.
        query.append(" = ( select max(");
        query.append("pxCreateDateTime");
        query.append(") from {CLASS:");
        query.append("Log-System-Schema-Table");
        query.append("} where ");
        query.append("pyTableName");
        query.append(" = '");
        query.append(upperCasedTableName);
        query.append("' and ");
        query.append("pyOperation");
        query.append(" = '");
        query.append(ChangeLogConstants.operationType.CREATE_TABLE.toString());
        query.append("' ) and ");
        query.append("pyOperation");
        query.append(" = '");
        query.append(ChangeLogConstants.operationType.CREATE_TABLE.toString());
        query.append("' and ");
        query.append("pyTableName");
        query.append(" = '");
        query.append(upperCasedTableName);
        query.append("'");        
        aThread.getDatabase().executeRDB(StringBuilderFactory.exchangeForString(query), listPage);

        ClipboardProperty results = listPage.getProperty("pxResults");
        if (results.size() == 0)
        {
            return null;            
        }
        else
        {
            return results.getPageValue(1);
        }
    }
    
	/**
	 * Builds and deferred-saves one column record with pyLatest "1"; the caller is responsible for
	 * retiring earlier records and for committing.
	 */
	private void logColumnMetaData(PRThread aThread, String tableName, String columnName, String className, String operation,  String changeSource, boolean isNewTableEntity ) throws DatabaseException 
	{
        final ClipboardPage metaDataPage = initMetaDataPage(aThread, "Log-System-Schema-Column", operation, className, changeSource);
		metaDataPage.putString("pyTableName", tableName.toUpperCase());
		// The column name is upper-cased and then passed through
		// ColumnFormatter.removeQuotesIfPresent before it is stored.
		metaDataPage.putString("pyColumnName", ColumnFormatter.removeQuotesIfPresent(columnName.toUpperCase()));
		metaDataPage.putString("pySchemaName", schemaName);
		metaDataPage.putString("pyLatest", "1");
        // pyIsNewTable tells whether the column was logged as part of a whole table (true) or as a
        // single column change (false).
        metaDataPage.getProperty("pyIsNewTable").setValue(isNewTableEntity);
		savePageDeferred(metaDataPage, aThread);
	}

	private String getClonedFromTable(PRThread aThread, String aClassName) throws DatabaseException
	{
		// A blank class name yields "" instead of a table name.
		if(StringUtils.isBlank(aClassName) ) return "";
        
		ClassDefinition cd1 = aThread.getDatabase().getClassDef(aClassName);
		// For a History- class, the parent chain is followed until it reaches History-,
		// History-Data- or History-Work-, and that class's table is returned upper-cased.
		if(aClassName.startsWith("History-"))
		{
			String st1 = null;
			while(true)
			{
				st1 = cd1.getName();
				if(st1.equals("History-") || st1.equals("History-Data-") || st1.equals("History-Work-"))
				{
					return cd1.getTable().getTableName().toUpperCase();
				}
    			cd1 = cd1.getDirectedParent();
			}
		}else
		{
			// Any other class reports the upper-cased table of its base class.
			ClassDefinition cdBase = cd1.getBaseClass();
			DatabaseTable dt = cdBase.getTable();
			String tn = dt.getTableName();
			return tn.toUpperCase();
		}
	}
	
	/**
	 * Sets pyLatest to "0" on every latest record of pageClass in this database that matches the
	 * given table, column or index name; saves are not committed here.
	 */
	private void markPreviousEntryAsOld(PRThread gThread, String pageClass, String changeSource,  String aTableName, String columnName, String aIndexName) throws DatabaseException
	{
		if("PRPC-Shipped".equals(changeSource))
		{
			return;
		}
		// Names are compared upper-cased, with single quotes doubled for the string literals
		// below; the column name also loses any double quotes first.
		aTableName = (aTableName == null) ? aTableName : aTableName.toUpperCase().replace("'", "''");
		columnName = (columnName == null) ? columnName : columnName.replace("\"", "").toUpperCase().replace("'", "''");
		aIndexName = (aIndexName == null) ? aIndexName : aIndexName.toUpperCase().replace("'", "''");
		// Placeholders refer to the SearchPage's prepared values, which must be added in the order
		// class, "1", database name.
		String whereClause = " where pxObjClass={SearchPage.pyPreparedValues(1)} and pyLatest={SearchPage.pyPreparedValues(2)} and pyDatabaseName={SearchPage.pyPreparedValues(3)}";

		ClipboardPage chngLogInstance = createSearchPage(gThread, pageClass);

		StringBuilder listQuery = new StringBuilder();
        listQuery.append(" select * from {class:").append(pageClass).append("} ").append(whereClause);
        ClipboardProperty pyPreparedValues = chngLogInstance.getProperty("pyPreparedValues");
		if("Log-System-Schema-Table".equals(pageClass))
		{
			pyPreparedValues.add("Log-System-Schema-Table");
			// Table records match on table name; column records on table and column name; index
			// records on index name only.
			listQuery.append(" and pyTableName='"+aTableName+"'");
		}else if("Log-System-Schema-Column".equals(pageClass))
		{
			pyPreparedValues.add("Log-System-Schema-Column");
			listQuery.append(" and pyTableName='"+aTableName+"' and pyColumnName='"+columnName+"'");
		}else if("Log-System-Schema-Index".equals(pageClass))
		{
			pyPreparedValues.add("Log-System-Schema-Index");
			listQuery.append(" and pyIndexName='"+aIndexName+"'");
		}
		pyPreparedValues.add("1");
		pyPreparedValues.add(dbName);
		gThread.getDatabase().executeRDB(listQuery.toString(), chngLogInstance);

		ClipboardProperty pxResultsPG = chngLogInstance.getProperty("pxResults");
		int instancesSize = (pxResultsPG== null)? 0 : pxResultsPG.size();
		ClipboardPage propertyPage = null;
		for (int index = 1; index <= instancesSize; index++) 
		{
			propertyPage =	pxResultsPG.getPageValue(index);
			propertyPage.putString("pyLatest", "0");
			// Saved immediately but not committed, so the retirement becomes permanent together
			// with the caller's next commit.
			gThread.getDatabase().save(propertyPage, false, false);
		}
	}
	
	private ClipboardPage createSearchPage(PRThread gThread, String pageClass)
    {
	    // The page must be named SearchPage because the queries refer to
	    // {SearchPage.pyPreparedValues(n)}.
	    ClipboardPage chngLogInstance = gThread.createPage("Code-Pega-List", "SearchPage");
	    chngLogInstance.putString("pyMaxRecords", "0");
	    
	    return chngLogInstance;
    }

	/**
	 * Appends one condition page to pyCondition; Database.list combines these when it builds its
	 * query.
	 */
	private void addListCondition(String aProperty, String aOperation, String aValue, ClipboardPage aListPage)
	{
		ClipboardProperty conditionListProperty = aListPage.getProperty("pyCondition");
		ClipboardPage nameConditionPage = ClipboardPageFactory.acquire();
		nameConditionPage.putString("pxObjClass", "Embed-WhenConditions");
		nameConditionPage.putString("pyConditionFieldName", aProperty);
		nameConditionPage.putString("pyConditionOperation", aOperation);
		nameConditionPage.putString("pyConditionValue1", aValue);
		conditionListProperty.add(nameConditionPage);
	}

    /**
     * Returns {catalog, schema} for the database; on a DatabaseException or SQLException it logs,
     * sets namesUnresolved and leaves both entries null.
     */
    private String[] getSchemaAndCatalogName(String aDbName) 
    {
    	String[] catalogAndSchemaName = new String[2];
    	DatabaseInformation dbInfo = null;
    	DatabaseConnectionImpl dbConn = null;
    	ConnectionManager cm = null;
    	IPRThread gThread = (IPRThread) ThreadContainer.get();
    	EngineDatabase db = (EngineDatabase) gThread.getDatabase();
    	
    	try {
			int dbType = getDatabaseType(aDbName);
        	if (dbType == 8 || dbType == 9)
        	{
        		// Database types 8 and 9 get empty catalog and schema names
        		catalogAndSchemaName[0] = "";
        		catalogAndSchemaName[1] = "";
        	}
        	else
        	{
        		cm = DataProviderBridge.get().getConnectionManager();
            	dbConn = (DatabaseConnectionImpl)cm.getConnection(aDbName, gThread, false);
             	dbInfo = DataProviderBridge.get().getDatabaseInformationMap().get(aDbName, dbConn, db);

    		    // The catalog comes from the raw connection, the schema from the database
    		    // information's default schema.
    		    catalogAndSchemaName[0] = dbConn.getRawConnection().getCatalog();
    		    catalogAndSchemaName[1] = ((DatabaseInformationImpl)dbInfo).getDefaultSchema();
        	}
		} catch (DatabaseException e) {
	        oLog.error("Exception in LogMetadata Initialization",e);	        
	        namesUnresolved = true;
		} catch (SQLException e) {
            oLog.error("Exception in LogMetadata Initialization", e);
            namesUnresolved = true;
        } finally
        {
            // The connection is returned whether or not the lookup succeeded.
            if (dbConn != null)
            {
                cm.returnConnection(dbConn);
            }
        }
    	return catalogAndSchemaName;
    }

    /**
     * Reads the type from the data store information registered for the database name.
     */
    private int getDatabaseType(String aDbName) throws DatabaseException 
    {
    	return DatabaseInformationMapImpl.getDBInfoMap().getDataStoreInfo(aDbName, null, null).getDatabaseType();
    }
    
    /**
     * Recomputes pyClonedFrom for the table from the given class and commits it onto the table's
     * newest CREATE_TABLE record; a missing record is logged and nothing is saved.
     */
    private void updateClonedFromTable(String tableName, String aClassName, PRThread gThread)
    {
    	try{
			String clonedFrom = getClonedFromTable(gThread,aClassName);
			ClipboardPage tableLogPage = getTableLogInstance(gThread,tableName);
			if(tableLogPage == null){
				oLog.error("Unable to get log instance for "+tableName+ " creation");
				return;
			}
			tableLogPage.putString("pyClonedFrom", clonedFrom);
			savePage(tableLogPage,gThread);
    	} catch(DatabaseException e) {
    		  oLog.error("Exception in logging metadata for schema change",e );
    	}    	
    }
    
	private void logIndexChangeOperation(String tableName, List aColumnNames,String indexName, String changeSource, boolean isNewTableEntity, PRThread aThread, String aOperation, boolean isMarkPrevEntryOld)
	{
		// Delegates with no error message, so pxError is not set.
		logIndexChangeOperation(tableName, aColumnNames, indexName, changeSource, isNewTableEntity, aThread, aOperation, null, isMarkPrevEntryOld);
	}
	
	private void logIndexChangeOperation(String tableName, List aColumnNames,String indexName, String changeSource, boolean isNewTableEntity, PRThread aThread, String aOperation, String errorMsg, boolean isMarkPrevEntryOld)
	{
		ClipboardPage metaDataPage = null;
		try
		{
			// Only whole-table logging asks for retirement; the public index methods pass false,
			// so earlier index records keep their pyLatest value.
			if(isMarkPrevEntryOld)
			{
				markPreviousEntryAsOld(aThread, "Log-System-Schema-Index", changeSource, tableName, null, indexName);
			}
			metaDataPage = initMetaDataPage(aThread,"Log-System-Schema-Index", aOperation, null, changeSource);
			metaDataPage.getProperty("pyIsNewTable").setValue(isNewTableEntity);
			if(errorMsg != null)
			{
				// pxError is set only when a message is given, which lets failed index operations
				// be recorded with their error.
				metaDataPage.getProperty("pxError").setValue(errorMsg);
			}
			// The save is deferred; callers commit afterwards, as the public overloads and
			// logEntireTableDetails do.
			saveIndexLogPage(tableName, aColumnNames, indexName, aThread,
					metaDataPage, aOperation);
		}
		catch(DatabaseException e){
            oLog.error("Exception in logging metadata for schema change",e );
        }
	}

	/**
	 * Retires the column's previous latest record unless the source is PRPC-Shipped, then writes
	 * an ADD_COLUMN record with upper-cased names; failures are logged, not thrown.
	 */
	private void logAddColumn(String tableName, String columnName,String className, String changeSource, boolean isNewTableEntity, PRThread aThread) 
	{
		try
		{
			if(!"PRPC-Shipped".equals(changeSource))
			{
				markPreviousEntryAsOld(aThread, "Log-System-Schema-Column", changeSource, tableName, columnName, null);
			}
			logColumnMetaData(aThread, tableName.toUpperCase(), columnName.toUpperCase(), className, ChangeLogConstants.operationType.ADD_COLUMN.toString(), changeSource, isNewTableEntity);
		}
		catch(DatabaseException e){
            oLog.error("Exception in logging metadata for schema change",e );
        }
	}

	/**
	 * Fills in the index record's table, index, schema and column list, then saves it deferred.
	 */
	private void saveIndexLogPage(String tableName, List aColumnNames,
			String indexName, PRThread gThread, ClipboardPage metaDataPage,
			String aOperation) throws DatabaseException
	{
		metaDataPage.putString("pyTableName", tableName.toUpperCase());
		metaDataPage.putString("pyIndexName", indexName.toUpperCase());
		metaDataPage.putString("pySchemaName", schemaName);
		metaDataPage.putString("pyLatest", "1");
		
		{
			// An empty column list leaves pyIndexedColumns empty; the type of the first element
			// decides how every element is read.
			if(aColumnNames.size() > 0)
			{
				ClipboardProperty indexColNames = metaDataPage.getProperty("pyIndexedColumns");
				Object obj = aColumnNames.get(0);
				boolean bUseIndexInfo = false;
				if(obj instanceof IndexInfo)
					bUseIndexInfo = true;
				
				if(bUseIndexInfo)
				{
					// With IndexInfo entries, pyColumnName holds a hash generated by
					// IndexInfoUtils from the whole column list, and each column's name is added
					// to pyIndexedColumns in list order.
					metaDataPage.putString("pyColumnName", IndexInfoUtils.generateIndexHash(aColumnNames));
					for (int i = 0; i < aColumnNames.size(); i++)
		            {
						String column = ((IndexInfo)aColumnNames.get(i)).getColumnName();
						indexColNames.add(column);
		            }
				}
				else
				{
					// Otherwise every element is expected to be a String column name.
					for (Object objColumn : aColumnNames)
			        {
						String column = (String)objColumn;
						indexColNames.add(column);
			        }
				}
			}
		}
		
		savePageDeferred(metaDataPage,gThread);
	}

	private boolean isDropIndex(String aOperation) {
		return aOperation.equalsIgnoreCase(ChangeLogConstants.operationType.DROP_INDEX_FINISHED.toString()) || aOperation.equalsIgnoreCase(ChangeLogConstants.operationType.DROP_INDEX_FAILED.toString());
	}
	/**
	 * Builds a condition page listing all tables of this database. Currently it is not used.
	 * @return condition page with the upper-cased table names
	 * @throws DatabaseException
	 */
	private ClipboardPage getTableDatabaseMappings() throws DatabaseException{
		PRThread gThread = ThreadContainer.get();
		Database db = gThread.getDatabase();

		ClipboardPage conditionPage  = ClipboardPageFactory.acquire();
		conditionPage.putString("pxObjClass","Embed-WhenConditions" );
		conditionPage.putString("pyConditionFieldName","pyTableName");
		conditionPage.putString("pyConditionOperation","in");
		ClipboardProperty oTableList = conditionPage.getProperty("pyConditionValueList");
		List<String> tableNames = ((EngineDatabase)db).getAllTables(dbName,null,schemaName);
		Iterator<String> oTableIter = tableNames.iterator();
		while (oTableIter.hasNext())
		{
		oTableList.add(oTableIter.next().toUpperCase());
		} 
		return conditionPage;
	}

	@Override
	public void logIndexChangeOperation(String aTableName, List<String> aColumnNames, String aIndexName, String aOperation, String aMode) throws DatabaseException {
		PRThread gThread = ThreadContainer.get();
        // aMode becomes the record's change source; no earlier record is retired, and the deferred
        // save is committed right after.
        logIndexChangeOperation(aTableName,aColumnNames,aIndexName,aMode,false,gThread,aOperation, false);
        gThread.getDatabase().commit();
	}
	
	@Override
	public void logIndexChangeOperation(String aTableName, List<String> aColumnNames, String aIndexName, String aOperation, String aMode, String errorMsg)  throws DatabaseException {
		PRThread gThread = ThreadContainer.get();
        // Same as the overload above, but the record also carries the error message in pxError.
        logIndexChangeOperation(aTableName,aColumnNames,aIndexName,aMode,false,gThread,aOperation,errorMsg, false);
        gThread.getDatabase().commit();
	}

	@Override
	public void logAdminOperationOnTable(String aTableName, String aOperation, String aMode) throws DatabaseException
	{
		// Delegates with no error message, so pxError is not set.
		logAdminOperationOnTable(aTableName, aOperation, aMode, null);
	}

	@Override
	public void logAdminOperationOnTable(String aTableName, String aOperation, String aMode, String errorMsg) throws DatabaseException
	{
		PRThread gThread = ThreadContainer.get();
		ClipboardPage metaDataPage = initMetaDataPage(gThread,"Log-System-Schema-Table", aOperation, null, aMode);
		// A null table name is allowed and stored as null; aMode becomes the change source.
		metaDataPage.putString("pyTableName", (aTableName != null) ? aTableName.toUpperCase() : null);
		metaDataPage.putString("pyLatest", "1");
		if(errorMsg != null)
		{
			metaDataPage.getProperty("pxError").setValue(errorMsg);
		}
        // The admin record is committed immediately; no earlier record is retired.
        savePage(metaDataPage, gThread);
	}

    public void logSelectQuery(String changeSrc, String query, String operation, String timeInMillis) throws DatabaseException
    {
        PRThread gThread = ThreadContainer.get();
        // Stores the query text and its execution time string as a latest record of
        // Log-System-Schema-SelectQuery and commits it immediately.
        ClipboardPage metaDataPage = initMetaDataPage(gThread, "Log-System-Schema-SelectQuery", operation, null, changeSrc);
        metaDataPage.putString("pySelectQuery", query);
        metaDataPage.putString("pyExecutionTime", timeInMillis);
        metaDataPage.putString("pyLatest", "1");
        savePage(metaDataPage, gThread);
    }
    
}
