/*
 * Registers four qualified QueueDispatcher bindings for ClipboardPage changes, one per nested
 * Indexing qualifier (batch, incremental, control and class reindex), each built by its own
 * generic provider class. It also binds the compound change dispatcher and remote change consumer
 * used for indexing. Consumers choose a queue by putting the matching Indexing qualifier on the
 * injection point.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.search.external.dispatcher.ChangeDispatcher;
import com.lanritec.belvarex.search.external.dispatcher.QueueDispatcher;
import com.lanritec.belvarex.search.external.dispatcher.RemoteChangeConsumer;
import com.lanritec.platform.search.dispatcher.Indexing;
import com.lanritec.platform.search.dispatcher.internal.CompoundChangeDispatcher;
import com.lanritec.platform.search.dispatcher.internal.CompoundRemoteChangeConsumer;
import com.lanritec.platform.search.dispatcher.internal.provider.BatchQueueDispatcherProvider;
import com.lanritec.platform.search.dispatcher.internal.provider.ClassReindexQueueDispatcherProvider;
import com.lanritec.platform.search.dispatcher.internal.provider.ControlQueueDispatcherProvider;
import com.lanritec.platform.search.dispatcher.internal.provider.IncrementalQueueDispatcherProvider;

import javax.inject.Singleton;

public class QueueDispatcherModule extends AbstractModule {

    /**
     * Calling register during class initialization records this module with ModuleVersion.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    protected void configure() {
        // The empty anonymous TypeLiteral subclasses keep the generic type argument at runtime, so
        // the key is QueueDispatcher<ClipboardPage> and not the raw type. The provider is named
        // the same way so that Guice constructs and injects it. No scope is set, so the provider's
        // get() is consulted on each injection.
        bind(new TypeLiteral<QueueDispatcher<ClipboardPage>>() {
        }).annotatedWith(Indexing.Batch.class).toProvider(new TypeLiteral<BatchQueueDispatcherProvider<ClipboardPage>>() {
        });
        bind(new TypeLiteral<QueueDispatcher<ClipboardPage>>() {
        }).annotatedWith(Indexing.Incremental.class)
                .toProvider(new TypeLiteral<IncrementalQueueDispatcherProvider<ClipboardPage>>() {
                });
        bind(new TypeLiteral<QueueDispatcher<ClipboardPage>>() {
        }).annotatedWith(Indexing.Control.class).toProvider(new TypeLiteral<ControlQueueDispatcherProvider<ClipboardPage>>() {
        });
        bind(new TypeLiteral<QueueDispatcher<ClipboardPage>>() {
        }).annotatedWith(Indexing.ClassReindex.class)
                .toProvider(new TypeLiteral<ClassReindexQueueDispatcherProvider<ClipboardPage>>() {
                });
        // These two keys are qualified with Indexing itself, which is distinct from the nested
        // Indexing qualifiers above. Their compound implementations are singletons.
        bind(ChangeDispatcher.class).annotatedWith(Indexing.class).to(CompoundChangeDispatcher.class).in(Singleton.class);
        bind(RemoteChangeConsumer.class).annotatedWith(Indexing.class).to(CompoundRemoteChangeConsumer.class).in(Singleton.class);
    }

}
