/*
 * Resolves the node's job scheduler life cycle manager and hands it, with the input, to perform,
 * which works against whatever manager it is given. perform turns runtime exceptions and
 * unsupported operations into a Failed result instead of throwing. An error message is added only
 * when there is one.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import com.lanritec.belvarex.management.internal.system.operations.jobinput.JobSchedulerOperationInput;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerLifeCycleManager;
import com.lanritec.platform.modules.PRModulesProvider;

import org.json.simple.JSONObject;

/**
 * Runs one job scheduler operation (start, stop, trace now) on this node through the job
 * scheduler life cycle manager. The answer carries the job name under "JobName" and "Success" or
 * "Failed" under "result", with the reason under "error_message" when it failed.
 */
public class JobSchedulerManagementJob extends AbstractSystemOperationsJob<JobSchedulerOperationInput, JSONObject>
{
	public static final String VERSION = ModuleVersion.register("$Id$");

	static final String STATUS_FAILED = "Failed";
	static final String ERROR_MESSAGE_KEY = "error_message";

	@Override
	public JSONObject invokeOperation(JobSchedulerOperationInput aJobInput)
	{
		return perform(PRModulesProvider.get().getPegaExecutor().getJobSchedulerManager().getJobSchedulerLifeCycleManager(),
				aJobInput);
	}

	@SuppressWarnings("unchecked")
	static JSONObject perform(JobSchedulerLifeCycleManager aManager, JobSchedulerOperationInput aJobInput)
	{
		String jobName = aJobInput.getJobName();
		JSONObject result = new JSONObject();
		result.put(JobSchedulerOperationInput.JOB_NAME, jobName);
		boolean done;
		String error = null;
		try
		{
			switch (aJobInput.getOperation())
			{
				case startJob:
					done = aManager.startJob(jobName);
					break;
				// stopJob and scheduleAdhocJob report nothing back, so they count as done unless
				// they throw.
				case stopJob:
					aManager.stopJob(jobName);
					done = true;
					break;
				case traceJobNow:
					aManager.scheduleAdhocJob(jobName);
					done = true;
					break;
				default:
					done = false;
					error = "Operation " + aJobInput.getOperation() + " is not run by this job";
			}
		}
		catch (RuntimeException e)
		{
			// An exception with a null message leaves error null, so the fallback below supplies
			// the text.
			done = false;
			error = e.getMessage();
		}
		// For example, when startJob returns false without an exception, the result is Failed with
		// error_message "Job j was not started" for job j.
		if (!done && error == null)
		{
			error = "Job " + jobName + " was not started";
		}
		result.put(JobSchedulerOperationInput.RESULT, done ? JobSchedulerOperationInput.STATUS_SUCCESS : STATUS_FAILED);
		if (error != null)
		{
			result.put(ERROR_MESSAGE_KEY, error);
		}
		return result;
	}
}
