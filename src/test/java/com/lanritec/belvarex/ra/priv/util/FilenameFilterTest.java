/*
 * Checks how FilenameFilter applies a wildcard mask. The helper builds a filter for the temp
 * directory and joins the accepted names with spaces, so each assertion lists exactly the names
 * the mask lets through, in input order.
 */
package com.lanritec.belvarex.ra.priv.util;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class FilenameFilterTest {

    private static String accepted(String aMask, String... aNames) throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"));
        FilenameFilter filter = new FilenameFilter(dir, aMask);
        StringBuilder result = new StringBuilder();
        for (String name : aNames) {
            if (filter.accept(dir, name)) {
                result.append(name).append(' ');
            }
        }
        // trim drops the space after the last name; with no match the result is an empty string.
        return result.toString().trim();
    }

    @Test
    public void masksMatchNameAndExtensionParts() throws Exception {
        // With *.log, the name x.y.log is accepted but log and a.logx are not, so the part after
        // the dot must equal log exactly.
        assertEquals("a.log Stump1.log x.y.log", accepted("*.log", "a.log", "Stump1.log", "x.y.log", "a.txt", "log", "a.logx"));
        assertEquals("Stump.log Stump1.log", accepted("Stump*.log", "Stump.log", "Stump1.log", "xStump.log", "Stump1.txt"));
        assertEquals("Stump.l1 Stump.log", accepted("Stump.l*", "Stump.l1", "Stump.log", "Stump", "Stump.x"));
    }

    @Test
    public void masksWithoutADotMatchTheWholeName() throws Exception {
        // A mask without a dot must match the whole name, so Stump accepts only Stump, while
        // Stump* also takes Stump.log.
        assertEquals("Stump", accepted("Stump", "Stump", "Stump.log", "Stump1"));
        assertEquals("Stump Stump.log Stump1", accepted("Stump*", "Stump", "Stump.log", "Stump1", "xStump"));
    }

    @Test
    public void namesFromAnotherDirectoryAreRejected() throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"));
        FilenameFilter filter = new FilenameFilter(dir, "*.log");
        assertEquals(false, filter.accept(new File(dir, "sub"), "a.log"));
        // sub/.. names the same directory as dir, and the expected true means the directory check
        // resolves it back to dir rather than comparing path text.
        assertEquals(true, filter.accept(new File(dir, "sub/.."), "a.log"));
    }
}
