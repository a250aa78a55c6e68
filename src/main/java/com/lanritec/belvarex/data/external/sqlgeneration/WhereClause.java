/*
 * Contract for the WHERE part of a query: filters are stored by label, and the logic string
 * decides how they combine. The query creator calls toString with its subquery map and its list of
 * used subqueries, and both are passed on to each filter.
 */
package com.lanritec.belvarex.data.external.sqlgeneration;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;
import java.util.Map;

/**
 * The WHERE clause of a query: filters keyed by their label, and a filter logic that combines
 * the labels with AND, OR and parentheses, for example "(ClassName OR Parent) AND ObjClass".
 */
public interface WhereClause {

  public final static String VERSION = ModuleVersion.register ("$Id: WhereClause.java $");

  /** Adds a filter under its label; a filter with the same label is replaced. */
  public void addFilter(Filter aFilter);

  /** The filters keyed by label, in the order they were added. */
  public Map<String, Filter> getFilters();

  public String getFilterLogic();

  /**
   * The logic may name only the labels of added filters; any other word fails at render time.
   */
  public void setFilterLogic(String aFilterLogic);

  /**
   * Renders " WHERE " followed by the filter logic, each label replaced by its filter's SQL.
   * Renders an empty string when there is no filter logic.
   */
  public String toString(SQLConstants.DIALECT aDialect, Map<String, ISQLSelectQueryCreator> subQryRefMap, List<String> subQueryUsedInJoin);
}
