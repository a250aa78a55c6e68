/*
 * Gives the SQL text for DB2 for z/OS size and table count queries from the SYSIBM catalog, and
 * turns their results into display strings. Schemas are matched on the tables' CREATOR. Capacity
 * has no query: getDBCapacityQuery throws, and getDBCapacityResults answers "Unsupported" without
 * reading the result set, so callers must not run a capacity query for this database.
 */
package com.lanritec.platform.datastore.metadata.query;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Metadata queries for DB2 for z/OS. Capacity is not supported, as for PostgreSQL. Sizes are read in megabytes and shown as "N MB".
 */
public class DB2ZOSMetadataQuery implements MetadataQuery {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final String DB_SIZE_COLUMN = "db_size";
  private static final String DB_CAPACITY_COLUMN = "db_capacity";
  private static final String SCHEMA_SIZE_COLUMN = "schema_size";
  private static final String TABLE_COUNT_COLUMN = "table_count";

  public String getDBSizeQuery() {
    return "SELECT SUM(SPACEF) / 1024 AS " + DB_SIZE_COLUMN + " FROM SYSIBM.SYSTABLESPACE";
  }

  public String getDBCapacityQuery() {
    // Always thrown, whatever the call.
    throw new UnsupportedOperationException();
  }

  /**
   * The schema name is bound by the caller as the single parameter.
   */
  public String getSchemaSizeQuery() {
    // Only tables of TYPE 'T' count, and the sum is divided by 1024 in integer arithmetic, so 1536
    // gives 1.
    return "SELECT SUM(SPACEF) / 1024 AS " + SCHEMA_SIZE_COLUMN + " FROM SYSIBM.SYSTABLES WHERE TYPE = 'T' AND CREATOR = UPPER(?)";
  }

  /**
   * The caller binds no parameter here: single quotes are doubled so the schema name stays inside
   * the string literal.
   */
  public String getTableCountQuery(String schema) {
    // A schema O'Neil becomes UPPER('O''Neil'), and a null schema becomes the text "null".
    return "SELECT COUNT(*) AS " + TABLE_COUNT_COLUMN + " FROM SYSIBM.SYSTABLES WHERE TYPE = 'T' AND CREATOR = UPPER('" + String.valueOf(schema).replace("'", "''") + "')";
  }

  public String getDBSizeResults(ResultSet rs) throws SQLException {
    return megabytes(rs, DB_SIZE_COLUMN);
  }

  public String getDBCapacityResults(ResultSet rs) throws SQLException {
    // rs is never read, so any value, null included, gives this same answer.
    return "Unsupported";
  }

  public String getSchemaSizeResults(ResultSet rs) throws SQLException {
    return megabytes(rs, SCHEMA_SIZE_COLUMN);
  }

  public String getTableCountResults(ResultSet rs) throws SQLException {
    String tableCount = "0";
    if (rs.next()) {
      tableCount = rs.getString(TABLE_COUNT_COLUMN);
    }
    return tableCount;
  }

  /**
   * "0" when the result set has no row, null when the sum is null (nothing found).
   */
  private static String megabytes(ResultSet rs, String column) throws SQLException {
    String size = "0";
    if (rs.next()) {
      size = rs.getString(column);
      if (size != null) {
        // Trimmed before the unit is added, so " 80" becomes "80 MB".
        size = size.trim() + " MB";
      }
    }
    return size;
  }
}
