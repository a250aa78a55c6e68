/*
 * Builds a node's distributed VBD service from the topology and settings held by the DSM service
 * passed in. bootstrap chooses a client or server engine manager and wraps that manager's engine
 * in the service. shutdown stops the manager, marks the service as not running and then drops the
 * service reference. getDiagnostics reads from the manager, so it needs bootstrap to have run
 * first.
 */
package com.lanritec.decision.vbd.node;

import com.lanritec.decision.vbd.service.VBDService;
import com.lanritec.decision.vbd.service.diagnostics.VBDDiagnostics;
import com.lanritec.decision.vbd.service.engine.VBDEngineManager;
import com.lanritec.decision.vbd.service.impl.VBDServiceImpl;

/**
 * VBDBootstrap bootstraps the VBDService based on the Member role (client or server)
 */
public class VBDBootstrap {

    private VBDService distributedService;
    private VBDEngineManager engineManager;
    private final VBDDSMService vbdDsmService;

    VBDBootstrap(VBDDSMService vbdDsmService) {
        this.vbdDsmService = vbdDsmService;
    }

    public void bootstrap(boolean clientMode) {
        VBDTopology topology = vbdDsmService.getVBDTopology();
        VBDSettingsProvider settingsProvider = vbdDsmService.getVBDSettingsProvider();
        // Both factories take the same settings and topology, and only the flag decides which one
        // builds the manager.
        engineManager = clientMode ? VBDClientEngineManagerFactory.createManager(settingsProvider, topology) :
            VBDServerEngineManagerFactory.createManager(settingsProvider, topology);
        distributedService = new VBDServiceImpl(engineManager.getEngine());
    }

    public void shutdown() {
        if (engineManager != null) {
            engineManager.shutdown();
        }
        if (distributedService != null) {
            ((VBDServiceImpl) distributedService).setRunning(false);
        }
        // The reference is cleared only after the running flag is off, so later
        // getDistributedService calls return null; engineManager is kept.
        distributedService = null;
    }

    VBDEngineManager getEngineManager() {
        return engineManager;
    }

    VBDService getDistributedService() {
        return distributedService;
    }

    VBDDiagnostics getDiagnostics() {
        return engineManager.getDiagnostics();
    }
}
