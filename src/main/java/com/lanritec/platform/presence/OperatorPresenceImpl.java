/*
 * Implements OperatorPresence as a holder of six collaborators injected once through the
 * constructor. Each getter returns its stored reference unchanged. The cluster membership listener
 * is the one exception: it is built fresh on every call with its own event bus wrapper, so
 * repeated calls yield distinct listeners that share no state through this class.
 */
package com.lanritec.platform.presence;

import com.google.inject.Inject;
import com.lanritec.belvarex.session.external.concurrent.ConcurrentBrowserRequestorsService;
import com.lanritec.belvarex.session.external.concurrent.ConcurrentSessionService;
import com.lanritec.belvarex.session.external.presence.PresenceServiceInternal;
import com.lanritec.platform.cluster.ClusterMembershipListener;
import com.lanritec.platform.presence.daemon.IPresenceSessionStateTrackerDaemon;
import com.lanritec.platform.presence.listener.PresenceClusterMembershipListener;
import com.lanritec.platform.presence.listener.PresenceEventBusWrapper;

public class OperatorPresenceImpl implements OperatorPresence {

    private static final String VERSION = "$Id:$";

    /**
     * The fields are not final, yet they have no setters, so they keep the values assigned in the
     * constructor.
     */
    private PresenceServiceInternal presenceService;
    private ConcurrentBrowserRequestorsService concurrentBrowserRequestorsService;
    private IPresenceLifeCycleEventManager lifecycleManager;
    private IPresenceSessionStateTrackerDaemon sessionTrackerDaemon;
    private PresenceDataGrid mPresenceDataGrid;
    private ConcurrentSessionService concurrentSessionService;

    /**
     * The constructor is package-private, so instances come from the injector or from code in this
     * package. No argument is checked for null, so a null passed in simply comes back out of the
     * matching getter.
     */
    @Inject
    OperatorPresenceImpl(PresenceServiceInternal presenceService, 
               ConcurrentBrowserRequestorsService concurrentBrowserRequestorsService, 
               IPresenceLifeCycleEventManager lifecycleManager,
               IPresenceSessionStateTrackerDaemon sessionTrackerDaemon,
               PresenceDataGrid aPresenceDataGrid,
               ConcurrentSessionService concurrentSessionService) {
        this.presenceService = presenceService;
        this.concurrentBrowserRequestorsService = concurrentBrowserRequestorsService;
        this.lifecycleManager = lifecycleManager;
        this.sessionTrackerDaemon = sessionTrackerDaemon;
        this.mPresenceDataGrid = aPresenceDataGrid;
        this.concurrentSessionService = concurrentSessionService;

    }

    @Override
    public PresenceServiceInternal getPresenceService() {
        return this.presenceService;
    }

    @Override
    public ConcurrentBrowserRequestorsService getConcurrentBrowserRequestorsService() {
        return this.concurrentBrowserRequestorsService;
    }

    @Override
    public IPresenceLifeCycleEventManager getPresenceLifeCycleEventManager() {
        return this.lifecycleManager;
    }

    @Override
    public IPresenceSessionStateTrackerDaemon getPresenceSessionStateTrackerDaemon() {
        return this.sessionTrackerDaemon;
    }

    @Override
    public ClusterMembershipListener createClusterMemberShipListenerForPresence() {
        // Nothing is cached here: each call makes a new wrapper and a new listener around it, so
        // two calls never return the same object.
        return new PresenceClusterMembershipListener(new PresenceEventBusWrapper());
    }

    @Override
    public PresenceDataGrid getPresenceDataGrid() {
        // Returns the stored grid reference just as the other getters do, despite the different
        // field naming.
        return mPresenceDataGrid;
    }
    @Override
    public ConcurrentSessionService getConcurrentSessionService() {
        return this.concurrentSessionService;
    }



}
