package com.lanritec.dsm.dnode.api.stream;

/**
 * Decides which of several streams being merged gives the next element: the one whose head
 * element it picks.
 *
 * @param <R> the elements of the streams
 */
@FunctionalInterface
public interface MergePolicy<R> {

    /**
     * @param heads the next element of each stream, null for a stream that has ended; at least one
     *     is not null
     * @return the index of the head to emit next
     */
    int select(R[] heads);
}
