package com.lanritec.decision.vbd.node;

import com.codahale.metrics.MetricRegistry;
import com.lanritec.decision.vbd.client.engine.remoteexecution.RemoteExecutionVBDEngine;
import com.lanritec.decision.vbd.client.engine.remoteexecution.RemoteExecutionVBDEngineConfig;
import com.lanritec.decision.vbd.service.engine.VBDEngineManager;
import com.lanritec.decision.vbd.service.engine.configuration.impl.ConfigurationEnvironmentInfo;
import com.lanritec.decision.vbd.service.engine.stream.StreamVBDEngine;
import com.lanritec.decision.vbd.service.engine.stream.StreamVBDEngineConfig;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VBDClientEngineManagerFactory is a concrete implementation of VBDEngineManagerFactory.
 * It provides the VBDEngineManager used by the VBD client.
 */
public class VBDClientEngineManagerFactory extends VBDEngineManagerFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(VBDClientEngineManagerFactory.class);

    public static VBDEngineManager createManager(VBDSettingsProvider settingsProvider, VBDTopology vbdTopology) {
        return new VBDClientEngineManagerFactory().create(settingsProvider, vbdTopology);
    }

    /**
     * Return the VBDEngineManager that is initialized based on the settings. The engine depends on the client mode.
     * For PLATFORM_REMOTE_EXECUTION mode, it is the remote execution engine.
     * For any other mode (STREAM by default), it is a stream engine backed by the remote execution engine.
     */
    @Override
    public VBDEngineManager create(VBDSettingsProvider settingsProvider, VBDTopology vbdTopology) {
        Map<String, Object> environmentInfo = new HashMap<>();
        // Read before any engine is built so ConfigurationEnvironmentInfo holds KEY_BYTE_RANGE
        // when the engines start; the setting defaults to "1", and a non-numeric value makes
        // parseInt throw NumberFormatException.
        environmentInfo.put("KEY_BYTE_RANGE", Integer.parseInt(settingsProvider.getPRConfigOrDynamicSystemSetting("vbd/partitionKeyByteRange", "1")));
        ConfigurationEnvironmentInfo.init(environmentInfo);


        // Only the exact string "PLATFORM_REMOTE_EXECUTION" selects the remote execution branch;
        // any other value, including a misspelling or different case, falls through to stream
        // mode.
        String clientEngineMode = settingsProvider.getPRConfigOrDynamicSystemSetting("vbd/clientEngineMode", "STREAM");
        // One registry per call, shared by every engine and manager created below so their metrics
        // are kept together.
        MetricRegistry metricRegistry = new MetricRegistry();
        LOGGER.info("Bootstrapping VBD client in '{}' mode", clientEngineMode);
        if ("PLATFORM_REMOTE_EXECUTION".equals(clientEngineMode)) {
            RemoteExecutionVBDEngineConfig remoteExecutionEngineConfig = createRemoteExecutionConfig(settingsProvider);
            RemoteExecutionVBDEngine remoteExecutionEngine = createRemoteExecutionEngine(remoteExecutionEngineConfig, vbdTopology, metricRegistry);
            return createRemoteExecutionManager(remoteExecutionEngineConfig, remoteExecutionEngine, metricRegistry, settingsProvider);
        } else {
            // The stream engine sends its work through a remote execution engine, so that engine
            // is always built first, even in stream mode.
            RemoteExecutionVBDEngineConfig remoteExecutionEngineConfig = createRemoteExecutionConfig(settingsProvider);
            RemoteExecutionVBDEngine remoteExecutionEngine = createRemoteExecutionEngine(remoteExecutionEngineConfig, vbdTopology, metricRegistry);
            StreamVBDEngineConfig streamEngineConfig = createStreamConfig(settingsProvider);
            StreamVBDEngine streamVBDEngine = createStreamEngine(streamEngineConfig, remoteExecutionEngine, metricRegistry);
            return createStreamManager(streamVBDEngine, settingsProvider, streamEngineConfig, metricRegistry);
        }
    }
}
