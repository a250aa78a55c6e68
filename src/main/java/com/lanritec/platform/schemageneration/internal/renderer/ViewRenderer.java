package com.lanritec.platform.schemageneration.internal.renderer;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DB2ZosPropertyProvider;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;
import com.lanritec.platform.schemageneration.dbinfo.DBPlatform;
import com.lanritec.platform.schemageneration.dbinfo.ZosProperty;
import com.lanritec.platform.schemageneration.ddl.DDLExecutionWrapper;
import com.lanritec.platform.schemageneration.internal.table.View;
import com.lanritec.platform.schemageneration.internal.table.ddl.FormattedDDLExecutionWrapper;
import com.lanritec.platform.schemageneration.table.TargetDatabaseTable;
import com.lanritec.platform.schemageneration.table.ViewQueryManipulationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renderers to create, alter, and drop view-related DDLs
 *
 */
@Singleton
public class ViewRenderer extends AbstractSQLObjectRenderer {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final Logger slf4jLog = LoggerFactory.getLogger(ViewRenderer.class);

    /**
     * Returns the create view DDL for the view.
     *
     * @param view The view whose DDL is being returned
     * @param infoMap The db information map used to determine different db/schema names
     * @param archiveMappings A map from the unqualified name of an archive table that this view could reference with
     *                        the name that the schema generation tool expects/will locate
     *
     * @return The creation DDL, wrapped to give the caller more details about the DDLo
     * @throws SchemaGenerationException If there's an error getting the DDL
     */
    public List<DDLExecutionWrapper> getCreateDDL(View view, DBInfoMap infoMap,
                                                  Map<String, TargetDatabaseTable> archiveMappings)
            throws SchemaGenerationException {
        return getViewDefinitionDDL(view, "CREATE VIEW ", infoMap, archiveMappings, false);
    }

    /**
     * Returns the create view DDL for the view, but without any GRANT statements necessary to ensure this works.
     * For DBs where we likely need to run additional statements to get the view to work, we're generating this
     * method to avoid the need to for tricky string manipulation on the string returned by the method
     * {@link #getCreateDDL(View, DBInfoMap, Map)}.
     *
     * @param view The view whose DDL is begin returned
     * @param infoMap The db information map used to determine different  db / schema names
     * @param archiveMappings A map from the unqualified name of an archive table that this view could reference with
     *                        the name that the schema generation tool expects/will locate
     *
     * @return The creation DDL, unwrapped
     * @throws SchemaGenerationException If there's an error getting the DDL
     */
    public String getCreateDDLWithoutGrantStatements(View view, DBInfoMap infoMap,
                                                     Map<String, TargetDatabaseTable> archiveMappings)
            throws SchemaGenerationException {
        List<DDLExecutionWrapper> createWithoutGrants = getViewDefinitionDDL(view, "CREATE VIEW ", infoMap,
                archiveMappings, true);

        // With grants skipped, getViewDefinitionDDL adds no cross-database or post-create grants,
        // so exactly one statement is expected; anything else is treated as a broken invariant.
        if (createWithoutGrants.size() != 1) {
            throw new IllegalStateException("The generated \"CREATE VIEW\" statement without any \"GRANT\"s should be of size 1");
        }
        return createWithoutGrants.get(0).getStatement();
    }

    /**
     * Returns DDL to alter an existing view. For MSSQL, this is an ALTER VIEW. For other DBs,
     * this is a create with the "replace" option.
     *
     * @param view The view whose DDL is being returned
     * @param infoMap The db information map used to determine different db schema names
     * @param archiveMappings A map from the unqualified name of an archive table that this view could reference with
     *                        the name that the schema generation tool expects/will locate
     *
     * @return The alteration DDL list
     * @throws SchemaGenerationException If there's an error getting the DDL
     */
    public List<DDLExecutionWrapper> getAlterDDL(View view, DBInfoMap infoMap, Map<String, TargetDatabaseTable> archiveMappings)
            throws SchemaGenerationException {

        DBInfo targetDBInfo = infoMap.getInfoForDB(view.getDatabaseName());
        // Fails fast rather than emitting a replace statement the target platform would reject.
        if (!targetDBInfo.getPlatform().isCreateOrReplaceViewSupported(targetDBInfo)) {
            throw new IllegalStateException("Create or replace view not allowed for DB " + targetDBInfo.getName());
        }
        String prefix;
        if (targetDBInfo.getPlatform() == DBPlatform.MSSQL) {
            prefix = "ALTER VIEW ";
        } else {
            prefix = "CREATE OR REPLACE VIEW ";
        }

        return getViewDefinitionDDL(view, prefix, infoMap, archiveMappings, false);
    }

    /**
     * Returns the view definition's DDL (creation or alteration), properly formatted
     *
     * @param view The view whose DDL is being returned
     * @param queryPrefix The first part of the DDL.
     * @param infoMap The db information map
     * @param archiveMappings A map from the unqualified name of an archive table that this view could reference with
     *                        the name that the schema generation tool expects/will locate
     * @param skipGrants If true, skip all grant statements that are necessary if the view depends on tables in a
     *                   different SQL DB tool from where this view is being created.
     *
     * @return The DDL to create or alter the view, wrapped to give the caller more details about the DDL
     * @throws SchemaGenerationException If there's an error rendering the DDL
     */
    private List<DDLExecutionWrapper> getViewDefinitionDDL(View view, String queryPrefix,
                                                           DBInfoMap infoMap,
                                                           Map<String, TargetDatabaseTable> archiveMappings,
                                                           boolean skipGrants)
            throws SchemaGenerationException {

        List<DDLExecutionWrapper> ddlList = new ArrayList<>();
        DBInfo targetDBInfo = infoMap.getInfoForDB(view.getDatabaseName());

        StringBuilder sql = new StringBuilder(queryPrefix);

        String fullyQualifiedName = view.getFullyQualifiedName(infoMap);
        sql.append(fullyQualifiedName);

        // add alias names for View fields, if present
        Optional<String> possibleAliasNamesClause = ViewQueryManipulationUtils.getViewAliasList(view.getStoredSelectQuery());
        // The alias list goes between the view name and AS, and its casing is normalized for the
        // target unless quoted alias casing is configured.
        possibleAliasNamesClause.ifPresent(aliasNamesClause -> sql.append(getFormattedAliasNameClause(
                aliasNamesClause, targetDBInfo)));

        sql.append(" AS ");

        String selectQuery = ViewQueryManipulationUtils.filterToOnlySelectQuery(view.getStoredSelectQuery());

        // Strip ALL schemas from the stored definition; new schema names that reflect the target state
        // are added back below.
        selectQuery = stripExistingSchemaQualification(selectQuery);

        // Map the unqualified table references to the tables managed in the target database.
        List<String> tableReferences = ViewQueryManipulationUtils.getViewSelectTableReferences(selectQuery);
        Map<String, String> existingUnqualifiedToQualifiedTableMap =
                ViewQueryManipulationUtils
                        .getViewSelectTableReferenceMap(selectQuery);
        Map<String, String> replacements = new HashMap<>();
        Map<String, TargetDatabaseTable> replaceMap = getTableSchemas(
                existingUnqualifiedToQualifiedTableMap, archiveMappings, targetDBInfo);

        // If the view references tables outside the generated database (i.e. our Data-Admin schema vs. our Rules schema)
        // then that might require the view requires additional grant statements to work. Add those statements.
        Set<TargetDatabaseTable> requiredGrants = new HashSet<>();

        for (String refToReplace : tableReferences) {
            String uqRefToReplace = removeSchemaQualification(refToReplace);
            // Lookup keys are unquoted and lower case, so a quoted mixed-case reference like
            // "PR_Data" resolves to the same key as pr_data.
            uqRefToReplace = uqRefToReplace.replace("\"", "").toLowerCase();

            TargetDatabaseTable fqTable = replaceMap.get(uqRefToReplace);

            if (fqTable == null) {
                // Unmanaged reference: leave it as it is.
                continue;
            }

            if (!skipGrants && isGrantRequired(targetDBInfo, fqTable.getDBName(), infoMap)) {
                requiredGrants.add(fqTable);
            }

            // The key is the reference exactly as written, quotes included, so the replacement
            // matches the text inside the query.
            replacements.put(refToReplace, fqTable.getFullyQualifiedIdentifier());
        }

        selectQuery = ViewQueryManipulationUtils.replaceViewSelectTableReferencesForSchema(selectQuery, replacements);
        // Non-Postgres targets have Postgres-only syntax removed from the stored query; Postgres
        // targets keep it.
        if (!targetDBInfo.getPlatform().isPostgres()) {
            selectQuery = ViewQueryManipulationUtils.removePostgresSpecificArtifacts(selectQuery);
        }

        sql.append(selectQuery);

        // Add on any grant statements necessary to support cross-DB views
        for (TargetDatabaseTable tableRequiringGrant : requiredGrants) {
            ddlList.add(generateOtherDBGrant(view, tableRequiringGrant, targetDBInfo, infoMap));
        }

        // ...then add the primary view DDL
        ddlList.add(wrapViewDDL(view, targetDBInfo.getPlatform(), sql.toString()));

        // These grants name the view itself, so they must follow its creation.
        if (!skipGrants) {
            // ...and finally, after the view is created, add any grants for the view that require the view itself to be
            // created first
            if (targetDBInfo.isZosAndExplicitDDLForZosEnabled()) {
                DDLExecutionWrapper grantWrapper = wrapViewDDL(view, targetDBInfo.getPlatform(),
                        generateDb2ZosExplicitGrantForView(targetDBInfo,
                                targetDBInfo.getDB2ZosPropertyProvider(), fullyQualifiedName));
                ddlList.add(grantWrapper);

            } else if (targetDBInfo.isAdminConnectionSpecified()) {
                DDLExecutionWrapper grantWrapper = wrapViewDDL(view, targetDBInfo.getPlatform(),
                        generateGrantStatement(targetDBInfo, fullyQualifiedName));

                ddlList.add(grantWrapper);
            }
        }

        return ddlList;
    }

    /**
     * This method is used to strip a view's SQL of any schema information, so that schema-independent names/references
     * can be output to be mapped automatically later.
     *
     * @param viewText as deserialized from the model
     * @return As described above.
     */
    private String stripExistingSchemaQualification(String viewText) {

        List<String> references = ViewQueryManipulationUtils.getViewSelectTableReferences(viewText);
        Map<String, String> replacements = references.stream()
                .collect(Collectors.toMap(Function.identity(), this::removeSchemaQualification));

        return ViewQueryManipulationUtils.replaceViewSelectTableReferencesForTableNames(viewText, replacements);
    }

    private String removeSchemaQualification(String aRef) {
        // Only the first period is split on: "a.b.c" becomes "b.c". A name with no period is
        // returned unchanged.
        int pos = aRef.indexOf(".");
        if (pos < 0) {
            return aRef;
        }

        return aRef.substring(pos + 1); // Return the actual table "as a table"
    }

    /**
     * Given a map of the SQL Table name objects to add to our FROM clause, go and find is TargetDatabaseTables
     * being managed by our tool so we can build a map of the new SQL Table name objects to replace the old.
     * References with no corresponding managed or archive table are left out of the map.
     *
     * @param existingTableReferenceMap an unqualified SQL Table name references (may be quoted) to a fully qualified
     *                          SQL Table name that may exist in a different database. One could just ask a
     *                          DBInfo about the name, find out which DB it exists in, but then they could only talk
     *                          about one DB at a time.
     * @param archiveMapping Map containing unqualified SQL Table names as keys, and TargetDatabaseTable as values.
     * @param targetDBInfo the DBInfo for the DB we're actually creating a view in
     * @return a map of the <code>existingTableReferences</code> names to their replacement tables.
     * @throws SchemaGenerationException If there's an error searching for the tables
     */
    private Map<String, TargetDatabaseTable> getTableSchemas(Map<String, String> existingTableReferenceMap,
                                                             Map<String, TargetDatabaseTable> archiveMapping,
                                                             DBInfo targetDBInfo)
            throws SchemaGenerationException {
        Map<String, TargetDatabaseTable> replacementUnqualifiedToQualifiedMap = targetDBInfo
                .searchForUnqualifiedTables(existingTableReferenceMap.keySet());
        for (Map.Entry<String, String> entry : existingTableReferenceMap.entrySet()) {
            String tableName = entry.getKey();
            String oldQualifiedName = entry.getValue();
            String key = tableName.replace("\"", "").toLowerCase();
            // The managed-table search matches the unquoted name, while archive lookup uses the
            // unquoted, lowercased key. An archive match is stored under that same key.
            if (!replacementUnqualifiedToQualifiedMap.containsKey(tableName.replace("\"", ""))) {
                // Query the archi mapping to see if the table reference is to one of the archives storage schema table
                TargetDatabaseTable tableInArchive = archiveMapping.get(key);
                if (tableInArchive != null) {
                    replacementUnqualifiedToQualifiedMap.put(key, tableInArchive);
                }
            }

            if (replacementUnqualifiedToQualifiedMap.containsKey(key)) {
                slf4jLog.info("Replacing: {} with {}", oldQualifiedName,
                        replacementUnqualifiedToQualifiedMap.get(key).getFullyQualifiedIdentifier());

            } else { // just retain the same unqualified name and hope it exists somewhere in our DB
                slf4jLog.debug("Keeping: {}", oldQualifiedName);
            }
        }
        return replacementUnqualifiedToQualifiedMap;
    }

    /**
     * Returns the DDL for DB2 ZOS to grant permission to the configured database user to access the (fully qualified)
     * view.
     *
     * @param targetDBInfo The DBInfo used to build names
     * @param provider Provides the properties that define the table name and the opts
     * @param fqViewName Name of the view. Usually schema prefix qualified, like "Mine".Yours
     * @return A string containing the SQL for granting permission to view
     */
    private String generateDb2ZosExplicitGrantForView(DBInfo targetDBInfo, DB2ZosPropertyProvider provider, String fqViewName) {
        return generateGrantStatement(targetDBInfo, fqViewName, provider.getOrDefault(ZosProperty.DATABASE_USER));
    }

    /**
     * Determines whether a cross-SQL DB view grant is required for the database that contains this view to access
     * a table in another database.
     *
     * @param viewDBInfo The DBInfo representing the DB tool where this view is created
     * @param targetDADN The name of the database that this view...references
     * @param infoMap The DBInfoMap with all DBInfos needed to determine grant status
     * @return true if this referenced table should be granted to the views DBInfo
     * @throws SchemaGenerationException When a DBInfo is asked for that is not in the map passed in.
     */
    private boolean isGrantRequired(DBInfo viewDBInfo, String targetDADN, DBInfoMap infoMap)
            throws SchemaGenerationException {
        String viewDADN = viewDBInfo.getName();
        // A grant is never needed within one database, or between PegaDATA and BelvaRex. Because
        // && binds tighter than ||, the pair test forms a single alternative.
        if (viewDADN.equals(targetDADN) ||
                // PegaDATA and BelvaRex views share access without grants
                ("PegaDATA".equals(viewDADN) || "BelvaRex".equals(viewDADN))
                        && ("PegaDATA".equals(targetDADN) || "BelvaRex".equals(targetDADN))) {
            return false;

        }
        // Take (potentially overridden) Data-Admin DB information...
        String viewBaseUser = viewDBInfo.getBaseConnectionUserName();
        // ...and compare against the target DBs...
        String targetUser = infoMap.getInfoForDB(targetDADN).getUserThatExecutesSchema();
        // ... to see whether the base user is different
        return !(viewBaseUser.equalsIgnoreCase(targetUser));
    }

    /*
     * Helper that takes a raw list of alias names and formats them for injection into the create view statement.
     *
     * @param aliasNamesClause raw list of alias names provided by view definition
     * @param targetDBInfo the DBinfo for the target database
     * @return the formatted alias names list
     */
    private String getFormattedAliasNameClause(String aliasNamesClause, DBInfo targetDBInfo) {
        if (targetDBInfo.useQuotedAliasCasingForViews()) {
            return aliasNamesClause;
        } else {
            return targetDBInfo.normalizeIdentifierCasing(aliasNamesClause);
        }
    }

    /**
     * Returns the drop view DDL for the view.
     *
     * @param view The view being deleted
     * @param infoMap The db information map
     * @return The deletion DDL, wrapped to give the caller more information about the DDL
     */
    public DDLExecutionWrapper getDropDLL(View view, DBInfoMap infoMap) {
        return wrapViewDDL(view, infoMap.getInfoForDB(view.getDatabaseName()).getPlatform(),
                "DROP VIEW " + view.getSchemaPrefix(infoMap) + view.getName());
    }

    /**
     * Helper method encapsulating the rules about wrapping views DDL
     * @param view The view whose DDL is being wrapped
     * @param platform The platform of this DDL (since we might wrap before knowing all of the wrapping properties
     * @param sql The already generate SQL
     * @return A wrapped DDL statement with the given SQL and the correct wrapping properties
     */
    private DDLExecutionWrapper wrapViewDDL(View view, DBPlatform platform, String sql) {
        DDLExecutionWrapper wrapper = new FormattedDDLExecutionWrapper(platform, sql);
        wrapper.setDatabaseName(view.getDatabaseName());
        wrapper.setTableName(view.getName());
        wrapper.setIsView(true);
        return wrapper;
    }

    /**
     * Helper method to generate the DDL grant statements required for this view (being created in one database tool)
     * to access a table in another database tool.
     * @param view The view whose DDL we are generating
     * @param tableRequiringGrant A table in one database tool. The database tool that this view is being created in
     *                            must have access to this table.
     * @param targetDBInfo The DBInfo representing the DB tool where this view is created
     * @param infoMap  The DBInfoMap with all DBInfos needed to determine grant status
     * @return A wrapped DDL statement granting permission to the target table to a potentially different base user
     * @throws SchemaGenerationException When a DBInfo is asked for that is not in the map passed in.
     */
    private DDLExecutionWrapper generateOtherDBGrant(View view, TargetDatabaseTable tableRequiringGrant,
                                                     DBInfo targetDBInfo, DBInfoMap infoMap)
            throws SchemaGenerationException {

        String dbName = tableRequiringGrant.getDBName();
        // Only the label in the comment line is remapped to BelvaRex. The platform and database
        // name stored in the wrapper still use the table's own database.
        if ("PegaDATA".equals(dbName)) {
            dbName = "BelvaRex";
        }

        DBInfo grantDBInfo = infoMap.getInfoForDB(tableRequiringGrant.getDBName());

        // Generate the DDL and then wrap it...
        DDLExecutionWrapper grantWrapper = new FormattedDDLExecutionWrapper(grantDBInfo.getPlatform(),
                "--execute on the database specified by Data-Admin-DB-Name " + dbName + ":\n" +
                        generateGrantStatement(targetDBInfo, tableRequiringGrant.getFullyQualifiedIdentifier()));
        // ...then add the metadata that marks it as a view grant from another DB
        grantWrapper.setDatabaseName(tableRequiringGrant.getDBName());
        grantWrapper.setTableName(view.getName());
        grantWrapper.setIsGrantFromOtherDB();
        grantWrapper.setIsView(true);
        return grantWrapper;
    }

    @Override
    protected String getGrantOperations() {
        return "SELECT";
    }

}
