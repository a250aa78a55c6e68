package com.lanritec.platform.pegamanagement.healthmonitor;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Model to store the aggregate health state of the system. The aggregate health is based off of all the <b>non-ignored</b>
 * individual health monitor checks
 * 
 */
public class HealthStatus
{
	private static final String VERSION = ModuleVersion.register( "$Id: HealthStatus.java$" );
	
	/**
	 * UNKNOWN is what the aggregator reports while no health status is available.
	 */
	public enum State { HEALTHY, UNHEALTHY, UNKNOWN }

	/**
	 * Both fields are set only in the constructor and have no setters, so an instance never
	 * changes after it is built.
	 */
	private State state;
	/**
	 * Stored exactly as given. It may be null, in which case toString prints "null".
	 */
	private String statusJSON;
	
	/**
	 * 
	 * @param aState	The state of the system: healthy, unhealthy or unknown
	 * @param aJSON			The JSON representation of all the status messages of the monitor checks
	 */
	public HealthStatus(State aState, String aJSON)
	{
		this.state = aState;
		this.statusJSON = aJSON;
	}

	public State getState()
	{
		return this.state;
	}
	
	public String getStatusJSON()
	{
		return this.statusJSON;
	}

    @Override
    public String toString() {
        return "HealthStatus [state=" + state + ", statusJSON=" + statusJSON + "]";
    }
}
