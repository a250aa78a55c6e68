/*
 * Contract for metrics combined by merge, subtracted by diff and duplicated by copy.
 */
package com.lanritec.dsm.dnode.api.metrics;

public interface Metric<T extends Metric> {
    T merge(T other);
    T diff(T other);
    T copy();
}
