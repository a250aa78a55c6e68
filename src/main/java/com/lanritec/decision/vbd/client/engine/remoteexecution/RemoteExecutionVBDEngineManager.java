/*
 * Builds the client-side engine manager; all lifecycle and metrics work is inherited from
 * AbstractVBDEngineManager.
 */
package com.lanritec.decision.vbd.client.engine.remoteexecution;

import com.codahale.metrics.MetricRegistry;
import com.lanritec.decision.vbd.service.engine.AbstractVBDEngineManager;
import com.lanritec.decision.vbd.service.engine.VBDEngine;
import com.lanritec.decision.vbd.service.engine.VBDServiceActivity;

/**
 * Manager of the VBD client engine that runs each operation on a server node by remote execution;
 * its config must be a RemoteExecutionVBDEngineConfig.
 */
public class RemoteExecutionVBDEngineManager extends AbstractVBDEngineManager {

    /**
     * The clientConfig parameter type makes the compiler enforce the
     * RemoteExecutionVBDEngineConfig requirement before the config reaches the generic superclass.
     */
    public RemoteExecutionVBDEngineManager(VBDEngine engine,
            VBDServiceActivity serviceActivity,
            RemoteExecutionVBDEngineConfig clientConfig, MetricRegistry metricRegistry) {
        super(engine, serviceActivity, clientConfig, metricRegistry);
    }
}
