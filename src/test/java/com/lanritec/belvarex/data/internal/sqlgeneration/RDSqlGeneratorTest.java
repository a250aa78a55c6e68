/*
 * Assembles a select query by hand from the factory, with a class-based from clause, one join and
 * a where clause of resolved filters. It then compares the PostgreSQL text the query renders with
 * the expected string.
 */
package com.lanritec.belvarex.data.internal.sqlgeneration;

import static org.junit.Assert.assertEquals;

import com.lanritec.belvarex.data.external.sqlgeneration.FromClauseImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.JoinInfoImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLConstants;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectQueryCreator;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectQueryFactory;
import com.lanritec.belvarex.data.external.sqlgeneration.WhereClauseImpl;

import org.junit.Test;

/** The SQL of a resolved report: its joins by their resolved join types and its filters as the resolvers left them. */
public class RDSqlGeneratorTest
{
  @Test
  public void resolvedJoinsAndFiltersMakeTheStatement()
  {
    // The factory's query is cast to the creator type, which has the setters used below.
    SQLSelectQueryCreator query = (SQLSelectQueryCreator) new SQLSelectQueryFactory().createSQLSelectQuery();
    query.setFromClause(new FromClauseImpl(SQLConstants.FROM_TYPE.CLASS, "Work-Order", "PC0"));
    // The join type comes from the text LEFT OUTER through the generator's lookup, and the join's
    // only condition, J1, is also its whole filter logic.
    JoinInfoImpl join = new JoinInfoImpl("Data-Customer", "C", RDSqlGenerator.joinTypeOf("LEFT OUTER"));
    join.addJoinCondition(new RDSqlGenerator.ResolvedFilter("J1", "PC0.CUSTOMERID", "=", "\"C\".PYID"));
    join.setFilterLogic("J1");
    query.addJoin(join);

    // Each resolved filter has an id, a left side, an operator and a right side, and the filter
    // logic refers to the filters by id; the empty right side of IS NULL adds nothing.
    WhereClauseImpl where = WhereClauseImpl.getInstance();
    where.addFilter(new RDSqlGenerator.ResolvedFilter("A", "UPPER(PC0.PYLABEL)", "LIKE", "{R.pyPreparedValues(1)}"));
    where.addFilter(new RDSqlGenerator.ResolvedFilter("B", "PC0.PYSTATUS", "IN", "({R.pyPreparedValues(2)},{R.pyPreparedValues(3)})"));
    where.addFilter(new RDSqlGenerator.ResolvedFilter("C", "PC0.PYRESOLVED", "IS NULL", ""));
    where.setFilterLogic("A AND (B OR C)");
    query.setWhereClause(where);

    // Classes are rendered as {Class:...} placeholders and aliases appear in double quotes. No
    // field was added, so the select list is empty and two spaces follow SELECT. Each filter sits
    // in its own parentheses, and the grouping of B OR C is kept from the logic.
    assertEquals("SELECT  FROM {Class:Work-Order} \"PC0\"  LEFT OUTER JOIN {Class:Data-Customer} \"C\" ON ((PC0.CUSTOMERID = \"C\".PYID) )"
                 + " WHERE (UPPER(PC0.PYLABEL) LIKE {R.pyPreparedValues(1)}) AND ( (PC0.PYSTATUS IN ({R.pyPreparedValues(2)},{R.pyPreparedValues(3)})) OR (PC0.PYRESOLVED IS NULL) ) ",
                 query.toString(SQLConstants.DIALECT.POSTGRE));
  }
}
