/*
 * Default SQLSelectFactory: each call returns a new, empty SQLSelectQueryCreator, which the
 * package-private constructor permits here.
 */
package com.lanritec.belvarex.data.external.sqlgeneration;

/**
 * Creates the engine's SELECT statement builders (SQLSelectQueryCreator).
 */
public class SQLSelectQueryFactory implements SQLSelectFactory
{
  @Override
  public ISQLSelectQueryCreator createSQLSelectQuery()
  {
    return new SQLSelectQueryCreator();
  }
}
