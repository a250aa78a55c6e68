/*
 * Splits a tab-delimited value of 300 fields and reads the fields back by position.
 */
package com.lanritec.belvarex.priv.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Values split on a delimiter into positional parameters.
 */
public class PositionalParametersTest {

    @Test
    public void splitsAValueWithMoreFieldsThanTheConfiguredSize() {
        StringBuilder value = new StringBuilder("f0");
        for (int i = 1; i < 300; i++) {
            value.append('\t').append('f').append(i);
        }
        PositionalParameters params = new PositionalParameters("\t");

        // The call returns the first field, while all 300 are counted and each is reached by its
        // index given as a string, here 299 for "f299".
        assertEquals("f0", params.extractPositionalParameters(value.toString()));
        assertEquals(300, params.count());
        assertEquals("f299", params.getPositionalParameter("299"));
    }
}
