/*
 * Declares helpers for table creation and property optimization. They generate unique table names,
 * read a column limit, validate column names, look up classes in a hierarchy, and report whether
 * optimization, dedicated tables and automatic schema migration are allowed.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.ClassDefinition;

import java.util.Map;
import java.util.Set;

public interface IDatabaseValidationUtils {
    public static final String COPYRIGHT = "Copyright (c) 2010  Example Corp."; //$NON-NLS-1$

    public static final String VERSION = ModuleVersion.register("$Id: IDatabaseValidationUtils.java 0 2019-10-10 14:59:42Z - $"); //$NON-NLS-1$


    public String generateUniqueTableName(String aSchemaName, String aTableToBeGenerated);

	/**
	 * The schema name is the second of three arguments here, but the first of two in the other
	 * overload.
	 */
	public String generateUniqueTableName( String aPrefix, String aPrimaryDatabaseSchemaName,String aSuffix );

	public int getMaxColumnsInTableStatus( String aTableToolstatus );

	public boolean isValidColumnName( String columnName );

	public Map<String, Set<String>> getClassesFromHierarchy( String uptoClass, String aParentClass, boolean bIncludeSelf );
	
	public boolean isClassEligibleForPropertyOptimization(ClassDefinition classDefinition);

	public boolean isOptimizationAndTableCreationEnabled();

	/**
	 * Check if property optimization is allowed in the system or not
	 *
	 * @return true if allowed
	 */
	public boolean isPropertyOptimizationAllowed();

	public boolean isDedicatedTableForClassAllowed();

	public boolean isAutoDBSchmeMigrationAllowed();

}
