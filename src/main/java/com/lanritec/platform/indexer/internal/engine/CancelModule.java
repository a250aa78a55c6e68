/*
 * Guice module that wires the cancel mechanism for indexing: qualified cancel strategies for
 * entity and batch dequeueing, a status updater, an entity version tracker, and
 * EntityIndexRequestHandler added through the binder returned by
 * IndexerInfrastructureModule.bindRequestHandler. The index status creator and the entity version
 * manager are chosen when configure runs, depending on whether embedded JUnit mode is enabled. The
 * strategies, updater and tracker are bound the same way in both modes.
 */
package com.lanritec.platform.indexer.internal.engine;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.embedded.EmbeddedEnvironmentUtils;
import com.lanritec.platform.indexer.engine.processing.CancelStatusUpdater;
import com.lanritec.platform.indexer.engine.processing.CancelStrategy;
import com.lanritec.platform.indexer.engine.processing.EntityVersionManager;
import com.lanritec.platform.indexer.engine.processing.EntityVersionTracker;
import com.lanritec.platform.indexer.engine.processing.status.IndexStatusCreator;
import com.lanritec.platform.indexer.internal.engine.processing.cancel.CancelStatusUpdaterImpl;
import com.lanritec.platform.indexer.internal.engine.processing.cancel.DatabaseVersionManager;
import com.lanritec.platform.indexer.internal.engine.processing.cancel.DefaultCancelStrategy;
import com.lanritec.platform.indexer.internal.engine.processing.cancel.DefaultVersionTracker;
import com.lanritec.platform.indexer.internal.engine.processing.cancel.LocalVersionManager;
import com.lanritec.platform.indexer.internal.engine.processing.request.entity.EntityIndexRequestHandler;
import com.lanritec.platform.indexer.internal.engine.processing.status.IndexStatusCreatorImpl;
import com.lanritec.platform.indexer.internal.infrastructure.IndexerInfrastructureModule;
import com.lanritec.platform.search.dispatcher.Indexing;

/**
 * Wires together bits of the cancel mechanism.
 *
 */
public class CancelModule
        extends AbstractModule
{
    private static final String VERSION = ModuleVersion.register( "$Id:$" );


    /**
     * Runs when the injector is created, so the JUnit mode check inside is read at that moment,
     * and a later change of mode does not affect an injector already built.
     */
    @Override // AbstractModule
    protected void configure()
    {
        // Bind components implementing the cancel strategy
        bind( CancelStrategy.class )
                .annotatedWith( Indexing.EntityDequeue.class )
                .to( DefaultCancelStrategy.class )
                .in( Singleton.class );

        // Resolves to the same implementation class as the entity dequeue binding; only the
        // Indexing qualifier tells the two injection points apart.
        bind( CancelStrategy.class )
                .annotatedWith( Indexing.BatchDequeue.class )
                .to( DefaultCancelStrategy.class )
                .in( Singleton.class );

        // Singleton scope gives one updater per injector, shared by every injection point that
        // asks for it.
        bind( CancelStatusUpdater.class )
                .to( CancelStatusUpdaterImpl.class )
                .in( Singleton.class );

        // Likewise one DefaultVersionTracker per injector.
        bind( EntityVersionTracker.class )
                .to( DefaultVersionTracker.class )
                .in( Singleton.class );

        // Register the entity index request handler
        IndexerInfrastructureModule.bindRequestHandler( binder() )
            .addBinding()
            .to( EntityIndexRequestHandler.class );

        // Deliberately keep junit enabling behaviours from being in the main belvarex runtime
        if ( EmbeddedEnvironmentUtils.isJUnitModeEnabled() )
        {
            // No index status is created in JUnit mode
            bind( IndexStatusCreator.class )
                    .toInstance( groupId -> null );

            // Use a local version manager for testing
            bind( EntityVersionManager.class )
                    .to( LocalVersionManager.class )
                    .in( Singleton.class );
        }
        else
        {
            // Use status logging under normal operation
            bind( IndexStatusCreator.class )
                    .to( IndexStatusCreatorImpl.class )
                    .in( Singleton.class );

            // Binding an updater that writes to the database
            bind( EntityVersionManager.class )
                    .to( DatabaseVersionManager.class )
                    .in( Singleton.class );
        }
    }
}
