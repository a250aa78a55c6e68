/*
 * Builds select lists, filters, where clauses and whole queries with the SQL generation classes,
 * and checks the exact SQL text each one renders for the Postgres dialect. The first tests render
 * one piece on its own. The later ones get a query from SQLSelectQueryFactory, give it a FROM
 * clause, and then add filters, a union operand or a rank clause. The tests share nothing but the
 * dialect constant.
 */
package com.lanritec.belvarex.data.external.sqlgeneration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

/**
 * The select statement the SQL generation classes build: the columns of the SELECT clause and
 * the WHERE clause from the filters and their logic.
 */
public class SQLSelectGenerationTest
{
  /**
   * Every expected string below is this dialect's output: aliases in double quotes, and || to join
   * text.
   */
  private static final SQLConstants.DIALECT PG = SQLConstants.DIALECT.POSTGRE;

  @Test
  public void selectListsQualifiedColumnsWithAliasesAndAggregates()
  {
    SelectClauseImpl select = SelectClauseImpl.getInstance();
    // The third argument is the table alias, which is rendered quoted before the column, as
    // "A".pyLabel; the second argument becomes the AS alias.
    select.addListField(new FieldInfoImpl("pyLabel", "Label", "A"));
    // The aggregate wraps the whole qualified column, giving COUNT("A".pzInsKey) under the alias
    // Total.
    select.addAggregateField(new FieldInfoImpl("pzInsKey", "Total", "A"), SQLConstants.SUMMARY_FUNCTION.COUNT);
    // Turns the plain SELECT into SELECT DISTINCT, ahead of every column.
    select.removeDuplicateRows(true);

    assertEquals("SELECT DISTINCT \"A\".pyLabel AS \"Label\", COUNT(\"A\".pzInsKey) AS \"Total\"", select.toString(PG));
  }

  @Test
  public void whereClauseJoinsFiltersByTheirLogic()
  {
    WhereClauseImpl where = WhereClauseImpl.getInstance();
    // The value is passed already quoted and comes out in the SQL exactly as given.
    FilterImpl byClass = new FilterImpl("F1", new FieldInfoImpl("pxObjClass", null, "A"), new FieldInfoImpl("'Rule-Obj-Class'", true), SQLConstants.FILTEROPERATORS.EQUAL);
    // A list of values with IN renders as one parenthesised list, joined by commas with no spaces.
    FilterImpl byName = new FilterImpl("F2", new FieldInfoImpl("pyClassName", null, "A"),
                                       Arrays.<FieldInfo>asList(new FieldInfoImpl("'Data-'", true), new FieldInfoImpl("'Work-'", true)), SQLConstants.FILTEROPERATORS.IN);
    FilterImpl byLabel = new FilterImpl("F3", new FieldInfoImpl("pyLabel", null, "A"), new FieldInfoImpl("'temp'", true), SQLConstants.FILTEROPERATORS.EQUAL);
    // Only this filter is case-insensitive, so only its column and value are wrapped in UPPER.
    byLabel.setCaseInsensitive(true);
    where.addFilter(byClass);
    where.addFilter(byName);
    where.addFilter(byLabel);
    where.setFilterLogic("F1 and (F2 or not F3)");

    // The leading and trailing spaces belong to the rendered clause, so it can be appended
    // straight after a FROM clause.
    assertEquals(" WHERE (\"A\".pxObjClass = 'Rule-Obj-Class') AND ( (\"A\".pyClassName IN ('Data-','Work-')) OR NOT (UPPER(\"A\".pyLabel) = UPPER('temp')) ) ",
                 where.toString(PG, null, null));
  }

  @Test
  public void likeFilterCarriesTheEscapeCharacterOfItsValue()
  {
    // In Java source '\\' is one backslash, so the pattern is an escaped percent sign followed by
    // a wildcard, and the filter must render escape '\' after it.
    FilterImpl filter = new FilterImpl("F1", new FieldInfoImpl("pyLabel", null, "A"), new FieldInfoImpl("'50\\%%'", null, true, '\\'), SQLConstants.FILTEROPERATORS.LIKE);

    assertEquals("(\"A\".pyLabel LIKE '50\\%%' escape '\\')", filter.toString(PG, null, null));
  }

  @Test
  public void caseInsensitiveInFilterUppersEachValue()
  {
    FilterImpl filter = new FilterImpl("F1", new FieldInfoImpl("pyLabel", null, "A"),
                                       Arrays.<FieldInfo>asList(new FieldInfoImpl("'a'", true), new FieldInfoImpl("'b'", true)), SQLConstants.FILTEROPERATORS.IN);
    filter.setCaseInsensitive(true);

    // Each list value gets its own UPPER; the list as a whole is not wrapped.
    assertEquals("(UPPER(\"A\".pyLabel) IN (UPPER('a'),UPPER('b')))", filter.toString(PG, null, null));
  }

  @Test
  public void caseInsensitiveContainsFilterJoinsTheWildcardsToItsValue()
  {
    FilterImpl filter = new FilterImpl("F1", new FieldInfoImpl("pyLabel", null, "A"), new FieldInfoImpl("'a'", true), SQLConstants.FILTEROPERATORS.CONTAINS);
    filter.setCaseInsensitive(true);

    // CONTAINS becomes LIKE with '%' joined before and after the value by ||. The whole
    // concatenation sits inside one UPPER, so a label holding "A" matches 'a'.
    assertEquals("(UPPER(\"A\".pyLabel) LIKE (UPPER('%' || 'a' || '%')))", filter.toString(PG, null, null));
  }

  @Test
  public void whereClauseRejectsLogicNamingAnUnknownFilter()
  {
    WhereClauseImpl where = WhereClauseImpl.getInstance();
    where.addFilter(new FilterImpl("F1", new FieldInfoImpl("pyLabel", null, "A"), new FieldInfoImpl("'x'", true), SQLConstants.FILTEROPERATORS.EQUAL));
    where.setFilterLogic("F1 AND F9");
    // setFilterLogic accepts the unknown id F9; the error comes only when the clause is rendered.
    try
    {
      where.toString(PG, null, null);
      // Reached only if rendering throws nothing.
      fail("logic naming filter F9 was accepted");
    }
    catch (IllegalArgumentException expected)
    {
    }
  }

  @Test
  public void queryWithoutJoinBindsItsReferencesAsPreparedValues()
  {
    // The cast gives access to addField, setFromClause and the other builder methods.
    SQLSelectQueryCreator sql = (SQLSelectQueryCreator) new SQLSelectQueryFactory().createSQLSelectQuery();
    sql.addField("pyLabel", "pyLabel", "R");
    // A CTE source renders as its name followed by the quoted alias, as in: recent "R".
    sql.setFromClause(new FromClauseImpl(SQLConstants.FROM_TYPE.CTE, "recent", "R"));
    WhereClauseImpl where = WhereClauseImpl.getInstance();
    where.addFilter(new FilterImpl("F1", new FieldInfoImpl("pyClassName", null, "R"), new FieldInfoImpl("{cicInput.pyClassName}", true), SQLConstants.FILTEROPERATORS.EQUAL));
    where.addFilter(new FilterImpl("F2", new FieldInfoImpl("pyLabel", null, "R"), new FieldInfoImpl("'it''s {kept}'", true), SQLConstants.FILTEROPERATORS.EQUAL));
    where.setFilterLogic("F1 AND F2");
    sql.setWhereClause(where);

    String text = sql.toStringForSQLCreatorObj(PG, false);

    // No join was added, so the join list stays empty.
    assertTrue(sql.getJoinClause().getJoinList().isEmpty());
    assertEquals("SELECT \"R\".pyLabel AS \"pyLabel\" FROM recent \"R\"  WHERE (\"R\".pyClassName = ?) AND (\"R\".pyLabel = 'it''s {kept}') ", text);
    // Exactly one prepared value, the reference text with its braces, matching the single ?.
    assertEquals(Arrays.asList("{cicInput.pyClassName}"), sql.getPrepValues());
  }

  @Test
  public void unionIsSortedAfterItsOperandByResultColumns()
  {
    SQLSelectQueryFactory factory = new SQLSelectQueryFactory();
    SQLSelectQueryCreator recent = (SQLSelectQueryCreator) factory.createSQLSelectQuery();
    // The extra arguments are sort position 0 and ascending order.
    recent.addField("pyLabel", "Label", "R", 0, SQLConstants.SORT_TYPE.ASC);
    recent.setFromClause(new FromClauseImpl(SQLConstants.FROM_TYPE.CTE, "recent", "R"));
    SQLSelectQueryCreator older = (SQLSelectQueryCreator) factory.createSQLSelectQuery();
    older.addField("pyLabel", "Label", "O");
    older.setFromClause(new FromClauseImpl(SQLConstants.FROM_TYPE.CTE, "older", "O"));
    // older becomes the UNION ALL operand of recent, and recent's sort is applied to the combined
    // result.
    recent.setQueryOperation(SQLConstants.SET_OPERATOR.UNION_ALL, older);

    // ORDER BY follows the second SELECT and names the result alias "Label" rather than
    // "R".pyLabel, because a sort after a union can refer only to output columns.
    assertEquals("SELECT \"R\".pyLabel AS \"Label\" FROM recent \"R\"  UNION ALL SELECT \"O\".pyLabel AS \"Label\" FROM older \"O\"  ORDER BY \"Label\" ASC",
                 recent.toString(PG));
  }

  @Test
  public void rankedQueryKeepsItsSortByResultColumns()
  {
    SQLSelectQueryCreator sql = (SQLSelectQueryCreator) new SQLSelectQueryFactory().createSQLSelectQuery();
    sql.addField("pyLabel", "Label", "R", 0, SQLConstants.SORT_TYPE.DESC);
    sql.setFromClause(new FromClauseImpl(SQLConstants.FROM_TYPE.CTE, "recent", "R"));
    // PARTITION_TYPE.ALL gives no PARTITION BY. BOTTOM_RANKED with "10" ranks by pzInsKey
    // ascending and keeps rows ranked 10 or lower.
    sql.setRankClause(new RankClauseImpl(SQLConstants.PARTITION_TYPE.ALL, SQLConstants.RANK_TYPE.BOTTOM_RANKED, new FieldInfoImpl("pzInsKey", "rank1", "R"), "10"));

    // The query becomes a subselect aliased "ranked" that carries the rank column "rank1". The
    // rank limit and the sort by "Label" are applied in the outer SELECT.
    assertEquals("SELECT * FROM (SELECT \"R\".pyLabel AS \"Label\", RANK() OVER (ORDER BY \"R\".pzInsKey ASC) \"rank1\" FROM recent \"R\" ) \"ranked\" WHERE \"ranked\".\"rank1\" <= 10 ORDER BY \"Label\" DESC",
                 sql.toString(PG));
  }
}
