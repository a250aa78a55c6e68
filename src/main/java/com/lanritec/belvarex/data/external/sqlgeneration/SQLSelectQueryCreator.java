/*
 * Builds a SELECT statement from clause objects and renders it as SQL text in a given dialect.
 * Callers fill in the select list, FROM entry, joins, WHERE, rank, WITH queries and set operand
 * through the setters. Aliases of the FROM entry and of the joins are recorded in a class map, and
 * subquery sources in a subquery map; both are passed to the clause renderers. frame writes the
 * statement with its placeholders still in, and it renders nested WITH queries, subqueries and the
 * set operand through the same path. Only the top-level toStringForSQLCreatorObj call then
 * resolves the placeholders, so the prepared values match the ? markers of the whole statement, in
 * order.
 */
package com.lanritec.belvarex.data.external.sqlgeneration;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.priv.sqlgeneration.ISQLSelectQuery;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A SELECT statement put together from the SQL generation clauses: the select list, the FROM
 * entry (a class, a common table expression or a subquery), joins, filters, a rank, WITH queries
 * and a set operation. Unless the parser is bypassed (when the clauses write each class's table
 * themselves), the clauses write a class as {Class:name} and the creator's own SQL parser turns it
 * into the class's table and each {reference} into a prepared value.
 */
public class SQLSelectQueryCreator implements ISQLSelectQueryCreator
{
  /**
   * Starts as an empty clause, so fields can be added before any setter runs; replacing it with
   * setSelectClause drops the fields and the distinct flag set so far.
   */
  private SelectClause mSelect = SelectClauseImpl.getInstance();
  private FromClause mFrom;
  private JoinClause mJoin = JoinClauseImpl.getInstance();
  private WhereClause mWhere;
  private RankClause mRank;
  private SETOperator mSetOperation;
  private ISQLSelectQueryCreator mSubQuery;
  /**
   * WITH queries are written in the order they were added, each under its WithClause name.
   */
  private final List<WithClause> mWithQueries = new ArrayList<WithClause>();
  private boolean mQryTenantQualified = true;
  private boolean mTenantColEnabled = false;
  /**
   * When true, resolvePlaceholders leaves non-class placeholders in the text and records no
   * prepared values.
   */
  private boolean mIgnoreParsingPrepVals = false;
  /**
   * Rebuilt by every call to resolvePlaceholders, with one entry per ? marker in text order.
   */
  private final List<String> mPrepValues = new ArrayList<String>();

  /** The FROM and join sources by alias, as the join clause looks them up. */
  private final Map<String, FromClause> mClassMap = new LinkedHashMap<String, FromClause>();
  /**
   * Maps a FROM alias to its subquery; the subquery is rendered before the FROM entry, so the FROM
   * and WHERE renderers can inline it by alias.
   */
  private final Map<String, ISQLSelectQueryCreator> mSubQryRefMap = new LinkedHashMap<String, ISQLSelectQueryCreator>();
  /**
   * Cleared at the start of every frame, so aliases gathered while rendering one statement don't
   * carry over into the next.
   */
  private final List<String> mSubQueryUsedInJoin = new ArrayList<String>();
  /**
   * Dialect of the most recent frame; it stays null until the creator has been rendered once.
   */
  private SQLConstants.DIALECT mDialect;

  /**
   * Package-private, so instances come from SQLSelectQueryFactory or from other code in this
   * package.
   */
  SQLSelectQueryCreator()
  {
  }

  //  Building

  /** Adds a column of the class with the given alias to the select list. */
  public void addField(String aFieldName, String aFieldAlias, String aClassAlias)
  {
    mSelect.addListField(new FieldInfoImpl(aFieldName, aFieldAlias, aClassAlias));
  }

  /** Adds a column to the select list that the rows are sorted by, in the given place of the sort. */
  public void addField(String aFieldName, String aFieldAlias, String aClassAlias, int aSortOrder, SQLConstants.SORT_TYPE aSortType)
  {
    // The sort order sets this field's place among the ORDER BY columns, with lower numbers first;
    // fields left at the default order are not sorted on.
    FieldInfo field = new FieldInfoImpl(aFieldName, aFieldAlias, aClassAlias);
    field.setSortOrder(aSortOrder);
    field.setSortType(aSortType);
    mSelect.addListField(field);
  }

  /** Makes the class, under the alias, the FROM entry. */
  public void addClass(String aClassName, String aAlias)
  {
    // setFromClause registers the class in the class map under aAlias.
    setFromClause(new FromClauseImpl(SQLConstants.FROM_TYPE.CLASS, aClassName, aAlias));
  }

  /** Adds a join; its source becomes known under its prefix. */
  public void addJoin(JoinInfo aJoin)
  {
    if (mJoin == null)
      mJoin = JoinClauseImpl.getInstance();
    mJoin.addJoinInfo(aJoin);
    // The source is keyed by the join prefix: CLASS joins register their class name and other
    // joins their table name. A second join under the same prefix replaces the first entry but
    // keeps its position in the map.
    mClassMap.put(aJoin.getPrefix(), new FromClauseImpl(aJoin.getFromType(), aJoin.getFromType() == SQLConstants.FROM_TYPE.CLASS ? aJoin.getClassName() : aJoin.getTableName(), aJoin.getPrefix()));
  }

  @Override public SelectClause getSelectClause() { return mSelect; }
  @Override public void setSelectClause(SelectClause aSelect) { mSelect = aSelect; }
  @Override public FromClause getFromClause() { return mFrom; }

  @Override
  public void setFromClause(FromClause aFrom)
  {
    mFrom = aFrom;
    // A FROM entry without an alias is still rendered, but it is not registered, so joins and
    // subqueries cannot refer to it.
    if (aFrom.getAlias() != null)
    {
      mClassMap.put(aFrom.getAlias(), aFrom);
      // setFromClause and setSubQuery may be called in either order: whichever runs second links
      // the subquery to the FROM alias.
      if (aFrom.isSubQuery() && mSubQuery != null)
        mSubQryRefMap.put(aFrom.getAlias(), mSubQuery);
    }
  }

  @Override public JoinClause getJoinClause() { return mJoin; }

  @Override
  public void setJoinClause(JoinClause aJoin)
  {
    mJoin = aJoin;
    // The class map is only ever added to, so prefixes from an earlier join clause stay
    // registered.
    for (JoinInfo join : aJoin.getJoinList())
      mClassMap.put(join.getPrefix(), new FromClauseImpl(join.getFromType(), join.getFromType() == SQLConstants.FROM_TYPE.CLASS ? join.getClassName() : join.getTableName(), join.getPrefix()));
  }

  @Override public RankClause getRankClause() { return mRank; }
  @Override public void setRankClause(RankClause aRank) { mRank = aRank; }
  @Override public WhereClause getWhereClause() { return mWhere; }
  @Override public void setWhereClause(WhereClause aWhere) { mWhere = aWhere; }

  /** The subquery that a FROM entry of type SUBQUERY reads. */
  @Override
  public void setSubQuery(ISQLSelectQueryCreator aSubQuery)
  {
    mSubQuery = aSubQuery;
    if (mFrom != null && mFrom.isSubQuery())
      mSubQryRefMap.put(mFrom.getAlias(), aSubQuery);
  }

  @Override
  public ISQLSelectQueryCreator setQueryOperation(final SQLConstants.SET_OPERATOR aOperator, final ISQLSelectQueryCreator aOperand)
  {
    // Replaces any earlier operation. If the operand is null, frame leaves the set operation out.
    mSetOperation = new SETOperator()
      {
        private SQLConstants.SET_OPERATOR mOperator = aOperator;
        private ISQLSelectQuery mOperand = aOperand;

        public ISQLSelectQuery getOperandQuery() { return mOperand; }
        public void setOperandQuery(ISQLSelectQuery aQuery) { mOperand = aQuery; }
        public SQLConstants.SET_OPERATOR getQueryOperator() { return mOperator; }
        public void setQueryOperator(SQLConstants.SET_OPERATOR aOp) { mOperator = aOp; }
      };
    // Returns this creator, not the operand, so that calls can be chained.
    return this;
  }

  @Override public SETOperator getQueryOperation() { return mSetOperation; }
  @Override public List<WithClause> getWithRecursive() { return mWithQueries; }
  @Override public void addWithRecursive(WithClause aWith) { mWithQueries.add(aWith); }
  @Override public void removeWithRecursive(WithClause aWith) { mWithQueries.remove(aWith); }
  /**
   * Sets the flag on the current select clause only; a clause passed to setSelectClause later does
   * not inherit it.
   */
  @Override public void removeDuplicateRows(boolean aRemove) { mSelect.removeDuplicateRows(aRemove); }
  @Override public void setbIsQryTenantQaulified(boolean aQualified) { mQryTenantQualified = aQualified; }
  @Override public boolean isQryTenantQaulified() { return mQryTenantQualified; }
  @Override public boolean isTenantColEnabled() { return mTenantColEnabled; }
  @Override public void enableTenantCol(boolean aEnable) { mTenantColEnabled = aEnable; }
  @Override public Map<String, ISQLSelectQueryCreator> getSubQryRefMap() { return mSubQryRefMap; }
  /**
   * Filled only by toStringForSQLCreatorObj when the parser is not bypassed; read it after that
   * call.
   */
  @Override public List<String> getPrepValues() { return mPrepValues; }
  @Override public void setIgnoreParsingPrepVals(boolean aIgnore) { mIgnoreParsingPrepVals = aIgnore; }

  public boolean isIgnoreParsingPrepVals()
  {
    return mIgnoreParsingPrepVals;
  }

  /** The FROM and join sources by alias. */
  Map<String, FromClause> getClassMap()
  {
    // Package-private for the join clause, which receives this creator when it renders.
    return mClassMap;
  }

  /** The aliases of the subqueries that the FROM entry or a join has taken in. */
  List<String> getSubQueryUsedInJoin()
  {
    return mSubQueryUsedInJoin;
  }

  /** The dialect of the statement being written. */
  SQLConstants.DIALECT getaDialect()
  {
    return mDialect;
  }

  //  Writing

  /** The statement with its placeholders left in, for the SQL parser of RDB methods to resolve. */
  @Override
  public String toString(SQLConstants.DIALECT aDialect)
  {
    return frame(aDialect, false);
  }

  /** The statement in the dialect named (DB2, DERBY, MSSQL, ORACLE, POSTGRE). */
  @Override
  public String toString(String aDialect)
  {
    // The name is trimmed and upper-cased, so " postgre " gives POSTGRE; an unknown name makes
    // valueOf throw IllegalArgumentException.
    return toString(SQLConstants.DIALECT.valueOf(aDialect.trim().toUpperCase()));
  }

  @Override
  public String toStringForSQLCreatorObj(SQLConstants.DIALECT aDialect, boolean aBypassSQLParser)
  {
    String text = frame(aDialect, aBypassSQLParser);
    // When the parser is bypassed, the framed text is returned as it is, and the prepared values
    // stay as an earlier call left them.
    return aBypassSQLParser ? text : resolvePlaceholders(text);
  }

  /** The statement as framed, with its {Class:name} and {reference} placeholders left in. */
  private String frame(SQLConstants.DIALECT aDialect, boolean aBypassSQLParser)
  {
    // Recorded first, so the join clause and rankAlias, which read the dialect through this
    // creator, see the dialect of this rendering.
    mDialect = aDialect;
    mSubQueryUsedInJoin.clear();
    StringBuilder sql = new StringBuilder();

    // WITH is written into sql before the body, so it stays outermost even when the rank wraps the
    // body.
    if (!mWithQueries.isEmpty())
    {
      sql.append("WITH ");
      String sep = "";
      for (WithClause with : mWithQueries)
      {
        sql.append(sep).append(with.getName()).append(" AS (").append(frameOf(with.getQuery(), aDialect, aBypassSQLParser)).append(")");
        sep = ", ";
      }
      sql.append(" ");
    }

    Map<String, String> subQueries = new LinkedHashMap<String, String>();
    // Subqueries are rendered before the FROM entry, because the FROM and WHERE renderers receive
    // their text or their creators by alias.
    for (Map.Entry<String, ISQLSelectQueryCreator> sub : mSubQryRefMap.entrySet())
      subQueries.put(sub.getKey(), frameOf(sub.getValue(), aDialect, aBypassSQLParser));

    StringBuilder select = new StringBuilder(mSelect.toString(aDialect));
    if (mRank != null)
      select.append(mSelect.getListFields().isEmpty() ? "" : ", ").append(mRank.toString(aDialect, null));

    StringBuilder body = new StringBuilder(select);
    if (mFrom != null)
      body.append(mFrom.toString(subQueries, mSubQueryUsedInJoin, aBypassSQLParser));
    if (mJoin != null)
      body.append(mJoin.toString(this, subQueries, aBypassSQLParser));
    if (mWhere != null)
      body.append(mWhere.toString(aDialect, mSubQryRefMap, mSubQueryUsedInJoin));
    // GROUP BY comes after WHERE and inside any rank wrapper, so the grouping happens in the inner
    // statement.
    body.append(mSelect.getGroupByClause());

    // Only a rank with a row count wraps the statement; a rank without one just adds its column.
    // For rank alias R and numRows 5, the result is SELECT * FROM (...) "ranked" WHERE
    // "ranked"."R" <= 5.
    if (mRank != null && mRank.getNumRows() != null)
    {
      // The rank is computed in the inner statement; the outer one keeps the rows ranked within
      // the number asked for.
      sql.append("SELECT * FROM (").append(body).append(") \"ranked\" WHERE \"ranked\".\"").append(rankAlias()).append("\" <= ").append(mRank.getNumRows());
    }
    else
    {
      sql.append(body);
    }

    // The set operation counts only when it has an operand. This flag also switches ORDER BY to
    // result names: field Name of class alias T with alias N sorts as "T".Name ASC, but as "N" ASC
    // after UNION ALL.
    boolean combined = mSetOperation != null && mSetOperation.getOperandQuery() != null;
    if (combined)
    {
      // UNION_ALL is written as UNION ALL; any other operator would be written by its enum name.
      sql.append(" ").append(mSetOperation.getQueryOperator() == SQLConstants.SET_OPERATOR.UNION_ALL ? "UNION ALL" : mSetOperation.getQueryOperator().name()).append(" ");
      ISQLSelectQuery operand = mSetOperation.getOperandQuery();
      // A creator operand is rendered with its placeholders left in, so they resolve in text order
      // together with this statement's own; any other query is taken from its toString.
      sql.append(operand instanceof ISQLSelectQueryCreator
        ? frameOf((ISQLSelectQueryCreator) operand, aDialect, aBypassSQLParser) : operand.toString());
    }
    // The sort comes last; outside the select it names the result's columns.
    sql.append(mSelect.getOrderByClause(combined || (mRank != null && mRank.getNumRows() != null)));
    return sql.toString();
  }

  /** A nested query framed with its placeholders left in, so that the outer statement resolves them in order. */
  private static String frameOf(ISQLSelectQueryCreator aQuery, SQLConstants.DIALECT aDialect, boolean aBypassSQLParser)
  {
    // Creators of this class are rendered directly; other implementations render through their own
    // toStringForSQLCreatorObj.
    return aQuery instanceof SQLSelectQueryCreator ? ((SQLSelectQueryCreator) aQuery).frame(aDialect, aBypassSQLParser) : aQuery.toStringForSQLCreatorObj(aDialect, aBypassSQLParser);
  }

  /**
   * The SQL parser of the creator: outside quoted text, {Class:name} becomes the class's table and,
   * unless the prepared values are left unparsed, any other {reference} becomes a ? marker whose
   * reference is kept, braces and all, in the prepared values in the order of the markers.
   */
  private String resolvePlaceholders(String aSQL)
  {
    // Cleared on every call, so the list describes only the statement just resolved.
    mPrepValues.clear();
    StringBuilder out = new StringBuilder(aSQL.length());
    boolean quoted = false;
    for (int i = 0; i < aSQL.length(); i++)
    {
      char c = aSQL.charAt(i);
      // A '{' inside quoted text, or one with no '}' after it, is copied as an ordinary character.
      int close = c == '{' && !quoted ? aSQL.indexOf('}', i) : -1;
      if (close < 0)
      {
        // Each single quote outside a placeholder flips the quoted state; a doubled quote flips it
        // twice and leaves the state unchanged.
        quoted ^= c == '\'';
        out.append(c);
        continue;
      }
      // Placeholders do not nest: the first '}' after the '{' ends one, and the body is trimmed
      // before the prefix test.
      String body = aSQL.substring(i + 1, close).trim();
      // The prefix is matched without regard to case, so {class: X} resolves as well.
      if (body.regionMatches(true, 0, "Class:", 0, 6))
        out.append(tableOf(body.substring(6).trim()));
      else if (mIgnoreParsingPrepVals)
        out.append(aSQL, i, close + 1);
      else
      {
        // The text x = {.ID} AND y = 'a{b}' becomes x = ? AND y = 'a{b}', with the prepared values
        // holding {.ID}.
        mPrepValues.add(aSQL.substring(i, close + 1));
        out.append('?');
      }
      // Jumps to the closing brace; the loop increment then moves past it.
      i = close;
    }
    return out.toString();
  }

  /** The fully qualified table of the class, looked up as the FROM entry does when the parser is bypassed. */
  private static String tableOf(String aClassName)
  {
    try
    {
      // With no thread context, a null database is passed to the table lookup.
      PRThread thread = ThreadContainer.get();
      EngineDatabase db = (thread == null ? null : (EngineDatabase) thread.getDatabase());
      return PREngineProvider.getData().getClassMap().getTableName(aClassName, db).getFullyQualifiedTableName();
    }
    catch (DatabaseException e)
    {
      // Turns the checked DatabaseException into an unchecked one and keeps the cause, so a class
      // with no table stops the whole rendering.
      throw new IllegalArgumentException("No table for class " + aClassName + ": " + e.getMessage(), e);
    }
  }

  private String rankAlias()
  {
    // Renders the rank again with the dialect that frame recorded; it is called only from frame,
    // after mDialect is set.
    String text = mRank.toString(mDialect, null);
    int quote = text.lastIndexOf('"', text.length() - 2);
    // The alias is the text between the last two quotes, so an expression ending in ) "R" gives R;
    // a rank with no alias ends in ')' and yields "rank".
    return text.endsWith("\"") && quote >= 0 ? text.substring(quote + 1, text.length() - 1) : "rank";
  }

  @Override
  public String toString()
  {
    // Placeholders stay in this text; toStringForSQLCreatorObj gives the resolved, parameterised
    // form.
    return toString(SQLConstants.DIALECT.POSTGRE);
  }
}
