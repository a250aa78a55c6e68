package com.lanritec.belvarex.data.internal.schema;

import com.lanritec.belvarex.data.internal.store.DataStoreTableKey;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;

import java.util.List;

/**
 * Resolves database information, table keys, schema dependencies and schema users needed to
 * generate database views.
 */
public interface ViewGenerationDataModel {

	String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: ViewGenerationDataModel.java 155617 2015-09-28 21:14:46Z SamRivera $");
	
	/**
	 * 
	 * @param dbName logical database name
	 * @return DatabaseInformation for the given database
	 * @throws DatabaseException
	 */
	DatabaseInformation getDatabaseInformation(String dbName) throws DatabaseException;
	
	/**
	 * 
	 * @param originTable table to resolve schema/table/view for. table
	 * @param dbName used to resolve a tables DB model to an appropriate DSRC                                    
	 * @return Information needed to create an SQL statement for a table.
	 */
	public DataStoreTableKey getDatabaseTableKey(String originTable, String dbName);
	
	/**
	 * Schema classes that the given schema class depends on.
	 */
	public List<String> getDependencies(String schemaClass);
	

	/**
	 * Base user of the given schema class; used with a qualifier in generateSchemaPrefix.
	 */
	public String getBaseUser(String schemaClass);
	
	/**
	 * User that executes the schema for the given schema class.
	 */
	public String getUserThatExcecutesSchema(String schemaClass);

	/**
	 * generatesSchemaPrefix - takes in the baseUser and the qualifier name, 
	 * and returns the appropriate schema name.
	 * 
	 * @param baseUser
	 * @param qualifier
	 */
	public String generateSchemaPrefix(String baseUser, String qualifier);
}
