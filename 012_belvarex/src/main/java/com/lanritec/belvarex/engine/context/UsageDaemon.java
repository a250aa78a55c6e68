/*
 * Collects usage statistics from the requestors on a node, turns them into Log-Usage clipboard
 * pages, and saves and commits them through one borrowed BATCH requestor. initialize reads and
 * normalizes the snapshot and commit intervals, borrows that requestor, and then either starts a
 * low-priority daemon thread (web tier) or schedules a run through the RA client with a delay
 * (other tier). Each pass of run calls processData, which counts the snapshot interval down by the
 * commit interval to decide whether this pass also snapshots every requestor. processUsageData
 * then drains the pending snapshots from PALSnapshots, saves or merges them, and commits. Snapshot
 * takes an unscheduled snapshot round with a caller-chosen type.
 */
package com.lanritec.belvarex.engine.context;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.pal.LUSnapShot;
import com.lanritec.belvarex.engine.pal.LUStatistic;
import com.lanritec.belvarex.engine.pal.LUStatisticFactory;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALSnapshots;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.IRegisteredInstance;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ShutdownHandlerRegistry;
import com.lanritec.belvarex.pub.PRInterruptedException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.resadap.RAClientContainer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Handles the usage tracking system in BelvaRex Platform.
 */
public class UsageDaemon
  implements Runnable, IRegisteredInstance
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
  /**
   * Registers the id string with ModuleVersion when the class loads, and keeps the value it
   * returns.
   */
  public static final String VERSION = ModuleVersion.register("$Id: UsageDaemon.java,v 1.48 2006/05/22 21:40:06 devuser Exp $");
  /**
   * The class object is looked up by name through loadClass on first use and cached in
   * usageDaemonClass.
   */
  private static final LogHelper oLog = new LogHelper(UsageDaemon.usageDaemonClass == null ? (UsageDaemon.usageDaemonClass = loadClass("com.lanritec.belvarex.engine.context.UsageDaemon")) : UsageDaemon.usageDaemonClass);
  /**
   * Statics initialize in textual order, so this constructor runs before the interval and flag
   * defaults below are assigned; the constructor must not read them.
   */
  private static UsageDaemon gUsageDaemon = new UsageDaemon();
  private boolean bInitialized;
  /**
   * Per-instance, despite its prefix; set from settings in the constructor and read through
   * isUsageTrackingEnabled.
   */
  private boolean gUsageTrackingEnabled;
  /**
   * Holds minutes until initialize normalizes it and converts it to milliseconds.
   */
  private static long gSnapshotRequestorInterval = 60L;
  /**
   * Minutes until initialize converts it to milliseconds; initialize re-reads it with a default of
   * 5, not 60.
   */
  private static long gSnapshotCommitInterval = 60L;
  private static boolean gActiveSnapshotEnabled = false;
  private static boolean gAggregateAgentData = false;
  private static boolean gCollectAgentData = false;
  private static boolean gLoadTestingModeEnabled = false;
  private PRNodeImpl mNode;
  /**
   * Milliseconds left until the next all-requestor snapshot; -1 until initialize sets the aligned
   * first value.
   */
  private long mSnapshotAllCountdown;
  /**
   * Milliseconds to wait before the next pass, less the time the previous pass took (mCommitTime).
   */
  private long mCommitAllCountdown;
  private PRRequestorImpl mUsageRequestor;
  /**
   * Round counter for snapshots. It starts at -1, so the first createUsageRequestor moves it to 0,
   * and each snapshotAllRequestors call adds one more.
   */
  private int mSnapshotIndex;
  private PALSnapshots mPSHandle;
  /**
   * Agent (BATCH) snapshots held for merging; they are emptied only on passes that run regular
   * processing.
   */
  private ArrayList mAgentSnapshots;
  /**
   * Together with the two fields below, measures how long a pass took, so the next sleep can be
   * shortened by that amount.
   */
  private long mCommitStopTime;
  private long mCommitStartTime;
  private long mCommitTime;
  private Thread mThread;
  /**
   * Set only by pzShutdown, and only when a thread was started; run and isUsageTrackingEnabled
   * check it.
   */
  private boolean mShutdown;
  /**
   * Reused for every RA client call; it is cleared and refilled with ClientID and ExecutionDelay
   * each time.
   */
  private HashMap aParams;
  /**
   * Processing is skipped whenever this is null or reports a bad status; pzShutdown sets it to
   * null.
   */
  private static Agent.BackgroundProcessingStatus oAgentEnvStatus = Agent.getBackgroundProcessingStatus();
  static Class usageDaemonClass;

  /**
   * Replaces the singleton with a fresh, uninitialized instance, which registers itself again, and
   * re-reads the agent status.
   */
  public static void pzInitializeSelf()
  {
    gUsageDaemon = new UsageDaemon();
    oAgentEnvStatus = Agent.getBackgroundProcessingStatus();
  }

  private UsageDaemon()
  {
    this.bInitialized = false;
    this.gUsageTrackingEnabled = false;

    this.mNode = null;

    this.mSnapshotAllCountdown = -1L;
    this.mCommitAllCountdown = 0L;

    this.mUsageRequestor = null;

    this.mSnapshotIndex = -1;

    this.mPSHandle = null;

    this.mAgentSnapshots = null;

    this.mCommitStopTime = 0L;
    this.mCommitStartTime = 0L;
    this.mCommitTime = 0L;

    this.mThread = null;

    this.mShutdown = false;

    this.aParams = new HashMap();

    // Tracking defaults to on when the setting is absent.
    this.gUsageTrackingEnabled = Settings.getAsBoolean("usage/usagetrackingenabled", true);

    this.mPSHandle = PALSnapshots.getInstance();
    this.mAgentSnapshots = new ArrayList();

    // Every instance registers itself here, including each one created by pzInitializeSelf.
    ShutdownHandlerRegistry.registerSingleton(this);
  }

  public static UsageDaemon getInstance()
  {
    return gUsageDaemon;
  }

  /**
   * Reports false once the singleton has been removed or shut down, whatever the setting was.
   */
  public static boolean isUsageTrackingEnabled()
  {
    if ((gUsageDaemon == null) || (gUsageDaemon.mShutdown)) {
      return false;
    }
    return gUsageDaemon.gUsageTrackingEnabled;
  }

  public static boolean isLoadTestingModeEnabled()
  {
    return gLoadTestingModeEnabled;
  }

  /**
   * Synchronized, like incrementMasterIndex, because the daemon thread and Snapshot callers both
   * touch the index.
   */
  public synchronized int getMasterIndex()
  {
    return this.mSnapshotIndex;
  }

  public synchronized void incrementMasterIndex() {
    this.mSnapshotIndex += 1;
  }

  /**
   * Only the first call does any work; later calls log and return, so a second node passed in is
   * ignored.
   */
  public void initialize(PRNodeImpl aNode)
  {
    if (!this.bInitialized) {
      if (oLog.isDebugEnabled()) {
        oLog.info("Usage daemon for the first time...");
      }
      this.bInitialized = true;

      this.mNode = aNode;

      // Both intervals are read in minutes here.
      gSnapshotRequestorInterval = Settings.getAsInt("usage/snapshotinterval", 60);

      gSnapshotCommitInterval = Settings.getAsInt("usage/commitinterval", 5);

      gActiveSnapshotEnabled = Settings.getAsBoolean("usage/activesnapshotenabled", true);

      gCollectAgentData = Settings.getAsBoolean("usage/collectagentdata", true);

      gAggregateAgentData = Settings.getAsBoolean("usage/aggregateagentdata", false);

      gLoadTestingModeEnabled = Settings.getAsBoolean("usage/loadtestingmode", false);
      // Load-testing mode always turns off the periodic all-requestor snapshots.
      if (gLoadTestingModeEnabled) {
        gActiveSnapshotEnabled = false;
      }
      // A negative setting is flipped to positive; for example -15 becomes 15.
      if (gSnapshotRequestorInterval < 0L) {
        gSnapshotRequestorInterval = -gSnapshotRequestorInterval;
        oLog.warn(new StringBuffer().append("Snapshot Requestor Interval less than 0 - helping you out and setting it to positive ").append(gSnapshotRequestorInterval).toString());
      }

      if (gSnapshotCommitInterval < 0L) {
        gSnapshotCommitInterval = -gSnapshotCommitInterval;
      }

      // The snapshot interval must not be shorter than the commit interval. For example, snapshot
      // 3 with commit 5 becomes 10.
      if (gSnapshotRequestorInterval < gSnapshotCommitInterval) {
        gSnapshotRequestorInterval = 2L * gSnapshotCommitInterval;
        oLog.warn(new StringBuffer().append("Snapshot Requestor Interval less than commit interval - changing snapshot interval to ").append(gSnapshotRequestorInterval).toString());
      }

      // Capped at one hour because the alignment below works on boundaries within the hour.
      if (gSnapshotRequestorInterval > 60L) {
        gSnapshotRequestorInterval = 60L;
        oLog.warn("Snapshot Requestor Interval is greater than 60 minutes, reducing to 60 minutes");
      }

      // Rounded up to the next multiple of 5; for example 12 becomes 12 + (5 - 2) = 15.
      if (gSnapshotRequestorInterval % 5L != 0L) {
        gSnapshotRequestorInterval += 5L - gSnapshotRequestorInterval % 5L;
        oLog.warn(new StringBuffer().append("Snapshot Requestor Interval is not a multiple of 5 - changing snapshot interval to ").append(gSnapshotRequestorInterval).toString());
      }

      // Forces the interval to divide 60. For example 25 gives 25 + 30 % 25 = 30, and 45 gives 45
      // + 60 % 45 = 60. For positive multiples of 5 up to 60, the result is one of 5, 10, 15, 20,
      // 30 or 60.
      if (60L % gSnapshotRequestorInterval != 0L) {
        if (gSnapshotRequestorInterval > 30L) {
          gSnapshotRequestorInterval += 60L % gSnapshotRequestorInterval;
          oLog.warn(new StringBuffer().append("Snapshot Requestor Interval is not a factor of 60 - changing snapshot interval to ").append(gSnapshotRequestorInterval).toString());
        }
        else {
          gSnapshotRequestorInterval += 30L % gSnapshotRequestorInterval;
          oLog.warn(new StringBuffer().append("Snapshot Requestor Interval is not a factor of 60 - changing snapshot interval to ").append(gSnapshotRequestorInterval).toString());
        }

      }

      // Minutes to milliseconds; for example 15 becomes 900000. Only the sign of the commit
      // interval was adjusted above.
      gSnapshotRequestorInterval = gSnapshotRequestorInterval * 60L * 1000L;

      gSnapshotCommitInterval = gSnapshotCommitInterval * 60L * 1000L;

      // Align the first snapshot and commit to the interval boundary on the clock, one minute early
      long firstSnapshotInterval = System.currentTimeMillis();
      // Example with a 900000 ms interval and the clock 300000 ms past a boundary: 600000 ms
      // remain, and less one minute that gives 540000. If only 30000 ms remain, the next boundary
      // is used instead: 30000 + 900000 - 60000 = 870000.
      firstSnapshotInterval = gSnapshotRequestorInterval - firstSnapshotInterval % gSnapshotRequestorInterval;
      if (firstSnapshotInterval < 60000L)
        firstSnapshotInterval = firstSnapshotInterval + gSnapshotRequestorInterval - 60000L;
      else {
        firstSnapshotInterval -= 60000L;
      }

      // Starts the timing that the first sleep is shortened by, so the time spent borrowing the
      // requestor below counts against the first wait.
      this.mCommitStartTime = System.currentTimeMillis();
      long firstCommitInterval = System.currentTimeMillis();
      firstCommitInterval = gSnapshotCommitInterval - firstCommitInterval % gSnapshotCommitInterval;
      if (firstCommitInterval < 60000L)
        firstCommitInterval = firstCommitInterval + gSnapshotCommitInterval - 60000L;
      else {
        firstCommitInterval -= 60000L;
      }

      if (this.gUsageTrackingEnabled)
      {
        // The requestor is borrowed before the countdowns are set; if none is available,
        // processData tries again on each pass.
        createUsageRequestor();
        this.mSnapshotAllCountdown = firstSnapshotInterval;
        this.mCommitAllCountdown = firstCommitInterval;

        oLog.debug("Usage Tracking Daemon Enabled");

        // In the web tier, a daemon thread at priority 3 (below the normal 5) runs the loop and
        // does not keep the JVM alive.
        if (BatchUtils.bWebTier) {
          if (oLog.isInfoEnabled()) {
            oLog.info("BelvaRex UsageDaemon initialized in web-tier.");
          }

          this.mThread = new Thread(this);
          this.mThread.setDaemon(true);
          this.mThread.setPriority(3);
          this.mThread.setName("BelvaRex UsageDaemon");
          this.mThread.start();
        }
        else {
          if (oLog.isInfoEnabled()) {
            oLog.info("BelvaRex UsageDaemon initialized in e-tier.");
          }

          this.mCommitStopTime = System.currentTimeMillis();
          this.mCommitTime = (this.mCommitStopTime - this.mCommitStartTime);
          // Example: a countdown of 540000 ms with 1200 ms spent since the start gives 538800 ms,
          // sent as 538 seconds by integer division. A negative value is clamped to 0.
          long usageDaemonSleep = this.mCommitAllCountdown - this.mCommitTime;
          if (usageDaemonSleep < 0L) usageDaemonSleep = 0L;

          this.aParams.clear();
          this.aParams.put("ClientID", "UsageDaemon");
          this.aParams.put("ExecutionDelay", new Long(usageDaemonSleep / 1000L));

          BatchUtils.callRAClient("UsageDaemon", "Execute", this.aParams);
        }

      }
      else
      {
        oLog.fatal(">>> Usage Tracking is NOT enabled on this system!");

        // With tracking off, snapshots are disabled too, and no thread or RA client run is
        // started.
        gActiveSnapshotEnabled = false;
      }
    }
    else {
      oLog.info("Usage Daemon: skipping duplicate initialization.");
    }
  }

  /**
   * Wakes the sleeping thread early. Without mShutdown set, run logs the interrupt and processes
   * data at once.
   */
  public void interrupt()
  {
    if (this.mThread != null)
      this.mThread.interrupt();
  }

  /**
   * Sets mShutdown before interrupting, so the woken thread leaves its loop. Pending snapshots are
   * then dropped without being saved, and the requestor is released through cleanup(0).
   */
  public void pzShutdown()
  {
    if (this.mThread != null) {
      this.mShutdown = true;
      this.mThread.interrupt();
    }

    if (this.aParams != null) {
      this.aParams.clear();
      this.aParams = null;
    }

    if (this.mAgentSnapshots != null) {
      this.mAgentSnapshots.clear();
      this.mAgentSnapshots = null;
    }

    if (this.mPSHandle != null) {
      List datum = this.mPSHandle.removeContent();
      if (datum != null) {
        datum.clear();
        datum = null;
      }
      this.mPSHandle = null;
    }

    if (this.mUsageRequestor != null) {
      this.mUsageRequestor.cleanup(0);
      this.mUsageRequestor = null;
    }

    this.mNode = null;
    oAgentEnvStatus = null;
  }

  /**
   * After this, getInstance returns null and isUsageTrackingEnabled returns false.
   */
  public void pzRemoveSelf()
  {
    gUsageDaemon = null;
  }

  /**
   * Borrows a BATCH requestor, gives it system authorization and a STANDARD processing thread, and
   * stamps the advanced master index onto its pxProcess page. If none can be borrowed, it signals
   * a period break on the agent status and leaves mUsageRequestor null.
   */
  private void createUsageRequestor() {
    PRThread oldThread = ThreadContainer.get();
    try {
      this.mUsageRequestor = ((PRRequestorImpl)PREnvironment.borrowRequestor("BATCH"));

      if (this.mUsageRequestor == null) {
        if (oAgentEnvStatus != null) {
          oAgentEnvStatus.invokePeriodBreak();
        }
        return;
      }

      this.mUsageRequestor.getAuthorization().setSystemAuthorization();

      this.mUsageRequestor.setDeleteTimeout(3600);

      this.mUsageRequestor.setClientIPAddress("(Usage Daemon)");

      this.mUsageRequestor.setProcessingThread(this.mUsageRequestor.getOrCreateThread("STANDARD"));

      if (oLog.isDebugEnabled()) {
        oLog.debug(new StringBuffer().append("Usage Requestor ID: ").append(this.mUsageRequestor.getId()).toString());
      }
      this.mUsageRequestor.setPublicTermination(false);

      if (oLog.isDebugEnabled()) {
        oLog.debug(new StringBuffer().append("Usage Daemon RuleSet List: ").append(this.mUsageRequestor.getAuthorization().getRuleSets().toString()).toString());
      }

      incrementMasterIndex();

      ClipboardPage pxProcess = this.mUsageRequestor.getPage("pxProcess");
      pxProcess.putString("pxSnapshotIndex", Integer.toString(getMasterIndex()));
    }
    finally
    {
      // Cleanup errors are only logged, so that the caller's thread context is still restored
      // below.
      try {
        RAClientContainer.cleanup();
      } catch (Exception ex) {
        oLog.error("Error cleaning up RAClient while initializing Usage Daemon", ex);
      }

      // Puts back whatever thread context the caller had, because the calls above may change
      // ThreadContainer.
      if (oldThread == null) {
        ThreadContainer.clear();
      }
      else
        ThreadContainer.put(oldThread);
    }
  }

  /**
   * In the web tier this loops until a shutdown interrupt: sleep, then process. In the other tier
   * it runs one pass, then schedules the next run through the RA client and returns.
   */
  public void run()
  {
    if (oLog.isInfoEnabled())
      oLog.info("BelvaRex UsageDaemon running.");
    if (this.mUsageRequestor != null) {
      // Tags log output with the daemon's requestor id; the finally block removes the tag.
      LogContext.put("RequestorId", this.mUsageRequestor.getId());
    }
    // Counts the time since initialize set mCommitStartTime, so the first sleep ends near the
    // aligned boundary.
    if (BatchUtils.bWebTier) {
      this.mCommitStopTime = System.currentTimeMillis();
      this.mCommitTime = (this.mCommitStopTime - this.mCommitStartTime);
    }

    if (!this.gUsageTrackingEnabled) {
      oLog.debug("Usage Tracking Daemon is Terminating");
      return;
    }

    long mUsageDaemonSleep = 0L;
    try
    {
      boolean loop = true;

      while (loop)
      {
        try
        {
          // The wait is the countdown less the last pass's duration, which keeps passes evenly
          // spaced. For example, 300000 - 2500 gives 297500 ms.
          mUsageDaemonSleep = this.mCommitAllCountdown - this.mCommitTime;
          if (mUsageDaemonSleep < 0L) {
            mUsageDaemonSleep = 0;
          }

          if (BatchUtils.bWebTier) {
            if (oLog.isInfoEnabled()) {
              oLog.info(new StringBuffer().append("BelvaRex UsageDaemon sleeping for ").append(mUsageDaemonSleep).append(" ms.").toString());
            }

            Thread.sleep(mUsageDaemonSleep);
          }
        }
        catch (InterruptedException iEx) {
          // An interrupt without shutdown falls through to processData, so the pass runs early.
          oLog.warn(new StringBuffer().append("Usage Daemon interrupted; waking up early: ").append(iEx.getMessage()).toString(), iEx);
          if (this.mShutdown) {
            loop = false;
            return;
          }
        }
        processData();

        // Outside the web tier, this thread does not sleep; it hands the next run to the RA client
        // with the delay in seconds and ends the loop.
        if (!BatchUtils.bWebTier) {
          if (this.mShutdown) {
            loop = false;
          } else {
            mUsageDaemonSleep = this.mCommitAllCountdown - this.mCommitTime;
            if (mUsageDaemonSleep < 0L) mUsageDaemonSleep = 0;

            this.aParams.clear();
            this.aParams.put("ClientID", "UsageDaemon");
            this.aParams.put("ExecutionDelay", new Long(mUsageDaemonSleep / 1000L));

            if (oLog.isInfoEnabled()) {
              oLog.info(new StringBuffer().append("BelvaRex UsageDaemon sleeping for ").append(mUsageDaemonSleep).append(" ms.").toString());
            }
            BatchUtils.callRAClient("UsageDaemon", "Execute", this.aParams);
            loop = false;
          }
        }
      }
    }
    finally
    {
      // Clears the thread context that processData put in place.
      ThreadContainer.clear();
      try {
        RAClientContainer.cleanup();
      } catch (Exception ex) {
        oLog.error("Error cleaning up RAClient while terminating Usage Daemon", ex);
      }
      LogContext.remove("RequestorId");
    }
  }

  /**
   * Times the daemon's own work on its requestor's PAL as a new interaction. It installs the
   * requestor's STANDARD thread in ThreadContainer, then decides whether this pass is a snapshot
   * round.
   */
  private void processData()
  {
    boolean bSnapshotNow = false;

    if ((this.mUsageRequestor == null) || (this.mUsageRequestor.isDestroyed())) {
      createUsageRequestor();
    }
    // The requestor could not be borrowed; the pass is skipped and retried on the next wake-up.
    if (this.mUsageRequestor == null) {
      return;
    }

    PRThreadImpl theThread = (PRThreadImpl)this.mUsageRequestor.getThread("STANDARD");

    PALImpl palData = (PALImpl)this.mUsageRequestor.getPAL();
    PALDuration palRequestTime = (PALDuration)palData.getStatVal(PALStatistic.oTotalRequestTime);
    palRequestTime.startTiming();
    ((PALImpl)this.mUsageRequestor.getPAL()).newInteraction();

    ThreadContainer.put(theThread);

    this.mCommitStartTime = System.currentTimeMillis();
    // Example: a snapshot countdown of 540000 and a first commit countdown of 240000 leave 300000.
    // The next pass subtracts the full 300000 commit interval, reaches 0, snapshots, and resets to
    // the interval.
    this.mSnapshotAllCountdown -= this.mCommitAllCountdown;
    if (this.mSnapshotAllCountdown <= 0L) {
      bSnapshotNow = true;
      this.mSnapshotAllCountdown = gSnapshotRequestorInterval;
    }
    else {
      bSnapshotNow = false;
    }

    processUsageData(bSnapshotNow);

    // From the second pass on, the wait is always the full commit interval.
    this.mCommitAllCountdown = gSnapshotCommitInterval;

    this.mCommitStopTime = System.currentTimeMillis();
    // Stored for run, which subtracts it from the next sleep.
    this.mCommitTime = (this.mCommitStopTime - this.mCommitStartTime);

    palRequestTime.stopTiming();
  }

  /**
   * Locks the daemon requestor for up to 30 s, checks the agent status, and snapshots every
   * requestor if this is a regular pass. It then saves each pending snapshot as a deferred write,
   * merges agent data on regular passes, and commits once if anything was saved.
   */
  private void processUsageData(boolean aPerformRegularProcessing)
  {
    boolean bDoCommit = false;

    try {
      if ((this.mUsageRequestor == null) || (this.mUsageRequestor.isDestroyed()))
      {
        createUsageRequestor();
      }

      if (!this.mUsageRequestor.lockAttempt(30000L)) {
        oLog.error("Unable to lock on usage daemon requestor -- skipping processing!");
        return;
      }

      if ((oAgentEnvStatus == null) || (!oAgentEnvStatus.isStatusGood()))
      {
        oLog.debug("Usage Daemon skipping execution in this interval; environment status problem");
        return;
      }

      PRThread prtCurrent = this.mUsageRequestor.getThread("STANDARD");

      // Marks the requestor as used, so its idle timing starts again on each pass.
      this.mUsageRequestor.updateLastAccess();

      oLog.debug("Usage Daemon Starting");

      if ((aPerformRegularProcessing) && (gActiveSnapshotEnabled)) {
        snapshotAllRequestors(prtCurrent, "INTERVAL");
      }

      // Takes everything queued in PALSnapshots since the last pass; a null result means nothing
      // to save.
      List listData = this.mPSHandle.removeContent();
      if (listData != null) {
        if (oLog.isDebugEnabled()) {
          oLog.debug(new StringBuffer().append("Processing ").append(listData.size()).append(" snapshots").toString());
        }

        // Snapshots are taken from the front one at a time. BATCH snapshots are kept only when
        // agent collection is on: they are queued for merging when aggregation is on, and saved
        // individually otherwise. Any other type is always saved.
        while (listData.size() != 0) {
          bDoCommit = true;
          LUSnapShot currentSnapshot = (LUSnapShot)listData.remove(0);

          ClipboardPage cpUsage = null;

          if (currentSnapshot.getRequestorType().equals("BATCH"))
          {
            if (gCollectAgentData)
            {
              if (gAggregateAgentData) {
                this.mAgentSnapshots.add(currentSnapshot);
              }
              else {
                cpUsage = transformStats(currentSnapshot);
                try {
                  prtCurrent.getDatabase().saveDeferred(cpUsage, true, false);
                } catch (DatabaseException dbEx) {
                  oLog.error("Unable to save usage data -- please ensure the table for the Log-Usage class is correctly defined.");
                  int nFailureReason = 1;

                  Throwable thrHandle = dbEx;
                  // Walks the failure chain, following SQLException next-exceptions and
                  // DatabaseException causes, and numbers each reason from 1. Clearing listData
                  // drops the remaining snapshots and ends the outer loop.
                  while (thrHandle != null) {
                    oLog.error(new StringBuffer().append("Usage Failure Reason ").append(nFailureReason).append(": ").append(thrHandle.getMessage()).toString());

                    if ((thrHandle instanceof SQLException))
                      thrHandle = ((SQLException)thrHandle).getNextException();
                    else if ((thrHandle instanceof DatabaseException))
                      thrHandle = ((DatabaseException)thrHandle).getCause();
                    else {
                      thrHandle = null;
                    }
                    nFailureReason++;

                    oLog.error("Usage data discarded");
                    listData.clear();
                  }
                }
              }
            }
          }
          else {
            cpUsage = transformStats(currentSnapshot);

            try
            {
              prtCurrent.getDatabase().saveDeferred(cpUsage, true, false);
            } catch (DatabaseException dbEx) {
              // A failed save of a non-agent page is only logged; the remaining snapshots are
              // still processed.
              oLog.error(new StringBuffer().append("Error saving page: ").append(dbEx.getMessage()).toString(), dbEx);
            }

          }

        }

      }
      else
      {
        oLog.debug("committing nothing.");
      }

      // On regular passes, all queued agent snapshots are folded into one MERGED_AGENTS row. For
      // example, three snapshots produce one saved page.
      if (aPerformRegularProcessing) {
        LUSnapShot LUMergedAgentSnapshot = null;

        if (oLog.isDebugEnabled()) {
          oLog.debug(new StringBuffer().append("Combining ").append(this.mAgentSnapshots.size()).append(" pages into a single entry.").toString());
        }

        while (this.mAgentSnapshots.size() != 0) {
          LUSnapShot aAgentSnapshot = (LUSnapShot)this.mAgentSnapshots.remove(0);
          LUMergedAgentSnapshot = mergeAgentPage(LUMergedAgentSnapshot, aAgentSnapshot);
        }

        if (LUMergedAgentSnapshot != null) {
          ClipboardPage cpLUMerged = transformStats(LUMergedAgentSnapshot);
          try {
            prtCurrent.getDatabase().saveDeferred(cpLUMerged, true, false);
          } catch (DatabaseException dbEx) {
            oLog.error("Unable to save usage data to the database; verify that the table for Log-Usage has the correct schema");
            Throwable thrHandle = dbEx;
            int nFailureReason = 1;
            while (thrHandle != null) {
              oLog.error(new StringBuffer().append("Usage Failure Reason ").append(nFailureReason).append(": ").append(thrHandle.getMessage()).toString());

              if ((thrHandle instanceof SQLException))
                thrHandle = ((SQLException)thrHandle).getNextException();
              else if ((thrHandle instanceof DatabaseException))
                thrHandle = ((DatabaseException)thrHandle).getCause();
              else {
                thrHandle = null;
              }
              nFailureReason++;

              oLog.error("Usage data discarded");
              listData.clear();
            }
          }
          bDoCommit = true;
        }
      }

      // saveDeferred only queues the pages; nothing is written until this commit.
      if (bDoCommit)
      {
        try {
          prtCurrent.getDatabase().commit();
        } catch (DatabaseException dbEx) {
          oLog.error("Unable to save usage data to the database; verify that the table for Log-Usage has the correct schema");
          Throwable thrHandle = dbEx;
          int nFailureReason = 1;
          while (thrHandle != null) {
            oLog.error(new StringBuffer().append("Usage Failure Reason ").append(nFailureReason).append(": ").append(thrHandle.getMessage()).toString());

            if ((thrHandle instanceof SQLException))
              thrHandle = ((SQLException)thrHandle).getNextException();
            else if ((thrHandle instanceof DatabaseException))
              thrHandle = ((DatabaseException)thrHandle).getCause();
            else {
              thrHandle = null;
            }
            nFailureReason++;

            oLog.error("Usage data discarded");
            listData.clear();
          }
        }
      }
      oLog.debug("Usage Daemon done with this iteration.");
    } catch (Exception ex) {
      oLog.error(new StringBuffer().append("Received unhandled exception in Usage Daemon (").append(ex.getClass().getName()).append(") ").append(ex.getMessage()).toString(), ex);
    }
    finally
    {
      this.mUsageRequestor.clearTraceList();

      this.mUsageRequestor.lockRelease();
    }
  }

  /**
   * One new index is shared by every snapshot of this round and stamped onto each requestor's
   * pxRequestor page and the daemon's pxProcess page. Requestors that are missing, destroyed, the
   * daemon itself, or not lockable within 30 s are skipped.
   */
  private void snapshotAllRequestors(PRThread prtCurrent, String snapShotType) {
    oLog.debug("Snapshotting all requestors");

    incrementMasterIndex();
    int nNewIndex = getMasterIndex();

    String[] sRequestorNames = this.mNode.getRequestorNames();
    for (int i = 0; i < sRequestorNames.length; i++) {
      String sReqID = sRequestorNames[i];
      PRRequestorImpl reqHandle = (PRRequestorImpl)PRNodeImpl.retrieveRequestor(sReqID, false);
      if (oLog.isDebugEnabled()) {
        oLog.debug(new StringBuffer().append("Attempting to snapshot ").append(sReqID).toString());
      }
      if (reqHandle == null) {
        oLog.warn(new StringBuffer().append("Unable to take a scheduled usage snapshot for ").append(sReqID).toString());
      }
      else if (reqHandle.getId().equals(this.mUsageRequestor.getId())) {
        oLog.debug("This requestor ID is the Usage Daemon itself; skipping snapshot");
      }
      else {
        try
        {
          if (reqHandle.lockAttempt(30000L)) {
            try {
              if (!reqHandle.isDestroyed()) {
                // The target requestor gets a processing thread only while its snapshot is taken,
                // and it is cleared afterwards.
                reqHandle.setProcessingThread(reqHandle.getOrCreateThread("STANDARD"));
                reqHandle.takeUsageSnapshot(snapShotType);
                ClipboardPage pxRequestor = reqHandle.getPage("pxRequestor");
                pxRequestor.putString("pxSnapshotIndex", Integer.toString(nNewIndex));
                reqHandle.clearProcessingThread();
                pxRequestor = null;
              }
            }
            finally {
              reqHandle.lockReleaseAll();
              reqHandle = null;

              // Switching processing threads can change the current thread context, so the
              // daemon's own thread is reinstalled after every requestor.
              ThreadContainer.put(prtCurrent);
            }

          }
          else if (oLog.isDebugEnabled()) {
            oLog.debug(new StringBuffer().append("Requestor ").append(reqHandle.getId()).append(" is busy").toString());
          }
        }
        catch (InterruptedException ie)
        {
        }
        catch (PRInterruptedException pie)
        {
        }
      }

    }

    ClipboardPage pxProcess = this.mUsageRequestor.getPage("pxProcess");
    pxProcess.putString("pxSnapshotIndex", Integer.toString(nNewIndex));
  }

  /**
   * The first snapshot becomes the accumulator, relabelled as a merged agent row with this pass's
   * start time. Each later snapshot's statistics are added into it and then released to
   * LUStatisticFactory.
   */
  private LUSnapShot mergeAgentPage(LUSnapShot aCurrentMergeSnapshot, LUSnapShot aNewUsageData)
  {
    LUSnapShot mAgentData = aCurrentMergeSnapshot;

    if (mAgentData == null) {
      mAgentData = aNewUsageData;

      mAgentData.setSnapshotType("MERGED_AGENTS");
      mAgentData.setSnapshotTime(this.mCommitStartTime);
      mAgentData.setRequestorType("BATCH");
      mAgentData.setRequestorID("AGENTS");
      mAgentData.setUserIdentifier("System");
    }
    else {
      mAgentData.getLUStatistics().add(aNewUsageData.getLUStatistics());

      LUStatisticFactory.release(aNewUsageData.getLUStatistics());
      aNewUsageData.setLUStatistics(null);
    }

    return mAgentData;
  }

  /**
   * Copies the header fields and every statistic of a snapshot onto a new Log-Usage page. It then
   * releases the statistics and nulls them on the snapshot, so one snapshot can be transformed
   * only once.
   */
  private ClipboardPage transformStats(LUSnapShot aUsageSnapshot) {
    ClipboardPage cpLogUsagePage = ClipboardPageFactory.acquire();

    cpLogUsagePage.putString("pxObjClass", "Log-Usage");

    cpLogUsagePage.getProperty("pxSnapshotType").setValue(aUsageSnapshot.getSnapshotType());

    // All INTERVAL rows of one pass share the pass start time; other types keep the time recorded
    // in the snapshot.
    if (aUsageSnapshot.getSnapshotType().equals("INTERVAL"))
      cpLogUsagePage.getProperty("pxSnapshotTime").setValue(new Date(this.mCommitStartTime));
    else {
      cpLogUsagePage.getProperty("pxSnapshotTime").setValue(new Date(aUsageSnapshot.getSnapshotTime()));
    }

    cpLogUsagePage.getProperty("pxRequestorType").setValue(aUsageSnapshot.getRequestorType());
    cpLogUsagePage.getProperty("pxRequestorID").setValue(aUsageSnapshot.getRequestorID());
    cpLogUsagePage.getProperty("pxRequestorStart").setValue(aUsageSnapshot.getRequestorStart());
    cpLogUsagePage.getProperty("pyUserIdentifier").setValue(aUsageSnapshot.getUserIdentifier());
    cpLogUsagePage.getProperty("pxSystemName").setValue(aUsageSnapshot.getSystemName());
    cpLogUsagePage.getProperty("pxSystemNode").setValue(aUsageSnapshot.getSystemNode());

    LUStatistic mCurrentStatistics = aUsageSnapshot.getLUStatistics();
    cpLogUsagePage.getProperty("pxActivityCount").setValue(mCurrentStatistics.getActivityCount());

    cpLogUsagePage.getProperty("pxCommitElapsed").setValue(mCurrentStatistics.getCommitElapsed());
    cpLogUsagePage.getProperty("pxConnectCount").setValue(mCurrentStatistics.getConnectCount());
    cpLogUsagePage.getProperty("pxConnectElapsed").setValue(mCurrentStatistics.getConnectElapsed());
    cpLogUsagePage.getProperty("pxDBInputBytes").setValue(mCurrentStatistics.getDBInputBytes());
    cpLogUsagePage.getProperty("pxDBOutputBytes").setValue(mCurrentStatistics.getDBOutputBytes());
    cpLogUsagePage.getProperty("pxDeclarativeRulesInvokedCount").setValue(mCurrentStatistics.getDeclarativeRulesInvokedCount());
    cpLogUsagePage.getProperty("pxFlowCount").setValue(mCurrentStatistics.getFlowCount());
    cpLogUsagePage.getProperty("pxInputBytes").setValue(mCurrentStatistics.getInputBytes());

    cpLogUsagePage.getProperty("pxInteractions").setValue(mCurrentStatistics.getInteractions());

    cpLogUsagePage.getProperty("pxJavaAssembleCount").setValue(mCurrentStatistics.getJavaAssembleCount());
    cpLogUsagePage.getProperty("pxJavaCompileCount").setValue(mCurrentStatistics.getJavaCompileCount());
    cpLogUsagePage.getProperty("pxOtherBrowseElapsed").setValue(mCurrentStatistics.getOtherBrowseElapsed());
    cpLogUsagePage.getProperty("pxOtherBrowseReturned").setValue(mCurrentStatistics.getOtherBrowseReturned());
    cpLogUsagePage.getProperty("pxOtherIOCount").setValue(mCurrentStatistics.getOtherIOCount());
    cpLogUsagePage.getProperty("pxOtherIOElapsed").setValue(mCurrentStatistics.getOtherIOElapsed());
    cpLogUsagePage.getProperty("pxOutputBytes").setValue(mCurrentStatistics.getOutputBytes());
    cpLogUsagePage.getProperty("pxProcessCPU").setValue(mCurrentStatistics.getProcessCPU());
    cpLogUsagePage.getProperty("pxRuleBrowseElapsed").setValue(mCurrentStatistics.getRuleBrowseElapsed());
    cpLogUsagePage.getProperty("pxRuleBrowseReturned").setValue(mCurrentStatistics.getRuleBrowseReturned());
    cpLogUsagePage.getProperty("pxRuleIOElapsed").setValue(mCurrentStatistics.getRuleIOElapsed());
    cpLogUsagePage.getProperty("pxRuleCount").setValue(mCurrentStatistics.getRuleCount());
    cpLogUsagePage.getProperty("pxTotalReqCPU").setValue(mCurrentStatistics.getTotalReqCPU());
    cpLogUsagePage.getProperty("pxTotalReqTime").setValue(mCurrentStatistics.getTotalReqTime());
    cpLogUsagePage.getProperty("pxServiceCount").setValue(mCurrentStatistics.getServiceCount());

    LUStatisticFactory.release(mCurrentStatistics);
    mCurrentStatistics = null;
    aUsageSnapshot.setLUStatistics(null);

    return cpLogUsagePage;
  }

  /**
   * Runs an unscheduled round with the caller's snapshot type and commits. It does not drain
   * PALSnapshots and does not change the countdowns.
   */
  public void Snapshot(String customSnapshotIdentifier)
  {
    PRThread oldThread = ThreadContainer.get();
    try {
      if ((this.mUsageRequestor == null) || (this.mUsageRequestor.isDestroyed()))
      {
        createUsageRequestor();
      }

      if (!this.mUsageRequestor.lockAttempt(30000L)) {
        oLog.error("Unable to lock requestor in 30s while performing directed snapshot");
        oLog.error("Your snapshot has *NOT* been taken; please try again");
        return;
      }

      if ((oAgentEnvStatus == null) || (!oAgentEnvStatus.isStatusGood()))
      {
        oLog.debug("Usage Daemon skipping execution in this interval; environment status problem");
        return;
      }

      PRThread prtCurrent = this.mUsageRequestor.getThread("STANDARD");

      this.mUsageRequestor.updateLastAccess();

      oLog.debug("Usage Daemon Starting");

      snapshotAllRequestors(prtCurrent, customSnapshotIdentifier);

      try
      {
        prtCurrent.getDatabase().commit();
      } catch (DatabaseException dbEx) {
        oLog.error("Unable to save usage data to the database; verify that the table for Log-Usage has the correct schema");
        Throwable thrHandle = dbEx;
        int nFailureReason = 1;
        while (thrHandle != null) {
          oLog.error(new StringBuffer().append("Usage Failure Reason ").append(nFailureReason).append(": ").append(thrHandle.getMessage()).toString());

          if ((thrHandle instanceof SQLException))
            thrHandle = ((SQLException)thrHandle).getNextException();
          else if ((thrHandle instanceof DatabaseException))
            thrHandle = ((DatabaseException)thrHandle).getCause();
          else {
            thrHandle = null;
          }
          nFailureReason++;

          oLog.error("Custom snapshot data discarded");
        }
      }

    }
    catch (Exception ex) {
      oLog.error(new StringBuffer().append("Received unhandled exception in Usage Daemon (").append(ex.getClass().getName()).append(") ").append(ex.getMessage()).toString(), ex);
    }
    finally
    {
      if (oldThread == null) {
        ThreadContainer.clear();
      }
      else
        ThreadContainer.put(oldThread);

      this.mUsageRequestor.lockRelease();
    }
  }

  /**
   * A missing class is turned into NoClassDefFoundError, an Error, so the logger field's
   * initializer needs no checked-exception handling.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
