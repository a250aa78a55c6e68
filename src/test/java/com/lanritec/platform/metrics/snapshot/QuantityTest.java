/*
 * Checks that quantity equality and hash codes compare amounts after unit conversion, so 1 second
 * and 1000 milliseconds collapse into one HashSet entry.
 */
package com.lanritec.platform.metrics.snapshot;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Quantities of the same kind that are equal in different units are one key in hashed collections.
 */
public class QuantityTest {

    @Test
    public void oneSecondAndThousandMillisAreOneKey() {
        Set<Quantity> quantities = new HashSet<>();
        quantities.add(Quantity.Time.SECONDS.quantify(1));
        quantities.add(Quantity.Time.MILLISECONDS.quantify(1000));

        assertEquals(1, quantities.size());
    }
}
