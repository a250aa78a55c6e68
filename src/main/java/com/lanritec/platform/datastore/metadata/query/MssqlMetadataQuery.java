/*
 * Builds the SQL Server statements that read database size, database capacity, schema size and
 * table count, and turns each result set into display text. Each query names its single result
 * column with a constant, and the matching result method reads that constant back, so a statement
 * and its reader must change together. The size and capacity queries bind nothing. The schema size
 * query takes the schema as its only parameter, and the table count query has the schema written
 * into its text.
 */
package com.lanritec.platform.datastore.metadata.query;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Metadata queries for Microsoft SQL Server. Sizes are read in megabytes and shown as "N MB".
 */
public class MssqlMetadataQuery implements MetadataQuery {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final String DB_SIZE_COLUMN = "db_size";
  private static final String DB_CAPACITY_COLUMN = "db_capacity";
  private static final String SCHEMA_SIZE_COLUMN = "schema_size";
  private static final String TABLE_COUNT_COLUMN = "table_count";

  public String getDBSizeQuery() {
    // size counts 8 KB pages, so multiplying by 8 gives KB and dividing by 1024 gives MB with the
    // remainder dropped; for example, 12800 pages give 100. The cast to BIGINT makes the sum
    // itself run in 64 bits.
    return "SELECT SUM(CAST(size AS BIGINT)) * 8 / 1024 AS " + DB_SIZE_COLUMN + " FROM sys.database_files";
  }

  /**
   * A max_size of 0 means the file may not grow, so its current size counts instead. When any file
   * is unlimited, the smallest max_size is -1 and the column is null, which getDBCapacityResults
   * shows as Unlimited.
   */
  public String getDBCapacityQuery() {
    // A file without a size limit (max_size -1) counts as unlimited.
    return "SELECT CASE WHEN MIN(max_size) = -1 THEN NULL ELSE SUM(CAST(CASE WHEN max_size = 0 THEN size ELSE max_size END AS BIGINT)) * 8 / 1024 END AS " + DB_CAPACITY_COLUMN + " FROM sys.database_files";
  }

  /**
   * The schema name is bound by the caller as the single parameter.
   */
  public String getSchemaSizeQuery() {
    // total_pages is also in 8 KB pages and is converted the same way. A schema with no tables has
    // no rows to sum, so the column is null and getSchemaSizeResults returns null.
    return "SELECT SUM(a.total_pages) * 8 / 1024 AS " + SCHEMA_SIZE_COLUMN + " FROM sys.tables t JOIN sys.schemas s ON t.schema_id = s.schema_id JOIN sys.partitions p ON p.object_id = t.object_id JOIN sys.allocation_units a ON a.container_id = p.partition_id WHERE s.name = ?";
  }

  /**
   * The caller binds no parameter here: single quotes are doubled so the schema name stays inside
   * the string literal.
   */
  public String getTableCountQuery(String schema) {
    // A null schema becomes the text null through String.valueOf instead of throwing.
    return "SELECT COUNT(*) AS " + TABLE_COUNT_COLUMN + " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE' AND TABLE_SCHEMA = '" + String.valueOf(schema).replace("'", "''") + "'";
  }

  public String getDBSizeResults(ResultSet rs) throws SQLException {
    return megabytes(rs, DB_SIZE_COLUMN);
  }

  public String getDBCapacityResults(ResultSet rs) throws SQLException {
    String capacity = megabytes(rs, DB_CAPACITY_COLUMN);
    return capacity == null ? "Unlimited" : capacity;
  }

  public String getSchemaSizeResults(ResultSet rs) throws SQLException {
    return megabytes(rs, SCHEMA_SIZE_COLUMN);
  }

  public String getTableCountResults(ResultSet rs) throws SQLException {
    String tableCount = "0";
    // Only the first row is read; with no row the count stays 0.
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
