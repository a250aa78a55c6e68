/*
 * Holds a value in memory only. get and set are synchronized on the instance, so a value set on
 * one thread is seen by later gets on other threads.
 */
package com.lanritec.dsm.dnode.impl.aggregation.service.module;

import com.google.common.base.Supplier;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.SharedProperty;

public class LocalSharedProperty<T> implements SharedProperty<T>, Supplier<T> {

    private T sharedProperty;

    LocalSharedProperty(T defaultValue) {
        sharedProperty = defaultValue;
    }

    @Override
    public synchronized T get() {
        return sharedProperty;
    }

    @Override
    public synchronized void set(T property) {
        sharedProperty = property;
    }
}
