package com.lanritec.platform.pegamanagement.healthmonitor.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.internal.etier.AsyncResource;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.resadap.RAClientContainer;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthMonitorConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs health checks periodically. On the web tier it loops on its own daemon thread. On the
 * e-tier each run executes once and then re-queues itself through the RA client with a delay.
 */
public class HealthMonitorDaemon implements Runnable {
    private static final String VERSION = ModuleVersion.register("$Id: HealthMonitorDaemon.java$");
    private static final LogHelper oLog = new LogHelper(HealthMonitorDaemon.class);
    private static final String HEALTH_MONITOR_DAEMON_CLIENT_ID = "BelvaRex-HealthMonitorDaemonTask";
    // Initialized flag is set to true after successful call to initialize method
    protected volatile boolean mInitialized = false;
    // Shutdown flag is set to true after the successful call to shutdown.
    protected volatile boolean mShutdown = false;
    // Health Daemon sleep time initialized from health monitor config
    protected long mSleepTime = 15;
    protected Thread mThread = null;
    private HealthCheckExecutor mHealthTaskExecutor;
    private PRSessionProviderForModules mSessionProvider;
    private HealthMonitorConfig mConfig;

    @Inject
    public HealthMonitorDaemon(PRSessionProviderForModules aSessionProvider, HealthCheckExecutor aMonitorExecutor,
            HealthMonitorConfig aConfig) {
        mHealthTaskExecutor = aMonitorExecutor;
        mSessionProvider = aSessionProvider;
        mConfig = aConfig;
    }

    /**
     * Calling this more than once has no effect. Shutdown clears mInitialized, so the daemon can
     * be initialized again afterwards.
     */
    public void initialize() {
        if (mInitialized) {
            oLog.debug("Health monitor daemon is already initialized..skipping re-initialization");
            return;
        }

        mInitialized = true;
        // Clears a shutdown flag that a previous shutdown may have left set, so the restarted loop
        // is not skipped.
        mShutdown = false; // just in case
        initializeSleepTime();
        initializeThread();
    }

    /**
     * Initializes sleep time from health monitor configuration setting.
     */
    private void initializeSleepTime() {

        mSleepTime = mConfig.getHealthDaemonSleepTime();
        oLog.debug("Sleep time for Healtmonitr daemon is: " + mSleepTime + " seconds");
    }

    /**
     * Method to start the health thread based on the tier type
     */
    private void initializeThread() {
        if (mSessionProvider.isWebTier()) {
            startThreadInWebTier();
        } else {
            startThreadInETier();
        }
    }

    private void startThreadInETier() {
        // Queue the daemon execution through the RA client, delayed by the sleep time.
        Map params = new HashMap();
        params.put("ClientID", HEALTH_MONITOR_DAEMON_CLIENT_ID);
        // The delay is the sleep time in seconds, so the first e-tier run happens only after one
        // interval.
        params.put("ExecutionDelay", new Long(mSleepTime));

        try {
            mSessionProvider.getBatchUtils().callRAClient(AsyncResource.HEALTH_MONITOR_DAEMON, "Execute", params);

        } catch (PRException ex) {
            // A queuing failure propagates as unchecked. The container is still cleaned up in
            // finally.
            throw new PRRuntimeException(ex);
        } finally {
            cleanupRAClientContainer();
        }

        oLog.infoForced("Health monitor daemon is initialized in e-tier.");
    }

    protected void startThreadInWebTier() {
        mThread = new Thread(this);
        mThread.setDaemon(true);
        // A low-priority daemon thread, so it never keeps the JVM alive and yields to request
        // work.
        mThread.setPriority(Thread.MIN_PRIORITY + 2);
        mThread.setName(HEALTH_MONITOR_DAEMON_CLIENT_ID);
        mThread.start();
        oLog.infoForced("Health monitor daemon is initialized in web-tier.");
    }

    /**
     * Method runs the Health Tasks at regular interval of time specified by the Health Daemon Sleep Time.
     */
    @Override
    public void run() {
        // validate pre-conditions before running the Health monitor daemon
        if (!mInitialized) {
            oLog.error("Health monitor daemon is not initialized, but it is requested to run");
            return;
        }
        // An e-tier invocation that was already queued before shutdown exits here instead of
        // running.
        if (mShutdown) {
            oLog.error("Skipping running of Health monitor daemon as it is not initialized or already marked as shutdown");
            return;
        }
        boolean exitDueToEtier = false;
        // Run the Health Monitor Daemon untill it is shutdown or the node is not into running state.
        while (!mShutdown && !exitDueToEtier) {
            try {
                // Without this check, the Health Monitor Daemon will keep on running in the stopped/shuttingdown state.
                if (isNodeShuttingdown()) {
                    oLog.debug("Health monitor daemon is not submitting the health tasks and stopping as the node is not in running state");
                    // Health monitor daemon is disabled and marked has shutting down when the node is not in running state.
                    setShutdownFlags();
                    mHealthTaskExecutor.shutdown();
                    return;
                }
                // Runtime failures from a run are logged and swallowed so that one bad run does
                // not stop future runs.
                mHealthTaskExecutor.executeTasks(mConfig.getNodeTypesEnabledOnCurrentNode());
            } catch (RuntimeException e) {
                // log warning & continue
                oLog.warnForced("Execution of health tasks failed. Description: %s ", e.getMessage());
                oLog.debug("StackTrace: ", e);
            }
            oLog.info("HealthMonitorDaemon is sleeping for :" + mSleepTime + " seconds.");
            // The tier is re-checked on every iteration. Only the web tier loops; the e-tier
            // re-queues and returns, so each queued run executes the checks exactly once.
            if (mSessionProvider.isWebTier()) {
                sleepWithGracefulInterrupt();
            }
            // re-queue invocation in case of ETier and exit
            else {
                requeueETierInvocation();
                // Set even when re-queuing was skipped because of shutdown, so the loop always
                // ends on the e-tier.
                exitDueToEtier = true;
            }
        }
    }

    /**
     * Setting Initialized and Shutdown flags to false and true respectively.
     */
    private void setShutdownFlags() {
        mInitialized = false;
        mShutdown = true;
    }

    /**
     * Code to sleep the health monitor daemon for the specified time.
     */
    protected void sleepWithGracefulInterrupt() {
        try {

            // mSleepTime is in seconds, hence the conversion to milliseconds.
            Thread.sleep(mSleepTime * 1000);

        } catch (InterruptedException iEx) {
            // We likely have been interrupted because web tier is coming down
            mShutdown = true;
        }
    }

    /**
     * Method to re-queue invocation of Health monitor daemon through async threads
     */
    private void requeueETierInvocation() {
        // Skips re-queuing once shutdown has been requested, which ends the e-tier chain.
        if (!mShutdown) {
            Map params = new HashMap();
            params.put("ClientID", HEALTH_MONITOR_DAEMON_CLIENT_ID);
            params.put("ExecutionDelay", new Long(mSleepTime));
            try {
                mSessionProvider.getBatchUtils().callRAClient(AsyncResource.HEALTH_MONITOR_DAEMON, "Execute", params);

            } catch (PRException ex) {
                throw new PRRuntimeException(ex);
            } finally {
                cleanupRAClientContainer();
            }
        }
    }

    /**
     * Method to stop the Health Monitor daemon and shutdown the Health check service executor.
     */
    public void shutdown() {
        if (!mInitialized) {
            oLog.warnForced("Request was made to shutdown Health monitor daemon, it is currently not initialized");
            return;
        }

        oLog.debug("Received request to shutdown Health monitor daemon....");

        // Flags are set before the interrupt, so a thread that wakes up sees shutdown and exits.
        setShutdownFlags();
        mHealthTaskExecutor.shutdown();
        if (mThread != null) {
            mThread.interrupt();
        }
        oLog.infoForced("Shutting down Health monitor daemon....");
    }

    private void cleanupRAClientContainer() {
        // Cleanup failures are only logged, so they do not hide the original exception or result.
        try {
            RAClientContainer.cleanup();
        }

        catch (Exception ex) {
            oLog.error("Error cleaning up RAClient in HealthMonitorDaemon", ex);
        }
    }

    private boolean isNodeShuttingdown() {
        IPRNode node = mSessionProvider.getNodeSingleton();
        // A missing node singleton counts as shutting down.
        return node == null || PegaNode.RunState.shuttingDown.equals(node.getRunState()) || PegaNode.RunState.stopped.equals(node.getRunState());
    }
}
