/*
 * Immutable holder for the database, schema and table that an ID generation query targets.
 */
package com.lanritec.platform.datastore.id;

/**
 * Information about the query target that's used for ID Generation.
 */

public class QueryTargetInformation {
    private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id:$");

    private final String databaseName;
    private final String schemaName;
    private final String table;

    public QueryTargetInformation(String databaseName, String schemaName, String table) {
        this.databaseName = databaseName;
        this.schemaName = schemaName;
        this.table = table;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * Joins schema and table with a dot: schema "data" and table "ids" give "data.ids". The
     * database name is not part of the result.
     */
    public String getFullyQualifiedTableName() {
        return schemaName + "." + table;
    }

    public String getTableName() {
        return table;
    }
}
