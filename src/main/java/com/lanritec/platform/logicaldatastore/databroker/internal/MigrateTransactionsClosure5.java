/*
 * Builds a parameterised SELECT that reads a class's storage details from the metadata table; the
 * caller binds the class name when it runs the query. Schema and table are joined as given, and
 * the text is rebuilt on each call.
 */
package com.lanritec.platform.logicaldatastore.databroker.internal;

import com.lanritec.platform.datastore.query.QueryDefinition;

import java.util.List;

/**
 * Reads where a class is stored (schema, table, key column, search index) from its metadata rows.
 * Runs on the PegaDATA data source; values are written into the SQL as quoted literals by
 * MigrateTransactions.toValueString.
 */
class MigrateTransactionsClosure5 implements QueryDefinition
{
  private final MigrateTransactions migrator;
  private final String mdSchemaName;
  private final String mdTableName;
  private final int queryTimeout;
  MigrateTransactionsClosure5(MigrateTransactions migrator, String mdSchemaName, String mdTableName, int queryTimeout)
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
    // The class name is the one bind variable, given to doQuery with the query.
    return "SELECT DISTINCT pyObjClass, pySchemaName, pyTableName, pyKeyColumnName, pySearchIndexName FROM "
      + mdSchemaName + "." + mdTableName + " WHERE pyObjClass = ?";
  }

  @Override
  public String toString()
  {
    return getSQL();
  }
}
