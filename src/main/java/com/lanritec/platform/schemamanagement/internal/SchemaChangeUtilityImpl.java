/*
 * Serves schema change requests in two ways: importing, reading, cloning and table naming are done
 * here with the table model and the database info map, while column, index, drop and schema-change
 * generation and application calls are forwarded unchanged to the legacy utility. The info map is
 * fetched once at construction and shared by every lookup by database name. Imported DDL passes
 * three checks per statement, then runs grouped by database with cross-database grants first.
 * Cloning reads the base class's table, derives a delta for the new table, turns it into DDL under
 * the default multi-tenant policy and may execute it after a setting and privilege check.
 */
package com.lanritec.platform.schemamanagement.internal;

import com.google.common.base.Strings;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.ddlcomp.LegacySchemaChangeUtility;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaClassDefinition;
import com.lanritec.belvarex.priv.database.PegaTableTypes;
import com.lanritec.belvarex.priv.database.TableClassMappingInfo;
import com.lanritec.belvarex.priv.rulemgmt.schema.DDLWrapper;
import com.lanritec.belvarex.priv.sysmgmt.ColumnChange;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;
import com.lanritec.platform.schemageneration.dbinfo.DBPlatform;
import com.lanritec.platform.schemageneration.ddl.ChangeLogConstants;
import com.lanritec.platform.schemageneration.ddl.IDDLExecutionWrapper;
import com.lanritec.platform.schemageneration.table.Table;
import com.lanritec.platform.schemageneration.table.TableDelta;
import com.lanritec.platform.schemageneration.table.TableFactory;
import com.lanritec.platform.schemageneration.table.TargetDatabaseTable;
import com.lanritec.platform.schemamanagement.SchemaChangeUtility;
import com.lanritec.platform.schemamanagement.SchemaManagementException;
import com.lanritec.platform.schemamanagement.dbinfo.DBInfoFactory;
import com.lanritec.platform.schemamanagement.internal.generators.ImportDDLGenerator;
import com.lanritec.platform.schemamanagement.internal.generators.ImportDDLGeneratorFactory;
import com.lanritec.platform.schemamanagement.internal.table.MappedClassPopulator;
import com.lanritec.platform.schemamanagement.internal.table.TableRenamingHelperFactory;
import com.lanritec.platform.schemamanagement.mt.MultiTenantPolicyFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaChangeUtilityImpl implements SchemaChangeUtility {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final Logger slf4jLog = LoggerFactory.getLogger(SchemaChangeUtilityImpl.class);

    /**
     * Target of every plain delegating method below; the constructor also gives it a reference
     * back to this object.
     */
    private final LegacySchemaChangeUtility legacySchemaChangeUtility;
    /**
     * Filled once from DBInfoFactory in the constructor, so later calls all resolve database names
     * against the same map.
     */
    private final DBInfoMap infoMap;
    private final TableFactory tableFactory;
    private final MappedClassPopulator mappedClassPopulator;
    /**
     * The injected Database narrowed to EngineDatabase; used for class definition lookups and for
     * running DDL.
     */
    private final EngineDatabase db;
    private final ImportDDLGeneratorFactory importDDLGeneratorFactory;
    private final TableRenamingHelperFactory tableRenamingHelperFactory;
    private final SystemSettings systemSettings;
    /**
     * Read only when a clone is applied, to get the current thread for the privilege check.
     */
    private final Supplier<PRThread> threadSupplier;
    private final MultiTenantPolicyFactory multiTenantPolicyFactory;

    @Inject
    public SchemaChangeUtilityImpl(
            LegacySchemaChangeUtility legacySchemaChangeUtility,
            Database db,
            DBInfoFactory infoFactory,
            TableFactory tableFactory,
            MappedClassPopulator mappedClassPopulator,
            ImportDDLGeneratorFactory importDDLGeneratorFactory,
            TableRenamingHelperFactory tableRenamingHelperFactory,
            SystemSettings systemSettings,
            Supplier<PRThread> threadSupplier,
            MultiTenantPolicyFactory multiTenantPolicyFactory) {

        this.legacySchemaChangeUtility = legacySchemaChangeUtility;
        // If the injected Database is not an EngineDatabase, construction fails here with a
        // ClassCastException.
        this.db = (EngineDatabase) db;
        this.infoMap = infoFactory.getDBInfoMap();
        this.tableFactory = tableFactory;
        this.mappedClassPopulator = mappedClassPopulator;
        this.importDDLGeneratorFactory = importDDLGeneratorFactory;
        this.tableRenamingHelperFactory = tableRenamingHelperFactory;
        this.systemSettings = systemSettings;
        this.threadSupplier = threadSupplier;
        this.multiTenantPolicyFactory = multiTenantPolicyFactory;

        // Runs after every field is assigned, so the legacy utility can call back into a fully
        // set-up object; the two now reference each other.
        legacySchemaChangeUtility.setNewSchemaChangeUtility(this);
    }

    /**
     * Validates every statement before running any, so one rejected statement stops the whole
     * import with nothing executed. Each wrapper is stamped with the IMPORT change source, then
     * filed under its database name in one of two maps.
     */
    @Override
    public void applyImportDDL(List<DDLWrapper> ddlWrapperList) throws SchemaManagementException {
        // Null and empty input are treated alike: a log line and no database call.
        if (ddlWrapperList == null || ddlWrapperList.isEmpty()) {
            slf4jLog.info("No DDL changes were provided to apply.");
            return;
        }

        Map<String, List<IDDLExecutionWrapper>> grants = new HashMap<>();
        Map<String, List<IDDLExecutionWrapper>> tableChanges = new HashMap<>();

        // group the DDL per database, keeping grants from other databases apart from the table changes
        for (DDLWrapper ddlWrapper : ddlWrapperList) {
            // Each element must be an IDDLExecutionWrapper; any other DDLWrapper fails this cast
            // with a ClassCastException.
            IDDLExecutionWrapper wrapper = (IDDLExecutionWrapper) ddlWrapper;
            // The checks run in this order, so a statement that fails several of them reports only
            // the vendor portability problem.
            validateCrossVendorPortability(wrapper);
            validateRequiredChange(wrapper);
            validateTypeChange(wrapper);

            wrapper.setExecutionSource(ChangeLogConstants.changeSource.IMPORT.getValue());

            String dbName = wrapper.getDatabaseName();

            // Example: a wrapper for database A with isGrantFromOtherDB true, plus table changes
            // for A and B, gives grants {A:[grant]} and tableChanges {A:[change1], B:[change2]};
            // the grant then runs before both table batches.
            Map<String, List<IDDLExecutionWrapper>> wrapperMap = wrapper.isGrantFromOtherDB() ? grants : tableChanges;
            // computeIfAbsent creates a list on the first statement for a database, so each list
            // keeps the input order of its statements.
            List<IDDLExecutionWrapper> wrapperList = wrapperMap.computeIfAbsent(dbName, k -> new ArrayList<>());
            wrapperList.add(wrapper);
        }

        // Databases within each map are visited in HashMap order, which is unspecified; the first
        // DatabaseException ends the method, so batches not yet reached are not run.
        try {
            // first, apply the grants
            for (String dbName : grants.keySet()) {
                db.executeDBSchemaDDL(grants.get(dbName), dbName, null, null);
            }

            // next, apply the table changes
            for (String dbName : tableChanges.keySet()) {
                db.executeDBSchemaDDL(tableChanges.get(dbName), dbName, null, null);
            }
        } catch (DatabaseException e) {
            throw new SchemaManagementException(e);
        }

    }

    /**
     * Rejects a flagged type change on any platform, logging the statement first so it appears
     * alongside the exception.
     */
    private void validateTypeChange(final IDDLExecutionWrapper wrapper) throws SchemaManagementException {

        if (wrapper.isTypeChange()) {

            slf4jLog.error("The following SQL statement will fail because type changes are not allowed.  " +
                    "Please consult your System Administrator or DBA for next steps.");

            slf4jLog.error("     {}", wrapper.getStatement());

            throw new SchemaManagementException("Failed to apply schema changes - there is a type change.");
        }
    }

    /**
     * A column requirement change is rejected only when the statement's database reports an isZos
     * platform; on any other platform it passes.
     */
    private void validateRequiredChange(final IDDLExecutionWrapper wrapper) throws SchemaManagementException {

        if (wrapper.isRequiredChange()) {
            final DBInfo infoForDB = infoMap.getInfoForDB(wrapper.getDatabaseName());
            if (infoForDB.getPlatform().isZos()) {
                slf4jLog.error("The following statement contains a column requirement change.  " +
                        "Please consult your DBA or System Administrator.");

                slf4jLog.error("     {}", wrapper.getStatement());

                throw new SchemaManagementException("Failed to apply schema changes - there is a column requirement change.");
            }
        }
    }

    /**
     * Both conditions must hold to reject: a statement with non-importable objects passes when it
     * was exported from the same vendor, and one without them passes whatever its source.
     */
    private void validateCrossVendorPortability(final IDDLExecutionWrapper wrapper) throws SchemaManagementException {

        if (wrapper.containsNonImportableObjects() && !wrapper.wasExportedFromSameDBVendor()) {
            // The legacy integer codes are mapped to readable descriptions here only for the log
            // message.
            String srcDBType = DBPlatform.fromLegacyInt(wrapper.getSourceDBType()).getDBTypeDescription();
            String tgtDBType = DBPlatform.fromLegacyInt(wrapper.getTargetDBType()).getDBTypeDescription();

            slf4jLog.error("This schema change can't be applied automatically because it contains potentially vendor specific constructs ");
            slf4jLog.error("that were exported from a different database vendor that may not be portable on your database platform: ");
            slf4jLog.error("");
            slf4jLog.error("\t{}", wrapper.getStatement());
            slf4jLog.error("");
            slf4jLog.error("(Export Platform: {}, Import Platform: {})", srcDBType, tgtDBType);
            slf4jLog.error("");
            slf4jLog.error("Please manually reconcile and apply schema changes and re-import this application archive.");

            throw new SchemaManagementException("This schema change needs to be applied manually as it contains vendor specific constructs "
                    + "that may not be portable across database platforms -- see the log for more details.");
        }
    }

    /**
     * Builds a fresh generator per call from the shared info map and the three caller maps; it
     * only produces DDL and runs nothing, so the result can be passed to applyImportDDL.
     */
    @Override
    public List<DDLWrapper> generateDDL(
            Map<String, String> remappedTables,
            Map<String, TargetDatabaseTable> projectedTableToSchemaMapping,
            Map<String, Table> tableMap
    ) {
        final ImportDDLGenerator ddlGenerator = importDDLGeneratorFactory.create(infoMap, remappedTables, tableMap, projectedTableToSchemaMapping);
        return ddlGenerator.generateDDL();
    }

    /**
     * Reads the table through the five-argument readTable overload and serializes it with toXML;
     * schema generation failures come out as SchemaManagementException.
     */
    @Override
    public String exportTableToXML(
            final String dbName,
            String schema, String name,
            String modelTableName,
            boolean correctColumnCasing)
            throws SchemaManagementException {
        try {
            final Table table = readTable(dbName, schema, name, modelTableName, correctColumnCasing);
            return table.toXML();

        } catch (SchemaGenerationException e) {
            throw new SchemaManagementException(e);
        }

    }

    /**
     * Builds the table from the live database, then adjusts it: renamed to the model name when one
     * is given, and with view references replaced when undoRenaming is set. The replace step uses
     * the whole info map rather than just this database's entry.
     */
    @Override
    public Table readTable(String dbName,
                           @Nullable String schema,
                           String name,
                           String modelTableName,
                           boolean correctColumnCasing,
                           boolean undoRenaming
    ) throws SchemaManagementException {
        try {
            // Stays null unless correctColumnCasing is set, in which case it holds the classes
            // mapped to the table; fromDatabase receives whichever value results.
            Set<String> classSet = null;
            final DBInfo dbInfo = infoMap.getInfoForDB(dbName);

            if (correctColumnCasing) {
                classSet = mappedClassPopulator.getClassesMappedToTable(name, dbInfo);
            }
            Table table = tableFactory.fromDatabase(name, schema, classSet, undoRenaming, dbInfo);
            // Null and empty model names both skip the rename, e.g. "" keeps the database name;
            // rename's result replaces the local table.
            if (!Strings.isNullOrEmpty(modelTableName)) {
                table = table.rename(modelTableName);
            }

            if (undoRenaming) {
                table = table.replaceViewReferences(infoMap);
            }

            return table;
        } catch (SchemaGenerationException e) {
            throw new SchemaManagementException(e);
        }
    }

    /**
     * Creates a new renaming helper bound to the info map on each call and asks it for the
     * deployment name of the model table.
     */
    @Override
    public String getDeploymentTableName(String dbName, String schema, String modelTableName) throws SchemaManagementException {

        return tableRenamingHelperFactory.create(infoMap)
                .getDeploymentTableName(dbName, schema, modelTableName);
    }

    /**
     * This and the following methods up to cloneTableForClass pass their arguments to the legacy
     * utility unchanged and return its result.
     */
    @Override
    public List<TableClassMappingInfo> generateSchemaChanges(Set<PegaTableTypes> tableTypes) throws DatabaseException {
        return legacySchemaChangeUtility.generateSchemaChanges(tableTypes);
    }

    @Override
    public List<TableClassMappingInfo> generateSchemaChanges(Set<PegaTableTypes> tableTypes, boolean bypassInstanceCount) throws DatabaseException {
        return legacySchemaChangeUtility.generateSchemaChanges(tableTypes, bypassInstanceCount);
    }

    @Override
    public List<TableClassMappingInfo> applySchemaChanges(List<TableClassMappingInfo> schema) throws DatabaseException {
        return legacySchemaChangeUtility.applySchemaChanges(schema);
    }

    @Override
    public List<TableClassMappingInfo> applySchemaChanges(List<TableClassMappingInfo> schema, boolean failOnError) throws DatabaseException {
        return legacySchemaChangeUtility.applySchemaChanges(schema, failOnError);
    }

    @Override
    public List<DDLWrapper> generateAddColumnDDL(String aClassName, List<ColumnChange> columnsToChange, String changeSource, boolean apply) throws DatabaseException {
        return legacySchemaChangeUtility.generateAddColumnDDL(aClassName, columnsToChange, changeSource, apply);
    }

    @Override
    public List<DDLWrapper> generateAddColumnDDL(String aClassName, List<String> aPropertiesToAdd, List<Integer> aOverrideSize, String changeSource, boolean apply) throws DatabaseException {
        return legacySchemaChangeUtility.generateAddColumnDDL(aClassName, aPropertiesToAdd, aOverrideSize, changeSource, apply);
    }

    @Override
    public List<DDLWrapper> generateAddColumnDDL(String aClassName, List<ColumnChange> columnsToAdd, String changeSource, String aUsername, String aPassword, boolean apply) throws DatabaseException {
        return legacySchemaChangeUtility.generateAddColumnDDL(aClassName, columnsToAdd, changeSource, aUsername, aPassword, apply);
    }

    @Override
    public List<DDLWrapper> generateAddColumnDDL(String aClassName, List<String> aPropertiesToAdd, List<Integer> aOverrideSize, String changeSource, String aUsername, String aPassword, boolean apply) throws DatabaseException {
        return legacySchemaChangeUtility.generateAddColumnDDL(aClassName, aPropertiesToAdd, aOverrideSize, changeSource, aUsername, aPassword, apply);
    }

    @Override
    public String getDatatypeStringForProperty(String className, String propertyName) throws DatabaseException {
        return legacySchemaChangeUtility.getDatatypeStringForProperty(className, propertyName);
    }

    @Override
    public String modifyTableForExternalMapping(String topLevelClass, String referencedPageClass, String propertyName) throws DatabaseException {
        return legacySchemaChangeUtility.modifyTableForExternalMapping(topLevelClass, referencedPageClass, propertyName);
    }

    /**
     * Convenience overload with descendant columns excluded.
     */
    @Override
    public List<DDLWrapper> cloneTableForClass(String baseClassName, String toClassName, String newTableName) throws DatabaseException {

        return cloneTableForClass(baseClassName, toClassName, newTableName, false);
    }

    /**
     * Takes the target database from the base class's own definition; baseClassName must resolve
     * to a definition, since getDatabase is called on the result.
     */
    @Override
    public List<DDLWrapper> cloneTableForClass(
            String baseClassName,
            String toClassName,
            String newTableName,
            boolean includeDescendantColumns
    ) throws DatabaseException {
        ClassDefinition cd = db.getClassDef(baseClassName);
        return cloneTableForClass(baseClassName, toClassName, newTableName, includeDescendantColumns, cd.getDatabase());
    }

    /**
     * Defaults apply to true, so this overload also runs the setting and privilege check and
     * executes the DDL.
     */
    @Override
    public List<DDLWrapper> cloneTableForClass(
            String baseClassName,
            String toClassName,
            String newTableName,
            boolean includeDescendantColumns,
            String databaseName
    ) throws DatabaseException {

        return cloneTableForClass(baseClassName, toClassName, newTableName, includeDescendantColumns, databaseName, true);
    }

    /**
     * Steps: optional permission check, database name check, reading the base class's table,
     * computing the clone delta for newTableName in databaseName, generating DDL, tagging it as
     * CLONE_TABLE and, when apply is set, executing it. With apply false the database is not
     * changed and the generated DDL is only returned.
     */
    @Override
    public List<DDLWrapper> cloneTableForClass(
            String baseClassName,
            String toClassName,
            String newTableName,
            boolean includeDescendantColumns,
            String databaseName,
            boolean apply)
            throws DatabaseException {

        // The setting and privilege check comes before the null databaseName check, so with apply
        // set, a failing setting is reported even when databaseName is null.
        if (apply) {
            checkRequiredCloneDassAndPrivilegeAreValid();
        }

        if (databaseName == null) {
            throw new DatabaseException("databaseName is required");
        }

        // The cast gives access to the database type used below; the definition returned for
        // baseClassName must be this subtype.
        PegaClassDefinition cd = (PegaClassDefinition) db.getClassDef(baseClassName);
        String target = toClassName;
        // For a History- target the base class name is used instead, e.g. toClassName "History-X"
        // with baseClassName "Y" sets target to "Y"; a null toClassName stays null.
        if ((toClassName != null) && toClassName.startsWith("History-")) {
            target = baseClassName;
        }

        // nothing is cloned for database type 8; type 9 is Cassandra
        if (cd.getDatabaseType() == 8) {
            return Collections.emptyList();
        }
        if (cd.getDatabaseType() == 9) {
            throw new UnsupportedOperationException("Schema Change Utility does not currently support Cassandra");
        }

        // A target without a class definition is only logged; the clone still proceeds, with
        // classToClone set to null.
        boolean targetIsSet = true;

        if (db.getClassDef(target) == null) {
            targetIsSet = false;
            slf4jLog.error("Unable to get class definition for class: {}", target);
        }

        try {

            // Reads the base table from the base class's own database and schema, with no model
            // rename, no casing correction and no undoing of renames.
            final Table baseTable = readTable(
                    cd.getDatabase(),
                    cd.getTable().getSchemaNameForTable(),
                    cd.getTable().getTableName(),
                    null,
                    false,
                    false
            );

            // The delta is built against databaseName's info, which may differ from the database
            // the base table was read from.
            final DBInfo dbInfo = infoMap.getInfoForDB(databaseName);

            final String classToClone = targetIsSet ? target : null;

            final TableDelta delta =
                    baseTable.clone(newTableName, classToClone, includeDescendantColumns, dbInfo);

            // The DDL here uses the default multi-tenant policy from the factory.
            final List<IDDLExecutionWrapper> ddl =
                    delta.getDDL(infoMap, multiTenantPolicyFactory.getDefaultMTPolicy());
            for (IDDLExecutionWrapper wrapper : ddl) {
                wrapper.setExecutionSource(ChangeLogConstants.changeSource.CLONE_TABLE.toString());
            }
            if (apply) {
                // Unlike the import path, this execution passes the target class and the new table
                // name along with the DDL.
                db.executeDBSchemaDDL(ddl, databaseName, target, newTableName, null, null);
            }

            // Returned whether or not it was applied, so callers that pass apply false still
            // receive the statements.
            return upCastList(ddl);

        } catch (SchemaManagementException | SchemaGenerationException e) {
            throw new DatabaseException(e, "Failed to clone table");
        }

    }

    /**
     * Copies a list into a new list typed by a supertype; the identity map is what lets a
     * List<IDDLExecutionWrapper> be returned as a List<DDLWrapper>, since Java generics are
     * invariant.
     */
    private <T extends U, U> List<U> upCastList(List<T> list) {
        return list.stream().map(item -> item).collect(Collectors.toList());
    }

    private void checkRequiredCloneDassAndPrivilegeAreValid() {
        // Boolean.parseBoolean yields true only for "true" in any letter case; a missing (null) or
        // any other value counts as false and fails the check.
        final boolean dassValue = Boolean.parseBoolean(systemSettings.getDynamic("Pega-RULES", "database/AutoDBSchemaChanges"));

        if (!dassValue) {
            throw new PRRuntimeException("Required DASS(database/AutoDBSchemaChanges=false) value is not valid.");
        }

        // The privilege is checked only after the setting passes, for the current thread from the
        // supplier against @baseclass.
        PRThread thread = threadSupplier.get();
        final boolean privilegeValue = thread.getPublicAPI().getAuthorizationHandle().havePrivilege(thread, "SchemaTableCreation", "@baseclass", null);
        if (!privilegeValue) {
            throw new PRRuntimeException("Required Privilege(SchemaTableCreation=false) value is not valid.");
        }
    }

    /**
     * Like the earlier pass-through methods, these three forward to the legacy utility unchanged.
     */
    @Override
    public void dropTables(Collection<String> tablesToDrop, String aDbName) throws DatabaseException {
        legacySchemaChangeUtility.dropTables(tablesToDrop, aDbName);
    }

    @Override
    public void deleteColumns(String aDBName, Map<String, Set<String>> columnsToDelete) throws DatabaseException {
        legacySchemaChangeUtility.deleteColumns(aDBName, columnsToDelete);
    }

    @Override
    public String createSingleIndex(String aDBName, String aTableName, String aColumnName, String aIndexType, String aSchemaName) throws DatabaseException {
        return legacySchemaChangeUtility.createSingleIndex(aDBName, aTableName, aColumnName, aIndexType, aSchemaName);
    }
}
