/*
 * Builds a bounded SELECT of instance keys for one class and a set of statuses, with class and
 * statuses rendered by toValueString and the limit appended as a number. The lists are held by
 * reference and the text is rebuilt on each call.
 */
package com.lanritec.platform.logicaldatastore.databroker.internal;

import com.lanritec.platform.datastore.query.QueryDefinition;

import java.util.Collections;
import java.util.List;

/**
 * Reads up to limit instance keys of a class whose metadata rows have one of the given statuses.
 * Runs on the PegaDATA data source; values are written into the SQL as quoted literals by
 * MigrateTransactions.toValueString.
 */
class MigrateTransactionsClosure7 implements QueryDefinition
{
  private final MigrateTransactions migrator;
  private final List<String> status;
  private final String mdSchemaName;
  private final String mdTableName;
  private final String className;
  private final int limit;
  private final int queryTimeout;
  MigrateTransactionsClosure7(MigrateTransactions migrator, List<String> status, String mdSchemaName, String mdTableName, String className, int limit, int queryTimeout)
  {
    this.migrator = migrator;
    this.status = status;
    this.mdSchemaName = mdSchemaName;
    this.mdTableName = mdTableName;
    this.className = className;
    this.limit = limit;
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
    // With limit 500 the statement ends in LIMIT 500, and 0 gives LIMIT 0, which returns no rows.
    // There is no ORDER BY, so which matching rows fall within the limit is up to the database.
    return "SELECT pzInsKey, pyInsKey FROM " + mdSchemaName + "." + mdTableName
      + " WHERE pyObjClass = " + migrator.toValueString(Collections.singletonList(className))
      + " AND pyArchiveStatus IN (" + migrator.toValueString(status) + ") LIMIT " + limit;
  }

  @Override
  public String toString()
  {
    return getSQL();
  }
}
