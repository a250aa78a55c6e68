/*
 * Checks that the insert clause built from a report's insert info names its target as
 * schema.table, with a space on each side. The generator is a Mockito mock that runs the real
 * method code.
 */
package com.lanritec.belvarex.data.internal.rd.querygen;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mock;

import org.junit.Test;

import com.lanritec.belvarex.data.external.rd.model.ReportContent;

/**
 * SQL clauses the report query generator builds from report content.
 */
public class AbstractSqlQueryGeneratorTest
{
  @Test
  public void insertIntoFixedTableNamesTheTargetTable() throws Exception
  {
    ReportContent content = new ReportContent();
    content.getInsertInfo().setTargetSchema("data");
    content.getInsertInfo().setTargetTable("orders");
    // With CALLS_REAL_METHODS the real getInsertClause runs, but no constructor runs, so fields
    // start at their default values.
    SqlQueryGenerator generator = mock(SqlQueryGenerator.class, CALLS_REAL_METHODS);

    String sql = generator.getInsertClause(content, null);

    // With "data" and "orders" the clause must hold " data.orders "; the first argument makes the
    // whole SQL the failure message.
    assertTrue(sql, sql.contains(" data.orders "));
  }
}
