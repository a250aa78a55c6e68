/*
 * Single daemon instance that reads its enabled flag and interval from dynamic settings in
 * initialize() and hands the base daemon the method to call each interval. That method,
 * defragSysLocks, runs on the STANDARD thread of the requestor it is given and asks the database
 * to defragment the table of class System-Locks under the table lock. shutdown() undoes
 * initialization so a later initialize() picks up new setting values. The run loop itself comes
 * from AbstractDaemon, which uses getExecutionInterval, getExecutionMethod and the PPRA client and
 * resource names.
 */
package com.lanritec.belvarex.session.internal.async;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.internal.lock.LockUtils;
import com.lanritec.belvarex.internal.etier.AsyncResource;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ClusterState;
import com.lanritec.belvarex.pub.context.PRCluster;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.async.AbstractDaemon;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * This daemon periodically defragments the System-Locks table (pr_sys_locks), whose rows are
 * inserted and deleted all the time. It runs when the Pega-RULES setting syslocks/defragEnabled
 * is true, every syslocks/defragInterval seconds (3600 by default). In a cluster only the node
 * that gets the cluster-wide lock on the table defragments it; the lock statements of the other
 * nodes wait until it is released. Changing syslocks/defragEnabled re-initializes the daemon on
 * every node (through reInitializeDefragDaemon and the RSYSD pulse).
 */
public class DefragSysLocksDaemon extends AbstractDaemon
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(DefragSysLocksDaemon.class);

  /**
   * Used both as the daemon's name and as its PPRA client id.
   */
  private static final String DAEMON_NAME = "DefragSysLocksDaemon";

  public static final String OWNING_RULESET = "Pega-RULES";
  public static final String ENABLED_SETTING = "syslocks/defragEnabled";
  public static final String INTERVAL_SETTING = "syslocks/defragInterval";

  private static final long DEFAULT_INTERVAL = 3600L;

  private static final String LOCKS_CLASS = "System-Locks";

  /**
   * Resolved by name, so renaming defragSysLocks breaks the lookup of the daemon action.
   */
  private static final Method gDefragAction = PREngineProvider.getSession().getRunnableMethod(DefragSysLocksDaemon.class, "defragSysLocks");

  /**
   * The private constructor makes this the only instance; getInstance returns it.
   */
  private static final DefragSysLocksDaemon gDaemon = new DefragSysLocksDaemon();

  private long mExecutionInterval = DEFAULT_INTERVAL;

  private DefragSysLocksDaemon()
  {
  }

  public static DefragSysLocksDaemon getInstance()
  {
    return gDaemon;
  }

  @Override
  public String getDaemonName()
  {
    return DAEMON_NAME;
  }

  @Override
  protected void initialize()
  {
    // Boolean.parseBoolean returns false for null or anything other than "true" in any case, so a
    // missing setting disables the daemon.
    mEnabled = Boolean.parseBoolean(PREngineProvider.getExec().getSystemSettings().getDynamic(OWNING_RULESET, ENABLED_SETTING));
    // Reset on every initialize, so a removed interval setting falls back to 3600 seconds instead
    // of keeping the old value.
    mExecutionInterval = DEFAULT_INTERVAL;
    String interval = PREngineProvider.getExec().getSystemSettings().getDynamic(OWNING_RULESET, INTERVAL_SETTING);
    if (interval != null)
    {
      try
      {
        // For example, " 7200 " is trimmed and gives 7200 seconds, while "abc" logs a warning and
        // keeps 3600.
        mExecutionInterval = Long.parseLong(interval.trim());
      }
      catch (NumberFormatException e)
      {
        oLog.warn("Invalid " + INTERVAL_SETTING + " value \"" + interval + "\", using " + DEFAULT_INTERVAL + " seconds");
      }
    }
    // A zero or negative interval would make the daemon loop without pause.
    if (mExecutionInterval <= 0)
    {
      mEnabled = false;
    }
    if (oLog.isDebugEnabled())
    {
      oLog.debug(DAEMON_NAME + " enabled: " + mEnabled + ", interval: " + mExecutionInterval + " seconds");
    }
  }

  /**
   * Stops the daemon and lets initialize run again, for instance after the settings changed.
   */
  public synchronized void shutdown()
  {
    // Returns at once when the daemon is not initialized, so calling shutdown twice is harmless.
    if (!bInitialized)
    {
      return;
    }
    stopDaemonProcessing();
    interrupt();
    mThread = null;
    if (mRequestor != null)
    {
      // The daemon's requestor goes back to the session so the next initialization can get a fresh
      // one.
      PREngineProvider.getSession().returnRequestor(mRequestor);
      mRequestor = null;
    }
    // Cleared last, once the processing and the requestor have been released.
    bInitialized = false;
  }

  @Override
  protected long getExecutionInterval()
  {
    // This value is in seconds, taken from initialize().
    return mExecutionInterval;
  }

  @Override
  protected String getPPRAClientID()
  {
    return DAEMON_NAME;
  }

  /**
   * The resource adapter has no resource of its own for this daemon; it schedules it with the
   * other maintenance daemons, under the daemon's client id.
   */
  @Override
  protected AsyncResource getPPRAResourceName()
  {
    return AsyncResource.MANAGEMENT_DAEMON;
  }

  @Override
  protected Method getExecutionMethod()
  {
    return gDefragAction;
  }

  /**
   * The daemon action: defragments the System-Locks table while holding the cluster-wide lock on
   * it (outside a cluster there is no such lock to take, and the table is defragmented directly).
   */
  public void defragSysLocks(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
  {
    // Works on the STANDARD thread of the requestor the daemon passes in, and uses that thread's
    // database.
    IPRThread theThread = (IPRThread)aRequestor.getThread("STANDARD");
    PRCluster cluster = PREngineProvider.getCluster().getInstance();
    // Counts as clustered only when a cluster instance exists and its state is CLUSTER_STATE_UP.
    boolean clustered = cluster != null && cluster.getState() == ClusterState.CLUSTER_STATE_UP;
    boolean locked = LockUtils.getLockOnSysLocksTable();
    // Only a running cluster skips a run when the lock was not obtained; without a running cluster
    // the table is defragmented either way.
    if (clustered && !locked)
    {
      oLog.debug("Another node holds the lock on the System-Locks table; skipping defragmentation.");
      return;
    }
    try
    {
      long start = System.currentTimeMillis();
      ((EngineDatabase)theThread.getDatabase()).defragmentTableForClass(LOCKS_CLASS);
      oLog.info("Defragmented the System-Locks table in " + (System.currentTimeMillis() - start) + " ms");
    }
    catch (DatabaseException e)
    {
      // Database failures are logged and not rethrown, so the daemon simply tries again at the
      // next interval.
      oLog.error("Failed to defragment the System-Locks table", e);
    }
    finally
    {
      // The lock is released only when this call took it, including when defragmentation throws an
      // unchecked exception.
      if (locked)
      {
        LockUtils.releaseLockOnSysLocksTable();
      }
    }
  }
}
