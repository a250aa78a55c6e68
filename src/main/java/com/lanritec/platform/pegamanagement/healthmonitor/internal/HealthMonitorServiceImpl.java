package com.lanritec.platform.pegamanagement.healthmonitor.internal;

import com.google.inject.Inject;
import edu.emory.mathcs.backport.java.util.Arrays;
import com.lanritec.belvarex.management.healthmonitor.HealthCheck;
import com.lanritec.belvarex.management.healthmonitor.PRHealthMonitorService;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthCheckRegistry;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthMonitorService;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthNotifications;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthStatus;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthStatusAggregator;
import com.lanritec.platform.pegamanagement.healthmonitor.notifications.internal.CriticalErrorNotification;
import com.lanritec.platform.pegamanagement.healthmonitor.notifications.internal.CriticalErrorNotificationListener;

import java.util.List;

/**
 * HealthMonitor
 * 
 * Provides the implementation for HealthMonitorService.
 */

public class HealthMonitorServiceImpl implements HealthMonitorService, PRHealthMonitorService {
    /**
     * Front for the health monitor: it owns the daemon lifecycle and delegates status,
     * registration and notifications to injected collaborators.
     */
    private static final String VERSION = ModuleVersion.register("$Id: HealthMonitorServiceImpl.java$");
    private HealthMonitorDaemon mDaemonTask;
    private HealthStatusAggregator mStatusService;
    private HealthCheckRegistry mRegistry;
    private HealthNotifications mNotifications;
    protected volatile boolean isInitialized;

    @Inject
    public HealthMonitorServiceImpl(HealthMonitorDaemon aDaemonTask, HealthStatusAggregator aStatusService, HealthCheckRegistry aRegistry, HealthNotifications aNotifications) {
        mDaemonTask = aDaemonTask;
        mStatusService = aStatusService;
        mRegistry = aRegistry;
        mNotifications = aNotifications;
        // The listener is subscribed at construction, so critical errors are handled even before
        // initialize() starts the daemon.
        registerCriticalErrorListener();
    }

    /**
     * Initialize the health monitor service by triggering the background thread.
     */
    @Override
    public void initialize() {
        // Guarded so that repeated calls do not start a second daemon. The flag is set only after
        // the daemon initialized without throwing.
        if (!isInitialized) {
            mDaemonTask.initialize();
            isInitialized = true;
        }
    }

    private void registerCriticalErrorListener() {
        // Register the CriticalErrorNotificationListener for critical error notification events.
        mNotifications.subscribe(CriticalErrorNotification.class, new CriticalErrorNotificationListener());
    }

    /**
     * Stops the health monitor service background thread.
     */
    @Override
    public void destroy() {
        // Shutdown runs only if initialize() completed, and afterwards initialize() can start the
        // daemon again.
        if (isInitialized) {
            mDaemonTask.shutdown();
            isInitialized = false;
        }
    }

    /**
     * Returns the health status
     */
    @Override
    public HealthStatus getHealthStatus() {
        return mStatusService.getHealthStatus();
    }

    /**
     * Registers the monitor with the current node.
     * 
     * @param aMonitor
     *            A {@link HealthCheck}
     */
    @Override
    public void registerHealthCheck(List<String> aNodeTypes, HealthCheck aMonitor) {
        mRegistry.register(aNodeTypes, aMonitor);
    }

    /**
     * Register a check for all types of nodes
     * 
     * @param aMonitor
     *            A {@link HealthCheck}
     */
    @Override
    public void registerHealthCheck(HealthCheck aMonitor) {
        // "AllNodeTypes" is the node type used for checks registered without explicit types.
        mRegistry.register(Arrays.asList(new String[]{"AllNodeTypes"}), aMonitor);
    }

    /**
     * De-Registers the monitor with the current node.
     * 
     * @param aNodeTypes
     *            the Node types defined for Pega Applications.
     * @param aMonitor
     *            A {@link HealthCheck}
     */
    @Override
    public void deRegisterHealthCheck(List<String> aNodeTypes, HealthCheck aMonitor) {
        mRegistry.deRegister(aNodeTypes, aMonitor);
    }

    /**
     * De-Registers the Health check for all types of nodes.
     * 
     * @param aMonitor
     *            A {@link HealthCheck}
     */
    @Override
    public void deRegisterHealthCheck(HealthCheck aMonitor) {
        mRegistry.deRegister(aMonitor);
    }

    /**
     * Processes critical error
     * 
     * @param aErr
     *            the critical error, published as a {@link CriticalErrorNotification}
     */
    @Override
    public void processCriticalError(Throwable aErr) {
        mNotifications.publish(new CriticalErrorNotification(aErr));
    }

    /**
     * Returns Health Notifications object
     */
    @Override
    public HealthNotifications getHealthNotifications() {
        return mNotifications;
    }

    /**
     * Runs the health monitor daemon.
     */
    @Override
    public void runDaemon() {
        // Runs on the caller's thread. On the e-tier this is one run that re-queues the next one.
        mDaemonTask.run();
    }

}
