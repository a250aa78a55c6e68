/*
 * A singleton that runs one background thread per quiesce and shares its state with initialize()
 * and shutdown() under the object's monitor. initialize() swaps in the quiesce timeout as the
 * passivation queue age threshold, saves the old value and starts the thread. The thread checks
 * the node's run state every CHECK_INTERVAL and stops when the quiesce completes, is no longer in
 * quiesceStart, or is interrupted. Whichever of shutdown() or the ending thread gets there first
 * restores the saved threshold, and the -1 marker stops a second restore.
 */
package com.lanritec.belvarex.session.internal.async;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.belvarex.session.internal.mgmt.QuiesceManager;
import com.lanritec.belvarex.session.internal.mgmt.base.NodeRequestorMgt;

/**
 * Drives a slow-drain quiesce. When the quiesce begins, the node queues its quiescable requestors
 * for passivation and starts this daemon: the passivation queue then keeps a requestor for the
 * quiesce passivation timeout (session/ha/quiesce/passivationTimeout, in seconds like the queue
 * age threshold it replaces) before the passivation daemon passivates it, which gives its user
 * time to finish the interaction in progress. Every few seconds the daemon tries to complete the
 * quiesce, which succeeds once no non-admin requestor is active any more; it then stops. Cancelling
 * the quiesce shuts it down. Either way the passivation queue age threshold is put back.
 */
public final class HighAvailabilityDaemonImpl implements Runnable
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /** Milliseconds between attempts to complete the quiesce. */
  private static final long CHECK_INTERVAL = 5000L;

  private static final HighAvailabilityDaemonImpl gInstance = new HighAvailabilityDaemonImpl();

  /**
   * Set by initialize() and read by the daemon thread.
   */
  private PRNodeImpl mNode = null;

  /**
   * The running daemon thread, or null; a non-null value is what makes initialize() ignore a
   * duplicate call.
   */
  private Thread mThread = null;

  /**
   * Volatile so the daemon thread sees a shutdown() made on another thread without taking the
   * lock.
   */
  private volatile boolean mShutdown = false;

  /** The passivation queue age threshold (seconds) in force before the quiesce. */
  private long mSavedQueueAgeThreshold = -1L;

  private HighAvailabilityDaemonImpl()
  {
  }

  public static HighAvailabilityDaemonImpl getInstance()
  {
    return gInstance;
  }

  /**
   * Starts the daemon for a slow-drain quiesce of the node; a second call while it runs is
   * ignored.
   */
  public synchronized void initialize(PRNodeImpl aNode)
  {
    if (mThread != null)
    {
      IPRNode.quiesceLog.info("HighAvailabilityDaemon: already running, skipping duplicate initialization.");
      return;
    }
    mNode = aNode;
    mShutdown = false;
    int timeout = QuiesceManager.currentTimeoutSetting();
    // setPassivationQueueAgeThreshold returns the previous threshold, which is kept for
    // restoreQueueAgeThreshold.
    mSavedQueueAgeThreshold = NodeRequestorMgt.setPassivationQueueAgeThreshold(timeout);
    IPRNode.quiesceLog.infoForced("HighAvailabilityDaemon: requestors are passivated after " + timeout + " seconds in the passivation queue.");

    mThread = new Thread(this);
    // A daemon thread does not keep the JVM alive, and priority 3 is below the normal priority of
    // 5.
    mThread.setDaemon(true);
    mThread.setPriority(3);
    mThread.setName("BelvaRex HighAvailabilityDaemon");
    mThread.start();
  }

  /**
   * Stops the daemon and restores the passivation queue age threshold.
   */
  public synchronized void shutdown()
  {
    // Set before the interrupt, so a loop that wakes from sleep for any reason sees the request to
    // stop.
    mShutdown = true;
    if (mThread != null)
    {
      mThread.interrupt();
      // Clearing the field here makes the ending thread's finally skip its own restore, because it
      // is no longer the registered thread.
      mThread = null;
    }
    restoreQueueAgeThreshold();
  }

  @Override
  public void run()
  {
    try
    {
      while (!mShutdown)
      {
        // The sleep comes first, so the first completion attempt happens CHECK_INTERVAL (5 s)
        // after start.
        Thread.sleep(CHECK_INTERVAL);
        if (mShutdown)
        {
          break;
        }
        if (!PegaNode.RunState.quiesceStart.equals(mNode.getRunState()))
        {
          // Completed or cancelled by someone else.
          break;
        }
        if (mNode.attemptCompleteQuiesce(false))
        {
          IPRNode.quiesceLog.infoForced("HighAvailabilityDaemon: all requestors have left the node, quiesce completed.");
          break;
        }
      }
    }
    catch (InterruptedException e)
    {
      IPRNode.quiesceLog.info("HighAvailabilityDaemon stopped before the quiesce completed");
    }
    finally
    {
      synchronized (this)
      {
        // Restores only while this thread is still the registered one, so a thread that was
        // replaced by a new initialize() cannot undo the new run's threshold.
        if (mThread == Thread.currentThread())
        {
          mThread = null;
          restoreQueueAgeThreshold();
        }
      }
    }
  }

  private void restoreQueueAgeThreshold()
  {
    // The -1 marker means nothing is saved, which makes repeated calls harmless.
    if (mSavedQueueAgeThreshold >= 0)
    {
      NodeRequestorMgt.setPassivationQueueAgeThreshold(mSavedQueueAgeThreshold);
      mSavedQueueAgeThreshold = -1L;
    }
  }
}
