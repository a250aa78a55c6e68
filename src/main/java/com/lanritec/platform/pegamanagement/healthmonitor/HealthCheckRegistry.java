package com.lanritec.platform.pegamanagement.healthmonitor;

import com.lanritec.belvarex.management.healthmonitor.HealthCheck;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collection;
import java.util.List;

public interface HealthCheckRegistry
{
    /**
     * Registering the version string with ModuleVersion happens when the interface is initialised,
     * so the constant holds the registered value rather than the raw string.
     */
    public static final String VERSION = ModuleVersion.register("$Id:$");
    
    /**
     * Reserved node-type key: checks stored under it apply to every node type. The executor always
     * adds it to the node types it queries, and the registry seeds it with the default check.
     */
    public static final String ALL_NODE_TYPES = "AllNodeTypes";

    /**
     * This method will register a given Monitorcheck for all the node types
     * mentioned.
     * 
     * @param aNodeTypes
     *            the node types to be associated with the Monitorcheck
     *            registered
     * @param aMonitor
     *            Monitorcheck to be registered
     */
    public void register( List<String> aNodeTypes, HealthCheck aMonitor );

    /**
     * Given a monitor and node types , this API will remove the node type from
     * the list of node types mapped to monitor.
     * 
     * @param aNodeTypes
     *            node types to be removed from the node type associated by this
     *            monitor
     * @param aMonitor
     *            monitorcheck to be de registered
     */
    public void deRegister( List<String> aNodeTypes, HealthCheck aMonitor );

    /**
     * Removes the given monitor check associated with all the node types.
     * 
     * @param aMonitor
     *            the specific monitorcheck to be removed
     */
    void deRegister( HealthCheck aMonitor );

    /**
     * Gets the list of validated and filtered monitor checks for the given node
     * type
     * 
     * @param aNodeType
     *            the node type
     * @return Checks all the monitor checks with the given node type and filter
     *         out the monitor checks configured to be ignored from program
     *         parameter
     */
    public List<HealthCheck> getHealthMointors( String aNodeType );

    /**
     * Gets the unique monitor checks for the given node types.When 2 or more
     * node types has the same health checks , one is displayed as an output
     * 
     * @param aNodeTypes
     *            list of node types
     * @return the unique monitor checks associated with the given node types
     */
    Collection<HealthCheck> getUniqueMonintorsForGivenNodeTypes( List<String> aNodeTypes );

}
