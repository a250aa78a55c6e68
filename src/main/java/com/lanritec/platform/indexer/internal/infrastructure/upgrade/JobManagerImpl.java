/*
 * Dispatches status, execute and forcedExecute requests for a Job to the single JobAction
 * registered for it. The constructor indexes the injected actions once into an EnumMap keyed by
 * each action's getJob result. After that, every call looks up the action and delegates to it, and
 * this class keeps no other state.
 */
package com.lanritec.platform.indexer.internal.infrastructure.upgrade;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.error.exception.IndexerException;
import com.lanritec.platform.search.upgrade.Job;
import com.lanritec.platform.search.upgrade.JobAction;
import com.lanritec.platform.search.upgrade.JobManager;
import com.lanritec.platform.search.upgrade.JobStatus;

import java.util.EnumMap;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;

public class JobManagerImpl implements JobManager
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(JobManagerImpl.class);

    private static final String CANNOT_FIND_ACTION_MESSAGE = "[Indexing][Job] Cannot find action for a given indexing job '%s'.";

    private final EnumMap<Job, JobAction> indexingJobActions;

    @Inject
    public JobManagerImpl(final Set<JobAction> jobActions)
    {
        indexingJobActions = new EnumMap<>(Job.class);

        // A null set fails here with a NullPointerException; an empty set builds an empty map, so
        // every later lookup throws.
        initIndexingJobActionMap(Objects.requireNonNull(jobActions));
    }

    @Override
    public JobStatus getJobStatus(final Job job)
    {
        return findAction(job).computeStatus();
    }

    @Override
    public void execute(final Job job)
    {
        findAction(job).execute();
    }

    @Override
    public void forcedExecute(final Job job)
    {
        findAction(job).forcedExecute();
    }

    private JobAction findAction(final Job job)
    {
        JobAction action = indexingJobActions.get(job);
        // An unregistered job is logged and raised as an IndexerException rather than returned as
        // null, so callers never receive a missing action.
        if (null == action)
        {
            oLog.error(CANNOT_FIND_ACTION_MESSAGE, job);
            throw new IndexerException("The action for job '" + job + "' does not exist.");
        }

        return action;
    }

    private void initIndexingJobActionMap(final Set<JobAction> jobActions)
    {
        for (JobAction action : jobActions)
        {
            Job job = action.getJob();
            // Two actions reporting the same Job make construction fail with an
            // IllegalArgumentException instead of one replacing the other.
            if (indexingJobActions.containsKey(job))
            {
                throw new IllegalArgumentException("Duplicate action for indexing job '" + job + "'");
            }
            indexingJobActions.put(job, action);
        }
    }
}
