/*
 * Declares the database-side operations a table migration uses: reading class-to-table mappings as
 * DatabaseTable values, rebuilding the class map, deriving mappings from a new ClassMap, counting
 * and moving instances between tables, and queueing migration and column population jobs under a
 * move log key.
 */
package com.lanritec.belvarex.deploy.internal.archive.importer;

import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;

import java.util.Collection;
import java.util.Map;

public interface TableMigratorDataModel {
	public final static String VERSION = ModuleVersion.register("$Id:$");

	public Map<String, DatabaseTable> getClassMappings() throws DatabaseException;
	public void rebuildClassMap() throws DatabaseException;
	/**
	 * This overload takes class definition pages keyed by class name, the same map type that
	 * TableMigrator receives.
	 */
	public void rebuildClassMap(Map<String, ClipboardPage> classDefsFromPar) throws DatabaseException;
	/**
	 * Takes a new ClassMap together with the original class-name-to-table mappings and returns a
	 * map of the same shape.
	 */
	public Map<String, DatabaseTable> getRemappedClasses(
			com.lanritec.belvarex.data.external.dictionary.ClassMap newClassMap,
			Map<String, DatabaseTable> originalMappings) throws DatabaseException;
	public void clearClassMapReplacements();
	public ClassMap getClassMap();
	public void migrateInstances(String className, DatabaseTable from, DatabaseTable to) throws DatabaseException;
	public int getCountOfClassInTable(String className, DatabaseTable to) throws DatabaseException;
	public int getInstanceCountForTable(DatabaseTable from) throws DatabaseException;
	
	public DatabaseTable constructDBTable(String tableSchema, String tableName, String schema, String prefixSeperator) throws DatabaseException;
	public boolean isClassValidForMigration(String className);

	/**
	 * Both queueing methods take a move log key, the same kind of value that
	 * TableMigrator.setMoveLogKey receives.
	 */
	public void queueMigration(String className, DatabaseTable targetDBTable, String moveLogKey) throws PRException;
	public Collection<String> getColumnsForTable(DatabaseTable dbTable) throws DatabaseException;
	public void queueColPopulationJob(String moveLogKey) throws PRException;
	public boolean isTableExternal(DatabaseTable dbTable) throws DatabaseException;
}
