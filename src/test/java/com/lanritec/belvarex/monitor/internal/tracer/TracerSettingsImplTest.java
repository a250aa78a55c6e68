/*
 * Builds TracerSettingsImpl from a map of options and lists, and checks which events and rulesets
 * pass. Events pass by their own option, by an eventType entry, or because all types are traced.
 * Rulesets pass when listed or when the name is empty. Writing the settings to a map and reading
 * that map back keeps the options, the lists and the named pages.
 */
package com.lanritec.belvarex.monitor.internal.tracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanritec.belvarex.monitor.external.tracer.TracerSettings.SETTING_TYPES;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class TracerSettingsImplTest {

    private static Map<String, String> options() {
        Map<String, String> m = new HashMap<String, String>();
        m.put(SETTING_TYPES.TAG_TRACEACTIVITYBEGIN.toString(), "Y");
        m.put(SETTING_TYPES.TAG_TRACEACTIVITYEND.toString(), "N");
        // Yes, not Y, so exception tracing stays off.
        m.put(SETTING_TYPES.TAG_TRACEEXCEPTION.toString(), "Yes");
        // The event type is keyed eventType1 and the ruleset ruleSet0, and both are read.
        m.put("eventType1", "DB Query");
        m.put("ruleSet0", "Sales");
        // Semicolon-separated, returned as the list pyWorkPage, OperatorID.
        m.put(SETTING_TYPES.TAG_SETPAGENAMES.toString(), "pyWorkPage;OperatorID");
        return m;
    }

    @Test
    public void eventsPassByTheirOptionOrTheListedTypes() {
        TracerSettingsImpl settings = new TracerSettingsImpl(options());
        assertTrue(settings.isEventTraceable("Activity Begin"));
        assertFalse(settings.isEventTraceable("Activity End"));
        // only a one-letter Y switches an option on
        assertFalse(settings.isEventTraceable("Exception"));
        assertTrue(settings.isEventTraceable("DB Query"));
        assertFalse(settings.isEventTraceable("Step Begin"));

        // Tracing all types lets through an event that has neither an option nor a list entry.
        settings.setTraceAllEventTypes(true);
        assertTrue(settings.isEventTraceable("Step Begin"));
    }

    @Test
    public void rulesetsPassWhenListedOrUnnamed() {
        TracerSettingsImpl settings = new TracerSettingsImpl(options());
        assertTrue(settings.isRuleSetTraceable("Sales"));
        // An empty ruleset name passes even though it is not listed.
        assertTrue(settings.isRuleSetTraceable(""));
        assertFalse(settings.isRuleSetTraceable("Pega-RULES"));
    }

    @Test
    public void optionsReadBackFromTheirMap() {
        // The map from toMap fed back to the constructor gives the same answers as the original
        // settings.
        TracerSettingsImpl settings = new TracerSettingsImpl(new TracerSettingsImpl(options()).toMap());
        assertTrue(settings.isTraceActivityBegin());
        assertFalse(settings.isTraceActivityEnd());
        assertTrue(settings.isEventTraceable("DB Query"));
        assertTrue(settings.isRuleSetTraceable("Sales"));
        assertEquals(Arrays.asList("pyWorkPage", "OperatorID"), settings.getNamedPagesToTrace());
    }
}
