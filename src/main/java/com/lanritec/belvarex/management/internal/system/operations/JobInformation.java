/*
 * Carries what is needed to run one system operation job: the job class to run, its input, a
 * timeout and the SystemOperation the job represents. Callers in this package create it through
 * the package-private constructor and then set the operation and the timeout separately. toString
 * joins whichever parts are set into one line.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.management.internal.system.operations.jobinput.SystemOperationsJobInput;
import com.lanritec.belvarex.management.internal.system.operations.jobs.AbstractSystemOperationsJob;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

import java.io.Serializable;

/**
 * Represents information about the job.
 * It holds job class and the input for the job.
 */
public class JobInformation<T extends SystemOperationsJobInput, R extends Serializable> {
    private static final String VERSION = ModuleVersion.register("$Id: JobInformation.java 207481 2016-08-09 17:53:20Z jdoe $");
    /**
     * There is no setter, so the job class is fixed once constructed.
     */
    private Class<? extends AbstractSystemOperationsJob<T, R>> jobClass;
    private final T jobInput;
    /**
     * Stays 0 until setJobTimeoutInSeconds is called; no range check is made here.
     */
    private int jobTimeoutInSeconds;
    private SystemOperation operation;

    JobInformation(final Class<? extends AbstractSystemOperationsJob<T, R>> aJobClass, final T aJobInput) {
        this.jobClass = aJobClass;
        this.jobInput = aJobInput;
    }

    Class<? extends AbstractSystemOperationsJob<T, R>> getJobClass() {
        return this.jobClass;
    }

    T getJobInput() {
        return this.jobInput;
    }

    int getJobTimeoutInSeconds() {
        return this.jobTimeoutInSeconds;
    }

    void setJobTimeoutInSeconds(final int timeoutInSeconds) {
        this.jobTimeoutInSeconds = timeoutInSeconds;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        if (this.jobClass != null) {
            sb.append("Job:").append(this.jobClass.getSimpleName());
        }
        if (this.operation != null) {
            sb.append("Operation:").append(this.operation);
        }
        if (getJobInput() != null) {
            sb.append("JobInput:").append(getJobInput().toString());
        }
        sb.append("jobTimeoutInSeconds:").append(this.jobTimeoutInSeconds);

        return sb.toString();
    }

    public SystemOperation getOperation() {
        return this.operation;
    }

    public void setOperation(final SystemOperation operation) {
        this.operation = operation;
    }
}
