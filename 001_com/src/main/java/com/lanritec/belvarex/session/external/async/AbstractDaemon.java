package com.lanritec.belvarex.session.external.async;

import com.lanritec.bushe.event.EventBus;
import com.lanritec.bushe.event.EventSubscriber;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.internal.etier.AsyncResource;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.lifecycle.ShutdownEvent;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.RequestorLockException;
import com.lanritec.belvarex.pub.context.StaleRequestorError;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.resadap.RAClientContainer;
import com.lanritec.belvarex.session.external.PRSessionProvider;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Base class for a daemon that runs periodically, either as its own thread in the
 * web tier or through an RA client call in the e-tier.
 */
public abstract class AbstractDaemon implements Runnable, EventSubscriber {

  /**
   * Registered at class load so the module version is recorded even though the string is never
   * read here.
   */
  private static final String VERSION = ModuleVersion.register("$Id: AbstractDaemon.java 130381 2015-04-03 05:26:08Z DevUserA $");

  private static final LogHelper oLog = new LogHelper(AbstractDaemon.class);

  /**
   * Resolved once when the class loads; it may be null, so every use checks for null first.
   */
  private static final IBackgroundProcessingStatus oAgentEnvStatus = PREngineProvider.getSession().getBackgroundProcessingStatus();

  /**
   * Set before initialize() runs, so a re-entrant or repeated call logs a skip instead of starting
   * a second thread or RA call.
   */
  protected boolean bInitialized = false;
  
  protected boolean mEnabled = false;

  /**
   * The node passed to initialize(IPRNode).
   */
  public IPRNode mNode = null;

  protected Thread mThread = null;

  /**
   * Volatile because the shutdown event and stopDaemonProcessing() set it on another thread while
   * run() reads it in its loop.
   */
  private volatile boolean mShutdown = false;
  
  /**
   * Shared by initialize and run, and cleared before each use; it is not guarded, so only one
   * scheduling call should build it at a time.
   */
  private HashMap aParams = new HashMap();

  protected IPRRequestor mRequestor;
 
  /**
   * Constructor - subscribes this daemon to shutdown events.
   */
  protected AbstractDaemon() {
    // Subscribing in the constructor means every subclass instance hears shutdown events even if
    // it is never initialized.
    EventBus.subscribe(ShutdownEvent.class, this); 
  }

  /**
   * Initialize the daemon for execution on this VM: run the daemon specific
   * initialization and, if the daemon is enabled, create its requestor and start it,
   * either as a new java Thread (web tier) or through an RA client call (e-tier).
   * Repeated calls are skipped.
   * 
   * @param aNode the node this daemon runs on
   */
  public void initialize(IPRNode aNode) {

    if (!bInitialized) {
      if (oLog.isDebugEnabled()) {
        // Guarded by the debug check but written at info level, so the message shows only when
        // debug logging is on.
        oLog.info(StringUtils.concat(0, getDaemonName(), " for the first time..."));
      }
      bInitialized = true;

      mNode = aNode;

      // Call to the daemon specific initialization logic (possibly sets mEnabled that we
      // check in the following block.
      initialize();

      // Read only after initialize(), since the subclass decides there whether the daemon is
      // enabled.
      if (mEnabled) {

        createDaemonRequestor();

        oLog.debug(StringUtils.concat(0, getDaemonName(), " enabled."));

        // Setup diagnostic information
        String daemonDesc = StringUtils.concat(0, "(", getDaemonName(), ")");
        // If createDaemonRequestor() found no requestor, mRequestor is still null here, so the
        // daemon is not started.
        if (mRequestor == null) {
          oLog.warn(StringUtils.concat(0, ">>>", getDaemonName(), " could not obtain a requestor; not started."));
          return;
        }
        mRequestor.setDeleteTimeout(Integer.MAX_VALUE);
        mRequestor.setClientIPAddress(daemonDesc);
        mRequestor.setLastInputForDiagnostic(daemonDesc);

        // Logic to handle web-app initialization
        if (PRSessionProvider.bWebTier) {
          if (oLog.isInfoEnabled()) {
            oLog.info(StringUtils.concat(0, getDaemonName(), " initialized in web-tier."));
          }
          // The daemon runs as its own low priority daemon thread in the web tier.
          mThread = new Thread(this);
          mThread.setDaemon(true);
          // Priority 3 sits below Thread.NORM_PRIORITY (5), so the daemon yields to request
          // threads.
          mThread.setPriority(3);
          mThread.setName(StringUtils.concat(0, "BelvaRex ", getDaemonName()));
          mThread.start();
        } else {
          if (oLog.isInfoEnabled()) {
            oLog.info(StringUtils.concat(0, getDaemonName(), " initialized in e-tier."));
          }
          // In the e-tier the daemon is executed by calling the RA client resource
          // with the client ID and the initial execution delay.
          aParams.clear();
          aParams.put("ClientID", getPPRAClientID());
          // The first e-tier run is delayed by one full interval, matching the initial sleep in
          // the web tier.
          aParams.put("ExecutionDelay", new Long(getExecutionInterval()));
          try {
            PREngineProvider.getSession().static_BatchUtils().callRAClient(getPPRAResourceName(), "Execute", aParams);
          } catch (PRException ex) {
            // Wrapped so initialize keeps no checked exception; the caller gets the unchecked
            // failure.
            throw new PRRuntimeException(ex);
          }
        }
      } else {
        oLog.warn(StringUtils.concat(0, ">>>", getDaemonName(), " is NOT enabled on this system!"));
      }
    } else {
      oLog.info(StringUtils.concat(0, getDaemonName(), ": skipping duplicate initialization."));
    }
  }

  /**
   * Interrupts a running daemon to nudge it from a sleeping state by interrupting
   * its thread.
   */
  public void interrupt() {
    // Null when the daemon is disabled or runs in the e-tier, so interrupting is then a no-op.
    if (mThread != null) {
      mThread.interrupt();
    }
  }
  

  /**
   * Borrows the BATCH requestor and sets it up; the caller's ThreadContainer entry is restored
   * afterwards so this work does not leak into the calling thread.
   */
  private void createDaemonRequestor() {

    PRThread oldThread = ThreadContainer.get();

    try {

      // When no requestor is available the method returns early and leaves mRequestor null.
      mRequestor = (IPRRequestor) PREngineProvider.getSession().borrowRequestor("BATCH");

      if (mRequestor == null) {
        if (oAgentEnvStatus != null) {
          oAgentEnvStatus.invokePeriodBreak();
        }
        return;
      }

      // Mark this requestor as a daemon
      // _we will never delete this one_.
      mRequestor.setDeleteTimeout(Integer.MAX_VALUE);

      // Setup diagnostic information
      String daemonDesc = StringUtils.concat(0, "(", getDaemonName(), ")");
      mRequestor.setClientIPAddress(daemonDesc);
      mRequestor.setLastInputForDiagnostic(daemonDesc);

      PRThread prtDefault = mRequestor.getOrCreateThread("STANDARD");
      mRequestor.setProcessingThread(prtDefault);

      mRequestor.setPublicTermination(false);
    } finally {
      try {
        RAClientContainer.cleanup();
      } catch (Exception ex) {
        oLog.error("Error cleaning up RAClient while initializing XXX Daemon", ex);
      }
      // Restores the previous thread binding exactly: cleared if there was none, otherwise put
      // back.
      if (oldThread == null) {
        ThreadContainer.clear();
      } else {
        ThreadContainer.put(oldThread);
      }
    }

  }

  /**
   * Calculate the delay in seconds until the next daemon processing interval. This will
   * be the getExecutionInterval() (which is in seconds) minus the amount of time that we
   * already spent working. If this value is negative or truncates to zero, then just
   * await another getExecutionInterval() seconds before waking up again.
   * 
   * @param aIntervalStart
   * @param aProcessingComplete
   * @return amount of time to sleep in seconds
   */
  private long calculateDelayUntilNextStart(long aIntervalStart, long aProcessingComplete) {
    // Times are in milliseconds and the result in seconds. Example: interval 60 s, start 10000,
    // done 25500 gives (10000+60000-25500)/1000 = 44 s.
    long result = ((aIntervalStart + (getExecutionInterval() * 1000)) - aProcessingComplete) / 1000;
    // Processing that overran the interval, or left under one second, yields a full interval
    // rather than zero or a negative sleep.
    result = (result < 1) ? getExecutionInterval() : result;
    return result;
  }

  /**
   * In the web tier: sleep for getExecutionInterval() first, then repeatedly perform
   * the daemon processing and sleep until the next interval, until shutdown.
   * Otherwise: perform the processing once and schedule the next execution through an
   * RA client call with the calculated delay.
   */
  public final void run() {

    // The outer catch logs and rethrows runtime exceptions; checked throwables and Errors stop
    // here after logging.
    try {

      boolean loop = true;

      try {

        //
        // Part 1: 
        // -------------------------------------------------------------------------
        // Initial "web-tier" sleep... Sleep for the scheduling interval before
        // the first execution.
        if (PRSessionProvider.bWebTier) {
          try {
            // An interrupt during the first sleep starts processing early, unless shutting
            // down, in which case the loop is skipped.
            Thread.sleep(getExecutionInterval() * 1000);
          } catch (InterruptedException ignore) {
            if (mShutdown) {
              loop = false;
            }
          }
        }

        // In the web tier only a shutdown interrupt ends the loop. Outside the web tier the loop
        // runs once, because each RA call schedules the next run.
        while (loop) {

          // 
          // Part 2:
          // -------------------------------------------------------------------------
          // Mark when we last started processing so that we can calculate the sleep time
          // needed to wait for the next wakeup.
          long intervalStart = System.currentTimeMillis();
          // 1. Perform daemon processing...
          performProcessing();
          // 2. Calculate when the processing was complete so that we can calculate how
          // long to sleep for, get continuous daemon execution even when processing
          // takes time.
          long delay = calculateDelayUntilNextStart(intervalStart, System.currentTimeMillis());

          // 
          // Part 3a:
          // -------------------------------------------------------------------------
          // We are a web-tier daemon thread so simply sleep for the scheduled delay
          // before starting again otherwise fall through to the else block to invoke
          // the next execution through the RA client.
          if (PRSessionProvider.bWebTier) {
            try {
              // Other interrupts, such as from interrupt(), only shorten this sleep so processing
              // restarts at once.
              Thread.sleep(delay * 1000);
            } catch (InterruptedException ie) {
              if (mShutdown) {
                // Abort and terminate before the next loop start
                loop = false;
              } else {
                oLog.warn("Daemon interrupted; waking up early: " + ie.getMessage(), ie);
              }
            }
          } else {
            // 
            // Part 3b:
            // -------------------------------------------------------------------------
            // Schedule the next execution through the RA client unless shutting down.
            if (!mShutdown) {
              aParams.clear();
              aParams.put("ClientID", getPPRAClientID());
              aParams.put("ExecutionDelay", new Long(delay));
              if (oLog.isInfoEnabled()) {
                oLog.info(StringUtils.concat(0, "BelvaRex", getDaemonName(), " sleeping for ", delay, " s."));
              }
              // No checked exception is caught here; a failure reaches the outer catch, which logs
              // it unless shutting down.
              PREngineProvider.getSession().static_BatchUtils()
                      .callRAClient(getPPRAResourceName(), "Execute", aParams);
            }
              // Done with loop if execution was outside the web tier
              loop = false;
          }

        }

      } finally {
        // Ensure the thread state is cleared.
        ThreadContainer.clear();
        // and cleanup any RAClient cruft...
        try {
          RAClientContainer.cleanup();
        } catch (Exception ex) {
          oLog.error(StringUtils.concat(0, "Error cleaning up RAClient while terminating ",
                  getDaemonName()), ex);
        }
      }

    }

    catch (Throwable t)

    {
      // Errors are expected while shutting down, so they are not logged then.
      if (!mShutdown) {

        oLog.error(StringUtils.concat(0, getDaemonName(), " exiting with exception: "), t);
      }

      if (t instanceof RuntimeException)

      {
        throw ((RuntimeException) t);
      }
    }
  }

  /**
   * Perform daemon processing with the daemon requestor locked, calling the method
   * returned by getExecutionMethod() on this object.
   */
  private void performProcessing() {

    try {
        
      // One attempt with a 30000 ms lock wait; the method from getExecutionMethod() runs on this
      // object with no arguments.
      PREngineProvider.getSession().doWithRequestorLocked(
              mRequestor,
              1, 30000L,
              this, null, new Object[0],
              null, // no error handling method.
              getExecutionMethod());
    } catch (StaleRequestorError e) {
      // the requestor is stale; skip this round silently.
    } catch (RequestorLockException e) {
      String msg = StringUtils.concat(0, "Unable to lock on ", getDaemonName(), " requestor -- skipping processing!");
      oLog.error(msg);
    } catch (Exception e) {
      // The daemon keeps running after a processing failure; it is logged only when not shutting
      // down.
      if (!mShutdown) {
        String msg = StringUtils.concat(0, "Caught exception while processing ", getDaemonName(),
                " -- will attempt again at next interval");
        oLog.error(msg, e);
      }
    }
  }

  /************************************
   * SUBCLASS-SPECIFIC IMPLEMENTATION *
   ************************************/

  /**
   * Return the simple name of the Daemon implemented by this object. Typically for
   * embedded daemons this name will consist of one or two simple words such as "XXX" or
   * "DAS". While these should be simple names they should also be unique.
   * 
   * The name returned here is the name of the Daemon.
   * 
   * @return a simple name of the Daemon.
   */
  public abstract String getDaemonName();

  /**
   * Implementing classes should set the internal flag mEnabled when the daemon is
   * enabled and perform their own initialization work.
   */
  protected abstract void initialize();

  /**
   * The daemon's (subclass) implementation of this method should return the current
   * execution interval of the daemon in seconds.
   * 
   * @return interval between execution of the agent
   */
  protected abstract long getExecutionInterval();

  /**
   * Return the Client ID passed to the RA client call that schedules the next
   * execution outside the web tier.
   * 
   * @return the client ID used for the RA client call.
   */
  protected abstract String getPPRAClientID();

  /**
   * Return the resource that is called through the RA client when the daemon is
   * NOT running in the web tier.
   * 
   * @return the resource name called for the RA client call.
   */
  protected abstract AsyncResource getPPRAResourceName();

  /**
   * Return the method invoked on this daemon, with no arguments, while its requestor
   * is locked.
   * 
   * @return the method performing the daemon processing.
   */
  protected abstract Method getExecutionMethod();

  @Override
  public void onEvent(Object event) {
      if(event instanceof ShutdownEvent){
          String reason = ((ShutdownEvent)event).getReason();
          // Only the "prepare_to_stop" reason stops the daemon; other shutdown events are ignored.
          if("prepare_to_stop".equals(reason)){
              mShutdown = true;
              if (mThread != null) {
                  mThread.interrupt();
              }
          }
      }
  }

  /**
   * Sets the flag without interrupting, so a sleeping web-tier thread finishes its current sleep,
   * runs one more round, and keeps looping, because the loop ends only on an interrupt during
   * shutdown.
   */
  protected void stopDaemonProcessing() {
      mShutdown = true;
  }
  
}
