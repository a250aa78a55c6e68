/*
 * Holds the enums that name SQL choices for the generation model. The clauses compare against
 * these values, and some of them write the values out by name: a summary function appears before
 * its parenthesised column, and a sort type appears after an ORDER BY column. The creator parses
 * DIALECT from text after trimming and upper-casing it.
 */
package com.lanritec.belvarex.data.external.sqlgeneration;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Constants used by the SQL generation model: the SQL dialect a query is rendered for, and the
 * kinds of filter, sort, summary, from-clause, set, rank and partition a query is built from.
 */
public final class SQLConstants
{
  public static final String VERSION = ModuleVersion.register("$Id:$");

  /** The database dialect a query is rendered for. */
  public enum DIALECT { DB2, DERBY, MSSQL, ORACLE, POSTGRE }

  /** The comparison of a filter. */
  public enum FILTEROPERATORS
  {
    EQUAL, NOT_EQUAL, LESSTHAN, GREATERTHAN, LESSTHAN_OR_EQUAL, GREATERTHAN_OR_EQUAL,
    IN, NOT_IN, CONTAINS, DOESNOT_CONTAIN, LIKE, NOT_LIKE, STARTS_WITH, DOESNOT_STARTS_WITH,
    ENDS_WITH, DOESNOT_ENDS_WITH, IS_NULL, IS_NOT_NULL, BETWEEN, NOT_BETWEEN
  }

  /** The direction of an ORDER BY field. */
  public enum SORT_TYPE { ASC, DESC }

  /** The aggregate function applied to a field. */
  public enum SUMMARY_FUNCTION { COUNT, MAX }

  /** What a FROM entry names: a class, a common table expression, a subquery or a data override. */
  public enum FROM_TYPE { CLASS, CTE, SUBQUERY, DATAOVERRIDE }

  /** The operator joining two queries. */
  public enum SET_OPERATOR { UNION_ALL }

  /** The partition a rank is computed over. */
  public enum PARTITION_TYPE { ALL }

  /** Which end of a ranking is kept. */
  public enum RANK_TYPE { BOTTOM_RANKED }

  /** The database column type of a field; no field of the model sets one yet. */
  public enum COLUMN_TYPE { }

  /**
   * Cannot be instantiated; only the nested enums and VERSION are used.
   */
  private SQLConstants()
  {
  }
}
