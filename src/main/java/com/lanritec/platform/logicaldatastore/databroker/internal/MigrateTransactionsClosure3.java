/*
 * Builds a DELETE on the class's own table, matching the given key column against a list that
 * toValueString renders. Table, schema and column come from the caller and are written into the
 * statement as given, and the SQL is rebuilt on each call.
 */
package com.lanritec.platform.logicaldatastore.databroker.internal;

import com.lanritec.platform.datastore.query.QueryDefinition;

import java.util.Collections;
import java.util.List;

/**
 * Deletes the rows of a purged class from its own table, matched on the table's key column.
 * Runs on the PegaDATA data source; values are written into the SQL as quoted literals by
 * MigrateTransactions.toValueString.
 */
class MigrateTransactionsClosure3 implements QueryDefinition
{
  private final MigrateTransactions migrator;
  private final List<String> insKeys;
  private final String tableName;
  private final String schemaName;
  private final String keyColumnName;
  private final int queryTimeout;
  /**
   * The table comes before the schema here, while the SQL writes schema.table; swapping the two at
   * a call site would address table.schema.
   */
  MigrateTransactionsClosure3(MigrateTransactions migrator, List<String> insKeys, String tableName, String schemaName, String keyColumnName, int queryTimeout)
  {
    this.migrator = migrator;
    this.insKeys = insKeys;
    this.tableName = tableName;
    this.schemaName = schemaName;
    this.keyColumnName = keyColumnName;
    this.queryTimeout = queryTimeout;
  }

  @Override
  public String getDataSourceName()
  {
    return MigrateTransactions.PEGADATA;
  }

  @Override
  public int getQueryTimeout()
  {
    return queryTimeout;
  }

  @Override
  public String getSQL()
  {
    // For schema s, table t and key column c with keys [a, b], this gives DELETE FROM s.t WHERE c
    // IN (…), with a and b written out by toValueString.
    return "DELETE FROM " + schemaName + "." + tableName + " WHERE " + keyColumnName + " IN (" + migrator.toValueString(insKeys) + ")";
  }

  @Override
  public String toString()
  {
    return getSQL();
  }
}
