/*
 * Builds decision data from a header that repeats a name and checks that the later column still
 * gets its own value from the row.
 */
package com.lanritec.decision.dsm.decisiondata.cache;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DefaultDecisionDataTest {

    /**
     * A header that names a column twice still fills the columns after the repeated one.
     */
    @Test
    public void columnsAfterARepeatedHeaderNameKeepTheirValues() {
        DefaultDecisionData data = new DefaultDecisionData.DefaultDecisionDataBuilder()
                .setHeader("pyName,pyName,pyGroup")
                .addRow("Gold,Silver,Cards")
                .build();

        DefaultDecisionDataRow row = data.getAllRows().iterator().next();
        // pyGroup is third in both header and row, so it must read Cards.
        assertEquals("Cards", row.getProperty("pyGroup"));
    }
}
