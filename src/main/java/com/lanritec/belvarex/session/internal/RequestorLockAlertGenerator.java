/*
 * Formats one lock-wait alert message and logs it as a performance alert under the
 * REQUESTOR_LOCK_ALERT code. The alert also carries the time waited and the allowed time, so the
 * alert handling can compare them. The thread holding the lock when the wait began is always
 * named; the holder at the end is named only when it is a different Thread object.
 */
package com.lanritec.belvarex.session.internal;

import com.lanritec.belvarex.priv.AlertEvent;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

/**
 * Raises the PEGA0086 alert (requestor lock detected) when a request gave up waiting for the
 * lock of a requestor: the time waited against the time allowed, with the threads that held the
 * lock when the wait began and when it ended.
 */
public class RequestorLockAlertGenerator
{
  public static final String REQUESTOR_LOCK_ALERT = "PEGA0086";

  private static final LogHelper oLog = new LogHelper(RequestorLockAlertGenerator.class);

  /**
   * @param aTotalTimeTaken seconds spent waiting for the lock
   * @param aThresholdTime seconds the attempts were allowed
   * @param aOrigHolder the thread that held the lock when the wait began, or null
   * @param aFinalHolder the thread that still held it at the end, or null
   */
  public void logAlert(IPRRequestor aRequestor, String aRequestorName, long aTotalTimeTaken, long aThresholdTime,
                       Thread aOrigHolder, Thread aFinalHolder)
  {
    // For example, requestor "H1234" of type "BROWSER", 30 s waited, holder T1 then T2 gives
    // "Unable to lock requestor H1234 (type BROWSER) after waiting 30 s; lock held by T1, then by
    // T2".
    StringBuilder message = new StringBuilder("Unable to lock requestor ").append(aRequestorName)
        .append(" (type ").append(aRequestor.getTypeName()).append(") after waiting ")
        .append(aTotalTimeTaken).append(" s; lock held by ").append(threadName(aOrigHolder));
    // This compares references, so the suffix is left out when both holders are the same thread or
    // both are null. A null original holder followed by a real thread prints "no thread, then by
    // ...".
    if (aFinalHolder != aOrigHolder)
    {
      message.append(", then by ").append(threadName(aFinalHolder));
    }
    oLog.alert(AlertEvent.newPerformanceAlert(REQUESTOR_LOCK_ALERT, message.toString(), aTotalTimeTaken, aThresholdTime));
  }

  /**
   * Keeps a missing holder from causing a NullPointerException in the message.
   */
  private static String threadName(Thread aThread)
  {
    return aThread == null ? "no thread" : aThread.getName();
  }
}
