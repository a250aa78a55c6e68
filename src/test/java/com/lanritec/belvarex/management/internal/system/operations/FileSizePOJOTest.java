/*
 * Checks that a FileSizePOJO's sizeToString text parses back to an equal FileSizePOJO while the
 * default locale writes decimals with a comma.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class FileSizePOJOTest {

    @Test
    public void readsItsOwnTextWhereTheDefaultLocaleUsesADecimalComma() {
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            FileSizePOJO written = new FileSizePOJO(1234567);
            assertEquals(written, new FileSizePOJO(written.sizeToString()));
        } finally {
            // Restored in finally so other tests run under the JVM's earlier locale.
            Locale.setDefault(saved);
        }
    }
}
