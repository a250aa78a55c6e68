/*
 * One process-wide cache, reached through getInstance, maps names to KafkaInstance objects.
 * register creates through ConcurrentHashMap.computeIfAbsent, so concurrent calls for one name run
 * the factory once and all get the same instance; invalidate removes the entry so the next
 * register runs a factory again.
 */
package com.lanritec.dsm.kafka.api;

import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The node's Kafka instances by name. An instance is made by its factory on first registration,
 * in a requestor context, and kept until it is invalidated (when the cluster's brokers change), so
 * that the next registration makes it again with the current brokers.
 */
public final class KafkaInstanceCache {

    private static final KafkaInstanceCache INSTANCE = new KafkaInstanceCache();

    private final ConcurrentMap<String, KafkaInstance> instances = new ConcurrentHashMap<>();

    private KafkaInstanceCache() {
    }

    public static KafkaInstanceCache getInstance() {
        return INSTANCE;
    }

    public KafkaInstance register(String name, final KafkaInstanceFactory factory) {
        // While the factory runs, other callers for this name wait, and the factory must not
        // register or invalidate in this cache, which computeIfAbsent forbids. With the name
        // already present the given factory is ignored; a null result stores nothing and returns
        // null, and an exception propagates and stores nothing.
        return instances.computeIfAbsent(name, n -> ServiceHelper.executeInPrpcContext(new PrpcRunnable<KafkaInstance>() {
            @Override
            public KafkaInstance run(PublicAPI tools) {
                return factory.createInstance(tools);
            }
        }));
    }

    /**
     * Drops the named instance; the clients it has opened stay with their callers.
     */
    public void invalidate(String name) {
        instances.remove(name);
    }
}
