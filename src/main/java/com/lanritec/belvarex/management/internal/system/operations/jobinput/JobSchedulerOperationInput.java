/*
 * Pairs a job name with the IJobSchedulerManagementAPI.JobSchedulerMgmt operation to run on it;
 * both fields are final and set once. The class also publishes three String constants for other
 * code to share.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.api.IJobSchedulerManagementAPI;

/**
 * Job input holder class for the job scheduler management operations.
 *
 */
public class JobSchedulerOperationInput extends SystemOperationsJobInput {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(JobSchedulerOperationInput.class);
	private static final long serialVersionUID = 1L;
	/**
	 * These public constants are for code that builds or reads scheduler results: a status value
	 * "Success" and keys "result" and "JobName". Nothing in this class uses them itself.
	 */
	public static final String STATUS_SUCCESS = "Success";
	public static final String RESULT = "result";
	public static final String JOB_NAME = "JobName";

	private final String jobName;
	private final IJobSchedulerManagementAPI.JobSchedulerMgmt operation;

	public JobSchedulerOperationInput(String aJobName, IJobSchedulerManagementAPI.JobSchedulerMgmt operation) {
		this.jobName = aJobName;
		this.operation = operation;
	}

	public String getJobName() {
		return jobName;
	}

	public IJobSchedulerManagementAPI.JobSchedulerMgmt getOperation() {
		return operation;
	}

}
