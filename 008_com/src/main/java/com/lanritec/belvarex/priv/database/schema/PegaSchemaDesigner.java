/*
 * Declares database schema inspection and maintenance: listing top-level schema objects and their
 * metadata, sizes, row counts and statistics, creating, validating and dropping indexes, running
 * select queries and explain plans, refreshing statistics, defragmenting tables and widening text
 * columns. Several lookups exist twice, once returning a new ClipboardPage and once filling a page
 * the caller supplies. Every method except isSQLRunnerSupported and the nested
 * whenWereStatisticsLastGenerated declares DatabaseException.
 */
package com.lanritec.belvarex.priv.database.schema;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.Timestamp;
import java.util.List;

public interface PegaSchemaDesigner
{
    static final String VERSION = ModuleVersion.register("$Id: PegaSchemaDesigner.java 196725 2016-06-09 06:23:32Z UserGolf $");

    ClipboardPage getTopLevelSchemaObjectsForSchema() throws DatabaseException;

    /**
     * Fills the caller's resultsPage instead of returning a new page like the overload above.
     */
    void getTopLevelSchemaObjectsForSchema(ClipboardPage resultsPage) throws DatabaseException;

    /**
     * This createIndex takes an index page and returns a String; the one further down takes a
     * table, a column name or JSON string and an index type and returns a boolean.
     */
    String createIndex(ClipboardPage indexPage, String tableName) throws DatabaseException;

    void dropIndex(ClipboardPage indexPage, String tableName) throws DatabaseException;

    ClipboardPage getMetaDataForSchemaObject(String schemaObjectName) throws DatabaseException;

    /**
     * Returns nothing, so unlike the String form above, its results can only show up on the page
     * passed in or in the implementation's state.
     */
    void getMetaDataForSchemaObject(ClipboardPage schemaObjectPage) throws DatabaseException;

    ClipboardPage getSchemaObjectStats(String schemaObjectName, String schemaObjectType) throws DatabaseException;

    /**
     * Returns a raw List, unlike the List<String> returned by getDependentTables and
     * getDependentViews.
     */
    List getBlobSizeForTablesInSchema() throws DatabaseException;

    ClipboardPage getBlobSizeForTable(String tableName) throws DatabaseException;

    ClipboardPage getColumnSizeForTable(String tableName, String columnName) throws DatabaseException;

    ClipboardPage getBlobSizeFromDatabaseInformationTable(String tableName) throws DatabaseException;

    ClipboardPage getRowCountByClass(String className) throws DatabaseException;

    ClipboardPage getRowCountForTable(String tableName) throws DatabaseException;

    void runStatsForSchema() throws DatabaseException;

    void runStatsForTable(String tableName) throws DatabaseException;

    void resetQueryExecutionStatistics() throws DatabaseException;

    void defragmentTable(String tableName) throws DatabaseException;

    String getExplainPlan(String query) throws DatabaseException;

    void increaseTextColumnSize(String tableName, String columnName, int newSize) throws DatabaseException;

    boolean validateCreateIndex(ClipboardPage indexPage, String tableName) throws DatabaseException;

    void runSelectQuery(String query, ClipboardPage resultsPage) throws DatabaseException;

    /**
     * Same as the form above with an added int maxRows argument.
     */
    void runSelectQuery(String query, int maxRows, ClipboardPage resultsPage) throws DatabaseException;

    boolean isSQLRunnerSupported();

    public StatisticsInformation getStatisticsInformationForTable(String tableNameOrObjectName) throws DatabaseException;

    List<String> getDependentTables(String pStrSchemaObjectName) throws DatabaseException;

    List<String> getDependentViews(String pStrSchemaObjectName) throws DatabaseException;

    boolean createIndex(String tableName, String columnNameOrJSON, String indexType) throws DatabaseException;

    /**
     * One-method view of a table's statistics, returned by getStatisticsInformationForTable,
     * giving the time they were last generated as a java.sql.Timestamp.
     */
    public interface StatisticsInformation
    {
        Timestamp whenWereStatisticsLastGenerated();
    }
}
