package com.lanritec.platform.executor.jobscheduler.scheduler;

/**
 * Job lifecycle states, each with a display label; COMPLETED is labelled "Success" rather than
 * after its name.
 */
public enum JobStatus {
    NEW("New"),
    SCHEDULED("Scheduled"),
    RUNNING("Running"),
    COMPLETED("Success"),
    FAILED("Failed"),
    CANCELLED("Cancelled");

    private String label;

    public String getLabel()
    {
        return label;
    }

    private JobStatus(String label)
    {
        this.label = label;
    }

}
