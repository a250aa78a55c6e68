/*
 * Checks that a job's status follows its latest run: a run whose execute throws leaves FAILED, and
 * a later successful run replaces it with COMPLETED. The anonymous Job reads the failNextRun
 * field, so the test switches the outcome between two run calls on the same JobRunTimeImpl.
 */
package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import static org.junit.Assert.assertEquals;

import com.lanritec.platform.executor.jobscheduler.scheduler.Job;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobStatus;

import org.junit.Test;

/**
 * Status of a job's runs.
 */
public class JobRunTimeImplTest {

    private boolean failNextRun;

    private final Job job = new Job() {
        @Override
        public String getId() {
            return "job";
        }

        @Override
        public void execute() {
            if (failNextRun) {
                throw new IllegalStateException("run failed");
            }
        }
    };

    @Test
    public void successfulRunAfterAFailedRunIsCompleted() {
        JobRunTimeImpl runTime = new JobRunTimeImpl(job, new Timer());
        failNextRun = true;
        // The test continues past this call, so run must catch the job's exception rather than
        // pass it on.
        runTime.run();
        assertEquals(JobStatus.FAILED, runTime.getStatus());

        failNextRun = false;
        runTime.run();
        assertEquals(JobStatus.COMPLETED, runTime.getStatus());
    }
}
