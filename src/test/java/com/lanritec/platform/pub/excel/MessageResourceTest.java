/*
 * Checks that the substitution value {Orders}, which contains braces, is inserted literally into
 * the set-property-failed message rather than read as another placeholder.
 */
package com.lanritec.platform.pub.excel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessageResourceTest {

    @Test
    public void substituteHoldingBracesIsPutInAsGiven() {
        assertEquals("Could not set value for property {Orders}. Reason is - locked",
                MessageResource.getMessage(MessageResource.EXCEL_SHEET_GENERATION_SET_PROPERTY_FAILED,
                        new String[] { "{Orders}", "locked" }));
    }
}
