package com.lanritec.belvarex.priv.database.schema;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * This interface provides abstraction to handle db operations for physical schema changes.
 *
 */
public interface SchemaAdministrator {

  /**
   * Operations return a boolean success flag instead of throwing, so callers must check the
   * result.
   */
  public static final String COPYRIGHT = "Copyright (c) 2019  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register(
    "$Id: SchemaAdministrator.java 0 2019-10-10 14:59:42Z - $");

  /**
   * This API disables database indexes while doing maintenance activities
   * like bulk load
   *
   * @return boolean - was operation successful
   */
  boolean disableIndexes(String tableName, List<String> indexSQLs);


  /**
   * This API enables all indexes on a particular table after
   * a disable operation in case of bulk load/update
   *
   * @return boolean - was operation successful
   */
  boolean enableIndexes(String tableName);

  /**
   * This api disables autovacuuming on a particular table
   *
   * @param tableName
   * @return boolean - was operation successful
   */
  boolean disableAutoVacuuming(String tableName);

  /**
   * This api enables autovacuuming on a particular table
   *
   * @param tableName
   * @return boolean - was operation successful
   */
  boolean enableAutoVacuuming(String tableName);

  /**
   * Performs a vacuum on the given table
   */
  void performVacuum(String tableName);

}
