/*
 * Tracks per-user usage in timed snapshots and writes the results out as hourly usage records.
 * Interaction start hooks reset flags on the requestor, and end hooks read those flags. Each
 * interaction is counted as an invocation or as one of two no-invocation kinds, and the counts go
 * into a per-user HourlySnapshot. That HourlySnapshot sits inside the current interval Snapshot,
 * which is held in an atomic reference. When an interval ends, its snapshot moves to a pending
 * queue, and processIntervalEnd drains the queue into database rows, usage events and an optional
 * CSV file. The singleton is built at class load, but nothing is recorded until
 * initializeAtStartup succeeds and switches tracking on.
 */
package com.lanritec.belvarex.monitor.internal.license;

import com.lanritec.ibm.icu.util.GregorianCalendar;
import com.lanritec.ibm.icu.util.TimeZone;
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentLinkedQueue;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicReference;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.BaseDBConnInfo;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.exec.external.util.ClientDevice;
import com.lanritec.belvarex.monitor.external.license.InvocationTracker;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.GregorianCalendarFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRWriter;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.AppInfo;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.util.PRFileInternal;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One shared instance serves every thread, so all mutable state below is read and written
 * concurrently by request threads and by the interval processing.
 */
public class InvocationTrackerImpl implements InvocationTracker {
  private static final String VERSION = ModuleVersion
      .register("$Id: InvocationTrackerImpl.java 162337 2015-11-09 08:35:30Z devuser $");

  private static final LogHelper oLog = new LogHelper(InvocationTrackerImpl.class);

  /**
   * One interval's worth of counts: the map goes from user identifier string to HourlySnapshot,
   * and the end time decides when the snapshot is rotated out.
   */
  protected static class Snapshot {
    /**
     * Epoch milliseconds of the last moment this interval covers, computed by getIntervalEnd, for
     * example 10:29:59 for a 15 minute interval that started at 10:15:00.
     */
    private final long mEndOfInterval;
    /**
     * Concurrent so that request threads can add users with putIfAbsent while other threads read
     * or update existing entries.
     */
    private final ConcurrentHashMap mMap;

    Snapshot(final long aEndOfInterval) {
      mEndOfInterval = aEndOfInterval;
      mMap = new ConcurrentHashMap();
    }

    long getEndOfInterval() {
      return mEndOfInterval;
    }

    ConcurrentHashMap getMap() {
      return mMap;
    }
  }

  private static final int ONE_SECOND = 1000;
  private static final int ONE_MINUTE = (60 * ONE_SECOND);
  private static final int ONE_HOUR = (60 * ONE_MINUTE);

  // decreasing amounts of wait time between snapshots, one for each possible value of the
  // per-hour-interval snapshot count
  private static final long[] gSubIntervalWait = {
      ONE_HOUR,
      ONE_HOUR,
      (30 * ONE_MINUTE),
      (20 * ONE_MINUTE),
      (15 * ONE_MINUTE),
      (12 * ONE_MINUTE),
      (10 * ONE_MINUTE),
      (10 * ONE_MINUTE),
      (10 * ONE_MINUTE),
      (10 * ONE_MINUTE),
      (6 * ONE_MINUTE),
      (6 * ONE_MINUTE),
      (5 * ONE_MINUTE),
      (5 * ONE_MINUTE),
      (5 * ONE_MINUTE),
      ((ONE_HOUR / 15)),
      ((ONE_HOUR / 15)),
      ((ONE_HOUR / 15)),
      ((ONE_HOUR / 15)),
      ((ONE_HOUR / 15)),
      ((ONE_HOUR / 20))
  };

  /**
   * Ends every CSV record, so the files use the platform's own line ending.
   */
  private static final String sLineSeparator = System.getProperty("line.separator");

  /**
   * Created during class initialization, so the constructor's database and settings lookups run
   * the first time this class is touched.
   */
  private static final InvocationTrackerImpl gInstance = new InvocationTrackerImpl();

  // for basic setting and mode feature enablement controls
  private final boolean mEnableTracking;
  /**
   * These four feature switches and the two snapshot timing values are fixed in the constructor
   * and never change afterwards.
   */
  private final boolean mWriteAuditData;
  private final boolean mWriteDatabaseCSV;
  private final boolean mReportLicenseParameters;
  /**
   * Between 1 and 20 when read from settings, and forced to 1 when tracking is disabled; used only
   * as an index into gSubIntervalWait.
   */
  private final int mSnapshotsPerHour;
  /**
   * Step added repeatedly by getIntervalEnd; for example, 4 snapshots per hour selects 15 minutes
   * and 20 selects 3 minutes.
   */
  private final long mMillisecondsPerSnapshot;

  // used during invocation processing
  private volatile boolean mDoTracking;
  /**
   * Once set, the next processIntervalEnd forces the current snapshot into the pending queue even
   * if its interval has not ended.
   */
  private volatile boolean mInShutdown;
  /**
   * When true, a user on a non-named license who may check out rules or who modified rules is
   * counted as type W instead of being folded into the shared WEB user.
   */
  private boolean mCheckForRuleUpdate;
  /**
   * True when the license lists additional user properties; the values of those properties are
   * then captured per user and non-named users keep their own identity.
   */
  private boolean mTrackExtraUserData;
  private LicenseParameters mParameters;
  /**
   * Set to 0 in initializeAtStartup and nowhere else here, so all interval arithmetic stays
   * aligned to UTC hours.
   */
  private int mTZOffsetMinutes;
  private PRFile mAuditFile;
  /**
   * Null when auditing is off or after a write error. It also serves as the lock that keeps one
   * audit record from interleaving with another.
   */
  private PRWriter mAuditWriter;
  private PRFile mDBCSVFile;
  private PRWriter mDBCSVWriter;
  /**
   * Read even when tracking is off, because the constructor is not the place it is obtained; it
   * tags every row and CSV line with this node.
   */
  private String mNodeUniqueId;

  // notes current snapshot
  private AtomicReference mCurrentSnapshot; // of type Snapshot

  // notes previous snapshots waiting to be written
  private ConcurrentLinkedQueue mSnapshotsPendingWrite; // of type Snapshot

  /**
   * Decides once whether tracking is allowed at all. Any failure to read the database product
   * leaves the name empty, which enables tracking according to the setting rather than disabling
   * it.
   */
  private InvocationTrackerImpl() {
    String databaseProduct;
    try {
      BaseDBConnInfo dbConnInfo =
          PREngineProvider.getData().ctorBaseDBConnInfo(2);
      String dBName = dbConnInfo.getDatabaseConfiguration().getName();
      final ConnectionManager connectionManager =
          PREngineProvider.getData().getConnectionManager();
      // With no connection manager the product name cannot be read, so it is treated as unknown
      // and the tracking setting applies.
      if (connectionManager == null) {
        databaseProduct = "";
      } else {
        final DatabaseInformation databaseInformation = connectionManager.getDBMetaInfo(dBName);
        databaseProduct = databaseInformation == null ? "" : databaseInformation.getProductName();
      }
    } catch (final Exception e) {
      // enable tracking by default if databaseProductName retrieval fails
      oLog.error("Unable determine database product name - enabling usage tracking.", e);
      databaseProduct = "";
    }

    // tracking is never enabled on Apache Derby
    if (databaseProduct.equals("Apache Derby")) {
      // Matching this one product name turns tracking off regardless of settings, which also
      // forces every dependent switch below to off.
      mEnableTracking = false;
    } else {
      mEnableTracking = PREngineProvider.getExec().getSettings()
          .getAsBoolean("license/enabletracking", true);
    }
    if (mEnableTracking) {
      mWriteAuditData = PREngineProvider.getExec().getSettings()
          .getAsBoolean("license/writeauditdata", false);
      mWriteDatabaseCSV = PREngineProvider.getExec().getSettings()
          .getAsBoolean("license/writedatabasecsv", false);
      mReportLicenseParameters = PREngineProvider.getExec().getSettings()
          .getAsBoolean("license/showlicense", false);
      // The two numbers after the description are the bounds passed for the setting, and the
      // default of 1 means one snapshot per hour.
      mSnapshotsPerHour = PREngineProvider.getExec().getSettings().
          getAsInt("license/snapshotsperhour",
              1,
              "license snapshots per hour",
              1,
              20);
    } else {
      mWriteAuditData = false;
      mWriteDatabaseCSV = false;
      mReportLicenseParameters = false;
      mSnapshotsPerHour = 1;
    }
    // Indexing by the count works because gSubIntervalWait has entries for indexes 0 through 20;
    // index 0 is never selected.
    mMillisecondsPerSnapshot = gSubIntervalWait[mSnapshotsPerHour];
    mCurrentSnapshot = new AtomicReference();
    mSnapshotsPendingWrite = new ConcurrentLinkedQueue();
    // Stays false until initializeAtStartup finishes its setup, so every note* hook is a no-op
    // before then.
    mDoTracking = false;
  }

  /**
   * Returns the single instance created at class load; callers never construct their own.
   */
  public static InvocationTrackerImpl getInstance() {
    return gInstance;
  }

  /**
   * Must run once before any tracking happens. It leaves mDoTracking false if there is no license,
   * no thread context, or the test open fails. Only after all of those succeed does it create the
   * optional CSV files, log settings, start the daemon and set up the daily aggregation time.
   */
  @Override
  public synchronized void initializeAtStartup() {
    // even if not tracking usage, obtain node id
    mNodeUniqueId = PREngineProvider.getSession().getNodeContainer().getNodeUniqueID();

    if (mEnableTracking) {
      // A null result means no license is active; tracking then stays off for the whole run.
      mParameters = LicenseParameters.getInstance();
      if (mParameters == null) {
        // no license available, can't do tracking
        mDoTracking = false;
        return;
      }

      // perform rule update checking only if the license asks for it
      mCheckForRuleUpdate = false;
      if (mParameters.isRuleUseForcesRegular()) {
        mCheckForRuleUpdate = true;
      }

      // by default do not track extra data
      // track this data if any additional data
      // is configured
      mTrackExtraUserData = false;
      final String[] additionalFields = mParameters.getAdditionalUserProperties();
      if (additionalFields != null && additionalFields.length > 0) {
        mTrackExtraUserData = true;
      }

      // All date math here uses GMT, matching the zero offset applied by the interval functions.
      final TimeZone tz = TimeZone.getTimeZone("GMT");
      mTZOffsetMinutes = 0;

      final long curtime = System.currentTimeMillis();

      // The first 15 characters of the formatted current time go into the CSV file names, so each
      // startup writes new files rather than appending.
      final String scurtime = PRDateFormat.formatIDT(curtime).substring(0, 15);
      // These two values are only used in the log lines printed when license parameters are
      // reported.
      final long nexttime = getIntervalEnd(curtime);
      final long nexthour = getHourlyIntervalEnd(curtime);
      GregorianCalendar cal = GregorianCalendarFactory.acquire(tz);
      // Moves the acquired calendar to 00:30:00.000 GMT on its date; one calendar day later is
      // handed to the daemon as the next stored procedure run time.
      cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
      cal.set(GregorianCalendar.MINUTE, 30);
      cal.set(GregorianCalendar.SECOND, 0);
      cal.set(GregorianCalendar.MILLISECOND, 0);
      final long currentDayStart = cal.getTimeInMillis();
      final long nextDayStart = getNextDayStart(currentDayStart);

      boolean fileOkay = false;

      // Without a thread context fileOkay stays false, so none of the remaining setup runs and
      // tracking stays off.
      final PRThread thr = ThreadContainer.get();
      if (thr != null) {
        final Database db = thr.getDatabase();

        // A sample hourly usage page with placeholder values, used only to try opening the usage
        // class; a DatabaseException here disables tracking.
        final ClipboardPage aLicensePage = thr.createPage("Log-License-Usage-Hourly","HourlyUsage");
        aLicensePage.putString("pzPeriodEnding", PRDateFormat.formatIDT(curtime));
        aLicensePage.putString("pzNodeName", mNodeUniqueId);
        aLicensePage.putString("pzUserId", "nouser");

        try {
          db.open(aLicensePage, false, false, false, null);
          fileOkay = true;
        } catch (final DatabaseException e) {
          oLog.error("Problem initializing invocation tracking - disabling tracking", e);
          mDoTracking = false;
        }

      }

      // Everything below depends on the database open having worked; the CSV files are optional
      // extras and their failures do not stop tracking.
      if (fileOkay) {
        if (mWriteAuditData) {
          try {
            // Header order here must match the field order written for each invocation key in
            // handleEndInteraction.
            mAuditFile = new PRFileInternal("UsageAudit_" + scurtime + ".csv");
            mAuditWriter = new PRWriter(mAuditFile, "UTF-8");
            oLog.infoForced("Usage audit being written to: " + mAuditFile.getCanonicalPath());

            // write out csv column headings
            writeCSVField(mAuditWriter, "timestamp", false);
            writeCSVField(mAuditWriter, "requestor", false);
            writeCSVField(mAuditWriter, "user", false);
            writeCSVField(mAuditWriter, "userinfo", false);
            writeCSVField(mAuditWriter, "usertype", false);
            writeCSVField(mAuditWriter, "ruleCheckout", false);
            writeCSVField(mAuditWriter, "rulesModified", false);
            writeCSVField(mAuditWriter, "assertFlowNoInvocation", false);
            writeCSVField(mAuditWriter, "assertNoInvocation", false);
            writeCSVField(mAuditWriter, "isfirstKeyOfInteraction", false);
            writeCSVField(mAuditWriter, "key", false);
            writeCSVField(mAuditWriter, "isMobile", false);
            writeCSVField(mAuditWriter, "userAccessGroup", false);
            writeCSVField(mAuditWriter, "userApplicationName", false);
            writeCSVField(mAuditWriter, "userApplicationStack", true);
            mAuditWriter.flush();

          } catch (final IOException e) {
            // Clearing both fields makes every later audit step skip itself, since they all check
            // mAuditWriter for null.
            oLog.error("Problem creating usage audit csv file - auditing disabled.", e);
            mAuditFile = null;
            mAuditWriter = null;
          }

        }

        if (mWriteDatabaseCSV) {
          try {
            // Header order here must match the per-user row written in processIntervalEnd.
            mDBCSVFile = new PRFileInternal("InvocationAudit_" + scurtime + ".csv");
            mDBCSVWriter = new PRWriter(mDBCSVFile, "UTF-8");
            oLog.infoForced(
                "Usage invocation data being written to: " + mDBCSVFile.getCanonicalPath());

            // write out csv column headings
            writeCSVField(mDBCSVWriter, "periodEnding", false);
            writeCSVField(mDBCSVWriter, "nodeUniqueId", false);
            writeCSVField(mDBCSVWriter, "user", false);
            writeCSVField(mDBCSVWriter, "userinfo", false);
            writeCSVField(mDBCSVWriter, "usertype", false);
            writeCSVField(mDBCSVWriter, "ruleCheckout", false);
            writeCSVField(mDBCSVWriter, "rulesModified", false);
            writeCSVField(mDBCSVWriter, "interactionCount", false);
            writeCSVField(mDBCSVWriter, "noInvocationFlowCount", false);
            writeCSVField(mDBCSVWriter, "noInvocationUserCount", false);
            writeCSVField(mDBCSVWriter, "invocationCount", false);
            writeCSVField(mDBCSVWriter, "isMobile", false);
            writeCSVField(mDBCSVWriter, "userAccessGroup", false);
            writeCSVField(mDBCSVWriter, "userApplicationName", false);
            writeCSVField(mDBCSVWriter, "userApplicationStack", true);
            mDBCSVWriter.flush();

          } catch (final IOException e) {
            oLog.error("Problem creating usage invocation csv file - logging disabled.", e);
            mDBCSVFile = null;
            mDBCSVWriter = null;
          }
        }

        // mMillisecondsPerSnapshot divided by ONE_MINUTE gives the logged interval in whole
        // minutes, for example 900000 / 60000 = 15.
        if (mReportLicenseParameters) {
          final String licdata = mParameters.formatLicenseParametersForDisplay();
          oLog.infoForced("Active license data:" + licdata);
          oLog.infoForced(
              "License usage snapshots will be taken every " + (mMillisecondsPerSnapshot
                  / ONE_MINUTE)
                  + " minutes.");
          oLog.infoForced("Next interval snapshot due at " + PRDateFormat.formatIDT(nexttime));
          oLog.infoForced("  Next hourly snapshot due at " + PRDateFormat.formatIDT(nexthour));
        }

        // This is the only place tracking is switched on, and it happens after the CSV writers
        // exist, so hooks never see tracking on with half-built writers.
        mDoTracking = mEnableTracking;

        // start the daemon
        LicenseDaemonImpl.getInstance().initialize();

        // run the usage aggregation stored procedure if it has not been executed yet
        if( !LicenseDaemonImpl.getInstance().isProcedureExecuted(curtime)){
          LicenseDaemonImpl.getInstance().callUsageAggregationStoredProcedure();
        }

        // set up time at which the next stored procedure should run
        LicenseDaemonImpl.getInstance().mNextDayStart = nextDayStart;
      }
    }
  }

  /**
   * Returns the first interval boundary at or after aTime. Example with 15 minute snapshots and
   * aTime 10:17:00: truncate to 10:00:00, step back to 08:59:59, then add 15 minutes until not
   * earlier than aTime, giving 10:29:59.
   */
  long getIntervalEnd(final long aTime) {
    // truncate value to the start of the current hour
    long nexttime = aTime / ONE_HOUR * ONE_HOUR;
    // adjust for timezone offset since above is truncating
    // to beginning of hour in UTC offset local time
    nexttime += (mTZOffsetMinutes * ONE_MINUTE);
    // Subtract one hour from the beginning of hour to get to
    // the end of the previous hour; subtract one more second
    // from this to ensure next value calculated is in the
    // future
    nexttime -= (ONE_HOUR + ONE_SECOND);
    // repeatedly add desired number of minutes between snapshots
    // until the calculated value exceeds current time
    while (nexttime < aTime) {
      // Starting one hour and one second before the hour keeps every boundary one second before a
      // multiple of the step, such as 09:59:59 and 10:14:59.
      nexttime += mMillisecondsPerSnapshot;
    }
    return nexttime;
  }

  /**
   * Reflects the live switch, which can turn false later if a database write or commit fails.
   */
  @Override
  public boolean isTracking() {
    return mDoTracking;
  }

  /**
   * Example: aTime 10:17:00 truncates to 10:00:00, minus one second gives 09:59:59, which is
   * before aTime, so one hour is added for 10:59:59.
   */
  private long getHourlyIntervalEnd(final long aTime) {
    // truncate value to the start of the current hour
    long nexttime = aTime / ONE_HOUR * ONE_HOUR;
    // adjust for timezone offset since above is truncating
    // to beginning of hour in UTC offset local time
    nexttime += (mTZOffsetMinutes * ONE_MINUTE);
    // Subtract one more second from beginning of hour to ensure
    // next value calculated is in future
    nexttime -= ONE_SECOND;
    // An aTime of exactly 09:59:59 or earlier in that hour is never below this boundary on the
    // same side, so only the strictly earlier case moves forward.
    if (nexttime < aTime) {
      // add value equal to one hour to beginning of hour to
      // get return beginning of next hour
      nexttime += ONE_HOUR;
    }

    return nexttime;
  }

  /**
   * Adds one calendar day in GMT to the given instant and keeps its time of day, for example 00:30
   * today becomes 00:30 tomorrow.
   */
  long getNextDayStart(final long aTime) {
    TimeZone tz = TimeZone.getTimeZone("GMT");
    GregorianCalendar cal = GregorianCalendarFactory.acquire(tz);
    cal.setTimeInMillis(aTime);
    cal.add(GregorianCalendar.DATE, 1);
    return cal.getTimeInMillis();
  }

  /**
   * With an hourly end of 10:59:59 this gives 10:00:00, the first millisecond of the same hour.
   */
  private long getHourlyIntervalStart(final long aTime) {
    return getHourlyIntervalEnd(aTime) - ONE_HOUR + ONE_SECOND;
  }

  /**
   * Returns the live interval snapshot, rotating an expired one (or any one, when aForceWrite is
   * set) into the pending queue first. Only the thread whose compareAndSet wins queues the old
   * snapshot, so it is queued once. A forced call still returns a fresh empty snapshot after the
   * rotation.
   */
  private Snapshot getCurrentSnapshot(final boolean aForceWrite) {
    Snapshot snap = null;

    final long time = System.currentTimeMillis();
    while (snap == null) {
      snap = (Snapshot) mCurrentSnapshot.get();
      if (snap != null) {
        if (snap.getEndOfInterval() < time || aForceWrite) {
          // Losing this race means another thread already rotated the snapshot; either way the
          // loop starts over and reads the new state.
          if (mCurrentSnapshot.compareAndSet(snap, null)) {
            mSnapshotsPendingWrite.add(snap);
          }
          // setting snap to null triggers creation of new snapshot in the next loop iteration
          snap = null;
        }
      } else {
        // Locking the reference object stops many threads from building competing snapshots at the
        // same moment; the re-read inside the lock catches one built while waiting.
        synchronized (mCurrentSnapshot) {
          snap = (Snapshot) mCurrentSnapshot.get();
          if (snap == null) {
            // The end time comes from the time captured at entry, so a snapshot created now always
            // ends after that time.
            snap = new Snapshot(getIntervalEnd(time));
            if (!mCurrentSnapshot.compareAndSet(null, snap)) {
              // if setting of the new snapshot failed, then another thread
              // has already established the snapshot so reset this to null
              // to avoid an unnessary setting
              snap = null;
            }
          }
        }
      }
    }
    return snap;
  }

  /**
   * Called for database saves; records on the requestor what kind of commit happened so that the
   * end of the interaction can classify it. Only real invocations from non-batch requestors on a
   * thread count.
   */
  @Override
  public void noteDBInvocation(final IPRThread aThread, final String aClass, final String aKey,
                               final boolean aInvocation,
                               final boolean aIsRule, final boolean aIsWork) {

    if (mDoTracking && aInvocation && aThread != null) {
      final IPRRequestor requestor = aThread.getRequestor();
      // Batch requestors are excluded here and in handleEndInteraction, so their commits never
      // reach any counter.
      if (requestor != null && !"BATCH".equals(requestor.getTypeName())) {
        requestor.setHasDBCommitDuringInteraction(true);
        if (aIsRule) {
          requestor.incrementModifiedRuleCount();
        } else if (aIsWork && aKey != null) {
          final String previouskey = aThread.getLastWorkItemForFlowInvocation();
          // The last key lives on the thread and is not reset at interaction start. A second
          // commit of the same work item in a later interaction therefore counts as a flow no
          // invocation.
          if (aKey.equals(previouskey)) {
            requestor.setAssertFlowNoInvocation(true);
          } else {
            // a commit of a different work item: undo any previous flow no invocation
            // indication and remember this key for comparison with the next commit
            requestor.setAssertFlowNoInvocation(false);
            aThread.setLastWorkItemForFlowInvocation(aKey);
          }
        }
        // Keys are collected only when auditing, because the audit file is their only consumer;
        // the key may be null and is still added.
        if (mAuditWriter != null) {
          requestor.getInvocationKeys().add(aKey);
        }
      }
    }
  }

  /**
   * Start hooks only reset the requestor's per-interaction flags; they must run before the
   * matching end hook for the counts to reflect a single interaction.
   */
  @Override
  public void noteStartHTTPInteraction(final IPRRequestor aRequestor) {
    if (mDoTracking) {
      handleStartInteraction(aRequestor);
    }
  }

  /**
   * HTTP interactions pass no service user id, so getUserSnapshot derives the user from the
   * requestor's authentication.
   */
  @Override
  public void noteEndHTTPInteraction(final IPRRequestor aRequestor) {
    if (mDoTracking) {
      handleEndInteraction(aRequestor, null, false, null);
    }
  }

  @Override
  public void noteStartServiceInteraction(final IPRRequestor aRequestor) {
    if (mDoTracking) {
      handleStartInteraction(aRequestor);
    }
  }

  /**
   * Classifies a finished service call. It builds a synthetic SERVICE user id unless the caller is
   * authenticated and the license tracks authenticated services by user. For auditing, it also
   * builds a description of the service when nothing was committed.
   */
  @Override
  public void noteEndServiceInteraction(final IPRRequestor aRequestor,
                                        final ClipboardPage aServicePage,
                                        final String aServiceType,
                                        final String aServicePackage,
                                        final String aServiceClass,
                                        final String aServiceMethod) {
    if (mDoTracking && aRequestor != null) {

      if (aServicePage != null) {
        final String assertReadOnly = aServicePage.getStringIfPresent(
            "pyAssertNoInvocation");
        // Only the exact string "true" sets the flag, which handleEndInteraction uses to count a
        // no-commit service call as not an invocation.
        if ("true".equals(assertReadOnly)) {
          aRequestor.setAssertNoInvocation(true);
        }
      }

      String serviceUser = null;

      // a service user id is built unless the service is authenticated
      // and authenticated services are tracked by user
      boolean isAuthenticated = false;
      final IAuthentication auth = aRequestor.getAuthentication();
      if (auth != null) {
        isAuthenticated = auth.isAuthenticated();
      }
      boolean needUserID = true;
      // mParameters is only assigned when tracking was enabled with a license, which is also the
      // only way mDoTracking became true.
      if (isAuthenticated && mParameters.isAuthenticatedServiceByUser()) {
        needUserID = false;
      }
      if (needUserID) {
        final StringBuilder sb = StringBuilderFactory.acquire(128);
        sb.append("SERVICE");

        // Example: granularity 2 with type REST and package P gives SERVICE<REST,P>; any value
        // other than 1, 2 or 3 leaves just SERVICE, merging all services into one user.
        final int granularity = mParameters.getServiceInvocationGranularity();
        if (granularity == 3) {
          sb.append("<").append(aServiceType).append(",").append(aServicePackage).append(",")
              .append(aServiceClass).append(",").append(aServiceMethod).append(">");
        } else if (granularity == 2) {
          sb.append("<").append(aServiceType).append(",").append(aServicePackage).append(">");
        } else if (granularity == 1) {
          sb.append("<").append(aServiceType).append(">");
        }
        serviceUser = StringBuilderFactory.exchangeForString(sb);
      }

      String serviceInfo = null;
      // Built only when there was no commit, because this string becomes the audit key for a
      // service counted as an invocation without database activity.
      if (mAuditWriter != null && !aRequestor.isHasDBCommitDuringInteraction()) {
        final StringBuilder sb = StringBuilderFactory.acquire(128);
        sb.append("<").append(aServiceType).append(",").append(aServicePackage).append(",")
            .append(aServiceClass).append
                (",").append(aServiceMethod).append(">");
        serviceInfo = StringBuilderFactory.exchangeForString(sb);
      }

      handleEndInteraction(aRequestor, serviceUser, true, serviceInfo);
    }

  }

  @Override
  public void noteStartServiceFile(final IPRRequestor aRequestor) {
    if (mDoTracking) {
      handleStartInteraction(aRequestor);
    }
  }

  /**
   * Each record of a service file is closed as its own service interaction and a new one is
   * started at once, so records are counted separately.
   */
  @Override
  public void noteEndOfRecordInServiceFile(final IPRRequestor aRequestor, final IPRThread aThread,
                                           final ClipboardPage aServicePage, final String aServicePackage,
                                           final String aServiceClass,
                                           final String aServiceMethod) {
    if (mDoTracking) {
      noteEndServiceInteraction(aRequestor, aServicePage, "FILE", aServicePackage, aServiceClass,
          aServiceMethod);
      // Resets flags and audit keys so the next record does not inherit this record's commit or
      // assertion flags.
      handleStartInteraction(aRequestor);
    }
  }

  /**
   * Closes the last record's interaction without starting another, since the file is finished.
   */
  @Override
  public void noteEndServiceFile(final IPRRequestor aRequestor,
                                 final ClipboardPage aServicePage,
                                 final String aServicePackage,
                                 final String aServiceClass,
                                 final String aServiceMethod) {
    if (mDoTracking) {
      noteEndServiceInteraction(aRequestor, aServicePage, "FILE", aServicePackage, aServiceClass,
          aServiceMethod);
    }
  }

  /**
   * Marks shutdown and stops the daemon, then closes both CSV writers. Each writer is closed under
   * its own lock so that a record being written elsewhere finishes first.
   */
  @Override
  public void takeShutdownSnapshot() {
    if (mDoTracking) {
      // Set before the daemon shutdown so that any interval processing triggered from it forces
      // out the unfinished snapshot.
      mInShutdown = true;
      LicenseDaemonImpl.getInstance().shutdown();
    }
    if (mAuditWriter != null) {
      try {
        // Writers in handleEndInteraction and processIntervalEnd lock this same object, so the
        // close cannot cut a record in half.
        synchronized (mAuditWriter) {
          mAuditWriter.close();
        }
      } catch (final IOException e) {
        oLog.error("problem closing audit csv file", e);
      }
      mAuditWriter = null;
    }
    if (mDBCSVWriter != null) {
      try {
        synchronized (mDBCSVWriter) {
          mDBCSVWriter.close();
        }
      } catch (final IOException e) {
        oLog.error("problem closing usage invocation csv file", e);
      }
      mDBCSVWriter = null;
    }
  }

  /**
   * Interactions ending on a thread with no thread context are not counted.
   */
  private boolean isStartInteractionHandled() {
    // an interaction is treated as started when the current thread has a thread context
    return ThreadContainer.get() != null;
  }

  /**
   * Counts one finished interaction against the current interval for its user, choosing exactly
   * one of invocation, flow no-invocation or user no-invocation when applicable, and writes audit
   * lines for it. Short-timeout and batch requestors are skipped.
   */
  private void handleEndInteraction(final IPRRequestor aRequestor, final String aServiceUserId,
                                    final boolean aIsService, final String aServiceInfo) {
    if (mDoTracking && isStartInteractionHandled() && aRequestor != null && !aRequestor
        .getShortTimeout()
        && !"BATCH".equals(aRequestor.getTypeName())) {

      // Use the same interval snapshot throughout the handling of this interaction
      // so that all its activity is logged in the same interval.
      final Snapshot intervalSnapshot = getCurrentSnapshot(false);
      // Looked up once and reused, so every counter and audit timestamp below refers to the same
      // interval even if it rotates meanwhile.
      final HourlySnapshot snap =
          getUserSnapshot(intervalSnapshot, aRequestor, aServiceUserId);

      // Every counted interaction increments this, including ones that fall into none of the three
      // classes below, such as an HTTP request with no commit.
      snap.incrementInteractionCount();

      boolean isInvocation = false;
      final boolean dbCommit = aRequestor.isHasDBCommitDuringInteraction();
      final boolean assertFlowNoInvocation = aRequestor.isAssertFlowNoInvocation();
      final boolean assertNoInvocation = aRequestor.isAssertNoInvocation();
      final int rulesModified = aRequestor.getModifiedRuleCount();

      // Example: a commit that saved 2 rules adds 2 to modified rules and 1 invocation; a commit
      // repeating the last work item adds 1 flow no-invocation; a service call without commit adds
      // either a user no-invocation or an invocation.
      if (dbCommit) {
        if (rulesModified > 0) {
          // a commit that saved or deleted rules is always an invocation
          isInvocation = true;
          snap.addModifiedRulesCount(rulesModified);
          snap.incrementInvocationCount();

        } else if (assertFlowNoInvocation) {
          // commit without rule changes, flagged as a flow no invocation
          snap.incrementNoInvocationFlowCount();

        } else {
          // any other commit is an invocation
          isInvocation = true;
          snap.incrementInvocationCount();
        }
      } else if (aIsService) {
        // The assertion only matters without a commit; a commit is classified above and ignores
        // this flag.
        if (assertNoInvocation) {
          // service request without commit that asserts no invocation
          snap.incrementNoInvocationUserCount();

        } else {
          isInvocation = true;
          snap.incrementInvocationCount();
          if (mAuditWriter != null) {
            aRequestor.getInvocationKeys()
                .add((aServiceInfo == null) ? "service-invocation" : aServiceInfo);
          }
        }
      }

      // A commit flagged as flow no-invocation is still audited here, because dbCommit alone is
      // enough.
      if ((isInvocation || dbCommit) && mAuditWriter != null) {
        // timestamp audit lines no later than the end of the interval they are counted in
        long timestamp = System.currentTimeMillis();
        // If the interval rotated while this ran, the line is stamped with the interval's end, for
        // example 10:29:59 instead of 10:30:02.
        if (timestamp > intervalSnapshot.getEndOfInterval()) {
          timestamp = intervalSnapshot.getEndOfInterval();
        }

        // only the first key of the interaction is marked as such
        boolean firstKey = true;
        // Writes one line per recorded key, all with the same user and counts; only the first line
        // has isfirstKeyOfInteraction true.
        final List keys = aRequestor.getInvocationKeys();
        if (keys != null) {
          // Holding the writer lock for the whole loop keeps one interaction's lines together in
          // the file.
          synchronized (mAuditWriter) {
            for (int idx = 0; idx < keys.size(); idx++) {
              final String oneKey = (String) keys.get(idx);
              writeCSVField(mAuditWriter, PRDateFormat.formatIDT(timestamp), false);
              writeCSVField(mAuditWriter, aRequestor.getDiagID(), false);
              writeCSVField(mAuditWriter, snap.getUserIdentifier(), false);
              writeCSVField(mAuditWriter, snap.getAdditionalUserInfo(), false);
              writeCSVField(mAuditWriter, snap.getUserType(), false);
              writeCSVField(mAuditWriter, snap.getMayCheckOutRules(), false);
              writeCSVField(mAuditWriter, rulesModified, false);
              writeCSVField(mAuditWriter, assertFlowNoInvocation, false);
              writeCSVField(mAuditWriter, assertNoInvocation, false);
              writeCSVField(mAuditWriter, firstKey, false);
              firstKey = false;
              writeCSVField(mAuditWriter, oneKey, false);
              writeCSVField(mAuditWriter, snap.isMobile(), false);
              writeCSVField(mAuditWriter, snap.getUserAccessGroup(), false);
              writeCSVField(mAuditWriter, snap.getApplicationName(), false);
              writeCSVField(mAuditWriter, snap.getApplicationStack(), true);
            }
            // Called inside the lock; re-entering the same monitor in flushAuditLog is allowed for
            // the same thread.
            flushAuditLog();
          }
        }
      }
    }
  }

  /**
   * Clears the per-interaction state that handleEndInteraction reads, so counts are not carried
   * over from the requestor's previous interaction.
   */
  private void handleStartInteraction(final IPRRequestor aRequestor) {
    if (mDoTracking && aRequestor != null) {
      aRequestor.setHasDBCommitDuringInteraction(false);
      aRequestor.clearModifiedRuleCount();
      aRequestor.setAssertNoInvocation(false);
      aRequestor.setAssertFlowNoInvocation(false);

      if (mAuditWriter != null) {
        final List keys = aRequestor.getInvocationKeys();
        if (keys != null) {
          keys.clear();
        }
      }
    }
  }

  /**
   * Returns an empty string without authentication, or the authentication's user name, which may
   * be null.
   */
  private String getUserIdentifier(final IPRRequestor aRequestor) {
    String userid;
    userid = "";
    final IAuthentication auth = aRequestor.getAuthentication();
    if (auth != null) {
      userid = auth.getUserName();
    }
    return userid;
  }

  /**
   * Finds or creates this user's counter in the interval. Service ids are type S. For others, a
   * null name is a W guest, and a named or blank license type is H. Other license types are W when
   * extra data or the rule checks apply, and otherwise are folded into the single WEB user of type
   * A.
   */
  private HourlySnapshot getUserSnapshot(final Snapshot aIntervalSnapshot,
                                         final IPRRequestor aRequestor,
                                         final String aServiceUserId) {
    HourlySnapshot snap = null;
    String userid = "";
    String userType = "H";
    boolean mayCheckoutRules = false;

    // A non-null service id means the call came from noteEndServiceInteraction and the
    // authentication is ignored.
    if (aServiceUserId != null) {
      userid = aServiceUserId;
      userType = "S";
    } else {
      final IAuthentication auth = aRequestor.getAuthentication();
      if (auth != null) {
        userid = auth.getUserName();
        mayCheckoutRules = auth.isRuleCheckoutAllowed();
        final String licenseType = auth.getLicenseType();

        // Checked before the license type, so an unnamed session is always the GUEST:noName W
        // user.
        if (userid == null) {
          userid = "GUEST:noName";
          // was unauthenticated guest
          userType = "W";
        } else if (!StringUtils.isBlank(licenseType) && !
            "NAMED"
            .equals(licenseType)) {
          // non-named license type
          if (mTrackExtraUserData) {
            userType = "W";
          } else if (mCheckForRuleUpdate && (mayCheckoutRules
              || aRequestor.getModifiedRuleCount() > 0)) {
            userType = "W";
          } else {
            // Merging these users into one WEB entry means the interval keeps a single row for
            // them instead of one per name.
            userType = "A";
            userid = "WEB";
          }
        } else {
          // named or unspecified license type
          userType = "H";
        }
      }
    }

    // see if a snapshot exists for this user in the current interval
    snap = (HourlySnapshot) aIntervalSnapshot.getMap().get(userid);
    // Extra user data and access details are gathered only when the user first appears in this
    // interval; later interactions reuse the stored snapshot.
    if (snap == null) {
      String userData = "";
      // Identity comparison works because userType only ever holds one of the string literals
      // assigned in this method.
      if (mTrackExtraUserData && (userType == "H" || userType
          == "W")) {
        // retrieve extra user data, if enabled and configured
        // AND the user type is of a human variation
        String datum = aRequestor.getMonRequestorState().getExtraLicenseData();
        // The value cached on the requestor state is reused, so the requestor page is read at most
        // once per requestor once a non-null value is cached.
        if (datum == null) {
          final String[] additionalFields = mParameters.getAdditionalUserProperties();
          if (additionalFields != null && additionalFields.length > 0) {
            final ClipboardPage rpage = aRequestor.getRequestorPage();
            if (additionalFields.length == 1) {
              final String str = rpage.getStringIfPresent(additionalFields[0]);
              if (str == null) {
                datum = "";
              } else {
                datum = str;
              }
              // The raw value is cached, so a missing property leaves null in the cache and is
              // looked up again for the next new snapshot.
              aRequestor.getMonRequestorState().setExtraLicenseData(str);
            } else {
              // quote each field and separate them with semicolons; if all fields
              // are empty the result is an empty string
              boolean allBlank = true;
              // Example with two fields holding x and y"z: the result is "x";"y""z", each value
              // quoted, inner quotes doubled and values joined by semicolons.
              final StringBuilder sb = StringBuilderFactory.acquire(2048);
              String delim1 = "\"";
              final String delim2 = "\"";
              for (int idx = 0; idx < additionalFields.length; idx++) {
                sb.append(delim1);
                String str = rpage.getStringIfPresent(additionalFields[idx]);
                if (str != null && str.length() > 0) {
                  allBlank = false;
                  // escape double quotes in data by
                  // replacing them with double-double quotes
                  // embedded inside string delimiting double quotes
                  str = StringUtils.replaceAll(str, "\"", "\"\"");
                  sb.append(str);
                }
                sb.append(delim2);
                // After the first field each opening quote is preceded by a semicolon, which
                // separates the quoted values.
                delim1 = ";\"";
              }
              if (allBlank) {
                datum = "";
              } else {
                datum = StringBuilderFactory.exchangeForString(sb);
              }
              aRequestor.getMonRequestorState().setExtraLicenseData(datum);
            }
          }
        }
        userData = datum;
      }
      // Interning gives every thread the same String object for a given id, which the synchronized
      // block below relies on.
      userid = userid.intern();

      final IAuthorization authorization = aRequestor.getAuthorization();
      final ClientDevice device = aRequestor.getSpecializations().getDevice();

      String userAccessGroup = null;
      String applicationName = null;
      String applicationStack = null;
      int isMobile = 0;

      // Without an authorization the access group, application name and stack stay null and
      // isMobile stays 0.
      if (authorization != null) {
        userAccessGroup = authorization.getCurrentAccessGroup();
        applicationName = authorization.getApplicationName();
        isMobile = device.isMobile() ? 1 : 0;
        try {
          if (applicationName != null) {
            applicationStack =
                getUserAppStack(authorization.getContext().getAppInfo(), ThreadContainer.get());
          }
        } catch (DatabaseException e) {
          // A failure to read the application stack turns tracking off for all later calls, but
          // this snapshot is still created with a null stack.
          oLog.error("Problem writing hourly usage data - disabling tracking ", e);
          mDoTracking = false;
        }
      }

      // putIfAbsent keeps whichever snapshot was stored first; a thread that loses adopts the
      // stored one so counts for a user are never split.
      synchronized (userid) {
        snap = new HourlySnapshot(userid, userData, userType, mayCheckoutRules, isMobile,
            applicationStack, userAccessGroup, applicationName);
        final HourlySnapshot oldval =
            (HourlySnapshot) aIntervalSnapshot.getMap().putIfAbsent(userid, snap);
        if (oldval != null) {
          snap = oldval;
        }
      }
    }
    return snap;
  }

  /**
   * Drains every pending snapshot into the usage store: one saveDeferred row and one usage event
   * per user, plus an optional CSV line, then a single commit if anything was saved. A
   * DatabaseException turns tracking off but the loops continue.
   */
  void processIntervalEnd(final IPRThread aThread) {
    if (mDoTracking) {
      boolean bWroteData = false;
      // Uses the caller's thread and database, so this must run on a thread that has a requestor
      // with authentication.
      final Database db = aThread.getDatabase();
      final ClipboardPage page = aThread.createPage("Log-License-Usage-Hourly","HourlyUsage");

      // If a snapshot exists for an interval that has ended (or during shutdown), make sure
      // it gets added to the queue of those to be written
      getCurrentSnapshot(mInShutdown);

      // Write out all snapshots pending write. Snapshots whose interval has not yet ended
      // are stamped with the current time, one second apart from each other.
      final long time = System.currentTimeMillis();
      long useTime = time;
      // The queue may hold several snapshots if processing fell behind; they are written in the
      // order they were rotated.
      Snapshot snap = (Snapshot) mSnapshotsPendingWrite.poll();

      while (snap != null) {
        final String periodEnding;
        long periodEndingInMillis;
        final long endInterval = snap.getEndOfInterval();
        // Example at 10:20:00: a pending snapshot ending 10:14:59 is stamped 10:14:59, while
        // snapshots forced out before their end are stamped 10:20:00, then 10:20:01.
        if (endInterval > time) {
          periodEnding = PRDateFormat.formatIDT(useTime);
          periodEndingInMillis = useTime;
          useTime += ONE_SECOND;
        } else {
          periodEnding = PRDateFormat.formatIDT(endInterval);
          periodEndingInMillis = endInterval;
        }

        if (oLog.isInfoEnabled()) {
          oLog.info("InvocationTracker.processInterval processing period ending "
              + periodEnding);
        }

        // One page is reused for every row, so each field that can be absent has to be explicitly
        // removed, as pzUserAdditionalInfo is.
        page.putString("pzPeriodEnding", periodEnding);
        page.putString("pzNodeName", mNodeUniqueId);

        final Map map = snap.getMap();
        final Iterator itr = map.values().iterator();
        while (itr.hasNext()) {
          final HourlySnapshot hour = (HourlySnapshot) itr.next();

          page.putString("pzUserId", hour.getUserIdentifier());
          final String additionalData = hour.getAdditionalUserInfo();
          // store extra data only if not blank and
          // the user is not a guest without a user name
          if ("".equals(additionalData) ||
              hour.getUserIdentifier().equals("GUEST:noName")
              ) {
            // Without this removal the previous user's additional data would remain on the reused
            // page.
            page.remove("pzUserAdditionalInfo");
          } else {
            page.putString("pzUserAdditionalInfo", additionalData);
          }
          page.putString("pzUserType", hour.getUserType());
          page.putString("pzMayCheckOutRules", (hour.getMayCheckOutRules() ? "1" : "0"));
          page.putString("pzModifiedRulesCount", String.valueOf(hour.getModifiedRulesCount()));
          page.putString("pzInteractionCount", String.valueOf((hour.getInteractionCount())));
          page.putString("pzNoInvocationFlowCount",
              String.valueOf((hour.getNoInvocationFlowCount())));
          page.putString("pzNoInvocationUserCount",
              String.valueOf((hour.getNoInvocationUserCount())));
          page.putString("pzInvocationCount", String.valueOf(hour.getInvocationCount()));
          page.putString("pyIsMobile", String.valueOf(hour.isMobile()));
          page.putString("pyAccessGroup", String.valueOf(hour.getUserAccessGroup()));
          page.putString("pxApplication", String.valueOf(hour.getApplicationName()));
          page.putString("pxPegaApplicationStack", String.valueOf(hour.getApplicationStack()));
          try {
            // A successful deferred save sets bWroteData, which decides whether the commit below
            // is attempted.
            db.saveDeferred(page, false, false, true);
            bWroteData = true;

            //Writing to USG-HOURLYUSAGE-DATA type stream
            final String userIdInUpperCase = hour.getUserIdentifier().toUpperCase();
            ClipboardPage hourlyUsagePage = page.copy();
            final String encryptedUserID ;

            // User ids of every type but S go into the event as a SHA-256 digest of the
            // upper-cased name; service ids go upper-cased as is. The saved database row keeps the
            // original id.
            if(!"S".equalsIgnoreCase(hour.getUserType())) {
              encryptedUserID = PREngineProvider.getSession().getExecutableInstance(aThread)
                      .getPRCrypto().digestString(userIdInUpperCase, IPRCrypto.DigestAlgorithm.SHA256);
              hourlyUsagePage.putString("pzUserId", encryptedUserID);
            }
            else
              hourlyUsagePage.putString("pzUserId", userIdInUpperCase);

            // The event copy uses a UTC millisecond timestamp string instead of the page's own
            // period format, derived from the same period end.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            dateFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            final String periodEndingFormatted = dateFormat.format(new Date(periodEndingInMillis));
            hourlyUsagePage.putString("pzPeriodEnding", periodEndingFormatted);

            String eventDataStr = hourlyUsagePage.getJSON(false);
            hourlyUsagePage.removeFromClipboard();
            // Removing line breaks keeps the JSON event data on one line.
            eventDataStr = eventDataStr.replace("\n", "").replace("\r", "");

            // mark the user as authenticated before registering the usage event
            aThread.getRequestor().getAuthentication().setUserAuthenticated(true);
            PREngineProvider.getSession().getExecutableInstance(aThread).registerUsageEvent("USG-HOURLYUSAGE-DATA", eventDataStr);
          } catch (final DatabaseException e) {
            oLog.error("Problem writing hourly usage data - disabling tracking", e);
            // Turning tracking off stops new counts, but the remaining users and snapshots in this
            // call are still processed.
            mDoTracking = false;
          }

          // CSV rows are written whether or not the database save worked, with the same period end
          // and node id as the row.
          if (mDBCSVWriter != null) {
            synchronized (mDBCSVWriter) {
              writeCSVField(mDBCSVWriter, periodEnding, false);
              writeCSVField(mDBCSVWriter, mNodeUniqueId, false);
              writeCSVField(mDBCSVWriter, hour.getUserIdentifier(), false);
              writeCSVField(mDBCSVWriter, hour.getAdditionalUserInfo(), false);
              writeCSVField(mDBCSVWriter, hour.getUserType(), false);
              writeCSVField(mDBCSVWriter, (hour.getMayCheckOutRules() ? "1" : "0"), false);
              writeCSVField(mDBCSVWriter, hour.getModifiedRulesCount(), false);
              writeCSVField(mDBCSVWriter, hour.getInteractionCount(), false);
              writeCSVField(mDBCSVWriter, hour.getNoInvocationFlowCount(), false);
              writeCSVField(mDBCSVWriter, hour.getNoInvocationUserCount(), false);
              writeCSVField(mDBCSVWriter, hour.getInvocationCount(), false);
              writeCSVField(mDBCSVWriter, hour.isMobile(), false);
              writeCSVField(mDBCSVWriter, hour.getUserAccessGroup(), false);
              writeCSVField(mDBCSVWriter, hour.getApplicationName(), false);
              writeCSVField(mDBCSVWriter, hour.getApplicationStack(), true);
            }
          }

        }
        snap = (Snapshot) mSnapshotsPendingWrite.poll();
      }
      snap = null;

      // One commit covers all rows saved in this call; nothing is committed if no save succeeded.
      if (bWroteData) {
        try {
          db.commit();
        } catch (final DatabaseException e) {
          oLog.error("problem commiting hourly usage data - disabling tracking", e);
          mDoTracking = false;
        }
      }
      // Flushing once after all rows avoids a flush per user.
      if (mDBCSVWriter != null) {
        flushDBCSVLog();
      }
    }
  }


  /**
   * Booleans appear in the CSV as the words true and false.
   */
  private void writeCSVField(final PRWriter aWriter, final boolean aValue, final boolean aLast) {
    writeCSVField(aWriter, aValue ? "true" : "false", aLast);
  }

  private void writeCSVField(final PRWriter aWriter, final int aValue, final boolean aLast) {
    writeCSVField(aWriter, String.valueOf(aValue), aLast);
  }

  private void writeCSVField(final PRWriter aWriter, final long aValue, final boolean aLast) {
    writeCSVField(aWriter, String.valueOf(aValue), aLast);
  }

  /**
   * Writes one CSV field followed by a comma, or by the line separator when aLast is set. A null
   * value or null writer writes nothing at all, not even the separator, so that row has one field
   * fewer.
   */
  private void writeCSVField(final PRWriter aWriter, final String aString, final boolean aLast) {
    if (aString != null && aWriter != null) {
      final boolean containsCommas = aString.indexOf(',') != -1;
      final boolean containsQuotes = aString.indexOf('"') != -1;
      final boolean containsNewLines = aString.indexOf('\n') != -1;

      // Commas or quotes cause wrapping; a newline alone does not, since it is replaced rather
      // than kept.
      final boolean wrapInQuotes = containsCommas || containsQuotes;
      try {
        if (wrapInQuotes) {
          aWriter.write('"');
        }
        // Fast path writes the string as is; otherwise each character is copied with quotes
        // doubled, so a,"b becomes "a,""b".
        if (!containsQuotes && !containsNewLines) {
          aWriter.write(aString);
        } else {
          for (int charIdx = 0; charIdx < aString.length(); charIdx++) {
            final char charToPrint = aString.charAt(charIdx);
            if (charToPrint == '"') {
              aWriter.write("\"\"");
            } else if (charToPrint == '\n') {
              // replace newlines with two spaces so each record stays on one line
              aWriter.write("  ");
            } else {
              aWriter.write(charToPrint);
            }
          }
        }
        if (wrapInQuotes) {
          aWriter.write('"');
        }
        if (aLast) {
          aWriter.write(sLineSeparator);
        } else {
          aWriter.write(',');
        }
      } catch (final IOException ioe) {
        // After any write error the writer is closed and its field cleared, so auditing or CSV
        // logging stops for the rest of the run.
        oLog.error("Error writing csv file, disabling...", ioe);
        try {
          aWriter.close();
        } catch (final IOException e) {
          //Ignore, closing
        }
        // Compared by identity to clear only the field that holds the failed writer.
        if (aWriter == mAuditWriter) {
          mAuditWriter = null;
        } else if (aWriter == mDBCSVWriter) {
          mDBCSVWriter = null;
        }
      }
    }
  }

  /**
   * Errors while flushing are ignored; a broken writer is detected and closed on the next field
   * write instead.
   */
  private void flushAuditLog() {
    if (mAuditWriter != null) {
      synchronized (mAuditWriter) {
        try {
          mAuditWriter.flush();
        } catch (final IOException ignore) {
        }
      }
    }
  }

  /**
   * Same as flushAuditLog but for the invocation CSV writer, with errors likewise ignored.
   */
  private void flushDBCSVLog() {
    if (mDBCSVWriter != null) {
      synchronized (mDBCSVWriter) {
        try {
          mDBCSVWriter.flush();
        } catch (final IOException ignore) {
        }
      }
    }
  }

  /**
   * Builds the licensing application stack string. It skips down the built-on chain to the first
   * Basic application, then lists each application from there down as name:version. A CAC entry,
   * or a CAC_BASE entry at the bottom, is replaced by the name and version from the thread's
   * authorization context.
   */
  static String getUserAppStack(AppInfo appInfo, PRThread aThread)
      throws DatabaseException {

    // skip down the built-on chain to the first basic application
    while (appInfo != null && appInfo.getAppType() != AppInfo.AppType.Basic) {
      appInfo = appInfo.getBuiltOn();
    }

    // Filled from the top of the chain down; reverseDelimTrimAppStack later reverses it so the
    // bottom application comes first.
    ArrayList<String> listOfApplications = new ArrayList<String>();

    // collect the applications along the built-on chain
    while (appInfo != null && appInfo.getBuiltOn() != null) {

      // special handling for CAC -- substitute actual app
      if ("CAC".equals(appInfo.getName())) {
        getSubsitutedAppListForCAC(aThread, listOfApplications);
        appInfo = appInfo.getBuiltOn();
        continue;
      }

      // Example chain A:01 built on B:02 built on C:03: this loop adds A:01 and B:02, and C:03,
      // which has no built-on, is added after the loop.
      listOfApplications.add(appInfo.getName() + ":" + appInfo.getVersion());

      appInfo = appInfo.getBuiltOn();
    }

    // A null here means no Basic application was found, or the chain ended; the list may then be
    // empty.
    if (appInfo != null) {

      // special handling for CAC -- substitute actual app
      if ("CAC_BASE".equals(appInfo.getName())) {
        getSubsitutedAppListForCAC(aThread, listOfApplications);

      } else {
        // normal case
        listOfApplications.add(appInfo.getName() + ":" + appInfo.getVersion());
      }
    }

    if (oLog.isDebugEnabled() && appInfo != null) {
      oLog.debug(
          "Complete Application Stack for Licensing " + appInfo.getName() + " = " + listOfApplications);
    }

    // The column length lookup inside can throw DatabaseException, which getUserSnapshot catches
    // by disabling tracking.
    String applicationStack = reverseDelimTrimAppStack(listOfApplications, aThread);

    return applicationStack;
  }

  /**
   * Appends one name:version entry taken from the thread's authorization context instead of the
   * CAC application itself; the returned list is the same object passed in.
   */
  private static ArrayList<String> getSubsitutedAppListForCAC(PRThread aThread, ArrayList<String> listOfApplications) {
    String appName = ((IAuthorization) aThread
        .getAuthorization()).getContext().getApplicationName();
    String appVersion = ((IAuthorization) aThread
        .getAuthorization()).getContext().getApplicationVersion();
    listOfApplications.add(appName + ":" + appVersion);
    return listOfApplications;
  }


  /**
   * Reverses the list in place, joins it with the "|" separator, and truncates it to fit the
   * hourly usage stack column, marking any cut with three asterisks.
   */
  static String reverseDelimTrimAppStack(ArrayList<String> aListOfApps, PRThread aThread)
      throws DatabaseException {
    String delimitedAppStack = null;

    //Reverse the list so the bottom-most application comes first
    Collections.reverse(aListOfApps);
    // For the A, B, C chain the reversed, joined result is C:03|B:02|A:01.
    delimitedAppStack = StringUtils.concat(0, "|", aListOfApps);

    int origDelimStackLen = delimitedAppStack.length();
    int columnMaxLen = 0;
    //Get the column max length from schema
    columnMaxLen = ((EngineDatabase) aThread.getDatabase())
        .getColumnLengthForProperty("Log-License-Usage-Hourly", "pxPegaApplicationStack");

    // Example: column length 10 and a 14-character stack keep the first 6 characters, C:03|B, and
    // appending *** gives C:03|B***, 9 characters.
    delimitedAppStack =
        delimitedAppStack.substring(0, Math
            .min(origDelimStackLen, (columnMaxLen > 4) ? (columnMaxLen - 4) : (columnMaxLen)));

    // The marker is added only when characters were actually removed, so a stack that fits is
    // returned unchanged.
    if (delimitedAppStack.length() < origDelimStackLen) {
      delimitedAppStack = delimitedAppStack.concat("***"); //If length of the stack is greater add ***
    }

    return delimitedAppStack;
  }


}
