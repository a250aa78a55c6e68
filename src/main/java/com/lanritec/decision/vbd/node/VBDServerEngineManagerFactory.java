/*
 * Builds a server node's engine manager in a fixed order. First it publishes the partition key
 * byte range to the environment info. Then it fills the Hazelcast properties for port, port
 * auto-increment and member list, and finally it hands them to the engine-manager factory method
 * of the superclass. Every member entry pairs a topology node's address with this node's own
 * cluster port, so all nodes are reached on the same port.
 */
package com.lanritec.decision.vbd.node;

import com.lanritec.decision.vbd.hazelcast.HazelcastManager;
import com.lanritec.decision.vbd.service.engine.VBDEngineManager;
import com.lanritec.decision.vbd.service.engine.configuration.impl.ConfigurationEnvironmentInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VBDServerEngineManagerFactory is a concrete implementation of VBDEngineManagerFactory.
 * It provides the VBDEngineManager of a VBD server node: the node's store engine on a Hazelcast
 * member that joins the other VBD nodes of the topology on the cluster port.
 */
public class VBDServerEngineManagerFactory extends VBDEngineManagerFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(VBDServerEngineManagerFactory.class);

    /**
     * Static convenience method that creates a new, throwaway factory on each call.
     */
    public static VBDEngineManager createManager(VBDSettingsProvider settingsProvider, VBDTopology vbdTopology) {
        return new VBDServerEngineManagerFactory().create(settingsProvider, vbdTopology);
    }

    @Override
    public VBDEngineManager create(VBDSettingsProvider settingsProvider, VBDTopology vbdTopology) {
        Map<String, Object> environmentInfo = new HashMap<>();
        // The setting is read as text, with "1" as the default, and parsed before anything else is
        // set up; a non-numeric value throws NumberFormatException here.
        environmentInfo.put("KEY_BYTE_RANGE", Integer.parseInt(settingsProvider.getPRConfigOrDynamicSystemSetting("vbd/partitionKeyByteRange", "1")));
        ConfigurationEnvironmentInfo.init(environmentInfo);

        int port = settingsProvider.getClusterPort();
        Properties hazelcastProperties = new Properties();
        hazelcastProperties.setProperty(HazelcastManager.PORT, String.valueOf(port));
        hazelcastProperties.setProperty(HazelcastManager.PORT_AUTO_INCREMENT, String.valueOf(settingsProvider.isClusterPortAutoincrement()));
        // Nodes with a null or empty address are dropped; for example, addresses a and b with port
        // 7000 become "a:7000,b:7000", and a topology with no usable address gives an empty
        // string.
        hazelcastProperties.setProperty(HazelcastManager.MEMBERS, vbdTopology.getVBDNodes().stream()
                .map(VBDNodeInfo::getAddress)
                .filter(address -> address != null && !address.isEmpty())
                .map(address -> address + ":" + port)
                .collect(Collectors.joining(",")));
        hazelcastProperties.setProperty("hazelcast.logging.type", "slf4j");

        Properties serviceProperties = new Properties();
        LOGGER.info("Bootstrapping VBD server on cluster port {}", port);
        // The service properties are passed empty; only the Hazelcast properties carry settings.
        return createHazelcastEngineManager(createHazelcastEngine(), settingsProvider, hazelcastProperties, serviceProperties);
    }
}
