/*
 * Controls a job's scheduling through the job scheduler facade, addressing each job by its job
 * name. Activation enables the scheduler. Deactivation disables it and then removes its override.
 * A job counts as active whenever the facade reports its scheduler as enabled.
 */
package com.lanritec.platform.indexer.internal.infrastructure.upgrade;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.infrastructure.facade.upgrade.JobSchedulerFacade;
import com.lanritec.platform.search.upgrade.Job;
import com.lanritec.platform.search.upgrade.JobInfrastructure;

import javax.inject.Inject;

/**
 * {@link JobInfrastructure} implementation. 
 * 
 */
public class JobInfrastructureImpl implements JobInfrastructure
{
        private static final String VERSION = ModuleVersion.register("$Id:$");

        private static final LogHelper oLog = new LogHelper(JobInfrastructureImpl.class);

        private final JobSchedulerFacade jobFacade;

        @Inject
        public JobInfrastructureImpl(final JobSchedulerFacade jobFacade)
        {
            this.jobFacade = jobFacade;
        }

        @Override
        public boolean isActive(final Job job)
        {
            // UpgradeAction.computeStatus reports RUNNING on this flag alone, so the status
            // follows the scheduler setting, not whether tasks are executing.
            return jobFacade.isEnabled(job.getJobName());
        }

        @Override
        public void activate(final Job job)
        {
            jobFacade.enableJobScheduler(job.getJobName());

            oLog.infoForced("[Indexer][Upgrade] Job '%s' activated.", job);
        }

        @Override
        public void deactivate(final Job job)
        {
            // Disabling happens before the override is deleted, and the log line below runs only
            // if both calls return without throwing.
            jobFacade.disableJobScheduler(job.getJobName());
            jobFacade.deleteJobSchedulerOverride(job.getJobName());

            oLog.infoForced("[Indexer][Upgrade] Job '%s' deactivated.", job);
        }
}
