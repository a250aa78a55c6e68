/*
 * Checks that DataObservables.all emits its sources one after another, that limit stops reading
 * from a source once enough elements have passed the filter, and that an error in any source ends
 * the combined stream.
 */
package com.lanritec.dsm.dnode.api.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class DataObservablesTest {

    @Test
    public void allEmitsEachSourceInTurnAndLimitStopsTheSourceOnceEnoughPassed() {
        List<Integer> read = new ArrayList<>();
        // Records each element as the source hands it out, so the test can see how far the source
        // was read.
        Iterable<Integer> counted = () -> new Iterator<Integer>() {
            private final Iterator<Integer> values = Arrays.asList(3, 4, 5, 6).iterator();

            @Override
            public boolean hasNext() {
                return values.hasNext();
            }

            @Override
            public Integer next() {
                Integer next = values.next();
                read.add(next);
                return next;
            }
        };

        // Trace: 1 passes (1 of 3), 2 is dropped by the filter, 3 passes (2), 4 passes (3) and
        // reaches the limit, which gives [1, 3, 4].
        List<Integer> result = DataObservables.all(Arrays.asList(DataObservables.create(1, 2), DataObservables.create(counted)))
                .apply(DataOperator.<Integer>create().filter(n -> n != 2).limit(3))
                .await(null);

        assertEquals(Arrays.asList(1, 3, 4), result);
        // the element read when the limit was reached is the last one the source reads
        assertEquals(Arrays.asList(3, 4, 5), read);
    }

    @Test
    public void anErrorOfOneSourceEndsTheCombinedStream() {
        try {
            // The first source emits 1 and the second one fails, so the await has to throw instead
            // of returning [1].
            DataObservables.all(Arrays.asList(DataObservables.create(1), DataObservables.<Integer>create(new IllegalArgumentException("broken"))))
                    .await(null);
            fail("the source's error is rethrown");
        } catch (RuntimeException e) {
            // The error is accepted either as it was thrown or wrapped as the cause of another
            // runtime exception.
            Throwable cause = e instanceof IllegalArgumentException ? e : e.getCause();
            assertEquals("broken", cause.getMessage());
        }
    }
}
