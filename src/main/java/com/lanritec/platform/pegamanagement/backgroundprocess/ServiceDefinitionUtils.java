/*
 * Converts service registry entries into NodeInfo by reading the version field and the node-types
 * metadata. Each missing or unreadable piece is reported as an empty Optional, or, in
 * mapToNodeInfo, as an InvalidServiceDescriptionException.
 */
package com.lanritec.platform.pegamanagement.backgroundprocess;

import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.serviceregistry.ServiceDefinition;

import java.util.Optional;
import java.util.Set;

final class ServiceDefinitionUtils {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private ServiceDefinitionUtils() {

    }

    public static Optional<PlatformVersion> extractPlatformVersion(ServiceDefinition serviceDefinition) {
        // An unparseable version makes parse return null, which Optional.map turns into an empty
        // result.
        return serviceDefinition.getVersion().map(PlatformVersion::parse);
    }

    public static Optional<Set<String>> extractNodeTypes(ServiceDefinition serviceDefinition) {
        String joinedNodeTypes = serviceDefinition.getMeta().get("node-types");
        if (StringUtils.isBlank(joinedNodeTypes)) {
            return Optional.empty();
        }
        if (joinedNodeTypes.startsWith("[") && joinedNodeTypes.endsWith("]")) {
            joinedNodeTypes = joinedNodeTypes.substring(1, joinedNodeTypes.length() - 1);
        }
        // Parts are not trimmed, so "[web, batch]" yields "web" and " batch"; duplicates collapse
        // in the set.
        Set<String> nodeTypes = ImmutableSet.copyOf(joinedNodeTypes.split(","));
        // Splitting "[,]" after stripping gives no parts and ends here as empty, while "[]" gives
        // one empty string and is returned as a one-element set.
        if (nodeTypes.isEmpty()) {
            return Optional.empty();
        } else {
            return Optional.of(nodeTypes);
        }
    }

    public static NodeInfo mapToNodeInfo(ServiceDefinition serviceDefinition) throws InvalidServiceDescriptionException {
        PlatformVersion platformVersion = extractPlatformVersion(serviceDefinition).orElseThrow(() ->
                new InvalidServiceDescriptionException("Cannot parse platform version! Service definition: %s", serviceDefinition)
        );
        Set<String> nodeTypes = extractNodeTypes(serviceDefinition).orElseThrow(() ->
                new InvalidServiceDescriptionException("Cannot parse node types! Service definition: %s", serviceDefinition)
        );
        return new NodeInfo(platformVersion, nodeTypes);
    }
}
