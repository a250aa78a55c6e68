/*
 * Runs a per-JVM singleton that takes a usage snapshot at the end of each tracking interval. Once
 * per day, it also runs a usage aggregation stored procedure if the summary table shows it has not
 * yet run. initialize() borrows a system-authorized requestor. In the web tier it then starts a
 * low-priority daemon thread that loops through sleep and snapshot; in the other tier it schedules
 * one delayed execution through the RA client, and each run schedules the next. takeSnapshot()
 * passes this object as the EngineRunnable to doWithRequestorLocked, and the four-argument run()
 * holds the per-snapshot work. shutdown() sets a flag, takes a final snapshot, clears the init
 * flag and interrupts the thread.
 */
package com.lanritec.belvarex.license;

import com.lanritec.belvarex.engine.context.BatchUtils;
import com.lanritec.belvarex.engine.context.EngineRunnable;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.LockManagerImpl;
import com.lanritec.belvarex.engine.pal.LUStatistic;
import com.lanritec.belvarex.engine.pal.LUStatisticFactory;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.resadap.RAClientContainer;

import java.util.HashMap;
import java.util.Map;

/**
 * A daemon that aggregates hourly usage statistics
 */
public class LicenseDaemon implements Runnable, EngineRunnable
{
    public static final String COPYRIGHT = "Copyright (c) 2006  Example Systems Inc.";
    /**
     * Registers the revision string with ModuleVersion when the class loads.
     */
    public static final String VERSION = ModuleVersion.register("$Id: LicenseDaemon.java,v 1.10 2007/05/04 18:55:56 devuser Exp $");

    private static final LogHelper oLog = new LogHelper(LicenseDaemon.class);
    /**
     * Milliseconds in one minute; it is added to every computed delay so the daemon wakes just
     * after the interval boundary rather than on it.
     */
    private static final int ONE_MINUTE = 60000;
    /**
     * Created eagerly at class load, so getInstance() never returns null.
     */
    private static LicenseDaemon gLicenseDaemon = new LicenseDaemon();


    /**
     * Captured once at construction; run() at 261 and the callback at 349 fetch
     * InvocationTracker.getInstance() again instead of using this field.
     */
    private final InvocationTracker mInvocationTracker;

    /**
     * Set by initialize() and cleared by shutdown(), so a stop and restart within one JVM runs
     * initialization again.
     */
    private boolean bInitialized = false;
    /**
     * Borrowed "BATCH" requestor; it stays null if the borrow returns null and is recreated by
     * takeSnapshot() when null or destroyed.
     */
    private PRRequestorImpl mLicenseRequestor = null;
	/**
	 * Assigned only in the web tier; in the other tier it stays null and shutdown() skips the
	 * interrupt.
	 */
	private Thread mThread = null;
    /**
     * Volatile so the daemon thread sees the write made by shutdown() on another thread.
     */
    private volatile boolean mShutdown = false;
    /**
     * Reused for every RA client call and cleared first, so values from an earlier call never
     * carry over.
     */
    private HashMap mParams = new HashMap();
    /**
     * Starts at 0, so the first callback always passes the day check; each time the check passes,
     * it is advanced from its own previous value via getNextDayStart.
     */
    public long mNextDayStart;

    private LicenseDaemon() {
        mInvocationTracker = InvocationTracker.getInstance();
    }

    /**
     * Get a handle to the Singleton.
     * @return The single instance of the per-JVM license daemon.
     */
    public static LicenseDaemon getInstance()
    {
    	return gLicenseDaemon;
    }

	/**
	 * Called by the system if the daemon needs to be terminated for
	 * some reason.
	 *
	 */
	 void shutdown()
	{
		// Set before the final snapshot and the interrupt, so a loop woken by the interrupt stops
		// instead of taking another snapshot.
		mShutdown = true;

		// Take a final snapshot
		takeSnapshot();

		// Allow re-initialization of this object in case the engine
		// is stopped and restarted within one JVM.
		bInitialized = false;
        if (mThread != null)
            {
            // Breaks the sleep in run(); the catch falls through to the mShutdown check, which
            // ends the loop.
            mThread.interrupt();
            }
    }

    /**
     * Called by the system during startup to initialize the daemon.  If invoked
     * mutiple times, has no effect after the first invocation.  (See also shutdown()).
     */
    void initialize()
    {
        // A repeat call only logs; to initialize again, shutdown() must be called first.
        if (!bInitialized) // The method is called multiple times
        {
        	if (oLog.isDebugEnabled()) {
        		oLog.info("License daemon for the first time...");
        	}

            // Mark as initialized; shutdown() resets this for restartable environments
			bInitialized = true;

			// Ensure that we are *NOT* shutting down...we may have been through here previously
			mShutdown = false;

            // With tracking off, only a warning is logged: no requestor, no thread and no
            // scheduled run.
            if (mInvocationTracker.isTracking())
            {
                createLicenseRequestor();

                oLog.debug("License Tracking Daemon Enabled");

                // Chooses how iterations are driven: a local looping thread in the web tier, or a
                // single RA client execution per interval elsewhere.
                if (BatchUtils.bWebTier == true)
                {
                    if (oLog.isInfoEnabled()) {
                        oLog.info("BelvaRex LicenseDaemon initialized in web-tier.");
                    }

                    // Spawn off the daemon thread
                    mThread = new Thread(this);
                    // Daemon status keeps this thread from holding the JVM open; priority 3 is
                    // below Thread.NORM_PRIORITY (5).
                    mThread.setDaemon(true);
                    mThread.setPriority(3);
					mThread.setName("BelvaRex LicenseDaemon");
                    mThread.start();
                }
                else
                {
                    if (oLog.isInfoEnabled()) {
                        oLog.info("BelvaRex LicenseDaemon initialized in e-tier.");
                    }

                    long curtime = System.currentTimeMillis();
                    long intervalEnd = mInvocationTracker.getIntervalEnd(curtime);
                    // Time left in the interval plus one minute; for example, if the interval ends
                    // 1,500,000 ms from now, the delay is 1,560,000 ms.
                    long licenseDaemonSleep = ((intervalEnd - curtime) + ONE_MINUTE);

                    mParams.clear();
				    mParams.put("ClientID", "LicenseDaemon");
				    // Delay passed in whole seconds by integer division, so 1,560,000 ms becomes
				    // 1560 and any part second is dropped.
				    mParams.put("ExecutionDelay", new Long(licenseDaemonSleep / 1000));

                    // Schedule the daemon run through the RA client
                    BatchUtils.callRAClient("LicenseDaemon", "Execute", mParams);
                }
            }
            else
            {
                oLog.warnForced(">>> License Tracking is NOT enabled on this system!");
            }

        }
        else
        {
        	oLog.info("License Daemon: skipping duplicate initialization.");
		}
    }

    private void createLicenseRequestor() {
        // Saves the caller's thread binding, because borrowing and setting up the requestor can
        // change ThreadContainer; the finally block restores it or clears it.
        PRThread oldThread = ThreadContainer.get();
        try
        {
            // Get a requestor
            mLicenseRequestor = (PRRequestorImpl) PREnvironment.borrowRequestor("BATCH");

            // Leaves mLicenseRequestor null; the finally block still runs its cleanup and restore.
            if (mLicenseRequestor == null)
            {
                return;
            }

            // Initialize the requestor
            mLicenseRequestor.getAuthorization().setSystemAuthorization();
            // A maximal delete timeout keeps the requestor from being removed for inactivity.
            mLicenseRequestor.setDeleteTimeout(Integer.MAX_VALUE); //never removed
            mLicenseRequestor.setClientIPAddress("(License Daemon)");
            // Later code looks up this "STANDARD" thread through getThread("STANDARD") to reach
            // the database and the clipboard.
            mLicenseRequestor.setProcessingThread(mLicenseRequestor.getOrCreateThread("STANDARD"));

            if (oLog.isDebugEnabled())
            {
                oLog.debug("License Requestor ID: " + mLicenseRequestor.getId());
            }

            // maintain control of requestor, should never be auto-terminated
            mLicenseRequestor.setPublicTermination(false);

            if (oLog.isDebugEnabled())
            {
                oLog.debug("License Daemon RuleSet List: " + mLicenseRequestor.getAuthorization().getRuleSets().toString());
            }
        }
        finally
        {
            // Ensure client resource exits thread
            try
            {
                // Runs whether or not setup succeeded; a cleanup failure is logged and does not
                // propagate.
                RAClientContainer.cleanup();
            }
            catch (Exception ex)
            {
                oLog.error("Error cleaning up RAClient while initializing License Daemon", ex);
            }

            if (oldThread == null)
            {
                ThreadContainer.clear();
            }
            else
            {
                ThreadContainer.put(oldThread);
            }
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run()
    {
        if (oLog.isInfoEnabled())
        {
            oLog.info("BelvaRex LicenseDaemon running.");
        }

        // Exits at once if tracking was turned off before the thread started.
        if (!mInvocationTracker.isTracking())
        {
            oLog.debug("License Tracking Daemon is Terminating");
            return;
        }

        try
        {
        	if (mLicenseRequestor != null)
        	{
				// Tags log output from this thread with the requestor ID; the finally block
				// removes it.
				LogContext.put("RequestorId", mLicenseRequestor.getId());
			}

			boolean loop = true;
			while(loop)
            {
                try
                {
                    // Only the web tier sleeps here; in the other tier, the RA client already
                    // delayed this execution.
                    if (BatchUtils.bWebTier == true)
                    {
                        long curtime = System.currentTimeMillis();
                        long intervalEnd = mInvocationTracker.getIntervalEnd(curtime);
                        long licenseDaemonSleep = ((intervalEnd - curtime) + ONE_MINUTE);
                        if (oLog.isInfoEnabled())
                        {
                            oLog.info("BelvaRex LicenseDaemon sleeping for " + licenseDaemonSleep + " ms.");
                        }
                        Thread.sleep(licenseDaemonSleep); // Sleep until the end of the current interval plus a minute
                    }
                }
                catch(InterruptedException iEx)
                {
                    // The interrupt is reported, and control falls through to the shutdown check
                    // below.
                    System.out.println("License Daemon interrupted; waking up early: " + iEx.getMessage());
                }

                // Stop if we're shutting down
                if (mShutdown)
                {
                    loop = false;
                    break;
                }

                // One snapshot per wake-up; it covers the interval that just ended.
                takeSnapshot();

                // Checked after the snapshot, so the last interval is still recorded before the
                // thread exits.
                if (!InvocationTracker.getInstance().isTracking())
                {
                	oLog.infoForced("LicenseDaemon exiting - license tracking has been disabled");
                	loop = false;
                	break;
				}


                // In the engine tier, schedule the next run through the RA client
                if (BatchUtils.bWebTier != true)
                {
                    // Skips scheduling another run once shutdown has started, so no execution is
                    // queued after the engine stops.
                    if (!mShutdown)
                    {
                      long curtime = System.currentTimeMillis();
                      long intervalEnd = mInvocationTracker.getIntervalEnd(curtime);
                      long licenseDaemonSleep = ((intervalEnd - curtime) + ONE_MINUTE);

                      mParams.clear();
                      mParams.put("ClientID", "LicenseDaemon");
                      mParams.put("ExecutionDelay", new Long(licenseDaemonSleep / 1000));

                      if (oLog.isInfoEnabled())
                      {
                        oLog.info("BelvaRex LicenseDaemon sleeping for " + licenseDaemonSleep + " ms.");
                      }

                      BatchUtils.callRAClient("LicenseDaemon", "Execute", mParams);
                    }

                    // If we're in engine tier we can only do one iteration
                    break;
                }
            }
        }
        finally
        {
            // Ensure client resource exits thread
            try
            {
                RAClientContainer.cleanup();
            }
            catch (Exception ex)
            {
                oLog.error("Error cleaning up RAClient while terminating License Daemon", ex);
            }

            LogContext.remove("RequestorId");
        }
    }

    /**
     * Takes a snapshot of user/invocation counts while holding the license requestor.
     */
    private void takeSnapshot()
    {
        // re-create requestor if necessary
       	if ((mLicenseRequestor == null) || mLicenseRequestor.isDestroyed())
        {
            createLicenseRequestor();
        }

        // Passes this object as the callback, so the four-argument run() executes while the
        // requestor is locked.
        PREnvironment.doWithRequestorLocked(mLicenseRequestor, -1, -1, null, null, null, null, this);
    }

    public Object run(Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
    {

        // Re-checks tracking because the callback can run some time after it was scheduled.
        if (mInvocationTracker.isTracking())
        {
			// Binds the requestor's "STANDARD" thread to the current thread, so the tracker and
			// database calls below run in its context.
			PRThreadImpl theThread = (PRThreadImpl)mLicenseRequestor.getThread("STANDARD");
			ThreadContainer.put(theThread);

            // PAL
            PALImpl palData = (PALImpl)mLicenseRequestor.getPAL();
            PALDuration palRequestTime = (PALDuration)palData.getStatVal(PALStatistic.oTotalRequestTime);
            // The previous performance snapshot is released before being replaced, so each
            // iteration holds one.
            LUStatistic luStat = mLicenseRequestor.getPalSnap();
            if (luStat != null)
            {
                LUStatisticFactory.release(mLicenseRequestor.getPalSnap());
            }
            mLicenseRequestor.setPalSnap(palData.getLUStatistic());
            // Timing wraps the whole iteration; stopTiming at 373 runs after the finally block,
            // and an exception caught below does not skip it.
            palRequestTime.startTiming();
            ((PALImpl)mLicenseRequestor.getPAL()).newInteraction();
            mLicenseRequestor.updateLastAccess();
            try
            {
                mLicenseRequestor.updateLastAccess();
				oLog.debug("License Daemon Starting");
                // Processes the interval that just ended, using the bound requestor thread.
                InvocationTracker.getInstance().processIntervalEnd(theThread);

                // Call the usage aggregation stored procedure at the start of the day
                // if it has not been executed yet.
                long currentTime = System.currentTimeMillis();

                // Checked at most once per day boundary; the database query below guards against a
                // rerun when this in-memory marker lags, for example after a restart.
                if(currentTime > mNextDayStart) {
                    if(!isProcedureExecuted(currentTime))
                        callUsageAggregationStoredProcedure();

                    // Moves the marker forward even when the procedure was skipped or failed, so
                    // the next attempt waits for the next boundary.
                    mNextDayStart = mInvocationTracker.getNextDayStart(mNextDayStart);
                }

                oLog.debug("License Daemon done with this iteration.");
            }
            catch (Exception ex)
            {
                // Catch any exceptions that may force the daemon to stop running.
                oLog.error("Received unhandled exception in License Daemon: " + ex.toString(), ex);
            }
            finally
            {
                // Clears the requestor's trace list after every iteration, including failed ones,
                // so it does not grow across iterations.
                mLicenseRequestor.clearTraceList();
            }
            palRequestTime.stopTiming();
        }
        return null;
    }

    // Runs the usage aggregation stored procedure while holding the daily rollup lock.
    void callUsageAggregationStoredProcedure() {
        PRThreadImpl theThread = (PRThreadImpl)mLicenseRequestor.getThread("STANDARD");
        ThreadContainer.put(theThread);

        boolean lock = false;
        LockManagerImpl lockManager = (LockManagerImpl)theThread.getDatabase().getLockManager();

        try {
            // If the lock is not obtained, either because lock returns false or throws, lock stays
            // false and the procedure is skipped for this check.
            lock = lockManager.lock("daily usage rollup", false);
        } catch (DatabaseException e) {
            oLog.error("lock already acquired in License Daemon:" + e);
        }
        if (lock) {
            try {
                Database db = theThread.getDatabase();
                ClipboardPage page = theThread.createPage("Code-Pega-List", "");
                page.putString("pyObjClass", "Code-Pega-List");
                page.putString("pyMaxRecords", "0");

                // Runs the aggregation procedure through executeRDB, with the call braces escaped
                // in the statement string.
                db.executeRDB("\\{call sppr_aggregate_usage\\}", page);
            } catch (DatabaseException e) {
                oLog.error("problem while running the procedure in License Daemon:" + e);
            }

            try {
                // Reached after the procedure even when it threw a DatabaseException, because the
                // try above catches that exception.
                lockManager.unlock("daily usage rollup", true);
            } catch (DatabaseException e) {
                oLog.error("problem while release the lock in License Daemon:" + e);
            }
        }

    }

    // returns true if procedure is already executed; false otherwise.
    boolean isProcedureExecuted(long aTime) {

        PRThreadImpl theThread = (PRThreadImpl)mLicenseRequestor.getThread("STANDARD");
        ThreadContainer.put(theThread);
        // Stays false on any exception, so a failed query leads the caller to attempt the
        // aggregation, which is still gated by the daily rollup lock.
        boolean exectuionStatus = false; // true - procedure has been run, otherwise no.

        try {
            Database db = theThread.getDatabase();
            ClipboardPage page = theThread.createPage("Code-Pega-List", "");
            page.putString("pyObjClass", "Log-License-Usage-Summary");
            // Fetches only the latest summary period; an empty table yields a null or empty value,
            // handled below.
            db.executeRDB("select max(pyPeriodAsOf) as pyPeriodAsOf from pr_usage_summary", page);

            // Reads the first result row, the one holding the single max value.
            ClipboardProperty results = page.getProperty("pxResults(1)");
            ClipboardPage resultsPage = results.getPageValue();
            ClipboardProperty pyPeriodAsOf = resultsPage.getProperty("pyPeriodAsOf");

             String strPeriodAsOf = pyPeriodAsOf.getStringValue();

            // No summary row yet means the procedure is treated as never run.
            if(strPeriodAsOf == null || strPeriodAsOf.equals(""))
                    exectuionStatus = false;
            else {
                //compares only the day with the current time
                long periodAsOf = mInvocationTracker.getNextDayStart(PRDateFormat.parseIDTtoLong(strPeriodAsOf));

                // Example: if the latest summary is dated day D, periodAsOf is the next-day start
                // the tracker computes after it; a check made later than that returns false and
                // triggers aggregation, and an earlier check returns true.
                if(periodAsOf <aTime)
                    exectuionStatus = false;
                else
                  exectuionStatus = true;
            }
        } catch (DatabaseException e) {
            oLog.error("Error while getting pyPeriodAsOf in License Daemon:" + e);

        } catch (Exception ex) {
            // Catch any exceptions that may force the daemon to stop running.
            oLog.error("Received unhandled exception getting procedure execution status in License Daemon:" +
                    ex.toString());
        }

        return exectuionStatus;
    }

}
