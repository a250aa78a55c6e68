/*
 * Keeps coarse time values fresh with one scheduled daemon thread. startTicker schedules a task
 * that runs at once and then again after each configured delay, writing the current time into
 * CoarseTicker and passing it to each injected custom ticker. shutDownTicker stops the thread,
 * after which tickers keep their last values. The interval, time unit and custom tickers are
 * injected by name.
 */
package com.lanritec.platform.ticker;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

public class CoarseTickerManagerImpl  implements CoarseTickerManager {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper logger = new LogHelper(CoarseTickerManagerImpl.class);

  public static final String THREAD_FORMAT = "Coarse-Ticker";

  /**
   * A pool of one daemon thread, so the updates run one at a time and do not keep the JVM alive.
   */
  private final ScheduledExecutorService executorService =
      Executors.newScheduledThreadPool(
          1, new ThreadFactoryBuilder().setNameFormat(THREAD_FORMAT).setDaemon(true).build());
  private final TimeUnit timeUnit;
  private final long interval;
  private final UpdatableTicker[] customIntervalTickers;

  @Inject
  CoarseTickerManagerImpl(
      @Named("CoarseTickerUpdateInterval") long interval,
      @Named("CoarseTickerUpdateTimeUnit") TimeUnit timeUnit,
      @Named("CustomTickers") UpdatableTicker[] customIntervalTickers) {
    this.interval = interval;
    this.timeUnit = timeUnit;
    this.customIntervalTickers=customIntervalTickers;
  }

  /**
   * Starts a scheduled thread which updates the tick in the given ticker at regular intervals.
   */
  @Override
  public void startTicker() {
    if (logger.isInfoEnabled()) {
      logger.info("Starting Coarse Ticker");
    }

    // The delay counts from the end of one run, so with an interval of 10 ms and a run of 2 ms the
    // updates are about 12 ms apart.
    executorService.scheduleWithFixedDelay(
        () -> {
          if (logger.isDebugEnabled()) {
            logger.debug("Updating Coarse Ticker...");
          }
          long currentTimeMillis = System.currentTimeMillis();

          CoarseTicker.INSTANCE.set(currentTimeMillis);
          if (logger.isDebugEnabled()) {
            logger.debug("Updating interval Ticker...");
          }

          // Each custom ticker reads the clock separately and decides itself whether to accept the
          // value.
          for (UpdatableTicker customIntervalTicker : customIntervalTickers) {
            customIntervalTicker.set(System.currentTimeMillis());
          }
        },
        0,
        interval,
        timeUnit);
  }

  @Override
  public void shutDownTicker() {
    if (logger.isInfoEnabled()) {
      logger.info("Shutting down Coarse Ticker");
    }

    // This also cancels the scheduled update; a shut-down executor rejects new tasks, so
    // startTicker cannot restart it.
    executorService.shutdownNow();
  }

  @VisibleForTesting
  public void awaitTermination(long duration, TimeUnit unit){
    try {
      // The boolean result is ignored; this returns once the thread ends or the time runs out.
      executorService.awaitTermination(duration, unit);
    } catch (InterruptedException e) {
      logger.error("Exception while awaiting termination",e);
    }
  }

}
