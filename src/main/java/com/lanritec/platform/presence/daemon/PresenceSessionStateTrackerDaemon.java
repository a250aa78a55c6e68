/*
 * Runs a background pass that finds sessions whose last heartbeat is too old and reports each one
 * to the lifecycle event manager as disconnected. initialize() must come first: it does nothing
 * unless push is started, then sets the flags, works out the sleep interval and starts the work.
 * In the web tier a daemon thread loops in run() until shutdown. In the e-tier no thread is made;
 * each invocation through callRAClient does one pass and queues the next one with the same delay.
 * The volatile flags mInitialized and shutdown are shared between the caller of shutdown() and the
 * running pass.
 */
package com.lanritec.platform.presence.daemon;

import com.google.inject.Inject;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.internal.etier.AsyncResource;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.resadap.RAClientContainer;
import com.lanritec.belvarex.session.external.PRSessionProvider;
import com.lanritec.belvarex.session.external.mgmt.QuiesceNodeManager;
import com.lanritec.belvarex.session.external.serverpush.PushEngineSettings;
import com.lanritec.platform.presence.IPresenceLifeCycleEventManager;

import java.util.HashMap;
import java.util.Map;

public class PresenceSessionStateTrackerDaemon implements IPresenceSessionStateTrackerDaemon
{
  private static final String VERSION = ModuleVersion.register( "$Id: PresenceSessionStateTrackerDaemon.java $" );

  private static final LogHelper oLog = new LogHelper( PresenceSessionStateTrackerDaemon.class );
  
  /**
   * Used both as the web-tier thread name and as the ClientID in every e-tier callRAClient
   * request.
   */
  private static final String PPRESENCE_SESSION_STATE_TRACKER_CLIENT_ID = "BelvaRex-PresenceSessionStateTrackerDaemon";

  /**
   * Guards against a second initialize and against run() before initialize. shutdown() clears it,
   * so a later initialize() can start the work again.
   */
  protected volatile boolean mInitialized = false;
 
  /**
   * Ends the run loop and stops e-tier requeueing. It is set by shutdown() or by an interrupt
   * during the web-tier sleep.
   */
  private volatile boolean shutdown = false;
  
  /**
   * The value is in seconds and is replaced by initializeSleepTime() during initialize().
   */
  private long sleepTime = 30; // Default sleep time in seconds
  
  /**
   * Only the web-tier path assigns this, so shutdown() interrupts a thread only in that tier.
   */
  private Thread thread = null;
  
  private PushEngineSettings pushSettings;

  private QuiesceNodeManager quiesceNodeManager;
  
  private IPresenceLifeCycleEventManager lifecycleEventManager;
  
  private PresenceSessionStateTracker mPresenceSessionStateTracker;
  
  /**
   * Constructor for the Presence Session State Tracker Daemon
   */
  @Inject
  public PresenceSessionStateTrackerDaemon( PushEngineSettings pushSettings,
      QuiesceNodeManager quiesceNodeManager, IPresenceLifeCycleEventManager lifecycleEventManager,
      PresenceSessionStateTracker aPresenceSessionStateTracker)
  {
    this.pushSettings = pushSettings;
    this.quiesceNodeManager = quiesceNodeManager;
    this.lifecycleEventManager = lifecycleEventManager;
    this.mPresenceSessionStateTracker = aPresenceSessionStateTracker;
  }

  @Override
  public void initialize()
  {
    // Returning here leaves mInitialized false, so a later shutdown() only logs a warning.
    if( !PREngineProvider.getSession().isPushStarted() )
    {
      oLog.infoForced( "Push is disabled, hence will not start the PresenceSessionStateTracker daemon." );
      return;
    }
    else if( mInitialized )
    {
      oLog.debug( "Presence Session State Tracker Daemon is already initialized..skipping re-initialization" );
      return;
    }

    // The flags are set before the thread starts, so the first run() sees mInitialized as true and
    // shutdown as false.
    mInitialized = true;
    shutdown = false;
    
    initializeSleepTime();
    
    initializeThread();
  }
  
  private void initializeSleepTime()
  {
    // The interval is in seconds, matching the tracker, which multiplies it by 1000. For example,
    // 30 gives 30 - 3 = 27, and 5 gives 5 - 0 = 5 because 0.5 is truncated.
    long clientHeartBeatInterval = this.pushSettings.getClientHeartbeatInterval();
    
    // Sleep for 90% of the client heartbeat interval, but at least one second
    long sleepTime = clientHeartBeatInterval - ((long) (0.1 * clientHeartBeatInterval));
    // A result of 1 or less, such as from an interval of 0 or a negative interval, becomes 1.
    this.sleepTime = ( sleepTime > 1 ? sleepTime : 1 );
    oLog.debug( "Sleep time for PresenceSessionStateTrackerDaemon is: " + this.sleepTime + " seconds" );
  }

  private void initializeThread()
  {
    if ( PRSessionProvider.bWebTier )
    {
      /**
       * Web-Tier Code
       */
      startThreadInWebTier();
    }
    else
    {
      /**
       * E-Tier Code start the daemon in E-Tier
       */
      startThreadInETier();
    }

  }
  

  @SuppressWarnings( "unchecked" )
  private void startThreadInETier()
  {
    Map params = new HashMap();
    params.put( "ClientID", PPRESENCE_SESSION_STATE_TRACKER_CLIENT_ID );
    // Sets how long the requested execution is delayed, in seconds.
    params.put( "ExecutionDelay", new Long( this.sleepTime ) ); // in Seconds

    try
    {
        PREngineProvider.getSession().static_BatchUtils().callRAClient( AsyncResource.PRESENCECLEANER_DAEMON, "Execute", params );
    } 
    catch ( PRException ex )
    {
        // The checked failure leaves initialize() as a runtime exception after mInitialized has
        // already been set to true.
        throw new PRRuntimeException( ex );
    }
    finally
    {
        // Cleanup runs whether the call succeeded or threw.
        cleanupRAClientContainer();
    }

    oLog.infoForced( "Presence Session State Tracker Daemon initialized in e-tier." );
  }
  
  private void startThreadInWebTier()
  {
    thread = new Thread( this );
    thread.setDaemon(true);
    thread.setPriority(3);
    thread.setName(PPRESENCE_SESSION_STATE_TRACKER_CLIENT_ID);
    thread.start();

    oLog.infoForced( "Presence Session State Tracker Daemon initialized in web-tier." );

  }
  

  @Override
  public void run()
  {
    if( !mInitialized )
    {
      oLog.error( "Presence Session State Tracker Daemon is not initialized, but it is requested to run" );
      return;
    }

    if( shutdown )
    {
      oLog.error( "Skipping running of Presence Session State Tracker Daemon because it is not initialized or already marked as shutdown" );
      return;
    }
    
    // Limits an e-tier invocation to a single pass; the next pass comes from the requeued call.
    boolean exitDueToEtier = false;
    
    while (!shutdown && !exitDueToEtier)
    {
      // The quiesce state is read again on every pass, so a node that reaches Quiesce Complete
      // skips processing but keeps looping.
      boolean bisNodeInQuiesceState = isNodeInQuiesceState();

      /* Identify disconnected sessions */
      identifyDisconnectedSessions(bisNodeInQuiesceState);
      
      oLog.info("PresenceSessionStateTrackerDaemon is sleeping for :" +this.sleepTime+ " seconds.");
      
      if (PRSessionProvider.bWebTier)
      {
        sleepWithGracefulInterrupt();
      }
      else
      {
        requeueETierInvocation();
        exitDueToEtier = true;
      }
    }
    
  }
  
  /**
   * The method to identify whether the node is in Quiesce Complete state
   * @return
   */
  protected boolean isNodeInQuiesceState()
  {
    return this.quiesceNodeManager.isQuiesceComplete();
  }
  
  /**
   * The method to identify and update disconnected sessions, skipped for a node in Quiesce Complete state
   * @param isNodeInQuiesceState 
   */
  @Override
  public void identifyDisconnectedSessions( boolean isNodeInQuiesceState)
  {
    if ( isNodeInQuiesceState)
    {
      oLog.info( "Node is in Quiesce Complete state, no further processing of disconnected sessions" );
      return;
    }
    
    updateSessionToDisconnectedForIdleRequestors();
    
  }
  
  private void updateSessionToDisconnectedForIdleRequestors()
  {
    // Iterates a live view, so an entry removed after the idle check has no operator info and is
    // skipped.
    Map<String, OperatorInfo> sessionStateTracker = mPresenceSessionStateTracker.getSessionStateTracker();
    OperatorInfo operatorInfo = null;
    // The keys come from a view of a ConcurrentHashMap, whose iteration is weakly consistent.
    // Heartbeats arriving during the pass therefore do not throw ConcurrentModificationException.
    for ( String requestorId : sessionStateTracker.keySet() )
    {
      // A session is idle when now minus its touch time is at least interval × missable heartbeats
      // × 1000 ms. For example, 30 s and 3 missable give 90000 ms.
      boolean isSessionIdle = mPresenceSessionStateTracker.isSessionIdle(requestorId);
      if( isSessionIdle )
      {
         operatorInfo = mPresenceSessionStateTracker.getOperatorInfo(requestorId);
        if( operatorInfo != null )
        {
          // The daemon never removes the entry itself, so an idle requestor is reported again on
          // each pass until its entry is removed or refreshed.
          lifecycleEventManager.updateSessiontoDisconnectedIfIdle(requestorId, operatorInfo.getOperatorId(), operatorInfo.getTenantId());
        }
      }
    }
  }

  /**
   * Helper method to sleep the thread for the configured sleep time
   */
  private void sleepWithGracefulInterrupt()
  {
    try
    {
      // Converts seconds to milliseconds; for example, 27 becomes 27000.
      Thread.sleep( sleepTime * 1000 );
    }
    catch ( InterruptedException iEx )
    {
      System.out.println( "BelvaRex-PresenceSessionStateTrackerDaemon interrupted, waking up early: " + iEx.getMessage() );
      // Any interrupt, not only one from shutdown(), ends the web-tier loop.
      this.shutdown = true;
    }
  }

  @SuppressWarnings( "unchecked" )
  private void requeueETierInvocation()
  {
    // If shutdown() ran during the pass, nothing is queued and the e-tier chain ends.
    if( !shutdown )
    {
      Map params = new HashMap();
      params.put( "ClientID", PPRESENCE_SESSION_STATE_TRACKER_CLIENT_ID );
      params.put( "ExecutionDelay", new Long( this.sleepTime ) );

      try
      {
        PREngineProvider.getSession().static_BatchUtils().callRAClient( AsyncResource.PRESENCECLEANER_DAEMON, "Execute", params );
      }
      catch ( PRException ex )
      {
          throw new PRRuntimeException( ex );
      }
      finally
      {
          cleanupRAClientContainer();
      }
    }
  }
  
  @Override
  public void shutdown()
  {
    if( !mInitialized )
    {
      oLog.warnForced( "Request was made to shutdown Presence Session State Tracker Daemon without initialization" );
      return;
    }

    oLog.debug( "Received request to shutdown Presence Session State Tracker Daemon...." );
    // A run() that starts after this returns at once because of the check at its top.
    mInitialized = false;
    shutdown = true;

    if( thread != null )
    {
      // Wakes a sleeping web-tier thread at once instead of waiting out the full sleep.
      thread.interrupt();
    }

    oLog.infoForced( "shutting down Presence Session State Tracker Daemon...." );
  }
  
  private void cleanupRAClientContainer()
  {
      // Failures are logged and swallowed, so they do not replace the outcome of the callRAClient
      // call in the caller's finally block.
      try
      {
          // Call this method to clean the RA client container
          RAClientContainer.cleanup();
      }
      catch( Exception ex )
      {
          oLog.error("Error cleaning up RAClient in PresenceSessionStateTrackerDaemon", ex);
      }
  }
  
}
