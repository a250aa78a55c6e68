/*
 * Declares a named check whose execute call runs it and reports the outcome as a
 * HealthCheckResponse.
 */
package com.lanritec.belvarex.management.healthmonitor;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Interface for HealthCheck 
 */
public interface HealthCheck {

	public static final String VERSION = ModuleVersion.register("$Id: HealthMonitorTask.java$");

	public abstract String getName();

	public abstract HealthCheckResponse execute();

}
