/*
 * Feeds SQL text to SQLParser.parse and checks the SQLStatementData it returns. The checks cover
 * the verb, the tables, and the columns each clause uses, with aliases resolved to qualified table
 * names. The cases include nested selects whose aliases shadow outer ones and statements that the
 * grammar rejects, which are handled by a regex fallback instead.
 */
package com.lanritec.aes.sqlparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanritec.aes.sqlparser.data.SQLStatementData;
import com.lanritec.aes.sqlparser.data.SQLWhereExpression;

import java.util.Arrays;

import org.junit.Test;

public class SQLParserTest {

    @Test
    public void selectGivesVerbTablesColumnsAndConditions() throws Exception {
        SQLStatementData data = new SQLParser().parse(
                "SELECT DISTINCT o.total FROM sales.orders o JOIN customers c ON o.cust_id = c.id "
                + "WHERE o.status = 'OPEN' AND c.name LIKE 'A%' GROUP BY o.total HAVING COUNT(o.id) > 2");

        assertEquals("select", data.getVerb());
        assertTrue(data.hasDistinct());
        // The expected list is alphabetical, not in the order the query names the tables, and the
        // schema prefix of sales.orders is kept.
        assertEquals(Arrays.asList("customers", "sales.orders"), data.getTableNames());
        assertTrue(data.getWhereColumns().contains("sales.orders.status"));
        assertEquals(Arrays.asList("customers.name"), data.getLikeColumns());
        assertTrue(data.getJoinColumns().contains("sales.orders.cust_id"));
        assertEquals(Arrays.asList("sales.orders.total"), data.getGroupByColumns());
        // HAVING expressions keep their original text with aliases unresolved, while
        // getHavingColumns resolves o.id to sales.orders.id.
        assertEquals(Arrays.asList("COUNT(o.id) > 2"), data.getHavingExpressions());
        assertTrue(data.getHavingColumns().contains("sales.orders.id"));

        SQLWhereExpression first = data.getWhereExpressions().get(0);
        assertEquals("=", first.getOperator());
        // The first WHERE expression is o.status = 'OPEN', with its column resolved through the
        // alias o.
        assertEquals(Arrays.asList("sales.orders.status"), first.getColumns());
    }

    @Test
    public void innerAliasShadowsOuterAlias() throws Exception {
        SQLStatementData data = new SQLParser().parse(
                "SELECT o.id FROM orders o JOIN (SELECT o.cid FROM customers o JOIN regions r ON r.id = o.rid "
                + "WHERE o.active = 1 GROUP BY o.cid HAVING COUNT(o.id) > 1 ORDER BY o.cid) d ON d.cid = o.id");

        // Inside the subselect, o means customers, so o.active resolves to customers.active even
        // though the outer o is orders.
        assertTrue(data.getWhereColumns().contains("customers.active"));
        assertTrue(data.getJoinColumns().contains("customers.rid"));
        assertEquals(Arrays.asList("customers.cid"), data.getGroupByColumns());
        assertEquals(Arrays.asList("customers.cid"), data.getOrderByColumns());
        // COUNT(o.id) in the inner HAVING takes the inner alias and gives customers.id, not
        // orders.id.
        assertEquals(Arrays.asList("customers.id"), data.getHavingColumns());
    }

    @Test
    public void positionalGroupAndOrderTakeTheOuterSelectItem() throws Exception {
        SQLStatementData data = new SQLParser().parse(
                "SELECT 'x', d.s FROM (SELECT a.s, a.t FROM t a) d GROUP BY 2 ORDER BY 2");

        // Position 2 names the outer select's second item, d.s, which stays as written and is not
        // traced into the derived table's t.
        assertEquals(Arrays.asList("d.s"), data.getGroupByColumns());
        assertEquals(Arrays.asList("d.s"), data.getOrderByColumns());
    }

    @Test
    public void updateFromTablesWithoutOnOrWhereIsParsed() throws Exception {
        SQLStatementData data = new SQLParser().parse("UPDATE t1 SET a = 1 FROM t2, t3");

        assertEquals("update", data.getVerb());
        // The updated table comes first, then the FROM list; the tables are found without any ON
        // or WHERE clause.
        assertEquals(Arrays.asList("t1", "t2", "t3"), data.getTableNames());
    }

    @Test
    public void insertValuesWalksSubselects() throws Exception {
        SQLStatementData data = new SQLParser().parse(
                "INSERT INTO audit (id, owner) VALUES (1, (SELECT MAX(u.name) FROM users u WHERE u.active = 1))");

        assertEquals("insert", data.getVerb());
        assertEquals(Arrays.asList("audit", "users"), data.getTableNames());
        // Two verbs are counted here: the INSERT and the SELECT nested in its VALUES.
        assertEquals(2, data.getVerbCounter());
        // The subselect's alias u resolves to users even though it sits inside VALUES.
        assertTrue(data.getWhereColumns().contains("users.active"));
    }

    @Test
    public void callGivesStoredProcedureAndArguments() throws Exception {
        SQLStatementData data = new SQLParser().parse("CALL DATA.PURGE_WORK(10, 'X')");

        assertEquals("call", data.getVerb());
        assertEquals("DATA.PURGE_WORK", data.getStoredProcedureFunction().getName());
        // Arguments keep their literal text, quotes included.
        assertEquals(Arrays.asList("10", "'X'"), data.getStoredProcedureFunction().getArguments());
    }

    @Test
    public void statementTheGrammarRejectsFallsBackToRegex() throws Exception {
        SQLStatementData data = new SQLParser().parse(
                "SELECT a.x FROM pega.work a WITH (UPDLOCK ROWLOCK READPAST HOLDLOCK XYZ) WHERE a.y = 'from b'");

        // The table hint list is what the grammar rejects. The fallback still finds the verb and
        // the table, but it yields no WHERE expressions and does not take the quoted 'from b' as a
        // table.
        assertEquals("select", data.getVerb());
        assertEquals(Arrays.asList("pega.work"), data.getTableNames());
        assertTrue(data.getWhereExpressions().isEmpty());
    }

    @Test
    public void replaceLiteralsHidesValues() throws Exception {
        // Quoted strings and numbers, whole or decimal, all become 'literal'.
        assertEquals("SELECT a FROM t WHERE b = 'literal' AND c IN ('literal', 'literal')",
                new SQLParser().replaceLiterals("SELECT a FROM t WHERE b = 'x' AND c IN (1, 2.5)"));
    }
}
