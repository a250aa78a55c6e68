/*
 * Renders the WHERE clause by splitting the filter logic into tokens and replacing each filter
 * label with that filter's SQL, while keeping parentheses and AND, OR and NOT. Filters are held by
 * label in insertion order, and adding a second filter with the same label replaces the first.
 */
package com.lanritec.belvarex.data.external.sqlgeneration;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/******************************************************************************
 * Implementation of WHERE clause
 ******************************************************************************/
public class WhereClauseImpl implements WhereClause {

  private static final String VERSION = ModuleVersion.register ("$Id: WhereClauseImpl.java $");

  /** Filters keyed by label, in the order they were added */
  private final Map<String, Filter> filters = new LinkedHashMap<String, Filter>();

  /** Logic combining the filter labels */
  private String filterLogic;

  protected WhereClauseImpl() {
  }

  /**
   * Returns a new, empty WHERE clause.
   */
  public static WhereClauseImpl getInstance() {
    return new WhereClauseImpl();
  }

  public void addFilter(Filter aFilter) {
    filters.put(aFilter.getFilterLabel(), aFilter);
  }

  public Map<String, Filter> getFilters() {
    return filters;
  }

  public String getFilterLogic() {
    return filterLogic;
  }

  public void setFilterLogic(String aFilterLogic) {
    filterLogic = aFilterLogic;
  }

  public String toString(SQLConstants.DIALECT aDialect, Map<String, ISQLSelectQueryCreator> subQryRefMap, List<String> subQueryUsedInJoin) {
    // Null or blank logic gives no WHERE even when filters were added; a filter is used only if
    // the logic names it.
    if (filterLogic == null || filterLogic.trim().length() == 0) {
      return "";
    }
    StringBuilder whereStr = new StringBuilder(" WHERE ");

    // Parentheses are padded with spaces so the tokenizer splits them off, as for join conditions.
    String logic = filterLogic.replace("(", " ( ").replace(")", " ) ");
    // For the logic (A OR B) AND C, the tokens are (, A, OR, B, ), AND and C, and the output is
    // WHERE ( a OR b ) AND c, where each letter stands for its filter's SQL.
    StringTokenizer sToken = new StringTokenizer(logic);
    while (sToken.hasMoreTokens()) {
      String token = sToken.nextToken();
      // Labels are looked up first and matched with exact case, so a filter labelled AND would win
      // over the keyword.
      Filter filter = filters.get(token);
      if (filter != null) {
        whereStr.append(filter.toString(aDialect, subQryRefMap, subQueryUsedInJoin)).append(" ");
      }
      else if (token.equals("(") || token.equals(")") || token.equalsIgnoreCase("AND") || token.equalsIgnoreCase("OR") || token.equalsIgnoreCase("NOT")) {
        // Keywords are matched in any case and written in upper case; every token is followed by a
        // space, so the result ends with one.
        whereStr.append(token.toUpperCase()).append(" ");
      }
      else {
        // Any other token, such as a misspelt label, fails the whole render instead of being
        // dropped.
        throw new IllegalArgumentException("Filter logic \"" + filterLogic + "\" names unknown filter " + token);
      }
    }
    return whereStr.toString();
  }
}
