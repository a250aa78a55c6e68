/*
 * Lets a background-process controller start, stop and query the agents subsystem. start and stop
 * switch processing through the bridge, then walk its agents iterator, enabling and starting or
 * disabling and cancelling each AgentsForRuleset; stop then waits until the bridge reports no
 * running agents. Each call moves the shared status through STARTING or STOPPING to STARTED or
 * STOPPED, or to FAILED with the exception message, and returns it.
 */
package com.lanritec.belvarex.session.internal.async;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.pegamanagement.backgroundprocess.BackgroundProcessEventListener;
import com.lanritec.platform.pegamanagement.backgroundprocess.BackgroundProcessStatus;

import java.util.Iterator;

/**
 * Event Listener for Agents
 *
 */
class AgentBackgroundProcessEventListener implements BackgroundProcessEventListener {

    private static final String VERSION = "$Id$";

    /**
     * Volatile so status() from another thread sees each transition, including STARTING and
     * STOPPING, without locking.
     */
    private volatile BackgroundProcessStatus status;
    private final AgentsBridgeForBackgroundProcessController bridge;

    AgentBackgroundProcessEventListener(boolean processingEnabledDuringStartup, AgentsBridgeForBackgroundProcessController bridge) {
        this.bridge = bridge;
        // Only records the startup flag; no agent is touched until start or stop is called.
        status = processingEnabledDuringStartup?
                new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.STARTED,"set during server startup"):
                new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.STOPPED, "set during server startup");

    }

    @Override
    public String getBackGroundProcessName() {
        return "Agents";
    }

    @Override
    public BackgroundProcessStatus start() {
        status  = new BackgroundProcessStatus( BackgroundProcessStatus.STATUS.STARTING);
        try {
            // Processing is switched on in the bridge before any agent in the loop is started.
            bridge.enableProcessing();
            Iterator<AgentsForRuleset> iterator = bridge.getAgentsIterator();
            while(iterator.hasNext()) {
                AgentsForRuleset agentsForRuleset = iterator.next();
                agentsForRuleset.setAreAgentsDisabledExceptStartupOnes(false);
                agentsForRuleset.start();
            }
            // Reached only if no start call threw; an exception jumps to FAILED and leaves later
            // agents unstarted.
            status  = new BackgroundProcessStatus( BackgroundProcessStatus.STATUS.STARTED);
        } catch (Exception ex) {
            AgentBackgroundProcessEventListener.oLog.error("Caught exception while trying to start agents", ex);
            status  = new BackgroundProcessStatus( BackgroundProcessStatus.STATUS.FAILED, ex.getMessage());
        }
        return status;
    }

    @Override
    public BackgroundProcessStatus stop() {
        status  = new BackgroundProcessStatus( BackgroundProcessStatus.STATUS.STOPPING);
        try {
            // Mirror of start: processing is stopped first, then each agent is disabled except
            // startup ones and cancelled with false.
            bridge.stopProcessing();
            Iterator<AgentsForRuleset> iterator = bridge.getAgentsIterator();
            while (iterator.hasNext()) {
                AgentsForRuleset agentsForRuleset = iterator.next();
                agentsForRuleset.setAreAgentsDisabledExceptStartupOnes(true);
                agentsForRuleset.cancel(false);
            }
            // Polls once a second with no upper bound, so stop blocks until the running count
            // reaches zero.
            while (bridge.getCountOfCurrentlyRunningAgents() != 0) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Agent.oLog.error("Interrupted while waiting for cancellation  of agents", e);
                    // Caught by the outer catch below, so an interrupt while waiting ends as
                    // FAILED with this message instead of propagating.
                    throw new PRRuntimeException("All agents are not completed", e);

                }
            }
            status = new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.STOPPED);

        } catch (Exception ex){
            AgentBackgroundProcessEventListener.oLog.error("Caught exception while trying to stop agents", ex);
            status  = new BackgroundProcessStatus( BackgroundProcessStatus.STATUS.FAILED, ex.getMessage());

        }
        return status;
    }

    @Override
    public BackgroundProcessStatus status() {
        return status;
    }

    /**
     * Declared after the methods but still initialized at class load, before any of them can run.
     */
    public static final LogHelper oLog = new LogHelper(AgentBackgroundProcessEventListener.class);
}
