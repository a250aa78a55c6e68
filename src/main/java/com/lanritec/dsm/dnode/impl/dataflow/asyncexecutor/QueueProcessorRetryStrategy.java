/*
 * Decides what happens to a queue-processor message after a processing or locking failure. It
 * updates attempt counters on the message page and returns either a delay in minutes or one of the
 * negative constants. decideAfterFailure uses a backoff capped at 24 hours and fails the message
 * once the configured maximum number of attempts is reached. decideAfterLockFailure retries the
 * lock every minute until the message's lock timeout has passed, then returns
 * FAIL_MESSAGE_PROCESSING_ATTEMPT.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorRegistrar;

import java.util.Date;
import java.util.Objects;

class QueueProcessorRetryStrategy {

  private static final LogHelper LOGGER = new LogHelper("QueueProcessorRetryStrategy");

  private QueueProcessorRegistrar qpRegistrar;

  public static final int PROCESS_IMMEDIATELY = 0;

  /**
   * Negative return values are kept distinct from the non-negative delays in minutes, so callers
   * can tell an outcome from a wait time.
   */
  public static final int FAIL_MESSAGE_PROCESSING = -1;

  public static final int FAIL_MESSAGE_PROCESSING_ATTEMPT = -2;

  QueueProcessorRetryStrategy(QueueProcessorRegistrar qpRegistrar) {
    this.qpRegistrar = Objects.requireNonNull(qpRegistrar);
  }

  int decideAfterFailure(ClipboardPage message, String queueName) {
    LOGGER.debug("Deciding after processing failure");

    int currentAttempts = message.getInteger("pzAttempts");
    //message retry count..will start from 1
    currentAttempts++;
    LOGGER.debug("  Current attempt number: %d", currentAttempts);
    message.putString("pzAttempts", String.valueOf(currentAttempts));
    // Resetting the lock counters means the next lock failure starts a new timeout window.
    message.putString("pzAcquireLockAttempts", "0");
    message.putString("pzAcquireLockFirstAttempt", "");

    QueueProcessorConfig qpConfig = qpRegistrar.getQueueProcessorConfig(queueName);
    // With a maximum of 3, the counts go from 0 to 1 and from 1 to 2 with a delay each time; the
    // third failure reaches 3 and fails the message.
    if (currentAttempts >= qpConfig.getMaxAttempts()) {
      LOGGER.debug("  Message reached maximum attempts. Moving message do broken");
      return FAIL_MESSAGE_PROCESSING;
    }

    //exponential backoff - time in minutes for the next job to be dequeued.
    int nextDelay = calculateDelay(currentAttempts, qpConfig.getInitialDelay(), qpConfig.getDelayFactor());
    LOGGER.debug("  Next processing attempt will be after %d minutes", nextDelay);
    return nextDelay;
  }

  int decideAfterLockFailure(ClipboardPage message, PublicAPI tools) {
    LOGGER.debug("Deciding after locking failure");

    int timeoutMinutes = message.getInteger("pzAcquireLockTimeout");
    // A timeout of 0 turns every lock failure into a processing failure, and a negative timeout
    // skips the deadline check below, so retries continue every minute.
    if (timeoutMinutes == 0) {
      LOGGER.debug(" Locking failure will be treated as processing failure");
      return FAIL_MESSAGE_PROCESSING_ATTEMPT;
    }

    DateTimeUtils dateTimeUtils = tools.getDateTimeUtils();
    Date now = dateTimeUtils.getDate(dateTimeUtils.getCurrentTimeStamp());

    int currentLockAttempts = message.getInteger("pzAcquireLockAttempts");
    // The first lock failure records its timestamp, and the deadline is measured from that time.
    if (currentLockAttempts == 0) {
      message.putString("pzAcquireLockFirstAttempt", dateTimeUtils.formatDateTimeStamp(now));
    }
    ++currentLockAttempts;
    message.putString("pzAcquireLockAttempts", String.valueOf(currentLockAttempts));
    LOGGER.debug("  Current lock attempt number: %d", currentLockAttempts);

    if (timeoutMinutes > 0) {
      Date firstLock = message.getDate("pzAcquireLockFirstAttempt");
      // With a 10-minute timeout, a first failure at 12:00 is recorded; a failure at 12:10 gives a
      // difference of 10 and ends lock retries.
      int minutesFromFirstLock = (int) dateTimeUtils.dateTimeDifference(firstLock, now, DateTimeUtils.Precision.MINUTES);
      if (minutesFromFirstLock >= timeoutMinutes) {
        LOGGER.debug("  Locking deadline passed. We count this as a processing failure");
        //decide what to do next after processing attempt failure
        return FAIL_MESSAGE_PROCESSING_ATTEMPT;
      }
    }

    LOGGER.debug("  Next locking attempt will be after 1 minute");
    return 1;
  }

  /**
   * 24 hours expressed in minutes, which is 1440.
   */
  private static final long MAX_DELAY = TimeUnit.HOURS.toMinutes(24);

  /**
   * Multiplies initialDelay by delayFactor once per attempt after the first. For example, an
   * initial delay of 5, a factor of 2 and attempt 3 give 5, then 10, then 20. The value stops at
   * 1440 once a product reaches it, and the int cast truncates, so 7.5 becomes 7.
   */
  private int calculateDelay(int attempt, int initialDelay, float delayFactor) {
    double delay = initialDelay;
    for (int i = 1; i < attempt; i++) {
      delay = delay * delayFactor;
      if (delay >= MAX_DELAY) {
        delay = MAX_DELAY;
        break;
      }
    }
    return (int) delay;
  }


}
