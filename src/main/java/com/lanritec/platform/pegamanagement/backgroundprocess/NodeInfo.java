/*
 * Value object that pairs a platform version with a normalized set of node types. The static
 * factory reads both for the current node, and the constructor rejects null inputs and normalizes
 * the types. equals and hashCode cover both fields, so two nodes with the same version and the
 * same types after normalization compare equal and can be deduplicated in sets or maps.
 */
package com.lanritec.platform.pegamanagement.backgroundprocess;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.environment.nodeclassification.NodeClassification;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

class NodeInfo {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final PlatformVersion platformVersion;
    private final Set<String> nodeTypes;

    /**
     * Copies the enabled node types into an ImmutableSet before normalizing them.
     */
    public static NodeInfo currentNodeInfo(final NodeClassification nodeClassification) {
        final PlatformVersion currentPlatformVersion = PlatformVersion.currentPlatformVersion();
        final Set<String> currentNodeTypes = ImmutableSet.copyOf(nodeClassification.getNodeTypesEnabledOnCurrentNode());
        return new NodeInfo(currentPlatformVersion, currentNodeTypes);
    }

    NodeInfo(final PlatformVersion platformVersion, final Set<String> nodeTypes) {
        this.platformVersion = Objects.requireNonNull(platformVersion);
        this.nodeTypes = parseNodeTypes(Objects.requireNonNull(nodeTypes));
    }

    /**
     * Trims and lowercases each entry. A blank entry throws with the whole source set in the
     * message, and entries that normalize alike collapse, e.g. {" Web", "web"} becomes {"web"}.
     */
    private static Set<String> parseNodeTypes(final Set<String> nodeTypes) {
        return nodeTypes.stream().map(nodeType -> {
            final String parsed = nodeType.trim().toLowerCase();
            if (StringUtils.isBlank(parsed))
                throw new InvalidServiceDescriptionException("Cannot parse node types! Source: %s", nodeTypes);
            return parsed;
        }).collect(Collectors.toSet());
    }

    public PlatformVersion getPlatformVersion() {
        return platformVersion;
    }

    public Set<String> getNodeTypes() {
        return nodeTypes;
    }

    /**
     * Compares the normalized sets, so node types that differed only in case or surrounding spaces
     * are equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final NodeInfo nodeInfo = (NodeInfo)o;

        return Objects.equals(platformVersion, nodeInfo.platformVersion) && Objects.equals(nodeTypes, nodeInfo.nodeTypes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(platformVersion, nodeTypes);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .add("platformVersion", platformVersion)
                          .add("nodeTypes", nodeTypes)
                          .toString();
    }
}
