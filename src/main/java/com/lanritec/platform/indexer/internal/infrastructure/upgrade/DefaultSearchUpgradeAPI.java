/*
 * Exposes the search upgrade operations by passing the UPGRADE job to two collaborators. The job
 * manager looks up and runs the action registered for that job, and the job infrastructure
 * switches that job's scheduler on and off. Automatic and manual runs differ only in calling
 * execute versus forcedExecute, so any gating on installation state is done by the action.
 */
package com.lanritec.platform.indexer.internal.infrastructure.upgrade;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.SearchUpgradeAPI;
import com.lanritec.platform.search.upgrade.Job;
import com.lanritec.platform.search.upgrade.JobInfrastructure;
import com.lanritec.platform.search.upgrade.JobManager;
import com.lanritec.platform.search.upgrade.JobStatus;

import javax.inject.Inject;

/**
 * Default implementation of {@link SearchUpgradeAPI}
 *
 */
public class DefaultSearchUpgradeAPI implements SearchUpgradeAPI
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(DefaultSearchUpgradeAPI.class);

    private final JobManager jobManager;
    private final JobInfrastructure jobInfrastructure;

    @Inject
    public DefaultSearchUpgradeAPI(final JobManager jobManager, final JobInfrastructure jobInfrastructure)
    {
        this.jobManager = jobManager;
        this.jobInfrastructure = jobInfrastructure;
    }

    @Override
    public void runAutomaticUpgrade()
    {
        // The action's own execute decides whether anything runs; UpgradeAction, for example,
        // deactivates the job and skips the tasks unless the installation is a fresh start or
        // upgrade.
        jobManager.execute(Job.UPGRADE);
    }

    @Override
    public void runManualUpgrade()
    {
        // In UpgradeAction this skips the installation-type and platform-upgrade checks and runs
        // the tasks directly.
        jobManager.forcedExecute(Job.UPGRADE);
    }

    @Override
    public boolean enableUpgrade()
    {
        JobStatus status = jobManager.getJobStatus(Job.UPGRADE);
        // Only READY_TO_START schedules the job; RUNNING, STOPPED, FINISHED or UNKNOWN leave the
        // scheduler untouched and return false.
        if (JobStatus.READY_TO_START == status)
        {
            oLog.infoForced("[Indexer][Upgrade] Starting upgrade job.");
            jobInfrastructure.activate(Job.UPGRADE);
            return true;
        }
        else
        {
            oLog.infoForced("[Indexer][Upgrade] The upgrade job is not started. The job status is '%s'.", status);
            return false;
        }
    }

    @Override
    public void disableUpgrade()
    {
        jobInfrastructure.deactivate(Job.UPGRADE);
    }
}
