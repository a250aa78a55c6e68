/*
 * Checks that converting a null value for the type code 'T' gives null rather than a string.
 */
package com.lanritec.belvarex.pub.clipboard;

import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Values of any Java type turned into the string form of a property type.
 */
public class PRStringFormatTest {

    @Test
    public void nullValueForATextTypeGivesNull() {
        assertNull(PRStringFormat.anyToPega('T', null));
    }
}
