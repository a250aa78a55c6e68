package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.List;
import java.util.Set;

/**
 * This interface generates and applies the schema changes needed to upgrade the application schemas
 *
 */
public interface IUpgradeApplicationSchema {

	public static final String COPYRIGHT = "Copyright (c) 2016  Example Corp."; //$NON-NLS-1$

	public static final String VERSION = ModuleVersion.register("$Id: IUpgradeApplicationSchema.java 0 2019-10-10 14:59:42Z - $"); //$NON-NLS-1$

	/**
	 * Function to generate the schema changes.
	 * @param  objectTypesToGenerateSchemaChanges This is the set of table types
	 * for which schema changes need to be generated
	 *
	 * @return the records describing the schema changes
	 * @throws DatabaseException
	 */
	public List<TableClassMappingInfo> generateSchemaChanges( Set<PegaTableTypes> objectTypesToGenerateSchemaChanges )
			throws DatabaseException;

	/**
	 * Function to apply the schema changes to update the application schemas
	 * @param statementsToExecute All the statements that need to be executed in order to upgrade the application
	 * @return List of records for which updates failed
	 * @throws DatabaseException
	 */
	public List<TableClassMappingInfo>  applySchemaChanges( List<TableClassMappingInfo> statementsToExecute)
			throws DatabaseException ;

	/**
	 * Function to apply schema changes to update the application schemas
	 * @param statementsToExecute All the statements that need to be executed in order to upgrade the application
	 * @param errorOnConflict whether to stop on the first failure instead of continuing with the remaining records
	 * @return List of records for which updates failed
	 * @throws DatabaseException
	 */
	public List<TableClassMappingInfo> applySchemaChanges(
			List<TableClassMappingInfo> statementsToExecute, boolean errorOnConflict)
			throws DatabaseException;
}
