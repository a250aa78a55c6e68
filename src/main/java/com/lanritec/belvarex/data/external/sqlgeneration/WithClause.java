/*
 * Declares the two parts a query generator needs to write one named common table expression ahead
 * of the main SELECT: the name the main query refers to and the select query that defines it.
 */
package com.lanritec.belvarex.data.external.sqlgeneration;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A common table expression that a query declares before its SELECT: "name AS ( query )".
 * The main query reads it as a FROM or JOIN source of type {@link SQLConstants.FROM_TYPE#CTE}.
 */
public interface WithClause {

  public final static String VERSION = ModuleVersion.register ("$Id: WithClause.java $");

  /** The name the main query uses for this table expression. */
  public String getName();

  /** The query that defines the table expression. */
  public ISQLSelectQueryCreator getQuery();
}
