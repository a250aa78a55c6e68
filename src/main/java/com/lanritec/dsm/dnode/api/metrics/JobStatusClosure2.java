/*
 * Guava Predicate that keeps only end-state job statuses; a null status throws
 * NullPointerException.
 */
package com.lanritec.dsm.dnode.api.metrics;

import com.google.common.base.Predicate;

/**
 * Accepts the job statuses that are end states.
 */
class JobStatusClosure2 implements Predicate<JobStatus> {
    @Override
    public boolean apply(JobStatus input) {
        return input.isEndState();
    }
}
