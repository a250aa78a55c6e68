package com.lanritec.platform.datastore.metadata.query;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Builds database-specific metadata SQL and reads the matching result sets; each results method
 * expects the result set produced by the query of the same name.
 */
public interface MetadataQuery {
  /**
   * Stores the current version of this file
   */
  final String VERSION = ModuleVersion.register("$Id:$");
  /** ========================================================================
   * Query operations for Size Query
   *  @return String - sql query
   *  ========================================================================
   */
  public String getDBSizeQuery();

  /** ========================================================================
   * Query operations for Capacity Query
   *  @return String - sql query
   *  ========================================================================
   */
  public String getDBCapacityQuery();

  /** ========================================================================
   * Query operations for Schema Size Query
   * @return String sql query
   *  ========================================================================
   */
  public String getSchemaSizeQuery();

  /** ========================================================================
   * Query operations for Table Count Query
   * @return String sql query
   *  ========================================================================
   */
  public String getTableCountQuery(String schema);

  /** ========================================================================
   * Returns the result for DB Size query
   * @param rs ResultSet
   * @return String result of the query
   * @throws SQLException
   *  ========================================================================
   */
  public String getDBSizeResults(ResultSet rs) throws SQLException;

  /** ========================================================================
   * Returns the result for DB Capacity query
   * @param rs
   * @return String result of the query
   * @throws SQLException
   *  ========================================================================
   */
  public String getDBCapacityResults(ResultSet rs) throws SQLException;

  /** ========================================================================
   * Returns the result for Schema size query
   * @param rs ResultSet
   * @return String result of the query
   * @throws SQLException
   *  ========================================================================
   */
  public String getSchemaSizeResults(ResultSet rs) throws SQLException;


  /** ========================================================================
   * Returns the result for Table Count query
   * @param rs ResultSet
   * @return String result of the query
   */
  public String getTableCountResults(ResultSet rs) throws SQLException;
}
