package com.lanritec.platform.physicaldatalayer.internal.cloud;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Base class for an external timer
 *
 */
public abstract class AbstractExternalTimer {

	/**
	 * Registered at class load; subclasses only implement the start and stop pair.
	 */
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Starts timer
	 */
	public abstract void startTimer();
	
	/**
	 * Stops timer 
	 */
	public abstract void stopTimer();

}
