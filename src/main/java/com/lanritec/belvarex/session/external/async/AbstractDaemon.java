/*
 * Runs a subclass's work method at a fixed interval on a borrowed batch requestor until shutdown
 * is requested. initialize(IPRNode) runs the subclass initialize() hook, which decides mEnabled,
 * then borrows the requestor. It then either starts a background thread in the web tier or, in the
 * e-tier, calls the RA client resource with an Execute request carrying the client id and delay.
 * run drives cycles through performProcessing, which passes mRequestor, this object and
 * getExecutionMethod to doWithRequestorLocked. The shutdown flag, set by onEvent or
 * stopDaemonProcessing, is shared with run and read after interrupted sleeps and before e-tier
 * rescheduling.
 */
package com.lanritec.belvarex.session.external.async;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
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

public abstract class AbstractDaemon
  implements Runnable, EventSubscriber
{
  private static final String VERSION = ModuleVersion.register("$Id: AbstractDaemon.java 130381 2015-04-03 05:26:08Z DeveloperA $");
  private static final LogHelper oLog = new LogHelper(AbstractDaemon.class);

  /**
   * Fetched once when the class loads and may be null, so its one use checks for null.
   */
  private static final IBackgroundProcessingStatus oAgentEnvStatus = PREngineProvider.getSession().getBackgroundProcessingStatus();

  protected boolean bInitialized = false;

  protected boolean mEnabled = false;

  public IPRNode mNode = null;

  protected Thread mThread = null;

  /**
   * Volatile because onEvent and stopDaemonProcessing may set it from other threads while run
   * reads it.
   */
  private volatile boolean mShutdown = false;

  /**
   * Parameter map for callRAClient, shared by initialize and run; it is cleared before each fill
   * so no stale entry is sent.
   */
  private HashMap aParams = new HashMap();

  protected IPRRequestor mRequestor;

  protected AbstractDaemon()
  {
    // Subscribing in the constructor means each subclass instance receives ShutdownEvent from its
    // creation on.
    EventBus.subscribe(ShutdownEvent.class, this);
  }

  public void onEvent(Object aEvent)
  {
    if ((aEvent instanceof ShutdownEvent))
    {
      String reason = ((ShutdownEvent)aEvent).getReason();

      // Only the prepare_to_stop reason stops the daemon; any other shutdown reason is ignored
      // here.
      if ("prepare_to_stop".equals(reason))
      {
        this.mShutdown = true;

        if (this.mThread != null)
        {
          // The interrupt wakes a web-tier sleep, so run sees mShutdown and leaves its loop
          // instead of waiting out the interval.
          this.mThread.interrupt();
        }
      }
    }
  }

  /**
   * Sets the flag without interrupting. In the web tier the loop reads the flag only when a sleep
   * is interrupted, so ending it also needs an interrupt. In the e-tier the flag stops the next
   * cycle from being scheduled.
   */
  protected void stopDaemonProcessing()
  {
    this.mShutdown = true;
  }

  public void initialize(IPRNode aNode)
  {
    // With bInitialized set, a second call only logs, so the requestor is borrowed and the thread
    // started at most once.
    if (!this.bInitialized)
    {
      if (oLog.isDebugEnabled())
        oLog.info(StringUtils.concat(0, getDaemonName(), " for the first time..."));
      this.bInitialized = true;
      this.mNode = aNode;

      // The subclass hook runs before mEnabled is read; mEnabled starts false, so the daemon stays
      // disabled unless the hook sets it.
      initialize();

      if (this.mEnabled)
      {
        createDaemonRequestor();
        oLog.debug(StringUtils.concat(0, getDaemonName(), " enabled."));

        String daemonDesc = StringUtils.concat(0, "(", getDaemonName(), ")");
        // If no requestor could be borrowed, createDaemonRequestor leaves mRequestor null and the
        // daemon is not started.
        if (this.mRequestor == null)
        {
          oLog.warn(StringUtils.concat(0, ">>>", getDaemonName(), " could not obtain a requestor; not started."));
          return;
        }
        // The largest int value is used as the delete timeout.
        this.mRequestor.setDeleteTimeout(2147483647);
        this.mRequestor.setClientIPAddress(daemonDesc);
        this.mRequestor.setLastInputForDiagnostic(daemonDesc);

        if (PRSessionProvider.bWebTier)
        {
          if (oLog.isInfoEnabled())
            oLog.info(StringUtils.concat(0, getDaemonName(), " initialized in web-tier."));
          // setDaemon(true) lets the JVM exit without waiting for this thread; priority 3 is below
          // Thread.NORM_PRIORITY, which is 5.
          this.mThread = new Thread(this);
          this.mThread.setDaemon(true);
          this.mThread.setPriority(3);
          this.mThread.setName(StringUtils.concat(0, "BelvaRex ", getDaemonName()));
          this.mThread.start();
        }
        else
        {
          if (oLog.isInfoEnabled()) {
            oLog.info(StringUtils.concat(0, getDaemonName(), " initialized in e-tier."));
          }
          this.aParams.clear();
          this.aParams.put("ClientID", getPPRAClientID());
          // The first e-tier execution delay is the full interval in seconds.
          this.aParams.put("ExecutionDelay", new Long(getExecutionInterval()));
          try {
            PREngineProvider.getSession().static_BatchUtils().callRAClient(getPPRAResourceName(), "Execute", this.aParams);
          }
          catch (PRException ex) {
            // initialize declares no checked exceptions, so the checked PRException is wrapped in
            // an unchecked one.
            throw new PRRuntimeException(ex);
          }
        }

      }
      else
      {
        oLog.warn(StringUtils.concat(0, ">>>", getDaemonName(), " is NOT enabled on this system!"));
      }
    }
    else
    {
      oLog.info(StringUtils.concat(0, getDaemonName(), ": skipping duplicate initialization."));
    }
  }

  /**
   * Interrupts without setting mShutdown, so a sleeping web-tier loop wakes and runs its next
   * cycle early.
   */
  public void interrupt()
  {
    if (this.mThread != null)
      this.mThread.interrupt();
  }

  private void createDaemonRequestor()
  {
    // The caller's thread context is saved here and restored in finally, so borrowing the
    // requestor leaves the calling thread's ThreadContainer as it was.
    PRThread oldThread = ThreadContainer.get();
    try
    {
      // Borrows a requestor of type BATCH; a null result means none could be borrowed.
      this.mRequestor = ((IPRRequestor)PREngineProvider.getSession().borrowRequestor("BATCH"));

      if (this.mRequestor == null)
      {
        if (oAgentEnvStatus != null) {
          oAgentEnvStatus.invokePeriodBreak();
        }
        // If no requestor can be borrowed, the background status gets a period break and
        // initialize does not start the daemon.
        return;
      }

      this.mRequestor.setDeleteTimeout(2147483647);

      String daemonDesc = StringUtils.concat(0, "(", getDaemonName(), ")");
      this.mRequestor.setClientIPAddress(daemonDesc);
      this.mRequestor.setLastInputForDiagnostic(daemonDesc);

      // The requestor's STANDARD thread is created if needed and becomes its processing thread.
      PRThread prtDefault = this.mRequestor.getOrCreateThread("STANDARD");
      this.mRequestor.setProcessingThread(prtDefault);

      this.mRequestor.setPublicTermination(false);
    }
    finally
    {
      try {
        // RA client state is cleaned up even when borrowing fails or throws; a cleanup error is
        // only logged, so it cannot replace an exception already in flight.
        RAClientContainer.cleanup();
      }
      catch (Exception ex) {
        oLog.error("Error cleaning up RAClient while initializing XXX Daemon", ex);
      }

      if (oldThread == null) {
        ThreadContainer.clear();
      } else
        ThreadContainer.put(oldThread);
    }
  }


  /**
   * Returns seconds until the next cycle, measured from when the last cycle started. Example with
   * a 60 s interval, start at 0 ms and completion at 15,500 ms: (60,000 − 15,500)/1000 = 44,
   * because integer division drops the .5. If processing ran to 60,500 ms, −500/1000 gives 0,
   * which is below 1, so the full 60 s is used.
   */
  private long calculateDelayUntilNextStart(long aIntervalStart, long aProcessingComplete){
    long result = (aIntervalStart + getExecutionInterval() * 1000L -aProcessingComplete)/1000L;
    result = result<1l ? getExecutionInterval():result;
    return result;
  }

  /**
   * Final so subclasses cannot change the loop; they supply work only through getExecutionMethod.
   */
  public final void run()
  {
    try
    {
      try
      {
        boolean loop = true;
        // Only the web tier waits one interval before the first cycle; the e-tier goes straight to
        // processing.
        if (PRSessionProvider.bWebTier) {
          try {
            // An interrupt during the initial delay starts processing early, unless it comes with
            // a shutdown request, which ends the daemon before its first cycle.
            Thread.sleep(getExecutionInterval() * 1000L);
          }
          catch (InterruptedException ie) {
            if (this.mShutdown)
              loop = false;
          }
        }
        while (loop) {
          long intervalStart = System.currentTimeMillis();
          performProcessing();
          // The delay is in whole seconds.
          long delay = calculateDelayUntilNextStart(intervalStart, System.currentTimeMillis());
          if (PRSessionProvider.bWebTier) {
            try {
              Thread.sleep(delay * 1000L);
            }
            catch (InterruptedException ie) {
              if (this.mShutdown)
                loop = false;
              else {
                // Woken by interrupt() without a shutdown request, so the loop runs its next cycle
                // at once.
                oLog.warn("Daemon interrupted; waking up early: " + ie.getMessage(), ie);
              }
            }
          }
          else
          {
            // In the e-tier each run performs one cycle. The next cycle is scheduled through the
            // RA client with the computed delay, and none is scheduled once shutdown is requested.
            if (!this.mShutdown)
            {
              this.aParams.clear();
              this.aParams.put("ClientID", getPPRAClientID());
              this.aParams.put("ExecutionDelay", new Long(delay));
              if (oLog.isInfoEnabled()) {
                oLog.info(StringUtils.concat(0, "BelvaRex", getDaemonName(), " sleeping for ", Long.valueOf(delay), " s."));
              }

              PREngineProvider.getSession().static_BatchUtils().callRAClient(getPPRAResourceName(), "Execute", this.aParams);
            }
            loop = false;
          }
        }
      }
      finally
      {
        // Clears any PRThread bound to this thread during processing before run ends.
        ThreadContainer.clear();
        try {
          RAClientContainer.cleanup();
        }
        catch (Exception ex) {
          oLog.error(StringUtils.concat(0, "Error cleaning up RAClient while terminating ", getDaemonName()), ex);
        }
      }
    }
    catch (Throwable t)
    {
      // Failures during shutdown are not logged, since interrupts and errors are expected then.
      if (!this.mShutdown) {
        oLog.error(StringUtils.concat(0, getDaemonName(), " exiting with exception: "), t);
      }
      // Only RuntimeExceptions are rethrown. Errors and checked exceptions, such as a PRException
      // from callRAClient, end run here after logging.
      if (t instanceof RuntimeException) {
        throw (RuntimeException)t;
      }
    }
  }

  private void performProcessing()
  {
    try
    {
      // A StaleRequestorError is ignored without logging. Other Exceptions are logged and the loop
      // tries again next interval, while Throwables that are not Exceptions propagate to run's
      // outer catch and end the loop.
      PREngineProvider.getSession().doWithRequestorLocked(this.mRequestor, 1, 30000L, this, null, new Object[0], null, getExecutionMethod());
    }
    catch (StaleRequestorError sre)
    {
    }
    catch (RequestorLockException relx)
    {
      // When the lock cannot be taken, this cycle is skipped and only logged.
      String msg = StringUtils.concat(0, "Unable to lock on ", getDaemonName(), " requestor -- skipping processing!");
      oLog.error(msg);
    }
    catch (Exception ex)
    {
      // Exceptions raised while shutting down are not logged.
      if (!this.mShutdown) {
        String msg = StringUtils.concat(0, "Caught exception while processing ", getDaemonName(), " -- will attempt again at next interval");

        oLog.error(msg, ex);
      }
    }
  }

  public abstract String getDaemonName();

  /**
   * Must set mEnabled to true for initialize to borrow a requestor and start the daemon.
   */
  protected abstract void initialize();

  /**
   * Interval in seconds: run multiplies it by 1000 for sleeps and for the delay arithmetic.
   */
  protected abstract long getExecutionInterval();

  /**
   * Sent as the ClientID entry of every callRAClient call.
   */
  protected abstract String getPPRAClientID();

  /**
   * Resource named in every e-tier callRAClient call.
   */
  protected abstract AsyncResource getPPRAResourceName();

  /**
   * Passed to doWithRequestorLocked together with this daemon on every cycle.
   */
  protected abstract Method getExecutionMethod();
}
