/*
 * Chooses the messaging backend when the module is built, then binds the matching topic and queue
 * providers alongside the shared messaging manager and factories. The constructor reads the
 * environment configuration and may rewrite the provider before configure runs. Configure then
 * binds that same MessagingConfiguration object, so injected consumers see the possibly overridden
 * provider. STANDALONE and STREAM each get their own providers, and every other value, UNDEFINED
 * included, falls through to the Hazelcast providers.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.embedded.EmbeddedEnvironment;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.messaging.IMessagingManager;
import com.lanritec.platform.messaging.internal.MessagingConfiguration;
import com.lanritec.platform.messaging.internal.MessagingManager;
import com.lanritec.platform.messaging.internal.QueueFactory;
import com.lanritec.platform.messaging.internal.QueueProvider;
import com.lanritec.platform.messaging.internal.TopicFactory;
import com.lanritec.platform.messaging.internal.TopicProvider;
import com.lanritec.platform.messaging.internal.hazelcast.HazelcastQueueProvider;
import com.lanritec.platform.messaging.internal.hazelcast.HazelcastTopicProvider;
import com.lanritec.platform.messaging.internal.standalone.StandaloneQueueProvider;
import com.lanritec.platform.messaging.internal.standalone.StandaloneTopicProvider;
import com.lanritec.platform.messaging.internal.stream.StreamProxy;
import com.lanritec.platform.messaging.internal.stream.StreamQueueProvider;
import com.lanritec.platform.messaging.internal.stream.StreamTopicProvider;

/**
 * Represents module of PlatformMessaging
 *
 */
public class MessagingModule extends AbstractModule
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final MessagingConfiguration messagingConfiguration;

    public MessagingModule(Configuration envConfiguration)
    {
        this.messagingConfiguration = new MessagingConfiguration(envConfiguration);

        EmbeddedEnvironment envEmbedded = EmbeddedEnvironment.getInstance();
        // The override applies only when an embedded environment exists and is initialized;
        // otherwise an UNDEFINED provider stays as it is and configure later takes the Hazelcast
        // default.
        if (envEmbedded != null && envEmbedded.isInitialized())
        {
            MessagingConfiguration.MessagingProvider provider = messagingConfiguration.getMessagingProvider();
            if (provider == MessagingConfiguration.MessagingProvider.UNDEFINED)
            {
                // In an initialized embedded environment without a configured provider,
                // switch to the Standalone messaging provider.
                messagingConfiguration.overrideMessagingProvider(MessagingConfiguration.MessagingProvider.STANDALONE);
            }
        }
    }

    @Override
    protected void configure()
    {
        // toInstance hands out this exact object, so the override made in the constructor is what
        // every consumer reads.
        bind(MessagingConfiguration.class).toInstance(messagingConfiguration);
        bind(MessagingManager.class).in(Singleton.class);
        bind(IMessagingManager.class).to(MessagingManager.class);
        bind(TopicFactory.class).in(Singleton.class);
        bind(QueueFactory.class).in(Singleton.class);

        switch (messagingConfiguration.getMessagingProvider())
        {
            case STANDALONE:
                bind(TopicProvider.class).to(StandaloneTopicProvider.class).in(Singleton.class);
                bind(QueueProvider.class).to(StandaloneQueueProvider.class).in(Singleton.class);
                break;

            case STREAM:
                // As an eager singleton, StreamProxy is created when the injector is built, even
                // if nothing injects it; this happens only when the STREAM backend is chosen.
                bind(StreamProxy.class).asEagerSingleton();
                bind(TopicProvider.class).to(StreamTopicProvider.class).in(Singleton.class);
                bind(QueueProvider.class).to(StreamQueueProvider.class).in(Singleton.class);
                break;

            // Example: UNDEFINED without an initialized embedded environment reaches this branch
            // and uses Hazelcast topics and queues.
            default:
                bind(TopicProvider.class).to(HazelcastTopicProvider.class).in(Singleton.class);
                bind(QueueProvider.class).to(HazelcastQueueProvider.class).in(Singleton.class);
                break;
        }
    }
}
