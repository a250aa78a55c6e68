/*
 * Checks that initialize, given no buffer, makes one that begins with the XML declaration, a root
 * element named by its second argument and an opening NodeName tag.
 */
package com.lanritec.belvarex.priv.management;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ManagementAPIHelperTest {

    @Test
    public void initializeWithoutBufferHandsBackTheHeader() {
        StringBuffer sb = ManagementAPIHelper.initialize(null, "Report");

        assertTrue(sb.toString().startsWith("<?xml version=\"1.0\" ?>\n<Report>\n<NodeName>"));
    }
}
