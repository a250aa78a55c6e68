package com.lanritec.belvarex.data.external.sqlgeneration;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;
import java.util.Map;

/**
 * Access to table name is always available from here.
 * Whenever subquery we need to have .toString() of SQLSelectCrator
 * Class or table name is not availble 
 */

public interface FromClause {

  public final static String VERSION = ModuleVersion.register ("$Id: FromClause.java 70766 2013-10-08 07:16:10Z JaneDoe $");

  /**
   * When true, the table name is unavailable and the text comes from the subquery's own
   * toString().
   */
  public boolean isSubQuery();
  public String getAlias();
  public SQLConstants.FROM_TYPE getFromType();
  public String getClassName();
  public String getTableName();
  /**
   * The map resolves class names to table names; the list collects references to append after the
   * SQL string.
   */
  public String toString(Map<String, String> classNameTableNameMap, List<String> refsToBeAppendedSQLString, boolean isIncludeAlias);

}
