/*
 * Builds logical query definitions with the default factories, converts them with
 * LegacyQueryDefinitionConverter into a ReportContent, and flattens its filters and list fields
 * into strings so that one assertEquals compares each whole structure. One query uses or,
 * case-insensitive, not, in, null and comparison conditions with projections and sorts. A second
 * query wraps the first to add a filter and an average.
 */
package com.lanritec.platform.logicalqueryservice.internal.datastores.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.ListField;
import com.lanritec.platform.datastore.query.ListQueryDefinition;
import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.datastore.query.model.SortType;
import com.lanritec.platform.logicalqueryservice.internal.LogicalQueryContextBuilder;
import com.lanritec.platform.logicalqueryservice.internal.LogicalQueryDefinitionFactory;
import com.lanritec.platform.logicalqueryservice.internal.query.DefaultQueryConditionFactory;
import com.lanritec.platform.logicalqueryservice.internal.query.DefaultQueryDefinitionBuilderFactory;
import com.lanritec.platform.logicalqueryservice.internal.query.DefaultQueryValueFactory;
import com.lanritec.platform.logicalqueryservice.query.QueryConditionFactory;
import com.lanritec.platform.logicalqueryservice.query.QueryDefinitionFactory;
import com.lanritec.platform.logicalqueryservice.query.QueryValueFactory;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class LegacyQueryDefinitionConverterTest {

    /**
     * The condition and value factories are taken from this one query factory, so conditions and
     * queries come from the same set of factories.
     */
    private final QueryDefinitionFactory queries = new LogicalQueryDefinitionFactory(
            new DefaultQueryDefinitionBuilderFactory(), new DefaultQueryConditionFactory(), new DefaultQueryValueFactory());
    private final QueryConditionFactory where = queries.getConditionFactory();
    private final QueryValueFactory values = queries.getValueFactory();

    private static ReportContent convert(QueryDefinition query) {
        // Uses an empty context from a fresh LogicalQueryContextBuilder; parameter values are not
        // resolved, and the label stays as the reference param.label.
        return new LegacyQueryDefinitionConverter().apply(query, new LogicalQueryContextBuilder().build());
    }

    private static List<String> filters(ReportContent content) {
        // Renders each filter as its label, left operand, operator and right operand, with ci
        // added when it is case-insensitive; for example F2 pyLabel EQ param.label ci.
        return content.getFilterInfo().getFilters().stream()
                .map(f -> f.getLogic() + " " + f.getLeftOperand().getName() + " " + f.getOperationType() + " "
                        + f.getRightOperand().getName() + (f.isCaseInsensitive() ? " ci" : ""))
                .collect(Collectors.toList());
    }

    private static List<String> fields(ReportContent content) {
        // Renders each list field as name, sort order and sort type, with order-by added when
        // isOrderByFiled holds; for example pyLabel 0 null is projected but unsorted.
        return content.getListFields().stream()
                .map(f -> f.getName() + " " + f.getSortOrder() + " " + f.getSortType() + (f.isOrderByFiled() ? " order-by" : ""))
                .collect(Collectors.toList());
    }

    private ListQueryDefinition openOrders() {
        return queries.fromClass("Sales-Work-Order")
                .filter(where.or(where.startsWith("pyStatusWork", values.scalar("Open")),
                        where.caseInsensitive(where.equal("pyLabel", values.parameter("label")))))
                .filter(where.and(where.not(where.in("pxUrgencyWork", values.scalar("10"), values.scalar("20"))),
                        where.and(where.isNotNull("pyID"), where.greaterThan("pxUrgencyWork", values.scalar("5")))))
                .project("pyID")
                .project("pyLabel")
                .order("pxCreateDateTime", SortType.DESC)
                .order("pyID")
                .build();
    }

    @Test
    public void listQueryBecomesFiltersLogicAndSortedListFields() {
        ReportContent content = convert(openOrders());

        assertEquals("Sales-Work-Order", content.getBasicInfo().getClassName());
        assertTrue(content.getBasicInfo().isIncludeAllDescendantClasses());
        // Filters are numbered F1 to F5 in the order their conditions appear, from left to right
        // and depth first.
        assertEquals(List.of(
                "F1 pyStatusWork STARTSWITH \"Open\"",
                "F2 pyLabel EQ param.label ci",
                "F3 pxUrgencyWork EQ \"10\",\"20\"",
                "F4 pyID ISNOTNULL null",
                "F5 pxUrgencyWork GT \"5\""), filters(content));
        // nested ANDs are flattened into one
        assertEquals("((F1 OR F2) AND NOT F3 AND F4 AND F5)", content.getFilterInfo().getLogic());
        // a projected property keeps its place and takes its sort; one only sorted comes last
        assertEquals(List.of("pyID 2 ASC", "pyLabel 0 null", "pxCreateDateTime 1 DESC order-by"), fields(content));
    }

    @Test
    public void aggregateOverANarrowedQueryCountsOnlyItsRows() {
        // queries.from wraps the finished list query, so its five filters carry over and the new
        // filter is numbered after them as F6.
        ReportContent content = convert(queries.from(openOrders())
                .filter(where.lessThan("pxUrgencyWork", values.scalar("90")))
                .average("pxUrgencyWork", "AvgUrgency")
                .build());

        // The average makes the report a summary, while the class stays that of the wrapped query.
        assertTrue(content.getBasicInfo().isSummary());
        assertEquals("Sales-Work-Order", content.getBasicInfo().getClassName());
        assertEquals("pxUrgencyWork AvgUrgency AVG", content.getAggregateFields().stream()
                .map(a -> a.getName() + " " + a.getLabel() + " " + a.getAggregateType()).collect(Collectors.joining()));
        // the narrowing filter joins the query's own
        assertEquals("F6 pxUrgencyWork LT \"90\"", filters(content).get(5));
        assertEquals("((F1 OR F2) AND NOT F3 AND F4 AND F5 AND F6)", content.getFilterInfo().getLogic());
    }
}
