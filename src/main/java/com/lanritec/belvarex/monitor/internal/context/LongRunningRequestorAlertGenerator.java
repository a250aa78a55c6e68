/*
 * Builds and logs the PEGA0019 alert for one requestor found running too long. The constructor
 * captures the requestor's timing, attempt counters and thread name at that moment.
 * getJavaThreadName and generateAndRaiseAlert therefore report the same thread, even if the
 * requestor has moved on since. generateAndRaiseAlert formats the masked requestor ID, elapsed
 * seconds, start time and notification count into one line and hands it to LogHelper.alert.
 */
package com.lanritec.belvarex.monitor.internal.context;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.RequestorIdMasker;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Date;

/**
 * Raises the long-running request alert (PEGA0019) for a requestor that the management daemon
 * found busy beyond the alert interval. The last of the configured notifications says so in its
 * line, which is when the daemon also requests a thread dump.
 */
class LongRunningRequestorAlertGenerator
{
  private static final String VERSION = ModuleVersion.register("$Id: LongRunningRequestorAlertGenerator.java $");
  private static final LogHelper oLog = new LogHelper(LongRunningRequestorAlertGenerator.class);

  static final String ALERT_ID = "PEGA0019";

  private final IPRRequestor mRequestor;
  private final String mRequestorID;
  private final long mLastAccessTime;
  private final String mLastProcessing;
  private final long mElapsedRunTime;
  private final long mAlertAttempt;
  private final long mAlertNotifications;
  private final long mAlertInterval;
  private final String mJavaThreadName;

  LongRunningRequestorAlertGenerator(IPRRequestor aRequestor, String aRequestorID, long aLastAccessTime,
    String aLastProcessing, long aElapsedRunTime, long aAlertAttempt, long aAlertNotifications, long aAlertInterval)
  {
    mRequestor = aRequestor;
    mRequestorID = aRequestorID;
    mLastAccessTime = aLastAccessTime;
    mLastProcessing = aLastProcessing;
    mElapsedRunTime = aElapsedRunTime;
    mAlertAttempt = aAlertAttempt;
    mAlertNotifications = aAlertNotifications;
    mAlertInterval = aAlertInterval;
    // The name is taken once, here. It is the live thread's name when the requestor runs on one,
    // otherwise the last thread it ran on, so it stays fixed for this alert.
    Thread javaThread = aRequestor.getJavaThread();
    mJavaThreadName = javaThread != null ? javaThread.getName() : aRequestor.getLastThreadName();
  }

  /**
   * @return the name of the Java thread the requestor runs on (or its last thread's name when it
   *         runs on none).
   */
  String getJavaThreadName()
  {
    return mJavaThreadName;
  }

  /**
   * Elapsed time is shown in whole seconds, truncated: 125999 ms prints as 125 seconds. The start
   * shown is the last access time as a Date.
   */
  void generateAndRaiseAlert()
  {
    // elapsed time in milliseconds against the interval in seconds
    StringBuilder message = new StringBuilder("Long-running request detected for requestor ")
      .append(new RequestorIdMasker().mask(mRequestorID)).append(" on java thread ").append(mJavaThreadName)
      .append(", running for ").append(mElapsedRunTime / 1000).append(" seconds since ").append(new Date(mLastAccessTime));
    // When no last processing is known, that part of the message is left out entirely.
    if (mLastProcessing != null)
      message.append("; last processing: ").append(mLastProcessing);
    message.append("; notification ").append(mAlertAttempt).append(" of ").append(mAlertNotifications);
    // Only an attempt equal to the configured count is marked last. With 3 notifications, attempt
    // 3 of 3 gets the marker and attempts 1 and 2 do not.
    if (mAlertAttempt == mAlertNotifications)
      message.append(" LAST NOTIFICATION");
    // The elapsed time is passed in milliseconds, and the interval is converted to match (30 s
    // becomes 30000), so both values share a unit.
    oLog.alert(mRequestor, ALERT_ID, message.toString(), mElapsedRunTime, mAlertInterval * 1000L, null);
  }
}
