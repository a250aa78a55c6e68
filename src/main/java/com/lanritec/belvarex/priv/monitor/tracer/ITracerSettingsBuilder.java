package com.lanritec.belvarex.priv.monitor.tracer;

import java.util.List;
import java.util.Set;

/**
 * Helper class to provide programmatic way to configure the tracer event properties.
 *
 */
public interface ITracerSettingsBuilder {
	/**
	 * Plain constant, unlike the other interfaces; it is not passed to ModuleVersion.register.
	 */
	final String VERSION = "$Id:$";

	/**
	 * To enable settings based on tracer settings enumeration values.
	 * @param settings
	 * @return ITracerSettingsBuilder
	 */
	public ITracerSettingsBuilder enableSettings(final Set<Setting> settings);

	/**
	 * To set single enum value variable.
	 * @param setting
	 * @return ITracerSettingsBuilder
	 */
	public ITracerSettingsBuilder enableSetting(final Setting setting);

	/**
	 * to enable different tracer data points based on event types.
	 * @param eventTypes
	 * @return ITracerSettingsBuilder
	 */
	public ITracerSettingsBuilder enableEventTypes(final Set<EventType> eventTypes);

	/**
	 * Sets the event type to trace.
	 * @param eventType
	 * @return ITracerSettingsBuilder
	 */
	public ITracerSettingsBuilder enableEventType(final EventType eventType);

	/**
	 * Sets a set of event type to trace.
	 * @param eventTypes
	 * @return ITracerSettingsBuilder
	 */
	public ITracerSettingsBuilder enableCustomEventTypes(final Set<String> eventTypes);

	/**
	 * Adds an event type to the full set to trace.
	 * @param eventType
	 * @return ITracerSettingsBuilder
	 */
	public ITracerSettingsBuilder enableCustomEventType(final String eventType);

	/**
	 * To set RuleSet filter on tracer event list.
	 * @param ruleSets
	 * @return ITracerSettingsBuilder
	 */
	public ITracerSettingsBuilder setRuleSets(final Set<String> ruleSets);

	/**
	 * To set page level filter on Tracer list.
	 * @param pages
	 * @return ITracerSettingsBuilder
	 */
	public ITracerSettingsBuilder setPagesToTrace(final List<String> pages);
	/**
	 * To set RuleSet  filter on tracer event list.
	 * @param traceAllRuleSets
	 * @return ITracerSettingsBuilder
	 */
	
	public ITracerSettingsBuilder setTraceAllRulesets(boolean traceAllRuleSets);
	/**
	 * To enable or disable tracing of all event types.
	 * @param traceAllEventTypes
	 * @return ITracerSettingsBuilder
	 */
	
	public ITracerSettingsBuilder setTraceAllEventTypes(boolean traceAllEventTypes);


	/**
	 * build the final tracer settings configuration.
	 * @return ITracerSettings
	 */
	public ITracerSettings build();

}
