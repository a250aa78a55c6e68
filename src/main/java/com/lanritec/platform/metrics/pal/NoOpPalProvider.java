/*
 * Supplies a provider whose counters and elapsed durations drop every recorded value and always
 * read as zero. Each lookup, whatever the key, returns a present Optional holding one shared
 * singleton, so callers need no empty check; the PalCounter and PalElapsedDuration noOp methods
 * hand out these same singletons.
 */
package com.lanritec.platform.metrics.pal;

import java.util.Optional;

/**
 * No-op PAL provider
 */
class NoOpPalProvider implements PalProvider {

  private static final String VERSION = "$Id:$";

  static final PalProvider INSTANCE = new NoOpPalProvider();

  @Override
  public Optional<PalCounter> counter(String key) {
    return Optional.of(NoOpCounter.INSTANCE);
  }

  @Override
  public Optional<PalElapsedDuration> elapsedDuration(String key) {
    return Optional.of(NoOpElapsedDuration.INSTANCE);
  }

  static class NoOpCounter implements PalCounter {
    static final PalCounter INSTANCE = new NoOpCounter();

    @Override public void add(int delta) {

    }

    @Override public int value() {
      return 0;
    }
  }

  static class NoOpElapsedDuration implements PalElapsedDuration {
    static final PalElapsedDuration INSTANCE = new NoOpElapsedDuration();

    @Override public void accumulateMilliSeconds(long millis) {

    }

    @Override public long value() {
      return 0;
    }
  }
}
