/*
 * Runs the first step of the PAL-readings parsing activity on one malformed reading and checks
 * that a parse error is recorded.
 */
package com.belvarex.generated.activity;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import org.junit.Test;

/**
 * Parsing the PAL readings of an alert.
 */
public class ra_action_parsepalreadings_b7fc748b6407ef91f70259b90b80de46Test {

    @Test
    public void aReadingWithNoValueIsAParseError() {
        // Deep stubs make getStepPage() return a mock, so the readings can be stubbed one call
        // deeper.
        PegaAPI pega = mock(PegaAPI.class, RETURNS_DEEP_STUBS);
        ClipboardProperty readings = mock(ClipboardProperty.class);
        when(readings.size()).thenReturn(1);
        // The reading is malformed because it is a name followed by an equals sign with no value.
        when(readings.getStringValue(1)).thenReturn("pxTotalReqTime=");
        when(pega.getStepPage().getIfPresent("PALStats")).thenReturn(readings);
        ra_action_parsepalreadings_b7fc748b6407ef91f70259b90b80de46 activity =
            new ra_action_parsepalreadings_b7fc748b6407ef91f70259b90b80de46(pega);

        activity.step1_circum0();
        assertTrue(activity.palStatsParseError.length() > 0);
    }
}
