/*
 * Checks that converters built from a DateAndTimeParsingDescriptor read values in custom patterns
 * into fixed internal forms, chosen by a type character, and that patterns that cannot be used are
 * ignored.
 */
package com.lanritec.dsm.dnode.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class DateAndTimeConvertersTest {

    @Test
    public void valuesInTheConfiguredPatternsAreReadIntoTheInternalFormsAndInvalidOrBlankPatternsParseNothing() {
        DateAndTimeConverters converters = DateAndTimeParsingDescriptor.builder()
                .withDatePattern("dd/MM/yyyy").withTimePattern("HH:mm").withDateTimePattern("dd/MM/yyyy HH:mm z")
                .build().createDateAndTimeConverters();
        assertEquals("20261231", converters.convert('D', "31/12/2026"));
        assertEquals("093000", converters.convert('C', "09:30"));
        // 09:30 CET comes out as 08:30 GMT, so date-times are normalised to GMT with milliseconds.
        assertEquals("20261231T083000.000 GMT", converters.convert('M', "31/12/2026 09:30 CET"));

        DateAndTimeParsingDescriptor invalid = DateAndTimeParsingDescriptor.builder().withDatePattern("qq").withTimePattern(" ").build();
        // Neither pattern yields a custom parser.
        assertFalse(invalid.hasCustomParser('D') || invalid.hasCustomParser('C'));
        // Without a custom parser, the value passes through unchanged.
        assertEquals("31/12/2026", invalid.createDateAndTimeConverters().convert('D', "31/12/2026"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aValueNotMatchingItsPatternIsRefused() {
        // Once a pattern is set, a value in another layout throws instead of passing through.
        DateAndTimeParsingDescriptor.builder().withDatePattern("dd/MM/yyyy").build().createDateAndTimeConverters().convert('D', "2026-12-31");
    }
}
