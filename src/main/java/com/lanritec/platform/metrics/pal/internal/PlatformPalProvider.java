/*
 * Adapts platform PAL statistics to the PalCounter and PalElapsedDuration interfaces. A key is
 * resolved to a statistic through the injected finder; when found, a wrapper holding only that
 * statistic is returned, otherwise an empty Optional, including for a null key. The wrappers keep
 * no value themselves: each add, accumulate or read looks up the PAL attached to the calling
 * thread at that moment and works on that thread's value for the statistic. So one wrapper sees
 * different values on different threads and reads zero where the thread has no PAL.
 */
package com.lanritec.platform.metrics.pal.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALElapsedDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatistic;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.platform.metrics.pal.PalCounter;
import com.lanritec.platform.metrics.pal.PalElapsedDuration;
import com.lanritec.platform.metrics.pal.PalProvider;

import java.util.Optional;

public class PlatformPalProvider implements PalProvider {

  private static final String VERSION = "$Id:$";

  private final PALStatisticFinder statisticFinder;

  @Inject
  public PlatformPalProvider(PALStatisticFinder statisticFinder) {
    this.statisticFinder = statisticFinder;
  }

  @Override public Optional<PalCounter> counter(String key) {
    PalCounter counter = null;
    if (key != null) {
      // The lookup runs on every call and nothing is cached, so two calls with the same key return
      // distinct wrappers over the same statistic.
      PALStatistic statistic = statisticFinder.getStatisticByName(key).orElse(null);
      if (statistic != null) {
        counter = new PlatformPalCounter(statistic);
      }
    }
    return Optional.ofNullable(counter);
  }

  @Override public Optional<PalElapsedDuration> elapsedDuration(String key) {
    PalElapsedDuration duration = null;
    if (key != null) {
      PALStatistic statistic = statisticFinder.getStatisticByName(key).orElse(null);
      if (statistic != null) {
        duration = new PlatformPalElapsedDuration(statistic);
      }
    }
    return Optional.ofNullable(duration);
  }

  private static class PlatformPalCounter implements PalCounter {
    private final PALStatistic statistic;

    PlatformPalCounter(PALStatistic statistic) {
      this.statistic = statistic;
    }

    @Override public void add(int value) {
      // Like value, this does nothing when there is no current thread or PAL.
      PRThread thread = ThreadContainer.get();
      if (thread == null || thread.getPAL() == null) {
        return;
      }
      final IPAL pal = (IPAL) thread.getPAL();
      // getStatVal yields this thread's value object for the statistic; when it is null the
      // thread's PAL has no entry for it and the delta is dropped.
      PALCount count = (PALCount) pal.getStatVal(statistic);
      if (count != null) {
        count.add(value);
      }
    }

    @Override public int value() {
      PRThread thread = ThreadContainer.get();
      if (thread != null && thread.getPAL() != null) {
        IPAL pal = (IPAL) thread.getPAL();
        PALCount count = (PALCount) pal.getStatVal(statistic);
        if (count != null) {
          return count.getCount();
        }
      }
      // Zero covers all three missing cases: no current thread, no PAL on it, or no value for the
      // statistic.
      return 0;
    }
  }

  private static class PlatformPalElapsedDuration implements PalElapsedDuration {
    private final PALStatistic statistic;

    PlatformPalElapsedDuration(PALStatistic statistic) {
      this.statistic = statistic;
    }

    @Override public void accumulateMilliSeconds(long millis) {
      // Skips the recording when there is no current thread or PAL, as value checks both.
      PRThread thread = ThreadContainer.get();
      if (thread == null || thread.getPAL() == null) {
        return;
      }
      final IPAL pal = (IPAL) thread.getPAL();
      // The per-thread value is cast to the duration type, so the key must name an
      // elapsed-duration statistic for recording to work.
      PALElapsedDuration count = (PALElapsedDuration) pal.getStatVal(statistic);
      if (count != null) {
        count.accumulateMilliSeconds(millis);
      }
    }

    @Override public long value() {
      PRThread thread = ThreadContainer.get();
      if (thread != null && thread.getPAL() != null) {
        IPAL pal = (IPAL) thread.getPAL();
        PALElapsedDuration count = (PALElapsedDuration) pal.getStatVal(statistic);
        if (count != null) {
          // Reports the total in milliseconds held by the thread's PAL entry, not anything kept in
          // this wrapper.
          return count.getMillis();
        }
      }
      return 0;
    }
  }
}
