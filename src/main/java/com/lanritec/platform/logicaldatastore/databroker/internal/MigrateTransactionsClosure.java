/*
 * Supplies the data source name, the SQL text and the timeout as a QueryDefinition for the code
 * that runs it. The statement is rebuilt on each call from the schema and table names joined with
 * a dot, so "public" and "orders" give VACUUM public.orders.
 */
package com.lanritec.platform.logicaldatastore.databroker.internal;

import com.lanritec.platform.datastore.query.QueryDefinition;

import java.util.List;

/**
 * Reorganises (vacuums) a table after rows were purged from it.
 * Runs on the PegaDATA data source; values are written into the SQL as quoted literals by
 * MigrateTransactions.toValueString.
 */
class MigrateTransactionsClosure implements QueryDefinition
{
  private final MigrateTransactions migrator;
  private final String schemaName;
  private final String tableName;
  MigrateTransactionsClosure(MigrateTransactions migrator, String schemaName, String tableName)
  {
    this.migrator = migrator;
    this.schemaName = schemaName;
    this.tableName = tableName;
  }

  @Override
  public String getDataSourceName()
  {
    return MigrateTransactions.PEGADATA;
  }

  @Override
  public int getQueryTimeout()
  {
    // Always zero, whereas the other statements of this package take their timeout from the
    // caller.
    return 0;
  }

  @Override
  public String getSQL()
  {
    return "VACUUM " + schemaName + "." + tableName;
  }

  @Override
  public String toString()
  {
    // Returns the statement itself, so logs and debuggers show the exact SQL.
    return getSQL();
  }
}
