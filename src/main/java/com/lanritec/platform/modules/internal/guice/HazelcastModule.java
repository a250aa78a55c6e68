/*
 * Registers the Hazelcast-backed provider, the distributed queue and topic managers and the UUID
 * helper with Guice. Each concrete class is bound once as a singleton and its interface is linked
 * to that binding. Injecting either the interface or the class therefore yields one shared
 * instance per injector.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.hazelcast.HazelcastProvider;
import com.lanritec.platform.hazelcast.Hz;
import com.lanritec.platform.hazelcast.messaging.queue.IHazelcastDistributedQueueManager;
import com.lanritec.platform.hazelcast.messaging.queue.internal.HazelcastDistributedQueueManager;
import com.lanritec.platform.hazelcast.messaging.topic.IHazelcastDistributedTopicManager;
import com.lanritec.platform.hazelcast.messaging.topic.internal.HazelcastDistributedTopicManager;
import com.lanritec.platform.hazelcast.util.HzUUID;
import com.lanritec.platform.hazelcast.util.HzUUIDImpl;

/**
 * Represents module of PMChazelcast
 *
 */
public class HazelcastModule extends AbstractModule
{
    private final static String VERSION = ModuleVersion.register("$Id$");

    @Override
    protected void configure()
    {
        bind(HazelcastProvider.class).in(Singleton.class);
        // Linking to the singleton-scoped HazelcastProvider binding means Hz injections reuse that
        // one instance rather than creating another.
        bind(Hz.class).to(HazelcastProvider.class);
        bind(IHazelcastDistributedQueueManager.class).to(HazelcastDistributedQueueManager.class);
        bind(HazelcastDistributedQueueManager.class).in(Singleton.class);
        bind(IHazelcastDistributedTopicManager.class).to(HazelcastDistributedTopicManager.class);
        bind(HazelcastDistributedTopicManager.class).in(Singleton.class);
        bind(HzUUIDImpl.class).in(Singleton.class);
        bind(HzUUID.class).to(HzUUIDImpl.class);
    }
}
