/*
 * Hands out cluster-wide atomic counters backed by Hazelcast atomic longs, and keeps each wrapper
 * in a per-instance map keyed by counter name. A lookup checks that local map first. On a miss it
 * takes a lock on one fixed entry of a shared distributed map, so across the cluster only one
 * caller at a time decides whether the atomic long already exists or must be created with a start
 * value. Existing counters are found by scanning the instance's distributed objects. Both paths
 * store the wrapper in the local map before returning it.
 */
package com.lanritec.platform.datagridhz.atomiccounter.internal;

import com.hazelcast.core.DistributedObject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.atomiccounter.DistributedAtomicCounter;
import com.lanritec.platform.datagrid.atomiccounter.DistributedAtomicCounterProvider;
import com.lanritec.platform.datagrid.map.DistributedMap;
import com.lanritec.platform.datagrid.map.DistributedMapProvider;
import com.lanritec.platform.hazelcast.HazelcastProvider;

import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

public class HazelcastDistributedAtomicCounterProvider implements DistributedAtomicCounterProvider {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Local memo of counter wrappers keyed by exact name. Entries are only ever added here, so a
     * name seen once is served without touching the cluster again.
     */
    private final ConcurrentHashMap<String, DistributedAtomicCounter> counterNameCache = new ConcurrentHashMap<String, DistributedAtomicCounter>();

    private HazelcastProvider provider;
    private DistributedMapProvider mapProvider;

    private static final String ATOMICCOUNTER_MAP = "defaultAtomicCounter";
    /**
     * Every counter name shares this single lock entry, so creating different counters is
     * serialised too, not only creating the same name.
     */
    private static final String ATOMIC_COUNTER_LOCK_MAP_ENTRY_KEY = "ATOMIC_COUNTER_LOCK_MAP_ENTRY_KEY";

    @Inject
    public HazelcastDistributedAtomicCounterProvider(HazelcastProvider provider, DistributedMapProvider mapProvider) {
        this.provider = provider;
        this.mapProvider = mapProvider;
    }

    @Override
    @SuppressWarnings("unchecked")
    public DistributedAtomicCounter getCounter(String key, long startValue) {
        DistributedAtomicCounter counter;
        // A cache hit returns the stored wrapper and ignores startValue, so the start value only
        // matters the first time a name is requested in this JVM.
        if (doesCounterExistInCache(key)) {
            counter = getCounterFromCache(key);
        } else {
            DistributedMap<String, String> map = mapProvider.getDistributedMap(ATOMICCOUNTER_MAP, String.class, -1);
            counter = getCounterWithLock(map, key, startValue);
        }
        return counter;
    }

    private boolean doesCounterExist(String key){
        boolean exists = false;
        // Matches on the atomic long service name and compares object names ignoring case, so a
        // request for "Orders" is satisfied by an existing counter named "orders".
        for(DistributedObject distributedObject : provider.getHazelcastInstance().getDistributedObjects()) {
            if("hz:impl:atomicLongService".equals(distributedObject.getServiceName())
                    && key.equalsIgnoreCase(distributedObject.getName())) {
                // The wrapper is built without a start value, which leaves the existing atomic
                // long's current value untouched.
                counterNameCache.putIfAbsent(key, new HazelcastAtomicCounter(provider.getHazelcastInstance().getAtomicLong(key)));
                exists = true;
                break;
            }
        }
        return exists;
    }

    private DistributedAtomicCounter getCounterWithLock(DistributedMap<String, String> map, String key, long startValue) {
        DistributedAtomicCounter counter;
        // lock waits until the lock is free.
        map.lock(ATOMIC_COUNTER_LOCK_MAP_ENTRY_KEY);
        try {
            // Checking and creating while the lock is held stops two members from both seeing no
            // counter and each applying their own start value.
            if (doesCounterExist(key)) {
                counter = getCounterFromCache(key);
            } else {
                counter = createCounter(key, startValue);
            }
        } finally {
            // Released in finally so that an exception from the check or the creation does not
            // leave the shared entry locked for every later caller.
            map.unlock(ATOMIC_COUNTER_LOCK_MAP_ENTRY_KEY);
        }
        return counter;
    }

    private DistributedAtomicCounter createCounter(String key, long startValue){
        DistributedAtomicCounter counter = new HazelcastAtomicCounter(provider.getHazelcastInstance().getAtomicLong(key), startValue);
        // putIfAbsent keeps any wrapper already stored, but this method still returns the one it
        // just built.
        counterNameCache.putIfAbsent(key, counter);
        return counter;
    }

    private boolean doesCounterExistInCache(String key){
        return counterNameCache.containsKey(key);
    }

    private DistributedAtomicCounter getCounterFromCache(String key){
        return counterNameCache.get(key);
    }
}
