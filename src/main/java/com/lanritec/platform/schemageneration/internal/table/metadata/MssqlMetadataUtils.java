/*
 * Provides the Microsoft SQL Server versions of the metadata lookups. A view's source text is
 * rebuilt from sp_helptext. Index and primary-key names are looked up with LIKE queries against
 * the system catalog views. Each LIKE query comes with a setter that binds its single name
 * pattern, so callers prepare the returned query and then call the matching setter before
 * executing it.
 */
package com.lanritec.platform.schemageneration.internal.table.metadata;

import com.google.common.base.Strings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBPlatform;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.annotation.Nullable;
import javax.inject.Singleton;

@Singleton
public class MssqlMetadataUtils extends MetadataUtils {

    /**
     * Class version string
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");
    /**
     * Both LIKE queries have exactly one placeholder, the name pattern, so neither query is
     * narrowed by owner or schema.
     */
    public static final String GET_INDEXES_LIKE_QUERY = "select name as \"INDEX_NAME\" from SYS.indexes where name like ?";
    public static final String GET_PRIMARY_KEY_LIKE_QUERY = "select constraint_name as \"PK_NAME\", table_schema as \"TABLE_SCHEMA\", table_name as \"TABLE_NAME\" from information_Schema.table_constraints where constraint_name like ?";
    private static final String QUERY = "{call sp_helptext(?)}";
    private static final DBPlatform DB_PLATFORM = DBPlatform.MSSQL;

    @Override
    public String getViewSourceStatement(Connection connection, @Nullable String schema, String view)
            throws SchemaGenerationException {
        // MSSQL does not offer a function to get the complete create view statement like in other DB-engines.
        // We do like already provided for this scenario by MS and call sp_helptext on the View's name.
        // This results in a sequence of SELECT statements which need to be concatenated. Finally, the terminating semicolon needs to be removed.
        StringBuilder viewSourceStatement = new StringBuilder("");
        try (PreparedStatement preparedStatement = connection.prepareStatement(QUERY)) {
            if (Strings.isNullOrEmpty(schema)) {
                preparedStatement.setString(1, view);
            } else {
                // A schema is joined to the view name with a dot; for example, schema dbo and view
                // Orders give dbo.Orders. With a null or empty schema, the bare view name is
                // passed.
                preparedStatement.setString(1, schema + "." + view);
            }

            boolean hasData = false;
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                // Rows are appended in the order they are returned, with nothing inserted between
                // them. hasData records whether any row arrived at all.
                while (resultSet.next()) {
                    hasData = true;
                    viewSourceStatement.append(resultSet.getString(1));
                }
            }

            // No rows means no source text was found. The SQLException is thrown here so that the
            // catch below wraps it like any driver error.
            if (!hasData) {
                throw new SQLException("ResultSet was empty while querying for view source: "
                        + "schema=" + schema + ", view=" + view);
            }

            // Only a semicolon that is the very last character is dropped: text ending in SELECT
            // 1; ends in SELECT 1 afterwards, but a space after the semicolon would leave it in
            // place.
            if (viewSourceStatement.length() > 0 && viewSourceStatement.charAt(viewSourceStatement.length() - 1) == ';') {
                viewSourceStatement.setLength(viewSourceStatement.length() - 1);
            }

        } catch (SQLException e) {
            throw new SchemaGenerationException("Problems encountered while getting view source statement for " + getDBPlatform(), e);
        }

        return viewSourceStatement.toString();
    }


    @Override
    public String getIndexesLikeQuery() {
        return GET_INDEXES_LIKE_QUERY;
    }

    @Override
    public void setIndexQueryParameters(PreparedStatement aPs, String aConstraintName, String adbOwner) {
        // Only the name pattern is bound; adbOwner is not used because the query has no owner
        // placeholder. A failure is logged and not rethrown, so the caller continues with an
        // unbound parameter.
        try {
            aPs.setString(1, aConstraintName);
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
            aPs.setString(1, aConstraintName);
        } catch (SQLException e) {
            slf4jLog.error("Unable to set primary-key-query properties for {}", getDBPlatform(), e);
        }
    }

    @Override
    public DBPlatform getDBPlatform() {
        return DB_PLATFORM;
    }
}
