package com.lanritec.platform.schemamanagement;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaTableTypes;
import com.lanritec.belvarex.priv.database.TableClassMappingInfo;
import com.lanritec.belvarex.priv.rulemgmt.schema.DDLWrapper;
import com.lanritec.belvarex.priv.sysmgmt.PegaSchemaChangeUtility;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.schemageneration.table.Table;
import com.lanritec.platform.schemageneration.table.TargetDatabaseTable;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public interface SchemaChangeUtility extends PegaSchemaChangeUtility {

    String VERSION = ModuleVersion.register("$Id: SchemaChangeUtility.java 189926 2016-04-29 02:17:50Z LeeExample $");

    /**
     * Applies DDL operations to the database
     *
     * @throws com.lanritec.platform.schemamanagement.SchemaManagementException
     */
    void applyImportDDL(List<DDLWrapper> ddls) throws SchemaManagementException;

    /**
     * Generates DDL operation to bring database or XML tables up to date.
     * <P>
     * This method generates the DDL (Data Definition Language) Statements to modify a destination table definition to be have an equivalent structure
     * to the source table definition.
     * <P>
     * This method supports:
     * <ul>
     * <li>Generate a DDL set of instructions to take a source table definition and modify a destination table definition to be have an equivalent
     * structure.
     * <li>Always specify a destination table name to the generated DDL
     * <li>May optionally specify an destination schema to affect the table and all its objects (primary key and indexes)
     * </ul>
     *
     * @param dbNames
     * @param targetTables Mapping database name to {@link TargetDatabaseTable} for which to generate DDL
     * @param tables       Mapping fully qualified table name to {@link Table} that the targetTables should be equivalent to
     * @return List of DDL instructions to convert from actual existing tables to expected tables.
     */
    List<DDLWrapper> generateDDL(Map<String, String> dbNames, Map<String, TargetDatabaseTable> targetTables,
            Map<String, Table> tables);

    /**
     * Reads sourceTable and writes it out as XML under targetTable, optionally fixing column
     * casing.
     */
    String exportTableToXML(String dbName, String schema, String targetTable, String sourceTable, boolean updateCasing)
        throws SchemaManagementException;

    /**
     * Includes indexes by default, passing the casing flag on as updateCasing.
     */
    default Table readTable(String dbName, String schema, String name, String modelTableName, boolean correctColumnCasing)
        throws SchemaManagementException {
        return readTable(dbName, schema, name, modelTableName, correctColumnCasing, true);
    }

    /**
     * schema may be null; targetTable and sourceTable name the table to produce and the table to
     * read.
     */
    Table readTable(String dbName, @Nullable String schema, String targetTable, String sourceTable, boolean updateCasing, boolean includeIndexes)
        throws SchemaManagementException;

    /**
     * Resolves the table name to use when deploying sourceDatabaseTable as targetDatabaseTable in
     * dbName.
     */
    String getDeploymentTableName(String dbName, String targetDatabaseTable, String sourceDatabaseTable) throws SchemaManagementException;

    /**
     * Generates the schema changes for tableTypes, returning one mapping entry per affected table
     * class.
     */
    List<TableClassMappingInfo> generateSchemaChanges(Set<PegaTableTypes> tableTypes) throws DatabaseException;

    /**
     * Generates the SchemaChanges to be performed for a specific {@code tableCategory}.
     *
     * @param tableTypes  the category of database tables to be detected and updated.
     * @param includeMOS only when truthy, table preparation steps will be executed on the database
     * @return a list of {@link TableClassMappingInfo} that can be displayed to the user for confirmation.
     */
    List<TableClassMappingInfo> generateSchemaChanges(Set<PegaTableTypes> tableTypes, boolean includeMOS) throws DatabaseException;

    /**
     * Applies the changes from a generateSchemaChanges call and returns the mappings as applied.
     */
    List<TableClassMappingInfo> applySchemaChanges(List<TableClassMappingInfo> tableClassMappingList) throws DatabaseException;

    /**
     * Applies the SchemaChanges as needed to database tables to realise the current state of column, index and tableClass definitions for
     * {@code tableCategory}.
     *
     * @param tableClassMappingList a list of {@link TableClassMappingInfo} as received from a {@link #generateSchemaChanges(Set, boolean)} call.
     * @param includeMOS only when truthy, table preparation steps will be executed on the database
     * @return a list of {@link TableClassMappingInfo} provided the table and column information applied to the database.
     */
    List<TableClassMappingInfo> applySchemaChanges(List<TableClassMappingInfo> tableClassMappingList, boolean includeMOS) throws DatabaseException;

}
