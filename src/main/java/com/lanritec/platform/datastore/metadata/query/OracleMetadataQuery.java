/*
 * Builds the Oracle statements for database size, database capacity, schema size and table count,
 * and reads each result back as text. Every query is paired with a result method through a shared
 * column alias. Sizes come from the data file and segment views and are rounded to whole
 * megabytes.
 */
package com.lanritec.platform.datastore.metadata.query;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Metadata queries for Oracle. Sizes are read in megabytes and shown as "N MB".
 */
public class OracleMetadataQuery implements MetadataQuery {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final String DB_SIZE_COLUMN = "db_size";
  private static final String DB_CAPACITY_COLUMN = "db_capacity";
  private static final String SCHEMA_SIZE_COLUMN = "schema_size";
  private static final String TABLE_COUNT_COLUMN = "table_count";

  public String getDBSizeQuery() {
    // Dividing by 1048576 (1024 × 1024) turns bytes into MB, and ROUND goes to the nearest one;
    // for example, 1572864 bytes give 2.
    return "SELECT ROUND(SUM(bytes) / 1048576) AS " + DB_SIZE_COLUMN + " FROM dba_data_files";
  }

  public String getDBCapacityQuery() {
    // An autoextensible file counts at the larger of its current and maximum size, and any other
    // file at its current size. Unlike the SQL Server form, the result is never replaced by
    // Unlimited.
    return "SELECT ROUND(SUM(CASE WHEN autoextensible = 'YES' THEN GREATEST(maxbytes, bytes) ELSE bytes END) / 1048576) AS " + DB_CAPACITY_COLUMN + " FROM dba_data_files";
  }

  /**
   * The schema name is bound by the caller as the single parameter.
   */
  public String getSchemaSizeQuery() {
    // UPPER lets a schema given in lower case, such as hr, match the owner HR. An owner with no
    // segments sums to null.
    return "SELECT ROUND(SUM(bytes) / 1048576) AS " + SCHEMA_SIZE_COLUMN + " FROM dba_segments WHERE owner = UPPER(?)";
  }

  /**
   * The caller binds no parameter here: single quotes are doubled so the schema name stays inside
   * the string literal.
   */
  public String getTableCountQuery(String schema) {
    // A null schema becomes the text null through String.valueOf.
    return "SELECT COUNT(*) AS " + TABLE_COUNT_COLUMN + " FROM all_tables WHERE owner = UPPER('" + String.valueOf(schema).replace("'", "''") + "')";
  }

  public String getDBSizeResults(ResultSet rs) throws SQLException {
    return megabytes(rs, DB_SIZE_COLUMN);
  }

  public String getDBCapacityResults(ResultSet rs) throws SQLException {
    return megabytes(rs, DB_CAPACITY_COLUMN);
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
        size = size.trim() + " MB";
      }
    }
    return size;
  }
}
