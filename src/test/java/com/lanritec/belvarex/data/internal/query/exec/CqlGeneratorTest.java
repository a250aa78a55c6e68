/*
 * Builds a query definition with the fluent builder against a mocked execution context, then
 * compares the CQL the generator writes with the expected text.
 */
package com.lanritec.belvarex.data.internal.query.exec;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.datastax.driver.core.TableMetadata;
import com.lanritec.belvarex.data.internal.query.CassandraQueryDefinition;
import com.lanritec.belvarex.data.internal.query.FilterConditionExpression;
import com.lanritec.belvarex.data.internal.query.interfaces.ExecutionContext;

import org.junit.Test;

/**
 * The CQL written for a report definition's query on a class mapped to a Cassandra table.
 */
public class CqlGeneratorTest {

    @Test
    public void inFilterWithOneValueListsItInParentheses() {
        ExecutionContext context = mock(ExecutionContext.class);
        TableMetadata table = mock(TableMetadata.class);
        // The context maps the class to table orders and the property .Status to column status,
        // while the table metadata is an empty mock.
        when(context.getTableNameFromMapping("Data-Order")).thenReturn("orders");
        when(context.getTableInfo("Data-Order")).thenReturn(table);
        when(context.getColumnName(".Status", "Data-Order")).thenReturn("status");

        // An IN condition with a single value, Open, instead of a list.
        CassandraQueryDefinition query = CassandraQueryDefinition.select().from("Data-Order")
                .where(new FilterConditionExpression(".Status", "Open", FilterConditionExpression.Condition.IN))
                .toDefinition();

        // The value is quoted and set in parentheses, the column name is double-quoted, and ALLOW
        // FILTERING follows the where clause.
        assertEquals("SELECT * FROM orders WHERE \"status\" in ('Open') ALLOW FILTERING;",
                new CqlGenerator(context).generateCql(query));
    }
}
