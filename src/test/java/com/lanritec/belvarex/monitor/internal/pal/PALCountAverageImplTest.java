/*
 * Checks how a count average keeps its running sum and count when another instance is merged into
 * it.
 */
package com.lanritec.belvarex.monitor.internal.pal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PALCountAverageImplTest {

    @Test
    public void accumulateMergesSumAndCountOnly() {
        PALCountAverageImpl average = new PALCountAverageImpl();
        average.addCountToAverage(4);
        average.addCountToAverage(6);
        // Merging an empty instance leaves the sum at 4 + 6 = 10 and the count at 2.
        average.accumulate(new PALCountAverageImpl());
        assertEquals(10, average.getSum());
        assertEquals(2, average.getCount());
    }
}
