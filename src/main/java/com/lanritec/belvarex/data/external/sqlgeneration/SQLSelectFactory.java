/*
 * Factory contract that hands out empty SELECT builders; the implementation in this package
 * returns a new SQLSelectQueryCreator on every call, so builders are not shared between callers.
 */
package com.lanritec.belvarex.data.external.sqlgeneration;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Creates empty SELECT queries to be built from clauses.
 */
public interface SQLSelectFactory {

  public final static String VERSION = ModuleVersion.register ("$Id: SQLSelectFactory.java $");

  public ISQLSelectQueryCreator createSQLSelectQuery();
}
