/*
 * Captures what TypeCodesJavaImpl.main prints to standard output and checks two entries of its
 * listing of Java types.
 */
package com.lanritec.belvarex.generation.internal.assembly.antlr3;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The type codes job: TypeCodesJavaImpl's main lists each Java type with its property and rule type.
 */
public class TypeCodesJavaImplTest {

    @Test
    public void printsTypeCodes() throws Exception {
        // System.out is replaced by a UTF-8 buffer and restored in finally, so later tests print
        // normally even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            TypeCodesJavaImpl.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String printed = buffer.toString("UTF-8");
        // For both the double and the Date entries, the PropertyInfoType column prints as blank.
        assertTrue(printed, printed.contains("(Java double, PropertyInfoType:  , PegaType: double)"));
        assertTrue(printed, printed.contains("(Java Date, PropertyInfoType:  , PegaType: datetime)"));
    }
}
