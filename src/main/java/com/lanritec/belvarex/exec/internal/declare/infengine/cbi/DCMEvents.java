/*
 * Nine cache-manager event constants with no fields or behavior; each constant's ordinal follows
 * its position in the declaration.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

/**
 * The events of the declarative cache managers that DeclarativeCacheDetailsLogger writes to the
 * log, each under its own name.
 */
public enum DCMEvents
{
	ClEAR_ALL_TENANT_DCMS,
	REBUILD_GDC,
	INITIALIZE_DECLARATIVE_REFERENCINGINFO,
	CLEAR_DECLARATIVE_REFERENCINGINFO,
	PUBLISH_PULSE,
	RECEIVE_PULSE,
	INVALIDATE_INTERVAL_INCREASE,
	LOCAL_CHANGE,
	PULSE_CHANGE
}
