/*
 * Builds a string of the requested length from a prefix of the node page's pxSystemNodeID, padded
 * with random decimal digits taken from the thread's system random source. The prefix is capped at
 * digits - 2 characters, so whenever a node ID is present at least two positions are random. When
 * there is no node page or the property is empty, the whole result is random digits.
 */
package com.lanritec.decision.dsm.strategy;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.Random;

public class StrategyUtils {

    public static final String COPYRIGHT = "Copyright (c) 2013  Pegasystems Inc.";

    public static final String VERSION = ModuleVersion.register("$Id: StrategyUtils.java 0 2019-10-10 14:59:39Z - $") ;
    

    public static String generateSystemNodeRandomNumber(PublicAPI tools, int digits) {

        ClipboardPage np = tools.getThread().getNodePage();

        String unique = "";
        if (np != null) {
            ClipboardProperty property = np.getProperty("pxSystemNodeID");
            if (property != null && !property.isEmpty()) {
                String st = property.getStringValue();
                // Example: with digits 6 and node ID "abcdefgh" the prefix is "abcd", and with
                // node ID "ab" it is "ab". When a node ID is present, digits must be at least 2;
                // otherwise the end index is negative and substring throws.
                unique = st.substring(0, Math.min(digits - 2, st.length()));
            }
        }
        
        Random rdm = tools.getThread().getSystemRandom();
        // Each pass appends one digit from 0 to 9, so "abcd" with digits 6 gains two random
        // digits, and the result has exactly digits characters.
        while (unique.length() < digits) {
            unique += rdm.nextInt(10);
        }
        return unique;

    }

}
