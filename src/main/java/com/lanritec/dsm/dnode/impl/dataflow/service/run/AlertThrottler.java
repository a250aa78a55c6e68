/*
 * Limits how often an alert check may run by storing the last check time as Ticker nanoseconds and
 * allowing a new check only once a configured period has passed. The period is read once at
 * construction from a dynamic system setting, picked by whether the run is real-time or batch, and
 * given in milliseconds. initTime seeds the start time, getAlarmIntervalIfReadyForAlarmCheck opens
 * a window when it is due, and resetTime moves the window start to now.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.run;

import com.google.common.base.Ticker;
import com.lanritec.dsm.dnode.impl.prpc.PrpcSettingsProvider;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class AlertThrottler {
  static final String REAL_TIME_ALERT_THROTTLE_TIME_PROPERTY = "dataflow/realtime/alert/throttleTime";
  static final String BATCH_ALERT_THROTTLE_TIME_PROPERTY = "dataflow/batch/alert/throttleTime";
  /**
   * 5 * 60 * 1000 = 300000 milliseconds.
   */
  static final int THROTTLE_TIME_PROPERTY_DEFAULT = 5 * 60 * 1000; //default value is 5 min when the property in DSS is not set
  private final Ticker ticker;
  private final AtomicLong lastUpdateTime;
  private final long alertPeriod;

  AlertThrottler(final PrpcSettingsProvider settingsProvider, final Ticker ticker, final boolean isRealTimeRun) {
    this.ticker = ticker;
    lastUpdateTime = new AtomicLong();
    alertPeriod = getAlertPeriod(settingsProvider,
            isRealTimeRun ? REAL_TIME_ALERT_THROTTLE_TIME_PROPERTY : BATCH_ALERT_THROTTLE_TIME_PROPERTY);
  }

  private long getAlertPeriod(final PrpcSettingsProvider settingsProvider, final String throttleTimePropertyName) {
    return settingsProvider.getDynamicSystemSetting(throttleTimePropertyName, THROTTLE_TIME_PROPERTY_DEFAULT);
  }

  /**
   * Succeeds only while the stored time is still 0, so only the first call seeds it and later
   * calls return false.
   */
  boolean initTime() {
    return lastUpdateTime.compareAndSet(0, ticker.read());
  }

  long getAlarmIntervalIfReadyForAlarmCheck() {
    final long currentTime = ticker.read();
    final long previousUpdateTime = lastUpdateTime.get();
    // With the 300000 ms default this subtracts 300,000,000,000 ns, so a check is due once the
    // stored time is at least five minutes old.
    final long checkTime = currentTime - TimeUnit.NANOSECONDS.convert(alertPeriod, TimeUnit.MILLISECONDS);

    // When due, the stored time is advanced to now and the elapsed nanoseconds since the previous
    // time are returned; otherwise the result is 0.
    final boolean shouldCheck = previousUpdateTime <= checkTime && lastUpdateTime.compareAndSet(lastUpdateTime.get(), currentTime);
    if (shouldCheck) {
      return currentTime - previousUpdateTime;
    }

    return 0;
  }

  void resetTime() {
    lastUpdateTime.set(ticker.read());
  }
}
