/*
 * Declares a builder for schema changes. Most methods return PegaSchemaBuilder, so callers can
 * chain calls such as optimizeProperty and createIndex. Separate methods list the pending changes
 * as SQL-like strings and apply them. Almost every method can throw DatabaseException. Any state
 * that is collected between calls lives in the implementation.
 */
package com.lanritec.belvarex.priv.database.schema;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.List;

public interface PegaSchemaBuilder {
  String COPYRIGHT = "Copyright (c) 2013 Pegasystems Inc.";
  String VERSION = ModuleVersion.register("$Id: PegaSchemaBuilder.java 0 2019-10-10 14:59:42Z - $");

  /**
   * Returns a PegaSchemaBuilder so the next call can be chained, as do most methods below.
   */
  public abstract PegaSchemaBuilder optimizeClass() throws DatabaseException;

  public abstract PegaSchemaBuilder optimizeClassWithNoLogging(boolean noLogging, boolean onInsert) throws DatabaseException;

  public abstract String getTableName();

  public abstract String getUniqueIndexName();

  public abstract PegaSchemaBuilder optimizeProperty(String propertyPath) throws DatabaseException;

  /**
   * A varargs parameter, so a call with no column names compiles and arrives as an empty array.
   */
  public abstract PegaSchemaBuilder setPrimaryKeyColumns(String... columnNames) throws DatabaseException;

  public abstract PegaSchemaBuilder dropTable() throws DatabaseException;
  
  /**
   * Boolean here is the boxed type, so callers may pass null as well as true or false.
   */
  public abstract PegaSchemaBuilder dropTable(Boolean executeSchemaChangesImmediately) throws DatabaseException;

  /**
   * Returns a plain Object that restore accepts back, so callers must keep this value opaque and
   * hand it to restore unchanged.
   */
  public abstract Object optimizeForBulkWrites() throws DatabaseException;

  public abstract void restore(Object savedState) throws DatabaseException;
  
  public void applySchemaChanges() throws DatabaseException;
  
  /**
   * Returns the pending changes as a List of Strings without calling applySchemaChanges, so it can
   * be checked before the changes are applied.
   */
  public List<String> previewSchemaChanges() throws DatabaseException;
  
  public abstract PegaSchemaBuilder dropView() throws DatabaseException;
  
  public abstract PegaSchemaBuilder unoptimizeProperty(String propName) throws DatabaseException;
  
  public abstract PegaSchemaBuilder createView(ClipboardPage page) throws DatabaseException;
  
  public abstract String getViewName();
  
  public abstract PegaSchemaBuilder createIndex(String indexName, List<String> propertyList) throws DatabaseException;

  public abstract PegaSchemaBuilder addPartitionToTable(String tableName, String partitionInfo) throws DatabaseException;

  public abstract PegaSchemaBuilder optimizePartition(String className, String partitioningProperty, String partitionName) throws DatabaseException ;

  /**
   * Unlike the methods around it, this one declares no checked exception.
   */
  public abstract PegaSchemaBuilder setZOSConfigurationValue(String key, String value);

  public PegaSchemaBuilder cloneAndOptimizeForNewClass(String newClassName, String newPropName)
      throws DatabaseException;
	  

}
