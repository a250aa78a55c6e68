/*
 * Turns a resolved report content page into one select statement. getSQLStatement reads the list,
 * group-by and aggregate fields into a select clause, the report class into the from clause, the
 * joined classes and joined sub reports into joins, and the filters into a where clause. Each
 * filter page becomes a ResolvedFilter, which prints its resolved text word for word. getInstance
 * drives the build and renders the result in the dialect named by the page's database type. pageOf
 * and pagesOf turn missing properties into null or an empty list, so absent parts of the page are
 * simply skipped.
 */
package com.lanritec.belvarex.data.internal.sqlgeneration;

import com.lanritec.belvarex.data.external.sqlgeneration.FieldInfo;
import com.lanritec.belvarex.data.external.sqlgeneration.FieldInfoImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.FilterImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.FromClauseImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.ISQLSelectQueryCreator;
import com.lanritec.belvarex.data.external.sqlgeneration.JoinInfoImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLConstants;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectQueryCreator;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectQueryFactory;
import com.lanritec.belvarex.data.external.sqlgeneration.SelectClauseImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.WhereClauseImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.sqlgeneration.IRDSqlGenerator;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Generates the SQL of a report definition whose content page the report resolvers
 * (reports.RDProcessor) have resolved: the select clauses they wrote for the list, group-by and
 * aggregate fields, the class of the report under its base table prefix, the joined classes and
 * sub reports with their join conditions, and the filters with their run-time names, operations
 * and values under the run-time filter logic. Classes stand as {Class:name} and values as
 * {Report.pyPreparedValues(n)}, which the SQL parser resolves when the statement runs. The
 * statement is also put on the content page as pxSQL, where the sub report joins of an
 * enclosing report read it.
 */
public class RDSqlGenerator implements IRDSqlGenerator
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(RDSqlGenerator.class);

  /**
   * Marks "no sort order" when the page gives none. sorted treats it and 0 alike and leaves the
   * field unsorted.
   */
  private static final int NO_SORT_ORDER = 99999;

  private final PRThread mThread;

  /**
   * The constructor is private, so instances come only from getInstance, which generates the SQL
   * at once.
   */
  private RDSqlGenerator(PRThread aThread)
  {
    mThread = aThread;
  }

  /**
   * Generates the SQL of the resolved content page and puts it on the page as pxSQL. The
   * parameters have been resolved into the page's prepared values already.
   */
  public static RDSqlGenerator getInstance(ClipboardPage aContentPage, ParameterPage aParams, PRThread aThread)
  {
    RDSqlGenerator generator = new RDSqlGenerator(aThread);
    // Passes false because getSQLStatement refuses to build a statement for update.
    ISQLSelectQueryCreator query = generator.getSQLStatement(aContentPage, false);
    // The database type picks the dialect through dialectOf. For example "Oracle" gives ORACLE,
    // and an empty or unknown type falls back to POSTGRE.
    String sql = query.toString(dialectOf(aContentPage.getString(".pyDatabaseType")));
    // A sub report join with an empty pxSQL of its own reads this property from the sub report's
    // page. A sub report therefore has to pass through getInstance before the report that joins
    // it.
    aContentPage.putString("pxSQL", sql);
    if (oLog.isDebugEnabled())
      oLog.debug("SQL of report " + aContentPage.getString(".pyClassName") + ": " + sql);
    return generator;
  }

  /**
   * The select statement of the resolved content page. A report is read: a statement for update
   * is not made of it.
   */
  @Override
  public ISQLSelectQueryCreator getSQLStatement(ClipboardPage aContentPage, boolean aForUpdate)
  {
    if (aForUpdate)
      throw new UnsupportedOperationException("The SQL of a report definition is a query; it is not generated for update");

    SQLSelectQueryCreator query = (SQLSelectQueryCreator) new SQLSelectQueryFactory().createSQLSelectQuery();
    SelectClauseImpl select = SelectClauseImpl.getInstance();

    // List fields are added in page-list order, each with the sort order and sort type of its own
    // page.
    for (ClipboardPage field : pagesOf(aContentPage, ".pyFields.pyListFields"))
      select.addListField(sorted(column(field.getString(".pySelectClause"), field.getString(".pxColumnAlias")),
                                 field.getString(".pySortOrder"), field.getString(".pySortType")));

    // Group-by fields take their sort order and sort type from the nested pyGroupByField page, not
    // from the field page itself.
    for (ClipboardPage group : pagesOf(aContentPage, ".pyFields.pyGroupBy"))
      select.addGroupByField(sorted(column(group.getString(".pySelectClause"), group.getString(".pxColumnAlias")),
                                    group.getString(".pyGroupByField.pySortOrder"), group.getString(".pyGroupByField.pySortType")));

    for (ClipboardPage aggregate : pagesOf(aContentPage, ".pyFields.pyAggregate"))
    {
      // The function is upper-cased and DISTINCT is added on request. For example "sum", distinct
      // true and clause "T.X" give "SUM(DISTINCT T.X)".
      String expression = aggregate.getString(".pyAggregateFunction").toUpperCase() + "("
        + (aggregate.getBoolean(".pyIsDistinct") ? "DISTINCT " : "") + aggregate.getString(".pySelectClause") + ")";
      // Aggregates go into the list fields, not the group-by fields. Their sort comes from the
      // nested pyAggregateField page.
      select.addListField(sorted(column(expression, aggregate.getString(".pxColumnAlias")),
                                 aggregate.getString(".pyAggregateField.pySortOrder"), aggregate.getString(".pyAggregateField.pySortType")));
    }
    query.setSelectClause(select);

    query.setFromClause(new FromClauseImpl(SQLConstants.FROM_TYPE.CLASS, aContentPage.getString(".pyClassName"),
                                           aContentPage.getString(".pyBaseTablePrefix")));

    for (ClipboardPage join : pagesOf(aContentPage, ".pySource.pyJoinInfo"))
    {
      // A join page whose type is empty or NONE gives no join and is left out entirely.
      String joinType = joinTypeOf(join.getString(".pyJoinType"));
      if (joinType != null)
        query.addJoin(joinConditions(new JoinInfoImpl(join.getString(".pyJoinClassName"), join.getString(".pyPrefix"), joinType), join));
    }
    for (ClipboardPage subReport : pagesOf(aContentPage, ".pySource.pySubReportInfo"))
    {
      String joinType = joinTypeOf(subReport.getString(".pyJoinType"));
      if (joinType == null)
        continue;   // a sub report that is not joined stands in the select clause of its column
      String prefix = subReport.getString(".pyPrefix");
      String subSQL = subReport.getString(".pxSQL");
      // An empty pxSQL on the sub report page falls back to the page found under the same prefix,
      // which must already carry its generated pxSQL.
      if (subSQL.length() == 0)
        subSQL = mThread.getPublicAPI().findPage(prefix).getString("pxSQL");
      // The sub report's statement is wrapped in parentheses as a CTE-type source, and the prefix
      // is used as its name in the join conditions.
      query.addJoin(joinConditions(new JoinInfoImpl(SQLConstants.FROM_TYPE.CTE, "(" + subSQL + ")", prefix, joinType), subReport));
    }

    // With no pyFilters page the query gets no where clause at all.
    ClipboardPage filters = pageOf(aContentPage, ".pyFilters");
    if (filters != null)
    {
      WhereClauseImpl where = WhereClauseImpl.getInstance();
      List<String> labels = new ArrayList<String>();
      for (ClipboardPage filter : pagesOf(filters, ".pyFilter"))
      {
        ResolvedFilter resolved = ResolvedFilter.of(filter);
        if (resolved != null)
        {
          where.addFilter(resolved);
          labels.add(resolved.getFilterLabel());
        }
      }
      // The where clause is set only when at least one filter kept a run-time operation. The
      // default AND logic therefore names only the filters that were kept.
      if (!labels.isEmpty())
      {
        where.setFilterLogic(logicOf(filters.getString(".pyFilterLogicRunTime"), labels));
        query.setWhereClause(where);
      }
    }
    return query;
  }

  /** The join with its conditions (the resolved filters of the join page) under their logic. */
  private static JoinInfoImpl joinConditions(JoinInfoImpl aJoin, ClipboardPage aJoinPage)
  {
    // Conditions are added in page order. A join page without a pyFilters page gets an empty logic
    // string rather than an AND of nothing.
    List<String> labels = new ArrayList<String>();
    ClipboardPage filters = pageOf(aJoinPage, ".pyFilters");
    if (filters != null)
    {
      for (ClipboardPage filter : pagesOf(filters, ".pyFilter"))
      {
        ResolvedFilter resolved = ResolvedFilter.of(filter);
        if (resolved != null)
        {
          aJoin.addJoinCondition(resolved);
          labels.add(resolved.getFilterLabel());
        }
      }
      String logic = filters.getString(".pyFilterLogicRunTime");
      // The run-time logic comes first, then the design-time logic, then an AND of the kept
      // labels. For example, with both logics empty and labels A and B the result is "A AND B".
      aJoin.setFilterLogic(logicOf(logic.length() > 0 ? logic : filters.getString(".pyFilterLogic"), labels));
    }
    else
      aJoin.setFilterLogic("");
    return aJoin;
  }

  /** The filter logic given, or all filters joined with AND where none is given. */
  private static String logicOf(String aLogic, List<String> aLabels)
  {
    // Logic made only of whitespace counts as absent. With no labels either, the result is the
    // empty string.
    if (aLogic != null && aLogic.trim().length() > 0)
      return aLogic;
    StringBuilder logic = new StringBuilder();
    for (String label : aLabels)
      logic.append(logic.length() == 0 ? "" : " AND ").append(label);
    return logic.toString();
  }

  /** The SQL join of a resolved join type (JoinTypes), or null for a sub report that is not joined. */
  static String joinTypeOf(String aJoinType)
  {
    // Underscores become spaces and JOIN is appended when missing. For example "left_outer" gives
    // "LEFT OUTER JOIN", "inner join" gives "INNER JOIN", and null, blank or "none" give null.
    String type = aJoinType == null ? "" : aJoinType.trim().toUpperCase().replace('_', ' ');
    if (type.length() == 0 || type.equals("NONE"))
      return null;
    return type.endsWith("JOIN") ? type : type + " JOIN";
  }

  /** A select column: the resolved SQL expression under its alias. */
  private static FieldInfo column(String aExpression, String aAlias)
  {
    // An empty alias is passed as null, so the column is written without an alias.
    return new FieldInfoImpl(aExpression, aAlias.length() == 0 ? null : aAlias, null, true);
  }

  private static FieldInfo sorted(FieldInfo aField, String aSortOrder, String aSortType)
  {
    // A blank or null order becomes NO_SORT_ORDER. Any other text must parse as an integer, or
    // parseInt throws NumberFormatException. For example " 2 " gives order 2.
    int order = aSortOrder == null || aSortOrder.trim().length() == 0 ? NO_SORT_ORDER : Integer.parseInt(aSortOrder.trim());
    if (order != 0 && order != NO_SORT_ORDER)
    {
      aField.setSortOrder(order);
      // Any sort type that starts with D in either case gives DESC. Null, blank or anything else
      // gives ASC. For example order "2" and type "Descending" sort second, descending.
      aField.setSortType(aSortType != null && aSortType.trim().toUpperCase().startsWith("D") ? SQLConstants.SORT_TYPE.DESC : SQLConstants.SORT_TYPE.ASC);
    }
    return aField;
  }

  static SQLConstants.DIALECT dialectOf(String aDatabaseType)
  {
    // ORACLE and DB2 match by prefix, but SQLSERVER, MSSQL and DERBY must match exactly (case
    // aside). Anything else, null included, gives POSTGRE.
    String type = aDatabaseType == null ? "" : aDatabaseType.toUpperCase();
    if (type.startsWith("ORACLE"))
      return SQLConstants.DIALECT.ORACLE;
    if (type.startsWith("DB2"))
      return SQLConstants.DIALECT.DB2;
    if (type.equals("SQLSERVER") || type.equals("MSSQL"))
      return SQLConstants.DIALECT.MSSQL;
    if (type.equals("DERBY"))
      return SQLConstants.DIALECT.DERBY;
    return SQLConstants.DIALECT.POSTGRE;
  }

  private static ClipboardPage pageOf(ClipboardPage aPage, String aReference)
  {
    // An absent property gives null here instead of failing, and callers test for that null.
    ClipboardProperty prop = aPage.getIfPresent(aReference);
    return prop == null ? null : prop.getPageValue();
  }

  private static List<ClipboardPage> pagesOf(ClipboardPage aPage, String aReference)
  {
    List<ClipboardPage> pages = new ArrayList<ClipboardPage>();
    ClipboardProperty prop = aPage.getIfPresent(aReference);
    if (prop != null)
      for (Iterator it = prop.iterator(); it.hasNext();)
        pages.add(((ClipboardProperty) it.next()).getPageValue());
    return pages;
  }

  /**
   * A filter as the filter resolvers left it: the run-time name (column or expression), operation
   * and value (prepared value references, a list of them, a column or an expression), written as
   * they stand.
   */
  static final class ResolvedFilter extends FilterImpl
  {
    private final String mName;
    private final String mOperation;
    private final String mValue;

    ResolvedFilter(String aLabel, String aName, String aOperation, String aValue)
    {
      // The base filter also gets the name, the value and the mapped operator. An unknown
      // operation makes operatorOf throw here, which stops the whole statement.
      super(aLabel, new FieldInfoImpl(aName, null, null, true), new FieldInfoImpl(aValue, true), operatorOf(aOperation));
      mName = aName;
      mOperation = aOperation;
      mValue = aValue;
    }

    /** The filter of a resolved filter page, or null if the resolvers left it out (no run-time operation). */
    static ResolvedFilter of(ClipboardPage aFilter)
    {
      // The operation is trimmed first. A blank result means the resolvers dropped the filter, so
      // it adds neither a condition nor a label.
      String operation = aFilter.getString(".pyRunTimeFilterOperation").trim();
      if (operation.length() == 0)
        return null;
      return new ResolvedFilter(aFilter.getString(".pyLogicLabel"), aFilter.getString(".pyRunTimeFilterName"),
                                operation, aFilter.getString(".pyRunTimeFilterValue"));
    }

    @Override
    public String toString(SQLConstants.DIALECT aDialect, Map<String, ISQLSelectQueryCreator> aSubQueries, List aSubQueriesJoined)
    {
      // The dialect and sub-query arguments are not used. For example name "T.A", operation "="
      // and value "{Report.pyPreparedValues(1)}" give "(T.A = {Report.pyPreparedValues(1)})",
      // while "IS NULL" with an empty value gives "(T.A IS NULL)".
      return "(" + mName + " " + mOperation + (mValue.length() == 0 ? "" : " " + mValue) + ")";
    }

    static SQLConstants.FILTEROPERATORS operatorOf(String aOperation)
    {
      // Matching is trimmed and case-insensitive, so "like" maps to LIKE, and "!=" and "<>" both
      // map to NOT_EQUAL. The SQL text still uses the operation exactly as it was written.
      String op = aOperation.trim().toUpperCase();
      if (op.equals("=")) return SQLConstants.FILTEROPERATORS.EQUAL;
      if (op.equals("!=") || op.equals("<>")) return SQLConstants.FILTEROPERATORS.NOT_EQUAL;
      if (op.equals("<")) return SQLConstants.FILTEROPERATORS.LESSTHAN;
      if (op.equals(">")) return SQLConstants.FILTEROPERATORS.GREATERTHAN;
      if (op.equals("<=")) return SQLConstants.FILTEROPERATORS.LESSTHAN_OR_EQUAL;
      if (op.equals(">=")) return SQLConstants.FILTEROPERATORS.GREATERTHAN_OR_EQUAL;
      if (op.equals("LIKE")) return SQLConstants.FILTEROPERATORS.LIKE;
      if (op.equals("NOT LIKE")) return SQLConstants.FILTEROPERATORS.NOT_LIKE;
      if (op.equals("IN")) return SQLConstants.FILTEROPERATORS.IN;
      if (op.equals("NOT IN")) return SQLConstants.FILTEROPERATORS.NOT_IN;
      if (op.equals("IS NULL")) return SQLConstants.FILTEROPERATORS.IS_NULL;
      if (op.equals("IS NOT NULL")) return SQLConstants.FILTEROPERATORS.IS_NOT_NULL;
      if (op.equals("BETWEEN")) return SQLConstants.FILTEROPERATORS.BETWEEN;
      if (op.equals("NOT BETWEEN")) return SQLConstants.FILTEROPERATORS.NOT_BETWEEN;
      throw new IllegalArgumentException("Unknown filter operation " + aOperation);
    }
  }
}
