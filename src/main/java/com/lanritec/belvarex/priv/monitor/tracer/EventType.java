/*
 * An enum whose constants each carry a display label. toString returns the label rather than the
 * constant name, while valueOf still expects the constant name: valueOf("DECLARE_INDEX") works and
 * valueOf("Declare Index") throws.
 */
package com.lanritec.belvarex.priv.monitor.tracer;

/**
 * The event types a tracer session can be told to trace. toString gives the event type name the
 * engine passes to isTraceEnabled and logTraceEvent, for example "Declare Expression".
 */
public enum EventType {

	DECLARE_EXPRESSION("Declare Expression"),
	DECLARE_TRIGGER("Declare Trigger"),
	/**
	 * The label is written "DecisionTable" without a space, and it is compared as written.
	 */
	DECLARE_DECISION_TABLE("Declare DecisionTable"),
	DECLARE_INDEX("Declare Index"),
	DECLARE_COLLECTION("Declare Collection"),
	DECLARE_PAGES("Declare Pages"),
	DATA_TRANSFORM_BEGIN("Data Transform Begin"),
	DATA_TRANSFORM_END("Data Transform End"),
	AUTOPOPULATE_PROPERTIES("AutoPopulate Properties"),
	REFERENCE_PROPERTIES("Reference Properties"),
	ASYNCHRONOUS_ACTIVITY("Asynchronous Activity"),
	COLLECTION("Collection"),
	LOCKING("Locking"),
	ALERT("Alert"),
	QUERY_RESOLUTION("Query Resolution");

	/**
	 * Set once in the constructor and never changed, so each constant always prints the same
	 * label.
	 */
	private final String mName;

	private EventType(String aName) {
		mName = aName;
	}

	@Override
	public String toString() {
		return mName;
	}
}
