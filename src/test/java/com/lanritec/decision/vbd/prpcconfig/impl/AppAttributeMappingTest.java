/*
 * Checks that an attribute mapping lets a query and its result use application names while the
 * data is held under stored column names. The mapping pairs "Issue" with "pyissue" and "Value"
 * with "pyvalue", and also gets an array holding "Value". The test converts the query to stored
 * names, answers it over records already in stored form, and converts the answer back. A column
 * the map does not name, such as "pychannel", keeps its stored name in both directions.
 */
package com.lanritec.decision.vbd.prpcconfig.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.common.collect.ImmutableBiMap;
import com.lanritec.decision.vbd.client.VBDRecord;
import com.lanritec.decision.vbd.prpcconfig.AppAttributeMapping;
import com.lanritec.decision.vbd.query.Query;
import com.lanritec.decision.vbd.query.QueryResult;
import com.lanritec.decision.vbd.query.impl.GroupByLevels;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class AppAttributeMappingTest {

    private final AppAttributeMapping mapping = new AppAttributeMappingImpl(
            ImmutableBiMap.of("Issue", "pyissue", "Value", "pyvalue"), new String[]{"Value"});

    /**
     * Builds a record as it sits in the store, with every value already under its stored column
     * name.
     */
    private static VBDRecord stored(String id, String issue, String channel, int value) {
        Map<String, Object> values = new HashMap<>();
        values.put("pyissue", issue);
        values.put("pychannel", channel);
        values.put("pyvalue", value);
        return new VBDRecord("Actuals", id, 0L, values);
    }

    @Test
    public void aQueryInApplicationNamesRunsOnTheStoredColumnsAndAnswersInApplicationNames() {
        // Groups by "Issue" and the unmapped "pychannel", sums "Value", and keeps only records
        // whose "Issue" is "Sales".
        Query query = new Query("Actuals", new GroupByLevels[]{new GroupByLevels("Proposition", "Issue", "pychannel")},
                new String[]{"Value"}, null, Collections.singletonMap("Issue", Collections.singleton("Sales")));

        // The converted query is applied to three records; the "Sales" filter, now on "pyissue",
        // drops record 3.
        QueryResult raw = QueryResult.of(mapping.convertQueryToRaw(query), Arrays.asList(
                stored("1", "Sales", "Web", 10), stored("2", "Sales", "Web", 5), stored("3", "Retention", "Web", 7)));
        QueryResult result = mapping.convertRawQueryResult(raw);

        // "Issue" comes back in its application name, while "pychannel" stays as given.
        assertEquals(Arrays.asList("Issue", "pychannel"), result.getGroupByProperties());
        assertEquals(1, result.size());
        // Records 1 and 2 share the group Sales/Web, so the count is 2 and the sum is 10 + 5 = 15.
        assertEquals(2, result.getRow("Sales", "Web").getCount());
        assertEquals(15d, result.getRow("Sales", "Web").getSum("Value"), 0d);
        assertNull(result.getRow("Retention", "Web"));
    }
}
