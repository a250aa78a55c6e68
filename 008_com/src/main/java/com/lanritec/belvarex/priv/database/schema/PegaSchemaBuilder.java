/*
 * Declares a builder for schema changes on a table. Fourteen of its methods return a
 * PegaSchemaBuilder, so such calls can be chained; they cover optimizing the class, its properties
 * and partitions, keys, indexes, views, dropping tables and views, and cloning for a new class.
 * The remaining methods read table, index and view names, preview schema changes as a list of
 * strings, apply them, or pair optimizeForBulkWrites with restore.
 */
package com.lanritec.belvarex.priv.database.schema;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.List;

public interface PegaSchemaBuilder
{
    static final String VERSION = ModuleVersion.register("$Id: PegaSchemaBuilder.java 196725 2016-06-09 06:23:32Z UserGolf $");

    public PegaSchemaBuilder optimizeClass() throws DatabaseException;

    public PegaSchemaBuilder optimizeClassWithNoLogging(boolean useIncludes, boolean useCompression) throws DatabaseException;

    public String getTableName();

    public String getUniqueIndexName();

    public PegaSchemaBuilder optimizeProperty(String propertyName) throws DatabaseException;

    /**
     * Varargs: any number of column names may be passed, and passing none arrives as an empty
     * array.
     */
    public PegaSchemaBuilder setPrimaryKeyColumns(String... primaryKeyName) throws DatabaseException;

    public PegaSchemaBuilder dropTable() throws DatabaseException;

    /**
     * Takes a boxed Boolean, so null is a possible argument apart from true and false; the
     * overload above takes no flag.
     */
    public PegaSchemaBuilder dropTable(Boolean onlyIfEmpty) throws DatabaseException;

    /**
     * The result is typed only as Object, and restore below is the one method here taking an
     * Object, under the name uniqueIndexMapping.
     */
    public Object optimizeForBulkWrites() throws DatabaseException;

    public void restore(Object uniqueIndexMapping) throws DatabaseException;

    public void applySchemaChanges() throws DatabaseException;

    public List<String> previewSchemaChanges() throws DatabaseException;

    public PegaSchemaBuilder dropView() throws DatabaseException;

    public PegaSchemaBuilder unoptimizeProperty(String propertyName) throws DatabaseException;

    public PegaSchemaBuilder createView( ClipboardPage clipboardPage) throws DatabaseException;

    public String getViewName();

    public PegaSchemaBuilder createIndex(String indexName, List<String> properties) throws DatabaseException;

    public PegaSchemaBuilder addPartitionToTable( String table , String clause ) throws DatabaseException;

    public PegaSchemaBuilder optimizePartition( String table , String partition , String clause ) throws DatabaseException;

    /**
     * Unlike the other thirteen methods that return the builder, this one declares no checked
     * DatabaseException.
     */
    public PegaSchemaBuilder setZOSConfigurationValue( String key, String value );
    
    public PegaSchemaBuilder cloneAndOptimizeForNewClass(String aNewClassName, String aObjectName) throws DatabaseException;
}
