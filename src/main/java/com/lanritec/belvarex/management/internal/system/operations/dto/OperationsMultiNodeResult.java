/*
 * Collects per-node outcomes as they arrive; addSuccess and addFailure each take the node out of
 * the other map before adding it. Both maps are LinkedHashMaps, so iteration follows first
 * insertion, and a node re-added to the same map keeps its original place.
 */
package com.lanritec.belvarex.management.internal.system.operations.dto;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Result of an operation run on every node of the cluster: what each node that succeeded
 * returned, and the message of each node that failed, by node id. A node stands in one of the
 * two maps only; a later entry for the same node replaces the earlier one.
 */
public class OperationsMultiNodeResult implements Serializable
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final long serialVersionUID = 1L;

    private final Map<String, Serializable> successes = new LinkedHashMap<String, Serializable>();
    private final Map<String, String> failures = new LinkedHashMap<String, String>();

    public void addSuccess(String aNodeId, Serializable aResult)
    {
        // Example: addFailure("n1", "x") followed by addSuccess("n1", r) leaves n1 only in
        // successes, and hasFailures is false if no other node failed.
        failures.remove(aNodeId);
        successes.put(aNodeId, aResult);
    }

    public void addFailure(String aNodeId, String aMessage)
    {
        successes.remove(aNodeId);
        failures.put(aNodeId, aMessage);
    }

    /**
     * The results of the nodes that succeeded, by node id, in the order they came in.
     */
    public Map<String, Serializable> getSuccesses()
    {
        return successes;
    }

    /**
     * The messages of the nodes that failed, by node id, in the order they came in.
     */
    public Map<String, String> getFailures()
    {
        return failures;
    }

    /**
     * True as soon as any one node is in failures, even if every other node succeeded.
     */
    public boolean hasFailures()
    {
        return !failures.isEmpty();
    }
}
