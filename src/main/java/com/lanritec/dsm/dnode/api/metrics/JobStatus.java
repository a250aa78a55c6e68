/*
 * Lists job states with display names and end or running flags, and combines two states into one.
 * merge returns this for null or identical input and throws for pairs recorded in the error map.
 * Otherwise it uses a merge-matrix entry if one exists, and failing that the constant declared
 * later in the enum. fromName maps a display name back to a constant, with UNKNOWN for empty or
 * unknown names.
 */
package com.lanritec.dsm.dnode.api.metrics;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Declaration order matters, because merge falls back to the higher ordinal.
 */
public enum JobStatus {
    UNKNOWN("Unknown", false, false),
    COMPLETED("Completed", true, false),
    NEW("New", false, false),
    IN_PROGRESS("In progress", false, true),
    STOPPED("Stopped", true, false),
    PAUSED("Paused", false, false),
    RESUMING("Resuming", false, true),
    STOPPING("Stopping", false, true),
    PAUSING("Pausing", false, true),
    FAILED("Failed", true, false);

    /**
     * Rows are the receiver and columns the argument, and only the listed orders exist. So
     * NEW.merge(COMPLETED) gives IN_PROGRESS, while COMPLETED.merge(NEW) finds no entry and gives
     * NEW (ordinal 2 beats 1).
     */
    private static final Table<JobStatus, JobStatus, JobStatus> mergeMatrix = HashBasedTable.create();

    static {
        fillMergeMatrix();
    }

    /**
     * Each static block runs right after the field above it, in textual order, so both tables are
     * filled before any merge call.
     */
    private static final SymmetricalJobStatusMap errorMap = new SymmetricalJobStatusMap();

    static {
        fillErrorMap();
    }

    private static final Map<String, JobStatus> allStatuses = new HashMap<>();

    static {
        for (JobStatus jobStatus : JobStatus.values()) {
            // Keyed by display name, so fromName expects "In progress", not "IN_PROGRESS".
            allStatuses.put(jobStatus.statusName, jobStatus);
        }
    }

    private final String statusName;
    private final boolean endState;
    private final boolean runningState;

    private static void fillMergeMatrix() {
        mergeMatrix.put(NEW, COMPLETED, IN_PROGRESS);
        mergeMatrix.put(IN_PROGRESS, PAUSED, PAUSING);
        mergeMatrix.put(IN_PROGRESS, STOPPED, IN_PROGRESS);
        mergeMatrix.put(STOPPED, IN_PROGRESS, IN_PROGRESS);
        mergeMatrix.put(NEW, PAUSED, PAUSED);
        mergeMatrix.put(NEW, STOPPED, STOPPED);
        mergeMatrix.put(NEW, RESUMING, RESUMING);
    }

    private static void fillErrorMap() {
        // merge checks these pairs through hasSymmetricalPair before it looks in the matrix.
        errorMap.put(STOPPING, PAUSING);
        errorMap.put(STOPPING, RESUMING);
        errorMap.put(PAUSING, RESUMING);
    }

    JobStatus(String statusName, boolean endState, boolean runningState) {
        this.statusName = statusName;
        this.endState = endState;
        this.runningState = runningState;
    }

    public static JobStatus fromName(String name) {
        if (StringUtils.isNotEmpty(name)) {
            JobStatus status = allStatuses.get(name);
            return status == null ? UNKNOWN : status;
        }

        return UNKNOWN;
    }

    public static String[] inEndState() {
        return FluentIterable.of(JobStatus.values()).filter(new JobStatusClosure2())
                .transform(new JobStatusClosure()).toArray(String.class);
    }

    public static String[] inRunningState() {
        // Yields the names of the running states in declaration order: In progress, Resuming,
        // Stopping, Pausing.
        return FluentIterable.of(JobStatus.values()).filter(new Predicate<JobStatus>() {
            @Override
            public boolean apply(JobStatus input) {
                return input.isRunning();
            }
        }).transform(new Function<JobStatus, String>() {
            @Override
            public String apply(JobStatus input) {
                return input.statusName();
            }
        }).toArray(String.class);
    }

    public String statusName() {
        return statusName;
    }

    public boolean isEndState() {
        return endState;
    }

    public boolean isRunning() {
        return runningState;
    }

    public JobStatus merge(JobStatus other) {
        if (other == null || this == other) {
            return this;
        }

        if (errorMap.hasSymmetricalPair(this, other)) {
            throw new IllegalArgumentException("Tried to merge not mergable statuses: " + this + " and " + other);
        }

        JobStatus obtained = mergeMatrix.get(this, other);

        if (obtained != null) {
            return obtained;
        }

        // Example: PAUSED (ordinal 5) with FAILED (ordinal 9) gives FAILED.
        return this.ordinal() > other.ordinal() ? this : other;
    }

    public String toString() {
        return statusName;
    }
}
