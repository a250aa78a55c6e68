/*
 * Runs a periodic management pass for the node. Each pass measures the average response time
 * across requestors, sends a system health notification, and watches locked requestors for
 * long-running requests. For those it raises alerts, can interrupt the requestor and requests a
 * thread dump; it then checks long-waiting batch requests. One shared instance is built at class
 * load, and it supplies AbstractDaemon with its interval and with the method resolved from
 * performManangementActions. State carries over between passes in two maps: mTimeActiveRequestors
 * keeps cumulative counters so each pass can compute deltas, and mBusyRequestors keeps when each
 * busy period began. initialize must run before the first pass so that settings and the
 * notification appender are in place.
 */
package com.lanritec.belvarex.monitor.internal.context;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.timers.EnvironmentDiagnostics;
import com.lanritec.belvarex.internal.etier.AsyncResource;
import com.lanritec.belvarex.management.external.open.SystemHealthMonitor;
import com.lanritec.belvarex.monitor.external.context.ManagementDaemon;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.OutOfMemoryReporter;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.util.RequestorIdMasker;
import com.lanritec.belvarex.pub.PRInterruptedException;
import com.lanritec.belvarex.pub.context.RequestorLockException;
import com.lanritec.belvarex.pub.context.StaleRequestorError;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.async.AbstractDaemon;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ManagementDaemonImpl extends AbstractDaemon implements ManagementDaemon
{

  private static final String VERSION = ModuleVersion.register("$Id: ManagementDaemonImpl.java 179271 2016-03-01 19:10:51Z jsample $");

  private static final String DAEMON_NAME = "ManagementDaemon";
  private static final String DAEMON_CLIENT_ID = "ManagementDaemon";
  private static final String MGMT_DAEMON_ENABLED  = "management/enabled";
  private static final String MGMT_DAEMON_INTERVAL = "management/interval";
  private static final String MGMT_DAEMON_HEATH_NOTIF = "management/healthnotifications/enabled";
  private static final String MGMT_DAEMON_JMX_ENABLED = "management/jmxnotifications/enabled";
  private static final String MGMT_DAEMON_NOTIFICATION_APPENDER = "management/notifications/appender";

  /**
   * Read once at class load. When true, each pass also fetches the status clipboard for the thread
   * of the requestor the pass runs on.
   */
  private static boolean writing;
  static
  {
    writing = PREngineProvider.getExec().getSettings().getAsBoolean("management/systemdetails/writeindaemon", false);
  }

  /** Class-specific log. */
  static final LogHelper oLog = new LogHelper(ManagementDaemonImpl.class);

  /**
   * Static initializers run in textual order, so writing and oLog are already set here. The
   * instance field initializers that read alert settings run now, which means those settings are
   * read once per class load.
   */
  private static final ManagementDaemonImpl gDaemon;
  static {
    gDaemon = new ManagementDaemonImpl();
  }

  /**
   * Looked up by method name, so the string must match the spelling of performManangementActions
   * exactly. Renaming the method without changing this string breaks the lookup.
   */
  private static final Method gManagementAction;
  static {
    gManagementAction = PREngineProvider.getSession().getRunnableMethod(ManagementDaemonImpl.class, "performManangementActions");
  }

  /**
   * Seconds between passes. The default of 120 is replaced by the setting in initialize and also
   * sets the width of the alert window in generateAlertForLongRunningRequestors.
   */
  protected long mExecutionInterval = 120;
  private boolean mPerformSysHealthNotifications = false;
  private boolean mUseJMXNotifications = false;
  private String mNotificationAppenderName = null;

  /**
   * Maps requestor id to a Long holding the millisecond time taken as the start of its current
   * busy period. An entry is dropped when a pass no longer finds that requestor locked.
   */
  protected HashMap mBusyRequestors = new HashMap();
  /**
   * Copy of mBusyRequestors made at the start of checkRequestors. Ids found locked are removed
   * from it, and whatever remains is purged from mBusyRequestors.
   */
  protected Map LRRPurgeCandidates;
  /**
   * Seconds a request may run before each alert. initialize raises it to at least
   * mExecutionInterval.
   */
  protected long mLongRunningRequestAlertInterval = PREngineProvider.getExec().getSettings().getAsInt("alerts/longrunningrequests/requesttime",600);
  /**
   * Maximum number of alerts per busy period. The alert whose attempt number equals this value
   * also triggers a thread dump.
   */
  protected long mLongRunningRequestAlertNotifications = PREngineProvider.getExec().getSettings().getAsInt("alerts/longrunningrequests/notifications",3);
  protected boolean mLongRunningRequestorAlertEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("alerts/longrunningrequests/enabled",true);
  protected boolean mLongRunningRequestorSendInterrupt = PREngineProvider.getExec().getSettings().getAsBoolean("alerts/longrunningrequests/sendInterrupt",false);

  /**
   * Maps requestor id to a double[2] of {cumulative wall seconds, cumulative interactions} as read
   * in the previous pass.
   */
  protected HashMap mTimeActiveRequestors = new HashMap();
  protected Map mTimePurgeCandidates;
  /**
   * Seconds per interaction over the last checkInteractionTime pass, or 0 when no interactions
   * were counted.
   */
  protected double mAverageHTTPResposeTime = 0;
  /**
   * Static, so it is shared by every instance. Set false when no usable appender is found, which
   * silently disables appender-based health notifications.
   */
  private static boolean mAppenderValidated = true;

  protected static final RequestorIdMasker mRequestorIdMasker = new RequestorIdMasker();
  
  
  /**
   * Protected so that the only instance comes from getInstance. Subclasses can still construct
   * their own.
   */
  protected ManagementDaemonImpl()
  {

  }

  public static final ManagementDaemon getInstance()
  {
    return gDaemon;
  }


  @Override
  public void initialize()
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Initializing the Management Daemon");
    }

    // Every setting read here overrides the value the field was given when the object was
    // constructed.
    mEnabled = PREngineProvider.getExec().getSettings().getAsBoolean(MGMT_DAEMON_ENABLED, true);
    mExecutionInterval = PREngineProvider.getExec().getSettings().getAsInt(MGMT_DAEMON_INTERVAL, 120);
    // Any remainder of elapsed time divided by the alert interval is below the alert interval. If
    // the alert interval were no larger than the daemon interval, the window check would pass on
    // every run. For example, an alert interval of 60 with an execution interval of 120 becomes
    // 120.
    if (mLongRunningRequestAlertInterval < mExecutionInterval)
    {
      mLongRunningRequestAlertInterval = mExecutionInterval;
      oLog.infoForced("Long running requestor alert interval is less than Management daemon excution interval, "+                 
                 "Hence resetting it to %s sec (Management daemon excution interval)", mLongRunningRequestAlertInterval);
    }
    mPerformSysHealthNotifications = PREngineProvider.getExec().getSettings().getAsBoolean(MGMT_DAEMON_HEATH_NOTIF, true);
    mUseJMXNotifications = PREngineProvider.getExec().getSettings().getAsBoolean(MGMT_DAEMON_JMX_ENABLED, false);
    mNotificationAppenderName = PREngineProvider.getExec().getSettings().getSetting(MGMT_DAEMON_NOTIFICATION_APPENDER, null);
    //Validate Appender is set or use a default Appender
    if (mPerformSysHealthNotifications && !mUseJMXNotifications)
    {
      if((mNotificationAppenderName==null || !validateAppender(mNotificationAppenderName)))
      {
        // Prefer the HEALTH-ASYNCAES appender first
        if (validateAppender("HEALTH-ASYNCAES"))
        {
          mNotificationAppenderName = "HEALTH-ASYNCAES";
        }
        else if (validateAppender("AES-HEALTH-MSG"))
        {
          mNotificationAppenderName = "AES-HEALTH-MSG";
        }
        else if (validateAppender("ALERT-AES-SOAP"))
        {
          mNotificationAppenderName = "ALERT-AES-SOAP";
        }
        else
        {
          mAppenderValidated = false;
        }
      }

    } 
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Management Daemon initialized with the following options: ");
      oLog.debug("\tenabled: " + mEnabled);
      oLog.debug("\tinterval: " + mExecutionInterval + " seconds");
      oLog.debug("\thealth notifications enabled: " + mPerformSysHealthNotifications);
      oLog.debug("\thealth notifications appender: " + mNotificationAppenderName);
    }

    if (oLog.isDebugEnabled())
    {
      oLog.debug("Management Daemon initialized with the following long running requestor options: ");
      oLog.debug("\talert enabled: " + mLongRunningRequestorAlertEnabled);
      oLog.debug("\talert interval: " + mLongRunningRequestAlertInterval + " seconds");
      oLog.debug("\talert notifications: " + mLongRunningRequestAlertNotifications);
    }
  }
  /**
   * Re-validates the health notification appender.
   */
  @Override
  public void initializeDynamic()
  {
    // Runs the same check again using validateDynamicAppender for the preferred appender. If that
    // fails and the current name is still valid, mAppenderValidated is left as it was.
    if(mPerformSysHealthNotifications && !mUseJMXNotifications)
    {
      if(oLog.validateDynamicAppender("HEALTH-ASYNCAES"))
      {
       mNotificationAppenderName = "HEALTH-ASYNCAES";
       mAppenderValidated = true;
      }
      else if((mNotificationAppenderName==null || !validateAppender(mNotificationAppenderName)))
      {
       //No usable appender configured
       mAppenderValidated = false;
      } 
    }
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Management Daemon initialized with the following options: ");
      oLog.debug("\tenabled: " + mEnabled);
      oLog.debug("\tinterval: " + mExecutionInterval + " seconds");
      oLog.debug("\thealth notifications enabled: " + mPerformSysHealthNotifications);
      oLog.debug("\thealth notifications appender: " + mNotificationAppenderName);
    }
  }

  @Override
  protected String getPPRAClientID() { return DAEMON_CLIENT_ID; }

  @Override
  protected long getExecutionInterval() { return mExecutionInterval; }

  @Override
  protected AsyncResource getPPRAResourceName() { return AsyncResource.MANAGEMENT_DAEMON; }

  @Override
  public String getDaemonName() { return DAEMON_NAME; }

  @Override
  protected Method getExecutionMethod() { return gManagementAction; }

  /**
   * The steps run in a fixed order. checkInteractionTime, sendHealthNotification and
   * checkRequestors each catch Exception themselves, so a failure in one of them does not stop the
   * steps after it.
   */
  @Override
  public void performManangementActions(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
  {
    checkInteractionTime();
    sendHealthNotification();
    checkRequestors();
    checkLongWaitingBatchRequests();
    if (writing)
    {
      PREngineProvider.getManagement().getStatusClipboard(aRequestor.getThread());
    }
  }


  protected void checkLongWaitingBatchRequests()
  {
    //Call Agent Method
    PREngineProvider.getSession().static_Agent().checkLongWaitingBatchRequestsAndGenerateAlert();
  }

/**
 * Converts a map into a "key/class:value;" string.
 * @param aMap Map to convert into Text
 * @return aMap as a String.
 */
  private static String convertMap2String(Map aMap)
  {
    // Entries with null values are skipped, and Date values are written as epoch milliseconds. For
    // example, {"cpu" -> Integer 5} becomes "cpu/java.lang.Integer:5;", and an empty map gives an
    // empty string.
    StringBuilder sb = StringBuilderFactory.acquire(512);

    Iterator i = aMap.entrySet().iterator();
    while (i.hasNext())
    {
      Map.Entry e = (Map.Entry)i.next();
      Object o = e.getValue();
      if (o!=null)
      {
        sb.append(e.getKey());
        sb.append("/");
        sb.append(o.getClass().getName());
        sb.append(":");
        if (o instanceof Date)
        {
          sb.append(((Date)o).getTime());
        }
        else
        {
          sb.append(o);
        }
        sb.append(";");
      }
    }
    // Returns the builder obtained from acquire through the same factory and yields its text.
    return StringBuilderFactory.exchangeForString(sb);
  }

  protected void checkRequestors()
  {
    // When alerts are disabled, the method returns before touching mBusyRequestors, so earlier
    // busy entries stay in place until alerts are enabled again.
    if (!mLongRunningRequestorAlertEnabled)
    {
      return;
    }

    try
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Performing checkRequestors");
      }

      // update my last access
      mRequestor.updateLastAccess();
      ((IPAL)mRequestor.getPAL()).newInteraction();
      ((IPAL)mRequestor.getPAL()).newInteraction();

      // walk the list of requestors
      String requestorNames[] = mNode.getRequestorNames();

      // clone the list since we will be modifying this list
      LRRPurgeCandidates = (Map)mBusyRequestors.clone();

      // Declared outside the loop because the purge loop below reuses it.
      String reqID;
      // Captured once so that every requestor in this pass is measured against the same instant.
      // It is final so the anonymous runnable can read it.
      final long timeNow = System.currentTimeMillis();

      for (int i = 0; i < requestorNames.length; i++)
      {
        reqID = requestorNames[i];

        // Only requestors that are currently locked are examined. An unlocked requestor stays a
        // purge candidate, so its busy entry is removed at the end of the pass.
        try
        {
          // check to see if the requestor is unlocked
          if (!PREngineProvider.getSession().isRequestorLocked(reqID))
          {
            if (oLog.isDebugEnabled())
            {
              oLog.debug("Ignoring unlocked requestor: " + reqID);
            }
            continue;
          }

          // Still locked, so its busy-period start in mBusyRequestors is kept for this pass.
          LRRPurgeCandidates.remove(reqID);

          // The callback always returns null. Its only effects are on mBusyRequestors and the
          // alerts it raises.
          PREngineProvider.getSession().doUnsafeAccessToUnlockedRequestor(reqID, null, null, null, null, new EngineRunnable()
          {
            @Override
            public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
            {
              IPRRequestor req = aRequestor;

              // Skip batch and APP requestors
              String typeName = req.getTypeName();
              // BATCH and APP requestors are never tracked, so they never receive long-running
              // alerts.
              if (typeName!=null && (typeName.equals("BATCH") || typeName.equals("APP")))
              {
                return null;
              }

              long lastAccess = timeNow;
              // Stays 0 when the read below fails. identifyBusyRequesters then falls back to the
              // stored start time or to timeNow.
              long lastAccessTime = 0;
              String lastProcessing = "unavailable";
              try
              {

                lastAccessTime = req.getLastAccess();

                lastProcessing = req.getLastInputForDiagnostic();

              }
              catch (Throwable e)
              {
                // A failure while collecting diagnostic data is logged, and the alert check below
                // still runs with the fallback values.
                OutOfMemoryReporter.reportIfOutOfMemory(e);
                oLog.warn("Unable to collect requestor information for diagnostic message.");
              }

              // Track busy requestors by last access and raise alerts for long-running ones.
              generateAlertForLongRunningRequestors(timeNow, req, lastAccessTime, lastProcessing, lastAccess);
              return null;
            }
          }, false);

        }
        catch (StaleRequestorError | PRInterruptedException se)
        {
          // ignore
        }
        catch (Throwable ex)
        {
          // Any other failure is logged with a masked id, and the loop moves on to the next
          // requestor.
          OutOfMemoryReporter.reportIfOutOfMemory(ex);
          oLog.error("Problem encountered checking requestor " + mRequestorIdMasker.mask(reqID) +" for timeout",ex);
        }
      } // for

      // Any long waiting requests from before that are not returned above
      // can be purged as they are now in a 'safe' state (for our purposes).
      Iterator j = LRRPurgeCandidates.keySet().iterator();
      // Requestors that were busy last pass but are not locked now are forgotten. A later lock
      // therefore starts a new busy period and a fresh alert count.
      while (j.hasNext())
      {
        reqID = (String) j.next();
        mBusyRequestors.remove(reqID);
      }
    }
    catch (Exception e)
    {
      oLog.error("Encountered issue while trying to run checkRequestors: ", e);
    }

  }

  /**
   * Adds up the per-requestor changes in PAL wall time and interaction count since the previous
   * pass and divides time by interactions. For example, A stored {10.0, 4} and now reads {16.0,
   * 7}, giving 6.0 s and 3; new requestor B reads {2.0, 1}. The result is 8.0 / 4 = 2.0 s.
   */
  protected void checkInteractionTime()
  {
    try
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Performing checkInteractionTime");
      }

      // walk the list of requestors
      String requestorNames[] = mNode.getRequestorNames();
      mRequestor.updateLastAccess();

      if (oLog.isDebugEnabled())
      {
        oLog.debug("Previous active requestors: " + mTimeActiveRequestors.size());
      }

      // clone the list since we will be modifying this list
      mTimePurgeCandidates = (Map) mTimeActiveRequestors.clone();

      double totalTime = 0;
      double totalInteractions = 0;

      for (int i = 0; i < requestorNames.length; i++)
      {
        String reqID = requestorNames[i];
        // An array is used because the anonymous runnable cannot assign to a local variable but
        // can write into an array held by a final reference.
        double reqDeltaValues[] = new double[2];
        // Removed even when the requestor turns out to be busy. Its stored counters then survive,
        // and the next successful read measures the whole gap.
        mTimePurgeCandidates.remove(reqID);
        try
        {
          reqDeltaValues[0] = 0;
          reqDeltaValues[1] = 0;

          PREngineProvider.getSession().doUnsafeAccessToUnlockedRequestor(reqID, null, null, null, null, new EngineRunnable()
          {
            @Override
            public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
            {
              IPRRequestor req = aRequestor;
              String typeName = req.getTypeName();
              // BATCH and APP requestors add zero to the totals and never get an entry in
              // mTimeActiveRequestors.
              if (typeName!=null && (typeName.equals("BATCH") || typeName.equals("APP")))
              {
                return null;
              }
              if (oLog.isDebugEnabled())
              {
                oLog.debug("Requestor " + reqID + " is not busy");
              }
              // compute deltas against the previous values in the active list
              if(aRequestor!=null)
              {
                IPAL pal = (IPAL)aRequestor.getPAL();
                PALDuration theTime = (PALDuration)pal.getStatVal(PREngineProvider.getMon().getPALStatFinder().getTotalRequestTime());
                PALCount theInteractions = (PALCount)pal.getStatVal(PREngineProvider.getMon().getPALStatFinder().getInteractions());
                double [] currentValues = new double[2];
                currentValues[0] = theTime.getTimes().getWallSeconds();
                currentValues[1] = theInteractions.getCount();
                if (oLog.isDebugEnabled())
                {
                  oLog.debug("Requestor " + reqID + " Time: " + currentValues[0] + " Interactions:" + currentValues[1]);
                }
                // A known requestor contributes only the change since its stored values. A
                // requestor seen for the first time contributes its full cumulative totals.
                if (mTimeActiveRequestors.containsKey(reqID))
                {
                  double prevValues[] = (double[]) mTimeActiveRequestors.get(reqID);
                  reqDeltaValues[0] = currentValues[0] - prevValues[0];
                  reqDeltaValues[1] = currentValues[1] - prevValues[1];
                  if (oLog.isDebugEnabled())
                  {
                    oLog.debug("Requestor " + reqID + " Already in active list: Previous Time: " + prevValues[0] + " Interactions: " + prevValues[1]);
                  }
                }
                else
                {
                  if (oLog.isDebugEnabled())
                  {
                    oLog.debug("Requestor " + reqID + " New to active list");
                  }
                  reqDeltaValues[0] = currentValues[0];
                  reqDeltaValues[1] = currentValues[1];
                }

                //Store current time and interaction information in the active list
                mTimeActiveRequestors.put(reqID, currentValues);
                if (oLog.isDebugEnabled())
                {
                  oLog.debug("Requestor " + reqID + " Delta Time: " + reqDeltaValues[0] + " Interactions: " + reqDeltaValues[1]);
                }
              }

              return null;
            }
          }, false);
        }
        catch (RequestorLockException e)
        {
          // Reaching this catch leaves both deltas at zero, so a busy requestor adds nothing to
          // this pass's average.
          if (oLog.isDebugEnabled())
          {
            oLog.debug("Requestor "+ reqID + " is busy");
          }
        }
        catch (StaleRequestorError | PRInterruptedException se)
        {
          // ignore
        }
        catch (Throwable ex)
        {
          OutOfMemoryReporter.reportIfOutOfMemory(ex);
          //Swallow exception here.
          oLog.warn("Problem encountered while in checkInteractionTime for " + reqID,ex);
        }
        // Added after every outcome. When the callback was skipped or failed, the deltas are still
        // the zeros set above.
        totalTime = totalTime + reqDeltaValues[0];
        totalInteractions = totalInteractions + reqDeltaValues[1];
      } //for

      // Avoids 0/0, which in double arithmetic would give NaN instead of a usable average.
      if (totalInteractions > 0)
      {
        mAverageHTTPResposeTime = totalTime / totalInteractions;
      }
      else
      {
        mAverageHTTPResposeTime = 0;
      }
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Total: " + "Time: " + totalTime + " Interactions: " + totalInteractions + " Avg: " + mAverageHTTPResposeTime);
      }
      // Any inactive requestors from before that are not returned above
      // can be purged
      Iterator j = mTimePurgeCandidates.keySet().iterator();
      // Removes requestors that the node no longer lists, so their stale counters are not compared
      // against later.
      while (j.hasNext())
      {
        String reqID = (String) j.next();
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Requestor " + reqID + " removed from active list");
        }
        mTimeActiveRequestors.remove(reqID);
      }

    } // try
    catch (Exception e)
    {
      oLog.error("Encountered issue while trying to run checkInteractionTime: ", e);
    }

    if (oLog.isDebugEnabled())
    {
      oLog.debug("Completed checkInteractionTime");
    }
  }

  /**
   * With JMX on, the notification is delegated to SystemHealthMonitor. Otherwise, if an appender
   * was validated, the status map is written as one ALERT line prefixed "HLTH0001*". With neither,
   * nothing is sent.
   */
  protected void sendHealthNotification()
  {
    try
    {
      if (mPerformSysHealthNotifications)
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Sending system health notification");
        }
        if (mUseJMXNotifications)
        {
          SystemHealthMonitor shm = PREngineProvider.getManagement().getSystemHealthMonitor();
          shm.sendHealthNotification();

        }
        //If the Appender was validated, send Alerts to the respective appender.
        else if(mAppenderValidated)
        {
          SystemHealthMonitor shm = PREngineProvider.getManagement().getSystemHealthMonitor();
          String msg = convertMap2String(shm.getStatusMap());
          oLog.logToSpecifiedAppender("ALERT", mNotificationAppenderName, StringUtils.concat(0, "HLTH0001*",msg), null);  //EventId for HealthPulse

        }
      }
    }
    catch (Exception e)
    {
      oLog.error("Encountered issue while trying to invoke system health pulse: ", e);
    }
  }

  @Override
  public double getAverageHTTPResposeTime()
  {
    return mAverageHTTPResposeTime;
  }

  /**
   * Validate if Appender is available
   * @param appenderName
   * @return boolean ( true if it is available)
   */
  private boolean validateAppender(String appenderName)
  {
    return oLog.validateAppender(appenderName);
  }

  /**
   * When interrupts are enabled, an interrupt is sent on every alert. The thread dump happens only
   * on the alert whose attempt number equals the configured maximum; for example, with 3
   * notifications it happens on the third alert.
   */
  void interruptLongRunningRequesterAndLog(final long timeNow, final String reqID, long lastAccessTime, String javaThreadName, long alertAttempts)
  {
    if (mLongRunningRequestorSendInterrupt)
    {
      oLog.warn("Sending interrupt to long running requestor: " + reqID);

      // Interrupt the requestor
      IPRNode oNode = PREngineProvider.getSession().static_PRNodeImpl();
      oNode.interruptRequestor(reqID);
    }

    if(alertAttempts == mLongRunningRequestAlertNotifications)
    {
      // Milliseconds converted to whole seconds, truncated. For example, 1,250,000 ms becomes
      // 1250.
      long totalTimeRunning = (timeNow - lastAccessTime) / 1000;

      String warnMsg = StringUtils.concat(0, "Long running request detected for requestor ",
        mRequestorIdMasker.mask(reqID), " on java thread ", javaThreadName,
        " for approximately ", Long.toString(totalTimeRunning), " seconds -- requesting thread dump.");
      oLog.warnForced(warnMsg);
      try
      {
        EnvironmentDiagnostics.requestThreadDump();
      }
      catch (Throwable t)
      {
        OutOfMemoryReporter.reportIfOutOfMemory(t);
        oLog.error("Problem encountered while requesting thread dump.", t);
      }
    }
  }

  /**
   * Elapsed time is measured from the busy-period start, or from the passivation lock time when
   * that is positive. The alert interval is the configured one when getDeleteTimeout() is below
   * 4000, and otherwise a third of the timeout. The timeout is scaled by 1000 against
   * milliseconds, so it is treated as seconds; for example, 6000 gives 2000 s.
   */
  void generateAlertForLongRunningRequestors(final long timeNow, IPRRequestor req, long lastAccessTime, String lastProcessing, long lastAccess)
  {
    long elapsedRunTime;
    final String reqID = req.getId();

    long alertAttempts;

    long requestorlastAccessTime = lastAccessTime;

    // Check for passivation lock time recorded
    long passivationLockTime = mNode.isLockedForPassivation(reqID);
    if (passivationLockTime > 0)
    {
      requestorlastAccessTime = passivationLockTime;
    }

    // Manage List of busy requestors based on Last access time
    long requestorlastAccess = identifyBusyRequesters(timeNow, requestorlastAccessTime, reqID);

    elapsedRunTime = (timeNow - requestorlastAccess);
    boolean bGenerateAlert;
    long longRunningRequestAlertInterval = 0;
    // Small server timeout: use the configured alert interval.

    if (req.getDeleteTimeout() < 4000)
    {
      // With a 600 s interval, a 120 s daemon interval and 1,250,000 ms elapsed, attempts is 2 and
      // the remainder is 50,000 ms. That is under 120,000 ms, so this pass alerts. A pass at
      // 1,370,000 ms has a remainder of 170,000 ms and does not.
      alertAttempts = (elapsedRunTime / (mLongRunningRequestAlertInterval
          * 1000L));
      bGenerateAlert = ( elapsedRunTime - alertAttempts
          * (mLongRunningRequestAlertInterval * 1000L) < (mExecutionInterval * 1000L) );

    }
    else // Otherwise alert at a third of the server timeout.
    {
      longRunningRequestAlertInterval = req.getDeleteTimeout() / 3;

      alertAttempts = (elapsedRunTime / (longRunningRequestAlertInterval * 1000L));
      bGenerateAlert = (elapsedRunTime - alertAttempts * (longRunningRequestAlertInterval * 1000L) < (mExecutionInterval * 1000L));
    }

    // Do we want to generate an alert and send an interrupt?
    if ((alertAttempts <= mLongRunningRequestAlertNotifications)
      && (alertAttempts > 0) && bGenerateAlert)
    {
        // Don't generate alert for a requestor which is being traced
      if(!PREngineProvider.getMon().getTracerSessionRack().isTracing(reqID))
      {
        LongRunningRequestorAlertGenerator alertData =
          new LongRunningRequestorAlertGenerator(req, reqID,
            requestorlastAccessTime, lastProcessing, elapsedRunTime,
            alertAttempts, mLongRunningRequestAlertNotifications,
            mLongRunningRequestAlertInterval);
        // Generate alert to notice
        alertData.generateAndRaiseAlert();

        interruptLongRunningRequesterAndLog(timeNow, reqID, requestorlastAccessTime, alertData.getJavaThreadName(), alertAttempts);
      }
    }
  }

  /**
   * A positive access time is stored and used. Otherwise the stored start time is used, or timeNow
   * when there is none, which is then stored. On a first sighting with an unreadable time, elapsed
   * time is therefore 0.
   */
  private long identifyBusyRequesters(final long timeNow, long lastAccessTime, final String reqID)
  {
    long lastAccess;
    if (lastAccessTime > 0)
    {
      lastAccess = lastAccessTime;
      mBusyRequestors.put(reqID, new Long(lastAccess));
    }
    else
    {
      Long lLastAccess = (Long) mBusyRequestors.get(reqID);
      if (lLastAccess != null)
      {
        lastAccess = lLastAccess;
      }
      else
      {
        lastAccess = timeNow;
        mBusyRequestors.put(reqID, new Long(lastAccess));
      }
    }
    return lastAccess;
  }

  /**
   * Sets the long running request alert interval.
   *
   * @param mLongRunningRequestAlertInterval time in seconds
   */
  @Deprecated
  protected void setmLongRunningRequestAlertInterval(long mLongRunningRequestAlertInterval)
  {
    // Setting this after initialize bypasses the rule there that keeps it at least
    // mExecutionInterval.
    this.mLongRunningRequestAlertInterval = mLongRunningRequestAlertInterval;
  }

  /**
   * Sets the number of long running request alert notifications.
   *
   * @param mLongRunningRequestAlertNotifications
   */
  @Deprecated
  protected void setmLongRunningRequestAlertNotifications(long mLongRunningRequestAlertNotifications)
  {
    // Takes effect on the next pass, both as the alert limit and as the attempt number that
    // triggers the thread dump.
    this.mLongRunningRequestAlertNotifications = mLongRunningRequestAlertNotifications;
  }


  /**
   * Sets whether long running requestors are interrupted.
   *
   * @param mLongRunningRequestorSendInterrupt
   */
  @Deprecated
  protected void setmLongRunningRequestorSendInterrupt(boolean mLongRunningRequestorSendInterrupt)
  {
    // Read on every alert in interruptLongRunningRequesterAndLog, so a change applies to the next
    // alert raised.
    this.mLongRunningRequestorSendInterrupt = mLongRunningRequestorSendInterrupt;

  }

}
