/*
 * Supplies the DB2 for z/OS pieces that MetadataUtils delegates to subclasses, using SYSIBM
 * catalog queries. Functional indices are read from SYSKEYTARGETS and grouped through the base
 * class's withIndexBuilderMap. The primary-key index name and the view source come from SYSINDEXES
 * and SYSVIEWS. The LIKE queries and their one-parameter binding feed the base class's searches
 * for clashing names. SQLExceptions become SchemaGenerationException, except in the parameter
 * setters, which only log them.
 */
package com.lanritec.platform.schemageneration.internal.table.metadata;

import com.google.common.base.Strings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.schemageneration.SchemaGenerationException;
import com.lanritec.platform.schemageneration.dbinfo.DBPlatform;
import com.lanritec.platform.schemageneration.internal.table.IndexImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.inject.Singleton;

/**
 * Utility for the DB2ZOS DBPlatform
 */
@Singleton
public class DB2ZOSMetadataUtils extends MetadataUtils
{
  /** The version. */
  @SuppressWarnings({ "unused", "squid:S1144" })
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Has one placeholder for the LIKE pattern, and its INDEX_NAME alias is the label
   * addIndexNamesToSet reads.
   */
  public static final String GET_INDEXES_LIKE_QUERY = "select name as \"INDEX_NAME\" from SYSIBM.SYSINDEXES where name like ?";
  /**
   * The PK_NAME, TABLE_SCHEMA and TABLE_NAME aliases match the labels the base class reads when it
   * skips the key of an excluded table.
   */
  public static final String GET_PRIMARY_KEY_LIKE_QUERY = "select CONSTNAME as \"PK_NAME\", TBCREATOR as \"TABLE_SCHEMA\", TBNAME as \"TABLE_NAME\" from SYSIBM.SYSKEYCOLUSE where constname like ?";

  // Functional indices are identified through the derived key targets in SYSKEYTARGETS
  private static final String FUNCTIONAL_INDEX_QUERY = "select idx.name as \"INDEX_NAME\", DERIVED_FROM as \"DERIVED_FROM\", cols.keyseq as \"ORDER\" " +
                                                       "from sysibm.syskeytargets cols " +
                                                       "inner join sysibm.sysindexes idx " +
                                                       "on idx.name = cols.ixname and cols.ixschema = idx.creator " +
                                                       "where idx.tbname = ? and idx.CREATOR = ? " +
                                                       "order by idx.name, cols.keyseq";
  /**
   * A UNIQUERULE of 'P' picks the index that enforces the primary key; the placeholders are bound
   * table first, then schema.
   */
  private static final String RENAMED_PK_INDEX_QUERY = "select NAME from sysibm.sysindexes "
                                                     + "where tbname = ? and tbcreator = ? and UNIQUERULE = 'P'";

  /**
   * Returned by getDBPlatform, which puts the platform into the log and error messages here.
   */
  private static final DBPlatform DB_PLATFORM = DBPlatform.DB2ZOS;

  @Override
  protected List<IndexImpl> getFunctionalIndices(Connection aCon, String aSchemaName, String aTableName)
      throws SchemaGenerationException
  {
    return withIndexBuilderMap(
        indexBuilderMap -> {
          try(PreparedStatement stmt = aCon.prepareStatement(FUNCTIONAL_INDEX_QUERY)) {
            stmt.setString(1, aTableName);
            stmt.setString(2, aSchemaName);
            try(ResultSet rs = stmt.executeQuery()) {
              while(rs.next()) {
                String indexName = rs.getString(1);
                // Rows arrive sorted by index name and keyseq, so each index gets one
                // expression-based builder and its derived columns are appended in key order; the
                // order is NONE because the query reads no direction.
                IndexImpl.Builder b = indexBuilderMap.computeIfAbsent(indexName, $ -> new IndexImpl.Builder(indexName).withExpressionBased());
                b.withColumn(new IndexImpl.FunctionalIndexColumn(rs.getString(2), IndexImpl.ColumnOrder.NONE));
              }
            }
          } catch (SQLException e) {
            throw new SchemaGenerationException(e);
          }
        }
    );
  }

  @Override
  public String getRenamedPrimaryKeyIndexName(Connection conn, String schemaName, String tableName)
      throws SchemaGenerationException
  {
    try(PreparedStatement stmt = conn.prepareStatement(RENAMED_PK_INDEX_QUERY)) {
      // Names are upper-cased before binding so that they compare equal to the upper-case names
      // stored in the catalog.
      stmt.setString(1, tableName.toUpperCase());
      stmt.setString(2, schemaName.toUpperCase());
      try (ResultSet rs = stmt.executeQuery()) {
        // Only the first matching row is used; with no rows the method falls through to return
        // null.
        if (rs.next()) { return rs.getString(1); }
      }
    }
    catch (SQLException e) {
      throw new SchemaGenerationException(e);
    }
    return null;
  }

  @Override
  public String getViewSourceStatement(Connection connection, String schema, String view) throws SchemaGenerationException
  {

    int majorVersion;
    String QUERY;

    // Obtain the major version of the running DB2
    try {
      // For example, major version 12 reads the STATEMENT column and version 9 reads TEXT.
      majorVersion = connection.getMetaData().getDatabaseMajorVersion();
      // From version 10 on the view source is read from the STATEMENT column, before that from TEXT
      // Without a schema the view is looked up by name alone.
      QUERY = "SELECT " + (majorVersion >= 10 ? "STATEMENT" : "TEXT") + ", SEQNO FROM SYSIBM.SYSVIEWS WHERE NAME = ?"
              + (Strings.isNullOrEmpty(schema) ? "" : " AND CREATOR = ?") + " order by SEQNO";
    }
    catch (SQLException exception) {
      throw new SchemaGenerationException("Problems encountered getting metadata from Connection", exception);
    }

    String viewSourceStatement = "";

    // Fetch the CREATE VIEW source statement
    try(PreparedStatement preparedStatement = connection.prepareStatement(QUERY);) {
      preparedStatement.setString(1, view.toUpperCase());
      // The second parameter is bound only when the query text includes the CREATOR predicate, so
      // the number of placeholders and bindings always match.
      if(!Strings.isNullOrEmpty(schema)){
        preparedStatement.setString(2, schema.toUpperCase());
      }
      try (ResultSet rs = preparedStatement.executeQuery()) {

        // Only the first row, ordered by sequence number, is read
        if (rs.next())
        {
          // Trimming removes padding so that the prefix test below sees the first keyword.
          viewSourceStatement = rs.getString(1).trim();
          // If the statement fetched is NOT a complete CREATE VIEW statement - then transform it
          if (!viewSourceStatement.toUpperCase().startsWith("CREATE VIEW"))
          {
            // For example, stored text "SELECT A FROM T" for view V becomes "create view V as
            // SELECT A FROM T"; the test is case-insensitive because of toUpperCase.
            viewSourceStatement = "create view " + view + " as " + viewSourceStatement;
          }
        }
        else
        {
          // The empty result is raised as an SQLException so that the catch below wraps it the
          // same way as any other query failure.
          throw new SQLException("ResultSet was empty while querying for view source: schema=" + schema + ", view=" + view);
        }
      }

    } catch (SQLException exception) {
      throw new SchemaGenerationException("Problems encountered while getting view source statement for " + getDBPlatform(), exception);
    }

    return viewSourceStatement;
  }

  @Override
  public String getIndexesLikeQuery(){
    return GET_INDEXES_LIKE_QUERY;
  }

  @Override
  public void setIndexQueryParameters(PreparedStatement aPs, String aConstraintName, String adbOwner){
    try {
      // Only the name pattern is bound and the owner argument goes unused, because the query
      // filters on the index name alone.
      aPs.setString(1, aConstraintName);
    } catch (SQLException exception) {
      // The failure is logged rather than rethrown, so the caller still goes on to run the
      // statement.
      slf4jLog.error("Unable to set index-query properties for {}", getDBPlatform(),exception);
    }
  }

  @Override
  public String getPrimaryKeysLikeQuery(){
    return GET_PRIMARY_KEY_LIKE_QUERY;
  }

  @Override
  public void setPrimaryKeysQueryParameters(PreparedStatement aPs, String aConstraintName, String adbOwner)
  {
    try {
      // As with the index query, only the constraint-name pattern is bound, and a failure is
      // logged rather than thrown.
      aPs.setString(1, aConstraintName);
    } catch (SQLException exception) {
      slf4jLog.error("Unable to set primary-key-query properties for {}", getDBPlatform(),exception);
    }
  }

  @Override
  public DBPlatform getDBPlatform()
  {
    return DB_PLATFORM;
  }

}
