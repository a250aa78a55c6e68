package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.List;
import java.util.Set;

/**
 * 
 * This interface provides an API to generate DDLs for changes in the schema of an application.
 *  
 */
 public interface IUpgradeApplicationSchema 
{

	/**
	 * Registered once when the interface is first loaded; the string is a fixed revision tag and
	 * is not parsed here.
	 */
	static final String VERSION            = ModuleVersion.register("$Id: IUpgradeApplicationSchema.java 190294 2016-05-02 09:45:51Z AlexMorgan $");

	/**
	 * Detects changes in the schema of Pega tables for the given set of PegaTableTypes, and generates DDLs for them.
	 * 
	 * @param tableTypesToProcess is a set of PegaTableTypes that need to be processed for schema changes.
	 * @return the list of TableClassMappingInfo that have new columns and contain the generated DDL.
	 * @throws DatabaseException
	 */
	public List<TableClassMappingInfo> generateSchemaChanges(Set<PegaTableTypes> tableTypesToProcess) throws DatabaseException;

	/**
	 * Detects changes in the schema of external tables for the given set of PegaTableTypes, and generates DDLs for them.
	 * 
	 * @param tableTypesToProcess is a set of PegaTableTypes that need to be processed for schema changes.
	 * @return the list of TableClassMappingInfo that have new columns and contain the generated DDL.
	 * @throws DatabaseException
	 */
	public List<TableClassMappingInfo> generateSchemaChanges(Set<PegaTableTypes> tableTypesToProcess, boolean fProcessExternalTables) throws DatabaseException;

	/**
	 * Applies the specified DDLs (typically those returned by generateSchemaChanges())  to the current schema and returns the DDLs that were applied.
	 * 
	 * @param ddlsToApply is the list of TableClassMappingInfo containing the DDLs to apply.
	 * @return the list of TableClassMappingInfo containing the DDLs applied.
	 * @throws DatabaseException
	 */
	public List<TableClassMappingInfo> applySchemaChanges(List<TableClassMappingInfo> ddlsToApply) throws DatabaseException;

	/**
	 * Applies the specified DDLs (typically those returned by generateSchemaChanges())  to the external schema and returns the DDLs that were applied.
	 * 
	 * @param ddlsToApply is the list of TableClassMappingInfo containing the DDLs to apply.
	 * @return the list of TableClassMappingInfo containing the DDLs applied.
	 * @throws DatabaseException
	 */
	public List<TableClassMappingInfo> applySchemaChanges(List<TableClassMappingInfo> ddlsToApply, boolean fApplyOnExternalTables) throws DatabaseException;

}
