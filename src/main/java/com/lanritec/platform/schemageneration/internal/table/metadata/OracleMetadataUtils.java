/*
 * Provides the Oracle versions of the metadata lookups. getIndexes runs one dictionary query that
 * joins each index's columns with their expressions and uniqueness, and turns each row into a
 * column on a per-index builder. Columns with generated SYS_ names are replaced by their
 * expression text, which is read from a LONG column through an ASCII stream. A view's source comes
 * from dbms_metadata.get_ddl. The LIKE lookups of index and primary-key names are narrowed by
 * owner, and each is paired with a setter that binds the owner first and then the name pattern.
 */
package com.lanritec.platform.schemageneration.internal.table.metadata;

import com.google.common.base.Strings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBPlatform;
import com.lanritec.platform.schemageneration.internal.table.ColumnProvider;
import com.lanritec.platform.schemageneration.internal.table.IndexImpl;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class OracleMetadataUtils extends MetadataUtils {

    /**
     * Class version string
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final Logger slf4jLog = LoggerFactory.getLogger(OracleMetadataUtils.class);
    public static final String GET_INDEXES_LIKE_QUERY = "select index_name as \"INDEX_NAME\" from all_indexes where owner=? and index_name like ?";
    public static final String GET_PRIMARY_KEY_LIKE_QUERY = "select constraint_name as \"PK_NAME\", owner as \"TABLE_SCHEMA\", table_name as \"TABLE_NAME\" from all_constraints where constraint_type='P' and owner=? and constraint_name like ?";
    private static final DBPlatform DB_PLATFORM = DBPlatform.ORACLE;
    /**
     * Produces one row per indexed column. CTE a holds the table's index columns, and b holds the
     * expressions of function-based indexes; b is joined on index name and position, so its
     * columns are null for plain columns. Table c supplies UNIQUENESS. Rows are sorted by index
     * and then by position, which is the order in which columns are added to each builder.
     */
    private static final String GET_INDEXES_QUERY = "WITH a AS " +
            "(SELECT * FROM all_ind_columns WHERE table_owner=? AND table_name=?), " +
            "b as " +
            "(SELECT * FROM all_ind_expressions WHERE table_owner=? AND table_name=?)" +
            "SELECT " +
            "a.index_name AS \"INDEX_NAME\"," +
            "a.descend AS \"ASC_OR_DESC\"," +
            "a.column_name AS \"COLUMN_NAME\", " +
            "a.column_position AS \"ORDINAL_POSITION\", " +
            "c.UNIQUENESS AS \"UNIQUENESS\" , " +
            "b.column_expression AS \"ALT_COLUMN_NAME\" " +
            " FROM a " +
            "LEFT OUTER JOIN b ON (a.column_position=b.column_position AND a.index_name=b.index_name) " +
            "LEFT OUTER JOIN all_indexes c ON (a.index_name = c.index_name AND a.table_name = c.table_name AND a.table_owner = c.table_owner)" +
            " WHERE c.table_owner = ? AND c.table_name = ? " +
            "ORDER BY \"INDEX_NAME\",\"ORDINAL_POSITION\"";
    private static final String QUERY = "select dbms_metadata.get_ddl('VIEW', ?, ?) from dual";
    private static final String QUERY_WITHOUT_SCHEMA = "select dbms_metadata.get_ddl('VIEW', ?) from dual";

    @Override
    public List<IndexImpl> getIndexes(Connection conn, String schemaName, String tableName, ColumnProvider columnProvider) throws SchemaGenerationException {
        // Fills the builder map supplied by withIndexBuilderMap, keyed by index name. Any
        // SQLException is wrapped in a SchemaGenerationException and rethrown.
        return withIndexBuilderMap(indexBuilderMap -> {
            try {
                try (
                        PreparedStatement stmt = conn.prepareStatement(GET_INDEXES_QUERY)
                ) {
                    // There are six placeholders: owner and table name, in that order, for a, then
                    // for b, then for the final WHERE on c.
                    stmt.setString(1, schemaName);
                    stmt.setString(2, tableName);
                    stmt.setString(3, schemaName);
                    stmt.setString(4, tableName);
                    stmt.setString(5, schemaName);
                    stmt.setString(6, tableName);
                    try (ResultSet rs = stmt.executeQuery()) {
                        while (rs.next()) {
                            String indexName = rs.getString("INDEX_NAME");
                            String colName = rs.getString("COLUMN_NAME");
                            IndexImpl.ColumnOrder order = parseColumnOrderFromJDBC(rs.getString("ASC_OR_DESC"));
                            String uniqueness = rs.getString("UNIQUENESS");
                            boolean isUnique = "UNIQUE".equals(uniqueness);
                            // Each index's builder and its unique flag come from the first row
                            // seen for that index. Later rows of the same index only add columns.
                            IndexImpl.Builder builder = indexBuilderMap.computeIfAbsent(indexName, __-> new IndexImpl.Builder(indexName).withUnique(isUnique));
                            // A name starting with SYS_ is treated as a generated column, and the
                            // expression text from ALT_COLUMN_NAME is used in its place.
                            if (colName.startsWith("SYS_")) {
                                colName = readOracleExpressionValue(rs);
                            }
                            // Expression columns are kept as text. Any other name must resolve to
                            // a table column through the column provider.
                            if (isExpressionBasedIndex(colName)) {
                                builder.withExpressionBased();
                                builder.withColumn(new IndexImpl.FunctionalIndexColumn(colName, order));
                            } else {
                                builder.withColumn(new IndexImpl.StandardIndexColumn(getIndexColumnFromProvider(columnProvider, indexName, colName), order));
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                throw new SchemaGenerationException(e);
            }
        });
    }

    @Override
    public String getViewSourceStatement(Connection connection, @Nullable String schema, String view)
            throws SchemaGenerationException {
        String viewSourceStatement = "";
        try (PreparedStatement preparedStatement = connection.prepareStatement(Strings.isNullOrEmpty(schema) ? QUERY_WITHOUT_SCHEMA : QUERY)) {
            // Names are upper-cased because Oracle's dictionary stores unquoted identifiers in
            // upper case, so a view created as emp_v is found as EMP_V.
            preparedStatement.setString(1, view.toUpperCase());
            // With no schema, get_ddl looks in the current schema.
            if (!Strings.isNullOrEmpty(schema)) {
                preparedStatement.setString(2, schema.toUpperCase());
            }

            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                if (resultSet.next()) {
                    // Only the first row is read. If the DDL text lacks a leading CREATE, it is
                    // prefixed using the view name as given; for example, view emp_v with text
                    // SELECT 1 FROM dual becomes create view emp_v as SELECT 1 FROM dual.
                    viewSourceStatement = resultSet.getString(1).trim();
                    if (!viewSourceStatement.toUpperCase().startsWith("CREATE ")) {
                        viewSourceStatement = "create view " + view + " as " + viewSourceStatement;
                    }
                } else {
                    throw new SQLException("ResultSet was empty while querying for view source: "
                            + "schema=" + schema + ", view=" + view);
                }
            }

        } catch (SQLException e) {
            // Driver errors and the empty-result case above both reach the caller as a
            // SchemaGenerationException that names the platform.
            throw new SchemaGenerationException("Problems encountered while getting view source statement for " + DBPlatform.ORACLE, e);
        }

        return viewSourceStatement;
    }

    private String readOracleExpressionValue(ResultSet rs) throws SchemaGenerationException {
        try(InputStream asciiStream = rs.getAsciiStream("ALT_COLUMN_NAME")) {
            // Double quotes are removed from the expression, so UPPER("NAME") becomes UPPER(NAME).
            // The try-with-resources closes the stream after it has been read.
            return convertOracleLongToString(asciiStream).replace("\"", "");
        } catch (IOException | SQLException e) {
            throw new SchemaGenerationException(e);
        }
    }

    /**
     * Reads an Oracle LONG value from the given stream, one character per byte, into a String.
     */
    private String convertOracleLongToString(InputStream aCharStream) throws SchemaGenerationException {
        final StringBuilder sb = new StringBuilder(256);
        try {
            int c;
            // Each byte becomes the char with the same numeric value, so bytes above 127 map to
            // Latin-1 characters instead of being decoded.
            while ((c = aCharStream.read()) != -1) {
                sb.append((char) c);
            }
        } catch (Exception e) {
            // Read errors are logged and then wrapped. This method does not close the stream; the
            // caller does.
            slf4jLog.error("Couldn't convert Oracle LONG to String", e);
            throw new SchemaGenerationException(e);
        }
        return sb.toString();
    }

    @Override
    public String getIndexesLikeQuery() {
        return GET_INDEXES_LIKE_QUERY;
    }

    @Override
    public void setIndexQueryParameters(PreparedStatement aPs, String aConstraintName, String adbOwner) {
        try {
            // The owner goes to the first placeholder and the name pattern to the second, matching
            // GET_INDEXES_LIKE_QUERY. A failure is logged, not rethrown.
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
            // Uses the same binding order as for indexes: owner first, then the pattern for
            // constraint_name.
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
