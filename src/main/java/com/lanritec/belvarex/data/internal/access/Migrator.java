package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.ClassSQL;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.dictionary.ClassMapImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Migrator
{
    private static final String VERSION = ModuleVersion.register("$Id: Migrator.java 182112 2016-03-16 14:15:05Z SamTaylor $");

	private static final LogHelper oLog = new LogHelper(Migrator.class);	
	
	/**
	 * Registers migrate SQL for execution later during the handleCommit for this transaction.
	 * The ClassSQLImpl from the current class map is registered as the old class and the 
	 * new classSQLImpl is determined by creating a hypothetical new class map and finding the 
	 * new class mapping.
	 * 
	 * @param aClassMappingPage   the Data-Admin-DB-Table page that is used for creating a hypothetical map
	 * @param aDatabaseImpl   the database object
	 */
	public static void migrateDeferred(ClipboardPage aClassMappingPage, DatabaseImpl aDatabaseImpl) throws DatabaseException {
		// Passed with every deferred operation so each migration can be linked to the mapping
		// instance that caused it.
		String classMappingHandle = aClassMappingPage.getString("pzInsKey");
		ClassMapImpl classMap = DataProviderBridge.get().getClassMap();
		IPRThread thread = aDatabaseImpl.getThread();
		
        // Create a hypothetical new class map by replacing a single instance
		Map<String,ClassSQLImpl> newClassMappings = classMap.getHypotheticalRemappedClasses(aClassMappingPage, thread);
		DeferredOperationsImpl deferredOps = aDatabaseImpl.getDeferredOperationsForUpdate();
		for (Map.Entry<String,ClassSQLImpl> entry : newClassMappings.entrySet()) {
			try {
	    		String remappedClassName = entry.getKey();
				// The old SQL is read from the current class map, which still holds the mapping
				// before this change is committed.
				ClassSQL oldSQL = classMap.getSQL(remappedClassName, thread);
		    	ClassSQL newSQL = entry.getValue();
				DeferredOperationsImpl.MigrateClassInstances
					      migrateOp = deferredOps.new MigrateClassInstances(remappedClassName, oldSQL, newSQL, classMappingHandle);
				deferredOps.add(migrateOp);
			} catch (DatabaseException e) {
				oLog.error(e);
			}
		}	
	}
	
    /**
     * Executes migrate SQL for the given class.
     * 
     * @param className   name of the remapped class
     * @param oldSQL   the SQL for the class prior to being remapped
     * @param newSQL   the SQL after the remapping
     * @param aDatabaseImpl   the database object
     */
    public static void migrateClassInstances(String className, ClassSQL oldSQL, ClassSQL newSQL, DatabaseImpl aDatabaseImpl) 
    throws IllegalArgumentException, DatabaseException
    {
   		MigrateSQLChangeProxy.oLog.debug("Migrating instances for class " + className);

    	// This does the actual migration of database content for the class instances
    	String migrateStatement = getMigrationDMLForSingleClass(className,
   			(EngineDatabaseTable)oldSQL.getTable(),
   			(EngineDatabaseTable)newSQL.getTable(), aDatabaseImpl.getThread());
		
		if (migrateStatement!=null) {
		    // preparedSQL assigns parameters based on clipboard params.
			ClipboardPage listPage = ClipboardPageFactory.acquire();
		    listPage.putString("pxObjClass",  "Rule-Obj-List");
		    // A value of zero is passed as the record limit for this statement.
		    listPage.putString("pyMaxRecords",  "0");
		    listPage.putString("pyObjClass", className);
			try {																		
				MigrateSQLChangeProxy.oLog.debug("Executing migration statement: " + migrateStatement);
			    int results = aDatabaseImpl.executeRDB(migrateStatement, listPage);
			    MigrateSQLChangeProxy.oLog.infoForced("Migrated " + results + " instances of " + className);
			} catch (Exception e) {
				// Every failure, including unchecked ones, is wrapped in a DatabaseException, so
				// callers need handle only that type.
				throw new DatabaseException(e, "Exception migrating classes");															
			}
		} else {
			MigrateSQLChangeProxy.oLog.debug("Migrate statement for class " + className + " was null");
		}
    }
	
    
    /**
     * Generates the migration DML and executes it directly over the given connection.
     */
	public static void migrateClassInstances(String className, EngineDatabaseTable oldTable, EngineDatabaseTable newTable, DatabaseConnection conn) throws DatabaseException
	{
		oLog.infoForced("Migrating instances for class " + className + " from " +oldTable+ " to " +newTable);
		// This does the actual migration of database content for the class instances
		String migrateStatement = getMigrationDMLForClass(className, oldTable, newTable, null);
		if(migrateStatement != null){
			
			DatabasePreparedStatement statement = null;
			
			try{
			    // The statement is prepared on the caller's connection; committing or rolling back
			    // is left to the caller.
			    statement = conn.prepareStatement(migrateStatement, className, "INSERT",newTable.getTableName()); 
				
				oLog.debug("Executing migration statement: " + migrateStatement);
	            int results = statement.executeUpdate();	            
	            oLog.infoForced("Migrated " + results + " instances of " + className);
			}catch (Exception e){
				throw new DatabaseException(e, "Exception migrating instances using SQL: " + migrateStatement);
			}finally{
				// Closing is attempted even when execution fails; a failed close is logged and
				// does not hide the first exception.
				if(statement != null){
					try{ statement.close();}
					catch(SQLException e){
						oLog.error(e);
					}
				}
			}
		} else {
			oLog.debug("Migrate statement for class " + className + " was null");
		} 
	}
	
// MARK: Common Methods
    
	 /**
     * Create a prepared statement for inserting into a new table the data from
     * current table. We assume the pzInsKey and key property are identical between the
     * two table (i.e., same class in both). Note, we check the columns
	 * shared between the two tables to avoid preparing a statement with columns that would not end up being set
	 */
    @Deprecated
	static String getMigrationDMLForSingleClass(String className, 
									   EngineDatabaseTable oldTable, 
									   EngineDatabaseTable newTable,
									   IPRThread thread)
    throws IllegalArgumentException, DatabaseException {
    	
    	// A null thread leads to a null database for the table map lookups below.
    	EngineDatabase database = thread == null ? null : (EngineDatabase) thread.getDatabase();
    	JdbcConnectionManager connMgr = (JdbcConnectionManager) DatabaseImpl.getConnectionManager();
		// When the data layer has no connection manager yet, one is obtained through the provider
		// bridge.
		if (connMgr == null)
		{
			connMgr = (JdbcConnectionManager)DataProviderBridge.get().getConnectionManager(true, true, null);
		}
		
    	String oldDBName = oldTable.getDBName();
		String newDBName = newTable.getDBName();
		
        DatabaseTableKey oldTableKey = new DatabaseTableKey(oldTable);			
		TableInformation oldTableInfo = DataProviderBridge.get().getTableMap().get(oldTableKey, database);
		
        DatabaseTableKey newTableKey = new DatabaseTableKey(newTable);
		TableInformation newTableInfo = DataProviderBridge.get().getTableMap().get(newTableKey, database);

		// Check migration cannot take place across DBs
    	if (!connMgr.areSameDatabase(oldDBName, newDBName)) {
    		String message = "Unable to migrate instances of " + className + " from DB name " + oldDBName + " to " + newDBName + ". Move instances (if any) manually.";

    		MigrateSQLChangeProxy.oLog.debug(message);
    		throw new IllegalArgumentException(message);
    	}
    	
		String oldTableName = oldTable.getFullyQualifiedTableName();
		String newTableName = newTable.getFullyQualifiedTableName();
		
		// No-op
		if (newTableName.equals(oldTableName)) {
			MigrateSQLChangeProxy.oLog.debug("Class " + className + " has a new Data-Admin-DB-Table but was not remapped");
			return null;						
		}
		
		// Determine set of columns in both tables
		List<String> columns = new ArrayList<>();
		for(Object column : oldTableInfo.getColumnList())
		{
		    columns.add(((Column)column).getName());
		}
		
		List<String> newColumns = new ArrayList<>();
		for(Object column : newTableInfo.getColumnList())
		{
		    newColumns.add(((Column)column).getName());
		}
		
		// For each column in new table...
		List<String> populatedColumns = new ArrayList<>(newColumns.size());
		List<String> unpopulatedColumns = new LinkedList<>();
		for(Object newColumn : newColumns)
		{
		    // Matching is case-sensitive and follows the new table's column order; a new column
		    // absent from the old table is left unset, shown in the warning below.
		    if (columns.contains(newColumn)) {
				populatedColumns.add((String) newColumn);
		    } else {
		    	unpopulatedColumns.add((String) newColumn);
		    }
		}
		
		// No columns ==> nothing we can populate ==> abort.
		if (populatedColumns.isEmpty()) {
			String message = "No common columns for "+ oldTableName + " and " + newTableName + ".  Skipping migration of instances of " + className + ".";
			MigrateSQLChangeProxy.oLog.warn(message);
			return null;
		}
		
		if (!unpopulatedColumns.isEmpty()) {
			MigrateSQLChangeProxy.oLog.warn("When migrating instances of " + className 
						+ " from table " + oldTableName 
						+ " to table " + newTableName 
						+ ", the following columns will not be populated, because they are not present in the old table: "
						+ unpopulatedColumns.toString());
		}

		// The SQL dialect is chosen from the new table's database; the check above ensures both
		// tables share it.
		DatabaseInformationImpl dbInfo = (DatabaseInformationImpl)DataProviderBridge.get().getDatabaseInformationMap().get(newDBName, null, null);
		SQLGenerator sqlGen = SQLSelector.getSQLGenerator(dbInfo);

		// Generate the migration statement
		MigrateSQLChangeProxy.oLog.infoForced("Migrating instances of " + className + " from " + oldTableName + " to " + newTableName);
		String migrateStatement = sqlGen.getMigrateTableData(className, populatedColumns, oldTable, newTable, database);
		
		return migrateStatement;		
  }
  
    /**
     * Create a prepared statement for inserting into a new table the data from
     * current table. We assume the pzInsKey and key property are identical between the
     * two table (i.e., same class in both). Note, we check the columns
	 * shared between the two tables to avoid preparing a statement with columns that would not end up being set
	 */
    static String getMigrationDMLForClass(
            String className,
            EngineDatabaseTable oldTable,
            EngineDatabaseTable newTable,
            IPRThread thread)
            throws DatabaseException
    {

        EngineDatabase database = thread == null ? null : (EngineDatabase) thread.getDatabase();
        JdbcConnectionManager connMgr = (JdbcConnectionManager) DatabaseImpl.getConnectionManager();
        if (connMgr == null)
        {
            connMgr = (JdbcConnectionManager) DataProviderBridge.get().getConnectionManager(true, true, null);
        }

        DatabaseTableKey oldTableKey = new DatabaseTableKey(oldTable);
        TableInformation oldTableInfo = DataProviderBridge.get().getTableMap().get(oldTableKey, database);

        DatabaseTableKey newTableKey = new DatabaseTableKey(newTable);
        TableInformation newTableInfo = DataProviderBridge.get().getTableMap().get(newTableKey, database);

        // An unknown class yields an empty key list, which makes the key column check below fail
        // unless the migration is internal.
        List<String> keyColumns = getKeyColumnsForClass(className);
        MigrateSQLGenerator generator = new MigrateSQLGeneratorImpl(className,keyColumns,oldTableInfo,newTableInfo, connMgr);
        // The checks run in this order and each returns null, meaning no statement; only when all
        // pass is a statement built.
        if (!generator.areTablesInSameDatabase())
        {
            oLog.warnForced("Unable to migrate instances of " + className + " which has been remapped to a new database. Move instances (if any) manually.");
            return null;
        }
        if (generator.areTablesSameTable())
        {
            oLog.warnForced("Class " + className + " has a new Data-Admin-DB-Table but was not remapped");
            return null;
        }
        if (!generator.doTablesShareAnyColumns()) {
            oLog.warnForced("No common columns for remapped class. Skipping migration of instances of " + className + ".");
            return null;
        }
        if (!generator.doTablesShareKeyColumns()){
            oLog.warnForced("Source and target tables do not share key columns ("+keyColumns+") for "+className+". Skipping instance migration.");
            return null;
        }
        return generator.getInstanceMigrationSQL();        
    }

    private static List<String> getKeyColumnsForClass(String className)
    {
        EngineClassDefinition.I def = DataProviderBridge.get().getClass(className);
        if(def != null){
            return def.getKeyPropertyList();
        }
        return new ArrayList<>();
    }

}
