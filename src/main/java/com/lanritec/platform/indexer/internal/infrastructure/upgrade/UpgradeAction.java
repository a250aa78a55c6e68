/*
 * Runs the indexer's upgrade as the action for Job.UPGRADE. It derives the job's status from the
 * scheduler flag and the stored installation type, and it executes the injected upgrade tasks in
 * turn. A normal run proceeds only for a fresh start or upgrade and is postponed while a platform
 * upgrade is in progress, while a forced run skips both checks. Around the tasks, the installation
 * type is written as ONGOING_UPGRADE and then as NORMAL_START, and the job is deactivated
 * afterwards whether the tasks succeed or throw.
 */
package com.lanritec.platform.indexer.internal.infrastructure.upgrade;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.error.exception.IndexerException;
import com.lanritec.platform.indexer.infrastructure.upgrade.InstallationManager;
import com.lanritec.platform.indexer.infrastructure.upgrade.InstallationType;
import com.lanritec.platform.indexer.internal.engine.processing.TrackingIdGenerator;
import com.lanritec.platform.search.SimpleTrackingIdHolder;
import com.lanritec.platform.search.TrackingIdHolder;
import com.lanritec.platform.search.upgrade.Job;
import com.lanritec.platform.search.upgrade.JobAction;
import com.lanritec.platform.search.upgrade.JobInfrastructure;
import com.lanritec.platform.search.upgrade.JobStatus;
import com.lanritec.platform.search.upgrade.UpgradeTask;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;

/**
 * {@link JobAction} controlling upgrade of Indexer
 *
 */
public class UpgradeAction implements JobAction
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(UpgradeAction.class);

    /**
     * Installation types not listed here fall back to UNKNOWN in computeStatus.
     */
    private static final Map<InstallationType, JobStatus> STATUS_CONVERTER_MAP = ImmutableMap.of(
            InstallationType.FRESH_START_OR_UPGRADE, JobStatus.READY_TO_START,
            InstallationType.ONGOING_UPGRADE, JobStatus.STOPPED,
            InstallationType.NORMAL_START, JobStatus.FINISHED);
    private final JobInfrastructure jobInfrastructure;
    private final InstallationManager installationManager;
    private final Set<UpgradeTask> tasks;
    private final TrackingIdGenerator trackingIdGenerator;

    @Inject
    public UpgradeAction(final JobInfrastructure jobInfrastructure, final InstallationManager installationManager,
                         final Set<UpgradeTask> tasks)
    {
        this.jobInfrastructure = Objects.requireNonNull(jobInfrastructure);
        this.installationManager = installationManager;
        // The copy keeps the injected set's iteration order, and runTasks numbers and runs the
        // tasks in that order.
        this.tasks = ImmutableSet.copyOf(tasks);
        this.trackingIdGenerator = new TrackingIdGenerator();
    }

    @Override
    public JobStatus computeStatus()
    {
        try
        {
            // An active scheduler takes precedence over the stored installation type. Only an
            // IndexerException from this check becomes UNKNOWN; findInstallationType below is
            // outside the try, so its failures propagate to the caller.
            if (jobInfrastructure.isActive(getJob()))
            {
                return JobStatus.RUNNING;
            }
        }
        catch (IndexerException exception)
        {
            oLog.warnForced("[Indexer][Upgrade] Cannot determine upgrade status. Will retry in the next time.",
                    exception);
            return JobStatus.UNKNOWN;
        }

        InstallationType type = installationManager.findInstallationType();

        return STATUS_CONVERTER_MAP.getOrDefault(type, JobStatus.UNKNOWN);
    }

    @Override
    public synchronized void execute()
    {
        // Returning here does not deactivate the job, so it stays scheduled for a later attempt.
        if (installationManager.isPlatformUpgradeInProgress())
        {
            oLog.infoForced("[Indexer][Upgrade] Search upgrade is postponed since platform upgrade is in progress. Will retry in the next time.");
            return;
        }

        String trackingId = trackingIdGenerator.nextTrackingId();
        oLog.infoForced("[Indexer][Upgrade][Track: '%s'] Starting execution of upgrade job.", trackingId);

        InstallationType installationType = installationManager.findInstallationType();
        if (InstallationType.FRESH_START_OR_UPGRADE == installationType)
        {
            oLog.infoForced("[Indexer][Upgrade][Track: '%s'] Detected fresh start or upgrade.", trackingId);

            executeSafely(trackingId);
        }
        else
        {
            // For ONGOING_UPGRADE, NORMAL_START or any other type, the job is deactivated without
            // running any task.
            jobInfrastructure.deactivate(getJob());
            oLog.infoForced("[Indexer][Upgrade][Track: '%s'] Detected '%s' installation type. Skipping execution.",
                    trackingId, installationType);
        }
    }

    @Override
    public void forcedExecute()
    {
        String trackingId = trackingIdGenerator.nextTrackingId();
        oLog.infoForced("[Indexer][Upgrade][Track '%s'] Starting forced execution of upgrade job.", trackingId);

        executeSafely(trackingId);
    }

    @Override
    public Job getJob()
    {
        return Job.UPGRADE;
    }

    private void executeSafely(final String trackingId)
    {
        try
        {
            // ONGOING_UPGRADE is written first, so if a task throws, NORMAL_START is never written
            // and computeStatus later reports STOPPED rather than FINISHED.
            installationManager.writeInstallationType(InstallationType.ONGOING_UPGRADE);

            runTasks(trackingId);

            installationManager.writeInstallationType(InstallationType.NORMAL_START);
        }
        finally
        {
            // Deactivation runs on success and on failure, and an exception from the tasks still
            // propagates after this block.
            jobInfrastructure.deactivate(getJob());
            oLog.infoForced("[Indexer][Upgrade][Track: '%s'] Finished execution of all tasks for upgrade job.", trackingId);
        }
    }

    private void runTasks(final String trackingId)
    {
        int taskNumber = 0;

        for (UpgradeTask task : tasks)
        {
            // The count includes tasks that are skipped as not ready: with tracking id t, the
            // second task gets t-2 even if the first task was skipped.
            taskNumber++;

            TrackingIdHolder idHolder = new SimpleTrackingIdHolder(trackingId + "-" + taskNumber);

            runTaskInVerboseMode(task, idHolder);
        }
    }

    private void runTaskInVerboseMode(final UpgradeTask task, final TrackingIdHolder idHolder)
    {
        // A task that is not ready is logged and skipped without failing the run.
        if (!task.isReady())
        {
            oLog.infoForced("[Indexer][Upgrade][Track: '%s'] Upgrade task '%s' is not available to start.",
                    idHolder.getTrackingId().orElse(""), task.getName());
            return;
        }

        try
        {
            oLog.infoForced("[Indexer][Upgrade][Track: '%s'] Upgrade task '%s' started.", idHolder.getTrackingId().orElse(""), task.getName());

            // An unsuccessful result is only logged and does not stop the remaining tasks.
            boolean status = task.execute(idHolder).isSuccessful();

            oLog.infoForced("[Indexer][Upgrade][Track: '%s'] Upgrade task '%s' finished with status '%b'",
                    idHolder.getTrackingId().orElse(""), task.getName(), status);
        }
        catch (Exception exception)
        {
            oLog.error("[Indexer][Upgrade][Track: '" + idHolder.getTrackingId().orElse("") + "'] Error in execution of task '" + task.getName() + "'",
                    exception);
            // Any exception ends the loop in runTasks, so later tasks are not run and
            // executeSafely leaves the installation type as ONGOING_UPGRADE.
            throw new IndexerException("Error in task execution for the upgrade.", exception).setTrackingId(idHolder.getTrackingId().orElse(""));
        }
    }
}
