/*
 * Provides the PostgreSQL versions of the metadata lookups. Index reading is left to
 * MetadataUtils; the expressions of the functional index columns it returns are then rewritten to
 * drop casts to text and sized character types. A view's source is read from pg_views and, when
 * the definition holds only the query, wrapped in a create view statement without its trailing
 * semicolon. The LIKE lookups of index and primary-key names are narrowed by schema, with the
 * schema bound before the name pattern.
 */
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
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Singleton;

@Singleton
public class PostgresMetadataUtils extends MetadataUtils {

    /**
     * Class version string
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");
    /**
     * Captures the parenthesised expression in group 1 before a cast to text or a sized character
     * type, so "(lower(name))::text" becomes "lower(name)". The captured expression must have
     * balanced parentheses (up to two levels deep), so each cast is matched on its own.
     */
    private static final Pattern POSTGRES_TYPE_CASTING_PATTERN = Pattern.compile("\\(((?:[^()]|\\((?:[^()]|\\([^()]*\\))*\\))*)\\)::((text)|(character varying\\(\\d+\\))|(varchar\\(\\d+\\))|(character\\(\\d+\\))|(char\\(\\d+\\)))");
    /**
     * Both LIKE queries take the schema as the first placeholder and the name pattern as the
     * second.
     */
    public static final String GET_INDEXES_LIKE_QUERY = "select indexname as \"INDEX_NAME\" from pg_indexes where schemaname = ? and indexname like ?";
    public static final String GET_PRIMARY_KEY_LIKE_QUERY = "select constraint_name as \"PK_NAME\", table_schema as \"TABLE_SCHEMA\", table_name as \"TABLE_NAME\" from information_schema.table_constraints where constraint_type = 'PRIMARY KEY' and table_schema = ? and constraint_name like ?";
    private static final String QUERY = "select definition from pg_views where VIEWNAME = ? and SCHEMANAME = ?";
    private static final String QUERY_WITHOUT_SCHEMA = "select definition from pg_views where VIEWNAME = ?";
    private static final DBPlatform DB_PLATFORM = DBPlatform.POSTGRES;

    @Override
    public List<IndexImpl> getIndexes(Connection conn, String schemaName, String tableName, ColumnProvider columnProvider) throws SchemaGenerationException {
        List<IndexImpl> indexes = super.getIndexes(conn, schemaName, tableName, columnProvider);
        // Every cast that matches the pattern is replaced by the expression inside its
        // parentheses; for example, lower((email)::text) becomes lower(email). The stream keeps
        // the order of the list returned by the base class.
        return indexes.stream().map(idx -> idx.mapFunctionalColumnExpressions(expr -> POSTGRES_TYPE_CASTING_PATTERN.matcher(expr).replaceAll("$1"))).collect(Collectors.toList());
    }

    @Override
    public String getViewSourceStatement(Connection connection, @Nullable String schema, String view)
            throws SchemaGenerationException {
        String viewSourceStatement = "";
        try (PreparedStatement preparedStatement = connection.prepareStatement(Strings.isNullOrEmpty(schema) ? QUERY_WITHOUT_SCHEMA : QUERY)) {
            preparedStatement.setString(1, view);
            // With no schema, the view is looked up by name alone.
            if (!Strings.isNullOrEmpty(schema)) {
                preparedStatement.setString(2, schema);
            }

            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    // Only the first row is used. Without a schema, if several schemas hold a view
                    // with the same name, which one is read depends on row order.
                    viewSourceStatement = resultSet.getString(1).trim();
                    // pg_views holds only the query, so the text is prefixed using the view name
                    // as given; for example, view v1 with definition SELECT 1; becomes create view
                    // v1 as SELECT 1. The trailing semicolon is stripped only in this branch.
                    if (!viewSourceStatement.toUpperCase().startsWith("CREATE VIEW")) {
                        viewSourceStatement = "create view " + view + " as " + viewSourceStatement;
                        if (viewSourceStatement.endsWith(";")) {
                            viewSourceStatement = viewSourceStatement.substring(0, viewSourceStatement.length() - 1);
                        }
                    }
                } else {
                    // An empty result is raised as an SQLException so that the catch below wraps
                    // it like any driver error.
                    throw new SQLException("ResultSet was empty while querying for view source: "
                            + "schema=" + schema + ", view=" + view);
                }
            }

        } catch (SQLException e) {
            throw new SchemaGenerationException("Problems encountered while getting view source statement for " + getDBPlatform(), e);
        }

        return viewSourceStatement;
    }

    @Override
    public String getIndexesLikeQuery() {
        return GET_INDEXES_LIKE_QUERY;
    }

    @Override
    public void setIndexQueryParameters(PreparedStatement aPs, String aConstraintName, String adbOwner) {
        try {
            // The schema goes to the first placeholder and the name pattern to the second. A
            // failure is logged, not rethrown, which leaves the statement without those values.
            aPs.setString(1, adbOwner);
            aPs.setString(2, aConstraintName);
        } catch (SQLException e) {
            slf4jLog.error("Unable to set index-query properties for {}", getDBPlatform(), e);
        }
    }

    @Override
    public String getPrimaryKeysLikeQuery() {
        return GET_PRIMARY_KEY_LIKE_QUERY;
    }

    @Override
    public void setPrimaryKeysQueryParameters(PreparedStatement aPs, String aConstraintName, String adbOwner) {
        try {
            // Uses the same order for the primary-key query: table_schema first, then the
            // constraint_name pattern.
            aPs.setString(1, adbOwner);
            aPs.setString(2, aConstraintName);
        } catch (SQLException e) {
            slf4jLog.error("Unable to set primary-key-query properties for {}", getDBPlatform(), e);
        }
    }

    @Override
    public DBPlatform getDBPlatform() {
        return DB_PLATFORM;
    }
}
