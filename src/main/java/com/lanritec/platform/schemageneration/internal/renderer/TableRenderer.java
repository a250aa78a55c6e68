package com.lanritec.platform.schemageneration.internal.renderer;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DB2ZosObjectNameProvider;
import com.lanritec.platform.schemageneration.dbinfo.DB2ZosPropertyProvider;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;
import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;
import com.lanritec.platform.schemageneration.dbinfo.DBPlatform;
import com.lanritec.platform.schemageneration.dbinfo.ZosProperty;
import com.lanritec.platform.schemageneration.ddl.ChangeLogConstants;
import com.lanritec.platform.schemageneration.ddl.DDLExecutionWrapper;
import com.lanritec.platform.schemageneration.internal.table.Column;
import com.lanritec.platform.schemageneration.internal.table.IndexImpl;
import com.lanritec.platform.schemageneration.internal.table.SQLTable;
import com.lanritec.platform.schemageneration.internal.table.ddl.FormattedDDLExecutionWrapper;
import com.lanritec.platform.schemageneration.table.MultiTenantPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Renders CREATE TABLE DDL.
 *
 */
@Singleton
public class TableRenderer extends AbstractSQLObjectRenderer {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /** Max rows for DB2/zOS table spaces. */
    public static final int DB2_ZOS_TS_MAXROWS = 255;

    /** Segment size for DB2/zOS table spaces. */
    public static final int DB2_ZOS_TS_SEGSIZE = 64;

    static final String ZOS_MISSING_DBNAME = "{MISSING DATABASE NAME}";

    /**
     * Pattern to detect presence of the pzPVStream column in the {@code Create Table} syntax.
     */
    private static final Pattern POSTGRES_BYTEA_PATTERN = Pattern.compile(".*\\s+((pzpvstream)|(\"pzpvstream\"))\\s+(bytea)\\b.*",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);


    private final ColumnRenderer columnRenderer;
    private final IndexRenderer indexRenderer;
    private final PrimaryKeyRenderer primaryKeyRenderer;

    /**
     * Constructor.
     *
     * @param columnRenderer used to render the columns of a table
     * @param indexRenderer used to render indexes for a table
     * @param primaryKeyRenderer used to render primary keys for a table
     */
    @Inject
    public TableRenderer(ColumnRenderer columnRenderer, IndexRenderer indexRenderer, PrimaryKeyRenderer primaryKeyRenderer) {
        this.columnRenderer = columnRenderer;
        this.indexRenderer = indexRenderer;
        this.primaryKeyRenderer = primaryKeyRenderer;
    }

    /**
     * Returns the DDL for a single SQL Table.
     *
     * @param table The table object to render
     * @param infoMap The DB info for all DBs managed by the app server
     * @param mtPolicy Multi-tenancy policy
     * @return The DDL
     * @throws SchemaGenerationException If there's an error generating the DDL for this step
     */
    public List<DDLExecutionWrapper> getCreateDDL(SQLTable table, DBInfoMap infoMap, MultiTenantPolicy mtPolicy)
            throws SchemaGenerationException {
        // Statements are returned in execution order: table spaces, CREATE TABLE, PostgreSQL
        // storage change, grant, auxiliary LOB objects, primary key, then indexes. Each later step
        // depends on objects created by an earlier one.
        List<DDLExecutionWrapper> ddlList = new ArrayList<>();

        DBInfo targetDBInfo = infoMap.getInfoForDB(table.getDatabaseName());
        String qualifiedTableName = table.getFullyQualifiedName(infoMap);
        String schemaPrefix = table.getSchemaPrefix(infoMap);

        boolean useExplicitDDLforZos = targetDBInfo.isZosAndExplicitDDLForZosEnabled();

        DB2ZosPropertyProvider zosPropertyProvider = targetDBInfo.getDB2ZosPropertyProvider();
        DB2ZosObjectNameProvider zosObjectNameProvider = targetDBInfo.getDB2ZosObjectNameProvider(
                table.getSchemaName(infoMap));

        ZosLobHelper zHelper = new ZosLobHelper();
        // The base table space must be created before the CREATE TABLE that names it, and
        // createTableSpace stores its name in zHelper, which getZosCreateInTablespaceClause reads
        // later.
        if (useExplicitDDLforZos) {
            ddlList.add(createTableSpace(table, zosPropertyProvider, zosObjectNameProvider, zHelper));
            // LOB columns are collected once here, and the same list drives both the LOB table
            // spaces below and the auxiliary tables added after the grant.
            zHelper.collectLargeObjectColumns(table.getColumns(), targetDBInfo, columnRenderer);

            for (Column lobColumn : zHelper.getLargeObjectColumns()) {
                ddlList.add(columnRenderer.createLobTableSpace(lobColumn, table, zosPropertyProvider,
                        zosObjectNameProvider, zHelper));
            }
        }

        StringBuilder tableDef = new StringBuilder();
        tableDef.append("CREATE TABLE ").append(qualifiedTableName).append(" ( ");

        //Keep column order the same even if multi-tenant column is added.
        List<Column> effectiveColumnList = getEffectiveColumnList(table.getColumns(), mtPolicy);

        for (int i = 0; i < effectiveColumnList.size(); i++) {
            // Putting the separator before every column except the first avoids a trailing comma.
            // An empty column list yields "CREATE TABLE x (  \n) ".
            if (i != 0) { // if we're not the first column, prefix with comma
                tableDef.append(", ");
            }
            columnRenderer.appendColumnToTableDef(effectiveColumnList.get(i), tableDef, targetDBInfo);
        }
        tableDef.append(" \n) ");

        // Every zOS table gets a placement clause. With explicit DDL it names the table space
        // created above; otherwise it names only a database, which may be the placeholder.
        if (targetDBInfo.getPlatform().isZos()) {
            if (useExplicitDDLforZos) {
                tableDef.append(getZosCreateInTablespaceClause(zosPropertyProvider, zHelper));
            } else {
                tableDef.append(getZosCreateInDatabaseClause(zosPropertyProvider));
            }
        }

        DDLExecutionWrapper tableDefWrapper = new FormattedDDLExecutionWrapper(targetDBInfo.getPlatform(), tableDef.toString());
        // The placeholder only appears when no zOS database name is configured. The wrapper
        // records which database name to substitute, and PegaDATA tables are mapped to BelvaRex.
        if (targetDBInfo.getPlatform().isZos() && tableDefWrapper.getStatement().contains(ZOS_MISSING_DBNAME)) {
            String missingDBName = ("PegaDATA".equals(table.getDatabaseName()) ? "BelvaRex" : table.getDatabaseName());
            tableDefWrapper.setMissingDB2DatabaseName(missingDBName);
        }

        tableDefWrapper.setDatabaseName(table.getDatabaseName());
        tableDefWrapper.setTargetSchemaName(table.getSchemaName(infoMap));
        tableDefWrapper.setTableName(table.getName());
        tableDefWrapper.setOperation(ChangeLogConstants.operationType.CREATE_TABLE.toString());

        ddlList.add(tableDefWrapper);

        // PostgreSQL: store a bytea pzPVStream column externally
        if (targetDBInfo.getPlatform() == DBPlatform.POSTGRES && containsByteaStreamColumn(tableDef.toString())) {
            DDLExecutionWrapper storageDDL = new FormattedDDLExecutionWrapper(targetDBInfo.getPlatform(),
                    generatePostgresExtStorageStatement(schemaPrefix, table.getName()));
            storageDDL.setDatabaseName(table.getDatabaseName());
            storageDDL.setTargetSchemaName(table.getSchemaName(infoMap));
            storageDDL.setTableName(table.getName());
            storageDDL.setColumnName("pzPVStream");
            storageDDL.setOperation(ChangeLogConstants.operationType.MODIFY_COLUMN.toString());

            ddlList.add(storageDDL);
        }

        // With zOS explicit DDL, the grant goes to the configured database user. Otherwise a grant
        // is produced only when an admin connection is configured, because the tables then belong
        // to a different user than the one that runs the application.
        if (useExplicitDDLforZos || targetDBInfo.isAdminConnectionSpecified()) {
            DDLExecutionWrapper grantWrapper;
            if (useExplicitDDLforZos) {
                grantWrapper = new FormattedDDLExecutionWrapper(targetDBInfo.getPlatform(),
                        generateZosExplicitGrant(zosPropertyProvider, qualifiedTableName));
            } else { // 'Data-Admin' grant is an option for other DB platforms.
                grantWrapper = new FormattedDDLExecutionWrapper(targetDBInfo.getPlatform(),
                        generateGrantStatement(targetDBInfo, qualifiedTableName));
            }
            grantWrapper.setDatabaseName(table.getDatabaseName());
            grantWrapper.setTableName(table.getName());
            ddlList.add(grantWrapper);
        }

        // Auxiliary tables need both the base table and the LOB table spaces to exist, so they are
        // added after the CREATE TABLE and its grant.
        if (useExplicitDDLforZos) {
            ddlList.addAll(createAuxTablesAndIndexes(table, zosPropertyProvider, zosObjectNameProvider, zHelper,
                    schemaPrefix));
        }

        // Primary Key
        table.getPk().ifPresent(pk -> ddlList.addAll(primaryKeyRenderer.getAddPrimaryKeyDDL(
                pk, table, infoMap, mtPolicy, zosPropertyProvider)));

        // Indexes
        for (IndexImpl idx : table.getIndexes()) {
            ddlList.add(indexRenderer.getCreateDDL(idx, table, infoMap, zosPropertyProvider, mtPolicy));
        }

        return ddlList;
    }

    /**
     * Generates the 'GRANT ALL PRIVILEGES' DDL.
     *
     * @param provider Properties information provider
     * @param schemaQualifiedTableName Schema name prefixed table name
     * @return An SQL 'grant all privileges' command
     */
    private String generateZosExplicitGrant(DB2ZosPropertyProvider provider, String schemaQualifiedTableName) {
        StringBuilder sql = new StringBuilder();
        sql.append("GRANT ALL PRIVILEGES ON TABLE \n").append(schemaQualifiedTableName);
        sql.append(" TO ").append(provider.getOrDefault(ZosProperty.DATABASE_USER));
        return sql.toString();
    }

    /**
     * Determines whether a table's Create DDL contains a PostgreSQL binary stream column. For Postgres, this is used
     * to determine whether the Create DDL should chain the table creation to be followed by an {@code alter} step.
     *
     * @param ddl A fully formed Create Table DDL statement
     * @return True if the DDL contains binary stream column syntax
     */
    public static boolean containsByteaStreamColumn(String ddl) {
        // matches() requires the whole DDL to fit the pattern. The leading and trailing ".*"
        // together with DOTALL let the column appear anywhere, even across line breaks.
        Matcher m = POSTGRES_BYTEA_PATTERN.matcher(ddl);
        return m.matches();
    }

    /**
     * Generates PostgreSQL syntax to change the storage of a binary stream column to
     * external, uncompressed storage.
     *
     * @param schemaPrefix The schema prefix of the table
     * @param table The table on which we are operating
     *
     * @return A storage statement for the {@code pzPVStream} column
     */
    static String generatePostgresExtStorageStatement(String schemaPrefix, String table) {
        // schemaPrefix already ends with a period or is empty, so it is joined directly to the
        // table name, e.g. "belvarex." + "customers".
        StringBuilder alterStorage = new StringBuilder(256);

        // alter table belvarex.customers alter column pzpvstream set storage external
        alterStorage.append("alter table ").append(schemaPrefix).append(table).append(" alter column ").append("pzPVStream").append(" set storage external");

        return alterStorage.toString();
    }

    /**
     * Creates an auxiliary table and auxiliary index for each LOB/BLOB column in the given table.
     *
     * @param table The table referred to by the auxiliary index
     * @param provider Zos information provider
     * @param objectNameProvider Mechanism by which table and index names can be obtained
     * @param zHelper Helper for other tools to get information for DB2/z zpecific tasks
     * @param schemaPrefix The table's schema name followed by a period, or the empty string
     * @return The DDL statement list for zOS auxiliary indexes and tables
     * @throws SchemaGenerationException  If there's an error generating the DDL
     */
    private List<DDLExecutionWrapper> createAuxTablesAndIndexes(SQLTable table,
                                                                DB2ZosPropertyProvider provider,
                                                                DB2ZosObjectNameProvider objectNameProvider,
                                                                ZosLobHelper zHelper, String schemaPrefix)
            throws SchemaGenerationException {
        List<DDLExecutionWrapper> ddl = new ArrayList<>();
        for (Column lobColumn : zHelper.getLargeObjectColumns()) {
            ddl.addAll(columnRenderer.createAuxTableAndIndex(lobColumn, table, provider, objectNameProvider, zHelper, schemaPrefix));
        }
        return ddl;
    }

    /**
     * Returns the 'IN DATABASE' clause for the zOS 'CREATE' table statement when explicit DDL is not enabled.
     *
     * @param provider Properties information provider
     * @return Create database name;
     */
    private String getZosCreateInDatabaseClause(DB2ZosPropertyProvider provider) {
        // When no database name is set, the placeholder is inserted so getCreateDDL can detect it
        // later and attach a fallback database name instead of failing here.
        String zDBName = provider.get(ZosProperty.DATABASE_NAME).orElse(ZOS_MISSING_DBNAME);
        return " IN DATABASE " + zDBName;
    }

    /**
     * Returns the 'IN' clause for the zOS platform 'CREATE' table statement.
     *
     * @param provider Properties information provider
     * @param zHelper The helper that looks up or supplies additional information for a specific zOS mapping
     * @return Create Table Statement;
     */
    private String getZosCreateInTablespaceClause(DB2ZosPropertyProvider provider, ZosLobHelper zHelper) {
        // Depends on createTableSpace having already set the table space name in zHelper;
        // otherwise the clause is built from whatever name zHelper holds.
        return " IN " + provider.getOrDefault(ZosProperty.DATABASE_NAME) + '.' + zHelper.getTableSpaceName() +
                " \nVOLATILE";
    }

    /**
     * Renders the DDL to create a table space for the table.
     *
     * @param table The table whose data will be in the table space
     * @param provider DB2 Zos information provider
     * @param objectNameProvider Mechanism by which table and index names can be obtained
     * @param zHelper Helper for other tools to get information for DB2/zOS specific tasks
     * @return DDL for CREATE TABLESPACE statement
     * @throws SchemaGenerationException  If there's an error generating the DDL
     */
    private DDLExecutionWrapper createTableSpace(SQLTable table, DB2ZosPropertyProvider provider,
                                                 DB2ZosObjectNameProvider objectNameProvider, ZosLobHelper zHelper)
            throws SchemaGenerationException {

        // Each call asks the provider for the next free name, so calling this twice for one table
        // would create two table spaces.
        String tsName = objectNameProvider.getNextAvailableTableSpaceName();
        zHelper.setTableSpaceName(tsName);

        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLESPACE ").append(tsName);
        sql.append(" IN ").append(provider.getOrDefault(ZosProperty.DATABASE_NAME)).append("\n");
        sql.append("USING STOGROUP ").append(provider.getOrDefault(ZosProperty.TS_STORAGE_GRP)).append("\n");
        sql.append("PRIQTY ").append(provider.getOrDefault(ZosProperty.TS_PRIMARY_ALLOC));
        sql.append(" SECQTY ").append(provider.getOrDefault(ZosProperty.TS_SECONDARY_ALLOC)).append("\n");
        sql.append("ERASE NO\n");
        sql.append("FREEPAGE 0 PCTFREE 5\n");
        sql.append("GBPCACHE CHANGED\n");
        sql.append("TRACKMOD YES\n");
        sql.append("SEGSIZE ").append(DB2_ZOS_TS_SEGSIZE).append("\n");
        sql.append("BUFFERPOOL ").append(provider.getOrDefault(ZosProperty.TS_BUFFERPOOL)).append("\n");
        sql.append("LOCKSIZE ").append(provider.getOrDefault(ZosProperty.TS_LOCKSIZE)).append("\n");
        sql.append("LOCKMAX ").append(provider.getOrDefault(ZosProperty.TS_LOCKMAX)).append("\n");
        sql.append("CLOSE NO\n");
        sql.append("COMPRESS NO\n");
        sql.append("MAXROWS ").append(DB2_ZOS_TS_MAXROWS);

        DDLExecutionWrapper wrapper = new FormattedDDLExecutionWrapper(DBPlatform.DB2ZOS, sql.toString());
        wrapper.setDatabaseName(provider.getPegaDBName());
        wrapper.setTableName(table.getName());
        wrapper.setOperation("CREATE TABLESPACE");
        return wrapper;
    }

    /**
     * Returns list of public schema table columns to be created.
     * This method returns table column list without multi-tenant ID column if public tables are not required
     * to have tenant id column. This list is used to generate CREATE TABLE statement.
     *
     * @param columns  list of columns
     * @param mtPolicy Multi-tenancy policy
     * @return list of public schema table columns to be created
     */
    private List<Column> getEffectiveColumnList(List<Column> columns, MultiTenantPolicy mtPolicy) {
        // A copy is made so adding the tenant column never modifies the table's own column list.
        // Without tenancy the original list is returned as is.
        if (mtPolicy.shouldAddTenantIdToTable()) {
            List<Column> columnListWithTenantID = new ArrayList<>(columns);
            columnListWithTenantID.add(Column.TENANT_ID_COLUMN);
            return columnListWithTenantID;
        }
        return columns;
    }


    @Override
    protected String getGrantOperations() {
        return "SELECT, INSERT, UPDATE, DELETE";
    }

}
