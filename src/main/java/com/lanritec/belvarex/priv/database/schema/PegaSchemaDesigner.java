/*
 * Declares the operations behind a database object viewer. They list schema objects, create and
 * drop indexes, read metadata, row counts, blob and column sizes, run statistics, defragment,
 * explain and run select queries, and find dependent tables and views. Several pairs of overloads
 * either return a ClipboardPage or fill one the caller passes in. The nested StatisticsInformation
 * type reports when a table's statistics were last generated.
 */
package com.lanritec.belvarex.priv.database.schema;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.Timestamp;
import java.util.List;

/**
 * 
 * This API defines the methods through which the database object viewer tool performs
 * create and delete operations. It can further be used for gathering database table/index statistics and execute diagnostic SQLs.
 * 
 */
public interface PegaSchemaDesigner
{
  public static final String COPYRIGHT = "Copyright (c) 2013 Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: PegaSchemaDesigner.java 0 2019-10-10 14:59:42Z - $");
  
  
  public abstract ClipboardPage getTopLevelSchemaObjectsForSchema() throws DatabaseException;
  /**
   * A void overload that fills the caller's ClipboardPage instead of returning a new page as the
   * form above does.
   */
  public abstract void getTopLevelSchemaObjectsForSchema(ClipboardPage schemaObjects) throws DatabaseException;
  /**
   * Returns a String, while the three-String createIndex near the end returns a boolean.
   */
  public abstract String createIndex(ClipboardPage propertyList, String className) throws DatabaseException;
  public abstract void dropIndex(ClipboardPage indexInformation, String className) throws DatabaseException;

  public abstract ClipboardPage getMetaDataForSchemaObject(String schemaObjectName) throws DatabaseException;
  /**
   * Puts its results into the given page, where the String overload above returns a page.
   */
  public abstract void getMetaDataForSchemaObject(ClipboardPage propertyList) throws DatabaseException;
  public abstract ClipboardPage getSchemaObjectStats(String type, String name) throws DatabaseException;

  /**
   * A raw List, so the element type of each entry is unchecked and callers must cast it.
   */
  public abstract List getBlobSizeForTablesInSchema() throws DatabaseException;
  public abstract ClipboardPage getBlobSizeForTable(String tableName) throws DatabaseException;
  public abstract ClipboardPage getColumnSizeForTable(String tableName, String columnName) throws DatabaseException;
  public abstract ClipboardPage getBlobSizeFromDatabaseInformationTable(String tableName) throws DatabaseException;


  public abstract ClipboardPage getRowCountByClass(String asClass) throws DatabaseException;
  public abstract ClipboardPage getRowCountForTable(String tableName) throws DatabaseException;
  public abstract void runStatsForSchema() throws DatabaseException;
  public abstract void runStatsForTable(String tableName) throws DatabaseException;
  public abstract void resetQueryExecutionStatistics() throws DatabaseException;
  public abstract void defragmentTable(String tableName) throws DatabaseException;
  public abstract String getExplainPlan(String query) throws DatabaseException;
  public abstract void increaseTextColumnSize(String tableName, String columnName, int size) throws DatabaseException;
  /**
   * Takes the same page and class name as dropIndex, and returns a boolean instead of throwing for
   * each check.
   */
  public abstract boolean validateCreateIndex(ClipboardPage indexInformation, String className) throws DatabaseException;
  
  public abstract void runSelectQuery(String query, ClipboardPage result) throws DatabaseException;
  /**
   * Adds an int row limit to the two-argument runSelectQuery, and results go into the caller's
   * page in both forms.
   */
  public abstract void runSelectQuery(String query,int maxRows, ClipboardPage result) throws DatabaseException;
  /**
   * Declares no DatabaseException, so callers can ask whether the query runner is supported
   * without a try block.
   */
  public boolean isSQLRunnerSupported();
  public abstract StatisticsInformation getStatisticsInformationForTable(String tableName) throws DatabaseException;
  public abstract List<String> getDependentTables(String tableName) throws DatabaseException;
  public abstract List<String> getDependentViews(String columnName) throws DatabaseException;
  /**
   * Takes the index, table and column names as plain Strings, unlike the page-based createIndex
   * above.
   */
  public abstract boolean createIndex(String index_name, String table_name, String column_name) throws DatabaseException;
  /**
   * A nested interface is implicitly static, so implementations do not need an enclosing
   * PegaSchemaDesigner instance.
   */
  public static interface StatisticsInformation{
	  /**
	   * Returns a java.sql.Timestamp, and whether null can come back is left to the
	   * implementation.
	   */
	  public Timestamp whenWereStatisticsLastGenerated(); 
  }


  
}
