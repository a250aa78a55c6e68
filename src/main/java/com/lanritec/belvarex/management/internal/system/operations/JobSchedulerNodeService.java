/*
 * Works out which cluster nodes may run a given job scheduler job. The job's node types come from
 * JobInformationProvider and are turned into node IDs through NodeClassification. Universal nodes
 * are always added, and the presence of "RunOnAllNodes" means every classified node.
 * getAnyNodeIdforJob then picks one of those nodes, preferring the current node.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.NodeClassification;
import com.lanritec.platform.executor.jobscheduler.JobInformationProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JobSchedulerNodeService {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final JobInformationProvider jobInformationProvider;
    private final JobSchedulerManagementOperationService operationService;
    private final NodeClassification nodeClassification;
    private final String currentNode;

    public JobSchedulerNodeService(JobInformationProvider jobInformationProvider,
                                   JobSchedulerManagementOperationService operationService, NodeClassification nodeClassification, String currentNodeId) {
        this.jobInformationProvider = jobInformationProvider;
        this.operationService = operationService;
        this.nodeClassification = nodeClassification;
        this.currentNode = currentNodeId;
    }

    /**
     * Never returns null: a null or empty job id, or a null type set, gives an empty set.
     */
    public Set<String> getEligibleNodeIdsForJob(String jobId) {
        if(jobId ==null || jobId.isEmpty())
        {
            return new HashSet<>();
        }
        final Set<String> nodeTypes = getAssociatedNodeTypes(jobId);
        if(nodeTypes ==null)
        {
            return new HashSet<>();
        }
        return getNodeIdsOfNodeType(nodeTypes);
    }

    public String getAnyNodeIdforJob(String jobId) {
        Set<String> listOfNodes = getEligibleNodeIdsForJob(jobId);
        if (listOfNodes.isEmpty())
            throw new SystemOperationsException("No Eligible Node found for job " + jobId);
        // Example: with eligible nodes {n1, n2} and current node n2, the result is n2. If the
        // current node is not eligible, the first element in HashSet iteration order is returned,
        // which is not predictable.
        return (listOfNodes.contains(currentNode) ? currentNode : listOfNodes.iterator().next());
    }

    private Set<String> getNodeIdsOfNodeType(Set<String> nodeTypes) {
        Set<String> nodeIds = new HashSet<>();
        // "RunOnAllNodes" overrides every other type in the set and skips the universal step,
        // returning every node known to the classification.
        if (nodeTypes.contains("RunOnAllNodes")) {
            return getNodeIdsWithNodeClassification(nodeIds,nodeClassification);
        }

        for (String nodeType : nodeTypes) {
            nodeIds.addAll(nodeClassification.getNodesOfType(nodeType));
        }
        // Universal nodes are added on top of the specific types. For example, types {A} yield the
        // nodes of type A plus all universal nodes, and duplicates collapse in the set.
        nodeIds.addAll(nodeClassification.getNodesOfType(NodeClassification.NODE_TYPE.UNIVERSAL.getName()));
        return nodeIds;
    }

    /**
     * Only the keys of the node-to-types map are collected. The given set is empty when called and
     * is filled in place.
     */
    private Set<String> getNodeIdsWithNodeClassification(Set<String> nodeIds, NodeClassification nodeClassification) {
        for (Map.Entry<String, List<String>> entry : nodeClassification.getNodesTypes().entrySet()) {
            nodeIds.add(entry.getKey());
        }
        return nodeIds;
    }

    private Set<String> getAssociatedNodeTypes(String jobId) {
        return jobInformationProvider.getAssociatedNodeTypes(jobId);
    }
}
