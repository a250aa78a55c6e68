package com.lanritec.belvarex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

/**
 * Query data obfuscated for a page comes back as it was: the activity and stream segments are
 * encoded (the encoding stream) and decoded again (the decoding stream) whatever their length.
 */
public class URLObfuscationTest {

    @Test
    public void segmentsObfuscatedAndRestored() {
        URLObfuscation.setOptions(true, "none", null);
        // segment lengths 41 and 14 leave two and two bytes over a group of three; "ab" one
        String html = "<a href=\"?pyActivity=Data-Portal.ShowDesktop&amp;Mode=é1\">x</a>"
                + "<img src='?pyStream=Harness12'/><a href=\"?pyStream=ab\">";
        String obfuscated = URLObfuscation.obfuscateDataAndLog(html, new HashMap(), html, html);

        assertFalse(obfuscated.contains("pyActivity="));
        assertFalse(obfuscated.contains("pyStream="));
        assertTrue(obfuscated.contains("pyactivitypzZZZ="));
        assertEquals(html, URLObfuscation.unobfuscateQueryData(obfuscated));
    }

    @Test
    public void obfuscationOffLeavesDataAlone() {
        URLObfuscation.setOptions(false, "none", null);
        String html = "<a href=\"?pyActivity=Data-Portal.ShowDesktop\">";
        assertEquals(html, URLObfuscation.obfuscateDataAndLog(html, new HashMap(), html, html));
    }

    @Test
    public void segmentAfterUnclosedQuoteIsLeftAsItIs() {
        URLObfuscation.setOptions(true, "none", null);
        String text = "go to \"pyActivity=Data-Portal.ShowDesktop";
        assertEquals(text, URLObfuscation.obfuscateDataAndLog(text, new HashMap(), text, text));
    }
}
