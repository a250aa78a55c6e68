/*
 * Plain enum constants with no data. Each setting is identified only by its constant name, and
 * their order is the declaration order shown here.
 */
package com.lanritec.belvarex.priv.monitor.tracer;

/**
 * The on/off options of a tracer session, as ITracerSettingsBuilder.enableSetting switches them on:
 * the events traced around activities, steps, when conditions, models and actions, the exceptions
 * and access denials traced, how pages are shown, and when tracing breaks.
 */
public enum Setting {

	ACTIVITY_BEGIN,
	ACTIVITY_END,
	STEP_BEGIN,
	STEP_END,
	WHEN_BEGIN,
	WHEN_END,
	MODEL_BEGIN,
	MODEL_END,
	ACTION_BEGIN,
	ACTION_END,
	EXCEPTION,
	ACCESS_DENIED,
	EXPAND_JAVA_PAGES,
	ABBREVIATE_EVENTS,
	LOCAL_VARIABLES,
	BREAK_ON_EXCEPTION,
	BREAK_ON_STATUS_WARN,
	BREAK_ON_STATUS_FAIL
}
