package com.lanritec.platform.executor.jobscheduler.internal.eventservice;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.PulseEvent;
import com.lanritec.platform.executor.internal.util.AsyncRequestorUtils;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerLifeCycleManager;
import com.lanritec.platform.executor.jobscheduler.internal.JobRuntimeInfoManager;
import com.lanritec.platform.executor.jobscheduler.runtime.JobRuntimeDetailsProvider;
import com.lanritec.platform.executor.queueprocessor.AsyncProcessorException;

/**
 * Pulse processor class for jobScheduler
 *
 */
public class JobSchedulerPulseEventProcessor extends AsyncExecutorPulseEventProcessor{

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper LOGGER = new LogHelper("JobSchedulerLifecycle");

    private final JobSchedulerLifeCycleManager jobSchedulerManager;

    private final JobRuntimeDetailsProvider runtimeDetailsprovider;

    private AsyncRequestorUtils asyncReqUtils;

    @Inject
    public JobSchedulerPulseEventProcessor(JobSchedulerLifeCycleManager jobSchedulerManager,
            JobRuntimeDetailsProvider runtimeDetailsprovider, AsyncRequestorUtils asyncReqUtils) {
        this.jobSchedulerManager = jobSchedulerManager;
        this.runtimeDetailsprovider = runtimeDetailsprovider;
        this.asyncReqUtils = asyncReqUtils;
    }

    /**
     * Processes the create event by scheduling a new job or re-registering an already scheduled one
     */
    @Override
    public void processCreateOrUpdateEvent(PulseEvent event) {

        // A job known to this node's runtime details is treated as an update even if the event
        // describes a create.
        if (!isJobScheduled(event.getPurpose())) {
            //If the jobId is not scheduled already .Schedule the job in this node
            createNewJobScheduler(event.getPurpose());
        } else {
            //If the jobId is scheduled already. Cancel and re-register the job
            updateJobScheduler(event.getPurpose());
        }
    }

    /**
     * Order matters: cancel first, then drop the cached runtime info, then register again, so the
     * new registration does not see stale run details.
     */
    private void updateJobScheduler(String pyPurpose) {
        try {
            jobSchedulerManager.cancelJobScheduler(pyPurpose);
            //remove scheduler details from the map
            JobRuntimeInfoManager.removeJobRuntimeInfo(pyPurpose);
            jobSchedulerManager.registerJobScheduler(pyPurpose);
        } catch (AsyncProcessorException e) {
            // Failures are logged and swallowed, so one bad job does not stop pulse processing of
            // others.
            LOGGER.error("Failed to register the Job Scheduler with  [" + pyPurpose + "]. during update", e);
        }
    }

    /**
     * Returns true if the jobId is already scheduled in the current node
     *
     * @param pyPurpose
     * @return
     */
    private boolean isJobScheduled(String pyPurpose) {
        // Only this node's runtime details are checked, so other nodes decide independently.
        return runtimeDetailsprovider.getJobRunTimeByJobId(pyPurpose) != null;
    }

    /**
     * A delete is handled as cancel plus re-register; the registration step decides what remains
     * for a deleted job.
     */
    @Override
    public void processDeleteEvent(PulseEvent event) {
        //Cancel the current job and re-register it
        updateJobScheduler(event.getPurpose());
    }

    private void createNewJobScheduler(String pyPurpose) {
        try {
            jobSchedulerManager.registerJobScheduler(pyPurpose);
        } catch (AsyncProcessorException e) {
            LOGGER.error("Failed to register the Job Scheduler with  [" + pyPurpose + "].", e);
        }
    }

    @Override
    public void processRulesetContextChange(PulseEvent event) {
        // The requestor type state is reset before re-registration so the jobs are registered
        // again under the new ruleset context.
        try {
            //this will reset the asr service requestertype which will lead to requestor refresh
            asyncReqUtils.resetRequestorTypeState();
            //Re register all other job schedulers with current ruleset context
            jobSchedulerManager.validateAndReRegisterAllJobSchedulers();
        } catch (AsyncProcessorException e) {
            LOGGER.error("Failed to process event " + " [" + event + "].", e);
        }
    }

}
