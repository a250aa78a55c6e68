/*
 * Records directed pairs of job statuses in a list multimap and reports whether two statuses were
 * paired in either direction, so after put(A, B) both hasSymmetricalPair(A, B) and
 * hasSymmetricalPair(B, A) are true.
 */
package com.lanritec.dsm.dnode.api.metrics;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;

public class SymmetricalJobStatusMap {

    private final Multimap<JobStatus, JobStatus> multimap = ArrayListMultimap.create();

    public void put(final JobStatus key, final JobStatus value) {
        multimap.put(key, value);
    }

    public boolean hasSymmetricalPair(final JobStatus key, final JobStatus value) {
        return hasPair(key, value) || hasPair(value, key);
    }

    private boolean hasPair(final JobStatus key, final JobStatus value) {
        final Collection<JobStatus> values = multimap.get(key);
        return values != null && !values.isEmpty() && values.contains(value);
    }

}
