/*
 * Abstract factory for VBD engine managers: subclasses implement create, and the public helpers
 * supply the parts it can combine. Config helpers read settings through
 * getPRConfigOrDynamicSystemSetting into Properties-backed configs. Engine helpers build a
 * remote-execution engine over the cluster topology, a stream engine that wraps another engine, or
 * a Hazelcast-backed service engine. Manager helpers pair an engine with its config and metrics
 * and a newly made service activity. A stream engine takes a base engine as input, so the base
 * engine has to exist first. Each manager gets its own activity, so managers never share pending
 * counts or shutdown state.
 */
package com.lanritec.decision.vbd.node;

import com.codahale.metrics.MetricRegistry;
import com.google.common.annotations.VisibleForTesting;
import com.lanritec.decision.vbd.client.engine.remoteexecution.DefaultClientClusterExecutor;
import com.lanritec.decision.vbd.client.engine.remoteexecution.RemoteExecutionVBDEngine;
import com.lanritec.decision.vbd.client.engine.remoteexecution.RemoteExecutionVBDEngineConfig;
import com.lanritec.decision.vbd.client.engine.remoteexecution.RemoteExecutionVBDEngineConfigImpl;
import com.lanritec.decision.vbd.client.engine.remoteexecution.RemoteExecutionVBDEngineManager;
import com.lanritec.decision.vbd.hazelcast.HazelcastManager;
import com.lanritec.decision.vbd.hazelcast.client.request.HazelcastClientRequestFactory;
import com.lanritec.decision.vbd.hazelcast.collection.DistributedHazelcastServiceEngine;
import com.lanritec.decision.vbd.node.impl.PRPCVBDServiceActivity;
import com.lanritec.decision.vbd.prpcconfig.impl.PRPCConfigImpl;
import com.lanritec.decision.vbd.service.engine.VBDEngine;
import com.lanritec.decision.vbd.service.engine.VBDEngineManager;
import com.lanritec.decision.vbd.service.engine.VBDServiceActivity;
import com.lanritec.decision.vbd.service.engine.stream.StreamVBDEngine;
import com.lanritec.decision.vbd.service.engine.stream.StreamVBDEngineConfig;
import com.lanritec.decision.vbd.service.engine.stream.StreamVBDEngineConfigImpl;
import com.lanritec.decision.vbd.service.engine.stream.StreamVBDEngineManager;
import com.lanritec.decision.vbd.service.impl.PRPCModuleHelperImpl;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Properties;

/**
 * Builder for engine provider installers. Hides creation details
 * of various similar components
 * 
 * Provides various builders for VBD objects that need composition
 *
 */
public abstract class VBDEngineManagerFactory {

    protected static final String FALSE = "false";

    protected static final String TRUE = "true";

    protected static final String MODE_STREAM = "STREAM";

    protected static final String MODE_PLATFORM_REMOTE_EXECUTION = "PLATFORM_REMOTE_EXECUTION";

    /**
     * Implemented by subclasses; the helpers below supply the configs, engines and managers that
     * it can combine.
     */
    public abstract VBDEngineManager create(VBDSettingsProvider settingsProvider, VBDTopology info);


    @VisibleForTesting
    public RemoteExecutionVBDEngineConfig createRemoteExecutionConfig(VBDSettingsProvider settingsProvider) {
        // Each value goes through getPRConfigOrDynamicSystemSetting, so prconfig wins, then a
        // database dynamic setting, then the literal default; e.g. with neither source setting
        // vbd/routingStrategy, routing-strategy becomes RoundRobin and remote-execution-timeout
        // becomes 10000.
        Properties remoteExecutionClientProps = new Properties();
        remoteExecutionClientProps.setProperty("metrics-csv-dir", settingsProvider.getPRConfigOrDynamicSystemSetting("vbd/metricsCsvDir", ""));
        remoteExecutionClientProps.setProperty("routing-strategy", settingsProvider.getPRConfigOrDynamicSystemSetting("vbd/routingStrategy", "RoundRobin"));
        remoteExecutionClientProps.setProperty("remote-execution-timeout", settingsProvider.getPRConfigOrDynamicSystemSetting("vbd/remoteExecutionTimeout", "10000"));
        return new RemoteExecutionVBDEngineConfigImpl(remoteExecutionClientProps);
    }


    @VisibleForTesting
    public RemoteExecutionVBDEngine createRemoteExecutionEngine(RemoteExecutionVBDEngineConfig engineConfig, VBDTopology vbdTopology, MetricRegistry metricRegistry) {
        // Each call builds a new cluster executor over the given topology and config, plus a new
        // request factory and PRPCConfigImpl; only the metric registry comes from the caller.
        return RemoteExecutionVBDEngine.RemoteExecutionClientEngineBuilder
                .newBuilder()
                .withClientClusterExecutor(new DefaultClientClusterExecutor(vbdTopology, engineConfig))
                .withClientRequestFactory(new HazelcastClientRequestFactory())
                .withConfig(new PRPCConfigImpl())
                .withMetricRegistry(metricRegistry)
                .build();
    }


    @VisibleForTesting
    public VBDEngineManager createRemoteExecutionManager(RemoteExecutionVBDEngineConfig remoteExecutionClientConfig, VBDEngine remoteExceptionClientEngine, MetricRegistry metricRegistry, VBDSettingsProvider settingsProvider) {
        // A new service activity is created for each manager, so its pending count, delay and
        // shutdown flag belong to that manager alone.
        return new RemoteExecutionVBDEngineManager(remoteExceptionClientEngine, createServiceActivity(settingsProvider), remoteExecutionClientConfig, metricRegistry);
    }


    @VisibleForTesting
    public StreamVBDEngineConfig createStreamConfig(VBDSettingsProvider settingsProvider) {
        Properties streamClientProps = new Properties();
        // metrics-csv-dir reads the same vbd/metricsCsvDir key as the remote execution config, so
        // one setting covers both; unset, stream-name is vbd, batching is true and the publish
        // timeout is 20000 millis.
        streamClientProps.setProperty("metrics-csv-dir", settingsProvider.getPRConfigOrDynamicSystemSetting("vbd/metricsCsvDir", ""));
        streamClientProps.setProperty("stream-name", settingsProvider.getPRConfigOrDynamicSystemSetting("vbd/streamName", "vbd"));
        streamClientProps.setProperty("stream-batch-as-single-message", settingsProvider.getPRConfigOrDynamicSystemSetting("vbd/streamBatchAsSingleMessage", "true"));
        streamClientProps.setProperty("stream-publish-timeout-millis", settingsProvider.getPRConfigOrDynamicSystemSetting("vbd/streamPublishTimeoutMillis", "20000"));
        return new StreamVBDEngineConfigImpl(streamClientProps);
    }


    @VisibleForTesting
    public StreamVBDEngine createStreamEngine(StreamVBDEngineConfig streamVBDEngineConfig, VBDEngine baseEngine, MetricRegistry metricRegistry) {
        // Wraps baseEngine as the delegate and takes the stream API from the module helper
        // singleton at build time.
        return StreamVBDEngine.StreamClientEngineBuilder
                .newBuilder()
                .withVbdEngineDelegate(baseEngine)
                .withClientConfig(streamVBDEngineConfig)
                .withMetricRegistry(metricRegistry)
                .withStreamApi(PRPCModuleHelperImpl.get().getStreamAPI())
                .build();
    }


    @VisibleForTesting
    public VBDEngineManager createStreamManager(VBDEngine streamVBDEngine, VBDSettingsProvider settingsProvider, StreamVBDEngineConfig streamVBDEngineConfig, MetricRegistry metricRegistry) {
        // Like the remote execution manager, this one gets its own freshly made service activity.
        return new StreamVBDEngineManager(streamVBDEngine, createServiceActivity(settingsProvider), streamVBDEngineConfig, metricRegistry);
    }


    @VisibleForTesting
    public VBDEngine createHazelcastEngine() {
        return new DistributedHazelcastServiceEngine();
    }


    @VisibleForTesting
    public VBDEngineManager createHazelcastEngineManager(VBDEngine streamVBDEngine, VBDSettingsProvider settingsProvider, Properties hazelcastProperties, Properties serviceProperties) {
        try {
            // The connection manager lookup can throw DatabaseException; it is rethrown as an
            // unchecked PRRuntimeException, so callers need not declare it.
            return new HazelcastManager(streamVBDEngine, PRPCModuleHelperImpl.get().getDataProvider().getConnectionManager(), new PRPCConfigImpl(), hazelcastProperties,
                    serviceProperties, createServiceActivity(settingsProvider));
        } catch (DatabaseException e) {
            throw new PRRuntimeException(e);
        }
    }


    /**
     * Test purposes - if activities against this service needs to be delayed
     *
     * @return PRPCVBDServiceActivity
     */
    protected static VBDServiceActivity createServiceActivity(VBDSettingsProvider settingsProvider) {
        // A non-numeric value throws NumberFormatException. The default 0 means no pause; e.g.
        // "250" makes every activityStart on the returned activity sleep 250 ms before it returns.
        int testServiceActivityDelay = Integer.parseInt(settingsProvider.getPRConfigOrDynamicSystemSetting("vbd/test/serviceActivityDelay", "0"));
        PRPCVBDServiceActivity activity = new PRPCVBDServiceActivity();
        activity.setActivityDelay(testServiceActivityDelay);
        return activity;
    }

}
