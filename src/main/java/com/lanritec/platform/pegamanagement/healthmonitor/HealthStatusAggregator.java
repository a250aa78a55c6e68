package com.lanritec.platform.pegamanagement.healthmonitor;

import com.lanritec.belvarex.management.healthmonitor.HealthCheckResponse;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Service to collect all the monitor responses and calculate aggregate system health
 * 
 */
public interface HealthStatusAggregator
{
	/**
	 * Registered under a different file name than this interface's own.
	 */
	public static final String VERSION = ModuleVersion.register( "$Id: HealthStatusService.java$" );
	
	/**
	 * Return the current aggregate status of this system based off of all the health monitor checks
	 * @return
	 */
	boolean isHealthy();
	
	/**
	 * Returns the current system health status. If there is no health status available this will return UNKNOWN
	 * @return
	 */
	HealthStatus getHealthStatus();
	
	/**
	 * Records the status of a monitor check
	 * @param aResponse
	 */
	void recordStatus( HealthCheckResponse aResponse );

	/**
	 * Records the status of a monitor check
	 * @param aResponse
	 * @param isForce force switch is used to bypass the enabled checks and perform implicit operation on the given responses.
	 */
	void recordStatus( HealthCheckResponse aResponse, boolean isForce);

    /**
     * Drops the recorded response for the named check. The registry calls this on deregistration
     * and for every disabled check name.
     */
    void removeMonitorResponse(String aMonitorCheckName);
}
