/*
 * Registers, re-registers, starts, stops and cancels scheduled background jobs on the current node
 * from the job scheduler rule instances stored in the database. Registration runs inside a
 * requestor supplied by AsyncRequestorUtils. A query lists the distinct purposes; each purpose is
 * opened as a rule page, turned into a JobScheduleConfig, stored in RegisteredJobs under its
 * upper-cased purpose and handed to SchedulerService when eligible and enabled. Re-registration
 * compares each resolved rule with the stored config and with the job runtime details to decide
 * whether to cancel and schedule again. The rule-set list hash and the isRegisteredJob flag are
 * shared between these paths and feed the re-registration condition and the eligibility checks.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.platform.environment.nodeclassification.NodeClassification;
import com.lanritec.platform.executor.internal.config.AsyncProcessorConfigException;
import com.lanritec.platform.executor.internal.util.AsyncRequestorUtils;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerLifeCycleManager;
import com.lanritec.platform.executor.jobscheduler.JobState;
import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEventType;
import com.lanritec.platform.executor.jobscheduler.internal.config.JobScheduleConfig;
import com.lanritec.platform.executor.jobscheduler.internal.eventservice.JobSchedulerPersistanceHandler;
import com.lanritec.platform.executor.jobscheduler.internal.eventservice.StartupJobCompletedHandler;
import com.lanritec.platform.executor.jobscheduler.internal.eventservice.StartupJobStartHandler;
import com.lanritec.platform.executor.jobscheduler.internal.execution.handlers.JobSchedulerUsageMonitor;
import com.lanritec.platform.executor.jobscheduler.internal.execution.handlers.PdcSupportHandler;
import com.lanritec.platform.executor.jobscheduler.runtime.JobRuntimeDetailsProvider;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;
import com.lanritec.platform.executor.jobscheduler.scheduler.SchedulerService;
import com.lanritec.platform.executor.queueprocessor.AsyncProcessorException;
import com.lanritec.platform.executor.systemruntimecontext.internal.SystemRuntimeContextManager;
import com.lanritec.platform.executor.systemruntimecontext.internal.SystemRuntimeContextManagerImpl;
import com.lanritec.platform.pegamanagement.backgroundprocess.BackgroundProcessControllerForUpgradeRegistrar;

import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * Service that coordinates the operations on job queue.
 * <p>
 * This service handles the following
 * <ul>
 *       <li>Registration of new job</li>
 *       <li>Cancellation of scheduled job</li>
 *       <li>First time registration during system startup</li>
 *       <li>Reregistration upon rule update</li>
 * </ul>
 */
public class JobSchedulerLifeCycleManagerImpl implements JobSchedulerLifeCycleManager
{

    
    /**
     * Passed into every JobScheduleConfig built from a resolved rule page.
     */
    private final NodeClassification nodeClassification;
    
	private final PRSessionProviderForModules sessionProvider;

    /**
     * Single executor built once from the system runtime context manager and reused for every job
     * processor this class creates.
     */
    private final ActivityExecutor executor;
    
	@Nonnull
	private final BackgroundProcessControllerForUpgradeRegistrar backgroundProcessController;

    /**
     * Decides per config whether a job may be registered on this node, and holds the jobs-disabled
     * switch that cancelAllJobs and startAllJobs flip.
     */
    private final RegistrationEligibilityService registrationEligibilityService;
    /** internal */
    private static final String VERSION = "$Id$";

    /**
     * Flag indicating whether first time registration of job was already carried out.
     */
    private volatile boolean isRegisteredJob = false;

    /** The Logger */
    private static final LogHelper log = new LogHelper("JobSchedulerLifecycle");

    /**
     * Source of the scheduler, runtime details, registry, mode config, alert services and the
     * override instance service used below.
     */
    private final JobSchedulerDependencies dependencies;

    /** Service that handles scheduling the jobs. */
    private final SchedulerService scheduler;

    /** Service that provides details of registered jobs and in-memory store of job details. */
    private final JobRuntimeDetailsProvider runtimeDetailsprovider;

    /** Service that provides details of registered jobs. */
    private final RegisteredJobs registeredJobs;

    private final SystemRuntimeContextManager systemRuntimeContextManager;

	/**
	 * Encoded rule-set list of the last requestor that ran a registration;
	 * validateAndReRegisterAllJobSchedulers compares it with the current one to decide whether
	 * anything must be re-registered.
	 */
	private String ruleSetListHash;

    @Inject
    public JobSchedulerLifeCycleManagerImpl(JobSchedulerDependencies dependencies, PRSessionProviderForModules sessionProvider, NodeClassification nodeClassification,
            AsyncRequestorUtils asyncRequestorUtils, SystemRuntimeContextManagerImpl systemRuntimeContextManager, BackgroundProcessControllerForUpgradeRegistrar backgroundProcessController, RegistrationEligibilityService registrationEligibilityService )
    {
        this.dependencies = dependencies;
        this.nodeClassification = nodeClassification;
		this.sessionProvider = sessionProvider;
        // The executor is built from the context manager argument before that manager is stored in
        // its field.
        this.executor = new ActivityExecutor(systemRuntimeContextManager);
        this.backgroundProcessController = backgroundProcessController;
        this.registrationEligibilityService = registrationEligibilityService;
        this.scheduler = this.dependencies.getJobScheduler();
        // Must run after sessionProvider and scheduler are assigned, because the listeners are
        // built from the session provider's startup job utilities and registered on that
        // scheduler.
        registerListeners(scheduler);
        this.runtimeDetailsprovider = this.dependencies.getRuntimeDetailsprovider();
        this.registeredJobs = this.dependencies.getregisteredJobs();
        this.asyncRequestorUtils = asyncRequestorUtils;
        this.systemRuntimeContextManager = systemRuntimeContextManager;
    }

    public AsyncRequestorUtils getAsyncRequestorUtils()
    {
        return asyncRequestorUtils;
    }

    public JobSchedulerDependencies getDependencies()
    {
        return dependencies;
    }

    /**
     * Wires three listeners onto the scheduler: start and completion handlers for startup jobs,
     * and a persistence handler for any completed job.
     */
    private void registerListeners(SchedulerService jScheduler)
    {
        jScheduler.registerListener(JobSchedulerEventType.STARTUP_JOB_STARTED, new StartupJobStartHandler(sessionProvider.getStartupJobUtils()));
        jScheduler.registerListener(JobSchedulerEventType.STARTUP_JOB_COMPLETED, new StartupJobCompletedHandler(sessionProvider.getStartupJobUtils()));
        jScheduler.registerListener(JobSchedulerEventType.JOB_COMPLETED, new JobSchedulerPersistanceHandler(sessionProvider));
    }

    private AsyncRequestorUtils asyncRequestorUtils;

	/**
	 * Overwrites the shared hash with the encoded rule-set list of the given requestor; it is
	 * called from the condition lambdas, so the hash reflects the requestor the work ran in.
	 */
	private void updateRSLHash(PRThread thread) {
		ruleSetListHash = thread.getAuthorization().getEncodedRuleSetList();
	}

    @Override
    public void registerJobSchedulers()
    {

        // With the async executor disabled nothing is registered, the background process listener
        // is not added and isRegisteredJob stays false.
        if (!dependencies.getModeConfig().isAsyncExecutorEnabled())
        {
			log.infoForced("Job Scheduler initialization is skipped due to: "
					+ dependencies.getModeConfig().getDisableReason());
            return;
        }
        
		// The listener receives true only when jobs are not limited to start-up jobs.
		backgroundProcessController.registerBackgroundProcess(new JobSchedulerBackgroundProcessEventListener(
				this, !registrationEligibilityService.areJobsDisabledExceptStartUpJobs()));

        /*
         * If a default System-Runtime-Context has to be created, its creation registers the jobs indirectly,
         * so the explicit registration below is only done when no default SRC was created.
         */
        boolean defaultSRCCreated = this.systemRuntimeContextManager.createDefaultSRCIfNeeded();
        if (defaultSRCCreated)
        {
            log.infoForced("Job Scheduler initialization was done indirectly - by creation of default System-Runtime-Context");
        }
        else
        {
            log.debug("Starting initialization of Job Scheduler.");
            
			// Only a log message here; the start-up-only restriction itself is applied by the
			// eligibility service during scheduling.
			if(registrationEligibilityService.areJobsDisabledExceptStartUpJobs())
			{
				log.infoForced("Starting only start-up jobs");
			}
            // Identify and start all the job schedulers
            try
            {
                // The first lambda does the work and returns null; the second records the rule-set
                // list hash and returns true, so the first bulk registration sets the baseline
                // hash for later re-validation.
                asyncRequestorUtils.executeInAsyncRequestor(thread ->
                {
                    try
                    {
                        resolveScheduleInstances(retrieveScheduleInstances(thread), thread);
                    }
                    catch (DatabaseException ex)
                    {
                        // A database failure while listing purposes is only logged here, so
                        // startup continues with no jobs registered from this pass.
                        log.error("Failed to identify and register the Job Shedulers ", ex);
                    }
                    return null;
                }, thread -> {
					updateRSLHash(thread);
                	return true;
                });
            }
            catch (Exception | PRSecurityException ex)
            {
                log.error("Failed to identify and register the Job Shedulers ", ex);
            }
            finally
            {
                // Marks the first registration as done even if it failed, so later eligibility
                // checks treat startup registration as finished.
                isRegisteredJob = true;
            }
        }
    }

    /**
     * Registers a single job by purpose inside a requestor; unlike the bulk path, failures
     * propagate to the caller as AsyncProcessorException.
     */
    @Override
    public void registerJobScheduler(final String pyPurpose)
    {
        try
        {
            StringMap keys = new HashStringMap();
            // Lookup keys for opening the rule; resolveJob adds pyPurpose to this map before
            // opening.
            keys.put("pxObjClass", "Rule-Async-JobScheduler");

            asyncRequestorUtils.executeInAsyncRequestor(thread ->
            {
                try
				{
					resolveAndSchedule(keys, pyPurpose, thread);
					return null;
				}
				catch (AsyncProcessorConfigException e)
				{
					log.error("Exception occured while reading job info", e);
                    throw new AsyncProcessorException(e);
                }
                catch (DatabaseException e)
                {
                    throw new AsyncProcessorException(e);
                }
                
			}, thread -> {
				updateRSLHash(thread);
				return true;
			});
        }
        catch (PRSecurityException ex)
        {
            log.error("Failed to get requestor to register the Job", ex);
            throw new AsyncProcessorException(ex);
        }
    }

    /**
     * Queues a one-time extra run of a job already present in the registry; the purpose is looked
     * up as passed, without upper-casing, while the registry is written with upper-cased keys.
     */
    @Override
    public void scheduleAdhocJob(String pyPurpose)
    {
        JobScheduleConfig jobScheduleConfig = registeredJobs.getRegisterJob(pyPurpose);

        if (jobScheduleConfig != null)
        {
            try
            {
                scheduleAdhocJob(pyPurpose, jobScheduleConfig);
            }
            catch (AsyncProcessorConfigException e)
            {
                log.error("Exception occured while reading job info", e);
                throw new AsyncProcessorException(e);
            }
            log.debug("Resolved Job Scheduler for  [%s].", pyPurpose);
        }
        else
        {
            // An unknown job only produces a debug message; no exception reaches the caller.
            log.debug("Unable to identify Job Scheduler for [%s].", pyPurpose);
        }
    }

    /**
     * Re-registers only when the rule-set list changed: for example old hash "h1" and new "h1"
     * gives false, new "h2" gives true, and a blank new hash always gives true.
     */
    @Override
	public void validateAndReRegisterAllJobSchedulers() {
		validateAndReRegisterAllJobSchedulers(tread -> {
			String oldHash = ruleSetListHash;
			updateRSLHash(tread);
			String newHash = ruleSetListHash;
			return ! StringUtils.isNotBlank(newHash) || ! newHash.equals(oldHash);
		});
	}

	/**
	 * The condition is handed to executeInAsyncRequestor together with the re-registration work;
	 * startAllJobs passes a condition that is always true.
	 */
	private void validateAndReRegisterAllJobSchedulers(Predicate<PRThread> condition) {
        if (!dependencies.getModeConfig().isAsyncExecutorEnabled())
        {
			log.info("Not re-registering job schedulers due to: "
					+ dependencies.getModeConfig().getDisableReason());
            return;
        }
        try
        {
            asyncRequestorUtils.executeInAsyncRequestor(thread ->
            {
                try
                {
                	reRegisterAllJobs(thread);
                }
                catch (DatabaseException ex)
                {
                	log.error("Failed to validate and re-register Job Schedulers ", ex);
                	// Unlike first registration, a database failure here is rethrown as
                	// AsyncProcessorException after logging.
                	throw new AsyncProcessorException(ex);
				}
				return null;
			}, condition);
        }
        catch (PRSecurityException ex)
        {
            log.error("Failed to get requestor to register Job Schedulers", ex);
            // cancel all registered jobs and remove them from the registry, without waiting for them to stop
            cancelAllRegisterJobs(true, false);
            throw new AsyncProcessorException(ex);
        }
        catch (Exception ex)
        {
        	log.error("Failed to validate and re-register Job Schedulers ", ex);
            throw new AsyncProcessorException(ex);
        }
        finally
        {
            // Set even after a failure or a rethrow, as in registerJobSchedulers.
            isRegisteredJob = true;
        }
    }

    /**
     * Cancels the running schedule only when runtime details exist for the purpose; removal from
     * the registry is independent of that, so a job that was never scheduled can still be dropped
     * from the registry.
     */
    private void cancelJobScheduler(String pyPurpose, boolean removeFromRegisteredJobs)
    {
        if (isJobScheduled(pyPurpose))
        {
            this.scheduler.cancelJob(pyPurpose);
        }
        if (removeFromRegisteredJobs)
        {
            this.registeredJobs.removeRegisterJob(pyPurpose);
        }
    }

    /**
     * Public cancellation always removes the job from the registry as well, so startJob can no
     * longer find it afterwards.
     */
    @Override
	public void cancelJobScheduler(String pyPurpose) {
		cancelJobScheduler(pyPurpose, true);
	}

	/**
	 * Schedules a job again from its registered config, for example after stopJob, which cancels
	 * without removing the registry entry.
	 */
	@Override
	public boolean startJob(String aJobName) {

		JobScheduleConfig jobScheduleConfig = getJobScheduledConfig(aJobName);

		if (jobScheduleConfig == null) {
			log.error("Unable to start when  job  is removed  : %s", aJobName);
			throw new AsyncProcessorException(
					"Start action can not start the job " + aJobName + "  is  removed . ");
		}
		try {
			// The boolean result is not checked, so true is returned even when the job was not
			// eligible or not enabled and nothing was scheduled.
			scheduleJob(executor, jobScheduleConfig);
		} catch (Exception ex) {
			log.error(ex,"Unable to start  job    : %s", aJobName);
			throw new AsyncProcessorException(ex);
		}
		return true;
	}

	private JobScheduleConfig getJobScheduledConfig(String aJobName) {
		// Upper-cases the name because addResolvedJob stores configs under upper-cased purposes,
		// so "myjob" finds the entry stored as "MYJOB".
		return this.registeredJobs.getRegisterJob(aJobName.toUpperCase());
	}

    private boolean isJobScheduled(String pyPurpose)
    {
        // A job counts as scheduled when the runtime details provider has a JobRunTime for it.
        return this.runtimeDetailsprovider.getJobRunTimeByJobId(pyPurpose) != null;
    }

	/**
	 * Cancels every purpose in the registry and, when asked, polls once a second until the current
	 * node reports zero scheduled jobs; an interrupt during the wait ends it with
	 * AsyncProcessorException.
	 */
	private void cancelAllRegisterJobs(boolean removeFromRegisteredJobs, boolean waitForStoppingOfAllJobs) {
		Set<String> scheduledJobs = findAllRegisterJobs();
		log.debug("Cancelling all registred jobs: %s", scheduledJobs);
		for (String jobId : scheduledJobs) {
			cancelJobScheduler(jobId, removeFromRegisteredJobs);
		}
		if (waitForStoppingOfAllJobs) {
			while (this.runtimeDetailsprovider.getCountOfScheduledJobsOnCurrentNode() != 0) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					log.error("Interrupted while waiting for cancellation  of job schedulers", ex);
					throw new AsyncProcessorException("All jobs are not completed", ex);
				}
			}
		}
	}

    private Set<String> findAllRegisterJobs()
    {
        return registeredJobs.findAllRegisterJobs();
    }

    private void reRegisterAllJobs(PRThread thread) throws DatabaseException
    {
        // Walks the same distinct-purpose query result as first registration.
        Iterator<ClipboardProperty> jobLIstIterator = retrieveScheduleInstances(thread);

        StringMap keys = new HashStringMap();
        keys.put("pxObjClass", "Rule-Async-JobScheduler");

        // Per purpose the order matters: drop a disabled config from the registry, cancel a
        // running job that is invalid, changed or uses the system runtime context, and then
        // schedule a job that has no runtime or uses that context.
        while (jobLIstIterator.hasNext())
        {
            ClipboardPage currentJob = jobLIstIterator.next().getPageValue();
            String purpose = currentJob.getString("pyPurpose");
            try
            {
                // A null page means the rule no longer resolves for this requestor;
                // cancelUpdatedOrInvalidJob then treats the job as invalid.
                ClipboardPage resolvedJob = resolveJob(keys, thread, purpose);
				removeFromResolvedJobListForDisableJob(purpose);
                cancelUpdatedOrInvalidJob(purpose, resolvedJob);
                scheduleValidJob(resolvedJob, purpose);
            }
            catch (Exception e)
            {
                log.error(e, "Failed to register the Job Scheduler with  [%s].", purpose);
                dependencies.getAlertLogger().logRegistrationFailureAlert(purpose, e);
            }
        }
    }

	/**
	 * Only acts when a registry entry exists and its config reports not enabled; enabled or absent
	 * entries are left untouched.
	 */
	private void removeFromResolvedJobListForDisableJob(String aPurpose) {

		Optional.ofNullable(registeredJobs.getRegisterJob(aPurpose)).filter(cfg -> !cfg.isEnabled())
				.ifPresent(cfg -> {
					log.debug("%s is disabled. Remove from job registry.", aPurpose);
					registeredJobs.removeRegisterJob(aPurpose);
				});
	}

	/**
	 * Jobs with no runtime entry are scheduled fresh; jobs using the system runtime context are
	 * scheduled again because cancelUpdatedOrInvalidJob cancelled them just before.
	 */
	private void scheduleValidJob(ClipboardPage aResolvedJob, String aPurpose) throws AsyncProcessorConfigException {
		if (null == runtimeDetailsprovider.getJobRunTimeByJobId(aPurpose) || useSystemRuntimeContext(aResolvedJob)) {
			//only for SRC case, cancelUpdatedOrInvalidJob(String, ClipboardPage)
			//did cancel and we need re-schedule again.
			scheduleJob(aPurpose, aResolvedJob);
		}
	}

	/**
	 * Does nothing for jobs without runtime details; those are left for scheduleValidJob to
	 * schedule.
	 */
	private void cancelUpdatedOrInvalidJob(String aPurpose, ClipboardPage aResolvedJob) {

		JobRunTime scheduledJOb = runtimeDetailsprovider.getJobRunTimeByJobId(aPurpose);
		if (scheduledJOb == null) {
			// case only schedule it, skip here
			return;
		}

		if (aResolvedJob == null || definitionHasChanged(aResolvedJob) || useSystemRuntimeContext(aResolvedJob)) {
			// case 1: job become invalid after refresh ruleset
			// case 2: job definition has been changed.
			// case 3: use setSystemRuntimeContext, every we need cancel job,
			// and re-schedule it again.
			cancelJobScheduler(scheduledJOb.getJobId());
		}
	}

	/**
	 * Detects a changed rule by comparing the instance key of the resolved page with the handle
	 * saved in the registry, for example "A" against "B" is changed; a missing registry entry also
	 * counts as changed.
	 */
	private boolean definitionHasChanged(ClipboardPage aResolvedJob) {

		String purpose = aResolvedJob.getString("pyPurpose");
		JobScheduleConfig registeredJob = registeredJobs.getRegisterJob(aResolvedJob.getString("pyPurpose"));
		if (registeredJob == null) {
			log.error("Job registry is missing %s config.", purpose);
			return true;
		}

		String currHandle = aResolvedJob.getString("pzInsKey");
		String prevHandle = registeredJob.getHandle();
		// Objects.equals keeps two null handles equal and a null on one side unequal without
		// throwing.
		boolean hasChanged = ! Objects.equals(prevHandle, currHandle);
		if (hasChanged) {
			log.trace("%s has changed. [prev: %s; curr: %s]", purpose, prevHandle, currHandle);
		}

		return hasChanged;

	}

    /**
     * Runs the purpose query into a fresh list page and returns an iterator over its pxResults
     * entries, each a page carrying pyPurpose.
     */
    private Iterator<ClipboardProperty> retrieveScheduleInstances(PRThread thread) throws DatabaseException
    {
        ClipboardPage resultsPage = thread.createPage("Code-Pega-List", "");
		resultsPage.putString("pxObjClass", "Code-Pega-List");
        resultsPage.putString("pyMaxRecords", "0");

        thread.getDatabase().executeRDB(prepareJobSchedulerQuery(), resultsPage);

        @SuppressWarnings("unchecked")
        Iterator<ClipboardProperty> jobLIstIterator = resultsPage.getProperty("pxResults").iterator();
        return jobLIstIterator;
    }

    private String prepareJobSchedulerQuery()
    {
        StringBuilder sb = StringBuilderFactory.acquire(256);

        // Builds a query selecting each distinct pyPurpose from the class of job scheduler rules,
        // restricted to rows whose pxObjClass is that same class and aliased so that the result
        // pages hold a pyPurpose property.
        sb.append("select distinct ").append("pyPurpose").append(" as \"").append("pyPurpose")
				.append("\" from {Class:").append("Rule-Async-JobScheduler").append("} where ").append("pxObjClass")
				.append(" = '").append("Rule-Async-JobScheduler").append("'");
        // Hands the pooled builder back and returns its content as a string.
        return StringBuilderFactory.exchangeForString(sb);
    }

    /**
     * First-registration loop: unlike reRegisterAllJobs it does no cancel or change detection and
     * only resolves and schedules each purpose.
     */
    private void resolveScheduleInstances(Iterator<ClipboardProperty> iterator, PRThread thread)
    {
        StringMap keys = new HashStringMap();
        keys.put("pxObjClass", "Rule-Async-JobScheduler");

        // The shared keys map is updated with each purpose by resolveJob, so every iteration opens
        // the rule for the current purpose only.
        while (iterator.hasNext())
        {
            ClipboardPage currentJob = iterator.next().getPageValue();
            String purpose = currentJob.getString("pyPurpose");
            try
            {
                resolveAndSchedule(keys, purpose, thread);
            }
            catch (Exception e)
            {
                log.error("Failed to register the Job Scheduler with  [" + purpose + "].", e);
                dependencies.getAlertLogger().logRegistrationFailureAlert(purpose, e);
            }
        }
    }

    private void scheduleAdhocJob(String pyPurpose, JobScheduleConfig jobScheduleConfig) throws AsyncProcessorConfigException
    {
        if (jobScheduleConfig != null)
        {
            // The adhoc flag is set on a config built from the registered one, not on the
            // registered config object itself.
            JobScheduleConfig adhocJobConfig = new JobScheduleConfig(jobScheduleConfig);
            adhocJobConfig.setAdhocRun(true);
            scheduleAdhocRun(executor, adhocJobConfig);
            log.debug("Adhoc run was enabled for resolved Job [%s].", pyPurpose);
        }
        else
        {
            log.debug("Unable to retrieve JobSchedulerConfig for Job [%s].", pyPurpose);
        }
    }

    /**
     * Requires eligibility for registration but does not consult isJobEnabled; an ineligible job
     * raises an exception instead of only being logged as in schedule.
     */
    private void scheduleAdhocRun(ActivityExecutor executor, JobScheduleConfig scheduleJobConfig)
    {
        // If job is eligible for registeration
        if (registrationEligibilityService.isEligibleForRegistration(scheduleJobConfig, isRegisteredJob))
        {
            try
            {
                // Hands a one-time run to the scheduler rather than going through the config's
                // applicable schedule.
                scheduler.scheduleOneTimeRun(createJobProcessor(executor, scheduleJobConfig));

                // logging the adhoc run for registered job scheduler
                log.debug("Registering adhoc run for Job Scheduler[%s].", scheduleJobConfig.getName());
                log.debug("Job Scheduled : %s", scheduleJobConfig);
            }
            catch (Exception ex)
            {
                log.error(ex,"Failed to schedule adhoc run for Job Scheduler[%s].",scheduleJobConfig.getName());
                throw new AsyncProcessorException("Failed to schedule adhoc run for Job Scheduler[" + scheduleJobConfig.getName() + "].", ex);
            }
        }
        else
        {
            // Log a message noting the adhoc run is not registered for the job scheduler
            log.debug(
                    "Adhoc run for Job Scheduler [%s] is not scheduled because either it is not enabled or not applicable for current node",
                    scheduleJobConfig.getName());
            throw new AsyncProcessorException("Adhoc run for Job Scheduler [" + scheduleJobConfig.getName()
                    + "] is not scheduled because either it is not enabled or not applicable for the selected node");
        }
    }

	/**
	 * Opens the rule for one purpose and schedules it; a rule that does not resolve only produces
	 * a debug message.
	 */
	private void resolveAndSchedule(StringMap keys, String pyPurpose, PRThread thread) throws DatabaseException, AsyncProcessorConfigException
    {
		ClipboardPage resolvedJob = resolveJob(keys, thread, pyPurpose);
		scheduleJob(pyPurpose, resolvedJob);
    }

	private void scheduleJob(String pyPurpose, ClipboardPage resolvedJob) throws AsyncProcessorConfigException {
		if (resolvedJob != null) {
			// Must run before the config is built so that a job using the system runtime context
			// carries an empty access group into its JobScheduleConfig.
			resetAccessGroup(resolvedJob);
			JobScheduleConfig jobScheduleConfig = new JobScheduleConfig(resolvedJob, dependencies
					.getRecurrencePatternFactory(), nodeClassification, dependencies.getAlertService());
			// The config is stored in the registry before scheduling, so the registry holds it
			// even when the job turns out to be ineligible or disabled.
			addResolvedJob(pyPurpose, jobScheduleConfig);
			schedule(executor, jobScheduleConfig);
			log.debug("Resolved Job Scheduler for  [%s].", pyPurpose);
		} else {
			log.debug("Unable to identify Job Scheduler for [%s].", pyPurpose);
		}
	}

    /**
     * Instead of using the requestor's access group, the job access group is set to "" when the job is running in the
     * context of the system runtime context.
     */
    private void resetAccessGroup(ClipboardPage resolvedJob)
    {
        if (useSystemRuntimeContext(resolvedJob))
        {
            resolvedJob.putString("pyAccessGroup", "");
        }
    }

    private boolean useSystemRuntimeContext(ClipboardPage resolvedJob)
    {
        // Reads the pyAccessGroupContext flag of the resolved rule; this flag drives the access
        // group reset and the forced cancel and reschedule during re-registration.
        return resolvedJob.getBoolean("pyAccessGroupContext");
    }

    private ClipboardPage resolveJob(StringMap keys, PRThread thread, String pyPurpose) throws DatabaseException
    {
        // Mutates the caller's keys map so the same map can be reused across purposes.
        keys.put("pyPurpose", pyPurpose);
        return thread.getDatabase().open(keys, false);
    }

    /**
     * Wraps scheduleJob so that a job that is not scheduled is only logged at debug level, not
     * reported as an error.
     */
    private void schedule(ActivityExecutor executor, JobScheduleConfig scheduleJobConfig) throws AsyncProcessorConfigException
    {
		// If job is eligible for registeration
		if (!scheduleJob(executor, scheduleJobConfig)) {
            // Log a message noting the job scheduler is not registered
            log.debug("Job Scheduler [%s] is not registered  due to either it is not enabled or not applicable for current node or it is startup only.",
                    scheduleJobConfig.getName());
        }
    }

	private boolean scheduleJob(ActivityExecutor executor, JobScheduleConfig scheduleJobConfig)
			throws AsyncProcessorConfigException
			{

		// Both checks must pass; the eligibility check runs first, so the override lookup in
		// isJobEnabled only hits the database for eligible jobs.
		if (registrationEligibilityService.isEligibleForRegistration(scheduleJobConfig, isRegisteredJob) && isJobEnabled(scheduleJobConfig)) {
			// The config's applicable strategy decides how the job is put on the scheduler, using
			// a new processor built for this config.
			scheduleJobConfig.getApplicable().schedule(scheduleJobConfig, scheduler,
					createJobProcessor(executor, scheduleJobConfig));
			log.debug("Registering the Job Scheduler [%s].", scheduleJobConfig.getName());
			log.debug("Job Scheduled : %s", scheduleJobConfig);
			return true;
		}
		return false;
	}

	/**
	 * Get the state of the Job. The enabled state from the rule is overridden by an override instance, if one exists.
	 * @param scheduleJobConfig the job configuration
	 * @return whether the job is enabled
	 */
	private boolean isJobEnabled(JobScheduleConfig scheduleJobConfig) throws AsyncProcessorConfigException
	{	
		boolean isEnabled = scheduleJobConfig.isEnabled();
		try
		{
			com.google.common.base.Optional<JobState> overrideInstance = dependencies.getJobSchedulerOverrideInstanceService()
					.findOverrideInstance(scheduleJobConfig.getName());
			// An override instance wins over the rule: for example a rule enabled as true with an
			// override reporting false gives false.
			return overrideInstance.isPresent() ? overrideInstance.get().getJobStatus() : isEnabled;
			
		}
		catch (DatabaseException e)
		{
			// Only the message of the database failure is carried into the configuration
			// exception.
			throw new AsyncProcessorConfigException(e.getMessage());
		}
	}

    private void addResolvedJob(String pyPurpose, JobScheduleConfig jobScheduleConfig)
    {
    	// Upper-cases the key so that lookups through getJobScheduledConfig match regardless of
    	// the case of the purpose.
    	this.registeredJobs.store(pyPurpose.toUpperCase(), jobScheduleConfig);
    }

    @Override
    public void stopJob(String jobName)
    {
        // Refuses to stop a job with no runtime details; a scheduled job is cancelled but stays in
        // the registry so startJob can schedule it again.
        if (!this.isJobScheduled(jobName))
        {
            log.error("Unable to stop job: %s which is not scheduled.", jobName);
            throw new AsyncProcessorException("Stop action can not stop the job " + jobName + "  which is not running.");
        }
        scheduler.cancelJob(jobName);
    }

	/**
     * Mark all jobs as disabled and cancel all registered jobs, waiting until no job is scheduled on the current node.
     */
    void cancelAllJobs()
    {
        // Disables jobs first so that eligibility checks made while the cancellation runs see jobs
        // as disabled; registry entries are kept for startAllJobs.
        this.registrationEligibilityService.disableJobs();
        cancelAllRegisterJobs(/*removeFromRegisteredJobs=*/ false, true);
    }

    /**
     * Re-enables jobs, then re-registers with a condition that is always true, so the work is not
     * tied to a rule-set list change.
     */
    void startAllJobs()
    {
        this.registrationEligibilityService.enableJobs();
        validateAndReRegisterAllJobSchedulers(t -> true);
    }

    /**
     * Each call builds a new processor with two handlers, PDC support and usage monitoring, passed
     * as an immutable list in that order.
     */
    private JobSchedulerProcessor createJobProcessor(ActivityExecutor executor, JobScheduleConfig scheduleJobConfig)
    {
        return new JobSchedulerProcessor(scheduleJobConfig, executor, sessionProvider, dependencies, ImmutableList.of(new PdcSupportHandler(dependencies.getAlertService()),
                new JobSchedulerUsageMonitor()));
    }
}
