/*
 * Decides whether the current node has the lowest platform version among the nodes that share at
 * least one node type with it.
 */
package com.lanritec.platform.pegamanagement.backgroundprocess;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Comparator;
import java.util.List;

final class TopologyUtils {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private TopologyUtils() {
    }

    public static boolean hasCurrentNodeTheOldestVersionInTier(
            List<NodeInfo> topology,
            NodeInfo currentNode
    ) {
        // Example: for a current node at 8.7 with types {web} and a topology of 8.7 {web}, 8.6
        // {batch} and 8.8 {web}, the minimum among matching nodes is 8.7, so the result is true.
        // If no node matches, the result is false, and nodes tied at the minimum all get true.
        return topology.stream()
                .filter(nodeInfo -> haveCommonNodeTypes(nodeInfo, currentNode))
                .map(NodeInfo::getPlatformVersion)
                .min(Comparator.naturalOrder())
                .map(currentNode.getPlatformVersion()::equals)
                .orElse(false);
    }

    private static boolean haveCommonNodeTypes(NodeInfo first, NodeInfo second) {
        return first.getNodeTypes().stream()
                .anyMatch(second.getNodeTypes()::contains);
    }
}
