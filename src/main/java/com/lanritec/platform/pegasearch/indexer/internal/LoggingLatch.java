package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * Class deciding whether to print certain log message, e.g. to avoid excessive logging.
 */
class LoggingLatch {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final int LAST_WAS_SUCCESS = 0;
  private static final int LAST_WAS_FAILURE = 1;
  /**
   * Starts in the success state, so an initial success logs nothing and the first failure logs a
   * warning.
   */
  private final AtomicInteger stateCounter = new AtomicInteger(LAST_WAS_SUCCESS);
  private final LogHelper oLog;
  private final String whenSucceed;
  private final String whenFailed;

  LoggingLatch(LogHelper oLog, String whenSucceed, String whenFailed) {
    this.oLog = Objects.requireNonNull(oLog);
    this.whenSucceed = whenSucceed;
    this.whenFailed = whenFailed;
  }

  /**
   * @return log message which will printed when given action succeed
   */
  public String getWhenSucceed() {
    return whenSucceed;
  }

  /**
   * @return log message which will printed when given action fails
   */
  public String getWhenFailed() {
    return whenFailed;
  }

  /**
   * Wrapper method that will run given action and then will print a log
   * if it should be printed. This method is thread safe
   * @param action supplier with an action returning boolean indicating if it was a success
   * @return boolean indicating if the action was success
   */
  boolean checkAndLog(Supplier<Boolean> action) {
    // The action is run every time; only the logging is throttled.
    boolean actionResult = action.get();
    if (shouldLogMessage(actionResult)) {
      if (actionResult) {
        oLog.info(getWhenSucceed());
      } else {
        oLog.warn(getWhenFailed());
      }
    }
    return actionResult;
  }

  /**
   * Decide whether to log a message based on previous possible logged messages.
   * Note that this method modifies state and shouldn't be used more than once on a same
   * result of the action
   * @param lastOperationResult result of given action
   * @return boolean decision whether to print a log message
   */
  boolean shouldLogMessage(boolean lastOperationResult) {
    // Logging happens only on a change between success and failure, so repeated identical results
    // log once.
    int state = stateCounter.get();
    if (lastOperationResult) {
      return flipToSuccess(state);
    }
    return flipToFailure(state);
  }

  // thread safe changes of state
  private boolean flipToFailure(final int currentState) {
    if (currentState == LAST_WAS_SUCCESS) {
      // compareAndSet lets just one of several racing threads win the flip and log; the others
      // return false.
      return stateCounter.compareAndSet(LAST_WAS_SUCCESS, LAST_WAS_FAILURE);
    }
    return false;
  }

  private boolean flipToSuccess(final int currentState) {
    // Mirrors the failure flip; a success logs only after a failure had been logged.
    if (currentState == LAST_WAS_FAILURE) {
      return stateCounter.compareAndSet(LAST_WAS_FAILURE, LAST_WAS_SUCCESS);
    }
    return false;
  }
}
