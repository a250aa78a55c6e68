package com.lanritec.platform.schemageneration.table;

import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;

import java.util.Set;

/**
 * Interface for the TableFactory, which is responsible for creating new Table instances.
 * <p>
 * Tables can come from these sources:
 * <ul>
 * <li>Read from an XML table definition</li>
 * <li>Read from a real table in a database</li>
 * </ul>
 * <p>
 */
public interface TableFactory {

    String VERSION = "$Id:$";

    /**
     * Parses a table definition from its XML form, as written by Table.toXML.
     */
    Table fromXML(String xml) throws SchemaGenerationException;

    /**
     * Create a table from an existing table in a DB.
     *
     * @param databaseName  the name of the database to retrieve the table definition from
     * @param schema        the name of the schema of the table
     * @param tableNames    the names of the tables in the database
     * @param includeViews  include views when populating constraints dependent on views in any database
     * @param dbInfo        database details for the table
     *
     * @return a {@link Table}.
     *
     * @throws SchemaGenerationException if something went wrong
     */
    Table fromDatabase(String databaseName, String schema, Set<String> tableNames, boolean includeViews, DBInfo dbInfo) throws SchemaGenerationException;

}
