/*
 * Passes settings built with TracerSettingsBuilder through TracerAPIUtil into a query map, then
 * reads them back with TracerSettingsImpl. It also checks how TracerBreakPointRack matches class,
 * activity and step.
 */
package com.lanritec.belvarex.monitor.internal.tracer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanritec.belvarex.priv.monitor.tracer.EventType;
import com.lanritec.belvarex.priv.monitor.tracer.Setting;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The tracer API hands a trace's settings to the session as query data: what the builder switched
 * on must be what the session's settings trace.
 */
public class TracerAPIUtilTest {

    @Test
    public void settingsOfTheApiReachTheSessionThroughTheQueryData() {
        Map<String, String> query = new HashMap<String, String>();
        TracerAPIUtil.getInstance().populateSettings(new TracerSettingsBuilder()
            .enableSetting(Setting.STEP_BEGIN)
            .enableEventType(EventType.LOCKING)
            .setRuleSets(Collections.singleton("Sales"))
            .build(), query);

        // The map is the only link: the session side sees just what populateSettings wrote.
        TracerSettingsImpl settings = new TracerSettingsImpl(query);
        assertTrue(settings.isEventTraceable("Step Begin"));
        assertFalse(settings.isEventTraceable("Step End"));
        assertTrue(settings.isEventTraceable("Locking"));
        // Switching on one event type does not switch on all of them.
        assertFalse(settings.isTraceAllEventTypes());
        assertTrue(settings.isRuleSetTraceable("Sales"));
    }

    @Test
    public void aBreakPointOnTheWholeActivityStopsEveryStep() {
        TracerBreakPointRack rack = new TracerBreakPointRack();
        // Step -1 covers every step of Save, so step 7 also stops.
        rack.addBreakPoint(new TraceBreakPoint("Work-", "Save", "-1"));
        rack.addBreakPoint(new TraceBreakPoint("Work-", "Open", "2"));

        assertTrue(rack.isBreakPoint("Work-", "Save", "7"));
        // Class and activity names match regardless of case, but the step must match: Open step 3
        // has no breakpoint.
        assertTrue(rack.isBreakPoint("work-", "open", "2"));
        assertFalse(rack.isBreakPoint("Work-", "Open", "3"));
    }
}
