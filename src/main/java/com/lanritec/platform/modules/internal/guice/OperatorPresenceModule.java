/*
 * Wires the operator presence services into a Guice injector, building one PresenceSettings object
 * from the given configuration and cluster protocol when the module is constructed and binding
 * that exact object for all consumers. Each service interface is mapped to a singleton-scoped
 * implementation. configure() reads the settings once to decide whether the presence data grid and
 * its query engine are backed by Hazelcast or by the database. That choice is fixed while the
 * injector is built, so a later change to the setting does not affect an injector already created.
 */
package com.lanritec.platform.modules.internal.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.presence.PresenceService;
import com.lanritec.belvarex.session.external.concurrent.ConcurrentBrowserRequestorsService;
import com.lanritec.belvarex.session.external.concurrent.ConcurrentSessionService;
import com.lanritec.belvarex.session.external.concurrent.ConcurrentSessionSettings;
import com.lanritec.belvarex.session.external.presence.PresenceServiceInternal;
import com.lanritec.platform.cluster.ClusterConfig;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.presence.IPresenceLifeCycleEventManager;
import com.lanritec.platform.presence.OperatorPresence;
import com.lanritec.platform.presence.OperatorPresenceImpl;
import com.lanritec.platform.presence.OperatorPresenceUtils;
import com.lanritec.platform.presence.PresenceDataGrid;
import com.lanritec.platform.presence.PresenceDataProcessor;
import com.lanritec.platform.presence.PresenceDataProcessorImpl;
import com.lanritec.platform.presence.PresenceLifeCycleEventManager;
import com.lanritec.platform.presence.PresenceServiceImpl;
import com.lanritec.platform.presence.PresenceSettings;
import com.lanritec.platform.presence.daemon.IPresenceSessionStateTrackerDaemon;
import com.lanritec.platform.presence.daemon.PresenceSessionStateTracker;
import com.lanritec.platform.presence.daemon.PresenceSessionStateTrackerDaemon;
import com.lanritec.platform.presence.datastore.database.DataGridLockController;
import com.lanritec.platform.presence.datastore.database.DataGridLockControllerImpl;
import com.lanritec.platform.presence.datastore.database.PresenceDataGridDatabase;
import com.lanritec.platform.presence.datastore.hz.PresenceDataGridHazelcast;
import com.lanritec.platform.presence.query.IPresenceQueryEngine;
import com.lanritec.platform.presence.query.PresenceQueryEngineDatabase;
import com.lanritec.platform.presence.query.PresenceQueryEngineHazelcast;
import com.lanritec.platform.presence.sessionconcurrency.operator.ConcurrentSessionServiceImpl;
import com.lanritec.platform.presence.sessionconcurrency.operator.ConcurrentSessionSettingsImpl;
import com.lanritec.platform.presence.sessionconcurrency.system.ConcurrentBrowserRequestorsServiceImpl;

public class OperatorPresenceModule extends AbstractModule
{
    private static final String VERSION = ModuleVersion.register( "$Id:$" );
    /**
     * Filled by the constructor; configure() needs it non-null, both to bind it and to choose the
     * data grid backend.
     */
    PresenceSettings settings;

    public OperatorPresenceModule( Configuration config, ClusterConfig.ClusterProtocol aClusterProtocl )
    {
        // The settings are built eagerly, so any failure inside PresenceSettings surfaces when the
        // module object is created, before an injector is requested.
        this.settings = new PresenceSettings( config, aClusterProtocl );
    }

    protected void configure()
    {
        // toInstance hands this same object to every injection point, so all presence services
        // read one shared settings object.
        bind( PresenceSettings.class ).toInstance( settings );
        bind( OperatorPresence.class ).to( OperatorPresenceImpl.class ).in( Singleton.class );
        bind( PresenceService.class ).to( PresenceServiceImpl.class ).in( Singleton.class );
        bind( PresenceServiceInternal.class ).to( PresenceServiceImpl.class ).in( Singleton.class );
        bind( ConcurrentBrowserRequestorsService.class ).to( ConcurrentBrowserRequestorsServiceImpl.class ).in( Singleton.class );
        bind( IPresenceLifeCycleEventManager.class ).to( PresenceLifeCycleEventManager.class ).in( Singleton.class );
        bind( IPresenceSessionStateTrackerDaemon.class ).to( PresenceSessionStateTrackerDaemon.class ).in( Singleton.class );
        bind( PresenceDataProcessor.class ).to( PresenceDataProcessorImpl.class ).in( Singleton.class );
        bind( ConcurrentSessionService.class ).to( ConcurrentSessionServiceImpl.class ).in( Singleton.class );
        bind( ConcurrentSessionSettings.class ).to( ConcurrentSessionSettingsImpl.class ).in( Singleton.class );
        // Untargeted bindings: each concrete class is bound to itself, so Guice builds it through
        // its injectable constructor and keeps one instance per injector.
        bind( PresenceSessionStateTracker.class ).in( Singleton.class );
        bind( OperatorPresenceUtils.class ).in( Singleton.class );

        // The constant is the receiver of equals, so a null presence technology does not throw; it
        // falls through to the database backend, as does any value other than HAZELCAST.
        if ( PresenceSettings.PresenceGridType.HAZELCAST.equals( settings.getPresenceTechnology() ) )
        {
            // The grid and the query engine are switched together in both branches, so queries run
            // against the same store that holds the presence data.
            bind( PresenceDataGrid.class ).to( PresenceDataGridHazelcast.class ).in( Singleton.class );
            bind( IPresenceQueryEngine.class ).to( PresenceQueryEngineHazelcast.class ).in( Singleton.class );
        }
        else
        {
            bind( PresenceDataGrid.class ).to( PresenceDataGridDatabase.class ).in( Singleton.class );
            bind( IPresenceQueryEngine.class ).to( PresenceQueryEngineDatabase.class ).in( Singleton.class );
        }

        // Bound the same way for both backends, which is why it sits outside the branch.
        bind( DataGridLockController.class ).to( DataGridLockControllerImpl.class ).in( Singleton.class );
    }
}
