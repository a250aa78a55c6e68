package com.lanritec.platform.schemageneration.internal.table.metadata;

import com.google.common.base.Strings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBPlatform;
import com.lanritec.platform.schemageneration.internal.table.ColumnProvider;
import com.lanritec.platform.schemageneration.internal.table.IndexImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Singleton;

/**
 * DB2 Implementation for retreiving database metadata
 */
@Singleton
public class DB2LUWMetadataUtils extends MetadataUtils {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final DBPlatform DB_PLATFORM = DBPlatform.DB2LUW;

    /**
     * Rows are ordered by index name, then column sequence, so columns are appended to each index
     * builder in key order.
     */
    private static final String GET_INDEXES_QUERY = "" +
            "Select " +
            "COALESCE(SYSIBM.SYSINDEXCOLUSE.TEXT, SYSIBM.SYSINDEXCOLUSE.COLNAME) as \"COL_EXPRESSION\"," +
            "SYSIBM.SYSINDEXCOLUSE.INDNAME as \"INDEX_NAME\", " +
            "SYSIBM.SYSINDEXCOLUSE.COLORDER as \"COL_ORDER\", " +
            "SYSIBM.SYSINDEXES.UNIQUERULE as \"IS_UNIQUE\" " +
            "FROM SYSIBM.SYSINDEXCOLUSE " +
            "INNER join SYSIBM.SYSINDEXES ON " +
            "SYSIBM.SYSINDEXCOLUSE.INDNAME = SYSIBM.SYSINDEXES.NAME AND " +
            "SYSIBM.SYSINDEXCOLUSE.INDSCHEMA = SYSIBM.SYSINDEXES.CREATOR " +
            "Where SYSIBM.SYSINDEXES.TBNAME = ? AND " +
            "SYSIBM.SYSINDEXCOLUSE.INDSCHEMA = ? " +
            "ORDER BY SYSIBM.SYSINDEXCOLUSE.INDNAME,SYSIBM.SYSINDEXCOLUSE.COLSEQ ";

    public static final String GET_INDEXES_LIKE_QUERY = "select name as \"INDEX_NAME\" from SYSIBM.SYSINDEXES where name like ?";

    public static final String GET_PRIMARY_KEY_LIKE_QUERY = "select " +
            "CONSTNAME as \"PK_NAME\"," +
            " TABSCHEMA as \"TABLE_SCHEMA\", " +
            "TABNAME as \"TABLE_NAME\" " +
            "from SYSCAT.KEYCOLUSE where constname like ?";

    /**
     * When no schema is given, QUERY_WITHOUT_SCHEMA is used instead.
     */
    private static final String QUERY="select text from SYSCAT.VIEWS where VIEWNAME = ? and VIEWSCHEMA = ?";

    private static final String QUERY_WITHOUT_SCHEMA="select text from SYSCAT.VIEWS where VIEWNAME = ?";

    /**
     * Returns all indexes in the database, matching the given tableOwner, and tableName
     *
     * @param tableOwner The owner of the table to retrieve columns for.
     * @param tableName The name of the table for which to retrieve data.
     * @param columnProvider Used to fetch references to columns ...
     * @return All matching indexes
     */
    @Override
    public List<IndexImpl> getIndexes(Connection conn, String tableOwner, String tableName, ColumnProvider columnProvider) throws SchemaGenerationException {
        // One builder per index name collects columns over several rows; the builders are handed
        // to withIndexBuilderMap.
        return withIndexBuilderMap((indexBuilderMap) -> {
            try(PreparedStatement stmt = conn.prepareStatement(GET_INDEXES_QUERY)){
                stmt.setString(1,tableName);
                stmt.setString(2,tableOwner);

                try( ResultSet rs = stmt.executeQuery()){

                    while (rs.next()) {
                        String indexName = rs.getString("INDEX_NAME"); // Standard name of index
                        String colName = rs.getString("COL_EXPRESSION");  // Column or expression used to create columns
                        IndexImpl.ColumnOrder order = parseColumnOrderFromJDBC(rs.getString("COL_ORDER")); // Column order is a letter - A OR D
                        // A unique rule starting with D means duplicates are allowed; anything
                        // else, including padded blanks, is unique. A null value would throw here.
                        boolean isUnique = !rs.getString("IS_UNIQUE").startsWith("D"); // IsUnique is D  for duplicate or "" for unique (spaces actually)

                        // Possibly retrieve existing
                        IndexImpl.Builder builder = indexBuilderMap.computeIfAbsent(indexName, (name) -> new IndexImpl.Builder(name).withUnique(isUnique));
                        // Expression columns for DB2 have many limitations, but these don't take effect here
                        if( isExpressionBasedIndex(colName)){
                            builder.withExpressionBased();
                            builder.withColumn(new IndexImpl.FunctionalIndexColumn(colName,order));
                        }
                        else{
                            builder.withColumn(new IndexImpl.StandardIndexColumn(getIndexColumnFromProvider(columnProvider, indexName, colName),order));
                        }

                    }
                }
            }
            catch (SQLException e) {
                throw new SchemaGenerationException(e);
            }
        });
    }

    /**
     * Retrieves the view string for a view
     */
    @Override
    public String getViewSourceStatement(Connection connection, @Nullable String schema, String view) throws SchemaGenerationException {

        String viewSourceStatement = "";
        try (
                PreparedStatement preparedStatement = connection.prepareStatement(Strings.isNullOrEmpty(schema) ? QUERY_WITHOUT_SCHEMA : QUERY)
        ){
            // View and schema are upper-cased to match how the catalog stores unquoted names.
            preparedStatement.setString(1,view.toUpperCase());
            if( !Strings.isNullOrEmpty(schema) ){
                preparedStatement.setString(2,schema.toUpperCase());
            }
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if( !resultSet.next()){
                    // A missing view is turned into a SchemaGenerationException by the catch below
                    // rather than returning an empty string.
                    throw new SQLException("ResultSet was empty while querying for view source: schema="+schema+", view="+view);
                }
                viewSourceStatement = resultSet.getString(1);
                viewSourceStatement = viewSourceStatement.trim();
                // Prefix a CREATE VIEW clause when the stored text lacks one
                if (!viewSourceStatement.toUpperCase().startsWith("CREATE ")) {
                    viewSourceStatement = "create view " + view + " as " + viewSourceStatement;
                }
            }
        }catch (SQLException se){
            throw new SchemaGenerationException("Problems encountered while getting view source statement for " + this.getDBPlatform(), se);
        }

        return viewSourceStatement;
    }
    @Override
    public String getIndexesLikeQuery() {
        return GET_INDEXES_LIKE_QUERY;
    }

    @Override
    public void setIndexQueryParameters(PreparedStatement ps, String constraintName, String dbOwner) {
        try {
            // Only the name pattern is bound; dbOwner is not used by this query.
            ps.setString(1, constraintName);
        } catch (SQLException e) {
            // Failures are logged, not thrown, so the statement runs with the parameter left
            // unset.
            slf4jLog.error("Unable to set index-query properties for {}", this.getDBPlatform(), e);
        }

    }

    @Override
    public String getPrimaryKeysLikeQuery() {
        return GET_PRIMARY_KEY_LIKE_QUERY;
    }

    @Override
    public void setPrimaryKeysQueryParameters(PreparedStatement ps, String constraintName, String dbOwner) {
        try {
            ps.setString(1, constraintName);
        } catch (SQLException e) {
            slf4jLog.error("Unable to set primary-key-query properties for {}", this.getDBPlatform(), e);
        }
    }

    /**
     * Will return the platform that this DBMetadata implementation supports;
     * @return A {@link DBPlatform} instance.
     */
    @Override
    public DBPlatform getDBPlatform() {
        return DB_PLATFORM;
    }
}
