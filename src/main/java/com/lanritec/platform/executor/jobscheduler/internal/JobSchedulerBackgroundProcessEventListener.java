/*
 * Exposes the job scheduler to a background-process framework, which starts and stops all
 * scheduled jobs through the lifecycle manager. start() and stop() each set a STARTING or STOPPING
 * status first, then end in the finished state or FAILED. status() returns whichever status object
 * was assigned last.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.platform.executor.queueprocessor.AsyncProcessorException;
import com.lanritec.platform.pegamanagement.backgroundprocess.BackgroundProcessEventListener;
import com.lanritec.platform.pegamanagement.backgroundprocess.BackgroundProcessStatus;

import javax.inject.Inject;

@SuppressWarnings("WeakerAccess")
public class JobSchedulerBackgroundProcessEventListener implements BackgroundProcessEventListener {

    private static final String VERSION = "$Id$";

    private static final LogHelper oLog = new LogHelper("JobSchedulerLifecycle");

    private final JobSchedulerLifeCycleManagerImpl lifeCycleManager;
    /**
     * Volatile so that status() called on another thread sees the latest object; every transition
     * assigns a new BackgroundProcessStatus instead of changing the existing one.
     */
    private volatile BackgroundProcessStatus status;

    @Inject
    public JobSchedulerBackgroundProcessEventListener(JobSchedulerLifeCycleManagerImpl lifeCycleManager, boolean shouldStartProcessingDuringServerStartup) {
        this.lifeCycleManager = lifeCycleManager;
        // This only records the initial state: passing true marks it STARTED without calling
        // startAllJobs.
        status = new BackgroundProcessStatus(shouldStartProcessingDuringServerStartup ? BackgroundProcessStatus.STATUS.STARTED : BackgroundProcessStatus.STATUS.STOPPED, "set during server startup");
    }

    @Override
    public String getBackGroundProcessName() {
        return "Job Scheduler";
    }

    @Override
    public BackgroundProcessStatus start() {
        status = new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.STARTING);
        try {
            lifeCycleManager.startAllJobs();
        } catch (AsyncProcessorException ex) {
            oLog.error("Caught exception while trying to start job schedulers", ex);
            // The FAILED message comes from the exception's getMessage(), which may be null.
            status = new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.FAILED, ex.getMessage());
            return status;
        }
        status = new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.STARTED, "");
        return status;
    }

    @Override
    public BackgroundProcessStatus stop() {
        status = new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.STOPPING);
        try {
            lifeCycleManager.cancelAllJobs();
        } catch (Exception ex) {
            oLog.error("Caught exception while trying to stop job schedulers", ex);
            status = new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.FAILED, ex.getMessage());
            return status;
        }
        status = new BackgroundProcessStatus(BackgroundProcessStatus.STATUS.STOPPED, "");
        return status;
    }

    @Override
    public BackgroundProcessStatus status() {
        return status;
    }
}
