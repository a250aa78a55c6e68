/*
 * Checks that formatAsJavaString escapes a newline, a carriage return, a backslash and a double
 * quote, each becoming a backslash followed by n, r, a second backslash or the quote.
 */
package com.lanritec.belvarex.generation.internal.assembly.translator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Text written into assembled Java source as a string literal.
 */
public class FUAJavaGenerateHelperTest {

    @Test
    public void formatAsJavaStringEscapesLineBreaksAndBackslashes() {
        assertEquals("a\\nb\\r\\\\c\\\"d", FUAJavaGenerateHelper.formatAsJavaString("a\nb\r\\c\"d"));
    }
}
