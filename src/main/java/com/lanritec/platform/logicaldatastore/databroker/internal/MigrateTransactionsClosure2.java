/*
 * Builds a DELETE on the metadata table whose IN list is rendered by the migrator's toValueString.
 * The list is held by reference and rendered again on each getSQL or toString call, so the
 * statement reflects insKeys as it is at that moment.
 */
package com.lanritec.platform.logicaldatastore.databroker.internal;

import com.lanritec.platform.datastore.query.QueryDefinition;

import java.util.Collections;
import java.util.List;

/**
 * Deletes the archival metadata rows of the given instance keys.
 * Runs on the PegaDATA data source; values are written into the SQL as quoted literals by
 * MigrateTransactions.toValueString.
 */
class MigrateTransactionsClosure2 implements QueryDefinition
{
  private final MigrateTransactions migrator;
  private final List<String> insKeys;
  private final String mdSchemaName;
  private final String mdTableName;
  private final int queryTimeout;
  MigrateTransactionsClosure2(MigrateTransactions migrator, List<String> insKeys, String mdSchemaName, String mdTableName, int queryTimeout)
  {
    this.migrator = migrator;
    this.insKeys = insKeys;
    this.mdSchemaName = mdSchemaName;
    this.mdTableName = mdTableName;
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
    // The caller's timeout, returned as given.
    return queryTimeout;
  }

  @Override
  public String getSQL()
  {
    // For keys [k1, k2] on table md.meta this gives DELETE FROM md.meta WHERE pzInsKey IN (…),
    // with the two keys written out by toValueString; only rows with those keys are removed.
    return "DELETE FROM " + mdSchemaName + "." + mdTableName + " WHERE pzInsKey IN (" + migrator.toValueString(insKeys) + ")";
  }

  @Override
  public String toString()
  {
    return getSQL();
  }
}
