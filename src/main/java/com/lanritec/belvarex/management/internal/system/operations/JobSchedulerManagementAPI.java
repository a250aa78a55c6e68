/*
 * Job scheduler management operations for an admin view. Most public operations call
 * operationService.checkSecurity for their operation and then hand off to the node, trace, enable,
 * override-instance or alert service. getAllJobInfo builds one JobInfo list in three fixed phases:
 * history rows from the database summary, then runtime-scheduled jobs, then the remaining resolved
 * jobs. The phases share two maps and remove entries as they use them, so each later phase sees
 * only what earlier phases left. populateJobInfo copies such a list into clipboard rows, and
 * fixJob runs fix strategies that clear a job's lock in a distributed map.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.google.common.collect.ImmutableList;
import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.cluster.internal.NodeClassificationImpl;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.management.JobInfo;
import com.lanritec.belvarex.priv.management.api.IJobSchedulerManagementAPI;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.AlertConfig;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.cluster.Cluster;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.cluster.management.ClusterManager;
import com.lanritec.platform.datagrid.map.DistributedMap;
import com.lanritec.platform.datagrid.map.DistributedMapController;
import com.lanritec.platform.executor.jobscheduler.JobInformationProvider;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerAlertService;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerManager;
import com.lanritec.platform.executor.jobscheduler.JobState;
import com.lanritec.platform.executor.jobscheduler.JobSummary;
import com.lanritec.platform.executor.jobscheduler.internal.JobSchedulerOverrideInstanceService;
import com.lanritec.platform.executor.jobscheduler.internal.JobSchedulerOverrideInstanceServiceImpl;
import com.lanritec.platform.executor.jobscheduler.internal.JobTraceOpertationsImpl;
import com.lanritec.platform.executor.jobscheduler.internal.config.ScheduleScope;
import com.lanritec.platform.executor.jobscheduler.operations.JobSchedulerOperationService;
import com.lanritec.platform.executor.jobscheduler.operations.JobTraceOpertations;
import com.lanritec.platform.executor.jobscheduler.runtime.JobRuntimeDetailsProvider;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;
import com.lanritec.platform.executor.jobscheduler.util.ClusterLevelScheduledJobInfo;
import com.lanritec.platform.executor.queueprocessor.AsyncProcessorException;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

//Implementation of Job Scheduler Management API

public class JobSchedulerManagementAPI implements IJobSchedulerManagementAPI
{
	private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id:$");

	private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(JobSchedulerManagementAPI.class);

	/**
	 * Status and runs-on display labels used by populateJobInfo, followed by the names of the row
	 * properties it writes.
	 */
	private static final String EMPTY_STRING = "";
	private static final String ENABLED = "Enabled";
	private static final String DISABLED = "Disabled";
	private static final String ALL_ASSOCIATED_NODES = "All associated nodes";
	private static final String ANY_ONE_ASSOCIATED_NODE = "Any one associated node";
	private static final String PX_ASSOCIATED_NODES= "pxAssociatedNodes";
	private static final String PY_IS_JOB_SOFT_ENABLED= "pyIsJobSoftEnabled";
	private static final String PY_JOB_SOFT_STATUS= "pyJobSoftStatus";
	private static final String PX_SUCCESS= "pxSuccess";
	private static final String PX_AVERAGE_DURATION= "pxAvgDuration";
	private static final String PX_FAILURE_COUNT= "pxFailureCount";
	private static final String PX_EXECUTIONS= "pxExecutions";
	private static final String PZ_RULESET_LOCKED= "pzIsRulesetLocked";

	private final JobInformationProvider jobInformationProvider;

	/**
	 * Reads the job history summary page that feeds the first aggregation phase.
	 */
	private final JobSchedulerManagerDBService dbService;

	private final JobSchedulerManagementOperationService operationService;

	private final JobTraceService traceService;

	private final Supplier<Cluster> cluster;

	private final Supplier<DistributedMapController> distributedMapController;

	private final JobSchedulerNodeService nodeService;

	private final JobSchedulerOverrideInstanceService dataInstanceService;

	/**
	 * Used by startJob and stopJob to enable or disable a job.
	 */
	private final JobSchedulerOperationService enableService;
	
	private final JobRuntimeDetailsProvider runtimeDetailsProvider;
	
	/**
	 * Used only by getAlertDefaultConfig.
	 */
	private final JobSchedulerAlertService jobSchedulerAlertService;
	
	/**
	 * Each strategy maps a job id to a (success, message) pair; fixJob collects their results.
	 */
	private final Collection<Function<String,Pair<Boolean,String>>> jobFixStrategies;
	
	public JobSchedulerManagementAPI(final JobSchedulerAlertService jobSchedulerAlertService, final JobInformationProvider jobInformation, final JobSchedulerManagerDBService dbService,
			final JobSchedulerManagementOperationService operationService, final JobTraceOpertations jobTraceOpertations, final JobSchedulerNodeService nodeService,
			final JobSchedulerOperationService jobSchedulerOperationService , final JobSchedulerOverrideInstanceService dataInstanceService , 
			final JobRuntimeDetailsProvider runtimeDetailsProvider)
	{
		// Delegates with suppliers that look up the cluster and distributed map controller from
		// PRModulesProvider on each get() call, not once at construction.
		this(jobSchedulerAlertService, jobInformation,dbService,operationService,jobTraceOpertations,nodeService,jobSchedulerOperationService,dataInstanceService,runtimeDetailsProvider,()->PRModulesProvider.get().getCluster(),()->PRModulesProvider.get().getDistributedMapController());
	}


	public JobSchedulerManagementAPI(final JobSchedulerAlertService jobSchedulerAlertService, final JobInformationProvider jobInformation, final JobSchedulerManagerDBService dbService,
			final JobSchedulerManagementOperationService operationService, final JobTraceOpertations jobTraceOpertations, final JobSchedulerNodeService nodeService,
			final JobSchedulerOperationService jobSchedulerOperationService , final JobSchedulerOverrideInstanceService dataInstanceService , 
			final JobRuntimeDetailsProvider runtimeDetailsProvider, final Supplier<Cluster> cluster, final Supplier<DistributedMapController> distributedMapController  )
	{
		this.jobSchedulerAlertService = jobSchedulerAlertService;
		this.jobInformationProvider = jobInformation;
		this.dbService = dbService;
		this.operationService = operationService;
		this.enableService = jobSchedulerOperationService;
		this.dataInstanceService = dataInstanceService;
		// The trace service is built here rather than injected, and shares operationService and
		// runtimeDetailsProvider with this class.
		this.traceService = new JobTraceService(operationService, jobTraceOpertations, runtimeDetailsProvider);
		this.nodeService = nodeService;
		this.runtimeDetailsProvider = runtimeDetailsProvider;
		this.cluster = cluster;
		this.distributedMapController = distributedMapController;
		// The only strategy is DeadlockFix, an inner class that reads the cluster and
		// distributedMapController suppliers of this instance.
		this.jobFixStrategies = ImmutableList.of(new DeadlockFix());
	}



	/**
	 * A factory method for initializing all job management service.
	 *
	 * @return its an instance of {@code JobSchedulerManagementAPI}
	 */
	public static IJobSchedulerManagementAPI getInstance()
	{
		// Get the current requestor thread
		final PRThread thread = ThreadContainer.get();
		// Validate the thread.
		if (thread == null)
		{
			// Without a requestor thread there is no context for the database service, so
			// construction stops here with a PRRuntimeException.
			oLog.error("Must be invoked in context of an active requestor");
			throw new PRRuntimeException("No active PRThread in ThreadContainer. Must be invoked in context of an active requestor");
		}
		// Builds a new service graph on every call; none of these collaborators is cached between
		// calls.
		JobRuntimeDetailsProvider runtimeDetailsProvider = PRModulesProvider.get().getExecutor().getJobSchedulerManager().getJobRuntimeDetailsProvider();
		final ClusterRemoteExecutor aExecutor = PRModulesProvider.get().getClusterRemoteExecutionAdapter();
		final JobTraceOpertations jobTraceOpertations = new JobTraceOpertationsImpl(PRModulesProvider.get().getCluster(),
				PRModulesProvider.get().getDistributedMapController());
		JobSchedulerManagementOperationService operationServiceObj = new JobSchedulerManagementOperationService(aExecutor);
		final JobSchedulerManager jobSchedulerManager = PRModulesProvider.get().getPegaExecutor().getJobSchedulerManager();
		final JobInformationProvider jobInformationProvider = jobSchedulerManager.getJobInformationProvider();
		JobSchedulerOverrideInstanceService dataInstanceService = new JobSchedulerOverrideInstanceServiceImpl(PREngineProvider.getSessionForModules());
		final JobSchedulerNodeService jobSchedulerNodeService = new JobSchedulerNodeService(jobInformationProvider, operationServiceObj,
				NodeClassificationImpl.getInstance(),PREngineProvider.getSession().getNodeContainer().getNodeUniqueID() );
		// The database service is bound to the requestor thread found above.
		return new JobSchedulerManagementAPI(jobSchedulerManager.getJobSchedulerAlertService(), jobInformationProvider, new JobSchedulerManagerDBService(thread), operationServiceObj, jobTraceOpertations,
				jobSchedulerNodeService,jobSchedulerManager.getJobSchedulerOperationService(),dataInstanceService,runtimeDetailsProvider);
	}

	public List<JobInfo> getAllJobInfo()
	{
		operationService.checkSecurity(JobSchedulerMgmt.getAllJobInfo);
		return getAggregateJobInfo();
	}

	public String traceJobNow(String jobId, String nodeId)
	{
		operationService.checkSecurity(JobSchedulerMgmt.traceJobNow);
		// For "ANY_NODE" the job is traced on its eligible nodes and only the "requestorID" of the
		// resulting page is returned, or null if there is no page; any other node id is traced
		// directly on that node.
		return "ANY_NODE".equals(nodeId) ? Optional.ofNullable(traceJobNow(jobId)).map(p -> p.getString("requestorID")).orElse(null)
				: traceService.traceJobNow(jobId, nodeId);
	}

	public ClipboardPage traceJobNow(String jobId)
	{
		operationService.checkSecurity(JobSchedulerMgmt.traceJobNow);
		// Eligible nodes are resolved through the public method, so its own security check also
		// runs.
		return traceService.traceJobNow(jobId, getEligibleNodeIdsForJob(jobId));
	}

	public boolean stopJob(final String jobId)
	{
		operationService.checkSecurity(JobSchedulerMgmt.stopJob);
		try
		{
			// Returns true whenever disableJob does not throw; an AsyncProcessorException is
			// rethrown as SystemOperationsException.
			enableService.disableJob(jobId);
			return true;
		}
		catch (final AsyncProcessorException e)
		{
			throw new SystemOperationsException(" Unable to stop the job " + jobId, e);
		}
	}

	public boolean startJob(final String jobId)
	{
		operationService.checkSecurity(JobSchedulerMgmt.startJob);
		// Starting a job also passes an upgrade check, which stopping does not.
		operationService.checkUpgrade(JobSchedulerMgmt.startJob);
		try
		{
			enableService.enableJob(jobId);
			return true;
		}
		catch (final AsyncProcessorException e)
		{
			throw new SystemOperationsException(" Unable to start the job " + jobId, e);
		}
	}
	
	public Map<Boolean, String> fixJob(String jobId){
		operationService.checkSecurity(IJobSchedulerManagementAPI.JobSchedulerMgmt.fixJob);
		// The result is keyed by the success flag. With the single DeadlockFix strategy it holds
		// one entry; if two strategies returned the same flag, Collectors.toMap would throw
		// IllegalStateException.
		return jobFixStrategies.stream().map(s->s.apply(jobId)).collect(Collectors.toMap(Pair::getKey, Pair::getValue));
	}

	public Set<String> getEligibleNodeIdsForJob(final String jobId)
	{
		operationService.checkSecurity(JobSchedulerMgmt.getEligibleNodeIdsForJob);
		return nodeService.getEligibleNodeIdsForJob(jobId);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.lanritec.belvarex.priv.management.api.IJobSchedulerManagementAPI#
	 * getAnyNodeIdforJob(java.lang.String)
	 */
	public String getAnyNodeIdforJob(final String jobId)
	{
		operationService.checkSecurity(JobSchedulerMgmt.getAnyNodeIdForJob);
		return nodeService.getAnyNodeIdforJob(jobId);
	}

	/**
	 * fetch the job details from runtime jobs and executed job and the details
	 * of the job which has never got executed/Assigned
	 *
	 */
	private List<JobInfo> getAggregateJobInfo()
	{
		// A DatabaseException is logged rather than propagated, so callers get the list as far as
		// it was built, possibly empty.
		final List<JobInfo> aggregateJobInfoList = new ArrayList<JobInfo>();
		try
		{
			createAggregateJobInfo(aggregateJobInfoList);
		}
		catch (final DatabaseException e)
		{
			oLog.error("Unable to fetch the job info from histrory table" + e.getMessage());
		}
		return aggregateJobInfoList;
	}

	/**
	 * Fetch the List of resolved jobs which is entire list of planned jobs
	 * Iterate the history data and Add when it find the match in jobDetail list
	 * so it is having the history details
	 *
	 * @param aAggregateJobInfoList the entire list whcih have to be shown to user
	 * @throws DatabaseException
	 *             When it is unable to fetch the data from history table
	 */
	private void createAggregateJobInfo(final List<JobInfo> aAggregateJobInfoList) throws DatabaseException
	{
		// Both maps are mutated below: matched entries are removed so later phases skip jobs
		// already listed. Example: resolved {A, B, C}, scheduled {B, D}, history rows for a and x.
		// Phase one lists A and drops it from resolved, and skips x because it is not resolved.
		// Phase two lists B and D if runtime details exist for them, and drops B from resolved.
		// Phase three lists C from its summary alone.
		final Map<String, JobSummary> allResovedJobsSummary = jobInformationProvider.getAllResolvedJobsInfo();
		final Map<String, List<String>> aScheduledJobsWithNodeId = runtimeDetailsProvider.getAllScheduledJobWithNodeId();
		//create JobInfo for Jobs which has been executed in the past
		createAndAddJobInfoForExecutedJob(aAggregateJobInfoList, allResovedJobsSummary,aScheduledJobsWithNodeId);
		//create JobInfo for scheduled Jobs
		createAndAddJobInfoForScheduledJob(aAggregateJobInfoList, aScheduledJobsWithNodeId, allResovedJobsSummary);
		//create JobInfo for resolved disable job
		createAndAddJobInfoForResolvedDisableJob(aAggregateJobInfoList, allResovedJobsSummary);

	}

	private void createAndAddJobInfoForScheduledJob(final List<JobInfo> aAggregateJobInfoList, final Map<String, List<String>> aScheduledJobsWithNodeId,
			final Map<String, JobSummary> aAllResovedJobsSummary )
	{
		
		for (Map.Entry<String, List<String>> entry : aScheduledJobsWithNodeId.entrySet())
		{
			// Only the first node id in each list is used to read runtime details; a job with no
			// runtime details on that node is skipped.
			JobRunTime job =runtimeDetailsProvider.getJobRunTimeOfANode(entry.getKey(), entry.getValue().get(0));
			if(null!= job){
			JobInfoBuilder builder =JobInfoBuilder.newBuilder()
					.withJobName(job.getJobId())
					.setJobStatus(String.valueOf(jobInformationProvider.isJobRuleStatusEnabled(job.getJobId())))
					.setnextRunTime(getNextRuntimeValue(job));
			populateRuleSetInfoAndSchedule(job.getJobId(), builder, aAllResovedJobsSummary);
			populateJobRunsOnInfo(job.getJobId(), builder, aAllResovedJobsSummary);
			populateNodeClassification(job.getJobId(), builder, aAllResovedJobsSummary);
			populateJobInMemoryStatus(job.getJobId(), builder);
			populatejobHandle(job.getJobId(),aAllResovedJobsSummary,builder);
			// Removing the upper-cased id keeps the resolved-only phase from listing this job a
			// second time.
			aAllResovedJobsSummary.remove(job.getJobId().toUpperCase());
			aAggregateJobInfoList.add(builder.build());
			}
		}
	}
	

	private void populatejobHandle(String jobId, Map<String, JobSummary> aAllResovedJobsSummary, JobInfoBuilder builder) {
		// Lookups into the resolved summary map use the upper-cased job name; a missing entry
		// leaves the handle unset.
		JobSummary jSummary= aAllResovedJobsSummary.get(jobId.toUpperCase());
		if(null != jSummary)
		builder.withHandle(jSummary.getHandle());
	}


	private Date getNextRuntimeValue(JobRunTime job)
	{
		// Null when there is no runtime entry or no next start; otherwise the Date of the next
		// start.
		if(null!=job &&  job.getNextRunStart()!=null ){
		return job.getNextRunStart().getTime();
		}
		return null;
	}

	private void createAndAddJobInfoForExecutedJob(final List<JobInfo> aAggregateJobInfoList, final Map<String, JobSummary> aAllResovedJobsSummary,final Map<String, List<String>> aScheduledJobsWithNodeId )
			throws DatabaseException
	{
		final ClipboardPage jobInfoPage = dbService.getJobSummary();
		// Each pxResults entry is one job's aggregated history row.
		final Iterator<ClipboardProperty> jobIiterator = jobInfoPage.getProperty("pxResults").iterator();
		ClipboardPage currentJob = null;
		while (jobIiterator.hasNext())
		{
			currentJob = jobIiterator.next().getPageValue();			
			createAndAddJobInfo(aAggregateJobInfoList, currentJob, aAllResovedJobsSummary,aScheduledJobsWithNodeId);
		}
		
	}

	private void createAndAddJobInfoForResolvedDisableJob(final List<JobInfo> aAggregateJobInfoList, final Map<String, JobSummary> aAllResovedJobsSummary)
	{
		// Only resolved jobs that had neither a history row nor runtime details are still in the
		// map at this point, so this phase lists them from their summary alone.
		for (Map.Entry<String, JobSummary> entry : aAllResovedJobsSummary.entrySet() )
		{
			final JobSummary summary = entry.getValue();
			final JobInfoBuilder builder = JobInfoBuilder.newBuilder().withRuleSet(summary.getRuleSet()).withSchedule(summary.getSchedule())
					.withRulesetLocked(summary.isRulesetLocked()).withJobName(summary.getName()).setJobStatus(summary.getJobStatus());
			populatejobHandle(summary.getName(), aAllResovedJobsSummary, builder);
			populateJobInMemoryStatus(summary.getName(),builder);
			populateJobRunsOnInfo(entry.getKey(), builder, aAllResovedJobsSummary);
			populateNodeClassification(entry.getKey(), builder, aAllResovedJobsSummary);
			aAggregateJobInfoList.add(builder.build());
			
		}
	}

	private void createAndAddJobInfo(final List<JobInfo> aAggregateJobInfoList, final ClipboardPage aCurrentJob, final Map<String, JobSummary> aAllResovedJobsSummary, final Map<String, List<String>> aScheduledJobsWithNodeId )
	{
		// Upper-cased so it matches the resolved summary lookups; the builder still gets the row's
		// original job name from createJobInfoFromClipboardPage.
		final String jobName = aCurrentJob.getString("jobName").toUpperCase();
		// History rows for jobs that are not resolved are dropped.
		if (isValidJobInfo(jobName, aAllResovedJobsSummary))
		{
			// Read before populateJobStatus, which removes this job's summary entry from the map.
			final boolean isStartup = aAllResovedJobsSummary.get(jobName).isStartup();
			final JobInfoBuilder builder = JobInfoBuilder.newBuilder();
			// Every populate step that reads the summary map runs before populateJobStatus removes
			// the entry; moving one after it would leave that field unset.
			populateRuleSetInfoAndSchedule(jobName, builder, aAllResovedJobsSummary);
			populatejobHandle(jobName, aAllResovedJobsSummary, builder);
			createJobInfoFromClipboardPage(aCurrentJob, builder);
			populateJobRunsOnInfo(jobName, builder, aAllResovedJobsSummary);
			populateNodeClassification(jobName, builder, aAllResovedJobsSummary);
			populateJobStatus(jobName, builder, aAllResovedJobsSummary);
			// Must run before populateNextRunTime, which reads the in-memory status from the
			// builder.
			populateJobInMemoryStatus(jobName, builder);
			populateNextRunTime(jobName, builder, isStartup, aScheduledJobsWithNodeId);
			// Runs after populateNextRunTime because getNodeId reads this map; the removal keeps
			// the scheduled-job phase from listing this job again.
			removeFromScheduledListIfRuntimeInfoPresent(jobName, aScheduledJobsWithNodeId);
			aAggregateJobInfoList.add(builder.build());
		}
	}

	private void populateNodeClassification(final String aJobName, final JobInfoBuilder aBuilder, final Map<String, JobSummary> aAllResovedJobsSummary)
	{
		// No summary entry leaves the node classification unset, and the row shows it as null.
		final JobSummary jobSummary = aAllResovedJobsSummary.get(aJobName.toUpperCase());
		if (jobSummary != null)
		{
			aBuilder.withNodeClassification(jobSummary.getNodeClassification());
		}
		
	}

	/**
	 * Expects the already upper-cased name, since the key check is exact.
	 */
	private boolean isValidJobInfo(final String aJobName, final Map<String, JobSummary> allResovedJobsSummary)
	{
		return allResovedJobsSummary.containsKey(aJobName);
	}

	private void removeFromScheduledListIfRuntimeInfoPresent(String jobName, Map<String, List<String>> aScheduledJobsWithNodeId )
	{
		// Keyed by the upper-cased name from the history row; a job absent from the map is a
		// no-op.
		aScheduledJobsWithNodeId.remove(jobName);
		
	}
	
	private void createJobInfoFromClipboardPage(final ClipboardPage aCurrentJob, final JobInfoBuilder aBuilder)
	{
		aBuilder.withJobName(aCurrentJob.getString("jobName"))
				.setTotalJobExecutions(aCurrentJob.getInteger("JobCount"))
				.setTotalExecutionTime(Optional.ofNullable(aCurrentJob.getStringIfPresent("TotalExecutionTime"))
						.filter(StringUtils::isNotBlank)
						.map(Long::parseLong)
						.orElse(0L))
				.setLastRunTime(getDateValue(aCurrentJob, "lastRun"))
				.setTotalFailedExecutions(aCurrentJob.getInteger("totalFailedExecutions"));
	}

	private Date getDateValue(final ClipboardPage aCurrentJob, final String aReference)
	{

		// A blank stored string is treated as no date, so getDate is only called when text is
		// present.
		if(!StringUtils.isBlank(aCurrentJob.getString(aReference)))
		{
		return aCurrentJob.getDate(aReference);
		}
		
		return null;
	}

	private void populateRuleSetInfoAndSchedule(final String aJobName, final JobInfoBuilder aBuilder, final Map<String, JobSummary> aAllResovedJobsSummary)
	{
		final JobSummary jobSummary = aAllResovedJobsSummary.get(aJobName.toUpperCase());
		if (null != jobSummary)
		{
			aBuilder.withRuleSet(jobSummary.getRuleSet())
					.withRulesetLocked(jobSummary.isRulesetLocked())
					.withSchedule(jobSummary.getSchedule());
		}
	}

	private void populateJobRunsOnInfo(final String aJobName, final JobInfoBuilder aBuilder, final Map<String, JobSummary> aAllResovedJobsSummary)
	{
		final JobSummary jobSummary = aAllResovedJobsSummary.get(aJobName.toUpperCase());
		if (jobSummary != null)
		{
			aBuilder.withJobRunsOn(jobSummary.getJobScope());
		}
	}

	private void populateJobStatus(final String aJobName, final JobInfoBuilder aBuilder, final Map<String, JobSummary> aAllResovedJobsSummary)
	{
		// Uses the name without upper-casing, relying on createAndAddJobInfo having done it; the
		// caller has already checked that the key exists. The removal is what stops the
		// resolved-only phase from repeating the job.
		final JobSummary jobSummary = aAllResovedJobsSummary.get(aJobName);
		aBuilder.setJobStatus(jobSummary.getJobStatus());
		aAllResovedJobsSummary.remove(aJobName);

	}

	private void populateJobInMemoryStatus(final String aJobName, final JobInfoBuilder aBuilder)
	{
		// Goes through the public method, so a security check and an override lookup run for each
		// listed job.
		final boolean jobInMemoryStatus = fetchCurrentJobStatus(aJobName);
		aBuilder.setJobInMemoryStatus(jobInMemoryStatus);
	}

	private void populateNextRunTime(final String aJobName, final JobInfoBuilder aBuilder, final boolean isStartup, final Map<String, List<String>> aScheduledJobsWithNodeId)
	{

		// Startup jobs and jobs disabled in memory show no next run time.
		if (!isStartup && !isJobDisabledInMemory(aBuilder))
		{
			// The node id may be null if the job is not in the scheduled map; the provider then
			// gets a null node.
			JobRunTime job = runtimeDetailsProvider.getJobRunTimeOfANode(aJobName,getNodeId(aJobName,aScheduledJobsWithNodeId)) ;
			aBuilder.setnextRunTime(getNextRuntimeValue(job));
		}
		else
		{
			aBuilder.setnextRunTime(null);
		}
	}

	private String getNodeId(final String aJobName, final Map<String, List<String>> aScheduledJobsWithNodeId)
	{
		// Only the first listed node is used; a job missing from the map yields null.
		return null == aScheduledJobsWithNodeId.get(aJobName) ? null : aScheduledJobsWithNodeId.get(aJobName).get(0);
	}

	private boolean isJobDisabledInMemory(final JobInfoBuilder aBuilder)
	{
		// Reads the package-private field directly. It defaults to false, so a builder that never
		// had the status set counts as disabled.
		return !aBuilder.jobInMemoryStatus;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.lanritec.belvarex.priv.management.api.IJobSchedulerManagementAPI#
	 * fetchCurrentJobStatus(java.lang.String)
	 */
	public boolean fetchCurrentJobStatus(final String jobName)
	{
		// An override data instance, when present, decides the status; otherwise the rule's
		// enabled flag is used. A DatabaseException from the lookup becomes
		// SystemOperationsException.
		operationService.checkSecurity(JobSchedulerMgmt.fetchCurrentJobStatus);
		final boolean jobRuleStatus = jobInformationProvider.isJobRuleStatusEnabled(jobName);
		try
		{
			final com.google.common.base.Optional<JobState> dataInstance = dataInstanceService.findOverrideInstance(jobName);
			return dataInstance.isPresent() ? dataInstance.get().getJobStatus():jobRuleStatus;
		}
		catch (final DatabaseException e)
		{
			throw new SystemOperationsException("Unable to find Data Instance",e);
		}
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.lanritec.belvarex.priv.management.api.IJobSchedulerManagementAPI#populateJobInfo
	 * (com.lanritec.belvarex.pub.clipboard.ClipboardProperty, java.util.List)
	 */
	public void populateJobInfo(ClipboardProperty jobInfoPageList, List<JobInfo> jobInfoList)
	{
		operationService.checkSecurity(JobSchedulerMgmt.populateJobInfo);
		for (int i = 0; i < jobInfoList.size(); i++) {
			// Takes a row page with index -1 once per job; all fields of the row are then filled
			// from that JobInfo.
			ClipboardPage jobRow = jobInfoPageList.getPageValue(-1);
			final JobInfo currentJob = jobInfoList.get(i);
			jobRow.putString("pyRuleSet", currentJob.getRuleSet());
			jobRow.putString("pyRecurringFrequency", currentJob.getSchedule());
			jobRow.putString("pxJobName", currentJob.getJobName());
			final String status = currentJob.getJobStatus();
			// "false" maps to Disabled and "true" to Enabled; any other value, including null,
			// leaves the status empty.
			String jobStatus=EMPTY_STRING;
			if("false".equals(status)){
				jobStatus = DISABLED;
			}
			else if("true".equals(status)){
				jobStatus = ENABLED;
			}
			jobRow.putString("pxJobStatus", jobStatus);
			String runson = currentJob.getJobRunsOn();

			// Scope values are replaced by display labels; any other value is written unchanged.
			if (ScheduleScope.ASSOCIATED_NODE.getValue().equals(runson)) {
				runson = ALL_ASSOCIATED_NODES;
			}
			if (ScheduleScope.CLUSTER.getValue().equals(runson)) {
				runson = ANY_ONE_ASSOCIATED_NODE;
			}
			jobRow.putString("pxRunsOn", runson);
			final Set<String> associatedNodesSet = currentJob.getNodeClassification();
			// Node classifications are joined with "; ", for example {A, B} becomes "A; B".
			final String associatedNodes = StringUtils.join(associatedNodesSet, "; ");
			jobRow.putString(PX_ASSOCIATED_NODES,associatedNodes);
			jobRow.getProperty(PZ_RULESET_LOCKED).setValue(currentJob.isRulesetLocked());
			jobRow.getProperty(PX_EXECUTIONS).setValue(currentJob.getTotalJobExecutions());
			jobRow.getProperty(PX_FAILURE_COUNT).setValue(currentJob.getTotalFailedExecutions());
			// Long integer division, then widened to double: 1000 ms over 3 runs gives 333.0. Zero
			// executions gives 0.0 instead of dividing by zero.
			jobRow.getProperty(PX_AVERAGE_DURATION).setValue(currentJob.getTotalJobExecutions() == 0 ? 0.0 : currentJob.getTotalExecutionTime()/currentJob.getTotalJobExecutions());
			// Success percentage with truncating integer math: 10 runs with 2 failures gives "80",
			// and 3 runs with 1 failure gives "66". Zero runs gives an empty string.
			jobRow.getProperty(PX_SUCCESS).setValue(currentJob.getTotalJobExecutions() == 0 ? "" : Integer.toString((currentJob.getTotalJobExecutions()-currentJob.getTotalFailedExecutions())*100/currentJob.getTotalJobExecutions()));
			jobRow.getProperty("pxLastRun").setValue(currentJob.getLastRunTime());
			jobRow.getProperty("pxNextRun").setValue(currentJob.getNextRunTime());
			jobRow.getProperty(PY_IS_JOB_SOFT_ENABLED).setValue(currentJob.isJobRunStatus());
			// The soft status label follows the same flag written to the soft-enabled property
			// above.
			boolean jobRunStatus = currentJob.isJobRunStatus();
			if (jobRunStatus)
			{
				jobRow.getProperty(PY_JOB_SOFT_STATUS).setValue(ENABLED);
			}
			else
			{
				jobRow.getProperty(PY_JOB_SOFT_STATUS).setValue(DISABLED);
			}
			jobRow.getProperty("pzInsKey").setValue(currentJob.getHandle());
		}
		
	}
	
	@Override
	public AlertConfig getAlertDefaultConfig(String alertId) {
		operationService.checkSecurity(JobSchedulerMgmt.getAlertDefaultConfig);
		return jobSchedulerAlertService.getAlertDefaultConfig(alertId);
	}
	
	/**
	 * Mutable builder filled by several populate steps in turn; unset fields stay null, 0 or false
	 * in the built JobInfo.
	 */
	private static class JobInfoBuilder
	{
		private String ruleSet;
		private boolean isRulesetLocked;
		private String jobName;
		private String schedule;
		private int totalJobExecutions;
		private String jobStatus;
		private long totalExecutionTime;
		private Date lastRunTime;
		private Date nextRunTime;
		private int totalFailedExecutions;
		/**
		 * Package-private so isJobDisabledInMemory can read it; unlike the other fields it has no
		 * getter.
		 */
		boolean jobInMemoryStatus;
		private String runsOn;
		private Set<String> nodeClassification;
		private String handle;

		public static JobInfoBuilder newBuilder()
		{
			return new JobInfoBuilder();
		}

		public JobInfoBuilder withNodeClassification(final Set<String> nodeClassification)
		{
			this.nodeClassification = nodeClassification;
			return this;
		}

		public JobInfoBuilder withJobName(final String aJobName)
		{
			jobName = aJobName;
			return this;
		}

		public JobInfoBuilder setTotalJobExecutions(final int aTotalJobExecutions)
		{
			totalJobExecutions = aTotalJobExecutions;
			return this;
		}

		public JobInfoBuilder setJobStatus(final String aJobStatus)
		{
			jobStatus = aJobStatus;
			return this;
		}

		public JobInfoBuilder setTotalExecutionTime(final long aTotalExecutionTime)
		{
			totalExecutionTime = aTotalExecutionTime;
			return this;
		}

		public JobInfoBuilder setLastRunTime(final Date aLastRunTime)
		{
			lastRunTime = aLastRunTime;
			return this;
		}

		public JobInfoBuilder setnextRunTime(final Date aNextRunTime)
		{
			nextRunTime = aNextRunTime;
			return this;
		}

		public JobInfoBuilder setTotalFailedExecutions(final int aTotalFailedExecutions)
		{
			totalFailedExecutions = aTotalFailedExecutions;
			return this;
		}

		public JobInfoBuilder setJobInMemoryStatus(final boolean aJobInMemoryStatus)
		{
			jobInMemoryStatus = aJobInMemoryStatus;
			return this;
		}

		public JobInfoBuilder withJobRunsOn(final String aRunsOn)
		{
			runsOn = aRunsOn;
			return this;
		}

		public JobInfoBuilder withRuleSet(final String aRuleSet)
		{
			ruleSet = aRuleSet;
			return this;
		}

		public JobInfoBuilder withRulesetLocked(final boolean aIsRulesetLocked)
		{
			isRulesetLocked = aIsRulesetLocked;
			return this;
		}

		public JobInfoBuilder withSchedule(final String aSchedule)
		{
			schedule = aSchedule;
			return this;
		}
		
		public JobInfoBuilder withHandle(final String hanle)
		{
			this.handle = hanle;
			return this;
		}

		public JobInfo build()
		{
			// The argument order must match the JobInfo constructor.
			return new JobInfo(ruleSet, isRulesetLocked, jobName, schedule, totalJobExecutions, jobStatus, totalExecutionTime, lastRunTime, nextRunTime, totalFailedExecutions, jobInMemoryStatus,
					runsOn, nodeClassification,handle);
		}
	}
	
	/**
	 * Clears a job's cluster-level lock and reports who held it. Any exception becomes a (false,
	 * message) pair instead of propagating, so fixJob still returns a result.
	 */
	private class DeadlockFix implements Function<String,Pair<Boolean,String>>{
		
		@Override
		public Pair<Boolean, String> apply(String jobId) {
			try {
				// If a lock holder was found and reset, the message says whether it is a current
				// cluster member; otherwise the job is reported as having no lock.
				return this.removeJobLock(jobId).map(uuid->respondResetLock(jobId,uuid)).orElseGet(()->respondNoLock(jobId));
			}catch (Exception e) {
				return respondFailure(e);
			}
		}
		
		private Optional<String> removeJobLock(String jobId) {
			// Both this call and the next open the same named map.
			DistributedMap<String, ClusterLevelScheduledJobInfo> jobInfoMap = getJobLockingMap();
			ClusterLevelScheduledJobInfo jobInfo = getJobLockingMap().get(jobId);
			// Only an entry with a currently executing node counts as locked; a missing entry or a
			// null holder returns empty and changes nothing.
			if (null != jobInfo && jobInfo.getCurrentlyExecutingNodeUUID() != null) {
				String uid = jobInfo.getCurrentlyExecutingNodeUUID();
				// The entry is reset and then put back under the same key, so the map holds the
				// reset state.
				jobInfo.reset();
				jobInfoMap.put(jobId, jobInfo);				
				return Optional.of(uid);
			}
			return Optional.empty();
		}
		
		private Set<String> getClusterMembers(){
			ClusterManager clusterManager = cluster.get().getClusterManager();
			final Set<String> uids = clusterManager.getClusterMembers().stream().map(ClusterMember::getUUID).map(Object::toString).collect(Collectors.toSet());
			// The local member's UUID is added to the members' UUIDs so a lock held by this node
			// counts as a member lock.
			uids.add(clusterManager.getLocalMember().getUUID().toString());
			return uids;
		}
		
		private DistributedMap<String, ClusterLevelScheduledJobInfo> getJobLockingMap() {
			// The map of cluster-level scheduled job info, keyed by job id and named "default".
			return distributedMapController.get().getOrCreateDistributedMap("default", ClusterLevelScheduledJobInfo.class, (-1));
		}
		
		private Pair<Boolean, String> respondFailure(Exception e) {
			oLog.error("Job fix has failed with exception.", e);
			return ImmutablePair.of(false, String.format("DISTRIBUTED-LOCK-DETECTION: [FAILED] Task processing has failed with exception: %s",e.getMessage()));
		}
		
		private Pair<Boolean, String> respondResetLock(String jobId, String uid){
			Set<String> uids = getClusterMembers();
			// A holder UUID not among the current members points to stale lock data; both outcomes
			// still report success because the lock was released.
			return uids.contains(uid) ? respondLockedByMemberNode(jobId, uid) : respondLockedByForeignNode(jobId, uid, uids);
		}
		
		private Pair<Boolean, String> respondLockedByForeignNode(String jobId, String uid, Set<String> uids ){
			// The message lists the holder's UUID and the full member set it was checked against.
			return ImmutablePair.of(true, String.format("DISTRIBUTED-LOCK-DETECTION: [SUCCESS] Node %s holds lock on %s. Releasing distributed lock. {STALE DATA DETECTED: %s NOT IN %s}", uid, jobId, uid, uids));
		}
		
		private Pair<Boolean, String> respondLockedByMemberNode(String jobId, String uid){
			return ImmutablePair.of(true, String.format("DISTRIBUTED-LOCK-DETECTION: [SUCCESS] Node %s holds lock on %s. Releasing distributed lock.", uid, jobId));
		}
		
		private Pair<Boolean, String> respondNoLock(String jobId) {
			return ImmutablePair.of(true, String.format("DISTRIBUTED-LOCK-DETECTION: [SUCCESS] %s has no lock.", jobId));
		}
	}
}
