/*
 * Runs JobSchedulerManagementJob.perform against a scheduler manager that only records the job
 * calls it receives. The test checks the JSON reply for a trace-now request and for a start
 * request the manager refuses.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobs;

import static org.junit.Assert.assertEquals;

import com.lanritec.belvarex.management.internal.system.operations.jobinput.JobSchedulerOperationInput;
import com.lanritec.belvarex.priv.management.api.IJobSchedulerManagementAPI.JobSchedulerMgmt;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerLifeCycleManager;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.junit.Test;

public class JobSchedulerManagementJobTest {

    private final List<String> calls = new ArrayList<>();

    /**
     * Only stopJob, scheduleAdhocJob and startJob record anything, and startJob always returns
     * false, as a refused start.
     */
    private final JobSchedulerLifeCycleManager manager = new JobSchedulerLifeCycleManager() {
        public void registerJobSchedulers() { }
        public void registerJobScheduler(String name) { }
        public void validateAndReRegisterAllJobSchedulers() { }
        public void cancelJobScheduler(String name) { }
        public void stopJob(String name) { calls.add("stop " + name); }
        public void scheduleAdhocJob(String name) { calls.add("adhoc " + name); }
        public boolean startJob(String name) { calls.add("start " + name); return false; }
    };

    @Test
    public void traceNowRunsTheJobAtOnceAndARefusedStartAnswersFailed() {
        // traceJobNow answers Success with the job name, and it runs the job at once through
        // scheduleAdhocJob.
        JSONObject traced = JobSchedulerManagementJob.perform(manager,
                new JobSchedulerOperationInput("pyPurge", JobSchedulerMgmt.traceJobNow));
        assertEquals("Success", traced.get("result"));
        assertEquals("pyPurge", traced.get("JobName"));

        // startJob's false turns into result Failed plus an error_message naming the job.
        JSONObject started = JobSchedulerManagementJob.perform(manager,
                new JobSchedulerOperationInput("pyPurge", JobSchedulerMgmt.startJob));
        assertEquals("Failed", started.get("result"));
        assertEquals("Job pyPurge was not started", started.get("error_message"));
        // The trace made one adhoc call and the start one start call, in that order, and neither
        // stopped the job.
        assertEquals("[adhoc pyPurge, start pyPurge]", calls.toString());
    }
}
