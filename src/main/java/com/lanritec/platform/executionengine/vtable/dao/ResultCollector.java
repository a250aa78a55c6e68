/*
 * Declares a collector that takes items one at a time through add and yields one result of type O.
 */
package com.lanritec.platform.executionengine.vtable.dao;

@Deprecated
public interface ResultCollector<I, O> {
    void add(I item);

    O collect();

    O empty();
}
