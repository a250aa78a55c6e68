/*
 * Checks that a search built from a metric set before anything is registered still sees metrics
 * registered later, and that a name prefix, a tag and the no-tags filter each narrow it. The same
 * search object is refined after all three registrations, so each describe call reflects the set
 * as it stands at that moment.
 */
package com.lanritec.platform.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.stream.Collectors;

import org.junit.Test;

/**
 * Metrics of a set found by name, name prefix and tags, including those registered after the
 * search was made.
 */
public class MetricSearchTest {

    @Test
    public void findsMetricsByNameAndTags() {
        DefaultMetrics set = DefaultMetrics.builder().name("qp").create();
        // Built while the set is still empty; the counts below pass only if the search reads the
        // set when it is queried, not when it is made.
        MetricSearch counters = set.newSearch().nameStartsWith("items.");
        set.registerIfAbsent("items.taken", Counter::builder);
        set.registerIfAbsent("items.failed", Tags.tags("queue", "q1"), Counter::builder);
        set.registerIfAbsent("threads", Counter::builder);

        // threads lacks the prefix, so only the two items. counters match.
        assertEquals(2, counters.describe().size());
        assertEquals("[items.failed]", counters.tag("queue", "q1").describe().stream()
                .map(MetricDescription::name).collect(Collectors.toList()).toString());
        assertEquals("[items.taken]", counters.noTags().describe().stream()
                .map(MetricDescription::name).collect(Collectors.toList()).toString());
        assertTrue(set.newSearch().name("threads").snapshot().isPresent());
        assertFalse(set.newSearch().name("none").snapshot().isPresent());
        // An unfiltered search returns all three metrics, tagged or not.
        assertEquals(3, set.newSearch().snapshots().size());
    }
}
