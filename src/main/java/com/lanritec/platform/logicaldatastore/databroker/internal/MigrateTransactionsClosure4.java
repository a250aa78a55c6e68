/*
 * Builds one aggregate SELECT over the metadata table that gives one row per class with rows
 * awaiting purge. Schema and table are joined as given, and the SQL is rebuilt on each getSQL or
 * toString call.
 */
package com.lanritec.platform.logicaldatastore.databroker.internal;

import com.lanritec.platform.datastore.query.QueryDefinition;

import java.util.Collections;
import java.util.List;

/**
 * Lists the classes that have metadata rows pending purge, with the number of rows of each.
 * Runs on the PegaDATA data source; values are written into the SQL as quoted literals by
 * MigrateTransactions.toValueString.
 */
class MigrateTransactionsClosure4 implements QueryDefinition
{
  private final MigrateTransactions migrator;
  private final String mdSchemaName;
  private final String mdTableName;
  private final int queryTimeout;
  MigrateTransactionsClosure4(MigrateTransactions migrator, String mdSchemaName, String mdTableName, int queryTimeout)
  {
    this.migrator = migrator;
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
    return queryTimeout;
  }

  @Override
  public String getSQL()
  {
    // The status goes through toValueString as a one-element list, the same path as the key lists,
    // so it is written the same way. pyClassCount is the number of that class's pending rows; a
    // class with none gives no row.
    return "SELECT pyObjClass, COUNT(*) AS pyClassCount FROM " + mdSchemaName + "." + mdTableName
      + " WHERE pyArchiveStatus = " + migrator.toValueString(Collections.singletonList("Pending-Purge")) + " GROUP BY pyObjClass";
  }

  @Override
  public String toString()
  {
    return getSQL();
  }
}
