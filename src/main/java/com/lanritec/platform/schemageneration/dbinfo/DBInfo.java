package com.lanritec.platform.schemageneration.dbinfo;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.table.ColumnCaseMap;
import com.lanritec.platform.schemageneration.table.TargetDatabaseTable;

import java.sql.Connection;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Contains information about a target database for schema generation.
 */
public interface DBInfo
{
    String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Returns the string identifier for this target database.
     */
    String getName();

    /**
     * Returns the default schema name for the target database.
     *
     * @return The default schema name
     */
    String getDefaultSchema();

    /**
     * Decides whether admin-level statements can run on a separate connection from the base user.
     */
    boolean isAdminConnectionSpecified();

    /**
     * The provider is chosen per source database name, so two sources can yield different naming
     * sequences.
     */
    DB2ZosObjectNameProvider getDB2ZosObjectNameProvider(String sourceDBName);

    /**
     * Determines whether or not this database supports the create or replace view syntax supported in Postgres.
     *
     * @return whether or not the target database supports create or replace view.
     */
    boolean isCreateOrReplaceViewEnabledForPostgres();

    /**
     * True only for a z/OS target with explicit DDL generation turned on; the two conditions are
     * never split.
     */
    boolean isZosAndExplicitDDLForZosEnabled();

    /**
     * Gets the equivalent {@link DBPlatform} for this database.
     *
     * @return the {@link DBPlatform} which corresponds to this database.
     */
    DBPlatform getPlatform();

    /**
     * Returns an instance of {@link DB2ZosPropertyProvider}.
     *
     * @return an instance of {@link DB2ZosPropertyProvider}.
     */
    DB2ZosPropertyProvider getDB2ZosPropertyProvider();

    /**
     * Indicate whether the database prefers quoted casing of aliases for views over unquoted
     *
     * @return true if the database respects quoted casing for aliases in views
     */
    boolean useQuotedAliasCasingForViews();

    /**
     * Returns the context-adjusted identifier casing
     *
     * @param identifier The identifier, non-null
     * @return The identifier in the correct case
     */
    String normalizeIdentifierCasing(String identifier);

    /**
     * @return true if the database prefers quoted column names over unquoted
     */
    boolean useQuotedColumns();

    /**
     * Get a map of unqualified table names to the corresponding TargetDatabaseTable fully qualified tables.
     *
     * @param unqualifiedTableNames Unqualified table names.
     *
     * @return Map of unqualified table names to fully qualified tables
     */
    Map<String, TargetDatabaseTable> searchForUnqualifiedTables(Collection<String> unqualifiedTableNames) throws SchemaGenerationException;

    /**
     * Returns the base connection user associated with the target database.
     *
     * @return base connection user name
     */
    String getBaseConnectionUserName() throws SchemaGenerationException;

    /**
     * Generally will return the same value as {@link DBInfo#getBaseConnectionUserName()} but if the implementation
     * supports non admin execution mode this may differ.
     *
     * @return user that will execute the schema
     */
    String getUserThatExecutesSchema() throws SchemaGenerationException;

    /**
     * May query the database, hence the checked exception.
     */
    boolean isUnicodeDatabase() throws SchemaGenerationException;

    /**
     * Determines whether or not the target database is a Multi-Tenant database.
     *
     * @return whether or not the target database is a Multi-Tenant database
     */
    boolean isMT();

    /**
     * If the target is an MT cluster then this will return the tenant name.
     *
     * @return tenant name for MT target or otherwise null
     */
    String getTenantName();

    /**
     * If the target is an MT cluster then this will return the tenant unique id.
     *
     * @return Tenant unique id for MT target or otherwise null
     */
    String getTenantUniqueID();

    /**
     * Determines whether or not the current context is a tenant context in an MT cluster environment.
     *
     * @return whether or not the current context is a tenant context
     */
    boolean isTenantContext();

    /**
     * Reports whether the pairing of a package table and a customer table needs tenant
     * qualification; the result can depend on database lookups.
     */
    boolean requiresTenantQualification(String packageTable, String customerTable)
            throws SchemaGenerationException;

    /**
     * Reconciles the candidate column names with the columns already known to be case sensitive
     * for the given table.
     */
    ColumnCaseMap getCaseSensitiveColumnNamesForTable(List<String> possibleCaseSensitiveColumnNames, Set<String> knownCaseSensitiveColumns, String tableWithColumns) throws SchemaGenerationException;

    /**
     * Gets a model table name related to the class.
     *
     * @param className class name
     */
    Optional<String> getModelTableName(String className) throws SchemaGenerationException;

    /**
     * Gets the names of model tables related to classnames starting with a prefix.
     *
     * @param prefix prefix to match class names against
     */
    List<String> getMatchingModelTables(String prefix) throws SchemaGenerationException;

    /**
     * Determines whether or not a given table exists in the database.
     *
     * @param schemaName the name of the schema of the table
     * @param tableName the name of the table
     * @return whether or not the table exists
     */
    boolean doesTableExist(String schemaName, String tableName) throws SchemaGenerationException;

    /**
     * Check if the actual property name in table is a valid property or matches a valid property in the case insensitive mode.
     *
     * @param tableName name of the table
     * @param actualPropertyName actual property name being checked
     * @param extended determines whether the property needs to be marked extended
     *
     * @return true if actualPropertyName is a valid property name
     */
    boolean isValidPropertyName(String tableName, String actualPropertyName, boolean extended) throws SchemaGenerationException;

    /**
     * Determines whether or not the class associated with a potential child table contains any of the specified
     * "parent" ancestor Table names
     *
     * @param potentialAncestorTableNames a set of table names (class names / database tables)
     * @param child the child table name
     * @return whether or not any of the potential ancestors are actually ancestors of the child table class
     * @throws SchemaGenerationException
     */
    boolean isAncestorOf(Set<String> potentialAncestorTableNames, String child)
            throws SchemaGenerationException;

    /**
     * Executes {@code function} against a JDBC Connection not corrected by any filters.
     *
     * @param function function to execute
     * @param <T> return type for the function
     * @param <X> throws type for the function
     *
     * @return result of the function
     */
    <T, X extends Exception> T getWithRawJDBCConnection(ConnectionFunction<T,X> function) throws X;

    /**
     * Executes {@code consumer} against a JDBC Connection not corrected by any filters.
     *
     * @param consumer action to execute
     * @param <X> throws type for the consumer
     */
    <X extends Exception> void doWithRawJDBCConnection(ConnectionConsumer<X> consumer) throws X;

    /**
     * Lets callers run JDBC work that throws its own checked exception type, so nothing needs to
     * be wrapped.
     */
    @FunctionalInterface
    interface ConnectionFunction<R, X extends Exception>
    {
        /**
         * The connection belongs to the DBInfo implementation; callers should not close it or keep
         * it past this call.
         */
        R apply(Connection connection) throws X;
    }

    @FunctionalInterface
    interface ConnectionConsumer<X extends Exception>
    {
        void accept(Connection connection) throws X;
    }
}
