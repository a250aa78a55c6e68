/*
 * Contract for owning an engine's lifecycle: it exposes the engine, shuts it down, reports
 * shutdown, and offers pulse, health checks and diagnostics.
 */
package com.lanritec.decision.vbd.service.engine;

import com.lanritec.decision.vbd.service.diagnostics.VBDDiagnostics;
import com.lanritec.belvarex.management.healthmonitor.HealthCheck;

import java.util.List;

public interface VBDEngineManager {

    VBDEngine getEngine();

    void shutdown();

    boolean isShutdown();

    void pulse();

    List<HealthCheck> getEngineManagerHealthChecks();

    VBDDiagnostics getDiagnostics();

}
