package com.lanritec.belvarex.priv.monitor.tracer;

/**
 * State of the tracer session of a requestor, as ITracerAPI.getTracerSessionStatus reports it.
 */
public enum TracerSessionStatus {

	/** The session exists and collects events. */
	TRACING,

	/** The session exists but collects no events until it is resumed. */
	PAUSED,

	/** No tracer session exists for the requestor. */
	SESSION_DOES_NOT_EXIST
}
