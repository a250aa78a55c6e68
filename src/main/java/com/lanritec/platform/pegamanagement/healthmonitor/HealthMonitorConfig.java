package com.lanritec.platform.pegamanagement.healthmonitor;

import java.util.List;

/**
 * Supplies the thread-pool bounds, timing intervals, disabled-check list and node identity used by
 * the health monitor.
 */
public interface HealthMonitorConfig {
    String VERSION = "$Id:$";
    
	int getMinParallelThreads();

	int getMaxParallelThreads();

	/**
	 * The result becomes the executor's core pool size for a run with the given number of checks.
	 */
	int getHealthCheckParallelThreads(int aNumberOfChecks);

	int getHealthDaemonSleepTime();
	
    /**
     * In milliseconds. The executor sleeps this long before reading results, and any check not
     * finished by then is recorded as a failure.
     */
    int getHealthCheckTimeoutInterval();

	int getHealthStatusExpiryInterval();

    /**
     * Checks for the program parameter specifying the list of comma separated monitor checks 
     * that are to be skipped from the health monitor invocation flow.
     * 
     * @return list of monitor checks or empty list based if present or not
     */
	List<String> getHealthMonitorChecksToBeDisabled();
	
	/**
     * Gets node id configuration set by user
     * 
     * @return Node id
     */
	String getNodeId();

    /**
     * Retrieves the list node types that are enabled on the current node 
     * 
     * @return list of node types
     */
    List<String> getNodeTypesEnabledOnCurrentNode();

}
