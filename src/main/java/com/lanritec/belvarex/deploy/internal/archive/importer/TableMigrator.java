/*
 * Declares a contract for moving instances of classes between database tables, driven by a map of
 * class definition pages keyed by class name. calculateClassMigrations returns the same List of
 * ClassMigration type that migrateInstances accepts, so a plan can be built in one call and run in
 * another.
 */
package com.lanritec.belvarex.deploy.internal.archive.importer;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.importable.ClassMigration;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.List;
import java.util.Map;

public interface TableMigrator {
	public final static String VERSION = ModuleVersion.register("$Id: TableMigrator.java 148554 2015-08-12 16:03:40Z JordanReed $");
	
	public void determineAndMigrateChanges(Map<String, ClipboardPage> classDefs) throws PRException;
	/**
	 * The source and target are each given as a table name plus a schema name, not as a
	 * DatabaseTable as in the data model's migrateInstances.
	 */
	public void migrateInstancesForClass(String className, String currentTable, String newTable, String currentSchema, String newSchema) throws PRException;
	public void setDisableColPopFlag(boolean disableColPop);
    public void setMoveLogKey(String moveLogKey);
    
    public List<ClassMigration> calculateClassMigrations(Map<String, ClipboardPage> classDefs) throws PRException;
    public void migrateInstances(List<ClassMigration> classMigrations) throws PRException;
}
