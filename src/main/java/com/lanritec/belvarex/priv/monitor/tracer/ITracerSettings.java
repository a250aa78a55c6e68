/*
 * Read side of the tracer configuration that ITracerSettingsBuilder.build() produces: enabled
 * settings, standard and custom event types, rulesets, pages to trace, and flags for tracing all
 * rulesets or all event types.
 */
package com.lanritec.belvarex.priv.monitor.tracer;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;
import java.util.Set;

public interface ITracerSettings {

    String COPYRIGHT    = "Copyright (c) 2017  Example Corp.";
    String VERSION      = ModuleVersion.register("$Id: ITracerSettings.java 0 2019-10-10 14:59:47Z - $");

     Set<Setting>  getSettings();

     Set<EventType> getEventTypes();


     Set<String> getCustomEventTypes();

     Set<String> getRuleSets();


     List<String> getPagesToTrace();


     boolean isTraceAllRulesets();

     boolean isTraceAllEventTypes();

}
