/*
 * Guava Function from a JobStatus to its status name; a null status throws NullPointerException.
 */
package com.lanritec.dsm.dnode.api.metrics;

import com.google.common.base.Function;

/**
 * Maps a job status to its display name.
 */
class JobStatusClosure implements Function<JobStatus, String> {
    @Override
    public String apply(JobStatus input) {
        return input.statusName();
    }
}
