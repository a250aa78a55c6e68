/*
 * Holds the description of one index column of a data store table as plain mutable fields. They
 * are filled through setters, read through getters, and all printed by toString for logs. Setters
 * store what they get without checks or conversion, so any field stays null, or 0 and false for
 * the primitives, until set. An index over several columns needs one object per column, told apart
 * by ordinalPosition.
 */
package com.lanritec.platform.datastore.metadata;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * One column of an index of a table of a data store, as the database's metadata describes it
 * (one entry per index column, as JDBC's index information gives them).
 */
public class DatastoreIndexDefinition {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /** the catalog of the table */
    private String tableCatalog;

    /** the data store (database name) the table is in */
    private String dbName;

    /** the schema of the table */
    private String tableSchema;

    /** the indexed table */
    private String tableName;

    /** whether the index allows duplicate values */
    private boolean nonUnique;

    /** the catalog of the index */
    private String indexQualifier;

    /** the index */
    private String indexName;

    /** the kind of index (statistic, clustered, hashed, other) as the driver gives it */
    private String type;

    /** the position of the column in the index */
    private String ordinalPosition;

    /** the indexed column */
    private String columnName;

    /** A for ascending, D for descending, null when not sorted */
    private String sortSequence;

    /** the number of unique values in the index */
    private int cardinality;

    /** the number of pages the index uses */
    private int pages;

    /** the filter of a partial index */
    private String filterCondition;

    public String getTableCatalog() {
        return tableCatalog;
    }

    public void setTableCatalog(String tableCatalog) {
        this.tableCatalog = tableCatalog;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getTableSchema() {
        return tableSchema;
    }

    public void setTableSchema(String tableSchema) {
        this.tableSchema = tableSchema;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * true means duplicates are allowed, so a unique index reads false, and so does an object
     * whose flag was never set.
     */
    public boolean isNonUnique() {
        return nonUnique;
    }

    public void setNonUnique(boolean nonUnique) {
        this.nonUnique = nonUnique;
    }

    public String getIndexQualifier() {
        return indexQualifier;
    }

    public void setIndexQualifier(String indexQualifier) {
        this.indexQualifier = indexQualifier;
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Held as text, so comparing it as a string sorts "10" before "2". Parse it before ordering
     * columns.
     */
    public String getOrdinalPosition() {
        return ordinalPosition;
    }

    public void setOrdinalPosition(String ordinalPosition) {
        this.ordinalPosition = ordinalPosition;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getSortSequence() {
        return sortSequence;
    }

    /**
     * Stored as given, with no check that it is A, D or null.
     */
    public void setSortSequence(String sortSequence) {
        this.sortSequence = sortSequence;
    }

    /**
     * Reads 0 both when the driver reports 0 and when it was never set.
     */
    public int getCardinality() {
        return cardinality;
    }

    public void setCardinality(int cardinality) {
        this.cardinality = cardinality;
    }

    public int getPages() {
        return pages;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public String getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(String filterCondition) {
        this.filterCondition = filterCondition;
    }

    @Override
    public String toString() {
        // toStringHelper keeps null fields, printed as null, in the order they are added, e.g.
        // "DatastoreIndexDefinition{tableCatalog=null, dbName=..., ...}".
        return MoreObjects.toStringHelper(this)
                .add("tableCatalog", tableCatalog)
                .add("dbName", dbName)
                .add("tableSchema", tableSchema)
                .add("tableName", tableName)
                .add("nonUnique", nonUnique)
                .add("indexQualifier", indexQualifier)
                .add("indexName", indexName)
                .add("type", type)
                .add("ordinalPosition", ordinalPosition)
                .add("columnName", columnName)
                .add("sortSequence", sortSequence)
                .add("cardinality", cardinality)
                .add("pages", pages)
                .add("filterCondition", filterCondition)
                .toString();
    }
}
