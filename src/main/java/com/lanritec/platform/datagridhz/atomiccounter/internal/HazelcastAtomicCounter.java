/*
 * Every operation goes straight to the wrapped IAtomicLong, first passing through use() so that
 * isUsed reports whether this wrapper has been touched. The flag belongs to the wrapper, not to
 * the cluster counter, so a fresh wrapper of a busy counter starts unused.
 */
package com.lanritec.platform.datagridhz.atomiccounter.internal;

import com.hazelcast.core.IAtomicLong;
import com.lanritec.platform.datagrid.atomiccounter.DistributedAtomicCounter;

/**
 * A distributed atomic counter backed by a Hazelcast atomic long. The provider creates it with a
 * start value only when the counter is new in the cluster; a wrapper of an existing counter leaves
 * its value alone.
 */
public class HazelcastAtomicCounter implements DistributedAtomicCounter {

    private final IAtomicLong atomicLong;

    /** Set once any operation has gone through this wrapper. */
    private volatile boolean used;

    /** Wraps a counter that already exists in the cluster. */
    public HazelcastAtomicCounter(IAtomicLong atomicLong) {
        this.atomicLong = atomicLong;
    }

    /** Wraps a counter new in the cluster and gives it its start value. */
    public HazelcastAtomicCounter(IAtomicLong atomicLong, long startValue) {
        this.atomicLong = atomicLong;
        // The set is unconditional, so this constructor must be chosen only when the counter is
        // known to be new.
        atomicLong.set(startValue);
    }

    private IAtomicLong use() {
        used = true;
        return atomicLong;
    }

    @Override
    public long get() {
        return use().get();
    }

    @Override
    public long incrementAndGet() {
        return use().incrementAndGet();
    }

    @Override
    public long getAndIncrement() {
        return use().getAndIncrement();
    }

    @Override
    public long decrementAndGet() {
        return use().decrementAndGet();
    }

    @Override
    public long getAndDecrement() {
        // getAndAdd(-1) returns the value before the change: at 5 it returns 5 and leaves 4.
        return use().getAndAdd(-1L);
    }

    @Override
    public long getAndAdd(long delta) {
        return use().getAndAdd(delta);
    }

    @Override
    public long addAndGet(long delta) {
        return use().addAndGet(delta);
    }

    @Override
    public long getAndSet(long newValue) {
        return use().getAndSet(newValue);
    }

    @Override
    public boolean compareAndSet(long expected, long newValue) {
        return use().compareAndSet(expected, newValue);
    }

    @Override
    public boolean isUsed() {
        return used;
    }

    @Override
    public String toString() {
        // Reads the name from atomicLong directly, not through use(), so printing does not mark
        // the wrapper used.
        return "HazelcastAtomicCounter[" + atomicLong.getName() + "]";
    }
}
