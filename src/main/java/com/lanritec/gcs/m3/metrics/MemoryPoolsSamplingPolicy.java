package com.lanritec.gcs.m3.metrics;

public enum MemoryPoolsSamplingPolicy {
	/**
	 * Default policy when pool monitoring is not requested through the builder.
	 */
	DISABLED,
	/**
	 * Missing values are interpolated by carrying the previous sample forward 
	 * (which works best for pools that use all of the available space).
	 */
	FILL_GAPS,
	/**
	 * Sample values are published with the rest of the gauges, 
	 * but additionally with timestamps of measurement, so that missing or infrequent values can be interpolated on the server side.
	 */
	ENABLED
}
