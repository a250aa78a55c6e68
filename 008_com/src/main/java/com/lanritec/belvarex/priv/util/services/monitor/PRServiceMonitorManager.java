package com.lanritec.belvarex.priv.util.services.monitor;

/**
 * Responsible for processing PRServiceMonitorData objects for external persistence.  This interface can be implemented
 * to handle persistence or monitoring of MonitoredServiceResult data.  
 *
 */

public interface PRServiceMonitorManager
{
	/**
	 * Interface for handling PRServiceMonitorData, either saving it to an external store or
	 * purging it.
	 */
	public static String VERSION = "$Id:$"; 
	
	/**
	 * Persist data to an external repository.  
	 * 
	 * @param data
	 */
	void save(PRServiceMonitorData data);
	
	/**
	 * Purge data.  
	 */
	void purge(PurgeType purgeType, String purgeParameter);
	
}
